/*
 * Applies the pill instantly on the server. It resets the holder's zhenyuan allocations, takes
 * about a fifth of cultivation progress as a cost, syncs the data to the client and reports both
 * results in chat. All of this happens in a single m_7203_ call with no held-use phase.
 * Client-side calls, non-server players and players without cultivation data return early, and the
 * stack is not shrunk. The tooltip shows only an effect section.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 洗髓丸。
 * 即时效果：重置真元分配并返还点数，同时扣除约 20% 的修仙进度。
 */
public class MarrowCleansingPillItem extends Item {

    public MarrowCleansingPillItem(Properties props) {
        super(props);
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                       @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client side returns before any data is read, so the reset and the cost are applied
        // only by the server.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19098_(stack);

        CultivationData data = CultivationCapability.get(sp).orElse(null);
        // Without capability data the stack is returned unshrunk and nothing is reset.
        if (data == null) return InteractionResultHolder.m_19098_(stack);

        // The reset runs first. Its returned refund count is used only in the final chat message.
        int refunded = data.marrowResetZhenyuanAllocations();
        long progress = data.getCultivationProgress();
        // 洗髓代价：扣除约 20% 的修仙进度，无论分配表是否为空。
        long cultivationCost = Math.max(0L, Math.round(progress * 0.2));
        if (cultivationCost > 0L) {
            data.setCultivationProgress(progress - cultivationCost);
            sp.m_5661_(Component.m_237110_("message.teldavo_cultivation.marrow_cleansing_pill.cultivation_cost",
                            cultivationCost).m_130940_(ChatFormatting.RED), false);
        }
        // The sync comes after both the reset and the cost, so the client receives both changes in
        // one update.
        CapabilityEvents.syncToClient(sp);
        // Once capability data exists, this path always consumes one item, even when nothing was
        // refunded and no cost was taken.
        stack.m_41774_(1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.9f);
        sp.m_5661_(Component.m_237110_("message.teldavo_cultivation.marrow_cleansing_pill.used", refunded)
                .m_130940_(ChatFormatting.AQUA), false);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The tooltip lists an effect heading, then a description line and a positive line.
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(
                Component.m_237115_("tooltip.teldavo_cultivation.marrow_cleansing_pill")));
        tooltip.add(TooltipUtils.positiveLine(
                Component.m_237115_("tooltip.teldavo_cultivation.marrow_cleansing_pill.no_cost")));
    }
}
