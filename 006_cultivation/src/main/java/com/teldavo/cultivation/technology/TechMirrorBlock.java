/*
 * A tech block that mounts either on the floor or flat against a wall, with a MOUNT state next to
 * the FACING state it inherits. Placement chooses the mount from the clicked face and refuses
 * spots without a sturdy supporting face. The same support check runs again on every neighbour
 * update, and the block turns to air once support is gone. The outline shape is a 6-pixel-thick
 * panel whose position depends on mount and facing.
 */
package com.teldavo.cultivation.technology;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TechMirrorBlock extends TechBlock {
    public enum Mount implements StringRepresentable {
        FLOOR, WALL;
        /**
         * The lower-case enum name is the value stored in the block state.
         */
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    public static final EnumProperty<Mount> MOUNT = EnumProperty.m_61587_("mount", Mount.class);

    public TechMirrorBlock(BlockBehaviour.Properties properties, TechKind kind) { super(properties, kind, 0); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { super.m_7926_(builder); builder.m_61104_(MOUNT); }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction face = context.m_43719_();
        // Clicking the underside of a block would mean a ceiling mount, which is not supported, so
        // placement is refused.
        if (face == Direction.DOWN) return null;
        BlockState state = m_49966_()
                .m_61124_(MOUNT, face == Direction.UP ? Mount.FLOOR : Mount.WALL)
                .m_61124_(FACING, face == Direction.UP ? context.m_8125_().m_122424_() : face);
        return m_7898_(state, context.m_43725_(), context.m_8083_()) ? state : null;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Support lies below for floor mounts and behind the facing for wall mounts.
        Direction direction = state.m_61143_(MOUNT) == Mount.FLOOR ? Direction.DOWN
                : state.m_61143_(FACING).m_122424_();
        // The supporting block's face toward this block must be sturdy.
        return level.m_8055_(pos.m_121945_(direction)).m_60783_(level, pos.m_121945_(direction), direction.m_122424_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction facing, BlockState other, LevelAccessor level, BlockPos pos, BlockPos oldPos) {
        // Losing support after any neighbour change replaces the block with air.
        return m_7898_(state, level, pos) ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // Wall mounts hug the wall side of the block, while floor mounts stand centred on pixels 5
        // to 11; a north-facing wall mirror occupies z 10 to 16, against the wall to its south.
        boolean wall = state.m_61143_(MOUNT) == Mount.WALL;
        return switch (state.m_61143_(FACING)) {
            case NORTH -> m_49796_(0, 0, wall ? 10 : 5, 16, 16, wall ? 16 : 11);
            case SOUTH -> m_49796_(0, 0, wall ? 0 : 5, 16, 16, wall ? 6 : 11);
            case EAST -> m_49796_(wall ? 0 : 5, 0, 0, wall ? 6 : 11, 16, 16);
            // West and the vertical facings share this case.
            default -> m_49796_(wall ? 10 : 5, 0, 0, wall ? 16 : 11, 16, 16);
        };
    }
}
