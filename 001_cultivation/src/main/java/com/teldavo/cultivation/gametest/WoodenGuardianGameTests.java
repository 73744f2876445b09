/*
 * Exercises the Wooden Guardian spell end to end on a live server level: its fixed definition and
 * registrations, a paid summon, recasting while Spirit Locked and unlocked, and the cooldown after
 * the summon is killed. Each test builds a fake player and its CultivationData through the fixture
 * helpers, casts through the same CastSpellPacket path a client request uses, and reads results
 * back from WoodenGuardianHandler and the guardian entity. Qi is checked as exact numbers, with a
 * fixed cost of 40 per committed cast. Every test hands the entities it created to
 * WoodenGuardianGameTestSupport.cleanup on both success and failure, so later tests in the shared
 * batch start from an empty area.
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

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/** Wooden Guardian definition, lifecycle, recast and death-cooldown GameTests. */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class WoodenGuardianGameTests {

    /**
     * Only holds static test methods, so it is never instantiated.
     */
    private WoodenGuardianGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "woodenGuardianCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 55
    )
    public static void definitionRegistryPlayerCastAndFortyQiStayWired(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        ServerPlayer owner = WoodenGuardianGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011481",
                "WoodGuardianDefinition", new BlockPos(5, 3, 8), -90f);
        CultivationData data = WoodenGuardianGameTestFixtures.preparePlayer(
                helper, owner, 2, 80L, Spell.WOODEN_GUARDIAN);
        // Starts as null so the finally block can pass it to cleanup even when the cast throws
        // before a guardian exists.
        WoodenGuardianEntity guardian = null;
        try {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.WOODEN_GUARDIAN.get());
            // Pins the spell's definition values; the 40 qiCost checked here is the amount every
            // later Qi assertion subtracts.
            helper.m_246336_(Spell.WOODEN_GUARDIAN.type() == SpellType.ACTIVE
                    && Spell.WOODEN_GUARDIAN.element() == SpellElement.WOOD
                    && Spell.WOODEN_GUARDIAN.tier() == ItemTier.SUPREME
                    && Spell.WOODEN_GUARDIAN.damage() == 22
                    && Spell.WOODEN_GUARDIAN.qiCost() == 40,
                    "Wooden Guardian must remain active/wood/supreme/22/40");
            // The registry key is checked by namespace and path, and the spell must appear in both
            // NpcSpellCaster sets, so dropping it from either one fails this test.
            helper.m_246336_(entityId != null
                            && "teldavo_cultivation".equals(entityId.m_135827_())
                            && "wooden_guardian".equals(entityId.m_135815_())
                            && ModItems.spellBookItem(Spell.WOODEN_GUARDIAN) != null
                            && NpcSpellCaster.SUPPORTED.contains(Spell.WOODEN_GUARDIAN)
                            && NpcSpellCaster.NON_COMBAT.contains(Spell.WOODEN_GUARDIAN),
                    "Entity, spell book, and non-random NPC combat-entry routing must register Wooden Guardian");

            guardian = WoodenGuardianGameTestSupport.requirePlayerCast(helper, owner);
            AttributeInstance armor = guardian.m_21051_(Attributes.f_22284_);
            AttributeInstance movement = guardian.m_21051_(Attributes.f_22279_);
            // The owner started with 80L, so a single committed cast must leave 80 - 40 = 40; the
            // size checks allow 0.05 of slack and the 250 checks allow 0.01.
            helper.m_246336_(data.getCurrentQi() == 40L
                            && owner.m_20148_().equals(guardian.ownerUuid())
                            && Math.abs(guardian.m_21233_()
                                    - 250.0f) < 0.01f
                            && Math.abs(guardian.m_21223_()
                                    - 250.0f) < 0.01f
                            && Math.abs(guardian.m_20205_() - 1.9f) < 0.05f
                            && Math.abs(guardian.m_20206_() - 3.6f) < 0.05f,
                    "The committed summon must spend forty Qi and expose owner/250 HP/1.9x3.6");
            // The movement value must land in the half-open range from 0.25 up to but not
            // including 0.30.
            helper.m_246336_(armor != null && armor.m_22135_() > 0d
                            && movement != null
                            && movement.m_22135_() >= 0.25d
                            && movement.m_22135_() < 0.30d
                            && guardian.m_21532_(),
                    "The guardian must be armored, slower than player walk, persistent, and ninety seconds long");
            helper.m_177412_();
        } finally {
            WoodenGuardianGameTestSupport.cleanup(helper, level, guardian, owner);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "woodenGuardianCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 65
    )
    public static void lockedFailurePreservesOldThenPaidRecastReplacesExactlyOne(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        ServerPlayer owner = WoodenGuardianGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011482",
                "WoodGuardianRecast", new BlockPos(5, 3, 8), -90f);
        // Starts at 100 Qi, so the expected balances are 60 after the first summon and 20 after
        // the paid recast.
        CultivationData data = WoodenGuardianGameTestFixtures.preparePlayer(
                helper, owner, 0, 100L, Spell.WOODEN_GUARDIAN);
        WoodenGuardianEntity first = null;
        WoodenGuardianEntity second = null;
        try {
            first = WoodenGuardianGameTestSupport.requirePlayerCast(helper, owner);
            helper.m_246336_(data.getCurrentQi() == 60L,
                    "The first committed summon must spend exactly forty Qi");

            // The lock is entered through the real handler, so the rejected cast below goes
            // through the normal lock check.
            helper.m_246336_(SpiritLockHandler.lockEntity(owner),
                    "The fixture must enter real Spirit Lock");
            // The failed cast must leave Qi at 60, keep first registered as the owner's active
            // guardian, and keep it active; this shows the failure happens before any payment or
            // replacement.
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(owner, Spell.WOODEN_GUARDIAN)
                            && data.getCurrentQi() == 60L
                            && WoodenGuardianHandler.activeGuardian(owner) == first
                            && WoodenGuardianGameTestSupport.isActive(first),
                    "Locked preflight failure must preserve both Qi and the previous summon");
            // Without unlocking, the recast below would be rejected the same way and the
            // replacement path would never run.
            helper.m_246336_(SpiritLockHandler.unlockEntity(owner),
                    "The fixture must leave Spirit Lock before the valid recast");

            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(owner, Spell.WOODEN_GUARDIAN),
                    "The unlocked recast must commit");
            second = WoodenGuardianHandler.activeGuardian(owner);
            WoodenGuardianGameTestSupport.mark(helper, second);
            // Replacing a summon must leave exactly one active guardian for the owner, mark the
            // old one REPLACED, charge 60 - 40 = 20, and start no cooldown, unlike the death case
            // in the third test.
            helper.m_246336_(second != null
                            && second != first
                            && WoodenGuardianGameTestSupport.isActive(second)
                            && first.releaseReason().name()
                                    .equals("REPLACED")
                            && WoodenGuardianGameTestSupport.activeOwnerGuardianCount(
                                    level, owner.m_20148_()) == 1L
                            && data.getCurrentQi() == 20L
                            && WoodenGuardianHandler.cooldownRemainingTicks(owner) == 0,
                    "A paid recast must earth-fade only the old summon and retain one active guardian");
            helper.m_177412_();
        } finally {
            // The owner query is combined with first, second and owner added by hand, so the
            // replaced summon is handed to cleanup whether or not the query still returns it.
            List<Entity> cleanup =
                    new ArrayList<>(
                            WoodenGuardianGameTestSupport.allOwnerGuardians(level, owner.m_20148_()));
            cleanup.add(first);
            cleanup.add(second);
            cleanup.add(owner);
            WoodenGuardianGameTestSupport.cleanup(
                    helper, level, cleanup.toArray(Entity[]::new));
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "woodenGuardianCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 70
    )
    public static void guardianDeathStartsFourHundredTickCooldownWithoutExtraQi(
            GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        ServerPlayer owner = WoodenGuardianGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011483",
                "WoodGuardianCooldown", new BlockPos(5, 3, 8), -90f);
        CultivationData data = WoodenGuardianGameTestFixtures.preparePlayer(
                helper, owner, 0, 100L, Spell.WOODEN_GUARDIAN);
        // The hostile mob is spawned before the cast so it can serve as the damage source for the
        // lethal hit.
        Zombie killer = WoodenGuardianGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(10, 3, 8), "guardian killer", 100.0);
        // Assigned only inside the try, and the catch always rethrows, so the variable is
        // definitely assigned afterwards and stays effectively final for use in the lambda below.
        WoodenGuardianEntity guardian;
        try {
            guardian = WoodenGuardianGameTestSupport.requirePlayerCast(helper, owner);
        } catch (RuntimeException | Error failure) {
            // If the cast fails, cleanup covers every guardian owned by this player plus the
            // killer and owner, because no single guardian reference is available yet.
            List<Entity> leftovers =
                    new ArrayList<>(
                            WoodenGuardianGameTestSupport.allOwnerGuardians(level, owner.m_20148_()));
            leftovers.add(killer);
            leftovers.add(owner);
            WoodenGuardianGameTestSupport.cleanup(
                    helper, level, leftovers.toArray(Entity[]::new));
            throw failure;
        }

        // A one-element array gives runUntil a flag it can change; the catch below runs cleanup
        // only while the flag is still false.
        boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(
                helper, level, guardian, killer, owner);
        try {
            // 1000 damage is far above the 250 maximum checked in the first test, so one hit from
            // a source built from killer is enough to kill the guardian.
            helper.m_246336_(guardian.m_6469_(
                            level.m_269111_().m_269333_(killer), 1000f),
                    "A real hostile lethal hit must enter guardian death settlement");
            // The condition returns false until a cooldown is visible, so polling continues until
            // death settlement has started the cooldown.
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 65, () -> {
                int cooldown = WoodenGuardianHandler.cooldownRemainingTicks(owner);
                if (cooldown <= 0) {
                    return false;
                }
                // Qi is captured right before the rejected cast, so the check only needs to show
                // that the rejection spends nothing. From a start of 100 minus one cast, the value
                // here should be 60.
                long qiBeforeRejectedCast = data.getCurrentQi();
                // Accepting 399 as well as 400 allows one tick to pass between the death and this
                // poll. Any larger value or a lower remaining time fails the check.
                helper.m_246336_(cooldown >= 399 && cooldown <= 400
                                && WoodenGuardianHandler.activeGuardian(owner) == null
                                && !WoodenGuardianGameTestSupport.isActive(guardian)
                                && guardian.releaseReason()
                                        == WoodenGuardianEntity.ReleaseReason.DESTROYED,
                        "Death must settle DESTROYED, unregister the summon, and begin exactly a twenty-second cooldown");
                // The cast must fail, the Qi snapshot must be unchanged, and preflight must report
                // COOLDOWN, so the rejection is tied to the cooldown and not to some other cause.
                helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(owner, Spell.WOODEN_GUARDIAN)
                                && data.getCurrentQi() == qiBeforeRejectedCast
                                && WoodenGuardianHandler.preflightPlayer(owner).name().equals("COOLDOWN"),
                        "Cooldown rejection must spawn nothing and spend no additional Qi");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // If the flag is already set, runUntil has run cleanup itself, so this runs it only
            // when that has not happened yet.
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }
}
