/*
 * Defines the core block of the refining furnace, which faces a horizontal direction and carries a
 * LIT flag, and owns a RefiningCoreBlockEntity that is ticked only when f_46443_ is false.
 * Interaction first checks the furnace structure through RefiningFurnaceStructure.missingBlocks.
 * An incomplete structure gets a count message and a ToggleRefiningGhostPacket for that player,
 * and a complete one opens a RefiningMenu bound to this position. When the block is swapped for a
 * different block, the entity's IO container is spilled and any escrowed upgrade goes to
 * RefiningArtifactRecoverySavedData instead of being dropped.
 */
package com.teldavo.cultivation.block.refining;

import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ToggleRefiningGhostPacket;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefiningCoreBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Reused from BlockStateProperties, so this is the same LIT property other blocks use, not a
     * new one.
     */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public RefiningCoreBlock(BlockBehaviour.Properties props) {
        super(props);
        // Every new state starts facing NORTH and unlit; m_5573_ below sets facing again when the
        // block is placed.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the m_61124_ calls in the constructor and at
        // placement fail for lack of the property.
        builder.m_61104_(f_54117_, LIT);
    }

    @Nullable
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext ctx) {
        // Facing comes from the placement context's direction passed through m_122424_, and LIT is
        // always reset to false, so a freshly placed core is never lit.
        return this.m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_()).m_61124_(LIT, false);
    }

    @Override
    public @NotNull BlockState m_6843_(@NotNull BlockState state, @NotNull Rotation rotation) {
        // Only the facing property is remapped by the rotation; LIT is kept as it is.
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public @NotNull BlockState m_6943_(@NotNull BlockState state, @NotNull Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new RefiningCoreBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
        // No ticker is returned when f_46443_ is set, so serverTick runs only in the other level.
        if (level.f_46443_) return null;
        return createTickerHelper(type, ModBlockEntities.REFINING_CORE.get(), (lvl, pos, st, be) -> (be).serverTick());
    }

    @SuppressWarnings("unchecked")
    private static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<E> createTickerHelper(BlockEntityType<E> requestedType, BlockEntityType<A> expectedType, BlockEntityTicker<? super A> ticker) {
        // The cast is reached only when both types are the same object, so any other requested
        // type gets null and no ticker.
        return expectedType == requestedType ? (BlockEntityTicker<E>) ticker : null;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean moved) {
        // Cleanup runs only when the new state belongs to a different block; a state change on
        // this same block, such as flipping LIT, keeps the entity and its items.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof RefiningCoreBlockEntity rce && !level.f_46443_) {
                Containers.m_19002_(level, pos, rce.getIoContainer());
                // The escrowed upgrade is taken out of the entity rather than spilled with the
                // container, and only a non-empty stack in a ServerLevel is queued for recovery.
                ItemStack escrowedUpgrade = rce.takeUpgradeEscrowForDrop();
                if (!escrowedUpgrade.m_41619_() && level instanceof ServerLevel serverLevel) {
                    RefiningArtifactRecoverySavedData.enqueueAndAttempt(serverLevel, pos, escrowedUpgrade);
                }
            }
        }
        // Called after the cleanup so the block entity can still be read at pos while items are
        // spilled.
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;

        // An incomplete furnace stops here: the action bar shows how many blocks are missing, only
        // this player gets the ghost packet for pos, and no menu opens.
        List<RefiningFurnaceStructure.MissingBlock> missing = RefiningFurnaceStructure.missingBlocks(level, pos);
        if (!missing.isEmpty()) {
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.refining_furnace.incomplete", missing.size()).m_130940_(ChatFormatting.GOLD), true);
            if (player instanceof ServerPlayer sp) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new ToggleRefiningGhostPacket(pos));
            }
            return InteractionResult.CONSUME;
        }

        if (player instanceof ServerPlayer sp) {
            // The position is written into the open-screen buffer so the menu on the receiving end
            // can find the same core that the server-side RefiningMenu is built with.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider((cid, inv, p) -> new RefiningMenu(cid, inv, pos), Component.m_237115_("block.teldavo_cultivation.refining_core")), buf -> buf.m_130064_(pos));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);

        // Adds a usage section with a hint line, then a structure section with a stats line, after
        // the tooltip lines from super.
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.refining_core.hint")));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.structure");
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_("tooltip.teldavo_cultivation.refining_core.structure")));
    }
}
