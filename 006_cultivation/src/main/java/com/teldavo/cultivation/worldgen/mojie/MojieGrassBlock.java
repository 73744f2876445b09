/*
 * Two wither grass blocks that may only stand on soil accepted by MojieTreeFeature.soil; the short
 * one can be grown into the two-block tall one when the position above passes the level check.
 */
package com.teldavo.cultivation.worldgen.mojie;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class MojieGrassBlock extends TallGrassBlock {
    public MojieGrassBlock() { super(BlockBehaviour.Properties.m_60926_(Blocks.f_50034_)); }
    @Override protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) { return MojieTreeFeature.soil(state); }
    /**
     * Reports growable only when the block above passes m_46859_ and m_60710_ accepts the tall
     * grass default state at this position.
     */
    @Override public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) { return level.m_46859_(pos.m_7494_()) && MojieContent.TALL_GRASS.get().m_49966_().m_60710_(level, pos); }
    /**
     * Rechecks the space above, then places both halves of the tall grass with update flag 3.
     */
    @Override public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) { if (level.m_46859_(pos.m_7494_())) DoublePlantBlock.m_153173_(level, MojieContent.TALL_GRASS.get().m_49966_(), pos, 3); }

    public static final class Tall extends DoublePlantBlock {
        public Tall() { super(BlockBehaviour.Properties.m_60926_(Blocks.f_50359_)); }
        @Override protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) { return MojieTreeFeature.soil(state); }
    }
}
