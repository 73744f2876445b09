/*
 * A furnace block that creates SectSmelterBlockEntity, ticks it only on the server through that
 * entity's own tick, and opens its menu when used. All other furnace behaviour comes from
 * FurnaceBlock.
 */
package com.teldavo.cultivation.block.mining;

import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class SectSmelterBlock extends FurnaceBlock {
	public SectSmelterBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity m_142194_(BlockPos position, BlockState state) {
		return new SectSmelterBlockEntity(position, state);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
			BlockEntityType<T> type) {
		// The server ticker goes through SectSmelterBlockEntity.tick, so the ownership check runs
		// before each furnace step.
		return level.f_46443_ ? null
				: m_152132_(type, ModBlockEntities.SECT_SMELTER.get(),
				(current, position, currentState, smelter) ->
						SectSmelterBlockEntity.tick(current, position, currentState, smelter));
	}

	@Override
	protected void m_7137_(Level level, BlockPos position, Player player) {
		// The menu opens only when the block entity at this position is a smelter; otherwise
		// nothing happens.
		BlockEntity blockEntity = level.m_7702_(position);
		if (blockEntity instanceof SectSmelterBlockEntity smelter) {
			player.m_5893_(smelter);
		}
	}
}
