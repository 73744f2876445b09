/*
 * Runs two server game tests of Rune Thunder Trap chaining, where a triggered root trap detonates
 * and then releases other armed traps of the same owner one at a time on a six-tick beat. Each
 * test spawns an owner, traps, a trigger cow and a shared silverfish victim through the fixture
 * helpers. It advances the traps by calling m_8119_ directly and checks release state, chain order
 * and the victim's health after each beat. The second test also saves the root to NBT halfway
 * through a beat, unloads it and reloads it as a new entity, to check that the queue and the
 * settlement claim survive.
 */
package com.teldavo.cultivation.gametest;

import static com.teldavo.cultivation.gametest.RuneThunderTrapGameTestFixtures.directTrap;
import static com.teldavo.cultivation.gametest.RuneThunderTrapGameTestFixtures.setFixtureHealth;
import static com.teldavo.cultivation.gametest.RuneThunderTrapGameTestFixtures.spawnCow;
import static com.teldavo.cultivation.gametest.RuneThunderTrapGameTestFixtures.spawnHusk;
import static com.teldavo.cultivation.gametest.RuneThunderTrapGameTestFixtures.spawnSilverfish;

import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.gametest.RuneThunderTrapGameTestSupport.LifecycleProbe;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Both tests share one template and one batch name, and the annotations register them under the
 * mod namespace with no class-name prefix on template lookup.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuneThunderTrapChainGameTests {
    /**
     * The holder has only static test methods, and the private constructor keeps it from being
     * instantiated.
     */
    private RuneThunderTrapChainGameTests() {
    }

    /**
     * Places root at (6,3,8), near at (8,3,8) and far at (7,3,10). Near is 2 blocks from root and
     * far is about 2.24 (the square root of 5), so the chain order under test is near, then far.
     * The victim at (7,3,9) is within about 1.4 blocks of every trap, so each of the three
     * explosions is expected to hurt it.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "runeThunderTrapChainBatch",
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void threeRunesDetonateByDistanceEverySixTicksAndEachHurts(GameTestHelper helper) {
        ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
        Zombie owner = spawnHusk(helper, level, new BlockPos(3, 3, 8), "Rune Trap chain owner");
        RuneThunderTrapEntity root = directTrap(helper, level, owner, new BlockPos(6, 3, 8), 1L, 15.0F);
        RuneThunderTrapEntity near = directTrap(helper, level, owner, new BlockPos(8, 3, 8), 30L, 15.0F);
        RuneThunderTrapEntity far = directTrap(helper, level, owner, new BlockPos(7, 3, 10), 2L, 15.0F);
        // Twenty direct calls arm all three traps before the trigger appears; the second test
        // asserts that twenty such calls give an activeAge of 20.
        for (int i = 0; i < 20; i++) {
            root.m_8119_();
            near.m_8119_();
            far.m_8119_();
        }
        // rootProbe uses the default constructor, while the near and far probes are seeded with
        // their trap's activeAge at this point. All three probes are attached before the cow
        // spawns, so the root's detonation is recorded.
        LifecycleProbe rootProbe = new LifecycleProbe();
        LifecycleProbe nearProbe = new LifecycleProbe(near.activeAge(), null);
        LifecycleProbe farProbe = new LifecycleProbe(far.activeAge(), null);
        root.addLifecycleListenerForGameTest(rootProbe);
        near.addLifecycleListenerForGameTest(nearProbe);
        far.addLifecycleListenerForGameTest(farProbe);
        // The cow spawns on the root's block, so the next root call is the one expected to trigger
        // it; the cow takes no part in the checks.
        Cow trigger = spawnCow(helper, level, new BlockPos(6, 3, 8), "Rune Trap chain trigger");
        Silverfish sharedVictim = spawnSilverfish(helper, level, new BlockPos(7, 3, 9), "Rune Trap overlapping chain victim");
        // A health of 100 leaves room for three 15-point hits: 85 after the root, 70 after near
        // and 55 after far, each checked to within 0.025.
        setFixtureHealth(helper, sharedVictim, 100.0D);
        float victimBefore = sharedVictim.m_21223_();

        try {
            // A single call must both detonate the root and snapshot the chain: near gets order 1
            // and far gets order 2, and both point back to the root's UUID.
            root.m_8119_();
            helper.m_246336_(root.releaseReason() == RuneThunderTrapEntity.ReleaseReason.TRIGGERED && rootProbe.detonationCount == 1
                            && nearProbe.chainOrder == 1 && farProbe.chainOrder == 2 && root.m_20148_().equals(nearProbe.chainRoot)
                            && root.m_20148_().equals(farProbe.chainRoot),
                    "The root must atomically snapshot the nearer rune before the farther rune");
            helper.m_246336_(Math.abs(sharedVictim.m_21223_() - (victimBefore - 15.0F)) < 0.025F,
                    "The root explosion must settle its own fifteen damage immediately");

            // These are ticks one to five of the first beat. chainIntervalAge must equal the loop
            // counter and the victim must stay at 85, so a chained explosion that settles early
            // fails here.
            for (int tick = 1; tick < 6; tick++) {
                root.m_8119_();
                helper.m_246336_(near.isActivePhase() && far.isActivePhase() && root.chainIntervalAge() == tick
                                && Math.abs(sharedVictim.m_21223_() - (victimBefore - 15.0F)) < 0.025F,
                        "No chained explosion may settle before the first six-tick beat");
            }
            // The sixth call completes the beat. releaseAge reaches 6 and near settles, taking the
            // victim to 70 even though it was hit six ticks earlier, while far stays active.
            root.m_8119_();
            helper.m_246336_(root.releaseAge() == 6 && near.releaseReason() == RuneThunderTrapEntity.ReleaseReason.TRIGGERED
                            && near.chainedDetonation() && nearProbe.detonationCount == 1 && far.isActivePhase()
                            && Math.abs(sharedVictim.m_21223_() - (victimBefore - 30.0F)) < 0.025F,
                    "The nearer rune must settle at root release age six despite target i-frames");

            // The interval restarts for the second queue item, so the same five-tick wait repeats
            // with health held at 70.
            for (int tick = 1; tick < 6; tick++) {
                root.m_8119_();
                helper.m_246336_(far.isActivePhase() && root.chainIntervalAge() == tick
                                && Math.abs(sharedVictim.m_21223_() - (victimBefore - 30.0F)) < 0.025F,
                        "The second queue item must wait for its own full six-tick beat");
            }
            // The twelfth call after the trigger settles far, empties the queue and brings the
            // victim to 55.
            root.m_8119_();
            helper.m_246336_(root.releaseAge() == 12 && !root.hasPendingChain()
                            && far.releaseReason() == RuneThunderTrapEntity.ReleaseReason.TRIGGERED
                            && far.chainedDetonation() && farProbe.detonationCount == 1
                            && Math.abs(sharedVictim.m_21223_() - (victimBefore - 45.0F)) < 0.025F,
                    "The farther rune must settle exactly six ticks later and deal its own damage");
            helper.m_177412_();
        } finally {
            // The finally block detaches the probes and hands every spawned entity to cleanup, so
            // a check that throws still reaches the same teardown.
            root.removeLifecycleListenerForGameTest(rootProbe);
            near.removeLifecycleListenerForGameTest(nearProbe);
            far.removeLifecycleListenerForGameTest(farProbe);
            RuneThunderTrapGameTestSupport.cleanup(
                    helper,
                    level,
                    far,
                    near,
                    root,
                    sharedVictim,
                    trigger,
                    owner
            );
        }
    }

    /**
     * The root at (7,3,8) shares its block with the trigger cow, and the queued trap at (9,3,8) is
     * 2 blocks away. The victim at (8,3,8) is 1 block from each trap, and its health of 60 should
     * read 45 after the root and 30 after the queued trap, across the reload.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "runeThunderTrapChainBatch",
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void queueNbtRoundTripResumesBeatWithoutResettlingRoot(GameTestHelper helper) {
        ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
        Zombie owner = spawnHusk(helper, level, new BlockPos(3, 3, 8), "Rune Trap persisted-chain owner");
        RuneThunderTrapEntity original = directTrap(helper, level, owner, new BlockPos(7, 3, 8), 1L, 15.0F);
        RuneThunderTrapEntity queued = directTrap(helper, level, owner, new BlockPos(9, 3, 8), 2L, 15.0F);
        for (int tick = 0; tick < 20; tick++) {
            original.m_8119_();
            queued.m_8119_();
        }
        helper.m_246336_(original.activeAge() == 20 && queued.activeAge() == 20
                        && original.owner(level) == owner && queued.owner(level) == owner,
                "The persisted-chain fixtures must resolve their owner and arm exactly once "
                        + "[rootAge=" + original.activeAge() + ", queuedAge=" + queued.activeAge()
                        + ", rootOwner=" + (original.owner(level) == owner)
                        + ", queuedOwner=" + (queued.owner(level) == owner) + "]");
        // Only the queued trap is probed here; the root's detonation is checked through the
        // victim's health and the root's own state instead.
        LifecycleProbe queuedProbe = new LifecycleProbe(queued.activeAge(), null);
        queued.addLifecycleListenerForGameTest(queuedProbe);
        Cow trigger = spawnCow(helper, level, new BlockPos(7, 3, 8), "Rune Trap persisted-chain trigger");
        Silverfish sharedVictim = spawnSilverfish(helper, level, new BlockPos(8, 3, 8), "Rune Trap persisted-chain victim");
        setFixtureHealth(helper, sharedVictim, 60.0D);
        try {
            // Both armed traps are frozen with a value of 80 through the stasis handler. If this
            // check throws, runUntil has not been reached, so the catch tears down directly and
            // rethrows. It passes null in the restored slot because no reload has happened yet.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(original, 80)
                            && TimeStasisHandler.stopEntityForGameTest(queued, 80),
                    "The query-readiness gate must hold both armed runes without advancing them");
        } catch (RuntimeException e) {
            queued.removeLifecycleListenerForGameTest(queuedProbe);
            RuneThunderTrapGameTestSupport.cleanup(helper, level, null, queued, original, sharedVictim, trigger, owner);
            throw e;
        }
        // One-element arrays let the lambdas write the reloaded root and the completion flag while
        // the captured locals stay effectively final.
        RuneThunderTrapEntity[] restored = {null};
        float victimBefore = sharedVictim.m_21223_();
        boolean[] finished = {false};
        // The cleanup runnable reads restored[0] when it runs, so it also covers the reloaded root
        // if the body got that far.
        Runnable cleanup = () -> {
            queued.removeLifecycleListenerForGameTest(queuedProbe);
            RuneThunderTrapGameTestSupport.cleanup(helper, level, restored[0], queued, original, sharedVictim, trigger, owner);
        };
        RuneThunderTrapGameTestSupport.runUntil(helper, finished, cleanup, 60, () -> {
            // The body returns false while any of the five entities cannot be found by UUID in the
            // level as the same instance, so no check runs until the level tracks all of them.
            if (level.m_8791_(owner.m_20148_()) != owner || level.m_8791_(original.m_20148_()) != original
                    || level.m_8791_(queued.m_20148_()) != queued || level.m_8791_(trigger.m_20148_()) != trigger
                    || level.m_8791_(sharedVictim.m_20148_()) != sharedVictim) {
                return false;
            }
            // Stasis is lifted from both traps only at this point, and the next call is expected
            // to detonate the root on the cow and take the victim from 60 to 45.
            TimeStasisHandler.clearEntityRuntime(original);
            TimeStasisHandler.clearEntityRuntime(queued);
            original.m_8119_();
            helper.m_246336_(original.detonationResolved() && original.hasPendingChain() && queued.isQueuedForChain()
                            && Math.abs(sharedVictim.m_21223_() - (victimBefore - 15.0F)) < 0.025F,
                    "The source must settle once and reserve one immutable queue item [resolved="
                            + original.detonationResolved() + ", pending=" + original.hasPendingChain()
                            + ", queued=" + queued.isQueuedForChain()
                            + ", victimBefore=" + victimBefore + ", victimAfter=" + sharedVictim.m_21223_()
                            + ", rootReason=" + original.releaseReason() + ", rootAge=" + original.activeAge()
                            + ", queuedAge=" + queued.activeAge()
                            + ", rootTracked=" + (level.m_8791_(original.m_20148_()) == original)
                            + ", rootRemoved=" + original.m_213877_()
                            + ", rootOwnerResolved=" + (original.owner(level) == owner)
                            + ", ownerUuidMatches=" + owner.m_20148_().equals(original.ownerUuid())
                            + ", levelOwnerByUuid=" + (level.m_8791_(owner.m_20148_()) == owner)
                            + ", levelOwnerById=" + (level.m_6815_(owner.m_19879_()) == owner)
                            + ", ownerAlive=" + owner.m_6084_()
                            + ", ownerRemoved=" + owner.m_213877_() + ", rootStopped=" + TimeStasisHandler.isEntityStopped(original)
                            + ", ownerStopped=" + TimeStasisHandler.isEntityStopped(owner)
                            + ", triggerTracked=" + (level.m_8791_(trigger.m_20148_()) == trigger)
                            + ", triggerAlive=" + trigger.m_6084_() + ", triggerRemoved=" + trigger.m_213877_()
                            + ", triggerStopped=" + TimeStasisHandler.isEntityStopped(trigger)
                            + ", triggerPickable=" + trigger.m_6087_()
                            + ", triggerDistanceSqr=" + trigger.m_20191_().m_82399_().m_82557_(original.m_20182_())
                            + ", triggerLightningEligible=" + LightningArcHandler.isValidLightningTarget(owner, trigger)
                            + ", victimTracked=" + (level.m_8791_(sharedVictim.m_20148_()) == sharedVictim) + "]");
            // Three more calls put the first beat halfway, with chainIntervalAge 3 and releaseAge
            // 3, while the queued trap is still active.
            original.m_8119_();
            original.m_8119_();
            original.m_8119_();
            helper.m_246336_(original.chainIntervalAge() == 3 && original.releaseAge() == 3 && queued.isActivePhase(),
                    "The persisted queue fixture must stop halfway through its first beat");
            // The snapshot is taken mid-beat with one queued target, index 0, interval age 3 and
            // the resolved flag; that flag is what lets the reloaded root refuse a second root
            // settlement.
            CompoundTag snapshot = original.m_20240_(new CompoundTag());
            UUID rootId = original.m_20148_();
            // 10 is the compound tag type id
            helper.m_246336_(snapshot.m_128437_("chain_targets", 10).size() == 1
                            && snapshot.m_128451_("chain_target_index") == 0
                            && snapshot.m_128451_("chain_interval_age") == 3
                            && snapshot.m_128471_("detonation_resolved"),
                    "NBT must contain the unresolved queue, halfway beat, and root settlement claim");
            // The original is removed as if its chunk had unloaded, and a fresh entity of the
            // registered type loads the snapshot, so every later check on the root reads state
            // restored from NBT.
            original.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            restored[0] = ModEntities.RUNE_THUNDER_TRAP.get().m_20615_(level);
            helper.m_246336_(restored[0] != null, "The persisted Rune Thunder Trap root must be recreatable");
            restored[0].m_20258_(snapshot);
            RuneThunderTrapGameTestFixtures.mark(helper, restored[0]);
            helper.m_246336_(level.m_7967_(restored[0]), "The persisted Rune Thunder Trap root must re-enter the level");
            // A controller tick on the restored root must not advance it. chainIntervalAge stays
            // 3, the next target is still the queued trap, and claimDetonationSettlement returns
            // false because the settlement was claimed before saving.
            RuneThunderTrapHandler.onControllerTick(level, restored[0]);
            helper.m_246336_(rootId.equals(restored[0].m_20148_())
                            && restored[0].releaseReason() == RuneThunderTrapEntity.ReleaseReason.TRIGGERED
                            && restored[0].detonationResolved() && restored[0].chainIntervalAge() == 3
                            && queued.m_20148_().equals(restored[0].nextChainTargetUuid())
                            && rootId.equals(queued.queuedByUuid()) && !restored[0].claimDetonationSettlement(),
                    "Reload must preserve UUID ownership and reject root settlement re-entry");
            // Two further controller ticks are the index re-entry case: the victim stays at 45 and
            // the queued probe stays at zero detonations.
            RuneThunderTrapHandler.onControllerTick(level, restored[0]);
            RuneThunderTrapHandler.onControllerTick(level, restored[0]);
            helper.m_246336_(Math.abs(sharedVictim.m_21223_() - (victimBefore - 15.0F)) < 0.025F
                            && queuedProbe.detonationCount == 0,
                    "Index re-entry must neither replay root damage nor consume the queue");
            // Only m_8119_ calls move the beat, and two of them take it from 3 to 5.
            restored[0].m_8119_();
            restored[0].m_8119_();
            helper.m_246336_(restored[0].chainIntervalAge() == 5 && queued.isActivePhase(),
                    "The restored queue must resume from three rather than restart its beat");
            // The third call completes the six-tick beat. A releaseAge of 6 shows the saved 3 was
            // restored rather than reset, and the queued trap settles, taking the victim to 30.
            restored[0].m_8119_();
            helper.m_246336_(restored[0].releaseAge() == 6 && !restored[0].hasPendingChain()
                            && queued.releaseReason() == RuneThunderTrapEntity.ReleaseReason.TRIGGERED
                            && queuedProbe.detonationCount == 1
                            && Math.abs(sharedVictim.m_21223_() - (victimBefore - 30.0F)) < 0.025F,
                    "Exactly the remaining three active ticks must lead to one queued settlement");
            // After settlement, extra calls on both traps must change neither the victim's health
            // nor the probe count.
            double settledHealth = sharedVictim.m_21223_();
            restored[0].m_8119_();
            queued.m_8119_();
            restored[0].m_8119_();
            queued.m_8119_();
            helper.m_246336_(queuedProbe.detonationCount == 1
                            && Math.abs(sharedVictim.m_21223_() - settledHealth) < 0.025F,
                    "Terminal re-entry ticks must never replay either explosion");
            // Returning true is reached only after every check above has passed on this attempt.
            return true;
        });
    }

}
