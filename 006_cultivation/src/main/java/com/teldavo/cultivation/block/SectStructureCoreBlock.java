/*
 * Defines the sect construction bench: a horizontally facing block with a block entity, whose
 * outline is a bench assembled from boxes and precomputed for each of the four facings. Using it
 * asks SectConstructionService to open the construction screen for that position. Removing it
 * cancels any construction held by the block entity before that entity goes away. Rotation and
 * mirroring only change the facing.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.sect.SectConstructionService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SectStructureCoreBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public SectStructureCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override public BlockState m_5573_(BlockPlaceContext context) {
        // Faces opposite the placer's horizontal look direction.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that maps the current facing to its mirrored one,
        // then handled by the rotate override.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    public void m_5871_(ItemStack stack, BlockGetter level, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        tooltipComponents.add(Component.m_237115_("sect_construction.tooltip_use"));
    }

    /**
     * Built once when the class loads; indices 0 to 3 hold the north, east, south and west shapes
     * as picked by the shape lookup below.
     */
    private static final VoxelShape[] SHAPES = benchShapes();

    // Builds the bench shape for each horizontal facing by rotating the boxes a quarter turn at a time.
    private static VoxelShape[] benchShapes() {
        // Boxes for the unrotated bench, in sixteenths of a block as Block.box takes them; the
        // first four are columns from the floor to height 11.
        double[][] boxes = {
                {1.7, 0, 1.7, 5.3, 11, 5.3}, {10.7, 0, 1.7, 14.3, 11, 5.3},
                {1.7, 0, 10.7, 5.3, 11, 14.3}, {10.7, 0, 10.7, 14.3, 11, 14.3},
                {2, 3, 2, 14, 4, 14}, {2, 8.5, 2, 14, 11, 3}, {2, 8.5, 13, 14, 11, 14},
                {2, 8.5, 3, 3, 11, 13}, {13, 8.5, 3, 14, 11, 13},
                {1, 11, 1, 15, 12.5, 15}, {2, 12.5, 2.5, 11, 13.3, 11.6},
                {11.1, 12.5, 3.7, 13.8, 14.1, 9.5}, {2.8, 12.5, 12, 6.8, 16, 14.7}
        };
        VoxelShape[] shapes = new VoxelShape[4];
        for (int turn = 0; turn < 4; turn++) {
            VoxelShape shape = Shapes.m_83040_();
            for (double[] source : boxes) {
                // Each turn starts again from a fresh copy of the source box, so turn n applies
                // exactly n quarter turns.
                double[] box = source.clone();
                for (int i = 0; i < turn; i++) {
                    // One quarter turn maps x to 16 minus the old z and z to the old x, swapping
                    // ends so each minimum stays below its maximum. The first column, 1.7,0,1.7 to
                    // 5.3,11,5.3, becomes 10.7,0,1.7 to 14.3,11,5.3, which is the second column.
                    box = new double[]{16 - box[5], box[1], box[0], 16 - box[2], box[4], box[3]};
                }
                shape = Shapes.m_83110_(shape, Block.m_49796_(box[0], box[1], box[2], box[3], box[4], box[5]));
            }
            // Simplifies the union of thirteen boxes once here rather than on every lookup.
            shapes[turn] = shape.m_83296_();
        }
        return shapes;
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[switch (state.m_61143_(f_54117_)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // North, and any facing the switch does not list, uses the unrotated shape.
            default -> 0;
        }];
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each bench gets its own SectStructureCoreBlockEntity, which holds the chosen plan and
        // survey state.
        return new SectStructureCoreBlockEntity(pos, state);
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                               InteractionHand hand, BlockHitResult hitResult) {
        // The service receives the bench position and the open action, with the other arguments
        // left empty.
        if (player instanceof ServerPlayer server) SectConstructionService.input(server, pos, null, 0L, "open", "", null);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Cancelling must happen before the parent call, which removes the block entity when the
        // block itself changes; a same-block replacement, such as a facing change, keeps the
        // construction.
        if (!level.f_46443_ && !state.m_60713_(replacement.m_60734_())
                && level.m_7702_(pos) instanceof SectStructureCoreBlockEntity core) core.cancel();
        super.m_6810_(state, level, pos, replacement, moved);
    }
}
