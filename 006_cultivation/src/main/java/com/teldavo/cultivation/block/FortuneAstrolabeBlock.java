/*
 * Makes a two-block-tall block whose lower half holds a Pedestal block entity and whose upper half
 * is a companion state of the same block. Placement checks for room above, and the placed callback
 * then writes the upper half. Neighbor updates remove either half once its partner is gone, so the
 * pair stays together. Using either half opens a FortuneAstrolabeMenu bound to the lower position.
 * Outline shapes are precomputed for each half in four quarter turns and chosen from FACING.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.inventory.FortuneAstrolabeMenu;
import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class FortuneAstrolabeBlock extends Block implements EntityBlock {
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    private static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Box coordinates sit on a 0 to 16 grid per block; the last lower box reaches 16, so the lower
     * outline meets the UPPER boxes above it.
     */
    private static final VoxelShape[] LOWER = shapes(new double[][] {
            {1.45, 0.0, 1.84, 4.55, 3.60, 5.65}, {11.45, 0.0, 1.84, 14.55, 3.60, 5.65},
            {1.45, 0.0, 10.64, 4.55, 3.60, 14.45}, {11.45, 0.0, 10.64, 14.55, 3.60, 14.45},
            {0.30, 2.70, 2.80, 15.70, 5.50, 15.20}, {3.40, 5.50, 4.00, 14.00, 7.00, 12.70}, {5.00, 7.00, 5.30, 12.00, 8.60, 11.20},
            {5.53, 5.65, 0.10, 10.47, 9.25, 4.60}, {7.25, 2.65, 13.20, 8.75, 3.50, 15.85},
            {4.00, 8.60, 7.00, 13.30, 10.60, 9.50}, {1.45, 10.60, 7.00, 14.55, 16.00, 9.50}});
    private static final VoxelShape[] UPPER = shapes(new double[][] {
            {1.60, 0.0, 7.00, 14.40, 2.10, 9.50}, {3.20, 2.10, 7.00, 14.00, 4.10, 9.50}, {5.00, 4.10, 7.00, 12.30, 5.40, 9.50}});

    /** Builds the shape for each of the four horizontal turns, rotating every box a quarter turn per step. */
    private static VoxelShape[] shapes(double[][] boxes) {
        // Each turn starts again from the source box and applies the step turn times, so entry 2
        // is two steps from the source, not one step from entry 1.
        VoxelShape[] result = new VoxelShape[4];
        for (int turn = 0; turn < 4; turn++) {
            VoxelShape shape = Shapes.m_83040_();
            for (double[] box : boxes) {
                double minX = box[0];
                double minZ = box[2];
                double maxX = box[3];
                double maxZ = box[5];
                for (int i = 0; i < turn; i++) {
                    // One step maps a point (x, z) to (16 - z, x), which swaps min and max roles:
                    // for the first lower box, x 1.45..4.55 and z 1.84..5.65 become x 10.35..14.16
                    // and z 1.45..4.55. The height values box[1] and box[4] are never changed.
                    double newMinX = 16.0 - maxZ;
                    double newMaxX = 16.0 - minZ;
                    minZ = minX;
                    maxZ = maxX;
                    minX = newMinX;
                    maxX = newMaxX;
                }
                shape = Shapes.m_83110_(shape, m_49796_(minX, box[1], minZ, maxX, box[4], maxZ));
            }
            result[turn] = shape;
        }
        return result;
    }

    public FortuneAstrolabeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(HALF, DoubleBlockHalf.LOWER).m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(HALF, FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Adding 2 before the modulo keeps the index in 0 to 3, a valid slot in either four-entry
        // array, and sets which stored turn matches each facing.
        int turn = ((state.m_61143_(FACING).m_122416_() + 2) % 4);
        return (state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? LOWER : UPPER)[turn];
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos pos = ctx.m_8083_();
        // Placement is allowed only when the position's coordinate is below the level's limit
        // minus one and the block above is replaceable in this context. Returning null refuses
        // placement, so a lower half is never placed without room for its upper half.
        return pos.m_123342_() < ctx.m_43725_().m_151558_() - 1 && ctx.m_43725_().m_8055_(pos.m_7494_()).m_60629_(ctx)
                ? m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_()) : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity owner, ItemStack stack) {
        // Runs after the lower half is placed and writes the upper half one block higher with the
        // same FACING, using flag 3.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState adjacent, LevelAccessor level, BlockPos pos,
            BlockPos neighbor) {
        boolean lower = state.m_61143_(HALF) == DoubleBlockHalf.LOWER;
        // Only an update from the partner's side counts: up for the lower half, down for the
        // upper. If that neighbor is another block, or is this block with the same half, this half
        // becomes the default state of Blocks.f_50016_, so breaking one half takes the other with
        // it.
        if (dir == (lower ? Direction.UP : Direction.DOWN)
                && (!adjacent.m_60713_(this) || adjacent.m_61143_(HALF) == state.m_61143_(HALF))) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, dir, adjacent, level, pos, neighbor);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // On the server, when the player's m_7500_ check holds and the upper half is broken, the
        // lower half is cleared directly with flag 35 rather than through the neighbor update.
        if (!level.f_46443_ && player.m_7500_() && state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
            BlockState base = level.m_8055_(pos.m_7495_());
            if (base.m_60713_(this) && base.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
                level.m_7731_(pos.m_7495_(), Blocks.f_50016_.m_49966_(), 35);
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half gets the Pedestal, which is why interaction and rendering both
        // resolve to the lower position.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? new Pedestal(pos, state) : null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            BlockPos base = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
            if (level.m_7702_(base) instanceof Pedestal) {
                // The same base position goes to the menu and travels with the screen opening, so
                // both sides refer to the lower block.
                NetworkHooks.openScreen(serverPlayer,
                        new SimpleMenuProvider((id, inventory, p) -> new FortuneAstrolabeMenu(id, inventory, base),
                                m_49954_()),
                        base);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public static final class Pedestal extends BlockEntity {
        public Pedestal(BlockPos pos, BlockState state) {
            super(ModBlockEntities.FORTUNE_ASTROLABE.get(), pos, state);
        }

        @Override
        public AABB getRenderBoundingBox() {
            // The box starts as the pedestal's own block and is adjusted by 1, 0, 1 and then 0, 2,
            // 0, so its bounds reach beyond the single lower block that holds the entity.
            return new AABB(f_58858_).m_82377_(1.0, 0.0, 1.0).m_82363_(0.0, 2.0, 0.0);
        }
    }
}
