/*
 * Defines a tiered floor-plate block that owns a FormationCorePlateBlockEntity and connects player
 * clicks, drops and removal to that entity. Ticking happens only on the server, where each tick is
 * forwarded to serverTick. A right-click either locks the plate with a sneaking compass or opens
 * the formation menu, sending the position and name along. Protection-recovery data moves out of
 * the entity into dropped or picked items, and back into a fresh entity when such an item is
 * placed. Replacing the block with a different block releases its transport registration and then
 * calls onBlockRemoved.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.cultivation.qi.formation.CoreTier;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.item.FormationCompassItem;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.transport.TransportSavedData;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 阵法奠基石（按品阶装饰地砖）。<br>
 * 右键打开阵法控制菜单；Shift+指南针锁阵基。<br>
 * BlockEntity 见 {@link FormationCorePlateBlockEntity}。
 */
public class FormationCorePlateBlock extends Block implements EntityBlock {

    /** 地砖的碰撞/选区外形——只占底面一层。 */
    public static final VoxelShape SHAPE = Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, 0.1875, 1.0);

    /**
     * Fixed at construction. It drives the tooltip's capacity, the flag limit and the tier shown
     * in the name line.
     */
    private final CoreTier tier;

    public FormationCorePlateBlock(BlockBehaviour.Properties properties, CoreTier tier) {
        super(properties);
        this.tier = tier;
    }

    public CoreTier coreTier() {
        return tier;
    }

    /** 单个阵基可链接的最大阵旗数。 */
    private static int maxLinkedFlagsFor(CoreTier tier) {
        // The switch has no default branch, so it compiles only while every CoreTier constant has
        // a case. Adding a tier means adding a limit here. For example, MID yields 5, which the
        // tooltip shows as the maximum number of linked flags.
        return switch (tier) {
            case LOW -> 1;
            case MID -> 5;
            case HIGH -> 10;
            case SUPREME -> 30;
            case IMMORTAL -> 50;
        };
    }

    @Override
    public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        // The capacity is the raw decimal of tier.maxQi() wrapped as literal text, so it is not
        // localised or grouped.
        Component maxText = Component.m_237113_(Long.toString(tier.maxQi()));
        tooltip.add(TooltipUtils.tieredName(
                Component.m_237115_("tooltip.teldavo_cultivation.formation_core_plate.title"), tier.itemTier()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.formation_core_plate.summary")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.formation_core_plate.capacity", maxText)));
        // The int limit goes in as a format argument of the max_flags translation rather than as
        // preformatted text.
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.formation_core_plate.max_flags", maxLinkedFlagsFor(tier))));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.formation_core_plate.link")));
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.formation_core_plate.activate")));
    }

    /**
     * The shape ignores state and context, so both collision and selection cover only the bottom
     * 0.1875 (3/16) of the cell.
     */
    @Override
    @NotNull
    public VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                              @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPE;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new FormationCorePlateBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state,
                                                                  @NotNull BlockEntityType<T> type) {
        // The client gets no ticker, so serverTick never runs client-side.
        if (level.f_46443_) return null;
        // The type comparison guards the cast below; for any other block entity type no ticker is
        // returned.
        return type == ModBlockEntities.FORMATION_CORE_PLATE.get()
                ? (lvl, pos, st, be) -> ((FormationCorePlateBlockEntity) be).serverTick()
                : null;
    }

    /**
     * 右键交互：Shift+指南针 = 锁定为阵基（{@link FormationCompassItem#lockCore}）；
     * 其它一律打开阵法控制菜单。
     */
    @Override
    @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                    @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hitResult) {
        // The client only reports success; all work, including locking and opening the menu, is
        // done on the server pass.
        if (level.f_46443_) return InteractionResult.SUCCESS;

        BlockEntity be = level.m_7702_(pos);
        // If the position holds no core-plate entity, the click passes on and nothing is opened.
        if (!(be instanceof FormationCorePlateBlockEntity core)) return InteractionResult.PASS;

        // Sneaking with a compass in the used hand takes priority over the menu. The held stack
        // itself is handed to lockCore.
        if (player.m_6144_() && player.m_21120_(hand).m_41720_() instanceof FormationCompassItem) {
            FormationCompassItem.lockCore(player.m_21120_(hand), level, pos, player, core);
            return InteractionResult.CONSUME;
        }

        // Only a ServerPlayer can be sent a screen; any other Player still gets CONSUME without a
        // menu.
        if (player instanceof ServerPlayer sp) {
            // 阵名随打开菜单的数据包一并发给客户端
            String coreName = core.getCustomName();
            NetworkHooks.openScreen(sp,
                    new SimpleMenuProvider(
                            (cid, inv, p) -> new FormationMenu(cid, inv, pos),
                            state.m_60734_().m_49954_()),
                    buf -> {
                        // The position is written before the name, and the name write is given 32
                        // as its bound. Whatever reads this buffer has to take the two fields in
                        // this order.
                        buf.m_130064_(pos);
                        buf.m_130072_(coreName, 32);
                    });
        }
        return InteractionResult.CONSUME;
    }

    /** 方块掉落：把阵基的防护恢复数据写进本方块对应的掉落物。 */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        List<ItemStack> drops = super.m_49635_(state, builder);
        // Drops are left untouched when the loot context carries no core-plate entity.
        if (builder.m_287159_(LootContextParams.f_81462_) instanceof FormationCorePlateBlockEntity core) {
            for (ItemStack drop : drops) {
                // Only stacks of this block's own item receive the data; other loot from the table
                // stays as it was.
                if (drop.m_150930_(m_5456_())) core.writeProtectionRecoveryToItem(drop);
            }
        }
        return drops;
    }

    /** 选取方块得到的物品：同 {@link #m_49635_} 写入防护恢复数据。 */
    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        ItemStack stack = super.m_7397_(level, pos, state);
        // If no core-plate entity is at the position, the plain parent stack is returned.
        if (level.m_7702_(pos) instanceof FormationCorePlateBlockEntity core) core.writeProtectionRecoveryToItem(stack);
        return stack;
    }

    /** 放置时：清掉自然阵基标记，再按物品 NBT 还原防护恢复数据。 */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (level.m_7702_(pos) instanceof FormationCorePlateBlockEntity core) {
            // The natural-site mark is cleared first and the item's data restored afterwards, so a
            // placed plate never keeps the natural flag.
            core.clearNaturalSite();
            core.restoreProtectionRecoveryFromItem(stack);
        }
    }

    /**
     * 方块类型真正变化（挖除等）时收尾：释放传送网注册，并通知阵基 BE 已被移除。<br>
     * 同一方块之间的状态替换不触发。
     */
    @Override
    public void m_6810_(BlockState oldState, @NotNull Level level, @NotNull BlockPos pos, BlockState newState, boolean isMoving) {
        // Comparing block types means state swaps within this same block skip the cleanup and keep
        // the entity's registration.
        if (!oldState.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof FormationCorePlateBlockEntity core) {
                // The transport registry lives on the server, but onBlockRemoved is still called
                // on both sides.
                if (level instanceof ServerLevel serverLevel) {
                    TransportSavedData.get(serverLevel.m_7654_()).forget(core.transportId());
                }
                core.onBlockRemoved();
            }
        }
        // The parent call runs last, so the entity lookup above still finds the core before it is
        // dropped.
        super.m_6810_(oldState, level, pos, newState, isMoving);
    }
}
