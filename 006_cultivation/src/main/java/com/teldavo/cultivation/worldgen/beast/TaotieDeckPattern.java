/*
 * Looks up deck blocks by position in two fixed patterns, a plain one and one with pier columns.
 * at and plain both call motif. motif maps x to a column within an 18-block bay and the depth
 * across the deck to a pattern row. It then reads that row's digit for the layer and uses it as a
 * palette index. pierPhase marks the pier columns for at, and firingX probes candidate columns
 * through at for a clear corridor.
 */
package com.teldavo.cultivation.worldgen.beast;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Deck block patterns along the bay, with and without pier columns. */
final class TaotieDeckPattern {
    private static final BlockState[] PLAIN_PALETTE = {Blocks.f_50222_.m_49966_(),
            Blocks.f_50225_.m_49966_(), Blocks.f_50223_.m_49966_(),
            Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.DOUBLE),
            Blocks.f_50224_.m_49966_(), Blocks.f_50016_.m_49966_(),
            Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM)};
    /**
     * Ten rows per layer for three layers, y 0 to 2; each digit indexes PLAIN_PALETTE.
     */
    private static final String[] PLAIN = {
            "00300000000000000000", "00000020000000000000",
            "00000200000002000000", "11111111111111111111",
            "11111111111111111111", "11111111111111111111",
            "11111111111111111111", "02000020000000200000",
            "00200002000002000000", "00000000000400000000",
            "00600600600600600600", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "00600600600600600622",
            "36566566566566566563", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555",
            "36566566566566566563"
    };
    private static final BlockState[] PIER_PALETTE = {Blocks.f_50222_.m_49966_(),
            Blocks.f_50225_.m_49966_(), Blocks.f_50224_.m_49966_(),
            Blocks.f_50223_.m_49966_(),
            Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.DOUBLE),
            Blocks.f_50016_.m_49966_(),
            Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM),
            Blocks.f_50681_.m_49966_()};
    /**
     * Thirteen rows per layer for three layers; each digit indexes PIER_PALETTE.
     */
    private static final String[] PIER = {
            "00000000000000000000", "00000000000000000000",
            "00000000000003000000", "11111111111111111111",
            "11111111111111111111", "11111111111111111111",
            "11111111111111111111", "00000000000000000000",
            "00000000000000000000", "00000000000200000000",
            "55555555000055555555", "55555555000055555555",
            "55555555000055555555", "00600600600600600600",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "00600600755600600633", "55555555055455555555",
            "55555555455455555555", "55555555444455555555",
            "46566566566566566564", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "55555555555555555555",
            "55555555555555555555", "46566566555566566564",
            "55555555655655555555", "55555555555555555555",
            "55555555555555555555"
    };

    /** Picks a column near the desired one whose corridor holds only air or bottom slabs. */
    static int firingX(TaotieRegion.Patch patch, int desired) {
        // Nearest multiple of 3: desired 10 gives round(3.33) × 3 = 9.
        int nearest = 3 * Math.round(desired / 3.0F);
        // Offsets try nearest first, alternating sides; candidates beyond |x| 64 or more than 10
        // from desired are skipped.
        for (int offset : new int[] {0, -3, 3, -6, 6, -9, 9}) {
            int candidate = nearest + offset;
            if (Math.abs(candidate) > 64 || Math.abs(candidate - desired) > 10) continue;
            // Both columns must share the same wallZ; then the six rows from wallZ - 20 to wallZ -
            // 15 are probed at y 1 in both columns, which motif turns into depths 20 down to 15.
            boolean clear = patch.wallZ(candidate) == patch.wallZ(candidate - 1);
            for (int z = patch.wallZ(candidate) - 20; z <= patch.wallZ(candidate) - 15; z++) {
                for (int column : new int[] {candidate, candidate - 1}) {
                    // A null state or a bottom slab of this type leaves the corridor clear.
                    BlockState state = at(patch, column, 1, z - patch.wallZ(column));
                    if (state != null && !state.m_60795_()
                            && !(state.m_60713_(Blocks.f_50411_)
                                    && state.m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM)) {
                        clear = false;
                    }
                }
            }
            if (clear) return candidate;
        }
        // With no clear candidate, the plain nearest multiple is returned.
        return nearest;
    }

    // First x of each four-column pier.
    static final int[] PIER_ANCHORS = {-234, -162, -81, -60, -36, -12,
            12, 36, 60, 78, 159, 231};

    /**
     * Returns 8 to 11 across the four columns of a pier and -1 elsewhere; x = 14 gives 10 from
     * anchor 12, and motif uses the value as a string index.
     */
    static int pierPhase(int x) {
        for (int anchor : PIER_ANCHORS) {
            if (x >= anchor && x < anchor + 4) return 8 + x - anchor;
        }
        return -1;
    }

    static BlockState at(TaotieRegion.Patch patch, int x, int y, int alongBay) {
        return motif(x, pierPhase(x), y, alongBay);
    }

    /** Deck motif without any pier column. */
    static BlockState plain(int x, int y, int alongBay) {
        return motif(x, -1, y, alongBay);
    }

    private static BlockState motif(int x, int pierColumn, int y, int alongBay) {
        if (y < -3 || y > 2) return null;
        // phase works out to floorMod(x + 1, 18) + 1, running 1 to 18 across each bay: x = 0 gives
        // 2, x = 16 gives 18, and x = 17 wraps to 1.
        int bay = Math.floorDiv(x + 1, 18) * 18 - 1;
        int phase = x - bay + 1;
        boolean pier = pierColumn >= 0;
        int depth = -alongBay;
        if (depth < -16) return null;
        // Map the depth across the deck to a pattern row.
        int row;
        // Depth 16 and above gives depth - 7 (16 gives 9), -16 gives 0, -15 to -12 give 1, -11 to
        // -7 give 2, -6 to 6 cycle through rows 3 to 6 every four blocks, 7 to 11 give 7, and 12
        // to 15 give 8.
        if (depth >= 16) {
            row = depth - 7;
        } else if (depth == -16) {
            row = 0;
        } else if (depth < -6) {
            row = depth < -11 ? 1 : 2;
        } else if (depth > 6) {
            row = depth > 11 ? 8 : 7;
        } else {
            row = 3 + Math.floorMod(depth + 6, 4);
        }
        int rows = pier ? 13 : 10;
        // Plain patterns end at row 9 (depth 16) and pier patterns at row 12 (depth 19); anything
        // further returns null.
        if (row < 0 || row >= rows) return null;
        // Pier rows from 9 on read at the pier column index 8–11 instead of the bay phase.
        if (pier && row >= 9) phase = pierColumn;
        // Below the deck only pier rows 10–12 return a block: row 10 reaches down to y -3, row 11
        // to y -2 and row 12 only to y -1; every other case is null.
        if (y < 0) {
            // Supports below the pier, stepping down with distance.
            if (pier && row >= 10 && phase >= 8 && phase <= 11
                    && y >= -3 && row - 10 <= y + 3) {
                return Blocks.f_50222_.m_49966_();
            }
            return null;
        }
        if (y > 2) return null;
        // y × rows + row selects the layer's string for that row, and the character at phase is
        // the palette digit; plain y 1, row 3 reads string 13.
        return (pier ? PIER_PALETTE : PLAIN_PALETTE)[(pier ? PIER : PLAIN)[y * rows + row]
                .charAt(phase) - '0'];
    }

}
