package com.teldavo.cultivation.cultivation.sect;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Per-member chunk tickets keeping a sect journey's current window loaded. */
final class SectJourneyChunkTickets {
    /** Sentinel for an unset chunk coordinate. */
    static final int UNSET_CHUNK = Integer.MIN_VALUE;
    private static final int RADIUS = 1;
    private static final int TICKET_DISTANCE = 3;
    private static final TicketType<UUID> SECT_JOURNEY_TICKET = TicketType.m_9462_(
            "teldavo_cultivation:sect_journey", UUID::compareTo);

    /** Tracked ticket window: dimension and center chunk. */
    private record Window(ResourceKey<Level> dimension, ChunkPos center) {
    }

    /**
     * Static and keyed by derived ticket owner, so entries outlive any one level until
     * clearAllForServerStop.
     */
    private static final Map<UUID, Window> ACTIVE_WINDOWS = new HashMap<>();

    /** Number of windows currently tracked in memory. */
    static int activeWindowCount() {
        return ACTIVE_WINDOWS.size();
    }

    /**
     * Removes a tracked window's ticket in its original dimension, if that
     * level is available.
     */
    private static void removeWindowTicket(ServerLevel contextLevel, UUID ticketOwner, Window window) {
        // A tracked window may belong to another dimension; its ticket is removed there. If the
        // server has no such level, nothing is removed.
        ServerLevel target = window.dimension().equals(contextLevel.m_46472_())
                ? contextLevel
                : contextLevel.m_7654_().m_129880_(window.dimension());
        if (target != null) {
            target.m_7726_().m_8438_(SECT_JOURNEY_TICKET, window.center(), TICKET_DISTANCE, ticketOwner);
        }
    }

    private SectJourneyChunkTickets() {
    }

    /** Derives a stable per-member ticket owner. */
    static UUID ownerId(UUID memberId) {
        Objects.requireNonNull(memberId, "memberId");
        // Name-based UUID from a fixed prefix plus the member id: the same member always maps to
        // the same owner, distinct from the member id itself.
        return UUID.nameUUIDFromBytes(("teldavo_cultivation:sect_journey:" + memberId)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Moves the member's ticket to a new center in this level. The old center
     * may be unset, but only with both coordinates unset together.
     */
    static void move(ServerLevel level, UUID memberId, int oldCenterX, int oldCenterZ, int newCenterX, int newCenterZ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(memberId, "memberId");
        UUID ticketOwner = ownerId(memberId);
        validateCenter(newCenterX, newCenterZ);
        boolean oldUnsetX = oldCenterX == UNSET_CHUNK;
        boolean oldUnsetZ = oldCenterZ == UNSET_CHUNK;
        // One unset coordinate without the other is rejected.
        if (oldUnsetX != oldUnsetZ) {
            throw new IllegalArgumentException("Both old chunk coordinates must be unset together");
        }
        if (!oldUnsetX) {
            validateCenter(oldCenterX, oldCenterZ);
        }

        ChunkPos newCenter = new ChunkPos(newCenterX, newCenterZ);
        // Identify the window by dimension and center, not chunk coordinates
        // alone.
        Window desired = new Window(level.m_46472_(), newCenter);
        Window tracked = ACTIVE_WINDOWS.get(ticketOwner);
        // Same dimension and center already tracked: no ticket is added or removed.
        if (desired.equals(tracked)) {
            return;
        }
        // Add the replacement first, then remove the previous window.
        level.m_7726_().m_8387_(SECT_JOURNEY_TICKET, newCenter, TICKET_DISTANCE, ticketOwner);
        if (tracked != null) {
            removeWindowTicket(level, ticketOwner, tracked);
        } else if (!oldUnsetX && (oldCenterX != newCenterX || oldCenterZ != newCenterZ)) {
            // Nothing tracked: release the caller-reported old center instead.
            level.m_7726_().m_8438_(SECT_JOURNEY_TICKET, new ChunkPos(oldCenterX, oldCenterZ), TICKET_DISTANCE, ticketOwner);
        }
        // The map entry changes only after the ticket swap has run.
        ACTIVE_WINDOWS.put(ticketOwner, desired);
    }

    /** Removes the ticket at the claimed center and any differing tracked window. */
    static void release(ServerLevel level, UUID memberId, int centerX, int centerZ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(memberId, "memberId");
        validateCenter(centerX, centerZ);
        UUID ticketOwner = ownerId(memberId);
        // The entry is dropped first; the claimed center is always released, even with nothing
        // tracked.
        Window tracked = ACTIVE_WINDOWS.remove(ticketOwner);
        ChunkPos claimed = new ChunkPos(centerX, centerZ);
        level.m_7726_().m_8438_(SECT_JOURNEY_TICKET, claimed, TICKET_DISTANCE, ticketOwner);
        // A tracked window is removed separately only if it differs from the claim, avoiding a
        // second remove for the same ticket.
        if (tracked != null && (!tracked.dimension().equals(level.m_46472_()) || !tracked.center().equals(claimed))) {
            removeWindowTicket(level, ticketOwner, tracked);
        }
    }

    /** GameTest check that the tracked window matches this level and center. */
    static boolean hasFullWindowForGameTest(ServerLevel level, UUID memberId, int centerX, int centerZ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(memberId, "memberId");
        validateCenter(centerX, centerZ);
        Window tracked = ACTIVE_WINDOWS.get(ownerId(memberId));
        return tracked != null
                && tracked.dimension().equals(level.m_46472_())
                && tracked.center().f_45578_ == centerX
                && tracked.center().f_45579_ == centerZ;
    }

    /** Forgets in-memory bookkeeping at server stop. */
    static void clearAllForServerStop() {
        ACTIVE_WINDOWS.clear();
    }

    private static void validateCenter(int centerX, int centerZ) {
        // Excluding Integer.MIN_VALUE (also UNSET_CHUNK) and Integer.MAX_VALUE keeps center ±1
        // from overflowing: MAX_VALUE + 1 would wrap to MIN_VALUE.
        if (centerX <= Integer.MIN_VALUE || centerX >= Integer.MAX_VALUE
                || centerZ <= Integer.MIN_VALUE || centerZ >= Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Chunk center must leave room for the radius-one ticket window");
        }
    }
}
