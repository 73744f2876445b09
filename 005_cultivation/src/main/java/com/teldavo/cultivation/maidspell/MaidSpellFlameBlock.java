/*
 * A spell flame block whose life is run by MaidSpellTerrain: once placed on the server it checks
 * in every 20 ticks until maintainFlame reports it done, passes living entities inside it to
 * touchFlame, and asks the terrain to forget it when it is replaced.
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

	@Override
	public void m_6807_(BlockState state, Level level, BlockPos pos,
			BlockState oldState, boolean moving) {
		// Only the server schedules, so clients never run the maintenance loop.
		if (!level.f_46443_) level.m_186460_(pos, this, 20);
	}

	@Override
	public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// A true result ends the loop, since no new tick is scheduled.
		if (!MaidSpellTerrain.maintainFlame(level, pos)) level.m_186460_(pos, this, 20);
	}

	@Override
	public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
		if (level instanceof ServerLevel server && entity instanceof LivingEntity living) {
			MaidSpellTerrain.touchFlame(server, pos, living);
		}
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
		// Only a change of block counts; a state change within the same block keeps the flame on
		// record.
		if (state.m_60734_() != next.m_60734_() && level instanceof ServerLevel server) {
			MaidSpellTerrain.forgetFlame(server, pos);
		}
		super.m_6810_(state, level, pos, next, moving);
	}
}
