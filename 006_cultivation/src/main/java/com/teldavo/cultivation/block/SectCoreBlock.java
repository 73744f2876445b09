/*
 * Implements a two-block-tall sect core. Placing it fills the block above with an upper half that
 * shares the same facing, and base resolves either half to the lower position. That lower position
 * is what gets bound in SectSavedData, opened through SectCoreService and reported to diplomacy on
 * removal. Breaking either half takes the other with it, with drops in survival and without them
 * in creative, and the REMOVING flag stops that removal from bouncing back between the halves.
 * Pistons cannot push either half.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.sect.SectCoreService;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SectCoreBlock extends HorizontalDirectionalBlock {
    /**
     * True on the top half and false on the bottom; placement always yields the bottom half, and
     * the placed-by hook creates the top one.
     */
    public static final BooleanProperty UPPER = BooleanProperty.m_61465_("upper");
    // Guards against the two halves removing each other recursively.
    private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> false);

    public SectCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(UPPER, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, UPPER);
    }

    @Override public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos lower = context.m_8083_();
        // Placement is refused when there is no room for the top half: the clicked position must
        // sit below the highest buildable layer, and the block above must be replaceable by this
        // placement. With a build limit of 320, a base at y 319 would put the top half at 320, so
        // it is rejected.
        if (lower.m_123342_() >= context.m_43725_().m_151558_() - 1
                || !context.m_43725_().m_8055_(lower.m_7494_()).m_60629_(context)) {
            return null;
        }
        // Faces opposite the placer's horizontal look direction, so the front turns toward them.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    public static BlockPos base(BlockPos pos, BlockState state) {
        // Maps either half to the lower block, the single position both halves use as the core's
        // key.
        return state.m_61143_(UPPER) ? pos.m_7495_() : pos;
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The table box is narrow along the facing axis: for east or west facing it spans x 4 to
        // 12 and z 1 to 15, and otherwise the reverse.
        boolean x = state.m_61143_(f_54117_).m_122434_() == Direction.Axis.X;
        VoxelShape table = x ? m_49796_(4, 0, 1, 12, 16, 15) : m_49796_(1, 0, 4, 15, 16, 12);
        // Only the lower half adds the six-pixel-high base slab under the table.
        return state.m_61143_(UPPER) ? table : Shapes.m_83110_(table, m_49796_(0, 0, 1, 16, 6, 15));
    }

    public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }

    @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity who, ItemStack stack) {
        // Copies the placed state, facing included, into the block above with the top flag set.
        level.m_7731_(pos.m_7494_(), state.m_61124_(UPPER, true), 3);
        if (who instanceof ServerPlayer player) {
            // Binding uses the placed lower position; the returned status becomes the tail of a
            // translation key shown to the player as an overlay message.
            String status = SectSavedData.get(player.m_284548_()).bindPlacedManagementCore(player, pos);
            player.m_5661_(Component.m_237115_("sect_core." + status), true);
        }
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                               Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main hand opens the screen, so one click does not open it twice, and the
        // service always gets the lower position whichever half was clicked.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer server) SectCoreService.open(server, base(pos, state));
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative mode the partner is cleared without drops before the normal break runs.
        if (!level.f_46443_ && player.m_7500_()) removePartner(level, pos, state, false);
        super.m_5707_(level, pos, state, player);
    }

    private void removePartner(Level level, BlockPos pos, BlockState state, boolean drop) {
        if (REMOVING.get()) return;
        // The partner is directly below the top half or directly above the bottom half.
        BlockPos other = state.m_61143_(UPPER) ? pos.m_7495_() : pos.m_7494_();
        BlockState partner = level.m_8055_(other);
        // Stops when the neighbour is not this block or is the same half, so an unrelated or
        // mismatched block next to the core is left alone.
        if (!partner.m_60713_(this) || partner.m_61143_(UPPER) == state.m_61143_(UPPER)) return;
        // While the flag is set, the partner's own removal hook reaches removePartner and returns
        // at once; clearing it in finally means a failure cannot leave the thread stuck with the
        // flag on.
        REMOVING.set(true);
        try {
            if (drop) level.m_46961_(other, true);
            else level.m_7731_(other, Blocks.f_50016_.m_49966_(), 35);
        } finally {
            REMOVING.remove();
        }
    }

    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        super.m_6810_(state, level, pos, replacement, moved);
        // Client-side calls and same-block replacements, such as a change of facing or half, are
        // ignored, so only real removals reach diplomacy and the partner.
        if (level.f_46443_ || state.m_60713_(replacement.m_60734_())) return;
        if (level instanceof ServerLevel server) {
            SectSavedData data = SectSavedData.get(server);
            // Diplomacy is told about the core by its lower position, whichever half was removed.
            data.diplomacy.coreRemoved(server.m_7654_(), server, base(pos, state));
        }
        removePartner(level, pos, state, true);
    }

    @Override public void m_5871_(ItemStack stack, BlockGetter level,
                                  List<Component> tooltip, TooltipFlag flag) {
        // Adds a single gray translated hint line to the item tooltip.
        tooltip.add(Component.m_237115_("sect_core.item_hint").m_130940_(ChatFormatting.GRAY));
    }
}
