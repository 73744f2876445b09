/*
 * Right-clicking this quarter-height cushion seats the player on an invisible SeatEntity spawned
 * on the server. Nothing happens if the player is already riding something, or if an occupied seat
 * already belongs to this position. When the cushion is replaced by a different block, the maid
 * compatibility module is told. Every SeatEntity tied to this position then has its riders ejected
 * and is discarded, so seats do not outlive their cushion. The tooltip lists the cushion's effects
 * and a usage hint.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 蒲团方块。
 *
 * <p>玩家右键后，服务端创建一个隐形 {@link SeatEntity} 让玩家 startRiding；
 * 若该蒲团上已有人坐着，则不再生成新的座位。
 */
public class CushionBlock extends Block {
    /**
     * Full width and a quarter block tall (0 to 0.25 in block units); returned as the outline
     * shape for every state.
     */
    private static final VoxelShape SHAPE = Shapes.m_83048_(0, 0, 0, 1, 0.25, 1);

    public CushionBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // A player who is already riding passes, so no second seat is spawned and the click may go
        // to other handlers.
        if (player.m_20159_()) {
            return InteractionResult.PASS;
        }
        // The client only reports success; seats are spawned solely on the server, so only one
        // SeatEntity is created per sitting.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // 已有人坐在该蒲团上（即该位置已有带乘客的 SeatEntity）时不重复生成
        List<SeatEntity> existing = level.m_45976_(SeatEntity.class, new AABB(pos).m_82400_(0.5));
        // The search box is the cushion cell grown by 0.5 on every side, so seats of neighbouring
        // cushions can appear in this list; the position test filters them out.
        for (SeatEntity seat : existing) {
            // A seat at this position with no passengers does not block; a new seat is spawned
            // beside it.
            if (seat.cushionPosition().equals(pos) && !seat.m_20197_().isEmpty()) {
                return InteractionResult.PASS;
            }
        }
        SeatEntity seat = new SeatEntity(level, pos);
        level.m_7967_(seat);
        // The true argument forces the mount; CONSUME then ends the interaction on the server.
        player.m_7998_(seat, true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237115_("tooltip.teldavo_cultivation.cushion.absorb_mult")));
        tooltip.add(TooltipUtils.positiveLine(Component.m_237115_("tooltip.teldavo_cultivation.cushion.absorb_range")));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.cushion.use_hint")));
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean moving) {
        // Only a change to a different block counts as removal; state changes within this block
        // keep the seats and the maid data.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level instanceof ServerLevel server) {
                // 通知女仆兼容模块该蒲团已被移除
                MaidCultivationAccess.cushionRemoved(server, pos);
            }
            // 拔蒲团：移除上面的 SeatEntity
            List<SeatEntity> seats = level.m_45976_(SeatEntity.class, new AABB(pos).m_82400_(0.5));
            for (SeatEntity seat : seats) {
                if (seat.cushionPosition().equals(pos)) {
                    // Riders are ejected before the seat is discarded, so nobody is left riding a
                    // removed entity.
                    seat.m_20153_();
                    seat.m_146870_();
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }
}
