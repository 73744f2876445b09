/*
 * Horizontal-facing block with a LIT flag whose RefiningCoreBlockEntity is ticked only on the
 * server. A right-click on the server checks RefiningFurnaceStructure first. If the structure is
 * incomplete, it shows the missing count and sends the player a packet that toggles the ghost
 * overlay; otherwise it opens a RefiningMenu for this position. When the block is replaced by a
 * different block, the server drops the IO container and hands the escrowed upgrade to
 * RefiningArtifactRecoverySavedData. The tooltip adds usage and structure sections.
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
     * Both the default state and placement set this to false.
     */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public RefiningCoreBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state gives NORTH and unlit for any state not built through m_5573_.
        // RefiningFurnaceStructure reads the facing property to rotate its layout.
        m_49959_(this.f_49792_.m_61090_()
            .m_61124_(f_54117_, Direction.NORTH)
            .m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the m_61124_ calls in the constructor and
        // placement would have no property to set.
        builder.m_61104_(f_54117_, LIT);
    }

    @Nullable
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext ctx) {
        // The facing chosen at placement decides which rotation of the furnace layout must be
        // built around the core.
        return m_49966_()
            .m_61124_(f_54117_, ctx.m_8125_().m_122424_())
            .m_61124_(LIT, false);
    }

    @Override
    public @NotNull BlockState m_6843_(@NotNull BlockState state, @NotNull Rotation rotation) {
        // Only the facing changes under rotation, and the structure check follows it because it
        // reads this property.
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public @NotNull BlockState m_6943_(@NotNull BlockState state, @NotNull Mirror mirror) {
        // Mirroring is expressed as a rotation of the facing, so LIT is kept as it was.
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
        // Clients get no ticker, so serverTick runs only in server levels.
        if (level.f_46443_) return null;
        return createTickerHelper(type, ModBlockEntities.REFINING_CORE.get(), (lvl, pos, st, be) -> be.serverTick());
    }

    @SuppressWarnings("unchecked")
    private static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<E> createTickerHelper(
        BlockEntityType<E> requestedType,
        BlockEntityType<A> expectedType,
        BlockEntityTicker<? super A> ticker) {
        // A ticker is returned only when the requested type is REFINING_CORE. The double cast
        // changes the generic type, and it rests entirely on that identity check.
        return expectedType == requestedType ? (BlockEntityTicker<E>) (BlockEntityTicker<?>) ticker : null;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                         @NotNull BlockState newState, boolean moved) {
        // State-only changes to the same block, such as LIT or facing updates, skip the drops
        // below.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof RefiningCoreBlockEntity rce && !level.f_46443_) {
                // The IO container is dropped directly. The escrowed upgrade goes through the
                // recovery queue instead, so a denied spawn can be retried.
                Containers.m_19002_(level, pos, rce.getIoContainer());
                ItemStack escrowedUpgrade = rce.takeUpgradeEscrowForDrop();
                if (!escrowedUpgrade.m_41619_() && level instanceof ServerLevel serverLevel) {
                    // The recovery queue drops the stack and retries later if the spawn is denied.
                    RefiningArtifactRecoverySavedData.enqueueAndAttempt(serverLevel, pos, escrowedUpgrade);
                }
            }
        }
        // The drops run before the super call, while the block entity is still reachable through
        // m_7702_.
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                          @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // The client answers SUCCESS without checking anything, and the structure check and menu
        // opening happen only on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // The check uses the core's own facing, so the list matches the rotation the player has to
        // build.
        List<RefiningFurnaceStructure.MissingBlock> missing = RefiningFurnaceStructure.missingBlocks(level, pos);
        if (!missing.isEmpty()) {
            player.m_5661_(
                Component.m_237110_("message.teldavo_cultivation.refining_furnace.incomplete", missing.size())
                    .m_130940_(ChatFormatting.GOLD),
                true);
            // Tell the client to toggle the ghost overlay of the structure at this position.
            if (player instanceof ServerPlayer sp) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new ToggleRefiningGhostPacket(pos));
            }
            // Returns CONSUME after the warning, so the menu is never opened for an incomplete
            // furnace.
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The position is also written to the extra-data buffer, so the client side receives
            // the same pos the server menu was built with.
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                (containerId, playerInv, p) -> new RefiningMenu(containerId, playerInv, pos),
                Component.m_237115_("block.teldavo_cultivation.refining_core")),
                buf -> buf.m_130064_(pos));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter level,
                                List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The inherited tooltip lines come first, followed by the usage and structure sections.
        super.m_5871_(stack, level, tooltip, flag);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.refining_core.hint")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.structure");
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_("tooltip.teldavo_cultivation.refining_core.structure")));
    }
}
