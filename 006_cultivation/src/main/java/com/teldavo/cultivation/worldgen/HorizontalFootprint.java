/*
 * Declares one method that derives an int array for a chunk from a template manager and the world
 * seed.
 */
package com.teldavo.cultivation.worldgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public interface HorizontalFootprint {
    int[] horizontalFootprint(StructureTemplateManager templateManager,
                              long worldSeed, ChunkPos chunkPos);
}
