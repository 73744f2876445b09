/*
 * Defines a horizontally facing spell table whose outline reaches past its own block while its
 * collision stays inside it. Both shapes are built once for each horizontal facing from
 * north-facing boxes. On the server a right-click finds or creates the table's block entity, draws
 * a non-zero session nonce and opens the talisman drawing menu, writing the drawing context,
 * position, nonce, draft revision and draft for the client. Replacing the block with another block
 * drops whatever drainDrops releases. The table also burns, refuses piston pushes and adds three
 * tooltip lines.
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

public final class SpellTableBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Returned by the fire hooks for every state, face and position.
     */
    private static final int WOOD_FLAMMABILITY = 20;
    private static final int WOOD_FIRE_SPREAD_SPEED = 5;
    /**
     * Boxes are in pixels for the north facing; x runs from -8 to 24, so the outline reaches half
     * a block past each side.
     */
    private static final VoxelShape OUTLINE_NORTH = Shapes.m_83124_(
            m_49796_(-8, 10, 3, 24, 13, 13),
            m_49796_(-2, 0, 3, 3, 10, 13),
            m_49796_(13, 0, 3, 18, 10, 13),
            m_49796_(-4, 6, 3, 20, 10, 13));
    /**
     * Collision stays within the block in x, spans z 3 to 13 and tops out at 13 pixels, the same
     * height as the outline's top.
     */
    private static final VoxelShape COLLISION_NORTH = m_49796_(0, 0, 3, 16, 13, 13);
    private static final Map<Direction, VoxelShape> OUTLINES = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> COLLISIONS = new EnumMap<>(Direction.class);

    static {
        // Filled once at class load for the four horizontal facings, so shape lookups never rotate
        // at runtime.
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
    protected void m_7926_(
            @NotNull StateDefinition.Builder<Block, BlockState> builder
    ) {
        builder.m_61104_(f_54117_);
    }

    @Nullable
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        // Faces back toward the placing player.
        return m_49966_()
                .m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public @NotNull BlockState m_6843_(
            @NotNull BlockState state,
            @NotNull Rotation rotation
    ) {
        // Rotation and mirroring both act only on the facing, so the precomputed shapes follow
        // automatically.
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public @NotNull BlockState m_6943_(
            @NotNull BlockState state,
            @NotNull Mirror mirror
    ) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(
            @NotNull BlockPos pos,
            @NotNull BlockState state
    ) {
        return new SpellTableBlockEntity(pos, state);
    }

    @Override
    public @NotNull VoxelShape m_5940_(
            @NotNull BlockState state,
            @NotNull BlockGetter level,
            @NotNull BlockPos pos,
            @NotNull CollisionContext context
    ) {
        // The north shape serves as a fallback for any facing missing from the map.
        return OUTLINES.getOrDefault(state.m_61143_(f_54117_), OUTLINE_NORTH);
    }

    @Override
    public @NotNull VoxelShape m_5939_(
            @NotNull BlockState state,
            @NotNull BlockGetter level,
            @NotNull BlockPos pos,
            @NotNull CollisionContext context
    ) {
        return COLLISIONS.getOrDefault(state.m_61143_(f_54117_), COLLISION_NORTH);
    }

    @Override
    public @NotNull PushReaction getPistonPushReaction(@NotNull BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public int getFlammability(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            Direction direction
    ) {
        return WOOD_FLAMMABILITY;
    }

    @Override
    public int getFireSpreadSpeed(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            Direction direction
    ) {
        return WOOD_FIRE_SPREAD_SPEED;
    }

    @Override
    public @NotNull InteractionResult m_6227_(
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull Player player,
            @NotNull InteractionHand hand,
            @NotNull BlockHitResult hit
    ) {
        // The client reports success and does nothing else; all the work happens on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        // A missing block entity is recreated; a removed or mismatched one ends the interaction
        // with CONSUME and no menu.
        SpellTableBlockEntity table = ensureBlockEntity(level, pos, state);
        if (table == null || table.m_58901_()) {
            return InteractionResult.CONSUME;
        }

        // The same nonce goes to the server-side menu and into the opening data, so both sides
        // hold one value for this session.
        long sessionNonce = createSessionNonce(serverPlayer);
        NetworkHooks.openScreen(
                serverPlayer,
                new SimpleMenuProvider(
                        (containerId, inventory, ignored) -> new TalismanDrawingMenu(
                                containerId,
                                inventory,
                                table,
                                sessionNonce
                        ),
                        Component.m_237115_("screen.teldavo_cultivation.spell_table.title")
                ),
                buffer -> {
                    // These fields are read back from a byte buffer, so the reader must take
                    // context, position, nonce, revision and draft in this same order.
                    TalismanDrawingContext.SPELL.write(buffer);
                    buffer.m_130064_(pos);
                    buffer.writeLong(sessionNonce);
                    buffer.m_130130_(table.getDraftRevision());
                    TalismanDraftCodec.write(buffer, table.getDraft());
                }
        );
        // With a null player the sound reaches everyone nearby, the opener included, at volume 0.7
        // and normal pitch.
        level.m_5594_(
                null,
                pos,
                SoundEvents.f_11713_,
                SoundSource.BLOCKS,
                0.7F,
                1.0F
        );
        return InteractionResult.CONSUME;
    }

    @Nullable
    private static SpellTableBlockEntity ensureBlockEntity(
            Level level,
            BlockPos pos,
            BlockState state
    ) {
        BlockEntity existing = level.m_7702_(pos);
        if (existing instanceof SpellTableBlockEntity table) {
            return table;
        }
        // Recreation happens only on the server and only while the state is still this block; an
        // entity of any other type yields null.
        if (existing == null
                && !level.f_46443_
                && state.m_60734_() instanceof SpellTableBlock) {
            SpellTableBlockEntity table = new SpellTableBlockEntity(pos, state);
            // Attaches the new entity to the level and marks it changed so it is saved.
            level.m_151523_(table);
            table.m_6596_();
            return table;
        }
        return null;
    }

    @Override
    public void m_6810_(
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull BlockState newState,
            boolean moved
    ) {
        // Drops happen only when the block becomes a different block, not on a facing change, and
        // before super removes the block entity.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (!level.f_46443_ && blockEntity instanceof SpellTableBlockEntity table) {
                // Each drained stack is popped into the world at the table's position.
                for (ItemStack drop : table.drainDrops()) {
                    m_49840_(level, pos, drop);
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
        // The base tooltip comes first, followed by the hint, requirement and storage lines in
        // grey, dark grey and dark aqua.
        super.m_5871_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.spell_table.hint"
        ).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.spell_table.requirement"
        ).m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.spell_table.storage"
        ).m_130940_(ChatFormatting.DARK_AQUA));
    }

    private static long createSessionNonce(ServerPlayer player) {
        long value;
        do {
            // Rerolls until the value is non-zero, so a nonce is never 0; almost always a single
            // draw is enough.
            value = player.m_217043_().m_188505_();
        } while (value == 0L);
        return value;
    }

    private static VoxelShape rotateShape(
            VoxelShape shape,
            Direction destination
    ) {
        // A one-element array lets the lambda accumulate the union, starting from the empty shape.
        VoxelShape[] result = {Shapes.m_83040_()};
        // Each box is turned about the block centre around the vertical axis; coordinates here are
        // in block units from 0 to 1.
        shape.m_83286_((x1, y1, z1, x2, y2, z2) -> {
            VoxelShape part = switch (destination) {
                // EAST is a quarter turn clockwise seen from above, mapping (x, z) to (1 - z, x).
                // Example: the collision box x 0 to 1, z 0.1875 to 0.8125 becomes x 0.1875 to
                // 0.8125, z 0 to 1.
                case EAST -> Shapes.m_83048_(1.0 - z2, y1, x1, 1.0 - z1, y2, x2);
                // SOUTH is a half turn: x and z are both mirrored through the centre.
                case SOUTH -> Shapes.m_83048_(1.0 - x2, y1, 1.0 - z2, 1.0 - x1, y2, 1.0 - z1);
                // WEST maps (x, z) to (z, 1 - x), the quarter turn the other way.
                case WEST -> Shapes.m_83048_(z1, y1, 1.0 - x2, z2, y2, 1.0 - x1);
                // NORTH keeps the box as given.
                default -> Shapes.m_83048_(x1, y1, z1, x2, y2, z2);
            };
            result[0] = Shapes.m_83110_(result[0], part);
        });
        return result[0];
    }
}
