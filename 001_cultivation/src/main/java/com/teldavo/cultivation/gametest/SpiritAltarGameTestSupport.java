/*
 * Drives Spirit Altar game tests. prepare purges earlier fixtures and lays flat ground.
 * directAltar builds an altar without a cast, while requirePlayerCast gets one through the
 * production cast path. cleanup and runUntil handle teardown: runUntil checks a condition each
 * time the helper calls back and runs cleanup when the condition passes or throws. LifecycleProbe
 * records an altar's listener callbacks so tests can assert on age steps, pulses and release.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

final class SpiritAltarGameTestSupport {
    static final float EPSILON = 1.0E-3F;

    private SpiritAltarGameTestSupport() {
    }

    static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpiritAltarGameTestFixtures.prepareFlatGround(helper, level);
        return level;
    }

    /**
     * Builds an altar with no cast. The anchor is in absolute coordinates, the owner's sect id
     * comes from saved data, and the start value is m_46467_ clamped to at least 1, so 0 becomes
     * 1. Once the level accepts the altar, one controller tick runs at once, so the altar has been
     * processed before the caller gets it.
     */
    static SpiritAltarEntity directAltar(
            GameTestHelper helper,
            ServerLevel level,
            LivingEntity owner,
            BlockPos localAnchor
    ) {
        SpiritAltarEntity altar = ModEntities.SPIRIT_ALTAR.get().m_20615_(level);
        if (altar == null) {
            helper.m_177284_("Expected a Spirit Altar controller fixture to be creatable");
            throw new IllegalStateException("Could not create Spirit Altar fixture");
        }
        BlockPos anchor = helper.m_177449_(localAnchor);
        String sectId = SectSavedData.get(level).sectIdOf(owner);
        altar.configure(owner, anchor, Math.max(1L, level.m_46467_()), 289775994, sectId);
        mark(helper, altar);
        helper.m_246336_(level.m_7967_(altar), "The Spirit Altar fixture must enter the level");
        SpiritAltarHandler.onControllerTick(level, altar);
        return altar;
    }

    /**
     * Asserts that the production cast committed, then fetches the player's active altar from the
     * handler. The altar must be non-null and in its active phase before it is tagged as a
     * fixture.
     */
    static SpiritAltarEntity requirePlayerCast(GameTestHelper helper, ServerPlayer player) {
        helper.m_246336_(
                CastSpellPacket.tryExecuteActiveSpell(player, Spell.SPIRIT_ALTAR),
                "The production Spirit Altar transaction must commit"
        );
        SpiritAltarEntity altar = SpiritAltarHandler.activeAltar(player);
        helper.m_246336_(
                altar != null && altar.isActivePhase(),
                "A successful Spirit Altar cast must expose its authoritative handle"
        );
        mark(helper, altar);
        return altar;
    }

    static void mark(GameTestHelper helper, Entity entity) {
        GameTestEntityIsolationHooks.markFixture(helper,
                entity,
                SpiritAltarGameTestFixtures.FIXTURE_TAG);
    }

    /**
     * A null array is a no-op, and null entries are skipped. For each non-altar entity,
     * time-stasis runtime is cleared, and for living ones the lock and altar ownership too.
     * Disposal then goes by type: NPCs leave the sect saved data and get m_146870_; server players
     * are quarantined, not removed; other non-player entities get m_146870_; players that are not
     * ServerPlayer are left in place.
     */
    static void cleanup(ServerLevel level, Entity... entities) {
        if (entities == null) {
            return;
        }
        // Release altar controllers before the other participants.
        for (Entity entity : entities) {
            // Each altar is finished with TEST_CLEANUP before it is discarded, so the handler sees
            // the release first.
            if (entity instanceof SpiritAltarEntity altar) {
                SpiritAltarHandler.finish(altar, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
                altar.discardImmediately();
            }
        }
        for (Entity entity : entities) {
            if (entity == null || entity instanceof SpiritAltarEntity) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                SpiritLockHandler.clearEntityLock(living);
                SpiritAltarHandler.clearOwnerForGameTest(living);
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

    /**
     * finished is a one-element array so the lambda and the caller share one mutable flag. Once it
     * is set, later calls of the lambda return at once. A false condition just waits for the next
     * call. On true, the flag is set before cleanup runs and then m_177412_ is called. A
     * RuntimeException or Error sets the flag, runs cleanup and is rethrown, and the outer catch
     * does the same for the registering call.
     */
    static void runUntil(
            GameTestHelper helper,
            boolean[] finished,
            Runnable cleanup,
            CheckedCondition condition
    ) {
        try {
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    if (!condition.test()) {
                        return;
                    }
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (RuntimeException | Error error) {
                    finished[0] = true;
                    cleanup.run();
                    throw error;
                }
            });
        } catch (RuntimeException | Error error) {
            finished[0] = true;
            cleanup.run();
            throw error;
        }
    }

    @FunctionalInterface
    interface CheckedCondition {
        /**
         * Return true once the test's expectations hold; false makes runUntil wait for the next
         * callback.
         */
        boolean test();
    }

    /**
     * lastAge starts at startingAge, and each age step must go from exactly lastAge to lastAge +
     * 1, or nonContiguous is set and stays set. Example: starting at 0, the steps (0,1) and (1,2)
     * pass, but (2,4) or a repeated (1,2) sets the flag. lastPulseAge and releaseAge stay at -1,
     * and reason stays ACTIVE, until the matching callback arrives.
     */
    static final class LifecycleProbe implements SpiritAltarEntity.LifecycleListener {
        int transitionCount;
        int lastAge;
        boolean nonContiguous;
        int pulseCount;
        int lastPulseAge = -1;
        int lastBeneficiaries;
        int lastOwnerBonusBeneficiaries;
        int lastOtherBeneficiaries;
        SpiritAltarEntity.ReleaseReason reason = SpiritAltarEntity.ReleaseReason.ACTIVE;
        int releaseAge = -1;
        private final AgeCallback ageCallback;
        private final PulseCallback pulseCallback;

        LifecycleProbe() {
            this(0, null, null);
        }

        LifecycleProbe(AgeCallback ageCallback) {
            this(0, ageCallback, null);
        }

        LifecycleProbe(AgeCallback ageCallback, PulseCallback pulseCallback) {
            this(0, ageCallback, pulseCallback);
        }

        LifecycleProbe(int startingAge, AgeCallback ageCallback) {
            this(startingAge, ageCallback, null);
        }

        /**
         * The shorter constructors all delegate here. Null callbacks are allowed and are skipped
         * when events arrive.
         */
        LifecycleProbe(
                int startingAge,
                AgeCallback ageCallback,
                PulseCallback pulseCallback
        ) {
            lastAge = startingAge;
            this.ageCallback = ageCallback;
            this.pulseCallback = pulseCallback;
        }

        @Override
        public void onActiveAgeAdvanced(
                SpiritAltarEntity altar,
                int previousAge,
                int currentAge
        ) {
            if (previousAge != lastAge || currentAge != previousAge + 1) {
                nonContiguous = true;
            }
            lastAge = currentAge;
            transitionCount++;
            if (ageCallback != null) {
                ageCallback.accept(altar, currentAge);
            }
        }

        @Override
        public void onPulse(
                SpiritAltarEntity altar,
                int activeAge,
                int beneficiaryCount,
                int ownerBonusBeneficiaries,
                int otherBeneficiaries
        ) {
            // Only the latest pulse's counts are kept, while pulseCount holds the running total.
            pulseCount++;
            lastPulseAge = activeAge;
            lastBeneficiaries = beneficiaryCount;
            lastOwnerBonusBeneficiaries = ownerBonusBeneficiaries;
            lastOtherBeneficiaries = otherBeneficiaries;
            if (pulseCallback != null) {
                pulseCallback.accept(
                        altar,
                        activeAge,
                        beneficiaryCount,
                        ownerBonusBeneficiaries,
                        otherBeneficiaries
                );
            }
        }

        @Override
        public void onReleased(
                SpiritAltarEntity altar,
                SpiritAltarEntity.ReleaseReason terminal,
                int activeAge
        ) {
            // Each call overwrites the previous reason and age, so only the last release is kept.
            reason = terminal;
            releaseAge = activeAge;
        }
    }

    @FunctionalInterface
    interface AgeCallback {
        void accept(SpiritAltarEntity altar, int age);
    }

    @FunctionalInterface
    interface PulseCallback {
        void accept(
                SpiritAltarEntity altar,
                int activeAge,
                int beneficiaryCount,
                int ownerBonusBeneficiaries,
                int otherBeneficiaries
        );
    }
}
