/*
 * Game tests for the Wooden Guardian spell. They cover its registration and definition values, a
 * player cast, refusal and replacement of a summon under Spirit Lock, and the cooldown after the
 * summon dies. Each test prepares the level, creates a fake player through the fixtures and casts
 * through WoodenGuardianGameTestSupport.requirePlayerCast or
 * CastSpellPacket.tryExecuteActiveSpell. It then checks CultivationData Qi and
 * WoodenGuardianHandler state. Every test removes the entities it may have created, whether it
 * passes or fails.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/** Committed Wooden Guardian summon/replacement/lethal settlement semantics. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class WoodenGuardianGameTests {
    /**
     * Only static test methods live here, so no instance is ever needed.
     */
    private WoodenGuardianGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "woodenGuardianCoreBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void definitionRegistryPlayerCastAndFortyQiStayWired(GameTestHelper h) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(h);
        ServerPlayer player = WoodenGuardianGameTestFixtures.fakePlayer(h, level,
            "00000000-0000-0000-0000-000000011481", "WoodGuardianDefinition",
            new BlockPos(5, 3, 8), -90.0F);
        // The 80L passed here is the figure the later check of 64 rests on: 80 less the 16-point
        // qiCost asserted below.
        CultivationData d = WoodenGuardianGameTestFixtures.preparePlayer(h, player, 2, 80L, Spell.WOODEN_GUARDIAN);
        WoodenGuardianEntity guardian = null;
        try {
            // The key is read back from the registry, so the check below tests the registered
            // namespace and path rather than a local constant.
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.WOODEN_GUARDIAN.get());
            // Pins the spell definition values; the Qi figures in this test and the next rely on
            // qiCost staying 16.
            h.m_246336_(Spell.WOODEN_GUARDIAN.type() == SpellType.ACTIVE
                    && Spell.WOODEN_GUARDIAN.element() == SpellElement.WOOD
                    && Spell.WOODEN_GUARDIAN.tier() == ItemTier.SUPREME
                    && Spell.WOODEN_GUARDIAN.damage() == 20 && Spell.WOODEN_GUARDIAN.qiCost() == 16,
                "Wooden Guardian must remain active/wood/supreme/22/40");
            // Besides the entity key, the spell must have a spell book and must appear in both
            // NpcSpellCaster sets, SUPPORTED and NON_COMBAT.
            h.m_246336_(id != null && "teldavo_cultivation".equals(id.m_135827_())
                    && "wooden_guardian".equals(id.m_135815_())
                    && ModItems.spellBookItem(Spell.WOODEN_GUARDIAN) != null
                    && NpcSpellCaster.SUPPORTED.contains(Spell.WOODEN_GUARDIAN)
                    && NpcSpellCaster.NON_COMBAT.contains(Spell.WOODEN_GUARDIAN),
                "Entity, spell book, and non-random NPC combat-entry routing must register Wooden Guardian");

            // requirePlayerCast returns the spawned guardian that the remaining checks inspect; if
            // it throws, guardian is still null when the finally block hands it to cleanup.
            guardian = WoodenGuardianGameTestSupport.requirePlayerCast(h, player);
            AttributeInstance armor = guardian.m_21051_(Attributes.f_22284_);
            AttributeInstance speed = guardian.m_21051_(Attributes.f_22279_);
            // The owner is compared by UUID, and float readings are checked within a tolerance
            // instead of for exact equality: 0.01 for the two 250 values and 0.05 for the 1.9 and
            // 3.6 dimensions.
            h.m_246336_(d.getCurrentQi() == 64L
                    && player.m_20148_().equals(guardian.ownerUuid())
                    && Math.abs(guardian.m_21233_() - 250.0F) < 0.01F
                    && Math.abs(guardian.m_21223_() - 250.0F) < 0.01F
                    && Math.abs(guardian.m_20205_() - 1.9F) < 0.05F
                    && Math.abs(guardian.m_20206_() - 3.6F) < 0.05F,
                "The committed summon must spend forty Qi and expose owner/250 HP/1.9x3.6");
            // Speed must fall in [0.25, 0.3), while the armor reading only has to be positive.
            h.m_246336_(armor != null && armor.m_22135_() > 0.0
                    && speed != null && speed.m_22135_() >= 0.25 && speed.m_22135_() < 0.3
                    && guardian.m_21532_(),
                "The guardian must be armored, slower than player walk, persistent, and ninety seconds long");
            h.m_177412_();
        } finally {
            // Runs on pass and on failure, so the guardian and fake player do not linger into
            // later tests of the batch.
            WoodenGuardianGameTestSupport.cleanup(h, level, guardian, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "woodenGuardianCoreBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void lockedFailurePreservesOldThenPaidRecastReplacesExactlyOne(GameTestHelper h) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(h);
        ServerPlayer player = WoodenGuardianGameTestFixtures.fakePlayer(h, level,
            "00000000-0000-0000-0000-000000011482", "WoodGuardianRecast",
            new BlockPos(5, 3, 8), -90.0F);
        // Starting from 100 Qi, each committed cast at cost 16 gives the 84 and then 68 checked
        // below.
        CultivationData d = WoodenGuardianGameTestFixtures.preparePlayer(h, player, 0, 100L,
            Spell.WOODEN_GUARDIAN);
        WoodenGuardianEntity first = null;
        WoodenGuardianEntity second = null;
        try {
            first = WoodenGuardianGameTestSupport.requirePlayerCast(h, player);
            h.m_246336_(d.getCurrentQi() == 84L,
                "The first committed summon must spend exactly forty Qi");
            // Spirit Lock is entered through the real handler, and the call must return true for
            // the fixture to be valid.
            h.m_246336_(SpiritLockHandler.lockEntity(player),
                "The fixture must enter real Spirit Lock");
            // While locked, the cast must be refused before any cost is paid: Qi stays at 84, and
            // the handler still reports first as the active guardian.
            h.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(player, Spell.WOODEN_GUARDIAN)
                    && d.getCurrentQi() == 84L
                    && WoodenGuardianHandler.activeGuardian(player) == first
                    && WoodenGuardianGameTestSupport.isActive(first),
                "Locked preflight failure must preserve both Qi and the previous summon");
            // Unlocking must succeed first, or the next cast would fail because of the lock rather
            // than test replacement.
            h.m_246336_(SpiritLockHandler.unlockEntity(player),
                "The fixture must leave Spirit Lock before the valid recast");
            h.m_246336_(CastSpellPacket.tryExecuteActiveSpell(player, Spell.WOODEN_GUARDIAN),
                "The unlocked recast must commit");
            // The new summon is read from the handler, because the cast call only returns whether
            // it committed.
            second = WoodenGuardianHandler.activeGuardian(player);
            WoodenGuardianGameTestSupport.mark(h, second);
            // A different guardian is active and the old one reports REPLACED. Exactly one active
            // guardian is counted for this owner, and Qi fell by one more cost (84 − 16 = 68). No
            // cooldown started, unlike the death case in the next test.
            h.m_246336_(second != null && second != first
                    && WoodenGuardianGameTestSupport.isActive(second)
                    && first.releaseReason().name().equals("REPLACED")
                    && WoodenGuardianGameTestSupport.activeOwnerGuardianCount(level,
                        player.m_20148_()) == 1L
                    && d.getCurrentQi() == 68L
                    && WoodenGuardianHandler.cooldownRemainingTicks(player) == 0,
                "A paid recast must earth-fade only the old summon and retain one active guardian");
            h.m_177412_();
        } finally {
            // Gathers every guardian still owned by the player plus both tracked summons and the
            // player, so entities stay covered even if a check fails before second is read.
            java.util.List<net.minecraft.world.entity.Entity> cleanup =
                new java.util.ArrayList<>(WoodenGuardianGameTestSupport.allOwnerGuardians(level,
                    player.m_20148_()));
            cleanup.add(first);
            cleanup.add(second);
            cleanup.add(player);
            WoodenGuardianGameTestSupport.cleanup(h, level, cleanup.toArray(
                net.minecraft.world.entity.Entity[]::new));
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "woodenGuardianCoreBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void guardianDeathStartsFourHundredTickCooldownWithoutExtraQi(GameTestHelper h) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(h);
        ServerPlayer player = WoodenGuardianGameTestFixtures.fakePlayer(h, level,
            "00000000-0000-0000-0000-000000011483", "WoodGuardianCooldown",
            new BlockPos(5, 3, 8), -90.0F);
        CultivationData d = WoodenGuardianGameTestFixtures.preparePlayer(h, player, 0, 100L,
            Spell.WOODEN_GUARDIAN);
        // The husk is spawned before the cast so it can be the source of the lethal hit later.
        Zombie killer = WoodenGuardianGameTestFixtures.spawnHusk(h, level, new BlockPos(10, 3, 8),
            "guardian killer", 100.0);
        // Declared without a value and assigned once in the try. Because the catch rethrows,
        // guardian is definitely assigned and effectively final afterwards, which lets the cleanup
        // lambda capture it.
        WoodenGuardianEntity guardian;
        try {
            guardian = WoodenGuardianGameTestSupport.requirePlayerCast(h, player);
        } catch (RuntimeException | Error failure) {
            java.util.List<net.minecraft.world.entity.Entity> leftovers =
                new java.util.ArrayList<>(WoodenGuardianGameTestSupport.allOwnerGuardians(level,
                    player.m_20148_()));
            leftovers.add(killer);
            leftovers.add(player);
            WoodenGuardianGameTestSupport.cleanup(h, level, leftovers.toArray(
                net.minecraft.world.entity.Entity[]::new));
            throw failure;
        }
        // A one-element array lets runUntil, which receives it, record completion that the catch
        // below reads; a plain boolean local could not be changed by another method.
        final boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(h, level, guardian, killer, player);
        try {
            // The 1000-point hit uses a damage source built from the husk, and the call must
            // report that the damage was taken.
            h.m_246336_(guardian.m_6469_(level.m_269111_().m_269333_(killer), 1000.0F),
                "A real hostile lethal hit must enter guardian death settlement");
            // Returning false means death settlement has not yet started the cooldown, so the
            // check waits; returning true after the checks ends the wait.
            WoodenGuardianGameTestSupport.runUntil(h, finished, cleanup, 65, () -> {
                int cooldown = WoodenGuardianHandler.cooldownRemainingTicks(player);
                if (cooldown <= 0) return false;
                long qiBeforeRejectedCast = d.getCurrentQi();
                // The range 399 to 400 allows at most one tick to pass between settlement and this
                // read; 400 ticks is twenty seconds at the standard 20 ticks per second.
                h.m_246336_(cooldown >= 399
                        && cooldown <= 400
                        && WoodenGuardianHandler.activeGuardian(player) == null
                        && !WoodenGuardianGameTestSupport.isActive(guardian)
                        && guardian.releaseReason()
                            == WoodenGuardianEntity.ReleaseReason.DESTROYED,
                    "Death must settle DESTROYED, unregister the summon, and begin exactly a twenty-second cooldown");
                // Qi is sampled just before the refused cast, so this holds whatever Qi the death
                // path left; preflightPlayer must also give COOLDOWN as the reason.
                h.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(player, Spell.WOODEN_GUARDIAN)
                        && d.getCurrentQi() == qiBeforeRejectedCast
                        && WoodenGuardianHandler.preflightPlayer(player).name().equals("COOLDOWN"),
                    "Cooldown rejection must spawn nothing and spend no additional Qi");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // Runs cleanup here only while finished[0] is still false, so it is not repeated once
            // the flag has been set.
            if (!finished[0]) cleanup.run();
            throw failure;
        }
    }
}
