/*
 * A wooden, flammable talisman-drawing station that faces the placer, cannot be moved by pistons
 * and keeps its draft in a SpellTableBlockEntity. Outline and collision shapes are modelled facing
 * north and rotated once, in the static initializer, into per-direction maps. A server-side
 * right-click finds or creates the block entity, draws a nonzero session nonce and opens a
 * TalismanDrawingMenu. It sends the drawing context, position, nonce, draft revision and draft to
 * the client. Replacing the table with another block spills the drops held by its block entity.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.talisman.TalismanDraftCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The standalone spell table is a station whose GUI directly exposes the
 * talisman draft stored in its block entity.
 */
public final class SpellTableBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Returned by getFlammability and getFireSpreadSpeed for every state and side.
     */
    private static final int WOOD_FLAMMABILITY = 20;
    private static final int WOOD_FIRE_SPREAD_SPEED = 5;
    /**
     * Outline in pixels: a top board from -8 to 24 in x, half a block past each side, resting on
     * two legs and a crossbar, all between z 3 and 13. Unlike the collision box, it reaches into
     * the neighbouring cells.
     */
    private static final VoxelShape OUTLINE_NORTH = Shapes.m_83124_(
            Block.m_49796_(-8.0D, 10.0D, 3.0D, 24.0D, 13.0D, 13.0D),
            Block.m_49796_(-2.0D, 0.0D, 3.0D, 3.0D, 10.0D, 13.0D),
            Block.m_49796_(13.0D, 0.0D, 3.0D, 18.0D, 10.0D, 13.0D),
            Block.m_49796_(-4.0D, 6.0D, 3.0D, 20.0D, 10.0D, 13.0D));
    /**
     * Collision stays inside its own cell: full width, 13 pixels tall, z 3 to 13.
     */
    private static final VoxelShape COLLISION_NORTH = Block.m_49796_(0.0D, 0.0D, 3.0D, 16.0D, 13.0D, 13.0D);
    /**
     * Filled once for the four horizontal directions, so shape lookups never rotate at runtime.
     */
    private static final Map<Direction, VoxelShape> OUTLINES = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> COLLISIONS = new EnumMap<>(Direction.class);

    static {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            OUTLINES.put(direction, rotateShape(OUTLINE_NORTH, direction));
            COLLISIONS.put(direction, rotateShape(COLLISION_NORTH, direction));
        }
    }

    public SpellTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    @Nullable
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        // Facing is set opposite to the player's horizontal direction, so the table faces the
        // player.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    @NotNull
    public BlockState m_6843_(@NotNull BlockState state, @NotNull Rotation rotation) {
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    @NotNull
    @SuppressWarnings("deprecation")
    public BlockState m_6943_(@NotNull BlockState state, @NotNull Mirror mirror) {
        // Mirroring is applied as the rotation that carries the current facing onto its mirror
        // image.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new SpellTableBlockEntity(pos, state);
    }

    @Override
    @NotNull
    @SuppressWarnings("deprecation")
    public VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        // Falls back to the north shape if the facing has no entry.
        return OUTLINES.getOrDefault(state.m_61143_(f_54117_), OUTLINE_NORTH);
    }

    @Override
    @NotNull
    @SuppressWarnings("deprecation")
    public VoxelShape m_5939_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return COLLISIONS.getOrDefault(state.m_61143_(f_54117_), COLLISION_NORTH);
    }

    @Override
    @NotNull
    @SuppressWarnings("deprecation")
    public PushReaction getPistonPushReaction(@NotNull BlockState state) {
        // BLOCK stops pistons from pushing or pulling the table.
        return PushReaction.BLOCK;
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return WOOD_FLAMMABILITY;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return WOOD_FIRE_SPREAD_SPEED;
    }

    @Override
    @NotNull
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // The client only reports success; the menu and nonce come from the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // A missing block entity is created here, so a table found without one can still open.
            SpellTableBlockEntity tableEntity = ensureBlockEntity(level, pos, state);
            // Without a live block entity nothing opens, but the click is still consumed.
            if (tableEntity == null || tableEntity.m_58901_()) {
                return InteractionResult.CONSUME;
            }
            // The same nonce goes into the server menu and into the opening buffer, so both sides
            // of the session hold one value.
            long nonce = createSessionNonce(serverPlayer);
            NetworkHooks.openScreen(
                    serverPlayer,
                    new SimpleMenuProvider(
                            (containerId, inventory, ignored) -> new TalismanDrawingMenu(containerId, inventory, tableEntity, nonce),
                            Component.m_237115_("screen.teldavo_cultivation.spell_table.title")),
                    buffer -> {
                        // Whatever reads this buffer must follow the same order: context,
                        // position, nonce, draft revision as a var-int, then the draft.
                        TalismanDrawingContext.SPELL.write(buffer);
                        buffer.m_130064_(pos);
                        buffer.writeLong(nonce);
                        buffer.m_130130_(tableEntity.getDraftRevision());
                        TalismanDraftCodec.write(buffer, tableEntity.getDraft());
                    });
            // No player is excluded from the sound, so the opener hears it as well.
            level.m_5594_(null, pos, SoundEvents.f_11713_, SoundSource.BLOCKS, 0.7F, 1.0F);
        }
        return InteractionResult.CONSUME;
    }

    @Nullable
    private static SpellTableBlockEntity ensureBlockEntity(Level level, BlockPos pos, BlockState state) {
        // Returns an existing table entity as is. A new one is made only when the cell has no
        // block entity at all, the code runs on the server and the block here is a spell table; it
        // is then marked changed so it gets saved. Any other block entity type yields null.
        BlockEntity existing = level.m_7702_(pos);
        if (existing instanceof SpellTableBlockEntity table) {
            return table;
        }
        if (existing == null && !level.f_46443_ && state.m_60734_() instanceof SpellTableBlock) {
            SpellTableBlockEntity created = new SpellTableBlockEntity(pos, state);
            level.m_151523_(created);
            created.m_6596_();
            return created;
        }
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean moved) {
        // Only a change to another block type drops items; facing changes keep the contents.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            // Drops are drained before super runs, while the block entity is still reachable, and
            // each stack pops out at this position; clients skip this step.
            if (!level.f_46443_ && blockEntity instanceof SpellTableBlockEntity tableEntity) {
                for (ItemStack drop : tableEntity.drainDrops()) {
                    Block.m_49840_(level, pos, drop);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_5871_(
            @NotNull ItemStack stack,
            @Nullable BlockGetter level,
            @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag
    ) {
        super.m_5871_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spell_table.hint").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spell_table.requirement").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spell_table.storage").m_130940_(ChatFormatting.DARK_AQUA));
    }

    private static long createSessionNonce(ServerPlayer player) {
        long nonce;
        // Draws from the player's random source until the value is nonzero, so 0 is never issued
        // as a nonce.
        do {
            nonce = player.m_217043_().m_188505_();
        } while (nonce == 0L);
        return nonce;
    }

    private static VoxelShape rotateShape(VoxelShape shape, Direction destination) {
        // A one-element array lets the lambda replace the accumulated union, which starts empty.
        VoxelShape[] result = new VoxelShape[]{ Shapes.m_83040_() };
        shape.m_83286_((x1, y1, z1, x2, y2, z2) -> {
            // Each box is turned about the vertical axis in block units. For EAST, the collision
            // box x 0..1, z 0.1875..0.8125 becomes x 0.1875..0.8125, z 0..1. NORTH and any other
            // direction keep the box unchanged.
            VoxelShape rotated = switch (destination) {
                case EAST -> Shapes.m_83048_(1.0D - z2, y1, x1, 1.0D - z1, y2, x2);
                case SOUTH -> Shapes.m_83048_(1.0D - x2, y1, 1.0D - z2, 1.0D - x1, y2, 1.0D - z1);
                case WEST -> Shapes.m_83048_(z1, y1, 1.0D - x2, z2, y2, 1.0D - x1);
                default -> Shapes.m_83048_(x1, y1, z1, x2, y2, z2);
            };
            // Rotated boxes are merged into one shape by union.
            result[0] = Shapes.m_83110_(result[0], rotated);
        });
        return result[0];
    }
}
