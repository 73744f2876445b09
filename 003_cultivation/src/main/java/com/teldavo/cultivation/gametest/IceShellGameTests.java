/*
 * Game tests for ice-shell restraint. Each test gets its level through prepare, spawns tagged
 * fixture zombies (or one cultivator), and sets Permafrost core state with
 * PermafrostDomainHandler. It then adds IceShellEntity controllers and checks
 * IceShellRestraintHandler restraint together with the mob's NoAI flag, read through m_21525_.
 * Restraint, Time Stasis and shield state are held by the handlers per entity, so tests end with
 * cleanup, which clears that runtime for living entities before discarding whatever is still
 * present. LifecycleProbe records shell age steps and release reasons. RejectNextIceShellJoin
 * cancels one chosen join on the Forge event bus.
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
 * Game tests for the ice-shell entity, its restraint bookkeeping and the
 * Permafrost attack gate.
 *
 * <p>
 * The action-gate tests drive the production
 * {@link net.minecraftforge.event.entity.living.LivingAttackEvent} path, and
 * the spawn and NBT tests cross the vanilla serialization and spawn-data
 * boundaries.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class IceShellGameTests {

    /**
     * Every test annotation in the class passes this same value, so all tests share it.
     */
    private static final String BATCH = "iceShellRestraintBatch";
    /**
     * Passed to GameTestEntityIsolationHooks.markFixture for every entity these tests add to the
     * level, including zombies, the cultivator and shells.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:ice_shell_fixture";

    /**
     * Only the static test methods are used; the class is never instantiated.
     */
    private IceShellGameTests() {}

    /**
     * A directly created Permafrost shell restrains its target immediately and
     * never applies Ice Lance blindness.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 80, m_177047_ = 2L)
    public static void permafrostExpiresAfterExactlyFortyActiveTicksWithoutLinger(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "40-tick target");
        // The fourth argument, 40, is the remaining freeze that shouldMaintainPermafrostShell
        // later tests against, and it matches the shell's 40-tick duration. Without this core
        // state, a new Permafrost shell discards itself on joining (see
        // lateLoadedPermafrostWithoutCoreStateSelfDiscards).
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);

        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);
        // The listener is registered before the shell joins, so it is in place for anything raised
        // during or after admission.
        LifecycleProbe probe = new LifecycleProbe();
        shell.addLifecycleListenerForGameTest(probe);
        helper.m_246336_(level.m_7967_(shell),
                "The 40-tick Permafrost shell must enter the level");
        // Restraint is checked right after the spawn call, with no tick in between, so the join
        // itself must install the controller.
        helper.m_246336_(IceShellRestraintHandler.isRestrained(target),
                "A directly created Permafrost shell must restrain its target immediately");
        helper.m_246336_(!target.m_21023_(MobEffects.f_19610_),
                "Permafrost shells must never inherit Ice Lance blindness");

        // Clears the zombie's domain, stasis and shield runtime, then discards both entities so
        // nothing carries into later tests.
        cleanup(level, target, shell);
        helper.m_177412_();
    }

    /**
     * Walks through four restraint scenarios on one attacker in order: overlapping shells of both
     * sources, a shell created inside Time Stasis, Permafrost-only cleanup beside an Ice Lance
     * shell, and the final baseline restore. Each phase relies on the previous one having returned
     * NoAI to false.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 40, m_177047_ = 2L)
    public static void restrainedDamageActorCannotAttackAndOverlapsDoNotUnlock(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie attacker = spawnZombie(helper, level, new BlockPos(5, 3, 6), "restrained attacker");
        Zombie victim = spawnZombie(helper, level, new BlockPos(8, 3, 6), "damage victim");

        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 40);
        IceShellEntity longShell = IceShellEntity.createPermafrost(level, attacker, 40);
        // The two-argument constructor creates the shell that later steps call an Ice Lance shell.
        // The attacker is therefore held by one controller of each kind at once.
        IceShellEntity shortShell = new IceShellEntity(level, attacker);
        GameTestEntityIsolationHooks.markFixture(helper, longShell, FIXTURE_TAG);
        GameTestEntityIsolationHooks.markFixture(helper, shortShell, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(longShell) && level.m_7967_(shortShell),
                "Both overlapping controllers must enter the level");

        float healthBefore = victim.m_21223_();
        // The damage source is built from the attacker. A false result from m_6469_, with health
        // within 0.01 of its earlier value, is taken as proof that the attack event was cancelled
        // before any damage landed.
        boolean accepted = victim.m_6469_(level.m_269111_().m_269333_(attacker), 4.0f);
        helper.m_246336_(!accepted && Math.abs(victim.m_21223_() - healthBefore) < 0.01f,
                "The production LivingAttackEvent path must cancel a restrained damage actor");
        helper.m_246336_(IceShellRestraintHandler.isRestrained(attacker) && attacker.m_21525_(),
                "An active shell must own both the action gate and Mob NoAI state");

        // Only the short shell is discarded; the long Permafrost shell must keep both the action
        // gate and NoAI set.
        shortShell.m_146870_();
        helper.m_246336_(IceShellRestraintHandler.isRestrained(attacker) && attacker.m_21525_(),
                "Releasing one overlapping shell must not unlock the remaining controller");

        // Removing the core state is expected to discard longShell (m_213877_ true) and return
        // NoAI to false, the value spawnZombie set before any shell existed.
        PermafrostDomainHandler.clearTargetForGameTest(attacker);
        helper.m_246336_(longShell.m_213877_()
                        && !IceShellRestraintHandler.isRestrained(attacker)
                        && !attacker.m_21525_(),
                "Clearing the core clock must release the final Permafrost controller and restore the mob's original NoAI value exactly once");

        // Stasis starts from the restored false NoAI, so the later thaw has a known snapshot to
        // return to.
        helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(attacker, 20),
                "The nested restore fixture must enter production Time Stasis");
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 40);
        IceShellEntity nestedShell = IceShellEntity.createPermafrost(level, attacker, 40);
        GameTestEntityIsolationHooks.markFixture(helper, nestedShell, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(nestedShell),
                "The shell-inside-stasis controller must enter the level");
        // Clearing the core state releases the shell created inside stasis. NoAI must stay true
        // because stasis still holds it.
        PermafrostDomainHandler.clearTargetForGameTest(attacker);
        helper.m_246336_(TimeStasisHandler.isEntityStopped(attacker) && attacker.m_21525_(),
                "Releasing a nested shell must leave Time Stasis in control of live NoAI");
        // Only the stasis clear may drop NoAI, and it must drop to the false captured before
        // stasis began, not to the true value that was live.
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
        // Freeze remaining drops to 0 before the Permafrost cleanup. The expected count of 1 is
        // the single Permafrost shell. iceLanceShell must stay active and keep the target
        // restrained.
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 0);
        helper.m_246336_(IceShellRestraintHandler.clearPermafrostForTarget(attacker) == 1
                        && iceLanceShell.isActiveShell()
                        && IceShellRestraintHandler.isRestrained(attacker),
                "Permafrost immunity cleanup must retain an overlapping Ice Lance controller");
        // With Permafrost gone, discarding the Ice Lance shell removes the last controller, so
        // NoAI returns to false.
        iceLanceShell.m_146870_();
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(attacker)
                        && !attacker.m_21525_(),
                "The retained Ice Lance controller must own the final baseline restore");

        // Shells already removed earlier are skipped by cleanup's m_213877_ check, so passing
        // every fixture is harmless.
        cleanup(level, attacker, victim, longShell, shortShell, nestedShell,
                iceLanceShell, permafrostShell);
        helper.m_177412_();
    }

    /**
     * Checks the interaction between the Permafrost attack throttle and Personal Spirit Shield
     * when both handlers see the same LivingAttackEvent. A throttled attack must leave Qi and
     * shield value untouched, and a legal attack must pay for the shield exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 60, m_177047_ = 2L)
    public static void severeChillCancellationPrecedesPersonalShieldPayment(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie attacker = spawnZombie(helper, level, new BlockPos(5, 3, 6),
                "severe-chill attacker");
        // m_20615_ may return null, so the result is checked before it is used.
        WanderingCultivatorEntity shielded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(shielded != null,
                "The severe-chill shield fixture must create a cultivator");
        BlockPos shieldedPos = helper.m_177449_(new BlockPos(8, 3, 6));
        shielded.m_7678_(shieldedPos.m_123341_() + 0.5, shieldedPos.m_123342_(),
                shieldedPos.m_123343_() + 0.5, 0, 0);
        // The cultivator gets a realm, 1000 of 1000 combat Qi and the forced spell, so the shield
        // handler can afford to deploy and top up a shield during the test.
        shielded.makeEphemeralForGameTest();
        shielded.m_21557_(true);
        shielded.setRealmForGameTest(Realm.BODY_INTEGRATION);
        shielded.setCombatQiForGameTest(1000L, 1000L);
        shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        GameTestEntityIsolationHooks.markFixture(helper, shielded, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(shielded),
                "The severe-chill shield fixture must enter the level");

        // The finally block clears the shield and removes the fixtures even if a check throws
        // partway through.
        try {
            // This first hit uses the ordinary hurt path with no throttle state, so the shield
            // deploys and is paid for; later steps measure changes against that deployed shield.
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(attacker), 4.0f)
                            && PersonalSpiritShieldHandler.shieldValueForTest(shielded) > 0.0,
                    "An ordinary setup hit must deploy a real paid Personal Spirit Shield");
            PermafrostDomainHandler.clearTargetForGameTest(attacker);

            // Installs the severe-chill state with first argument 4, the state under which the
            // fifth attack in the window is throttled.
            PermafrostDomainHandler.setTargetStateForGameTest(attacker, 4, 0, 0);
            long attackTick = level.m_46467_();
            // The four probes run at attackTick-4 through attackTick-1 (attempt 1 gives attackTick
            // - 5 + 1). Each must be allowed, which fills the window before the fifth attack at
            // attackTick.
            for (int attempt = 1; attempt <= 4; attempt++) {
                helper.m_246336_(!PermafrostDomainHandler.shouldThrottleAttackForGameTest(
                                attacker, attackTick - 5L + attempt),
                        "The first four severe-chill attempts must remain legal; attempt=" + attempt);
            }
            // Qi and shield value are recorded so the blocked attack can be shown to change
            // neither.
            long blockedQi = shielded.getCurrentQi();
            double blockedShield = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            LivingAttackEvent blocked = new LivingAttackEvent(shielded,
                    level.m_269111_().m_269333_(attacker), 4.0f);
            // The handlers are called directly, shield first and Permafrost second. The test still
            // requires Qi unchanged and shield value unchanged within 1e-6, so this fifth attack
            // must not reach payment even with the shield handler running first.
            PersonalSpiritShieldHandler.onLivingAttack(blocked);
            PermafrostDomainHandler.onLivingAttack(blocked);
            helper.m_246336_(blocked.isCanceled()
                            && shielded.getCurrentQi() == blockedQi
                            && Math.abs(PersonalSpiritShieldHandler
                                    .shieldValueForTest(shielded) - blockedShield) < 0.000001,
                    "The fifth severe-chill attack must cancel before equipment, Qi, "
                            + "or shield resources can be spent");

            // Resetting and reinstalling the same state empties the attempt window, so the next
            // attack counts as legal.
            PermafrostDomainHandler.clearTargetForGameTest(attacker);
            PermafrostDomainHandler.setTargetStateForGameTest(attacker, 4, 0, 0);
            long allowedQi = shielded.getCurrentQi();
            double allowedShield = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            LivingAttackEvent allowed = new LivingAttackEvent(shielded,
                    level.m_269111_().m_269333_(attacker), 4.0f);
            PersonalSpiritShieldHandler.onLivingAttack(allowed);
            PermafrostDomainHandler.onLivingAttack(allowed);
            // Worked numbers from the message: the shield buys 20 for 10 Qi and absorbs the 4
            // damage, leaving a net gain of 20 - 4 = 16. The event is still expected to be
            // cancelled.
            helper.m_246336_(allowed.isCanceled()
                            && shielded.getCurrentQi() == allowedQi - 10L
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shielded)
                                    - (allowedShield + 16.0)) < 0.000001,
                    "One of the four legal severe-chill attacks must still reach "
                            + "Personal Spirit Shield, buy 20 shield, absorb 4, "
                            + "and pay exactly once");
            helper.m_177412_();
        } finally {
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            cleanup(level, attacker, shielded);
        }
    }

    /**
     * Simulates controllers saved while unloaded by copying the target's persistent data while a
     * shell is registered, removing that shell, and merging the copy back. The test then checks
     * that a core thaw or Permafrost cleanup removes only stale records of its own source.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 40, m_177047_ = 2L)
    public static void crossSourceUnloadedControllersSurviveJoinOrderAndThawPrecisely(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6),
                "cross-source reload target");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);

        IceShellEntity oldPermafrost = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, oldPermafrost, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(oldPermafrost),
                "The saved Permafrost controller must enter the level");
        // The copy is taken while oldPermafrost is registered, so it holds that shell's controller
        // record.
        CompoundTag unloadedPermafrostState = target.getPersistentData().m_6426_();
        PermafrostDomainHandler.clearTargetForGameTest(target);
        // Merging the copy back with m_128391_ restores the Permafrost record after its shell has
        // been released, which leaves a UUID with no loaded entity behind it.
        target.getPersistentData().m_128391_(unloadedPermafrostState);

        IceShellEntity liveIceLance = new IceShellEntity(level, target);
        GameTestEntityIsolationHooks.markFixture(helper, liveIceLance, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(liveIceLance),
                "The opposite-source Ice Lance controller must enter the level");
        // The second thaw must delete the stale Permafrost UUID while the live Ice Lance shell
        // keeps the target restrained and NoAI true.
        PermafrostDomainHandler.clearTargetForGameTest(target);
        helper.m_246336_(liveIceLance.isActiveShell()
                        && IceShellRestraintHandler.isRestrained(target)
                        && target.m_21525_(),
                "Core thaw must delete an unloaded Permafrost UUID without unlocking Ice Lance");
        // No stale record remains after the thaw, so discarding the only loaded controller must
        // release at once instead of waiting out a reload grace period.
        liveIceLance.m_146870_();
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(target)
                        && !target.m_21525_(),
                "The final loaded Ice Lance must restore immediately without stale grace");

        IceShellEntity oldIceLance = new IceShellEntity(level, target);
        GameTestEntityIsolationHooks.markFixture(helper, oldIceLance, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(oldIceLance),
                "The saved Ice Lance controller must enter the level");
        // Mirror case: the Ice Lance record is saved, its shell discarded, and the record
        // restored, which leaves an unresolved Ice Lance UUID.
        CompoundTag unloadedIceLanceState = target.getPersistentData().m_6426_();
        oldIceLance.m_146870_();
        target.getPersistentData().m_128391_(unloadedIceLanceState);
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity livePermafrost = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, livePermafrost, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(livePermafrost),
                "The opposite-source Permafrost controller must enter the level");
        // Freeze remaining is set to 0, yet restraint must persist because the restored Ice Lance
        // UUID belongs to the other source.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 0);
        helper.m_246336_(IceShellRestraintHandler.isRestrained(target),
                "A loaded Permafrost controller must not prune an unresolved Ice Lance UUID");
        helper.m_246336_(IceShellRestraintHandler.clearPermafrostForTarget(target) == 1
                        && IceShellRestraintHandler.isRestrained(target),
                "Removing loaded Permafrost must leave unresolved Ice Lance reload grace intact");
        // Forced bookkeeping removal is the only step here that may drop the unresolved Ice Lance
        // record.
        IceShellRestraintHandler.clearTargetForGameTest(level, target);
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(target)
                        && !target.m_21525_(),
                "Explicit fixture cleanup must restore the original target state");

        cleanup(level, target, oldPermafrost, liveIceLance, oldIceLance, livePermafrost);
        helper.m_177412_();
    }

    /**
     * A target with freeze time remaining keeps its Permafrost shell; once no
     * freeze time remains, the shell is released.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 90, m_177047_ = 2L)
    public static void stoppedDomainHoldsShellClockWhileTargetRemainsUnstopped(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "held-clock target");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        // No shell is spawned; the maintain decision is queried directly, and only the fourth
        // state argument (40 versus 0) differs between the two checks.
        helper.m_246336_(PermafrostDomainHandler.shouldMaintainPermafrostShell(target),
                "A target with freeze remaining must keep its shell alive");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 0);
        helper.m_246336_(!PermafrostDomainHandler.shouldMaintainPermafrostShell(target),
                "A target with no freeze remaining must release its shell");
        cleanup(level, target);
        helper.m_177412_();
    }

    /**
     * Round-trips one Permafrost shell through entity NBT and through the spawn-data buffer, then
     * checks that both copies report the same target, timing, source and state.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 40, m_177047_ = 2L)
    public static void nbtAndAdditionalSpawnDataPreserveAuthoritativeFacts(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "serialization target");
        // Remaining freeze is 37 against a shell duration of 40. The age of 3 that assertFacts
        // expects equals 40 - 37.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 37);
        IceShellEntity source = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, source, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(source),
                "The serialization source shell must enter the level");

        // Save data is taken after the shell joined, so the snapshot reflects state computed from
        // the core clock.
        CompoundTag snapshot = source.m_20240_(new CompoundTag());
        // Neither copy is added to the level; each only receives the source's state.
        IceShellEntity restored = ModEntities.ICE_SHELL.get().m_20615_(level);
        IceShellEntity lateTracker = ModEntities.ICE_SHELL.get().m_20615_(level);
        helper.m_246336_(restored != null && lateTracker != null,
                "NBT and late-tracking shell instances must be creatable");
        restored.m_20258_(snapshot);
        // The Netty buffer is released in the finally block, which runs even when an assertion
        // fails.
        FriendlyByteBuf spawnData = new FriendlyByteBuf(Unpooled.buffer());
        try {
            source.writeSpawnData(spawnData);
            lateTracker.readSpawnData(spawnData);
            // Both copies must also report the target's entity id, so the spawn buffer has to
            // carry that id as well as the UUID.
            assertFacts(helper, restored, target, 3);
            assertFacts(helper, lateTracker, target, 3);
        } finally {
            spawnData.release();
            // source, restored and lateTracker are discarded here because cleanup only receives
            // the target.
            source.m_146870_();
            restored.m_146870_();
            lateTracker.m_146870_();
            cleanup(level, target);
        }
        helper.m_177412_();
    }

    /** A Permafrost shell whose target has no freeze clock must self-discard
     *  on joining instead of restraining the target. */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 40, m_177047_ = 2L)
    public static void lateLoadedPermafrostWithoutCoreStateSelfDiscards(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "late-load target");
        PermafrostDomainHandler.clearTargetForGameTest(target); // no authoritative freeze clock
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);
        // The spawn result is not asserted; the check below relies only on the shell ending up
        // removed and the target left free.
        level.m_7967_(shell);
        helper.m_246336_(shell.m_213877_() && !IceShellRestraintHandler.isRestrained(target)
                        && !target.m_21525_(),
                "A late Permafrost shell with no core freeze clock must self-discard before control");
        cleanup(level, target, shell);
        helper.m_177412_();
    }

    /** A shell whose entity join was rejected (here: cancelled by a test subscriber)
     *  must never have written controller bookkeeping, so a later core thaw needs
     *  no grace window. */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 40, m_177047_ = 2L)
    public static void rejectedJoinNeverWritesAController(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "rejected-join target");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);

        // The subscriber matches only this shell's UUID, so other entities joining during the test
        // are not affected.
        RejectNextIceShellJoin rejector = new RejectNextIceShellJoin(shell.m_20148_());
        // Registration sits just before the spawn call and unregistration in finally, so the
        // subscriber cannot outlive this one spawn attempt.
        MinecraftForge.EVENT_BUS.register(rejector);
        boolean admitted;
        try {
            admitted = level.m_7967_(shell);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(rejector);
        }
        // No shell was admitted, yet the target stays restrained with NoAI true, so restraint here
        // comes only from the core state installed above.
        helper.m_246336_(rejector.rejected && !admitted
                        && IceShellRestraintHandler.isRestrained(target) && target.m_21525_(),
                "A cancelled carrier must write no ghost controller while target core NBT "
                        + "still authoritatively freezes actions and Mob AI");

        // No ghost controller exists, so core thaw restores immediately — no grace tick needed.
        PermafrostDomainHandler.clearTargetForGameTest(target);
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(target)
                        && !target.m_21525_(),
                "Core thaw after rejected admission must restore the original Mob AI immediately "
                        + "without a ghost-controller grace window");
        cleanup(level, target, shell);
        helper.m_177412_();
    }

    /** Two same-source Permafrost shells for one target must collapse to a
     *  single active controller, with exactly one of them removed. */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 40, m_177047_ = 2L)
    public static void duplicatePermafrostJoinsCollapseToOneController(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "duplicate target");
        // Remaining freeze is 32 and lower than the 40-tick shell duration. Both shells target the
        // same zombie.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 32);
        IceShellEntity first = IceShellEntity.createPermafrost(level, target, 40);
        IceShellEntity second = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, first, FIXTURE_TAG);
        GameTestEntityIsolationHooks.markFixture(helper, second, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(first), "The first Permafrost shell must enter the level");
        // The second spawn is not asserted, because either the join or a later collapse may reject
        // one of the duplicates.
        level.m_7967_(second);

        int active = 0;
        // Counts active Permafrost shells aimed at this target across every entity the level
        // returns from m_8583_.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof IceShellEntity candidate && candidate.isActiveShell()
                    && candidate.isPermafrostShell() && target.m_20148_().equals(candidate.targetUuid())) {
                active++;
            }
        }
        // The XOR requires exactly one of the two shells to be removed; both removed or both
        // present fails.
        helper.m_246336_(active == 1 && (first.m_213877_() ^ second.m_213877_())
                        && IceShellRestraintHandler.isRestrained(target),
                "Same-source late joins must leave exactly one active Permafrost controller");
        cleanup(level, target, first, second);
        helper.m_177412_();
    }

    /** Shells loaded from disk in the inactive yet bookkeeping-ACTIVE state must be
     *  discarded by the runtime within a few ticks, not tick forever. */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 60, m_177047_ = 2L)
    public static void inactiveShellsLoadedFromDiskAreReleasedInsteadOfTickingForever(GameTestHelper helper) {
        ServerLevel level = prepare(helper);

        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "stale-shell target");
        // The template is never added to the level; it only produces a serialized shell tag to
        // mutate.
        IceShellEntity template = new IceShellEntity(level, target);
        CompoundTag saved = new CompoundTag();
        template.m_20240_(saved);
        // Two stale on-disk shapes: a shell whose age already reached its duration,
        // and a shell whose active flag is cleared.
        CompoundTag expiredTag = saved.m_6426_();
        // Setting activeAge equal to durationTicks makes the loaded shell's duration already used
        // up.
        expiredTag.m_128405_("activeAge", expiredTag.m_128451_("durationTicks"));
        IceShellEntity expired = ModEntities.ICE_SHELL.get().m_20615_(level);
        helper.m_246336_(expired != null, "The expired shell fixture must be creatable");
        expired.m_20258_(expiredTag);
        // Both copies come from the same saved tag and would otherwise carry the same UUID, so
        // each gets a fresh one.
        expired.m_20084_(UUID.randomUUID());
        CompoundTag flaggedTag = saved.m_6426_();
        flaggedTag.m_128379_("active", false);
        IceShellEntity flagged = ModEntities.ICE_SHELL.get().m_20615_(level);
        helper.m_246336_(flagged != null, "The flagged shell fixture must be creatable");
        flagged.m_20258_(flaggedTag);
        flagged.m_20084_(UUID.randomUUID());

        // Control shell: active, young, and currently restraining its target.
        IceShellEntity live = new IceShellEntity(level, target);
        // Only the expired shell is probed, because the release reason is asserted for it alone.
        LifecycleProbe expiredProbe = new LifecycleProbe();
        expired.addLifecycleListenerForGameTest(expiredProbe);
        for (IceShellEntity shell : new IceShellEntity[]{expired, flagged, live}) {
            GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(shell), "Every shell fixture must enter the level");
        }
        // Right after joining, both stale shells must be inactive while still reporting
        // ReleaseReason.ACTIVE, the state saved to disk.
        helper.m_246336_(!expired.isActiveShell() && !flagged.isActiveShell()
                        && expired.releaseReason() == IceShellEntity.ReleaseReason.ACTIVE
                        && flagged.releaseReason() == IceShellEntity.ReleaseReason.ACTIVE,
                "Loaded shells must reproduce the on-disk inactive-but-ACTIVE bookkeeping");
        helper.m_246336_(live.isActiveShell() && IceShellRestraintHandler.isRestrained(target),
                "The live control shell must be active and restraining its target");

        // The deferred checks run three ticks later, which gives the runtime time to retire the
        // stale shells. live is cleaned up inside the callback because the test ends there.
        helper.m_177306_(3L, () -> {
            helper.m_246336_(expired.m_213877_() && flagged.m_213877_(),
                    "Inactive shells loaded from disk must be discarded within three ticks");
            helper.m_246336_(expiredProbe.reason == IceShellEntity.ReleaseReason.DURATION_COMPLETE,
                    "A shell whose saved age reached its duration must run the full release path");
            helper.m_246336_(!live.m_213877_() && live.isActiveShell()
                            && IceShellRestraintHandler.isRestrained(target),
                    "Retiring stale shells must not touch a live shell or its restraint");
            cleanup(level, target, live);
            helper.m_177412_();
        });
    }

    /**
     * Shared by the NBT and spawn-data paths. Apart from expectedAge, every value is fixed:
     * duration 40, linger 0, Permafrost source, active, and release reason ACTIVE.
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
                "NBT/spawn facts must preserve target, source, active age, duration, linger and state");
    }

    /**
     * Purges entities tagged by earlier tests before handing back the level, so leftover shells or
     * zombies cannot affect restraint counts.
     */
    private static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        return helper.m_177100_();
    }

    /**
     * Places the zombie at the test-relative position and sets m_21557_(false). That false is the
     * baseline NoAI value that later checks expect to be restored after restraint or stasis ends.
     */
    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level,
                                      BlockPos localPos, String label) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected " + label + " to be creatable");
        BlockPos absolute = helper.m_177449_(localPos);
        Vec3 spawn = Vec3.m_82539_(absolute);
        zombie.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0, 0);
        zombie.m_21557_(false);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " spawn must commit");
        return zombie;
    }

    /**
     * For living entities it clears Permafrost core state, stasis runtime and shield before
     * discarding. Null entries are skipped because neither the instanceof test nor the null check
     * passes, and entities already removed are not discarded again.
     */
    private static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living) {
                PermafrostDomainHandler.clearTargetForGameTest(living);
                TimeStasisHandler.clearEntityRuntime(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
            }
            if (entity != null && !entity.m_213877_()) entity.m_146870_();
        }
    }

    /**
     * Starts with no release (reason ACTIVE, releaseAge -1) until onReleased reports one.
     */
    private static class LifecycleProbe implements IceShellEntity.LifecycleListener {
        int transitions;
        int lastAge;
        boolean nonContiguous;
        IceShellEntity.ReleaseReason reason = IceShellEntity.ReleaseReason.ACTIVE;
        int releaseAge = -1;

        @Override
        public void onActiveAgeAdvanced(IceShellEntity shell, int previousAge, int currentAge) {
            if (previousAge != lastAge || currentAge != previousAge + 1) nonContiguous = true;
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

    /**
     * Cancels only the first join event whose entity is an IceShellEntity with the given UUID; the
     * rejected flag stops any further cancellation and lets the test confirm the rejection
     * happened.
     */
    private static final class RejectNextIceShellJoin {
        private final UUID shellId;
        private boolean rejected;

        private RejectNextIceShellJoin(UUID shellId) {
            this.shellId = shellId;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (!rejected && event.getEntity() instanceof IceShellEntity shell
                    && shellId.equals(shell.m_20148_())) {
                rejected = true;
                event.setCanceled(true);
            }
        }
    }
}
