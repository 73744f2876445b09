/*
 * A placed flame block whose lifetime and contact effects are handled by `MaidSpellTerrain`; the
 * block only schedules itself every 20 ticks until `maintainFlame` returns true, forwards living
 * entities that touch it, and tells the terrain to forget the position when the block is replaced
 * by another type.
 */
package com.teldavo.cultivation.maidspell;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class MaidSpellFlameBlock extends Block {
    public MaidSpellFlameBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Client copies do not schedule, so all upkeep runs on the server.
     */
    @Override public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) { if (!level.f_46443_) level.m_186460_(pos, this, 20); }
    @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { if (!MaidSpellTerrain.maintainFlame(level, pos)) level.m_186460_(pos, this, 20); }
    @Override public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) { if (level instanceof ServerLevel serverLevel && entity instanceof LivingEntity living) MaidSpellTerrain.touchFlame(serverLevel, pos, living); }
    /**
     * A state change within the same block type keeps the terrain's record.
     */
    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) { if (state.m_60734_() != next.m_60734_() && level instanceof ServerLevel serverLevel) MaidSpellTerrain.forgetFlame(serverLevel, pos); super.m_6810_(state, level, pos, next, moving); }
}
