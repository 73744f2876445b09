/*
 * Provides the refining core block, which carries a boolean LIT state that starts false and owns a
 * RefiningCoreBlockEntity. On the side where level.f_46443_ is false, the block entity is ticked
 * through serverTick, and its IO container is dropped when the block is replaced by a different
 * block. When the block is used there, RefiningFurnaceStructure.missingBlocks checks the
 * surrounding structure. If blocks are missing, the player gets a count message and a
 * ToggleRefiningGhostPacket; otherwise a RefiningMenu screen opens for this position. The item
 * tooltip adds usage and structure sections.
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
import net.minecraft.network.chat.Component;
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

public class RefiningCoreBlock extends Block implements EntityBlock {
    /**
     * Boolean state property that both the constructor and placement set to false.
     */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public RefiningCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LIT);
    }

    @Nullable
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        // A freshly placed core always starts with LIT false, whatever the placement context
        // holds.
        return m_49966_().m_61124_(LIT, false);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new RefiningCoreBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
        // When level.f_46443_ is set, no ticker is returned, so serverTick only runs where the
        // flag is false.
        if (level.f_46443_) {
            return null;
        }
        // The lambda's cast of be holds because the helper passes the ticker on only when the
        // requested type is REFINING_CORE.
        return createTickerHelper(type, ModBlockEntities.REFINING_CORE.get(), (lvl, pos, st, be) -> ((RefiningCoreBlockEntity) be).serverTick());
    }

    /**
     * Returns the ticker unchanged when the two types are the same instance, and null otherwise;
     * for example, a request for any other block entity type gets no ticker.
     */
    private static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<E> createTickerHelper(BlockEntityType<E> requestedType, BlockEntityType<A> expectedType, BlockEntityTicker<? super A> ticker) {
        return expectedType == requestedType ? (BlockEntityTicker<E>) ticker : null;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean isMoving) {
        // The drop only happens when the new state belongs to a different block, so a state change
        // such as toggling LIT keeps the stored items in place.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof RefiningCoreBlockEntity refiningCore) {
                Containers.m_19002_(level, pos, refiningCore.getIoContainer());
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        if (!level.f_46443_) {
            // The structure is checked on every use, before a menu can open, so an incomplete
            // furnace never reaches the menu.
            List<RefiningFurnaceStructure.MissingBlock> missing = RefiningFurnaceStructure.missingBlocks(level, pos);
            if (!missing.isEmpty()) {
                // The count of missing blocks is the message argument; for example, three absent
                // blocks give 3.
                player.m_5661_(Component.m_237110_("message.teldavo_cultivation.refining_furnace.incomplete", missing.size())
                        .m_130940_(ChatFormatting.GOLD), true);
                if (player instanceof ServerPlayer serverPlayer) {
                    // The packet goes to this player only and carries the core's position.
                    ModNetwork.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> serverPlayer),
                            new ToggleRefiningGhostPacket(pos)
                    );
                }
                // The use is consumed even though nothing opens, so the interaction goes no
                // further.
                return InteractionResult.CONSUME;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                // The menu factory binds RefiningMenu to this pos, and the same pos is written
                // into the extra data sent with the open request.
                NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                        (containerId, inventory, p) -> new RefiningMenu(containerId, inventory, pos),
                        Component.m_237115_("block.teldavo_cultivation.refining_core")
                    ), buf -> buf.m_130064_(pos));
            }
            return InteractionResult.CONSUME;
        }
        // Where f_46443_ is set, SUCCESS is returned without any structure check or menu.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        // After the lines from super, two sections follow, each with one line: a usage hint, then
        // the structure description.
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.refining_core.hint")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.structure");
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_("tooltip.teldavo_cultivation.refining_core.structure")));
    }
}
