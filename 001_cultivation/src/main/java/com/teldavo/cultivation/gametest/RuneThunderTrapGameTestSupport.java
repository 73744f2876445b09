/*
 * Drives the lifecycle of Rune Thunder Trap game tests: prepare purges earlier fixtures and
 * flattens the ground, runUntil polls a test's condition, and cleanup tears down traps and other
 * entities before purging fixtures again. runUntil and its optional deadline share a one-element
 * boolean array, so whichever path finishes first runs cleanup and later callbacks return early.
 * LifecycleProbe implements the trap's listener interface and records counts, ages, chain data and
 * the release reason for assertions, including whether active ages advanced one step at a time.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Common lifecycle and creation fixtures for Rune Thunder Trap behavior. */
final class RuneThunderTrapGameTestSupport {
    static final float EPSILON = 0.025f;

    private RuneThunderTrapGameTestSupport() {
    }

    /**
     * Purges before flattening, so fixtures left by an earlier test are removed before the ground
     * is reset.
     */
    static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        RuneThunderTrapGameTestFixtures.prepareFlatGround(helper, level);
        return level;
    }

    /**
     * Scans every entity the level iterates over, not just those in the test structure, and keeps
     * traps whose owner UUID equals ownerId. Because equals is called on ownerId, a trap with no
     * owner is skipped rather than throwing, but ownerId itself must not be null.
     */
    static List<RuneThunderTrapEntity> allOwnerTraps(ServerLevel level, UUID ownerId) {
        List<RuneThunderTrapEntity> traps = new ArrayList<>();
        level.m_8583_().forEach(entity -> {
            if (entity instanceof RuneThunderTrapEntity trap
                    && ownerId.equals(trap.ownerUuid())) {
                traps.add(trap);
            }
        });
        return traps;
    }

    /**
     * Tears down in two passes. Traps go first: active ones are finished with TEST_CLEANUP, then
     * each is discarded. Every other non-null entity then has its stasis, lock and shield state
     * cleared and is removed by kind. NPCs also leave SectSavedData, server players are
     * quarantined instead of discarded, and other players are left in place. A null array skips
     * both passes, but the final purge still runs.
     */
    static void cleanup(GameTestHelper helper, ServerLevel level, Entity... entities) {
        if (entities != null) {
            for (Entity entity : entities) {
                if (entity instanceof RuneThunderTrapEntity trap) {
                    TimeStasisHandler.clearEntityRuntime(trap);
                    // finish is called only for active-phase traps; every trap is discarded
                    // immediately either way.
                    if (trap.isActivePhase()) {
                        RuneThunderTrapHandler.finish(trap,
                                RuneThunderTrapEntity.ReleaseReason.TEST_CLEANUP);
                    }
                    trap.discardImmediately();
                }
            }
            for (Entity entity : entities) {
                if (entity == null || entity instanceof RuneThunderTrapEntity) {
                    continue;
                }
                TimeStasisHandler.clearEntityRuntime(entity);
                if (entity instanceof LivingEntity living) {
                    SpiritLockHandler.clearEntityLock(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                }
                if (entity instanceof WanderingCultivatorEntity npc) {
                    // The register entry is removed before the NPC is discarded; the call is made
                    // for every cultivator NPC, whether or not createSectNpc registered it.
                    SectSavedData.get(level).removeNpcMember(npc);
                    npc.m_146870_();
                } else if (entity instanceof ServerPlayer player) {
                    GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
                } else if (!(entity instanceof Player)) {
                    entity.m_146870_();
                }
            }
        }
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }

    /** Polls the condition each tick until it holds, then cleans up and succeeds. */
    static void runUntil(GameTestHelper helper,
                         boolean[] finished,
                         Runnable cleanup,
                         CheckedCondition condition) {
        // A deadline of 0 means no deadline callback is scheduled.
        runUntil(helper, finished, cleanup, 0, condition);
    }

    /**
     * finished must be a one-element array that the deadline callback and the poll both read and
     * write, so each path checks it before acting. Success, a thrown failure and the deadline all
     * set it and run cleanup before succeeding, rethrowing or failing. A cleanupDeadlineTicks of 0
     * or less schedules nothing, leaving the helper's own test timeout as the only limit.
     */
    static void runUntil(GameTestHelper helper,
                         boolean[] finished,
                         Runnable cleanup,
                         int cleanupDeadlineTicks,
                         CheckedCondition condition) {
        if (cleanupDeadlineTicks > 0) {
            helper.m_177306_(cleanupDeadlineTicks, () -> {
                if (finished[0]) {
                    return;
                }
                // Clean up before failing so a stalled lifecycle leaves no state behind.
                finished[0] = true;
                cleanup.run();
                helper.m_177284_("Rune Thunder Trap asynchronous assertion exceeded its cleanup deadline");
            });
        }
        try {
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    // A false result returns without setting finished, so a later call can test
                    // the condition again.
                    if (!condition.test()) {
                        return;
                    }
                    finished[0] = true;
                    cleanup.run();
                    // finished is set and cleanup run before success is reported, so teardown has
                    // happened by the time the test ends.
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    // A failure thrown by the condition also marks finished and cleans up before
                    // it is rethrown to the helper.
                    finished[0] = true;
                    cleanup.run();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            // Covers exceptions thrown while the poll itself is being registered, so cleanup runs
            // on that path too.
            finished[0] = true;
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Condition polled by runUntil; true ends the test successfully, and a thrown exception fails
     * it after cleanup.
     */
    @FunctionalInterface
    interface CheckedCondition {
        boolean test();
    }

    /**
     * Fields are package-private and read directly by tests. reason starts as ACTIVE, and
     * armedAge, chainOrder and releaseAge start at -1, so a test can tell whether the matching
     * callback ever fired.
     */
    static final class LifecycleProbe implements RuneThunderTrapEntity.LifecycleListener {
        int transitionCount;
        int lastAge;
        boolean nonContiguous;
        int armedCount;
        int armedAge = -1;
        int chainOrder = -1;
        UUID chainRoot;
        int detonationCount;
        int lastHurtTargets;
        int lastShieldedTargets;
        RuneThunderTrapEntity.ReleaseReason reason =
                RuneThunderTrapEntity.ReleaseReason.ACTIVE;
        int releaseAge = -1;
        private final AgeCallback ageCallback;

        LifecycleProbe() {
            this(0, null);
        }

        LifecycleProbe(AgeCallback ageCallback) {
            this(0, ageCallback);
        }

        /**
         * startingAge seeds lastAge, so a probe attached to a trap already past age 0 does not
         * flag its first transition as a gap.
         */
        LifecycleProbe(int startingAge, AgeCallback ageCallback) {
            lastAge = startingAge;
            this.ageCallback = ageCallback;
        }

        @Override
        public void onActiveAgeAdvanced(RuneThunderTrapEntity trap,
                                        int previousAge,
                                        int currentAge) {
            // Flags a gap when the reported previous age differs from the last one seen or the
            // step is not exactly one. After age 4, (4, 5) passes, but (5, 6) or (4, 6) sets
            // nonContiguous, and nothing here clears it again.
            if (previousAge != lastAge || currentAge != previousAge + 1) {
                nonContiguous = true;
            }
            lastAge = currentAge;
            transitionCount++;
            // ageCallback may be null; it runs after lastAge and the count are updated and
            // receives the new age.
            if (ageCallback != null) {
                ageCallback.accept(trap, currentAge);
            }
        }

        @Override
        public void onArmed(RuneThunderTrapEntity trap, int activeAge) {
            armedCount++;
            armedAge = activeAge;
        }

        @Override
        public void onChainQueued(RuneThunderTrapEntity trap, UUID rootId, int order) {
            // Only the most recent chain root and order are kept; an earlier queueing is
            // overwritten.
            chainRoot = rootId;
            chainOrder = order;
        }

        @Override
        public void onDetonated(RuneThunderTrapEntity trap, int activeAge,
                                int hurtTargets, int shieldedTargets) {
            // detonationCount accumulates, while the hurt and shielded target counts hold only the
            // latest detonation.
            detonationCount++;
            lastHurtTargets = hurtTargets;
            lastShieldedTargets = shieldedTargets;
        }

        @Override
        public void onReleased(RuneThunderTrapEntity trap,
                               RuneThunderTrapEntity.ReleaseReason terminal,
                               int activeAge) {
            // reason and releaseAge are overwritten on each release call, so they reflect the last
            // one received.
            reason = terminal;
            releaseAge = activeAge;
        }
    }

    /**
     * Per-age hook for LifecycleProbe, called from onActiveAgeAdvanced with the new active age.
     */
    @FunctionalInterface
    interface AgeCallback {
        void accept(RuneThunderTrapEntity trap, int age);
    }
}
