/*
 * Converts positions in the floating sect template into world space for one placed site, and holds
 * fixed template-local positions for the core, flags, field blocks and cushions. The world methods
 * rotate a local point about PIVOT by the site's Rotation, with no mirroring, then add the site's
 * packed Origin.
 */
package com.teldavo.cultivation.worldgen.floating;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

/**
 * Pivot-local coordinates of the floating sect template.
 */
public final class FloatingSectLayout {
    /**
     * The same pivot is used by the piece's placement settings, so these conversions match where
     * the template's blocks land.
     */
    public static final BlockPos PIVOT = new BlockPos(52, 0, 44);
    public static final BlockPos CORE = new BlockPos(45, 45, 49);
    public static final int ARRAY_RADIUS = 59;
    public static final int POPULATION_LIMIT = 24;
    public static final List<BlockPos> FLAGS = List.of(new BlockPos(44, 45, 49), new BlockPos(46, 45, 49));
    public static final List<BlockPos> FIELDS = List.of(
            new BlockPos(34, 47, 9), new BlockPos(35, 47, 9), new BlockPos(36, 47, 9), new BlockPos(37, 47, 9),
            new BlockPos(34, 47, 10), new BlockPos(35, 47, 10), new BlockPos(36, 47, 10), new BlockPos(37, 47, 10),
            new BlockPos(34, 47, 11), new BlockPos(35, 47, 11), new BlockPos(36, 47, 11), new BlockPos(37, 47, 11));
    public static final List<BlockPos> CUSHIONS = List.of(
            new BlockPos(45, 39, 45), new BlockPos(41, 39, 49), new BlockPos(49, 39, 49), new BlockPos(45, 39, 53),
            new BlockPos(74, 47, 26), new BlockPos(17, 49, 51), new BlockPos(17, 49, 53), new BlockPos(17, 49, 55),
            new BlockPos(17, 49, 57), new BlockPos(18, 49, 59), new BlockPos(20, 49, 59), new BlockPos(22, 49, 59),
            new BlockPos(24, 49, 59), new BlockPos(35, 52, 29), new BlockPos(35, 52, 30), new BlockPos(35, 52, 31),
            new BlockPos(31, 60, 30));

    private FloatingSectLayout() {
    }

    /**
     * site must carry Rotation as a Rotation constant name, or Rotation.valueOf throws, and Origin
     * as a packed BlockPos long.
     */
    public static BlockPos world(CompoundTag site, BlockPos local) {
        return StructureTemplate.m_74593_(local, Mirror.NONE,
                Rotation.valueOf(site.m_128461_("Rotation")), PIVOT).m_121955_(BlockPos.m_122022_(site.m_128454_("Origin")));
    }

    /**
     * Same conversion as above for a point with fractional coordinates.
     */
    public static Vec3 world(CompoundTag site, Vec3 local) {
        return StructureTemplate.m_74578_(local, Mirror.NONE,
                        Rotation.valueOf(site.m_128461_("Rotation")), PIVOT)
                .m_82549_(Vec3.m_82528_(BlockPos.m_122022_(site.m_128454_("Origin"))));
    }

    /**
     * Shifts a coordinate by (+92, -57, +63); for example, source(-47, 102, -14) gives (45, 45,
     * 49), the CORE position.
     */
    public static BlockPos source(int x, int y, int z) {
        return new BlockPos(x + 92, y - 57, z + 63);
    }

}
