/*
 * Defines a gate frame as offsets from its core block, plus the world checks and writes that use
 * it. at() maps an offset into the world, with x along a direction derived from the facing, z
 * along the facing and y up. complete() checks an existing frame and a clear opening, while
 * canBuild() checks for an open volume with support underneath before build() writes the frame and
 * core. Every check starts from resident(), which bounds the core's height and asks ChunkResidency
 * about a halo of 7 around it.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class RealmGateShape {
    public record Cell(int x, int y, int z) {}

    /**
     * Built once when the class loads; List.copyOf gives an unmodifiable list in the set's
     * insertion order.
     */
    public static final List<Cell> FRAME = frame();

    // Frame cells relative to the core: x along the gate, y up, z along the facing.
    private static List<Cell> frame() {
        Set<Cell> cells = new LinkedHashSet<>();
        // Base slab 9 wide and 3 deep, skipping (0,0,0), which is the core's own cell; that leaves
        // 26 cells.
        for (int x = -4; x <= 4; x++) for (int z = -1; z <= 1; z++) {
            if (x != 0 || z != 0) cells.add(new Cell(x, 0, z));
        }
        for (int y = 1; y <= 5; y++) for (int x : new int[]{-3, 3}) cells.add(new Cell(x, y, 0));
        for (int x : new int[]{-4, 4}) {
            cells.add(new Cell(x, 1, 0));
            cells.add(new Cell(x, 5, 0));
        }
        // The arch steps inward: x ±2 and ±3 at y 6, then -2..2 at y 7, then -1..1 at y 8, for 52
        // frame cells in all.
        for (int x = -3; x <= 3; x++) if (Math.abs(x) >= 2) cells.add(new Cell(x, 6, 0));
        for (int x = -2; x <= 2; x++) cells.add(new Cell(x, 7, 0));
        for (int x = -1; x <= 1; x++) cells.add(new Cell(x, 8, 0));
        return List.copyOf(cells);
    }

    public static BlockPos at(BlockPos pos, Direction facing, int x, int y, int z) {
        return pos.m_5484_(facing.m_122427_(), x).m_5484_(facing, z).m_6630_(y);
    }

    public static boolean resident(ServerLevel level, BlockPos pos) {
        // The frame reaches 8 above the core and canBuild reads the row beneath it, so y must
        // leave room above and one row below.
        return pos.m_123342_() >= level.m_141937_() + 1
                && pos.m_123342_() + 8 < level.m_151558_()
                && ChunkResidency.isHaloResident(level, pos, 7);
    }

    public static boolean complete(ServerLevel level, BlockPos pos, Direction facing) {
        if (!resident(level, pos)) return false;
        for (Cell cell : FRAME) {
            if (!level.m_8055_(at(pos, facing, cell.x, cell.y, cell.z))
                    .m_60713_(RealmGateContent.FRAME.get())) return false;
        }
        // The opening is x -2..2, y 1..5 in the frame plane, bounded by the posts at x ±3.
        for (int x = -2; x <= 2; x++) for (int y = 1; y <= 5; y++) {
            if (!RealmGateRegion.clearPassage(level.m_8055_(at(pos, facing, x, y, 0)))) return false;
        }
        return true;
    }

    public static AABB opening(BlockPos pos, Direction facing) {
        // The union of the unit boxes at (-2,1) and (2,6) spans 5 blocks wide and 6 tall, then is
        // adjusted by 0.32 along whichever horizontal axis the facing lies on.
        return new AABB(at(pos, facing, -2, 1, 0))
                .m_82367_(new AABB(at(pos, facing, 2, 6, 0)))
                .m_165897_(facing.m_122434_() == Direction.Axis.X ? 0.32 : 0.0,
                        0.0, facing.m_122434_() == Direction.Axis.Z ? 0.32 : 0.0);
    }

    public static boolean canBuild(ServerLevel level, BlockPos pos, Direction facing) {
        if (!openVolume(level, pos, facing)) {
            return false;
        }
        // Each of the 27 cells under the base must pass the upward-face test, or the build is
        // refused.
        for (int x = -4; x <= 4; x++) for (int z = -1; z <= 1; z++) {
            if (!level.m_8055_(at(pos, facing, x, -1, z))
                    .m_60783_(level, at(pos, facing, x, -1, z), Direction.UP)) return false;
        }
        return true;
    }

    public static boolean openVolume(ServerLevel level, BlockPos pos, Direction facing) {
        if (!resident(level, pos) || !level.m_6857_().m_61937_(pos)) return false;
        // Checks 9 x 9 x 5 = 405 cells, one deeper on each side in z than the frame; each must be
        // inside the world border, hold no block entity, pass the state test and have an empty
        // fluid state.
        for (int x = -4; x <= 4; x++) for (int z = -2; z <= 2; z++) for (int y = 0; y <= 8; y++) {
            BlockPos check = at(pos, facing, x, y, z);
            BlockState state = level.m_8055_(check);
            if (!level.m_6857_().m_61937_(check) || level.m_7702_(check) != null
                    || !state.m_247087_() || !state.m_60819_().m_76178_()) return false;
        }
        return true;
    }

    public static RealmGateCore build(ServerLevel level, BlockPos pos, Direction facing, boolean generated) {
        // The frame is written before the core, and every block carries the generated flag.
        for (Cell cell : FRAME) {
            level.m_7731_(at(pos, facing, cell.x, cell.y, cell.z),
                    RealmGateContent.FRAME.get().m_49966_()
                            .m_61124_(RealmGateBlock.GENERATED, generated), 3);
        }
        level.m_7731_(pos, RealmGateContent.CORE.get().m_49966_()
                .m_61124_(RealmGateBlock.FACING, facing)
                .m_61124_(RealmGateBlock.GENERATED, generated), 3);
        // The cast expects the block entity at the core position to be a RealmGateCore once the
        // core block is set.
        return (RealmGateCore) level.m_7702_(pos);
    }

    private RealmGateShape() {}
}
