/*
 * A two-block-tall marker that opens the sect mining screen and carries the mining marker block
 * entity on its lower half. The lower half is placed first, only when the block above can take the
 * upper half, and the upper half is then written on top with UPPER set to true and the same
 * facing. UPPER decides which half has the block entity and server ticker, which position base()
 * returns and which neighbour each half needs to stay standing. Losing either half removes the
 * other, and pistons cannot move it.
 */
package com.teldavo.cultivation.block.mining;

import com.teldavo.cultivation.cultivation.sect.SectMiningService;
import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SectMiningMarkerBlock extends BaseEntityBlock {
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
	/**
	 * False marks the lower half, which is the only half with a block entity; true marks the upper
	 * half.
	 */
	public static final BooleanProperty UPPER = BooleanProperty.m_61465_("upper");

	public SectMiningMarkerBlock(BlockBehaviour.Properties properties) {
		super(properties);
		m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(UPPER, false));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(FACING, UPPER);
	}

	@Override
	public RenderShape m_7514_(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public PushReaction getPistonPushReaction(BlockState state) {
		// Pistons must not split the two halves.
		return PushReaction.BLOCK;
	}

	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		// The base must sit at least two below the top build limit so the upper half fits; with a
		// limit of 320 the base can be at most 318 and the upper half lands at 319. The block
		// above must also be replaceable in this context. Returning null cancels the placement,
		// and facing is the reverse of the player's horizontal direction so the front faces the
		// player.
		return context.m_8083_().m_123342_() < context.m_43725_().m_151558_() - 1
				&& context.m_43725_().m_8055_(context.m_8083_().m_7494_()).m_60629_(context)
				? m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()) : null;
	}

	@Override
	public void m_6402_(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
		// Flag 3 updates neighbours and sends the change to clients; the upper half reuses the
		// placed state's facing.
		level.m_7731_(position.m_7494_(), state.m_61124_(UPPER, true), 3);
	}

	public static BlockPos base(BlockPos clicked, BlockState state) {
		// Maps either half to the lower one: clicking an upper half at y 65 gives y 64, and a
		// lower half returns its own position.
		return state.m_61143_(UPPER) ? clicked.m_7495_() : clicked;
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
		// A 6-pixel-thick full-height panel centred at 5..11 across the facing axis, so the thin
		// side follows the direction the marker faces.
		return state.m_61143_(FACING).m_122434_() == Direction.Axis.X
				? m_49796_(5, 0, 0, 11, 16, 16) : m_49796_(0, 0, 5, 16, 16, 11);
	}

	@Override
	public boolean m_7357_(BlockState state, BlockGetter level, BlockPos position, PathComputationType type) {
		return false;
	}

	@Override
	public BlockEntity m_142194_(BlockPos position, BlockState state) {
		// Only the lower half gets a block entity, so all marker state lives at the base position.
		return state.m_61143_(UPPER) ? null : new SectMiningMarkerBlockEntity(position, state);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
			Level level, BlockState state, BlockEntityType<T> type) {
		// Clients get no ticker; m_152132_ returns one only when the requested type is the
		// marker's registered type.
		return level.f_46443_ ? null
				: m_152132_(type, ModBlockEntities.SECT_MINING_MARKER.get(),
				(current, position, currentState, marker) ->
						SectMiningMarkerBlockEntity.tick(current, position, currentState, marker));
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos position, Player player,
			InteractionHand hand, BlockHitResult hit) {
		// Only the main hand opens the screen, so one click does not open it twice, and only on
		// the server; base() makes both halves open the same marker.
		if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
			SectMiningService.open(serverPlayer, base(position, state));
		}
		return InteractionResult.m_19078_(level.f_46443_);
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
			LevelAccessor level, BlockPos position, BlockPos neighborPos) {
		// Each half watches the neighbour toward its partner, down for the upper half and up for
		// the lower. If that neighbour is no longer this block, or is this block but claims the
		// same half, this half becomes air. For example, mining the upper half leaves air above
		// the lower half, so the lower half clears itself.
		if (direction == (state.m_61143_(UPPER) ? Direction.DOWN : Direction.UP)
				&& (!neighborState.m_60713_(this) || neighborState.m_61143_(UPPER) == state.m_61143_(UPPER))) {
			return Blocks.f_50016_.m_49966_();
		}
		return super.m_7417_(state, direction, neighborState, level, position, neighborPos);
	}

	@Override
	public void m_5707_(Level level, BlockPos position, BlockState state, Player player) {
		// Breaking the upper half on the server also breaks the lower half below it, dropping
		// items only when the player is not in creative mode.
		if (!level.f_46443_ && state.m_61143_(UPPER)) {
			BlockPos other = position.m_7495_();
			if (level.m_8055_(other).m_60713_(this)) {
				level.m_46961_(other, !player.m_7500_());
			}
		}
		super.m_5707_(level, position, state, player);
	}
}
