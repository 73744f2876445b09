/*
 * Pill that calls dispersalReturnToMortal on the player's cultivation data on the server and is
 * spent only when that call returns true. On success it syncs the capability, plays a sound and
 * sends a red message naming the player's realm after the change. When the call returns false the
 * player gets a status message and keeps the pill. The tooltip is fixed text.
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

/** Pill that disperses the user's cultivation and returns them towards the mortal realm. */
public class DispersalPillItem extends Item {

    public DispersalPillItem(Properties properties) {
        super(properties);
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                      @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client returns early with m_19090_; every state change happens on the server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (player instanceof ServerPlayer sp) {
            CultivationData data = CultivationCapability.get(sp).orElse(null);
            // Without the capability the stack is left untouched.
            if (data == null) return InteractionResultHolder.m_19098_(stack);
            // 无可散功时不消耗，仅提示。
            if (!data.dispersalReturnToMortal()) {
                sp.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.dispersal_pill.nothing_equipped"), true);
                // Nothing was dispersed, so the pill stays and the m_19100_ result is returned.
                return InteractionResultHolder.m_19100_(stack);
            }
            // Syncs before the message so the client already holds the realm that the message
            // reports.
            CapabilityEvents.syncToClient(sp);
            // Unlike the other pills in this package, this count call has no f_35937_ check, so
            // every player spends one.
            stack.m_41774_(1);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.8f, 0.6f);
            // The realm is read after dispersal, so the message names the new realm.
            sp.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.dispersal_pill.used_demoted",
                    data.getRealm().displayName()).m_130940_(ChatFormatting.RED), false);
            return InteractionResultHolder.m_19096_(stack);
        }
        // On the server, a player that is not a ServerPlayer gets m_19098_ with the stack
        // unchanged.
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(
                Component.m_237115_("tooltip.teldavo_cultivation.dispersal_pill")));
        tooltip.add(TooltipUtils.warningLine(
                Component.m_237115_("tooltip.teldavo_cultivation.dispersal_pill.cost")));
    }
}
