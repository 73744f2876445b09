/*
 * Drives Wooden Guardian game tests on top of the fixtures. prepare purges tagged leftovers and
 * rebuilds flat ground; requirePlayerCast runs the real cast path and returns the handler's active
 * guardian; the query helpers scan the level for guardians by owner UUID. cleanup releases
 * guardians first, then resets handler state on the remaining entities and removes or quarantines
 * them, and finally purges the fixture tag. runUntil polls a condition each tick against a cleanup
 * deadline, sharing one flag between the two paths. distanceToLine and AgeProbe support geometric
 * assertions and per-tick age assertions.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.network.CastSpellPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class WoodenGuardianGameTestSupport {
    static final float EPSILON = 0.05F;

    private WoodenGuardianGameTestSupport() {}

    /**
     * The purge runs before the ground is rebuilt, so tagged entities from an earlier test are
     * gone before the new layout exists.
     */
    static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WoodenGuardianGameTestFixtures.prepareFlatGround(helper, level);
        return level;
    }

    /**
     * Two checks: the cast attempt must return true, and the handler must then report a guardian
     * for owner that isActive accepts. The guardian is tagged afterward, so cleanup's purge covers
     * it.
     */
    static WoodenGuardianEntity requirePlayerCast(GameTestHelper helper, ServerPlayer owner) {
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(owner, Spell.WOODEN_GUARDIAN),
                "The production Wooden Guardian transaction must commit");
        WoodenGuardianEntity guardian = WoodenGuardianHandler.activeGuardian(owner);
        helper.m_246336_(guardian != null && isActive(guardian),
                "A successful Wooden Guardian cast must expose one authoritative active handle");
        mark(helper, guardian);
        return guardian;
    }

    /**
     * Matches by owner UUID across every entity the level iterates, with no activity filter, so
     * released guardians still present are included; ownerId must be non-null.
     */
    static List<WoodenGuardianEntity> allOwnerGuardians(ServerLevel level, UUID ownerId) {
        List<WoodenGuardianEntity> guardians = new ArrayList<>();
        level.m_8583_().forEach(entity -> {
            if (entity instanceof WoodenGuardianEntity guardian && ownerId.equals(guardian.ownerUuid())) {
                guardians.add(guardian);
            }
        });
        return guardians;
    }

    static long activeOwnerGuardianCount(ServerLevel level, UUID ownerId) {
        return allOwnerGuardians(level, ownerId).stream().filter(WoodenGuardianGameTestSupport::isActive).count();
    }

    /**
     * Null, removed, or carrying any release reason other than ACTIVE all count as inactive.
     */
    static boolean isActive(WoodenGuardianEntity guardian) {
        return guardian != null && !guardian.m_213877_()
                && guardian.releaseReason() == WoodenGuardianEntity.ReleaseReason.ACTIVE;
    }

    /**
     * Returns an empty string instead of null when there is no guardian or no mode, so the result
     * can be concatenated into messages.
     */
    static String modeName(WoodenGuardianEntity guardian) {
        return guardian != null && guardian.guardMode() != null ? guardian.guardMode().name() : "";
    }

    /**
     * Builds a one-line diagnostic for assertion messages; guardian must be non-null because
     * activeAge is read from it directly.
     */
    static String aiState(ServerLevel level, WoodenGuardianEntity guardian, LivingEntity owner) {
        return "activeAge=" + guardian.activeAge()
                + ", mode=" + modeName(guardian)
                + ", noAi=" + guardian.m_21525_()
                + ", ownerResolved=" + (guardian.owner(level) == owner)
                + ", active=" + isActive(guardian)
                + ", navigationDone=" + guardian.m_21573_().m_26571_()
                + ", distance=" + guardian.m_20270_(owner);
    }

    static void mark(GameTestHelper helper, Entity entity) {
        GameTestEntityIsolationHooks.markFixture(helper, entity, WoodenGuardianGameTestFixtures.FIXTURE_TAG);
    }

    /**
     * A null varargs array skips straight to the final purge, and null entries are passed over.
     * Other Player types are left in place, ServerPlayers are quarantined rather than removed, and
     * NPCs are unregistered from sect data before removal.
     */
    static void cleanup(GameTestHelper helper, ServerLevel level, Entity... entities) {
        if (entities != null) {
            // release guardians first so their owners are still present while they finish
            for (Entity entity : entities) {
                if (entity instanceof WoodenGuardianEntity guardian) {
                    // Runtime is cleared first, and finish runs only for a guardian that is still
                    // active, so an already released guardian keeps its recorded reason and is
                    // simply removed.
                    TimeStasisHandler.clearEntityRuntime(guardian);
                    if (isActive(guardian)) {
                        WoodenGuardianHandler.finish(guardian, WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP);
                    }
                    guardian.m_146870_();
                }
            }
            for (Entity entity : entities) {
                if (entity == null || entity instanceof WoodenGuardianEntity) {
                    continue;
                }
                TimeStasisHandler.clearEntityRuntime(entity);
                if (entity instanceof LivingEntity living) {
                    SpiritLockHandler.clearEntityLock(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                    MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                    WoodenGuardianHandler.resetOwnerForGameTest(living);
                }
                if (entity instanceof WanderingCultivatorEntity npc) {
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

    // Polls the condition every tick until it holds; runs cleanup exactly once on success, failure or deadline
    static void runUntil(GameTestHelper helper, boolean[] finished, Runnable cleanup,
                         int cleanupDeadlineTicks, CheckedCondition condition) {
        // The deadline is at least one tick (0 or less becomes 1). If the condition has not
        // already finished the run, the deadline task sets the flag, runs cleanup, then reports a
        // deadline failure.
        helper.m_177306_(Math.max(1, cleanupDeadlineTicks), () -> {
            // finished is a one-element array shared by this task and the polled check; whichever
            // path sets it first makes the other return without acting.
            if (finished[0]) {
                return;
            }
            finished[0] = true;
            cleanup.run();
            helper.m_177284_("Wooden Guardian asynchronous assertion exceeded its cleanup deadline");
        });
        try {
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    // A false condition just returns, and the check runs again on a later tick.
                    if (!condition.test()) {
                        return;
                    }
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Returns the distance from point to the nearest point on the segment from start to end.
     * projection is clamped to [0, 1], so a point beyond an end measures to that endpoint. A
     * segment with squared length at most 1e-9 is treated as the single point start. Example:
     * start (0,0,0), end (10,0,0), point (15,3,0) gives projection 1.5, clamped to 1, and a
     * distance from (10,0,0) of √34 ≈ 5.83.
     */
    static double distanceToLine(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        if (lengthSqr <= 1.0E-9D) {
            return point.m_82554_(start);
        }
        double projection = point.m_82546_(start).m_82526_(segment) / lengthSqr;
        double clamped = Math.max(0.0D, Math.min(1.0D, projection));
        return point.m_82554_(start.m_82549_(segment.m_82490_(clamped)));
    }

    @FunctionalInterface
    interface CheckedCondition {
        boolean test();
    }

    /**
     * Records how activeAge changes across calls: a repeated value counts in equalObservations,
     * each change counts as a transition, and any change other than exactly +1, including a
     * decrease, sets nonContiguous, which stays set. Starting at 5, readings 5, 6 and 8 give one
     * equal observation, two transitions, nonContiguous true and lastAge 8.
     */
    static final class AgeProbe {
        int lastAge;
        int transitions;
        int equalObservations;
        boolean nonContiguous;

        AgeProbe(int startingAge) {
            this.lastAge = startingAge;
        }

        void observe(WoodenGuardianEntity guardian) {
            int current = guardian.activeAge();
            if (current == lastAge) {
                equalObservations++;
                return;
            }
            if (current != lastAge + 1) {
                nonContiguous = true;
            }
            lastAge = current;
            transitions++;
        }
    }
}
