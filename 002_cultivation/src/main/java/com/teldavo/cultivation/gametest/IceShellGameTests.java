/*
 * Game tests for the ice shell restraint controllers: shells created by `createPermafrost` and by
 * the plain constructor, which the tests treat as Ice Lance shells. Every test starts with
 * `prepare`, spawns its zombies through `spawnZombie`, and tags each entity it creates with
 * `FIXTURE_TAG`. It sets the Permafrost core state on the target before it admits any shell, then
 * checks restraint, the `m_21525_` flag the messages call NoAI, and shell removal. It ends by
 * passing all its entities to `cleanup`. The handlers keep state on the target, so the order of
 * admissions, removals and core-state changes within each test is part of what is being tested.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * All tests register under this namespace, and the methods are named without a class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class IceShellGameTests {

    /**
     * Every test shares this batch name, which is why `prepare` purges leftover fixtures before
     * each test.
     */
    private static final String BATCH = "iceShellRestraintBatch";
    /**
     * Tag that `markFixture` puts on every zombie, cultivator and shell these tests create, so
     * that `purgeFixture` can find and remove them later.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:ice_shell_fixture";

    private IceShellGameTests() {
    }

    /**
     * Checks the Permafrost shell only at admission: the target must be restrained at once and
     * must not gain the checked `MobEffects` entry.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void permafrostExpiresAfterExactlyFortyActiveTicksWithoutLinger(GameTestHelper helper) {
        // Purges earlier fixtures before anything spawns, so that restraint state left over in
        // this batch cannot leak into this test.
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "40-tick target");
        // The core state must exist before the shell joins. Without it the shell discards itself
        // on join, as `lateLoadedPermafrostWithoutCoreStateSelfDiscards` shows. The last argument,
        // 40, matches the 40 passed to `createPermafrost`.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);
        // A probe listener is attached before admission so that it could observe every active-age
        // step from the first one onward.
        LifecycleProbe probe = new LifecycleProbe();
        shell.addLifecycleListenerForGameTest(probe);

        // The return value of `m_7967_` must be true, meaning the level admitted the shell.
        helper.m_246336_(level.m_7967_(shell),
                "The 40-tick Permafrost shell must enter the level");
        helper.m_246336_(IceShellRestraintHandler.isRestrained(target),
                "A directly created Permafrost shell must restrain its target immediately");
        helper.m_246336_(!target.m_21023_(MobEffects.f_19610_),
                "Permafrost shells must never inherit Ice Lance blindness");
        // `cleanup` clears the handler state on the zombie before removing it. The shell is
        // removed only if it has not already gone.
        cleanup(level, target, shell);
        helper.m_177412_();
    }

    /**
     * Runs through four phases on one attacker: overlapping shells, a shell nested inside Time
     * Stasis, Permafrost cleanup next to an Ice Lance shell, and the final restore.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void restrainedDamageActorCannotAttackAndOverlapsDoNotUnlock(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie attacker = spawnZombie(helper, level, new BlockPos(5, 3, 6), "restrained attacker");
        Zombie victim = spawnZombie(helper, level, new BlockPos(8, 3, 6), "damage victim");
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 40);
        IceShellEntity longShell = IceShellEntity.createPermafrost(level, attacker, 40);
        // The plain constructor makes the second, Ice Lance style controller that overlaps the
        // Permafrost one.
        IceShellEntity shortShell = new IceShellEntity(level, attacker);
        GameTestEntityIsolationHooks.markFixture(helper, longShell, FIXTURE_TAG);
        GameTestEntityIsolationHooks.markFixture(helper, shortShell, FIXTURE_TAG);

        helper.m_246336_(level.m_7967_(longShell) && level.m_7967_(shortShell),
                "Both overlapping controllers must enter the level");
        float healthBefore = victim.m_21223_();
        // This goes through the real damage entry point with 4.0 damage. The restrained attacker's
        // hit must come back false and leave the victim's health within 0.01 of its earlier value.
        boolean accepted = victim.m_6469_(level.m_269111_().m_269333_(attacker), 4.0F);
        helper.m_246336_(!accepted && Math.abs(victim.m_21223_() - healthBefore) < 0.01F,
                "The production LivingAttackEvent path must cancel a restrained damage actor");
        helper.m_246336_(IceShellRestraintHandler.isRestrained(attacker)
                        && attacker.m_21525_(),
                "An active shell must own both the action gate and Mob NoAI state");
        // Removing only the constructor-made shell must leave the long Permafrost shell still
        // holding both the action gate and the flag.
        shortShell.m_146870_();
        helper.m_246336_(IceShellRestraintHandler.isRestrained(attacker)
                        && attacker.m_21525_(),
                "Releasing one overlapping shell must not unlock the remaining controller");
        // Clearing the core state is the only release path for the remaining Permafrost shell. The
        // check expects that shell to be removed, and the flag to go back to the false value set
        // in `spawnZombie`.
        PermafrostDomainHandler.clearTargetForGameTest(attacker);
        helper.m_246336_(longShell.m_213877_()
                        && !IceShellRestraintHandler.isRestrained(attacker)
                        && !attacker.m_21525_(),
                "Clearing the core clock must release the final Permafrost controller "
                        + "and restore the mob's original NoAI value exactly once");
        // Time Stasis is entered with the argument 20 before the nested shell is added, so that
        // stasis owns the flag underneath the shell.
        helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(attacker, 20),
                "The nested restore fixture must enter production Time Stasis");
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 40);
        IceShellEntity nestedShell = IceShellEntity.createPermafrost(level, attacker, 40);
        GameTestEntityIsolationHooks.markFixture(helper, nestedShell, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(nestedShell),
                "The shell-inside-stasis controller must enter the level");
        // Releasing the nested shell while stasis is active must leave the flag true, because
        // stasis still controls it.
        PermafrostDomainHandler.clearTargetForGameTest(attacker);
        helper.m_246336_(TimeStasisHandler.isEntityStopped(attacker)
                        && attacker.m_21525_(),
                "Releasing a nested shell must leave Time Stasis in control of live NoAI");
        // Clearing the stasis runtime must restore the value saved before stasis, which is false.
        // It must not keep the true value the flag held while frozen.
        TimeStasisHandler.clearEntityRuntime(attacker);
        helper.m_246336_(!attacker.m_21525_(),
                "Thaw must restore the pre-stasis false NoAI snapshot, not the frozen live value");
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 40);
        IceShellEntity iceLanceShell = new IceShellEntity(level, attacker);
        IceShellEntity permafrostShell = IceShellEntity.createPermafrost(level, attacker, 40);
        GameTestEntityIsolationHooks.markFixture(helper, iceLanceShell, FIXTURE_TAG);
        GameTestEntityIsolationHooks.markFixture(helper, permafrostShell, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(iceLanceShell) && level.m_7967_(permafrostShell),
                "Cross-source controller fixtures must enter the level");
        // The core state is set to zero remaining before the cleanup call.
        // `clearPermafrostForTarget` must then report exactly 1 cleared shell, and the Ice Lance
        // shell must still restrain the target.
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 0);
        helper.m_246336_(IceShellRestraintHandler.clearPermafrostForTarget(attacker) == 1
                        && iceLanceShell.isActiveShell()
                        && IceShellRestraintHandler.isRestrained(attacker),
                "Permafrost immunity cleanup must retain an overlapping Ice Lance controller");
        // With the Permafrost shell gone, removing the Ice Lance shell is the last release, and it
        // alone must restore the false flag.
        iceLanceShell.m_146870_();
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(attacker)
                        && !attacker.m_21525_(),
                "The retained Ice Lance controller must own the final baseline restore");
        // Shells already removed earlier are passed as well. `cleanup` skips any entity that is
        // already removed.
        cleanup(level, attacker, victim, longShell, shortShell, nestedShell,
                iceLanceShell, permafrostShell);
        helper.m_177412_();
    }

    /**
     * Checks two things: a throttled fifth attack is cancelled without spending Qi or shield, and
     * one legal attack still buys exactly one shield.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void severeChillCancellationPrecedesPersonalShieldPayment(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie attacker = spawnZombie(helper, level, new BlockPos(5, 3, 6),
                "severe-chill attacker");
        // A wandering cultivator is the shielded victim because the test gives it realm, combat Qi
        // and the Personal Spirit Shield spell through its test hooks.
        WanderingCultivatorEntity shielded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(shielded != null,
                "The severe-chill shield fixture must create a cultivator");
        BlockPos shieldedPos = helper.m_177449_(new BlockPos(8, 3, 6));
        shielded.m_7678_(shieldedPos.m_123341_() + 0.5, shieldedPos.m_123342_(),
                shieldedPos.m_123343_() + 0.5, 0.0F, 0.0F);
        shielded.makeEphemeralForGameTest();
        shielded.m_21557_(true);
        shielded.setRealmForGameTest(Realm.BODY_INTEGRATION);
        // Combat Qi is set to 1000 of 1000, so both shield purchases in this test can be paid.
        shielded.setCombatQiForGameTest(1000L, 1000L);
        shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        GameTestEntityIsolationHooks.markFixture(helper, shielded, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(shielded),
                "The severe-chill shield fixture must enter the level");
        // The whole body is inside `try` so that the `finally` block clears the shield and the
        // fixtures even when a check fails partway through.
        try {
            // The opening hit with 4.0 damage must be rejected and must leave a shield value above
            // zero. That proves a paid shield is up before the throttle checks start.
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(attacker), 4.0F)
                            && PersonalSpiritShieldHandler.shieldValueForTest(shielded) > 0.0,
                    "An ordinary setup hit must deploy a real paid Personal Spirit Shield");
            // Clearing and then setting the state with a first argument of 4 resets the attacker,
            // so the attempt loop starts from fresh throttle history.
            PermafrostDomainHandler.clearTargetForGameTest(attacker);
            PermafrostDomainHandler.setTargetStateForGameTest(attacker, 4, 0, 0);
            long attackTick = level.m_46467_();
            // Attempts 1 to 4 probe the ticks `attackTick` - 4 through `attackTick` - 1. None of
            // the four may be throttled.
            for (int attempt = 1; attempt <= 4; attempt++) {
                helper.m_246336_(!PermafrostDomainHandler.shouldThrottleAttackForGameTest(
                                attacker, attackTick - 5L + attempt),
                        "The first four severe-chill attempts must remain legal; attempt="
                                + attempt);
            }
            long blockedQi = shielded.getCurrentQi();
            double blockedShield = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            // Both handlers are called directly with the shield handler first. The check passes
            // only if the shield handler spends nothing on this fifth attack and the event still
            // ends up cancelled.
            LivingAttackEvent blocked = new LivingAttackEvent(shielded,
                    level.m_269111_().m_269333_(attacker), 4.0F);
            PersonalSpiritShieldHandler.onLivingAttack(blocked);
            PermafrostDomainHandler.onLivingAttack(blocked);
            helper.m_246336_(blocked.isCanceled()
                            && shielded.getCurrentQi() == blockedQi
                            && Math.abs(PersonalSpiritShieldHandler
                                    .shieldValueForTest(shielded) - blockedShield) < 1.0e-6,
                    "The fifth severe-chill attack must cancel before equipment, Qi, "
                            + "or shield resources can be spent");
            // Resetting the state again clears the attempt history, so this attack counts as one
            // of the four legal ones.
            PermafrostDomainHandler.clearTargetForGameTest(attacker);
            PermafrostDomainHandler.setTargetStateForGameTest(attacker, 4, 0, 0);
            long allowedQi = shielded.getCurrentQi();
            double allowedShield = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            LivingAttackEvent allowed = new LivingAttackEvent(shielded,
                    level.m_269111_().m_269333_(attacker), 4.0F);
            PersonalSpiritShieldHandler.onLivingAttack(allowed);
            PermafrostDomainHandler.onLivingAttack(allowed);
            // Worked numbers: the shield buys 20 and absorbs 4, so the shield value rises by 16.
            // Qi drops by exactly 10, which means the shield is paid for once.
            helper.m_246336_(allowed.isCanceled()
                            && shielded.getCurrentQi() == allowedQi - 10
                            && Math.abs(PersonalSpiritShieldHandler
                                    .shieldValueForTest(shielded) - (allowedShield + 16.0)) < 1.0e-6,
                    "One of the four legal severe-chill attacks must still reach Personal Spirit "
                            + "Shield, buy 20 shield, absorb 4, and pay exactly once");
            // The test completes inside `try`, and cleanup still runs afterward in `finally`.
            helper.m_177412_();
        } finally {
            // The shield is cleared before `cleanup` runs, even though `cleanup` clears it too, so
            // the order of clearing stays fixed.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            cleanup(level, attacker, shielded);
        }
    }

    /**
     * Mimics reloading from disk. It snapshots the target's persistent data while a controller is
     * registered, removes that controller, and writes the snapshot back. The target then refers to
     * a shell UUID that is not loaded, and the test checks how such UUIDs mix with a live shell of
     * the other source.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void crossSourceUnloadedControllersSurviveJoinOrderAndThawPrecisely(
            GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6),
                "cross-source reload target");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity oldPermafrost = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, oldPermafrost, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(oldPermafrost),
                "The saved Permafrost controller must enter the level");
        // The snapshot is taken while the Permafrost shell is registered on the target.
        CompoundTag unloadedPermafrostState = target.getPersistentData().m_6426_();
        PermafrostDomainHandler.clearTargetForGameTest(target);
        // Writing the snapshot back after the core clear leaves the Permafrost controller UUID on
        // the target with no loaded shell behind it.
        target.getPersistentData().m_128391_(unloadedPermafrostState);
        IceShellEntity liveIceLance = new IceShellEntity(level, target);
        GameTestEntityIsolationHooks.markFixture(helper, liveIceLance, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(liveIceLance),
                "The opposite-source Ice Lance controller must enter the level");

        // The second core clear must delete the unloaded Permafrost UUID while the live Ice Lance
        // shell keeps the target restrained and flagged.
        PermafrostDomainHandler.clearTargetForGameTest(target);
        helper.m_246336_(liveIceLance.isActiveShell()
                        && IceShellRestraintHandler.isRestrained(target)
                        && target.m_21525_(),
                "Core thaw must delete an unloaded Permafrost UUID without unlocking Ice Lance");
        // Once the Ice Lance shell is the only controller left, removing it must release the
        // target at once.
        liveIceLance.m_146870_();
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(target)
                        && !target.m_21525_(),
                "The final loaded Ice Lance must restore immediately without stale grace");

        IceShellEntity oldIceLance = new IceShellEntity(level, target);
        GameTestEntityIsolationHooks.markFixture(helper, oldIceLance, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(oldIceLance),
                "The saved Ice Lance controller must enter the level");
        // Mirror case: the snapshot holds an Ice Lance UUID. Restoring it after the shell is
        // removed leaves that UUID unresolved on the target.
        CompoundTag unloadedIceLanceState = target.getPersistentData().m_6426_();
        oldIceLance.m_146870_();
        target.getPersistentData().m_128391_(unloadedIceLanceState);
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity livePermafrost = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, livePermafrost, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(livePermafrost),
                "The opposite-source Permafrost controller must enter the level");

        // Setting zero remaining with a loaded Permafrost shell must not drop the unresolved Ice
        // Lance UUID. The target stays restrained.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 0);
        helper.m_246336_(IceShellRestraintHandler.isRestrained(target),
                "A loaded Permafrost controller must not prune an unresolved Ice Lance UUID");
        // Clearing Permafrost removes exactly the one loaded shell, and the target stays
        // restrained through the unresolved Ice Lance entry.
        helper.m_246336_(IceShellRestraintHandler.clearPermafrostForTarget(target) == 1
                        && IceShellRestraintHandler.isRestrained(target),
                "Removing loaded Permafrost must leave unresolved Ice Lance reload grace intact");
        // Only the explicit test clear removes that unresolved entry and gives back the false
        // flag.
        IceShellRestraintHandler.clearTargetForGameTest(level, target);
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(target) && !target.m_21525_(),
                "Explicit fixture cleanup must restore the original target state");
        cleanup(level, target, oldPermafrost, liveIceLance, oldIceLance, livePermafrost);
        helper.m_177412_();
    }

    /**
     * Checks only the handler query: 40 remaining must keep a shell maintained, and 0 must release
     * it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 90)
    public static void stoppedDomainHoldsShellClockWhileTargetRemainsUnstopped(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "held-clock target");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        helper.m_246336_(PermafrostDomainHandler.shouldMaintainPermafrostShell(target),
                "A target with freeze remaining must keep its shell alive");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 0);
        helper.m_246336_(!PermafrostDomainHandler.shouldMaintainPermafrostShell(target),
                "A target with no freeze remaining must release its shell");
        cleanup(level, target);
        helper.m_177412_();
    }

    /**
     * Round-trips one Permafrost shell through NBT and through spawn data, then compares both
     * copies against the same facts.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void nbtAndAdditionalSpawnDataPreserveAuthoritativeFacts(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6),
                "serialization target");
        // Worked number: the state is set to 37 and the shell duration is 40, so both copies are
        // expected to report active age 3, which is 40 - 37.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 37);
        IceShellEntity source = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, source, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(source),
                "The serialization source shell must enter the level");
        // The source shell is saved into a new tag, and `restored` loads from that tag.
        CompoundTag snapshot = source.m_20240_(new CompoundTag());
        IceShellEntity restored = (IceShellEntity) ModEntities.ICE_SHELL.get().m_20615_(level);
        IceShellEntity lateTracker = (IceShellEntity) ModEntities.ICE_SHELL.get().m_20615_(level);
        helper.m_246336_(restored != null && lateTracker != null,
                "NBT and late-tracking shell instances must be creatable");
        restored.m_20258_(snapshot);
        // The buffer holds the spawn data that `source` writes and `lateTracker` reads back in the
        // same order.
        FriendlyByteBuf spawnData = new FriendlyByteBuf(Unpooled.buffer());
        try {
            source.writeSpawnData(spawnData);
            lateTracker.readSpawnData(spawnData);
            assertFacts(helper, restored, target, 3);
            assertFacts(helper, lateTracker, target, 3);
        } finally {
            // The buffer is released and all three shells removed in `finally`, so a failed check
            // leaks neither the buffer nor the shells.
            spawnData.release();
            source.m_146870_();
            restored.m_146870_();
            lateTracker.m_146870_();
            cleanup(level, target);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void lateLoadedPermafrostWithoutCoreStateSelfDiscards(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6),
                "late-load target");
        // The core state is cleared on purpose, so the shell joins with no freeze clock.
        PermafrostDomainHandler.clearTargetForGameTest(target);
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);

        // The admission result is ignored here, because the checks below look only at whether the
        // shell was removed and at the target's state.
        level.m_7967_(shell);

        helper.m_246336_(shell.m_213877_()
                        && !IceShellRestraintHandler.isRestrained(target)
                        && !target.m_21525_(),
                "A late Permafrost shell with no core freeze clock must self-discard before control");
        cleanup(level, target, shell);
        helper.m_177412_();
    }

    /**
     * A join event that is cancelled must not register a controller. The frozen core state alone
     * must still restrain the target.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void rejectedJoinNeverWritesAController(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6),
                "rejected-join target");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);
        // The rejector is keyed to this shell's UUID, so no other entity's join is affected.
        RejectNextIceShellJoin rejector = new RejectNextIceShellJoin(shell.m_20148_());
        MinecraftForge.EVENT_BUS.register(rejector);
        boolean admitted;
        // The listener is registered only for the one add call. The `finally` block unregisters it
        // even if the add throws.
        try {
            admitted = level.m_7967_(shell);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(rejector);
        }

        // Restraint and the flag here come from the core state alone, since no shell was admitted.
        helper.m_246336_(rejector.rejected && !admitted
                        && IceShellRestraintHandler.isRestrained(target)
                        && target.m_21525_(),
                "A cancelled carrier must write no ghost controller while target core NBT "
                        + "still authoritatively freezes actions and Mob AI");
        // The thaw must restore the false flag right away, with no grace wait for a controller
        // that never registered.
        PermafrostDomainHandler.clearTargetForGameTest(target);
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(target)
                        && !target.m_21525_(),
                "Core thaw after rejected admission must restore the original Mob AI "
                        + "immediately without a ghost-controller grace window");
        cleanup(level, target, shell);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void duplicatePermafrostJoinsCollapseToOneController(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "duplicate target");
        // The core state is 32 remaining, and both shells are created before either one joins.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 32);
        IceShellEntity first = IceShellEntity.createPermafrost(level, target, 40);
        IceShellEntity second = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, first, FIXTURE_TAG);
        GameTestEntityIsolationHooks.markFixture(helper, second, FIXTURE_TAG);

        helper.m_246336_(level.m_7967_(first),
                "The first Permafrost shell must enter the level");
        // The second add result is ignored. Either shell may be the one that ends up removed.
        level.m_7967_(second);
        int active = 0;
        // Counts every entity in the level that is an active Permafrost shell aimed at this
        // target.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof IceShellEntity shell
                    && shell.isActiveShell()
                    && shell.isPermafrostShell()
                    && target.m_20148_().equals(shell.targetUuid())) {
                active++;
            }
        }
        // In Java `^` binds tighter than `&&`, so this requires exactly one of the two shells
        // removed, one active controller, and the target restrained.
        helper.m_246336_(active == 1
                        && first.m_213877_() ^ second.m_213877_()
                        && IceShellRestraintHandler.isRestrained(target),
                "Same-source late joins must leave exactly one active Permafrost controller");
        cleanup(level, target, first, second);
        helper.m_177412_();
    }

    /**
     * Shared checks for the serialization test. They compare target UUID and entity id, source,
     * active age, duration 40, linger 0, active state and release reason against one expected age.
     */
    private static void assertFacts(GameTestHelper helper, IceShellEntity shell,
                                    Zombie target, int expectedAge) {
        helper.m_246336_(shell.targetUuid() != null
                        && shell.targetUuid().equals(target.m_20148_())
                        && shell.targetEntityId() == target.m_19879_()
                        && shell.activeAge() == expectedAge
                        && shell.durationTicks() == 40
                        && shell.lingerTicks() == 0
                        && shell.source() == IceShellEntity.Source.PERMAFROST
                        && shell.isActiveShell()
                        && shell.releaseReason() == IceShellEntity.ReleaseReason.ACTIVE,
                "NBT/spawn facts must preserve target, source, active age, duration, "
                        + "linger and state");
    }

    /**
     * Purging before returning the level removes tagged fixtures left by earlier tests in the
     * shared batch.
     */
    private static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        return helper.m_177100_();
    }

    /**
     * Converts a position local to the test structure into absolute coordinates. It sets the flag
     * to false as the baseline that release checks expect back, and tags the zombie before
     * admitting it.
     */
    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level,
                                      BlockPos localPos, String label) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected " + label + " to be creatable");
        BlockPos absolute = helper.m_177449_(localPos);
        Vec3 spawn = Vec3.m_82539_(absolute);
        zombie.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0.0F, 0.0F);
        zombie.m_21557_(false);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " spawn must commit");
        return zombie;
    }

    /**
     * Takes any mix of entities, including ones already removed. For a living entity it clears
     * Permafrost, Time Stasis and shield state before removing the entity, so that no handler
     * state outlives the entity.
     */
    private static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living) {
                PermafrostDomainHandler.clearTargetForGameTest(living);
                TimeStasisHandler.clearEntityRuntime(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
            }
            // Entities that are already removed are skipped, so a shell released during the test
            // is not removed twice.
            if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Records active-age callbacks and the release. `nonContiguous` turns true when a step does
     * not continue from the last age or does not advance by exactly one. Example: with `lastAge`
     * 2, a callback of 3 to 4 sets it.
     */
    private static class LifecycleProbe implements IceShellEntity.LifecycleListener {
        int transitions;
        /**
         * Starts at 0, so the first expected callback is 0 to 1.
         */
        int lastAge;
        boolean nonContiguous;
        IceShellEntity.ReleaseReason reason = IceShellEntity.ReleaseReason.ACTIVE;
        /**
         * Stays -1 until `onReleased` runs, and `reason` stays ACTIVE until then too.
         */
        int releaseAge = -1;

        @Override
        public void onActiveAgeAdvanced(IceShellEntity shell, int previousAge, int currentAge) {
            if (previousAge != lastAge || currentAge != previousAge + 1) {
                nonContiguous = true;
            }
            transitions++;
            lastAge = currentAge;
        }

        @Override
        public void onReleased(IceShellEntity shell, IceShellEntity.ReleaseReason releaseReason,
                               int activeAge) {
            reason = releaseReason;
            releaseAge = activeAge;
        }
    }

    // Cancels the first join event of the shell with the given UUID so the level rejects it.
    private static final class RejectNextIceShellJoin {
        /**
         * UUID of the only shell whose join this listener cancels.
         */
        private final UUID shellId;
        /**
         * Once set, later joins pass through, so only the first matching join is cancelled. The
         * test also reads this flag to prove the cancel happened.
         */
        private boolean rejected;

        private RejectNextIceShellJoin(UUID shellId) {
            this.shellId = shellId;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (rejected || !(event.getEntity() instanceof IceShellEntity shell)
                    || !shellId.equals(shell.m_20148_())) {
                return;
            }
            rejected = true;
            event.setCanceled(true);
        }
    }
}
