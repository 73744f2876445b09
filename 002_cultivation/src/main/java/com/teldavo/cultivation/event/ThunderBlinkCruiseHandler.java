/*
 * Runs a held-key thunder cruise on the server: a client hold session and its heartbeats keep a
 * lease in HOLD_LEASE, and while that lease is live and the player passes every check, a cruise
 * entry is put in ACTIVE_CRUISES and paid for one SEGMENT_DISTANCE segment of Qi in advance. Each
 * server player tick then moves the player up to CRUISE_DISTANCE_PER_TICK along a direction
 * steered by live intent. At each segment end it fires a strike along the segment, then either
 * stops or pays for the next one. Blocked movement ends the cruise early, and death, logout,
 * dimension change and server stop clear both maps.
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
import net.minecraft.world.effect.MobEffect;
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
    public static final double CRUISE_DISTANCE_PER_TICK = 1.6D;
    public static final double SEGMENT_DISTANCE = 16.0D;
    /**
     * Passed to the hold lease as its time-to-live in ticks; heartbeats have to keep arriving
     * within this window for isHolding to keep the cruise going past the current segment.
     */
    private static final int PLAYER_HOLD_TTL_TICKS = 6;
    private static final double CONTACT_EPSILON = 1.0E-6D;
    private static final double MIN_PROGRESS_PER_TICK = 0.05D;
    private static final EscapeHoldLease HOLD_LEASE = new EscapeHoldLease(PLAYER_HOLD_TTL_TICKS);
    private static final Map<UUID, CruiseState> ACTIVE_CRUISES = new ConcurrentHashMap<>();

    private ThunderBlinkCruiseHandler() {
    }

    /**
     * Mutable per-player cruise progress, reached only through ACTIVE_CRUISES; segmentDistance
     * counts blocks covered since segmentStart, and lastPaidCost remembers the last Qi charge so a
     * segment that never moves can be refunded.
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

    /**
     * Returns false and drops any existing lease when the player fails the hold checks; no cruise
     * starts here, only on a later heartbeat.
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
        // When the heartbeat call returns false, no cruise is started this time.
        if (!HOLD_LEASE.heartbeat(player, directionMask)) {
            return;
        }
        // Starts a cruise only when none is active, so repeated heartbeats during a cruise just
        // refresh the lease instead of paying again.
        if (!ACTIVE_CRUISES.containsKey(player.getUUID()) && isValidCruiseState(player)) {
            startCruise(player);
        }
    }

    /**
     * Does not halt movement at once: the segment already paid for is finished, and onPlayerTick
     * stops at its end.
     */
    public static void releaseHold(@Nullable ServerPlayer player) {
        if (player == null) {
            return;
        }
        HOLD_LEASE.clear(player);
        CruiseState state = ACTIVE_CRUISES.get(player.getUUID());
        if (state != null) {
            state.stopAtSegmentEnd = true;
        }
    }

    public static boolean isCruising(@Nullable LivingEntity entity) {
        return entity != null && ACTIVE_CRUISES.containsKey(entity.getUUID());
    }

    private static void startCruise(ServerPlayer player) {
        // Prefers the currently held direction and falls back to the last effective one; if
        // neither yields a safe direction nothing starts and the lease is left as is.
        Vec3 direction = HOLD_LEASE.liveIntent(player);
        if (direction == null) {
            direction = HOLD_LEASE.lastEffectiveDirection(player);
        }
        Vec3 safeDirection = FlameDashGeometry.safeDirection(direction);
        if (safeDirection == null) {
            return;
        }

        CruiseState state = new CruiseState(safeDirection, player.position());
        // The first segment is paid before the entry is stored, so a player without enough Qi
        // never appears as cruising and the client is never told a cruise began.
        if (!payForSegment(player, state)) {
            releaseHold(player);
            return;
        }
        ACTIVE_CRUISES.put(player.getUUID(), state);
        ThunderCruiseStatePacket.send(player, true);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side.isClient() || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        CruiseState state = ACTIVE_CRUISES.get(player.getUUID());
        if (state == null) {
            return;
        }
        // While the player is time-stopped the tick is skipped entirely, keeping the state and
        // progress for later.
        if (TimeStasisHandler.isEntityStopped(player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level) || !isValidCruiseState(player)) {
            stopCruise(player);
            return;
        }

        // Once the lease stops reporting a hold, for example when heartbeats stop, the cruise
        // finishes the paid segment instead of cutting it short.
        if (!state.stopAtSegmentEnd && !HOLD_LEASE.isHolding(player)) {
            state.stopAtSegmentEnd = true;
        }

        Vec3 liveDirection = HOLD_LEASE.liveIntent(player);
        if (liveDirection != null) {
            Vec3 safeLiveDirection = FlameDashGeometry.safeDirection(liveDirection);
            if (safeLiveDirection != null) {
                state.direction = safeLiveDirection;
            }
        }

        // With 16-block segments and 1.6 per tick a segment takes ten ticks; on the tenth,
        // remainingSegment is 1.6 after 14.4 blocks, and the last step never overshoots the
        // segment.
        double remainingSegment = Math.max(0.0D, SEGMENT_DISTANCE - state.segmentDistance);
        double targetDistance = Math.min(CRUISE_DISTANCE_PER_TICK, remainingSegment);
        Vec3 actualEnd = ThunderBlinkHandler.resolveCruiseStep(level, player, state.direction, targetDistance);
        // Only the part of the actual displacement along the cruise direction counts as progress,
        // and a backward displacement is clamped to zero.
        double movedDistance = Math.max(0.0D, actualEnd.subtract(player.position()).dot(state.direction));
        // Stalled: almost no progress while more than 0.05 blocks remain. If nothing was covered
        // in this segment, its payment is refunded; otherwise the partial segment still gets its
        // strike.
        if (movedDistance < MIN_PROGRESS_PER_TICK && remainingSegment > MIN_PROGRESS_PER_TICK) {
            if (state.segmentDistance <= CONTACT_EPSILON) {
                refundLastSegmentPayment(player, state);
            } else {
                spawnSegmentStrikes(level, player, state);
            }
            stopCruise(player);
            return;
        }

        if (movedDistance > 0.0D) {
            ThunderBlinkHandler.moveCruisingCaster(player, actualEnd);
        }
        // Reset every cruising tick so that no fall damage builds up during or after the cruise.
        player.fallDistance = 0.0F;
        state.segmentDistance += movedDistance;

        // Partial step, such as 0.8 of a requested 1.6 blocks: the distance is kept, then the
        // cruise ends with a refund or a strike, as in the stall case.
        if (movedDistance + CONTACT_EPSILON < targetDistance) {
            if (state.segmentDistance <= CONTACT_EPSILON) {
                refundLastSegmentPayment(player, state);
            } else {
                spawnSegmentStrikes(level, player, state);
            }
            stopCruise(player);
            return;
        }

        // The 0.05 tolerance treats 15.95 blocks or more as a finished segment, so a
        // floating-point shortfall does not add an extra tick.
        if (state.segmentDistance >= SEGMENT_DISTANCE - 0.05D) {
            if (!spawnSegmentStrikes(level, player, state)) {
                stopCruise(player);
                return;
            }
            if (state.stopAtSegmentEnd) {
                stopCruise(player);
                return;
            }
            // The next segment is charged before its progress is reset, so running out of Qi ends
            // the cruise exactly at a segment boundary.
            if (!payForSegment(player, state)) {
                stopCruise(player);
                return;
            }
            state.segmentStart = player.position();
            state.segmentDistance = 0.0D;
            return;
        }
    }

    private static boolean spawnSegmentStrikes(ServerLevel level, ServerPlayer player, CruiseState state) {
        // A segment with no distance counts as a success without spawning a strike, which lets
        // callers treat it like a completed strike.
        if (state.segmentDistance <= CONTACT_EPSILON) {
            return true;
        }

        return ThunderBlinkHandler.spawnCruiseSegmentStrike(level, player, state.segmentStart, player.position());
    }

    /**
     * Charges the technique-adjusted Qi cost of THUNDER_BLINK, or shows the no-Qi message and
     * deducts nothing when the player has too little.
     */
    private static boolean payForSegment(ServerPlayer player, CruiseState state) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return false;
        }
        long actualCost = TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.THUNDER_BLINK, Spell.THUNDER_BLINK.qiCost());
        if (data.getCurrentQi() < actualCost) {
            player.displayClientMessage(Component.translatable("message.teldavo_cultivation.cast.no_qi", Spell.THUNDER_BLINK.displayNameForRealm(data.getRealm())), true);
            return false;
        }
        data.setCurrentQi(data.getCurrentQi() - actualCost);
        state.lastPaidCost = actualCost;
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /**
     * Clearing lastPaidCost after crediting makes a second refund for the same payment a no-op.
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

    /**
     * Requirements for starting or keeping a hold, namely the equipped escape technique, the known
     * spell, the deployment rules and no conflicting state; also checked on every heartbeat.
     */
    private static boolean isValidHoldState(@Nullable ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        return data != null
                && player.isAlive()
                && !player.isRemoved()
                && player.level() instanceof ServerLevel
                && Spell.THUNDER_BLINK.id().equals(data.getEquippedEscapeTechniqueId())
                && data.hasSpell(Spell.THUNDER_BLINK)
                && !data.isVoidEscapeActive()
                && !data.isCharging()
                && InnerWorldDeploymentRules.canDeploy(player.level(), Spell.THUNDER_BLINK)
                && !NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                && !player.hasEffect(ModEffects.MERIDIAN_FROZEN.get());
    }

    /**
     * Adds the restraint and lock checks, and excludes the two other dash handlers while a cruise
     * runs.
     */
    private static boolean isValidCruiseState(ServerPlayer player) {
        return isValidHoldState(player)
                && !SpiritLockHandler.isEntityLocked(player)
                && !SoulHookHandler.isActionLocked(player)
                && !WaterPrisonHandler.isImprisoned(player)
                && !IceShellRestraintHandler.isRestrained(player)
                && !BloodShadowDashHandler.isDashing(player)
                && !FlameDashHandler.isDashing(player);
    }

    private static void stopCruise(ServerPlayer player) {
        HOLD_LEASE.clear(player);
        // The client is notified only if an entry was actually removed, so repeated stops send no
        // duplicate packets.
        if (ACTIVE_CRUISES.remove(player.getUUID()) != null) {
            ThunderCruiseStatePacket.send(player, false);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (event.getEntity().level().isClientSide() || !isCruising(event.getEntity())) {
            return;
        }
        // Cancels fall handling for any entity still marked as cruising.
        event.setCanceled(true);
        event.getEntity().fallDistance = 0.0F;
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopCruise(player);
        } else {
            clearFor(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopCruise(player);
        } else {
            clearFor(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopCruise(player);
        } else {
            clearFor(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_CRUISES.clear();
        HOLD_LEASE.clearAll();
    }

    /**
     * Cleanup by UUID for entities that are not server players; it sends no packet.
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
}
