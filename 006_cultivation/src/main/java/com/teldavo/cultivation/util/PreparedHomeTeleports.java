/*
 * Holds teleports from the home, back and tpa command callbacks until the 3×3 chunks around the
 * destination are resident. runCompletion runs such a callback through execute with the trip in a
 * thread-local. entering must run first to record the target level, because event reads it. event
 * wraps the Forge teleport-command event and throws ColdDestination after placing chunk tickets
 * when the area is not ready. execute then parks the trip in PENDING, and the server tick re-runs
 * parked trips once their chunks are resident, cancelling trips that expire, change state or enter
 * combat.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.event.ReincarnationManager;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Defers YetAnotherHome /home, /back and tpa teleports until the destination chunks are loaded. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PreparedHomeTeleports {
    /**
     * Tickets are keyed by each trip's own random UUID, so releasing one trip never removes
     * another trip's tickets.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("teldavo_home_preparation",
            Comparator.comparing(UUID::toString), 80);
    /**
     * Holds one trip per player, and insertion order lets tick serve older trips first.
     */
    private static final Map<UUID, Trip> PENDING = new LinkedHashMap<>();
    private static final ThreadLocal<Trip> CURRENT = new ThreadLocal<>();
    private static Method combatLock;

    private static final class QueueFull extends RuntimeException {
        /**
         * Both exceptions have no message, cause, suppression or stack trace; they only carry
         * control from event back to execute.
         */
        QueueFull() { super(null, null, false, false); }
    }

    private static final class ColdDestination extends RuntimeException {
        ColdDestination() { super(null, null, false, false); }
    }
    private static final class Trip {
        final ServerPlayer player; final ServerLevel origin; final Consumer<ServerPlayer> completion;
        final UUID ticket = UUID.randomUUID();
        /**
         * The requested fields hold the latest target seen by entering. warmLevel and warmChunk
         * are the area holding tickets, and are null when there is none.
         */
        ServerLevel requestedLevel, warmLevel; double requestedX, requestedY, requestedZ; ChunkPos warmChunk;
        int age; boolean notified;
        Trip(ServerPlayer player, Consumer<ServerPlayer> completion) {
            this.player = player; this.origin = player.m_284548_(); this.completion = completion;
        }
    }

    private PreparedHomeTeleports() {}

    public static void cancel(ServerPlayer player) {
        Trip old = PENDING.remove(player.m_20148_()); if (old != null) release(old);
    }

    public static void runCompletion(Consumer<ServerPlayer> completion, ServerPlayer player) {
        String owner = completion.getClass().getName();
        // Callbacks whose class name lacks all three of these lambda prefixes run at once,
        // untouched.
        if (!owner.startsWith("yetanotherhome.HomeCommands$$Lambda$")
                && !owner.startsWith("yetanotherhome.BackCommands$$Lambda$")
                && !owner.startsWith("yetanotherhome.TpaCommands$$Lambda$")) {
            completion.accept(player); return;
        }
        // A new request replaces any parked trip for the same player and returns that trip's
        // tickets.
        cancel(player); execute(new Trip(player, completion));
    }

    public static void entering(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        Trip trip = CURRENT.get();
        // Only the running trip's own player updates the target; other entities leave it
        // untouched.
        if (trip != null && trip.player == player) { trip.requestedLevel = level; trip.requestedX = x; trip.requestedY = y; trip.requestedZ = z; }
    }

    public static EntityTeleportEvent.TeleportCommand event(Entity entity, double x, double y, double z) {
        Trip trip = CURRENT.get();
        if (trip == null || trip.player != entity) return ForgeEventFactory.onEntityTeleportCommand(entity, x, y, z);
        ChunkPos requested = new ChunkPos(BlockPos.m_274561_(x, y, z));
        // Non-finite coordinates, or coordinates outside the border, skip the wait and fall
        // through to the checks after the event.
        if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && trip.requestedLevel.m_6857_().m_61937_(BlockPos.m_274561_(x, y, z))
                && !ready(trip.requestedLevel, requested)) {
            // With 16 or more trips already parked, the request fails instead of queueing.
            if (PENDING.size() >= 16) throw new QueueFull();
            // Tickets move only when the target level or chunk changes; otherwise the same area is
            // re-warmed.
            if (trip.warmLevel != trip.requestedLevel || !requested.equals(trip.warmChunk)) {
                release(trip); trip.warmLevel = trip.requestedLevel; trip.warmChunk = requested;
            }
            warm(trip); throw new ColdDestination();
        }
        EntityTeleportEvent.TeleportCommand result = ForgeEventFactory.onEntityTeleportCommand(entity, x, y, z);
        if (result.isCanceled()) return result;
        double tx = result.getTargetX(), ty = result.getTargetY(), tz = result.getTargetZ();
        // The event may have moved the target, so the final point is checked again. The teleport
        // is cancelled if it is non-finite, outside the border or not ready.
        if (!Double.isFinite(tx) || !Double.isFinite(ty) || !Double.isFinite(tz)
                || !trip.requestedLevel.m_6857_().m_61937_(BlockPos.m_274561_(tx, ty, tz))
                || !ready(trip.requestedLevel, new ChunkPos(BlockPos.m_274561_(tx, ty, tz)))) {
            result.setCanceled(true); return result;
        }
        ReincarnationManager.addDepartureGraceTickets(trip.player); return result;
    }

    private static boolean ready(ServerLevel level, ChunkPos center) {
        // For example, centre chunk (4, -2) checks x from 3 to 5 and z from -3 to -1, nine chunks
        // in all.
        for (int x = center.f_45578_ - 1; x <= center.f_45578_ + 1; x++)
            for (int z = center.f_45579_ - 1; z <= center.f_45579_ + 1; z++)
                if (!ChunkResidency.isResident(level, x, z)) return false;
        return true;
    }

    private static void warm(Trip trip) {
        // Does nothing until event has chosen an area.
        if (trip.warmLevel == null) return;
        for (int x = trip.warmChunk.f_45578_ - 1; x <= trip.warmChunk.f_45578_ + 1; x++)
            for (int z = trip.warmChunk.f_45579_ - 1; z <= trip.warmChunk.f_45579_ + 1; z++)
                trip.warmLevel.m_7726_().m_8387_(TICKET, new ChunkPos(x, z), 0, trip.ticket);
    }

    private static void release(Trip trip) {
        if (trip.warmLevel == null) return;
        for (int x = trip.warmChunk.f_45578_ - 1; x <= trip.warmChunk.f_45578_ + 1; x++)
            for (int z = trip.warmChunk.f_45579_ - 1; z <= trip.warmChunk.f_45579_ + 1; z++)
                trip.warmLevel.m_7726_().m_8438_(TICKET, new ChunkPos(x, z), 0, trip.ticket);
        // Clearing both fields makes a repeated release, or a warm with no new area, do nothing.
        trip.warmLevel = null; trip.warmChunk = null;
    }

    private static void execute(Trip trip) {
        // One trip may run per thread at a time, so CURRENT must be empty on entry.
        if (CURRENT.get() != null) throw new IllegalStateException("Nested home completion");
        // In finally, parked decides whether tickets stay; only a trip stored in PENDING keeps
        // them.
        CURRENT.set(trip); boolean parked = false;
        try { trip.completion.accept(trip.player); }
        catch (QueueFull full) { failed(trip.player); }
        catch (ColdDestination cold) {
            PENDING.put(trip.player.m_20148_(), trip); parked = true;
            // The notice goes out once per trip, even across several parked attempts.
            if (!trip.notified) {
                trip.player.m_5661_(Component.m_237113_("目的地区块准备中，请稍候…"), true);
                trip.notified = true;
            }
        } finally { CURRENT.remove(); if (!parked) release(trip); }
    }

    private static boolean inCombat(ServerPlayer player) {
        try {
            // The method is looked up once and cached. A lookup or call failure throws
            // IllegalStateException, which propagates out of tick.
            if (combatLock == null) {
                combatLock = Class.forName("yetanotherhome.CombatTracker")
                        .getMethod("lockoutRemainingSeconds", UUID.class);
            }
            return ((Number) combatLock.invoke(null, player.m_20148_())).longValue() > 0L;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("YetAnotherHome combat integration unavailable", failure);
        }
    }

    private static void failed(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("传送已取消：目的地未就绪、状态改变或受到伤害，请稍后重试。"));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // At most two parked trips run per tick; the rest wait for later ticks.
        if (event.phase != TickEvent.Phase.END) return; int budget = 2;
        // Iterates over a snapshot because cancel and execute change PENDING. The identity check
        // skips trips that were replaced or removed earlier in this pass.
        for (Trip trip : List.copyOf(PENDING.values())) {
            if (PENDING.get(trip.player.m_20148_()) != trip) continue;
            // age counts ticks while parked, so a trip gives up after 600. It also ends if a
            // listed player check fails, m_9236_ differs from origin, or inCombat reports a
            // lockout.
            if (++trip.age > 600 || trip.player.m_9232_() || !trip.player.m_6084_()
                    || trip.player.m_213877_() || trip.player.m_9236_() != trip.origin
                    || inCombat(trip.player)) {
                // No failure message is sent to a player for whom m_9232_ is true.
                cancel(trip.player); if (!trip.player.m_9232_()) failed(trip.player); continue;
            }
            // Tickets are added again every 20 ticks of age.
            if (trip.age % 20 == 0) warm(trip);
            if (budget == 0 || !ready(trip.warmLevel, trip.warmChunk)) continue;
            // The trip leaves PENDING before it runs, so execute can park it again if its area is
            // no longer ready.
            budget--; PENDING.remove(trip.player.m_20148_()); execute(trip);
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Returns every trip's tickets before dropping the trips; CURRENT is cleared only on the
        // thread handling this event.
        for (Trip trip : PENDING.values()) release(trip);
        PENDING.clear(); CURRENT.remove();
    }
}
