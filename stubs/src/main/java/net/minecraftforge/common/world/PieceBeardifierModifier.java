// Stand-in for Forge's PieceBeardifierModifier: a structure piece that chooses its own terrain-shaping box and kind.
package net.minecraftforge.common.world;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;

public interface PieceBeardifierModifier {
    BoundingBox getBeardifierBox();

    TerrainAdjustment getTerrainAdjustment();
}
