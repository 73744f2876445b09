// Stand-in for Minecraft's BlockIgnoreProcessor: a processor that leaves out template blocks of the listed kinds.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;

public class BlockIgnoreProcessor extends StructureProcessor {
    /** The preset ignore processor the mod adds to its placements (the stand-in lists no blocks). */
    public static final BlockIgnoreProcessor f_74046_ = new BlockIgnoreProcessor(List.of());

    private final List<Block> toIgnore;

    public BlockIgnoreProcessor(List<Block> toIgnore) {
        this.toIgnore = List.copyOf(toIgnore);
    }

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        return toIgnore.contains(current.f_74676_().m_60734_()) ? null : current;
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return StructureProcessorType.f_74456_;
    }
}
