/*
 * Shared helpers for Tide of Renewal game tests. They clear and flatten the test area, build a
 * Tide controller directly or through the NPC and player casting paths, tag the controllers they
 * obtain as fixtures, and tear entities down again. prepare should run first so fixtures left from
 * an earlier run are purged, and cleanup ends with the same purge. runUntil ties an asynchronous
 * condition to a cleanup action through a shared one-element flag. LifecycleProbe records the
 * controller's age steps, recipient arrivals and release so tests can assert on them afterward.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TideOfRenewalHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

final class TideOfRenewalGameTestSupport {
    static final float EPSILON = 0.001F;

    private TideOfRenewalGameTestSupport() {
    }

    /**
     * Purges tagged fixtures left from an earlier run before laying flat ground, so the new test
     * starts without stale entities, then returns the helper's level for further setup.
     */
    static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TideOfRenewalGameTestFixtures.prepareFlatGround(helper, level);
        return level;
    }

    /**
     * Builds a controller without any casting path: it is configured with the given owner,
     * recipients and heal amount, tagged, added to the level, and then ticked once through the
     * handler, so the test receives a controller that has already run one tick. A failed create
     * reports a test failure and also throws, so callers never get null.
     */
    static TideOfRenewalEntity directTide(GameTestHelper helper,
            ServerLevel level,
            LivingEntity owner,
            List<? extends LivingEntity> recipients,
            float healAmount) {
        TideOfRenewalEntity tide = ModEntities.TIDE_OF_RENEWAL.get().m_20615_(level);
        if (tide == null) {
            helper.m_177284_("Expected a Tide of Renewal controller fixture to be creatable");
            throw new IllegalStateException("Could not create Tide of Renewal fixture");
        }
        // A fixed constant XORed with both halves of the owner's UUID, so the same owner always
        // yields the same token.
        long castToken = 0x11507a1d1150L
                ^ owner.m_20148_().getMostSignificantBits()
                ^ owner.m_20148_().getLeastSignificantBits();
        tide.configure(owner, recipients, 290486813, healAmount, castToken);
        mark(helper, tide);
        // The spawn result is asserted before the manual tick, so a controller the level refused
        // is never ticked.
        helper.m_246336_(level.m_7967_(tide),
                "The Tide of Renewal fixture must enter the level");
        TideOfRenewalHandler.onControllerTick(level, tide);
        return tide;
    }

    /**
     * Runs the NPC casting path with a null third argument and takes the controllers the outcome
     * reports as spawned. The assertion needs both success and exactly one controller; the
     * explicit throw on an empty list keeps get(0) from ever being reached without an element.
     */
    static TideOfRenewalEntity requireNpcCast(
            GameTestHelper helper,
            WanderingCultivatorEntity caster) {
        NpcSpellCaster.CastOutcome outcome =
                NpcSpellCaster.castWithOutcome(caster, Spell.TIDE_OF_RENEWAL, null);
        List<TideOfRenewalEntity> tides = outcome.spawnedEntitiesOfType(
                TideOfRenewalEntity.class);
        helper.m_246336_(outcome.success() && tides.size() == 1,
                "The production NPC Tide transaction must spawn exactly one controller");
        if (tides.isEmpty()) {
            throw new IllegalStateException("NPC Tide cast returned no controller");
        }
        TideOfRenewalEntity tide = tides.get(0);
        mark(helper, tide);
        return tide;
    }

    /**
     * The player path only reports whether the cast committed, so the controller is found by
     * scanning the level for live Tides owned by the caster. A leftover Tide from the same owner
     * would make the count of one fail.
     */
    static TideOfRenewalEntity requirePlayerCast(
            GameTestHelper helper,
            ServerLevel level,
            ServerPlayer caster) {
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster,
                        Spell.TIDE_OF_RENEWAL),
                "The production player Tide transaction must commit");
        List<TideOfRenewalEntity> tides = ownedTides(level, caster.m_20148_());
        helper.m_246336_(tides.size() == 1,
                "A successful player Tide cast must expose exactly one owned controller");
        if (tides.isEmpty()) {
            throw new IllegalStateException("Player Tide cast returned no controller");
        }
        TideOfRenewalEntity tide = tides.get(0);
        mark(helper, tide);
        return tide;
    }

    /**
     * Collects each Tide in the level whose owner UUID equals ownerId and that is not yet removed,
     * in the level's iteration order. ownerId must be non-null because equals is called on it; a
     * Tide with no owner simply fails the match.
     */
    static List<TideOfRenewalEntity> ownedTides(ServerLevel level, UUID ownerId) {
        List<TideOfRenewalEntity> tides = new ArrayList<>();
        level.m_8583_().forEach(entity -> {
            if (entity instanceof TideOfRenewalEntity tide
                    && ownerId.equals(tide.ownerUuid())
                    && !tide.m_213877_()) {
                tides.add(tide);
            }
        });
        return tides;
    }

    /**
     * Tags the entity with the Tide fixture label, the label the fixture purges in prepare and
     * cleanup work from.
     */
    static void mark(GameTestHelper helper, Entity entity) {
        GameTestEntityIsolationHooks.markFixture(helper, entity,
                "teldavo_gametest:tide_of_renewal_fixture");
    }

    /**
     * Tears down in two passes: controllers and guardians are released through their handlers and
     * discarded first, then every other entity has its per-test spell state cleared and is
     * removed, quarantined or left alone by kind. A null array skips both passes, but the final
     * fixture purge still runs.
     */
    static void cleanup(GameTestHelper helper, ServerLevel level, Entity... entities) {
        if (entities != null) {
            for (Entity entity : entities) {
                if (entity instanceof TideOfRenewalEntity tide) {
                    // Stasis runtime is cleared first; the handler then finishes the Tide with
                    // TEST_CLEANUP only while it is still active, so a Tide already released is
                    // not finished a second time. It is discarded either way.
                    TimeStasisHandler.clearEntityRuntime(tide);
                    if (tide.isActivePhase()) {
                        TideOfRenewalHandler.finish(tide,
                                TideOfRenewalEntity.ReleaseReason.TEST_CLEANUP);
                    }
                    tide.discardImmediately();
                } else if (entity instanceof WoodenGuardianEntity guardian) {
                    TimeStasisHandler.clearEntityRuntime(guardian);
                    // Guardians follow the same order; only a guardian whose release reason is
                    // still ACTIVE is finished before being discarded.
                    if (guardian.releaseReason() == WoodenGuardianEntity.ReleaseReason.ACTIVE) {
                        WoodenGuardianHandler.finish(guardian,
                                WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP);
                    }
                    guardian.m_146870_();
                }
            }
            // The second pass skips nulls and the two controller types handled above, so each of
            // those is processed once.
            for (Entity entity : entities) {
                if (entity == null || entity instanceof TideOfRenewalEntity
                        || entity instanceof WoodenGuardianEntity) {
                    continue;
                }
                TimeStasisHandler.clearEntityRuntime(entity);
                // Lock, shield, clone, guardian and Tide owner state held by the handlers is reset
                // for any living entity so it does not carry into the next test.
                if (entity instanceof LivingEntity living) {
                    SpiritLockHandler.clearEntityLock(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                    MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                    WoodenGuardianHandler.resetOwnerForGameTest(living);
                    TideOfRenewalHandler.clearOwnerForGameTest(living);
                }
                // NPCs leave the sect roster before being discarded, server players are
                // quarantined instead of discarded, other players are left in place, and any
                // remaining entity is discarded.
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

    /**
     * Polls condition and succeeds once it returns true, running cleanup once on success, on
     * failure or at the deadline. The finished array is shared with the caller and both callbacks;
     * the first path to set it wins and the others return early. The deadline is clamped to at
     * least one tick, so zero or negative values still schedule it.
     */
    static void runUntil(GameTestHelper helper,
            boolean[] finished,
            Runnable cleanup,
            int cleanupDeadlineTicks,
            CheckedCondition condition) {
        // Deadline path: if nothing has finished by then, cleanup runs and the test fails with a
        // timeout message.
        helper.m_177306_(Math.max(1, cleanupDeadlineTicks), () -> {
            if (finished[0]) {
                return;
            }
            finished[0] = true;
            cleanup.run();
            helper.m_177284_(
                    "Tide of Renewal asynchronous assertion exceeded its cleanup deadline");
        });
        try {
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                // A condition that throws still marks the run finished and runs cleanup before
                // rethrowing, so fixtures are not left in the level.
                try {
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
     * Polled by runUntil; returning false keeps waiting for a later tick.
     */
    @FunctionalInterface
    interface CheckedCondition {
        boolean test();
    }

    /**
     * Invoked after the probe has recorded the step, so the probe's lastAge and transitions
     * already include currentAge.
     */
    @FunctionalInterface
    interface AgeCallback {
        void accept(LifecycleProbe probe,
                TideOfRenewalEntity tide,
                int previousAge,
                int currentAge);
    }

    /**
     * Invoked after the arrival has been appended to the probe's list.
     */
    @FunctionalInterface
    interface ArrivalCallback {
        void accept(LifecycleProbe probe, TideOfRenewalEntity tide, ArrivalEvent arrival);
    }

    record AgeTransition(int previousAge, int currentAge) {
    }

    record ArrivalEvent(int index,
            @Nullable UUID targetId,
            int activeAge,
            float actualHeal,
            @Nullable MobEffect removedEffect,
            TideOfRenewalEntity.ArrivalOutcome outcome) {
    }

    /**
     * Listener that records what a Tide reports. It flags any age step that does not continue from
     * the last seen age by exactly one, and any step taken while the optional witness is held by
     * time stasis. The release reason stays ACTIVE and the age stays -1 until onReleased is
     * called.
     */
    static final class LifecycleProbe implements TideOfRenewalEntity.LifecycleListener {
        private final List<AgeTransition> transitions = new ArrayList<>();
        private final List<ArrivalEvent> arrivals = new ArrayList<>();
        @Nullable
        private final LivingEntity freezeWitness;
        @Nullable
        private final AgeCallback ageCallback;
        @Nullable
        private final ArrivalCallback arrivalCallback;
        private int lastAge;
        private boolean nonContiguous;
        private boolean advancedWhileStopped;
        private TideOfRenewalEntity.ReleaseReason releaseReason =
                TideOfRenewalEntity.ReleaseReason.ACTIVE;
        private int releaseAge = -1;

        LifecycleProbe(@Nullable LivingEntity freezeWitness) {
            this(0, freezeWitness, null, null);
        }

        /**
         * startingAge seeds lastAge, so the first reported step must start from it; the
         * one-argument constructor uses 0 and no callbacks.
         */
        LifecycleProbe(int startingAge,
                @Nullable LivingEntity freezeWitness,
                @Nullable AgeCallback ageCallback,
                @Nullable ArrivalCallback arrivalCallback) {
            this.lastAge = startingAge;
            this.freezeWitness = freezeWitness;
            this.ageCallback = ageCallback;
            this.arrivalCallback = arrivalCallback;
        }

        @Override
        public void onActiveAgeAdvanced(TideOfRenewalEntity tide,
                int previousAge,
                int currentAge) {
            // With lastAge 4, a step from 4 to 5 is contiguous, while 4 to 6 or 5 to 6 sets the
            // flag; the flag is never cleared afterward.
            if (previousAge != lastAge || currentAge != previousAge + 1) {
                nonContiguous = true;
            }
            // The witness is checked at each step, so a single step during stasis is enough to set
            // this flag for good.
            if (freezeWitness != null && TimeStasisHandler.isEntityStopped(freezeWitness)) {
                advancedWhileStopped = true;
            }
            transitions.add(new AgeTransition(previousAge, currentAge));
            lastAge = currentAge;
            if (ageCallback != null) {
                ageCallback.accept(this, tide, previousAge, currentAge);
            }
        }

        @Override
        public void onRecipientArrived(TideOfRenewalEntity tide,
                int index,
                @Nullable UUID targetId,
                int activeAge,
                float actualHeal,
                @Nullable MobEffect removedEffect,
                TideOfRenewalEntity.ArrivalOutcome outcome) {
            ArrivalEvent event = new ArrivalEvent(index, targetId, activeAge, actualHeal,
                    removedEffect, outcome);
            arrivals.add(event);
            if (arrivalCallback != null) {
                arrivalCallback.accept(this, tide, event);
            }
        }

        /**
         * A later release overwrites an earlier one; only the last reason and age are kept.
         */
        @Override
        public void onReleased(TideOfRenewalEntity tide,
                TideOfRenewalEntity.ReleaseReason reason,
                int activeAge) {
            this.releaseReason = reason;
            this.releaseAge = activeAge;
        }

        /**
         * List.copyOf returns an unmodifiable snapshot, so tests cannot change the recorded
         * history.
         */
        List<AgeTransition> transitions() {
            return List.copyOf(transitions);
        }

        List<ArrivalEvent> arrivals() {
            return List.copyOf(arrivals);
        }

        int lastAge() {
            return lastAge;
        }

        boolean nonContiguous() {
            return nonContiguous;
        }

        boolean advancedWhileStopped() {
            return advancedWhileStopped;
        }

        TideOfRenewalEntity.ReleaseReason releaseReason() {
            return releaseReason;
        }

        int releaseAge() {
            return releaseAge;
        }
    }
}
