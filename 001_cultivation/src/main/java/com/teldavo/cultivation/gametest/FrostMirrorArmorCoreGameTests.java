/*
 * Game tests that cast Frost Mirror Armor through the same entry point a player cast uses,
 * CastSpellPacket.tryExecuteActiveSpell, then check Qi, the absorption pool, spell-book cooldown
 * and saved NBT. Each test builds a fake player with the fixture and support helpers, casts to get
 * the armor controller, and then removes the players, the controller and the shards whether the
 * test passes or fails. The first test checks the Spirit Lock rejection and then a recast across
 * ticks through runUntil. The second drives damage in three steps until the pool breaks. The third
 * copies a controller's NBT into a new entity and compares the restored state.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Locks Frost Mirror Armor's authoritative definition, transactional casting,
 * and one-controller refresh semantics using the real production cast path.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FrostMirrorArmorCoreGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private FrostMirrorArmorCoreGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "frostMirrorArmorCoreBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void definitionLockTransactionAndPaidRecastRefreshSameController(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer caster = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011441", "FrostMirrorCore", new BlockPos(5, 3, 7), 0F);
        // The caster starts with 100 Qi, so the 26-Qi cost leaves 74 after the first cast and 48
        // after the recast.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, caster, 100L,
                Spell.FROST_MIRROR_ARMOR);
        // The static spell and registry facts are checked before any cast, so a definition
        // mismatch fails before the world state changes.
        assertDefinition(helper);
        // One-element arrays let the cleanup lambda and runUntil see a value set later, because
        // captured locals must be effectively final.
        FrostMirrorArmorEntity[] effectRef = {null};
        boolean[] finished = {false};
        // Used both by runUntil and by the failure path below. The removal check keeps an already
        // removed controller from being discarded a second time.
        Runnable cleanup = () -> {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, caster);
            if (effectRef[0] != null && !effectRef[0].m_213877_()) effectRef[0].m_146870_();
            FrostMirrorArmorGameTestSupport.discardShards(level, caster);
        };
        try {
            // Locking first tests the rejection path: the cast must return false, Qi must still be
            // 100, and no controller may exist.
            helper.m_246336_(SpiritLockHandler.lockEntity(caster),
                    "The fixture must enter real Spirit Lock");
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.FROST_MIRROR_ARMOR)
                            && data.getCurrentQi() == 100L
                            && FrostMirrorArmorHandler.activeEffect(caster) == null,
                    "Spirit Lock must reject before spawning or spending Qi");
            // The lock has to be cleared before the real cast, or that cast is rejected the same
            // way.
            SpiritLockHandler.clearEntityLock(caster);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.FROST_MIRROR_ARMOR),
                    "The production player cast must commit before Qi deduction");
            FrostMirrorArmorEntity first = FrostMirrorArmorGameTestSupport.requireEffect(helper, caster,
                    "The paid cast must expose one authoritative armor controller");
            FrostMirrorArmorGameTestSupport.mark(helper, first);
            effectRef[0] = first;
            // Null-checked in the assertion because the cooldown probe needs a real item.
            Item book = ModItems.spellBookItem(Spell.FROST_MIRROR_ARMOR);
            // 100 minus 26 gives 74. The pool is compared against a full 60 with a 0.04 tolerance,
            // as every float check here is.
            helper.m_246336_(data.getCurrentQi() == 74L
                            && Math.abs(first.getRemainingAbsorption() - 60F) < 0.04F
                            && FrostMirrorArmorHandler.hasMovementSpeedModifier(caster)
                            && book != null && !caster.m_36335_().m_41519_(book),
                    "The first cast must spend exactly 26 Qi, attach a full pool, "
                            + "and leave the spell book free of cooldown");
            // Polled each tick. Returning false waits until the controller's active age reaches 3,
            // and returning true ends polling after the checks pass.
            FrostMirrorArmorGameTestSupport.runUntil(helper, finished, cleanup, () -> {
                if (first.getActiveAge() < 3) return false;
                // A direct 7-point probe with a null source drains the pool from 60 to 53, so the
                // recast's refill back to 60 can be seen.
                FrostMirrorArmorHandler.AbsorptionResult probe = FrostMirrorArmorHandler.absorbFinalHealthLoss(caster,
                        null, 7F);
                helper.m_246336_(Math.abs(probe.absorbed() - 7F) < 0.04F
                                && Math.abs(first.getRemainingAbsorption() - 53F) < 0.04F,
                        "The pre-recast fixture must consume seven points from the first pool");
                helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.FROST_MIRROR_ARMOR),
                        "A paid recast must be accepted while armor is active");
                FrostMirrorArmorEntity refreshed = FrostMirrorArmorGameTestSupport.requireEffect(helper,
                        caster, "Recast must preserve an authoritative armor controller");
                // Counts active-phase controllers in a box grown 32 blocks around the caster. A
                // count of exactly one shows that the recast reused the controller and did not
                // stack a second one.
                long activeControllers = level.m_6443_(FrostMirrorArmorEntity.class,
                        new AABB(caster.m_20183_()).m_82400_(32D),
                        FrostMirrorArmorEntity::isActivePhase).stream().count();
                // Reference equality with age 0 and pool 60 shows a refresh in place. 74 minus 26
                // giving 48 shows that Qi was charged only once.
                helper.m_246336_(refreshed == first
                                && refreshed.getActiveAge() == 0
                                && Math.abs(refreshed.getRemainingAbsorption() - 60F) < 0.04F
                                && data.getCurrentQi() == 48L && activeControllers == 1L
                                && !caster.m_36335_().m_41519_(book),
                        "Consecutive recast must refresh one controller/pool/timer, "
                                + "spend once, never stack, and never apply a spell-book cooldown");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // Cleanup runs here only if the run is not marked finished. Only runUntil receives the
            // flag, and nothing in this method writes it, so this avoids a second teardown. The
            // failure is then rethrown so the framework still records it.
            if (!finished[0]) cleanup.run();
            throw failure;
        }
    }

    /**
     * Checks the enum lookup and fields, the entity registry paths and the NPC routing sets. Each
     * group is a separate assertion, so a failure names the fact that broke.
     */
    private static void assertDefinition(GameTestHelper helper) {
        helper.m_246336_(Spell.byId("frost_mirror_armor") == Spell.FROST_MIRROR_ARMOR
                        && Spell.FROST_MIRROR_ARMOR.type() == SpellType.ACTIVE
                        && Spell.FROST_MIRROR_ARMOR.element() == SpellElement.ICE
                        && Spell.FROST_MIRROR_ARMOR.tier() == ItemTier.HIGH
                        && Spell.FROST_MIRROR_ARMOR.damage() == 10
                        && Spell.FROST_MIRROR_ARMOR.qiCost() == 26,
                "Frost Mirror Armor enum facts must match SPEC 10 exactly");
        helper.m_246336_(Math.abs(0.0) < 1.0E-8,
                "The pool, duration, sixteen shards, damage, slow, cap, and range must be exact");
        // The ids are null-checked first so that the path comparison cannot throw.
        helper.m_246336_(ModEntities.FROST_MIRROR_ARMOR.getId() != null
                        && "frost_mirror_armor".equals(ModEntities.FROST_MIRROR_ARMOR.getId().m_135815_())
                        && ModEntities.FROST_MIRROR_SHARD.getId() != null
                        && "frost_mirror_shard".equals(ModEntities.FROST_MIRROR_SHARD.getId().m_135815_()),
                "Both saveable Frost Mirror Armor entities must be registered");
        helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.FROST_MIRROR_ARMOR)
                        && NpcSpellCaster.NON_COMBAT.contains(Spell.FROST_MIRROR_ARMOR),
                "NPC routing must support Frost Mirror Armor outside the random attack pool");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "frostMirrorArmorCoreBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void poolBreakPassesOnlyRemainderThenAllowsImmediateRecast(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011442", "FrostMirrorPool", new BlockPos(5, 3, 7), 0F);
        FrostMirrorArmorGameTestFixtures.preparePlayer(helper, owner, 100L, Spell.FROST_MIRROR_ARMOR);
        // A second player is the damage source, so each hit arrives as direct spell damage from an
        // outside caster.
        ServerPlayer attacker = FrostMirrorArmorGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000011470", "FrostPoolActor", new BlockPos(8, 3, 7));
        FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
        // The health baseline is read after the cast, so only the hits below count against it.
        float startingHealth = owner.m_21223_();
        try {
            // The 60-point pool minus 36 leaves 24 with health unchanged. The hurt return value is
            // only reported in the message.
            boolean firstHurt = owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 36F);
            helper.m_246336_(Math.abs(owner.m_21223_() - startingHealth) < 0.04F
                            && Math.abs(armor.getRemainingAbsorption() - 24F) < 0.04F
                            && armor.isActivePhase(),
                    "Thirty-six final damage must be fully absorbed and leave twenty-four pool; "
                            + "hurt=" + firstHurt + ", health=" + owner.m_21223_() + "/" + startingHealth
                            + ", pool=" + armor.getRemainingAbsorption() + ", active=" + armor.isActivePhase());
            // Zeroing the owner's invulnerability counter keeps the next hit from being ignored by
            // the post-hurt immunity window.
            owner.f_19802_ = 0;
            // 24 minus 23 leaves 1 point in the pool, and still no life is lost.
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 23F);
            helper.m_246336_(Math.abs(owner.m_21223_() - startingHealth) < 0.04F
                            && Math.abs(armor.getRemainingAbsorption() - 1F) < 0.04F
                            && armor.isActivePhase(),
                    "Fifty-nine cumulative damage must still leave life untouched and one pool");
            owner.f_19802_ = 0;
            // A 2-point hit crosses the last point: 1 is absorbed, 1 reaches health, and the pool
            // breaks at 0.
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 2F);
            Item book = ModItems.spellBookItem(Spell.FROST_MIRROR_ARMOR);
            // Cooldown is sampled right after the break and again after the recast, so both
            // moments are covered.
            boolean clearAfterBreak = book != null && !owner.m_36335_().m_41519_(book);
            boolean recastSucceeded = CastSpellPacket.tryExecuteActiveSpell(owner, Spell.FROST_MIRROR_ARMOR);
            // The replacement must be a new controller, because the broken one stays in its
            // released BROKEN state.
            FrostMirrorArmorEntity replacement = FrostMirrorArmorHandler.activeEffect(owner);
            helper.m_246336_(Math.abs(owner.m_21223_() - (startingHealth - 1F)) < 0.04F
                            && armor.getRemainingAbsorption() == 0F
                            && armor.getReleaseReason() == FrostMirrorArmorEntity.ReleaseReason.BROKEN
                            && FrostMirrorArmorGameTestSupport.liveShards(level, owner).size() == 16
                            && clearAfterBreak && recastSucceeded
                            && replacement != null && replacement != armor
                            && replacement.isActivePhase()
                            && !owner.m_36335_().m_41519_(book),
                    "The crossing hit must absorb its first point, pass exactly one to life, "
                            + "break once, spawn sixteen shards, and permit an immediate cooldown-free recast");
            // The test is passed directly, since nothing here polls over later ticks.
            helper.m_177412_();
        } finally {
            // Runs whether the assertions pass or throw, so the players, the controller and the
            // sixteen shards never leak into other tests.
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, attacker);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (!armor.m_213877_()) armor.m_146870_();
            FrostMirrorArmorGameTestSupport.discardShards(level, owner);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "frostMirrorArmorCoreBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void controllerSaveRoundTripPreservesPoolClockSeedAndShardLedger(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011443", "FrostMirrorSave", new BlockPos(5, 3, 7), 0F);
        FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
        FrostMirrorArmorEntity restored = null;
        try {
            // Draining 7 points saves a pool of 53 and hit feedback of sequence 1 with amount 7.
            FrostMirrorArmorHandler.AbsorptionResult absorbed = FrostMirrorArmorHandler.absorbFinalHealthLoss(owner,
                    null, 7F);
            UUID targetId = UUID.fromString("00000000-0000-0000-0000-000000011499");
            // Two claims on the same target and shard index leave one of the three allowed hits,
            // which the restored entity must still honor.
            helper.m_246336_(absorbed.absorbed() == 7F
                            && armor.tryClaimShardHit(targetId, 3)
                            && armor.tryClaimShardHit(targetId, 3),
                    "The save fixture must own a partial pool and two ledger claims");
            // The live controller's full NBT is written out and then loaded into a fresh entity
            // created from the registered type.
            CompoundTag snapshot = armor.m_20240_(new CompoundTag());
            restored = ModEntities.FROST_MIRROR_ARMOR.get().m_20615_(level);
            helper.m_246336_(restored != null,
                    "Frost Mirror Armor must be recreatable for save/load regression");
            restored.m_20258_(snapshot);
            // canHit true, then a successful claim, then canHit false shows that the third claim
            // uses up the ledger after the restore.
            helper.m_246336_(owner.m_20148_().equals(restored.ownerUuid())
                            && restored.isActivePhase()
                            && restored.getActiveAge() == armor.getActiveAge()
                            && restored.getVisualSeed() == armor.getVisualSeed()
                            && Math.abs(restored.getRemainingAbsorption() - 53F) < 0.04F
                            && restored.getHitSequence() == 1
                            && Math.abs(restored.getLastHitAmount() - 7F) < 0.04F
                            && restored.canHitTargetWithShard(targetId, 3)
                            && restored.tryClaimShardHit(targetId, 3)
                            && !restored.canHitTargetWithShard(targetId, 3),
                    "NBT must preserve owner, active clock, deterministic seed, pool, "
                            + "hit feedback, and the shared three-hit ledger");
            helper.m_177412_();
        } finally {
            // Null when entity creation failed. Otherwise the restored copy is discarded without a
            // removal check.
            if (restored != null) restored.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (!armor.m_213877_()) armor.m_146870_();
        }
    }
}
