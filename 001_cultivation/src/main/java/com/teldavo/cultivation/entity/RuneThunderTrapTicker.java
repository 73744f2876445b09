/*
 * Runs one server tick of a rune thunder trap and chooses between the released path and the active
 * path. After the anchor is kept and the controller hook runs, time stasis can pause the trap
 * entirely. A released trap with nothing left to chain keeps ticking without an owner, but every
 * other trap needs a live owner in the same level, and a missing owner starts a grace countdown
 * before the trap is finished or discarded. An active trap ages one tick at a time up to 1200,
 * arms at age 20, expires at 1200 and otherwise checks proximity once armed.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class RuneThunderTrapTicker {
    private RuneThunderTrapTicker() {
    }

    static void tick(ServerLevel level, RuneThunderTrapEntity trap) {
        trap.keepAnchored();
        RuneThunderTrapHandler.onControllerTick(level, trap);
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(trap)) {
            return;
        }

        if (isOrdinaryTerminal(trap)) {
            advanceReleased(level, trap);
            return;
        }

        LivingEntity owner = trap.owner(level);
        if (!validOwner(level, owner)) {
            handleMissingOwner(trap);
            return;
        }
        trap.resetOwnerResolveGrace();
        if (TimeStasisHandler.isEntityStopped(owner)) {
            return;
        }

        trap.tickVanilla();
        trap.m_20256_(Vec3.f_82478_);
        if (!trap.isActivePhase()) {
            trap.tickReleased(level);
            return;
        }
        advanceActive(level, trap, owner);
    }

    /**
     * True for any released trap except one that was TRIGGERED and still has a chain pending,
     * because such a trap keeps needing its owner.
     */
    private static boolean isOrdinaryTerminal(RuneThunderTrapEntity trap) {
        return !trap.isActivePhase()
                && (trap.releaseReason() != RuneThunderTrapEntity.ReleaseReason.TRIGGERED
                || !trap.hasPendingChain());
    }

    /**
     * The owner must be alive, not removed and in this same level, so an owner who changes
     * dimension counts as missing.
     */
    private static boolean validOwner(ServerLevel level, LivingEntity owner) {
        return owner != null && owner.m_6084_() && !owner.m_213877_() && owner.m_9236_() == level;
    }

    /**
     * Nothing happens until advanceOwnerResolveGrace reports true. Then an active trap finishes as
     * OWNER_LOST, and a released one drops its pending chain and is discarded.
     */
    private static void handleMissingOwner(RuneThunderTrapEntity trap) {
        if (!trap.advanceOwnerResolveGrace()) {
            return;
        }
        if (trap.isActivePhase()) {
            RuneThunderTrapHandler.finish(trap, RuneThunderTrapEntity.ReleaseReason.OWNER_LOST);
        } else {
            trap.abandonPendingChain();
            trap.m_146870_();
        }
    }

    private static void advanceReleased(ServerLevel level, RuneThunderTrapEntity trap) {
        trap.tickVanilla();
        trap.m_20256_(Vec3.f_82478_);
        trap.tickReleased(level);
    }

    private static void advanceActive(ServerLevel level, RuneThunderTrapEntity trap, LivingEntity owner) {
        int previousAge = trap.activeAge();
        // Capped so that a trap loaded at 1200 stays at 1200 and expires on this tick.
        int currentAge = Math.min(1200, previousAge + 1);
        trap.setActiveAge(currentAge);
        trap.notifyActiveAgeAdvanced(previousAge, currentAge);
        // The age notification can change the trap's phase, so stop here if the trap is no longer
        // active.
        if (!trap.isActivePhase()) {
            return;
        }

        RuneThunderTrapHandler.emitAmbientFeedback(level, trap, currentAge);
        if (currentAge == 20) {
            trap.notifyArmed(currentAge);
        }
        if (currentAge >= 1200) {
            RuneThunderTrapHandler.finish(trap, RuneThunderTrapEntity.ReleaseReason.EXPIRED);
            return;
        }
        // A trap already queued for a chain is not checked for proximity again.
        if (trap.isArmed() && !trap.isQueuedForChain()) {
            RuneThunderTrapHandler.tryTriggerFromProximity(level, trap, owner);
        }
    }
}
