/*
 * Maps an owner UUID to a slot in a square grid of cells and turns slots into block coordinates
 * centred on the origin. preferredSlot hashes the UUID, resolveSlot probes forward from that slot
 * past occupied ones, and centerOf converts the chosen slot to x and z.
 */
package com.teldavo.cultivation.cultivation.trial;

import java.util.UUID;
import java.util.function.IntPredicate;

/**
 * Deterministic allocator for inner-world land cells. Neighbouring cell
 * centres are exactly 100,000 blocks apart.
 */
public final class InnerWorldCellAllocator {
    public static final int CELL_SPACING = 100_000;
    /** Radius 299 gives 599*599 = 358,801 slots. */
    public static final int GRID_WIDTH = 599;
    public static final int CELL_COUNT = GRID_WIDTH * GRID_WIDTH;

    /**
     * Equals 299, the offset that puts slot 179,400 (column 299, row 299) at centre 0, 0.
     */
    private static final int GRID_HALF = GRID_WIDTH / 2;

    private InnerWorldCellAllocator() {
    }

    public static int preferredSlot(final UUID ownerId) {
        if (ownerId == null) {
            throw new IllegalArgumentException("ownerId");
        }
        final long mixedMost = mix64(ownerId.getMostSignificantBits());
        final long mixedLeast = mix64(ownerId.getLeastSignificantBits());
        final long raw = mixedMost ^ Long.rotateLeft(mixedLeast, 23);
        // floorMod keeps the result in 0 to CELL_COUNT - 1 even when raw is negative.
        return Math.floorMod(raw, CELL_COUNT);
    }

    public static int resolveSlot(final UUID ownerId, final IntPredicate occupied) {
        if (occupied == null) {
            throw new IllegalArgumentException("occupied");
        }
        final int start = preferredSlot(ownerId);
        for (int offset = 0; offset < CELL_COUNT; ++offset) {
            // Linear probe that wraps past the last slot back to 0. Because start plus offset
            // stays below twice CELL_COUNT, the sum cannot overflow.
            final int candidate = (start + offset) % CELL_COUNT;
            if (!occupied.test(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Inner-world cell grid is full");
    }

    public static CellCenter centerOf(final int slot) {
        if (slot < 0 || slot >= CELL_COUNT) {
            throw new IllegalArgumentException("Invalid inner-world cell slot: " + slot);
        }
        // Slot 0 gives column 0 and row 0, so its centre is -29,900,000, -29,900,000.
        final int x = slot % GRID_WIDTH;
        final int z = slot / GRID_WIDTH;
        return new CellCenter((x - GRID_HALF) * CELL_SPACING, (z - GRID_HALF) * CELL_SPACING);
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    public record CellCenter(int x, int z) {
    }
}
