/*
 * Shared behaviour for formation flag blocks, which have no block entity. It keeps a horizontal
 * facing in the block state, uses a thin full-height post shape and reports fence pathing. The
 * tooltip is built from formationType() and flagTier(), which subclasses supply. A compass
 * right-click hands linking to FormationCompassItem.tryLinkFlag, and a support rule turns the flag
 * into air once the block below stops holding it.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.item.FormationCompassItem;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 各阵种阵旗方块的公共基类，不带 BlockEntity。<br>
 * 朝向随放置者，需有下方支撑；寻路按栅栏处理。
 */
public abstract class FormationFlagBlock extends HorizontalDirectionalBlock {

    /** 碰撞/选区外形：居中的细柱，整格高。 */
    public static final VoxelShape SHAPE = Shapes.m_83048_(0.375, 0.0, 0.375, 0.625, 1.0, 0.625);

    protected FormationFlagBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Gives the default state a NORTH facing. Placement replaces it with a facing derived from
        // the placer.
        m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    /** 本阵旗所属阵种。 */
    public abstract FormationType formationType();

    /** 本阵旗品阶。 */
    public abstract ItemTier flagTier();

    /** 工具提示：阵种标题 + 本品效果说明 + 内力消耗。 */
    @Override
    public void m_5871_(@NotNull ItemStack stack, BlockGetter level, @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        // Per-flag tooltip keys hang off the formation id: the summary key suffix is ".summary",
        // and the effect line adds the tier's id, so each tier of a formation needs its own
        // translation.
        String baseKey = "tooltip.teldavo_cultivation.formation_flag." + formationType().id();
        // Locale.ROOT keeps the number format independent of the player's locale. "%.0f" rounds
        // half-up to a whole number, so a drain of 12.5 prints as 13 and 12.4 as 12.
        String drain = String.format(Locale.ROOT, "%.0f",
                formationType().drainPerBlockPerHour(flagTier()));
        tooltip.add(TooltipUtils.tieredName(
                Component.m_237115_(formationType().translationKey()), flagTier()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(baseKey + ".summary")));
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_(baseKey + "." + flagTier().id())));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.formation_flag.common.drain", drain)));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.formation_flag.common.link")));
    }

    @Override
    protected void m_7926_(StateDefinition.@NotNull Builder<Block, BlockState> builder) {
        // The facing property is registered here; the constructor's default-state call depends on
        // it being part of the state definition.
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Starts from the default state and sets only the facing, taken from the placing context's
        // direction turned by m_122424_.
        return m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
    }

    /** 寻路类型：与栅栏相同。 */
    @Override
    public BlockPathTypes getBlockPathType(BlockState state,
            BlockGetter level, BlockPos pos, @Nullable Mob mob) {
        // Returned for every state and mob, so pathing treats each flag like a fence post.
        return BlockPathTypes.FENCE;
    }

    @Override
    @NotNull
    public VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                              @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPE;
    }

    /** 右键：持指南针 → 链接本阵旗（{@link FormationCompassItem#tryLinkFlag}）。 */
    @Override
    @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                     @NotNull Player player, @NotNull InteractionHand hand,
                                     @NotNull BlockHitResult hitResult) {
        ItemStack held = player.m_21120_(hand);
        // Any compass in the used hand is enough; unlike the core plate, sneaking is not required
        // here.
        if (held.m_41720_() instanceof FormationCompassItem) {
            // Linking runs only on the server. The client still returns early, so the click does
            // not fall through to the parent.
            if (!level.f_46443_) {
                FormationCompassItem.tryLinkFlag(held, level, pos, player, this);
            }
            // The result is picked from the side flag, so both sides treat the click as handled.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Without a compass the click gets the parent's handling.
        return super.m_6227_(state, level, pos, player, hand, hitResult);
    }

    // ---- 必须有支撑：下方不能承托时阵旗变为空气 ----

    @Override
    public boolean m_7898_(@NotNull BlockState state, @NotNull LevelReader level, @NotNull BlockPos pos) {
        // Support means the state below must accept the upward face at that position; being in the
        // air or on a non-supporting block fails.
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public @NotNull BlockState m_7417_(@NotNull BlockState state, @NotNull Direction direction,
                                       @NotNull BlockState neighborState, @NotNull LevelAccessor level,
                                       @NotNull BlockPos pos, @NotNull BlockPos neighborPos) {
        // Only a change on the DOWN side is checked. Losing support returns the air state in place
        // of the flag, while every other neighbour change defers to the parent.
        return direction == Direction.DOWN && !m_7898_(state, level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
