/*
 * A small bush that sits only on a fixed set of ground blocks. On random display ticks it now and
 * then emits a wood-qi ambient particle near its centre. Its outline is a centred box 0.6 wide and
 * 0.6 tall.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * 草药方块。
 */
public class HerbBlock extends BushBlock {
    /**
     * Spans 0.2 to 0.8 on both horizontal axes and 0 to 0.6 vertically.
     */
    private static final VoxelShape SHAPE = Shapes.m_83048_(0.2, 0.0, 0.2, 0.8, 0.6, 0.8);

    public HerbBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                                        @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected boolean m_6266_(BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        // Only these eight ground blocks count as valid ground for the inherited bush logic;
        // anything else below the herb fails this check.
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_50546_)
                || state.m_60713_(Blocks.f_50195_) || state.m_60713_(Blocks.f_152549_)
                || state.m_60713_(Blocks.f_152544_)
                || state.m_60713_(Blocks.f_220864_);
    }

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                           @NotNull RandomSource random) {
        // 低频率环境灵气粒子：每次约 5% 概率生成。
        if (random.m_188503_(20) != 0) return;
        // Scatters within ±0.4 of the block centre horizontally and 0.4 to 0.8 above the base; a
        // random value of 0.75 gives x = pos.x + 0.5 + 0.2.
        double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.8;
        double y = pos.m_123342_() + 0.4 + random.m_188500_() * 0.4;
        double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.8;
        // Velocity is 0.02 straight up, with no horizontal drift.
        level.m_7106_((ParticleOptions) ModParticles.AMBIENT_QI_WOOD.get(), x, y, z, 0.0, 0.02, 0.0);
    }
}
