/*
 * Defines the alchemy core block, which keeps a horizontal direction and a LIT flag in its state,
 * creates an AlchemyCoreBlockEntity and ticks it through serverTick. A right click first asks
 * AlchemyFurnaceStructure which furnace blocks are missing. If any are, the player sees how many,
 * and that player's client is told to toggle the ghost layer at this position. Otherwise the
 * AlchemyMenu opens for the same position. When the block is replaced by a different block, the
 * entity's IO container is dropped before the inherited removal runs, and the item tooltip adds
 * usage and structure sections.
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
import net.minecraft.core.Direction;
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

/**
 * 炼丹炉核心方块：水平朝向 + LIT 状态，方块实体为 {@link AlchemyCoreBlockEntity}。
 *
 * <p>右键 = 验结构后开 {@link AlchemyMenu} 界面，方块被移除时掉落核心 IO 箱物品。
 */
public class AlchemyCoreBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Boolean property registered alongside the direction; new and placed blocks always start with
     * it false.
     */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public AlchemyCoreBlock(BlockBehaviour.Properties props) {
        super(props);
        // Default state is facing NORTH and not lit; both values must be properties declared in
        // the state builder below.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        // Declares the direction and LIT; every property read or set elsewhere in this class has
        // to appear here.
        builder.m_61104_(f_54117_, LIT);
    }

    @Override @Nullable
    public BlockState m_5573_(@NotNull BlockPlaceContext ctx) {
        // Placement takes a direction computed from the placement context instead of the default
        // NORTH, and resets LIT to false.
        return m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_())
                .m_61124_(LIT, false);
    }

    @Override @NotNull
    public BlockState m_6843_(@NotNull BlockState st, @NotNull Rotation rot) {
        // Rotation maps only the stored direction and leaves LIT untouched.
        return st.m_61124_(f_54117_, rot.m_55954_(st.m_61143_(f_54117_)));
    }

    @Override @NotNull
    public BlockState m_6943_(@NotNull BlockState st, @NotNull Mirror mir) {
        // Mirroring turns the current direction into a rotation and applies it back to the state,
        // so only the direction can change.
        return st.m_60717_(mir.m_54846_(st.m_61143_(f_54117_)));
    }

    @Override @Nullable
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new AlchemyCoreBlockEntity(pos, state);
    }

    @Override @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state,
                                                                  @NotNull BlockEntityType<T> type) {
        // Returns no ticker when the f_46443_ flag is set, so serverTick runs only on the other
        // side, the same side that handles clicks below.
        if (level.f_46443_) return null;
        // Ticks only block entities whose type is exactly the registered alchemy core type; any
        // other requested type gets null.
        return createTickerHelper(type, ModBlockEntities.ALCHEMY_CORE.get(),
                (lvl, pos, st, be) -> (be).serverTick());
    }

    @SuppressWarnings("unchecked")
    private static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<E> createTickerHelper(
            BlockEntityType<E> requestedType, BlockEntityType<A> expectedType, BlockEntityTicker<? super A> ticker) {
        // Compares the two types by reference; the unchecked cast holds only because a match means
        // E and A are the same type.
        return expectedType == requestedType ? (BlockEntityTicker<E>) ticker : null;
    }

    @Override @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                     @NotNull Player player, @NotNull InteractionHand hand,
                                     @NotNull BlockHitResult hit) {
        // Returns SUCCESS early when f_46443_ is set; the structure check, the messaging and the
        // menu run only on the other side.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // 结构不完整时拦截右键：不开界面，提示缺失数量，并通知该玩家的客户端切换幽灵层显示。
        List<AlchemyFurnaceStructure.MissingBlock> missing = AlchemyFurnaceStructure.missingBlocks(level, pos);
        if (!missing.isEmpty()) {
            // Shows a gold message filled with the number of missing blocks, passing true as the
            // second argument; for example, 3 missing blocks fill the key's argument with 3.
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.alchemy_furnace.incomplete", missing.size())
                    .m_130940_(ChatFormatting.GOLD), true);
            if (player instanceof ServerPlayer sp) {
                // The ghost toggle packet goes only to the clicking player's connection and
                // carries this core's position.
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new ToggleAlchemyGhostPacket(pos));
            }
            // Returns CONSUME so the click counts as handled even though no screen opened.
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer sp) {
            // The extra buffer carries the core position, so the receiving side can build its menu
            // for the same block as the AlchemyMenu created here.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, p) -> new AlchemyMenu(id, inv, pos),
                    Component.m_237115_("block.teldavo_cultivation.alchemy_core")), buf -> buf.m_130064_(pos));
        }
        // A player that is not a ServerPlayer reaches this line without a screen but still
        // consumes the click.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                       @NotNull BlockState newState, boolean isMoving) {
        // Drops only when the new state belongs to another block; a state change of this same
        // block, such as toggling LIT, keeps the IO contents.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof AlchemyCoreBlockEntity ace) {
                // Contents are scattered at the core's position before the super call, while the
                // block entity can still be read from the level.
                Containers.m_19002_(level, pos, ace.getIoContainer());
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    // ---- 物品 tooltip ----
    @Override
    public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter level, @NotNull List<Component> tooltip,
                         @NotNull TooltipFlag flag) {
        // The inherited lines come first, then a usage section with a hint line and a structure
        // section with a stats line.
        super.m_5871_(stack, level, tooltip, flag);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.alchemy_core.hint")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.structure");
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_("tooltip.teldavo_cultivation.alchemy_core.structure")));
    }
}
