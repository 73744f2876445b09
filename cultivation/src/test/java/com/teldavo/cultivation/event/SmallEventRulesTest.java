/*
 * Holds one small test for each of several event helpers: escape movement and look, the no-AI
 * baseline, the lotus lease, the offline-auth gate, direct faction loss, void-step cancellation
 * and the projectile shield policy. Each test calls the helper's static methods directly on the
 * shared host player or on a throwaway mob. Tests that change shared state restore it in a finally
 * block.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** One rule each for the small event helpers. */
class SmallEventRulesTest {
    /**
     * The helper builds a plain mob from an anonymous subclass and a freshly built entity type; it
     * is not spawned into the level.
     */
    private static Mob mob(Launcher host) {
        return new Mob(new EntityType<Mob>(), host.level) {
        };
    }

    /**
     * moveValidated rejects a NaN coordinate and a target 100 blocks away. It accepts a target 5
     * blocks away and leaves the body exactly there, at squared distance 0.
     */
    @Test
    void escapeMovesOnlyToAFiniteDestinationWithinReach() {
        Launcher host = TestHost.get();
        Mob body = mob(host);
        assertFalse(EscapeMotionHandler.moveValidated(body, new Vec3(Double.NaN, 0.0D, 0.0D)));
        assertFalse(EscapeMotionHandler.moveValidated(body, body.m_20182_().m_82520_(100.0D, 0.0D, 0.0D)));
        Vec3 near = body.m_20182_().m_82520_(5.0D, 0.0D, 0.0D);
        assertTrue(EscapeMotionHandler.moveValidated(body, near));
        assertEquals(0.0D, body.m_20182_().m_82557_(near), 1.0E-9D);
    }

    /**
     * applyLook rejects a NaN angle. With 120 as its second angle, the value read back is 90, so
     * that angle was clamped.
     */
    @Test
    void escapeLookIsClampedAndNeedsFiniteAngles() {
        Launcher host = TestHost.get();
        assertFalse(EscapeMotionHandler.applyLook(host.player, Float.NaN, 0.0F));
        assertTrue(EscapeMotionHandler.applyLook(host.player, 45.0F, 120.0F));
        assertEquals(90.0F, host.player.m_146909_());
    }

    @Test
    void theNoAiBaselineOutlivesAForcedFlag() {
        Mob mob = mob(TestHost.get());
        mob.m_21557_(false);
        MobNoAiBaseline.capture(mob);
        mob.m_21557_(true);
        assertFalse(MobNoAiBaseline.resolve(mob));
        MobNoAiBaseline.release(mob);
        assertFalse(mob.m_21525_());
    }

    @Test
    void aLotusLeaseRunsOut() {
        Launcher host = TestHost.get();
        // The lease is granted for 5 ticks and is no longer active once 5 ticks have run.
        LotusSpellLease.grant(host.player, Spell.LOTUS_STEPS, 5L);
        assertTrue(LotusSpellLease.active(host.player, Spell.LOTUS_STEPS));
        host.tick(5);
        assertFalse(LotusSpellLease.active(host.player, Spell.LOTUS_STEPS));
    }

    @Test
    void withTheGateOnAPlayerWaitsUntilAuthenticated() {
        Launcher host = TestHost.get();
        // The config value is saved first and restored in finally. markAuthenticated there ensures
        // the shared player is not left waiting for later tests.
        boolean enabled = com.teldavo.cultivation.config.ModCommonConfig.OFFLINE_AUTH_ENABLED.get();
        try {
            com.teldavo.cultivation.config.ModCommonConfig.OFFLINE_AUTH_ENABLED.set(true);
            OfflineAuthHandler.onPlayerLoggedIn(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(host.player));
            assertTrue(OfflineAuthHandler.isWaitingForAuthentication(host.player));
            OfflineAuthHandler.markAuthenticated(host.player);
            assertFalse(OfflineAuthHandler.isWaitingForAuthentication(host.player));
            // With the gate off, a fresh login does not put the player back into waiting.
            com.teldavo.cultivation.config.ModCommonConfig.OFFLINE_AUTH_ENABLED.set(false);
            OfflineAuthHandler.onPlayerLoggedIn(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(host.player));
            assertFalse(OfflineAuthHandler.isWaitingForAuthentication(host.player));
        } finally {
            com.teldavo.cultivation.config.ModCommonConfig.OFFLINE_AUTH_ENABLED.set(enabled);
            OfflineAuthHandler.markAuthenticated(host.player);
        }
    }

    @Test
    void directLossIsChargedToTheAttackerBehindTheHit() {
        Launcher host = TestHost.get();
        Mob attacker = mob(host);
        Mob victim = mob(host);
        double before = BloodthirstCurseHandler.directFactionLoss(attacker);
        BloodthirstCurseHandler.recordDirectFactionLoss(victim, new DamageSource(null, attacker), 3.0F);
        BloodthirstCurseHandler.recordDirectFactionLoss(victim, new DamageSource(null, victim), 3.0F);
        assertEquals(before + 3.0D, BloodthirstCurseHandler.directFactionLoss(attacker), 1.0E-9D);
        assertEquals(0.0D, BloodthirstCurseHandler.directFactionLoss(victim), 1.0E-9D);
    }

    @Test
    void aVoidStepIsCancelledOnce() {
        Launcher host = TestHost.get();
        // The step is started toward a point 4 blocks away with 10 as its last argument. The first
        // cancel call reports true, and the second reports false because there is nothing left to
        // cancel.
        VoidStepHandler.begin(host.player, host.player.m_20182_().m_82520_(4.0D, 0.0D, 0.0D), 10);
        assertTrue(VoidStepHandler.cancelMovementForFlameDash(host.player));
        assertFalse(VoidStepHandler.cancelMovementForFlameDash(host.player));
    }

    @Test
    void onlyTheModsOwnProjectilesRunTheirOwnShieldTransaction() {
        Launcher host = TestHost.get();
        Projectile own = new Projectile(new EntityType<Projectile>(), host.level) {
        };
        assertTrue(PersonalShieldProjectilePolicy.ownsBarrierTransaction(own));
        assertFalse(PersonalShieldProjectilePolicy.ownsBarrierTransaction(
                new ItemEntity(host.level, 0.0D, 64.0D, 0.0D, ItemStack.f_41583_)));
    }
}
