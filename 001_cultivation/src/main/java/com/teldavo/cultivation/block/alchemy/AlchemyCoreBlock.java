/*
 * Checks the furnace structure when a player interacts with this block: if blocks are missing it
 * reports how many and sends a ghost-toggle packet to that player, otherwise it opens an
 * AlchemyMenu bound to this position. Each position gets an AlchemyCoreBlockEntity, whose
 * serverTick is driven by a ticker that is attached only when the level's f_46443_ flag is false
 * and the requested type is ALCHEMY_CORE. The LIT property is registered in the state definition
 * and starts false both in the default state and on placement. When the block is replaced by a
 * different block, the entity's IO container is dropped before the parent removal runs.
 */
package com.teldavo.cultivation.block.alchemy;

import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ToggleAlchemyGhostPacket;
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

/**
 * 炼丹炉核心方块。负责判定炉体完成度、打开 {@link AlchemyMenu}、声明 LIT 状态。
 */
public class AlchemyCoreBlock extends Block implements EntityBlock {

    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public AlchemyCoreBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state sets LIT to false, which works only because m_7926_ registers LIT in
        // this block's state definition.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LIT);
    }

    @Override
    @Nullable
    public BlockState m_5573_(@NotNull BlockPlaceContext ctx) {
        // Placement ignores the context entirely, so every newly placed core starts with LIT
        // false.
        return this.m_49966_().m_61124_(LIT, false);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new AlchemyCoreBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state,
                                                                  @NotNull BlockEntityType<T> type) {
        // No ticker is returned when f_46443_ is set, so serverTick runs only in levels where that
        // flag is false.
        if (level.f_46443_) return null;
        return createTickerHelper(type, ModBlockEntities.ALCHEMY_CORE.get(),
                (tickLevel, tickPos, tickState, be) -> be.serverTick());
    }

    @SuppressWarnings("unchecked")
    private static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<E> createTickerHelper(
            BlockEntityType<E> requestedType, BlockEntityType<A> expectedType,
            BlockEntityTicker<? super A> ticker) {
        // The cast is sound because the two types are the same instance: a request for
        // ALCHEMY_CORE gets the lambda, and any other type gets null.
        return expectedType == requestedType ? (BlockEntityTicker<E>) ticker : null;
    }

    @Override
    @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                     @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // When f_46443_ is set the interaction ends here with SUCCESS, so the structure check, the
        // packet and the menu logic never run in that level.
        if (level.f_46443_) return InteractionResult.SUCCESS;

        List<AlchemyFurnaceStructure.MissingBlock> missing =
                AlchemyFurnaceStructure.missingBlocks(level, pos);
        // With, for example, three missing blocks, the message receives 3 as its argument and is
        // shown in gold. The ghost packet goes only to this player, and the menu is not opened.
        if (!missing.isEmpty()) {
            player.m_5661_(
                    Component.m_237110_("message.teldavo_cultivation.alchemy_furnace.incomplete", missing.size())
                            .m_130940_(ChatFormatting.GOLD),
                    true);
            if (player instanceof ServerPlayer sp) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new ToggleAlchemyGhostPacket(pos));
            }
            return InteractionResult.CONSUME;
        }

        // The position written into the extra-data buffer is the same pos passed to the
        // server-side AlchemyMenu. Players that are not ServerPlayer get no screen but still
        // receive CONSUME.
        if (player instanceof ServerPlayer sp) {
            NetworkHooks.openScreen(sp,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new AlchemyMenu(id, inv, pos),
                            Component.m_237115_("block.teldavo_cultivation.alchemy_core")),
                    buf -> buf.m_130064_(pos));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean moved) {
        // Contents are dropped only when the block itself changes. A state-only change, such as
        // flipping LIT, keeps the same block and leaves the container intact.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof AlchemyCoreBlockEntity ace) {
                Containers.m_19002_(level, pos, ace.getIoContainer());
            }
        }
        // The parent call comes after the drop, so the block entity is still reachable at pos when
        // its contents are spilled.
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Parent tooltip lines come first, followed by a usage section with a hint line and then a
        // structure section with a stats line.
        super.m_5871_(stack, level, tooltip, flag);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.alchemy_core.hint")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.structure");
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_("tooltip.teldavo_cultivation.alchemy_core.structure")));
    }
}
