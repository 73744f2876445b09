/*
 * Implements a facing-dependent table block whose outline and collision shapes are built once at
 * class load by rotating north-facing boxes to each horizontal facing. Using it on the server
 * finds or recreates the SpellTableBlockEntity and draws a nonzero random session value. It then
 * opens TalismanDrawingMenu with a buffer carrying the drawing context, position, session, draft
 * revision and draft. When the block is replaced by a different block, the entity's stored
 * materials are drained and dropped at its position. Fire values and the piston reaction are
 * constants, independent of state.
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
 * Horizontal spell table. Right-click opens the talisman drawing menu on the server; materials and the
 * current draft live in the block entity. The outline is wider than the collision box, the block cannot
 * be pushed by pistons and burns like wood.
 */
public final class SpellTableBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Returned for every state, position and face by getFlammability; the spread speed below is
     * likewise constant.
     */
    private static final int WOOD_FLAMMABILITY = 20;
    private static final int WOOD_FIRE_SPREAD_SPEED = 5;

    /**
     * These parts reach from -8 to 24 along x, past the 0 to 16 span that the collision box below
     * keeps.
     */
    private static final VoxelShape OUTLINE_NORTH = Shapes.m_83124_(
            Block.m_49796_(-8.0D, 10.0D, 3.0D, 24.0D, 13.0D, 13.0D),
            Block.m_49796_(-2.0D, 0.0D, 3.0D, 3.0D, 10.0D, 13.0D),
            Block.m_49796_(13.0D, 0.0D, 3.0D, 18.0D, 10.0D, 13.0D),
            Block.m_49796_(-4.0D, 6.0D, 3.0D, 20.0D, 10.0D, 13.0D)
    );
    /**
     * One box with full x span, z from 3 to 13 and height 13; after rotation to EAST it covers the
     * full z span with x from 3 to 13.
     */
    private static final VoxelShape COLLISION_NORTH = Block.m_49796_(0.0D, 0.0D, 3.0D, 16.0D, 13.0D, 13.0D);
    private static final Map<Direction, VoxelShape> OUTLINES = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> COLLISIONS = new EnumMap<>(Direction.class);

    static {
        // Runs once per class load and fills one entry per horizontal direction; shape lookups
        // still fall back to the north shapes through getOrDefault.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            OUTLINES.put(direction, rotateShape(OUTLINE_NORTH, direction));
            COLLISIONS.put(direction, rotateShape(COLLISION_NORTH, direction));
        }
    }

    public SpellTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH until placement picks a facing.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public @Nullable BlockState m_5573_(@NotNull BlockPlaceContext context) {
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public @NotNull BlockState m_6843_(@NotNull BlockState state, @NotNull Rotation rotation) {
        // Rotation only changes the facing property; the shapes follow through the precomputed
        // maps.
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public @NotNull BlockState m_6943_(@NotNull BlockState state, @NotNull Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new SpellTableBlockEntity(pos, state);
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos,
            @NotNull CollisionContext context) {
        return OUTLINES.getOrDefault(state.m_61143_(f_54117_), OUTLINE_NORTH);
    }

    @Override
    public @NotNull VoxelShape m_5939_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos,
            @NotNull CollisionContext context) {
        return COLLISIONS.getOrDefault(state.m_61143_(f_54117_), COLLISION_NORTH);
    }

    @Override
    public @NotNull PushReaction getPistonPushReaction(@NotNull BlockState state) {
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
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
            @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // On the client the use is reported as successful without touching the block entity; the
        // menu work happens only on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Only a ServerPlayer can have the screen opened; any other Player gets CONSUME with no
        // effect.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        SpellTableBlockEntity blockEntity = ensureBlockEntity(level, pos, state);
        // A null or m_58901_ entity is not opened, but the interaction is still consumed.
        if (blockEntity == null || blockEntity.m_58901_()) {
            return InteractionResult.CONSUME;
        }
        // The same nonce goes into the menu built here and into the buffer sent to the client, so
        // both sides hold one session value for this opening.
        long session = createSessionNonce(serverPlayer);
        NetworkHooks.openScreen(serverPlayer,
                new SimpleMenuProvider((containerId, inventory, ignored) -> new TalismanDrawingMenu(
                        containerId, inventory, blockEntity, session),
                        Component.m_237115_("screen.teldavo_cultivation.spell_table.title")),
                buffer -> {
                    // Fields are written in a fixed order (context, position, session, revision,
                    // draft), so any reader of this buffer must take them back in that same order.
                    TalismanDrawingContext.SPELL.write(buffer);
                    buffer.m_130064_(pos);
                    buffer.writeLong(session);
                    buffer.m_130130_(blockEntity.getDraftRevision());
                    TalismanDraftCodec.write(buffer, blockEntity.getDraft());
                });
        level.m_5594_(null, pos, SoundEvents.f_11713_, SoundSource.BLOCKS, 0.7F, 1.0F);
        return InteractionResult.CONSUME;
    }

    /**
     * Returns the existing SpellTableBlockEntity. Otherwise it creates, registers and marks a
     * fresh one, but only when no entity is present, the state's block is this class and the level
     * is server-side. A different entity type at the position, or a client level, yields null.
     */
    private static @Nullable SpellTableBlockEntity ensureBlockEntity(Level level, BlockPos pos, BlockState state) {
        BlockEntity existing = level.m_7702_(pos);
        if (existing instanceof SpellTableBlockEntity table) {
            return table;
        }
        if (existing == null && state.m_60734_() instanceof SpellTableBlock && !level.f_46443_) {
            // Recreates a missing block entity on the server so the table can still be opened.
            SpellTableBlockEntity restored = new SpellTableBlockEntity(pos, state);
            level.m_151523_(restored);
            restored.m_6596_();
            return restored;
        }
        return null;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
            @NotNull BlockState newState, boolean moving) {
        // Drops happen only when the new state belongs to another block; a change that keeps this
        // block, such as a facing change, leaves the stored materials in place.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            // Items are spawned only on the server, and drainDrops empties both storages, so the
            // same items are not returned again by a later drain.
            if (!level.f_46443_ && blockEntity instanceof SpellTableBlockEntity table) {
                for (ItemStack drop : table.drainDrops()) {
                    Block.m_49840_(level, pos, drop);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter level, @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        // Three translated hint lines are appended after the superclass lines, styled gray, dark
        // gray and dark aqua in that order.
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spell_table.hint")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spell_table.requirement")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spell_table.storage")
                .m_130940_(ChatFormatting.DARK_AQUA));
    }

    /**
     * Draws longs from player.m_217043_ until one is nonzero, so 0 is never returned as a session
     * value.
     */
    private static long createSessionNonce(ServerPlayer player) {
        long nonce;
        do {
            nonce = player.m_217043_().m_188505_();
        } while (nonce == 0L);
        return nonce;
    }

    // Rotates a north-facing shape around the block's vertical center axis.
    private static VoxelShape rotateShape(VoxelShape shape, Direction destination) {
        // A one-element array holds the accumulator because the box callback cannot reassign a
        // local; each converted box is joined into it with m_83110_.
        final VoxelShape[] result = {Shapes.m_83040_()};
        shape.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
            VoxelShape part = switch (destination) {
                // Coordinates run from 0 to 1 across the block. SOUTH reflects both x and z, WEST
                // maps (x, z) to (z, 1 - x), and EAST maps (x, z) to (1 - z, x). For example, a
                // north box with x 0 to 1 and z 0.1875 to 0.8125 becomes, for EAST, x 0.1875 to
                // 0.8125 and z 0 to 1.
                case SOUTH -> Shapes.m_83048_(1.0D - maxX, minY, 1.0D - maxZ, 1.0D - minX, maxY, 1.0D - minZ);
                case WEST -> Shapes.m_83048_(minZ, minY, 1.0D - maxX, maxZ, maxY, 1.0D - minX);
                case EAST -> Shapes.m_83048_(1.0D - maxZ, minY, minX, 1.0D - minZ, maxY, maxX);
                // NORTH, like any other direction not listed, keeps the box unchanged.
                default -> Shapes.m_83048_(minX, minY, minZ, maxX, maxY, maxZ);
            };
            result[0] = Shapes.m_83110_(result[0], part);
        });
        return result[0];
    }
}
