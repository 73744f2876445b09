/*
 * Defines a crop block whose `kind` string picks where it may grow: hanging from overhead support,
 * floating on water, growing underwater, or on soil that also counts several rock blocks. Two
 * extra boolean properties, WATERLOGGED and HANGING, are set when the block is placed and are read
 * by the survival check, the fluid methods and the shape. When a neighbour changes, survival is
 * checked again and an unsupported block turns into water or air. padDrop lowers the moon_pad
 * shape so it sits on the water below it.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.block.SpiritFieldBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LingjieHabitatCropBlock extends LingjieCropBlock implements SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;
    public static final BooleanProperty HANGING = BlockStateProperties.f_61435_;
    /**
     * Compared by exact string, so any kind other than jade_vine, moon_pad and tide_kelp follows
     * only the soil rules.
     */
    private final String kind;

    public LingjieHabitatCropBlock(String kind) {
        super(kind);
        this.kind = kind;
        // Both flags default to false, so a state built without the placement context is a plain,
        // dry, upright crop.
        m_49959_(m_49966_().m_61124_(WATERLOGGED, false).m_61124_(HANGING, false));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties are registered first, so the crop's own state properties stay
        // alongside the two added here.
        super.m_7926_(builder);
        builder.m_61104_(WATERLOGGED, HANGING);
    }

    public boolean naturalSoil(BlockState soil) {
        // Widens the parent's soil set with the concept rocks, the Lingjie stone, glazestone and
        // cinnabar_stone.
        if (super.naturalSoil(soil)) return true;
        for (String id : LingjieContent.CONCEPT_ROCKS) if (soil.m_60713_(LingjieContent.block(id))) return true;
        return soil.m_60713_(LingjieContent.STONE.get()) || soil.m_60713_(LingjieContent.block("glazestone"))
            || soil.m_60713_(LingjieContent.block("cinnabar_stone"));
    }

    /**
     * The order of checks matters: a spirit field below wins first, then the hanging rule returns
     * before any soil rule, so a hanging block never falls back to soil.
     */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.m_8055_(pos.m_7495_());
        // On a spirit field any kind survives, but only while upright.
        if (below.m_60734_() instanceof SpiritFieldBlock) return !state.m_61143_(HANGING);
        // Only jade_vine may hang; it needs a block above with a sturdy downward face, or another
        // hanging block of this type above it, which lets vines chain downward.
        if (state.m_61143_(HANGING))
            return kind.equals("jade_vine") && (level.m_8055_(pos.m_7494_()).m_60783_(level, pos.m_7494_(), Direction.DOWN)
                || level.m_8055_(pos.m_7494_()).m_60713_(this) && level.m_8055_(pos.m_7494_()).m_61143_(HANGING));
        // moon_pad rests on a water source block below it, with no soil needed.
        if (kind.equals("moon_pad") && below.m_60819_().m_76170_() && below.m_60819_().m_205070_(FluidTags.f_13131_))
            return true;
        // Waterlogged tide_kelp needs a sturdy upward face below it, or waterlogged tide_kelp
        // below it so it can stack into columns.
        if (kind.equals("tide_kelp") && state.m_61143_(WATERLOGGED))
            return below.m_60783_(level, pos.m_7495_(), Direction.UP)
                || below.m_60713_(this) && below.m_61143_(WATERLOGGED);
        return naturalSoil(below);
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        // WATERLOGGED is set only for tide_kelp placed into water, and HANGING only for jade_vine
        // placed against the underside of a block.
        return m_49966_()
            .m_61124_(WATERLOGGED, kind.equals("tide_kelp") && context.m_43725_()
                .m_6425_(context.m_8083_()).m_205070_(FluidTags.f_13131_))
            .m_61124_(HANGING, kind.equals("jade_vine")
                && context.m_43719_() == Direction.DOWN);
    }

    public FluidState m_5888_(BlockState state) {
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // Only tide_kelp accepts fluid, so other kinds never become waterlogged.
        return kind.equals("tide_kelp") && SimpleWaterloggedBlock.super.m_6044_(level, pos, state, fluid);
    }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Schedules a water tick at this position so the contained water keeps flowing.
        if (state.m_61143_(WATERLOGGED)) level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        if (!m_7898_(state, level, pos))
            return state.m_61143_(WATERLOGGED) ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_();
        return state;
    }

    /**
     * Returns how far to lower the pad shape: 1/16 on a spirit field, 0 unless the block below
     * holds a water source and has no sturdy top face, and otherwise 1 minus that fluid's own
     * height, so a height of 0.9 gives a drop of 0.1.
     */
    public static float padDrop(BlockGetter level, BlockPos pos) {
        BlockPos surface = pos.m_7495_();
        BlockState state = level.m_8055_(surface);
        if (state.m_60734_() instanceof SpiritFieldBlock) return 0.0625F;
        FluidState fluid = state.m_60819_();
        if (!fluid.m_205070_(FluidTags.f_13131_) || !fluid.m_76170_()
            || state.m_60783_(level, surface, Direction.UP)) return 0.0F;
        return 1.0F - fluid.m_76182_();
    }

    /**
     * One pad shape per growth stage, from small to full width, in 1/16-block units; the index
     * used below must stay in 0..3.
     */
    private static final VoxelShape[] PAD_SHAPES = {
        Block.m_49796_(4, 0, 4, 12, 2, 12),
        Block.m_49796_(2, 0, 2, 14, 3, 14),
        Block.m_49796_(1, 0, 1, 15, 5, 15),
        Block.m_49796_(0, 0, 0, 16, 6, 16)
    };

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (kind.equals("moon_pad"))
            return PAD_SHAPES[m_52305_(state)].m_83216_(0, -padDrop(level, pos), 0);
        if (state.m_61143_(HANGING)) return Block.m_49796_(2, 0, 2, 14, 16, 14);
        return super.m_5940_(state, level, pos, context);
    }
}
