/*
 * Builds a coffin that fills a 3-wide, 5-deep grid of blocks, each cell a state of this block with
 * PART 0 to 14. Part 7 is the centre and the only cell holding a JiangshiCoffinBlockEntity. Every
 * part finds the centre through master, so use, ticking and carrier data all go through that one
 * entity. Placement checks all 15 cells before the placed callback fills the other 14, and
 * removing any part drops the carrier once and clears the rest.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class JiangshiCoffinBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Part i sits at side offset i % 3 - 1 (-1 to 1) and depth offset i / 3 - 2 (-2 to 2), so part
     * 7 is at (0, 0).
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 14);

    public JiangshiCoffinBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_().m_60988_());
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(PART, 7));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, PART);
    }

    public static BlockPos offset(BlockPos pos, Direction facing, int side, int depth) {
        // Moves side steps along the direction derived from facing, then depth steps against
        // facing; both moves are linear, so calling it again with negated amounts returns to the
        // start.
        return pos.m_5484_(facing.m_122427_(), side).m_5484_(facing, -depth);
    }

    public static BlockPos master(BlockPos pos, BlockState state) {
        int part = state.m_61143_(PART);
        // Negates the part's own offsets to walk back to the centre: part 0 sits at side -1, depth
        // -2, so this applies side 1, depth 2.
        return offset(pos, state.m_61143_(FACING), -(part % 3 - 1), -(part / 3 - 2));
    }

    public static JiangshiCoffinBlockEntity entity(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Yields null when the block at pos is not a coffin part or the centre no longer holds the
        // coffin entity, so every caller must handle null.
        return state.m_60734_() instanceof JiangshiCoffinBlock && level.m_7702_(master(pos, state)) instanceof JiangshiCoffinBlockEntity be
                ? be : null;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_8125_().m_122424_();
        // All 15 cells, the clicked one included, must pass the level's m_46805_ check and be
        // replaceable, and a single failure refuses the whole placement. The returned default
        // state has PART 7, so the placed block always becomes the centre.
        for (int i = 0; i < 15; i++) {
            BlockPos pos = offset(context.m_8083_(), facing, i % 3 - 1, i / 3 - 2);
            if (!context.m_43725_().m_46805_(pos) || !context.m_43725_().m_8055_(pos).m_60629_(context)) return null;
        }
        return m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity owner, ItemStack stack) {
        // Only the server fills in the other cells and restores carrier data.
        if (level.f_46443_) return;
        for (int i = 0; i < 15; i++) {
            // Part 7 is skipped because it is the block just placed at pos.
            if (i == 7) continue;
            level.m_7731_(offset(pos, state.m_61143_(FACING), i % 3 - 1, i / 3 - 2), state.m_61124_(PART, i), 3);
        }
        JiangshiCoffinBlockEntity be = entity(level, pos);
        // A compound stored under "Coffin173" on the item is passed to readCarrier on the new
        // centre entity.
        if (be != null && stack.m_41782_() && stack.m_41783_().m_128441_("Coffin173")) {
            be.readCarrier(stack.m_41783_().m_128469_("Coffin173"));
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int part = state.m_61143_(PART); int x = part % 3 - 1; int z = part / 3 - 2;
        // Each part takes its slice of one shared footprint by shifting that footprint by minus
        // its own offsets and clipping it to its block. For part 0 (x -1, z -2) this leaves x
        // 0.6625 to 1 and z 0.96875 to 1, and the centre part fills its whole block.
        double minX = Math.max(0.0, -0.3375 - x); double maxX = Math.min(1.0, 1.3375 - x);
        double minZ = Math.max(0.0, -1.03125 - z); double maxZ = Math.min(1.0, 2.03125 - z);
        if (minX >= maxX || minZ >= maxZ) return Shapes.m_83040_();
        AABB box = new AABB(minX, 0.0, minZ, maxX, 0.65, maxZ);
        // The slice is worked out for a north-facing coffin; the other facings remap its corners
        // within the block so the outline turns with FACING, and any unlisted facing keeps it as
        // is.
        return switch (state.m_61143_(FACING)) {
            case EAST -> Shapes.m_83048_(1.0 - box.f_82293_, 0.0, box.f_82288_, 1.0 - box.f_82290_, box.f_82292_, box.f_82291_);
            case SOUTH -> Shapes.m_83048_(1.0 - box.f_82291_, 0.0, 1.0 - box.f_82293_, 1.0 - box.f_82288_, box.f_82292_, 1.0 - box.f_82290_);
            case WEST -> Shapes.m_83048_(box.f_82290_, 0.0, 1.0 - box.f_82291_, box.f_82293_, box.f_82292_, 1.0 - box.f_82288_);
            default -> Shapes.m_83064_(box);
        };
    }

    @Override public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the centre part gets an entity; the other 14 parts reach it through master.
        return state.m_61143_(PART) == 7 ? new JiangshiCoffinBlockEntity(pos, state) : null;
    }
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker runs only where f_46443_ is false, and only for the coffin's registered block
        // entity type.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.JIANGSHI_COFFIN.get(),
                (tickLevel, pos, tickState, be) -> JiangshiCoffinBlockEntity.tick(tickLevel, pos, tickState, be));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        JiangshiCoffinBlockEntity be = entity(level, pos);
        // Any part forwards use to the centre entity and returns PASS once the centre is gone.
        return be == null ? InteractionResult.PASS : be.use(player, hand, hit);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // State changes within this block, such as a new facing, are skipped, and so is the client
        // side.
        if (!state.m_60713_(next.m_60734_()) && !level.f_46443_) {
            BlockPos anchor = master(pos, state);
            // The removing flag is set before the loop. Each part cleared below runs this method
            // again and finds the flag already set, so the carrier is dropped only once and the
            // clearing does not recurse.
            if (level.m_7702_(anchor) instanceof JiangshiCoffinBlockEntity coffin && !coffin.removing) {
                coffin.removing = true; coffin.dropCarrier();
                for (int i = 0; i < 15; i++) {
                    BlockPos at = offset(anchor, state.m_61143_(FACING), i % 3 - 1, i / 3 - 2);
                    // The part being removed now is skipped, and cells that already hold another
                    // block are left alone.
                    if (!at.equals(pos) && level.m_8055_(at).m_60734_() == this) level.m_7471_(at, false);
                }
            }
        }
        super.m_6810_(state, level, pos, next, moved);
    }

    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING turns; PART can stay the same because every offset is measured relative to
        // FACING.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }
    @Override public BlockState m_6943_(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        int part = state.m_61143_(PART);
        // Mirroring swaps the side column within its row: part 3 (side -1) becomes 3 + 2 - 0 = 5
        // (side 1), while centre part 7 maps to itself.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING))).m_61124_(PART, part / 3 * 3 + 2 - part % 3);
    }
}
