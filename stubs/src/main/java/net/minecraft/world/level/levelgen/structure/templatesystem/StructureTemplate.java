// Stand-in for Minecraft's StructureTemplate: only the static position transforms (mirror, then rotate about a pivot).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    /** calculateRelativePosition: a block offset mirrored, then rotated about the pivot. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        }
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            default -> new BlockPos(x, y, z);
        };
    }

    /**
     * transform: a point mirrored, then rotated about the pivot. A flipped axis adds the block width 1,
     * so a point inside block b lands inside the block that b maps to.
     */
    public static Vec3 m_74578_(Vec3 point, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = point.f_82479_;
        double y = point.f_82480_;
        double z = point.f_82481_;
        if (mirror == Mirror.LEFT_RIGHT) {
            z = 1.0D - z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = 1.0D - x;
        }
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, y, pz + pz + 1 - z);
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, y, px + pz + 1 - x);
            default -> new Vec3(x, y, z);
        };
    }
}
