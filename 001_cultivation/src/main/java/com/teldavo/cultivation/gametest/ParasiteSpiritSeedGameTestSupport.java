/*
 * Runs the seed game tests' shared steps. prepare purges old fixtures, clears domes and lays the
 * ground. The hit helpers send damage through m_6469_, while zeroLossMeleeHit calls the seed
 * handler directly. runUntil polls a condition on the helper's callback and runs cleanup exactly
 * once on success or failure. cleanup ends pools without a bloom, resets handler state and removes
 * or quarantines entities. LifecycleProbe records the seed listener callbacks for assertions.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/** Shared setup, hit, waiting and cleanup helpers for seed game tests. */
final class ParasiteSpiritSeedGameTestSupport {
    /**
     * Float tolerance of 0.08 shared by the seed tests in this package.
     */
    static final float EPSILON = 0.08F;

    private ParasiteSpiritSeedGameTestSupport() {
    }

    static ServerLevel prepare(GameTestHelper helper) {
        // Purging runs first, so fixtures left by a previous test are gone before domes are
        // cleared and new ground is laid.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        ParasiteSpiritSeedGameTestFixtures.prepareFlatGround(helper, level);
        return level;
    }

    /**
     * Zeroes f_19802_ first so back-to-back calls start from the same state. The source is chosen
     * by whether the attacker is a Player, and the result of m_6469_ is returned unchanged.
     */
    static boolean meleeHit(LivingEntity attacker, LivingEntity target, float amount) {
        target.f_19802_ = 0;
        DamageSource source = attacker instanceof Player player
                ? attacker.m_269291_().m_269075_(player)
                : attacker.m_269291_().m_269333_(attacker);
        return target.m_6469_(source, amount);
    }

    static boolean projectileHit(ServerLevel level, LivingEntity attacker,
                                 LivingEntity target, float amount) {
        target.f_19802_ = 0;
        // The arrow is never added to the level. It only supplies the direct entity for the
        // source, positioned at the target's coordinates with m_20188_ as height.
        Arrow arrow = new Arrow(level, attacker);
        arrow.m_6034_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        DamageSource source = level.m_269111_().m_269418_(arrow, attacker);
        boolean accepted = target.m_6469_(source, amount);
        // Discard the entity only; the damage itself has already been evaluated.
        arrow.m_146870_();
        return accepted;
    }

    /** Sends a zero-damage melee event straight to the seed handler. */
    static void zeroLossMeleeHit(LivingEntity attacker, LivingEntity target) {
        DamageSource source = attacker instanceof Player player
                ? attacker.m_269291_().m_269075_(player)
                : attacker.m_269291_().m_269333_(attacker);
        // Skips m_6469_, so only this handler sees the event and f_19802_ is left untouched.
        ParasiteSpiritSeedHandler.onLivingDamage(
                new LivingDamageEvent(target, source, 0.0F));
    }

    static ParasiteSpiritSeedEntity requireActivePool(GameTestHelper helper,
                                                      ServerLevel level,
                                                      LivingEntity target,
                                                      String message) {
        // The assertion requires both a non-null pool and the active phase.
        ParasiteSpiritSeedEntity pool = ParasiteSpiritSeedHandler.activePool(level, target);
        helper.m_246336_(pool != null && pool.isActivePhase(), message);
        return pool;
    }

    /**
     * A null level or null array does nothing, and null elements are skipped. Pools passed
     * directly are finished with TEST_CLEANUP and then discarded if still present.
     */
    static void cleanup(ServerLevel level, Entity... entities) {
        if (level == null || entities == null) {
            return;
        }
        for (Entity entity : entities) {
            if (entity == null) {
                continue;
            }
            if (entity instanceof ParasiteSpiritSeedEntity pool) {
                ParasiteSpiritSeedHandler.finishWithoutBloom(
                        pool, ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP);
                if (!pool.m_213877_()) {
                    pool.m_146870_();
                }
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
                FrostMirrorArmorHandler.resetOwnerForGameTest(living);
                MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                // Pools listed under this entity's id are finished and discarded too, so a
                // target's attached seeds do not outlive it.
                for (ParasiteSpiritSeedEntity pool :
                        ParasiteSpiritSeedHandler.activePools(level, living.m_20148_())) {
                    ParasiteSpiritSeedHandler.finishWithoutBloom(
                            pool, ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP);
                    pool.m_146870_();
                }
            }
            // Fake players are quarantined rather than discarded. Cultivator NPCs are removed from
            // sect data before being discarded, undoing createSectNpc's registration.
            if (entity instanceof FakePlayer fakePlayer) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, fakePlayer);
            } else {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                if (!entity.m_213877_()) {
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * finished is a one-element array so the lambda can change it, and once it is set every later
     * callback returns at once. A false condition simply waits for the next callback.
     */
    static void runUntil(GameTestHelper helper, boolean[] finished, Runnable cleanup,
                         CheckedCondition condition) {
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                if (!condition.test()) {
                    return;
                }
                // Set before cleanup, so even a cleanup that throws leaves the flag set.
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    @FunctionalInterface
    interface CheckedCondition {
        boolean test();
    }

    /**
     * reason stays ACTIVE and releaseAge stays -1 until onReleased fires, which lets tests detect
     * that no release happened. takeover is OR-accumulated, so once any layer change reports an
     * ownership change it stays true. ignoredRecipients is not recorded.
     */
    static final class LifecycleProbe
            implements ParasiteSpiritSeedEntity.LifecycleListener {
        int ageTransitions;
        int lastAge;
        int layerTransitions;
        boolean takeover;
        ParasiteSpiritSeedEntity.ReleaseReason reason =
                ParasiteSpiritSeedEntity.ReleaseReason.ACTIVE;
        int releaseAge = -1;
        int releaseLayers;

        @Override
        public void onActiveAgeAdvanced(ParasiteSpiritSeedEntity seed,
                                        int previousAge, int currentAge) {
            ageTransitions++;
            lastAge = currentAge;
        }

        @Override
        public void onLayersChanged(ParasiteSpiritSeedEntity seed,
                                    int previousLayers, int currentLayers,
                                    boolean ownershipChanged) {
            layerTransitions++;
            takeover |= ownershipChanged;
        }

        @Override
        public void onReleased(ParasiteSpiritSeedEntity seed,
                               ParasiteSpiritSeedEntity.ReleaseReason terminal,
                               int activeAge, int terminalLayers, int ignoredRecipients) {
            reason = terminal;
            releaseAge = activeAge;
            releaseLayers = terminalLayers;
        }
    }
}
