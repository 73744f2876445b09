/*
 * Decides whether a talisman projectile's flight step is stopped by a protection barrier before it
 * reaches its terminal hit. findPrecedingBarrier asks the dome handler for a barrier crossed
 * between the old and new positions, and drops it when the personal shield handler reports that
 * the terminal contact comes first. resolve then claims one scheduled step from the execution
 * guard before it applies any barrier effect, and returns WAITING when that claim fails.
 */
package com.teldavo.cultivation.entity.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves a projectile barrier crossed during a flight step before the projectile's terminal hit.
 */
final class TalismanProjectileBarrierRuntime {
    /**
     * NONE means no barrier applied on this step; WAITING means no step could be claimed or a
     * fireball impact did not resolve; RESOLVED means the barrier handled the projectile.
     */
    enum Resolution { NONE, WAITING, RESOLVED }

    private TalismanProjectileBarrierRuntime() { }

    static Resolution resolve(ServerLevel level, TalismanProjectileEntity projectile,
                              Vec3 oldPosition, Vec3 newPosition, HitResult terminalHit) {
        SectProtectionDomeHandler.BarrierHit barrier = findPrecedingBarrier(
                level, projectile, oldPosition, newPosition, terminalHit);
        if (barrier == null) return Resolution.NONE;
        // Personal shields hit by fireballs take a separate path; every other barrier and
        // projectile combination goes through the dome handler below.
        if (barrier.isPersonalShield()
                && projectile.manifestationType() == TalismanManifestationType.FIREBALL) {
            // Fireballs hitting a personal shield resolve through their own impact handling.
            if (!TalismanExecutionGuard.tryClaimScheduledStep(level, 1)) {
                return Resolution.WAITING;
            }
            return TalismanExecutor.resolveFireballPersonalShieldImpact(projectile, barrier)
                    ? Resolution.RESOLVED : Resolution.WAITING;
        }
        if (!TalismanExecutionGuard.tryClaimScheduledStep(level, 1)) return Resolution.WAITING;
        boolean hiddenMutationApplied = SectProtectionDomeHandler.consumeProjectileBarrierHit(
                level, barrier, TalismanExecutor.projectileBarrierDamage(projectile), projectile);
        // A barrier hit that the dome handler reports as not applied returns NONE, not WAITING, so
        // the step is treated as if no barrier was crossed.
        return hiddenMutationApplied ? Resolution.RESOLVED : Resolution.NONE;
    }

    /**
     * Returns the projectile barrier crossed on this step, or null if there is none or the terminal
     * contact comes first.
     */
    static SectProtectionDomeHandler.BarrierHit findPrecedingBarrier(
            ServerLevel level, TalismanProjectileEntity projectile,
            Vec3 oldPosition, Vec3 newPosition, HitResult terminalHit) {
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findProjectileBarrier(
                level, projectile, oldPosition, newPosition, projectile.ownerLiving(),
                0.24);
        // A terminal contact earlier along the path wins over the barrier, so the caller handles
        // its own hit instead.
        if (barrier == null
                || PersonalSpiritShieldHandler.terminalContactPrecedesProjectileBarrier(
                level, projectile, oldPosition, newPosition, barrier, terminalHit)) {
            return null;
        }
        return barrier;
    }
}
