/*
 * Defines a horizontally facing wooden table backed by a TalismanTableBlockEntity. When a server
 * player uses it, the table opens the talisman drawing menu for that entity. Each opening draws a
 * fresh nonzero nonce, which goes both to the menu and into the screen-open buffer along with the
 * position, draft revision and draft. When a different block replaces it, the entity's stored
 * drops are spilled before the parent removal logic runs. Pistons cannot push it, and it reports
 * fixed wood-like fire values.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.talisman.TalismanDraftCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
 * 可朝向的符桌，右键打开画符界面，拆除时掉落其中存放的物品。
 */
public final class TalismanTableBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Returned for every face and position by getFlammability and getFireSpreadSpeed.
     */
    private static final int WOOD_FLAMMABILITY = 20;
    private static final int WOOD_FIRE_SPREAD_SPEED = 5;

    /**
     * A top slab spans 13 to 16 over the full footprint, plus four 3 by 3 corner legs rising to
     * 13, in sixteenths of a block. One shape serves every facing.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(0.0D, 13.0D, 0.0D, 16.0D, 16.0D, 16.0D),
            Block.m_49796_(1.0D, 0.0D, 1.0D, 4.0D, 13.0D, 4.0D),
            Block.m_49796_(12.0D, 0.0D, 1.0D, 15.0D, 13.0D, 4.0D),
            Block.m_49796_(1.0D, 0.0D, 12.0D, 4.0D, 13.0D, 15.0D),
            Block.m_49796_(12.0D, 0.0D, 12.0D, 15.0D, 13.0D, 15.0D)
    );

    public TalismanTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH. f_54117_ is the only property, registered in m_7926_.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    /**
     * Facing is taken from the placement context's direction passed through m_122424_.
     */
    @Nullable
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        return this.m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    /**
     * Rotation and mirroring only remap the facing, since that is the only property the state
     * carries.
     */
    @NotNull
    @Override
    public BlockState m_6843_(@NotNull BlockState state, @NotNull Rotation rotation) {
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @NotNull
    @Override
    public BlockState m_6943_(@NotNull BlockState state, @NotNull Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new TalismanTableBlockEntity(pos, state);
    }

    @NotNull
    @Override
    public VoxelShape m_5940_(@NotNull BlockState state,
                              @NotNull BlockGetter level,
                              @NotNull BlockPos pos,
                              @NotNull CollisionContext context) {
        return SHAPE;
    }

    /**
     * BLOCK keeps pistons from moving the table, so the entity and its stored items stay at pos.
     */
    @NotNull
    @Override
    public PushReaction getPistonPushReaction(@NotNull BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state,
                                              @NotNull Level level,
                                              @NotNull BlockPos pos,
                                              @NotNull Player player,
                                              @NotNull InteractionHand hand,
                                              @NotNull BlockHitResult hit) {
        // The client answers SUCCESS without any checks. Checks and screen opening happen on the
        // server, which returns CONSUME even when no screen opens.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        BlockEntity blockEntity = level.m_7702_(pos);
        // A screen opens only for a ServerPlayer, only at a TalismanTableBlockEntity, and only
        // while m_58901_ is false.
        if (player instanceof ServerPlayer serverPlayer
                && blockEntity instanceof TalismanTableBlockEntity tableEntity
                && !tableEntity.m_58901_()) {
            // The same nonce reaches the server-side menu and the buffer, which ties the client
            // screen to this particular opening.
            long nonce = createSessionNonce(serverPlayer);
            NetworkHooks.openScreen(
                    serverPlayer,
                    new SimpleMenuProvider(
                            (containerId, inventory, ignored) -> new TalismanDrawingMenu(
                                    containerId,
                                    inventory,
                                    tableEntity,
                                    nonce
                            ),
                            Component.m_237115_("screen.teldavo_cultivation.talisman.title")
                    ),
                    buffer -> {
                        // Buffer layout is fixed: context tag, position, nonce, draft revision,
                        // then the draft. Whatever reads it must consume the fields in this order.
                        TalismanDrawingContext.TALISMAN.write(buffer);
                        buffer.m_130064_(pos);
                        buffer.writeLong(nonce);
                        buffer.m_130130_(tableEntity.getDraftRevision());
                        // 打开界面时把当前草稿一并发给客户端。
                        TalismanDraftCodec.write(buffer, tableEntity.getDraft());
                    }
            );
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state,
                        @NotNull Level level,
                        @NotNull BlockPos pos,
                        @NotNull BlockState newState,
                        boolean isMoving) {
        // Drops spill only when the block itself changes, so a state change that keeps this block
        // also keeps the stored items.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            // Drained before the parent call, while the block entity can still be looked up at
            // pos. Client levels skip this.
            if (!level.f_46443_ && blockEntity instanceof TalismanTableBlockEntity tableEntity) {
                for (ItemStack drop : tableEntity.drainDrops()) {
                    Block.m_49840_(level, pos, drop);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    private static long createSessionNonce(ServerPlayer player) {
        long nonce;
        do {
            // Redraws until nonzero, so a session nonce is never 0.
            nonce = player.m_217043_().m_188505_();
        } while (nonce == 0L);
        return nonce;
    }

    @Override
    public void m_5871_(@NotNull ItemStack stack,
                        @Nullable BlockGetter level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        // Two hint lines are appended after whatever the parent adds: gray first, then dark gray.
        super.m_5871_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.talisman_table.hint").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.talisman_table.storage").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public int getFlammability(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, Direction face) {
        return WOOD_FLAMMABILITY;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, Direction face) {
        return WOOD_FIRE_SPREAD_SPEED;
    }

}
