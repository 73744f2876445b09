/*
 * Keeps a 3×3 block of chunks force-loaded around one sect member on a journey, filing every
 * ticket under an owner UUID derived from the member id. move adds the new window before it
 * releases the old one, so chunks shared by both windows stay loaded throughout, and it undoes its
 * own additions if adding fails. release drops a whole window. UNSET_CHUNK in both old coordinates
 * means no window was held yet.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;

final class SectJourneyChunkTickets {
    static final int UNSET_CHUNK = Integer.MIN_VALUE;
    private static final int RADIUS = 1;

    private SectJourneyChunkTickets() {
    }

    static UUID ownerId(UUID memberId) {
        Objects.requireNonNull(memberId, "memberId");
        // A name-based UUID built from a fixed prefix plus the member id, so the same member maps
        // to the same ticket owner on every call.
        return UUID.nameUUIDFromBytes(("teldavo_cultivation:sect_journey:" + memberId)
                .getBytes(StandardCharsets.UTF_8));
    }

    static void move(
            ServerLevel level,
            UUID memberId,
            int oldCenterX,
            int oldCenterZ,
            int newCenterX,
            int newCenterZ
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(memberId, "memberId");
        UUID ticketOwner = ownerId(memberId);
        validateCenter(newCenterX, newCenterZ);
        boolean oldUnsetX = oldCenterX == UNSET_CHUNK;
        boolean oldUnsetZ = oldCenterZ == UNSET_CHUNK;
        // With only one coordinate unset there is no clear previous window, so the call is
        // rejected before any ticket changes.
        if (oldUnsetX != oldUnsetZ) {
            throw new IllegalArgumentException(
                    "Both old chunk coordinates must be unset together"
            );
        }
        if (!oldUnsetX) {
            validateCenter(oldCenterX, oldCenterZ);
        }

        List<ChunkPos> newlyAdded = new ArrayList<>();
        try {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                int chunkX = newCenterX + dx;
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    int chunkZ = newCenterZ + dz;
                    // Old-window chunks already hold this owner's ticket, and skipping them keeps
                    // them out of newlyAdded, so a rollback never drops chunks the old window
                    // still needs; moving from (0,0) to (1,0) adds only the x=2 column.
                    if (!oldUnsetX && insideArea(chunkX, chunkZ, oldCenterX, oldCenterZ)) {
                        continue;
                    }
                    // A true result is treated as a ticket this call created, and only those
                    // tickets are rolled back.
                    if (setForced(level, ticketOwner, chunkX, chunkZ, true)) {
                        newlyAdded.add(new ChunkPos(chunkX, chunkZ));
                    }
                }
            }
        } catch (RuntimeException | Error failure) {
            // Releases only this call's additions and rethrows, leaving the old window untouched.
            for (ChunkPos chunk : newlyAdded) {
                setForced(level, ticketOwner, chunk.f_45578_, chunk.f_45579_, false);
            }
            throw failure;
        }

        if (oldUnsetX) {
            return;
        }

        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            int chunkX = oldCenterX + dx;
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                int chunkZ = oldCenterZ + dz;
                // In the (0,0) to (1,0) example, only the x=-1 column is released here.
                if (!insideArea(chunkX, chunkZ, newCenterX, newCenterZ)) {
                    setForced(level, ticketOwner, chunkX, chunkZ, false);
                }
            }
        }
    }

    static void release(ServerLevel level, UUID memberId, int centerX, int centerZ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(memberId, "memberId");
        validateCenter(centerX, centerZ);
        setAreaForced(level, ownerId(memberId), centerX, centerZ, false);
    }

    static boolean hasFullWindowForGameTest(
            ServerLevel level,
            UUID memberId,
            int centerX,
            int centerZ
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(memberId, "memberId");
        validateCenter(centerX, centerZ);
        UUID ticketOwner = ownerId(memberId);
        List<ChunkPos> missing = new ArrayList<>();
        try {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    int chunkX = centerX + dx;
                    int chunkZ = centerZ + dz;
                    if (setForced(level, ticketOwner, chunkX, chunkZ, true)) {
                        missing.add(new ChunkPos(chunkX, chunkZ));
                    }
                }
            }
            return missing.isEmpty();
        } finally {
            // Removes every ticket the check itself added, even when an add throws, so the ticket
            // state is left as it was found.
            for (ChunkPos chunk : missing) {
                setForced(level, ticketOwner, chunk.f_45578_, chunk.f_45579_, false);
            }
        }
    }

    private static void setAreaForced(
            ServerLevel level,
            UUID memberId,
            int centerX,
            int centerZ,
            boolean forced
    ) {
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            int chunkX = centerX + dx;
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                setForced(level, memberId, chunkX, centerZ + dz, forced);
            }
        }
    }

    private static boolean setForced(
            ServerLevel level,
            UUID memberId,
            int chunkX,
            int chunkZ,
            boolean forced
    ) {
        return ForgeChunkManager.forceChunk(
                level,
                "teldavo_cultivation",
                memberId,
                chunkX,
                chunkZ,
                forced,
                true
        );
    }

    private static boolean insideArea(int chunkX, int chunkZ, int centerX, int centerZ) {
        // Widening to long keeps the difference from overflowing near the int limits.
        return Math.abs((long) chunkX - centerX) <= RADIUS
                && Math.abs((long) chunkZ - centerZ) <= RADIUS;
    }

    private static void validateCenter(int centerX, int centerZ) {
        // Rejecting Integer.MIN_VALUE and MAX_VALUE keeps center ± 1 in range and ensures a real
        // center never equals UNSET_CHUNK.
        if (centerX <= Integer.MIN_VALUE || centerX >= Integer.MAX_VALUE
                || centerZ <= Integer.MIN_VALUE || centerZ >= Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Chunk center must leave room for the radius-one ticket window"
            );
        }
    }
}
