/*
 * Drives a continuous thunder-blink cruise for a player holding the escape input. A hold session
 * and its heartbeats feed a shared lease, and an accepted heartbeat while no cruise is active
 * starts one. The first 16-block segment is paid in qi before the cruise is registered. Each
 * server end-of-tick moves the player up to 1.6 blocks along the steered direction. A completed
 * segment fires a strike along its path and pays for the next one. The cruise ends when the hold
 * was released by segment end, qi runs out, movement is blocked, a strike fails or the player
 * becomes invalid. Per-player state lives in a concurrent map keyed by UUID, which death, logout,
 * dimension change and server stop clear.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.network.ThunderCruiseStatePacket;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ThunderBlinkCruiseHandler {
    /**
     * An unobstructed 16-block segment therefore takes 10 ticks.
     */
    public static final double CRUISE_DISTANCE_PER_TICK = 1.6;
    public static final double SEGMENT_DISTANCE = 16.0;

    /**
     * Tick lifetime passed to the shared hold lease.
     */
    private static final int PLAYER_HOLD_TTL_TICKS = 6;
    /**
     * A segment distance at or below this counts as zero displacement, with no strike and a refund
     * if blocked.
     */
    private static final double CONTACT_EPSILON = 1.0E-6;
    /**
     * Forward movement below this in a tick counts as blocked.
     */
    private static final double MIN_PROGRESS_PER_TICK = 0.05;
    private static final EscapeHoldLease HOLD_LEASE = new EscapeHoldLease(PLAYER_HOLD_TTL_TICKS);
    /**
     * An entry exists exactly while a cruise is active; isCruising reads this map.
     */
    private static final Map<UUID, CruiseState> ACTIVE_CRUISES = new ConcurrentHashMap<>();

    private ThunderBlinkCruiseHandler() {
    }

    /**
     * Only opens the lease; no cruise starts until a heartbeat is accepted. An invalid player also
     * has any stale lease cleared.
     */
    public static boolean beginPlayerHoldSession(ServerPlayer player, byte directionMask) {
        if (!isValidHoldState(player)) {
            HOLD_LEASE.clear(player);
            return false;
        }
        HOLD_LEASE.begin(player, directionMask);
        return true;
    }

    public static void handleHoldHeartbeat(ServerPlayer player, byte directionMask) {
        if (player == null) {
            return;
        }
        if (!isValidHoldState(player)) {
            releaseHold(player);
            return;
        }
        if (!HOLD_LEASE.heartbeat(player, directionMask)) {
            return;
        }
        // Starts a cruise only when none is running and the stricter cruise checks pass, so
        // repeated heartbeats never stack cruises.
        if (!ACTIVE_CRUISES.containsKey(player.m_20148_()) && isValidCruiseState(player)) {
            startCruise(player);
        }
    }

    public static void releaseHold(@Nullable ServerPlayer player) {
        if (player == null) {
            return;
        }
        HOLD_LEASE.clear(player);
        CruiseState state = ACTIVE_CRUISES.get(player.m_20148_());
        if (state != null) {
            // Releasing mid-segment lets the already paid segment finish first.
            state.stopAtSegmentEnd = true;
        }
    }

    public static boolean isCruising(@Nullable LivingEntity entity) {
        return entity != null && ACTIVE_CRUISES.containsKey(entity.m_20148_());
    }

    private static void startCruise(ServerPlayer player) {
        // Uses the live hold intent, falling back to the last effective direction. If
        // safeDirection rejects it, the method returns before any qi is charged.
        Vec3 direction = HOLD_LEASE.liveIntent(player);
        if (direction == null) {
            direction = HOLD_LEASE.lastEffectiveDirection(player);
        }
        Vec3 safe = FlameDashGeometry.safeDirection(direction);
        if (safe == null) {
            return;
        }
        CruiseState state = new CruiseState(safe, player.m_20182_());
        // The first segment is paid before the state is registered, so a player without enough qi
        // never appears to be cruising.
        if (!payForSegment(player, state)) {
            releaseHold(player);
            return;
        }
        ACTIVE_CRUISES.put(player.m_20148_(), state);
        ThunderCruiseStatePacket.send(player, true);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at END, and only on the server.
        if (event.phase != TickEvent.Phase.END || event.side.isClient()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        CruiseState state = ACTIVE_CRUISES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        if (TimeStasisHandler.isEntityStopped(player)) {
            // Frozen by time stasis: the cruise does not move the player this tick.
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || !isValidCruiseState(player)) {
            stopCruise(player);
            return;
        }
        // Losing the lease does not stop the cruise at once; the segment already paid for still
        // finishes.
        if (!state.stopAtSegmentEnd && !HOLD_LEASE.isHolding(player)) {
            state.stopAtSegmentEnd = true;
        }
        Vec3 steered = HOLD_LEASE.liveIntent(player);
        if (steered != null) {
            Vec3 safe = FlameDashGeometry.safeDirection(steered);
            // An unsafe steering input keeps the previous direction rather than ending the cruise.
            if (safe != null) {
                state.direction = safe;
            }
        }
        double remaining = Math.max(0.0, SEGMENT_DISTANCE - state.segmentDistance);
        // The step is clamped so a segment never overshoots. For example, with 15.0 already
        // travelled, remaining is 1.0, so the step is 1.0, not 1.6.
        double step = Math.min(CRUISE_DISTANCE_PER_TICK, remaining);
        Vec3 end = ThunderBlinkHandler.resolveCruiseStep(level, player,
                state.direction, step);
        // Projects the actual displacement onto the cruise direction and clamps it at zero, so a
        // sideways or backward result counts as no progress.
        double moved = Math.max(0.0, end.m_82546_(player.m_20182_()).m_82526_(state.direction));
        // Requiring remaining above 0.05 keeps a final sliver of the segment from being read as a
        // block.
        if (moved < MIN_PROGRESS_PER_TICK && remaining > MIN_PROGRESS_PER_TICK) {
            // Blocked: refund a segment that made no progress, otherwise strike the distance travelled.
            if (state.segmentDistance <= CONTACT_EPSILON) {
                refundLastSegmentPayment(player, state);
            } else {
                spawnSegmentStrikes(level, player, state);
            }
            stopCruise(player);
            return;
        }
        if (moved > 0.0) {
            ThunderBlinkHandler.moveCruisingCaster(player, end);
        }
        // Reset to zero every cruise tick, as onLivingFall also does for cruising entities.
        player.f_19789_ = 0.0F;
        state.segmentDistance += moved;
        // The tolerance lets floating-point error still complete the segment: 15.95 or more counts
        // as a full 16.
        if (state.segmentDistance >= SEGMENT_DISTANCE - 0.05) {
            if (!spawnSegmentStrikes(level, player, state)) {
                stopCruise(player);
                return;
            }
            // The stop flag is checked before paying, so a released player is not charged for a
            // segment they will not fly.
            if (state.stopAtSegmentEnd || !payForSegment(player, state)) {
                stopCruise(player);
                return;
            }
            // The next segment's strike starts from where this one ended.
            state.segmentStart = player.m_20182_();
            state.segmentDistance = 0.0;
        }
    }

    private static boolean spawnSegmentStrikes(ServerLevel level,
                                               ServerPlayer player,
                                               CruiseState state) {
        if (state.segmentDistance <= CONTACT_EPSILON) {
            return true; // No displacement, nothing to strike.
        }
        return ThunderBlinkHandler.spawnCruiseSegmentStrike(level, player,
                state.segmentStart, player.m_20182_());
    }

    private static boolean payForSegment(ServerPlayer player, CruiseState state) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return false;
        }
        // Uses the technique-adjusted cost, not the raw spell cost.
        long actualCost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                player, Spell.THUNDER_BLINK, Spell.THUNDER_BLINK.qiCost());
        // With too little qi, the player gets a no-qi message and nothing is deducted.
        if (data.getCurrentQi() < actualCost) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cast.no_qi",
                    new Object[]{Spell.THUNDER_BLINK.displayNameForRealm(data.getRealm())}), true);
            return false;
        }
        data.setCurrentQi(data.getCurrentQi() - actualCost);
        // Remembered so that a segment blocked at its very start can be refunded.
        state.lastPaidCost = actualCost;
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /**
     * Refunds at most once per payment, because lastPaidCost is zeroed afterwards.
     */
    private static void refundLastSegmentPayment(ServerPlayer player, CruiseState state) {
        if (state.lastPaidCost <= 0L) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        data.setCurrentQi(data.getCurrentQi() + state.lastPaidCost);
        state.lastPaidCost = 0L;
        CapabilityEvents.syncToClient(player);
    }

    private static boolean isValidHoldState(@Nullable ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        return data != null
                && player.m_6084_()
                && !player.m_213877_()
                && player.m_9236_() instanceof ServerLevel
                && Spell.THUNDER_BLINK.id().equals(data.getEquippedEscapeTechniqueId())
                && data.hasSpell(Spell.THUNDER_BLINK)
                && !data.isVoidEscapeActive()
                && !data.isCharging()
                && InnerWorldDeploymentRules.canDeploy(player.m_9236_(), Spell.THUNDER_BLINK)
                && !NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                && !player.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    private static boolean isValidCruiseState(ServerPlayer player) {
        // Adds the lock, restraint and dash checks to the hold checks. A player who fails only
        // these can keep a lease, but the cruise stops or never starts.
        return isValidHoldState(player)
                && !SpiritLockHandler.isEntityLocked(player)
                && !SoulHookHandler.isActionLocked(player)
                && !WaterPrisonHandler.isImprisoned(player)
                && !IceShellRestraintHandler.isRestrained(player)
                && !BloodShadowDashHandler.isDashing(player)
                && !FlameDashHandler.isDashing(player);
    }

    private static void stopCruise(ServerPlayer player) {
        // The lease is cleared even when no cruise exists; the state packet is sent only if an
        // entry was actually removed.
        HOLD_LEASE.clear(player);
        if (ACTIVE_CRUISES.remove(player.m_20148_()) != null) {
            ThunderCruiseStatePacket.send(player, false);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // Cancels the fall event and zeroes f_19789_ for a cruising entity when the level's
        // f_46443_ flag is false.
        if (!event.getEntity().m_9236_().f_46443_ && isCruising(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().f_19789_ = 0.0F;
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Server players go through stopCruise so their client is told. Other entities only have
        // their map entries dropped, with no packet.
        if (event.getEntity() instanceof ServerPlayer player) {
            stopCruise(player);
        } else {
            clearFor(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopCruise(player);
        } else {
            clearFor(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopCruise(player);
        } else {
            clearFor(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Wipes all cruise and lease state without sending any packets.
        ACTIVE_CRUISES.clear();
        HOLD_LEASE.clearAll();
    }

    /**
     * Removes state by UUID alone; no state packet is sent.
     */
    private static void clearFor(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        HOLD_LEASE.clear(ownerId);
        ACTIVE_CRUISES.remove(ownerId);
    }

    public static void clearForGameTest(ServerPlayer player) {
        if (player != null) {
            stopCruise(player);
        }
    }

    /**
     * Mutable per-cruise state. segmentStart and segmentDistance are reset each time a new segment
     * is paid for.
     */
    private static final class CruiseState {
        Vec3 direction;
        Vec3 segmentStart;
        double segmentDistance;
        boolean stopAtSegmentEnd;
        long lastPaidCost;

        CruiseState(Vec3 direction, Vec3 segmentStart) {
            this.direction = direction;
            this.segmentStart = segmentStart;
        }
    }
}
