/*
 * Handles an item whose right-click opens the reconfiguration screen through IdentityDrawHandler
 * without consuming the item. On the server the click also plays a sound, puts the item on a
 * 20-tick cooldown and shows an action-bar message. The tooltip adds a usage section and a warning
 * section.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.event.IdentityDrawHandler;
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
 * 体质重塑券：
 * 右键不消耗物品，仅打开重塑界面。
 */
public class OriginReconfigurationTokenItem extends Item {

    public OriginReconfigurationTokenItem(Properties properties) {
        super(properties);
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                           @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When f_46443_ is true, the method returns m_19090_ at once and leaves all effects to the
        // other side.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        // Only a ServerPlayer can be passed to openReconfiguration. Any other Player reaching this
        // point falls through to m_19098_ with no effect.
        if (player instanceof ServerPlayer sp) {
            IdentityDrawHandler.openReconfiguration(sp);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS,
                    0.65F, 1.35F);
            // 短暂冷却，防止连续打开界面
            sp.m_36335_().m_41524_(this, 20);
            sp.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.origin_reconfiguration_token.opened")
                            .m_130940_(ChatFormatting.AQUA), true
            );
            // The stack is returned without m_41774_, so the token is kept. Only the cooldown
            // above limits how often it can be used.
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                                @NotNull TooltipFlag flag) {
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_("tooltip.teldavo_cultivation.origin_reconfiguration_token")));
        TooltipUtils.addBlank(tooltip);
        // A blank line and a separate warning section set the irreversible-sounding warning apart
        // from the usage text.
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.warning");
        tooltip.add(TooltipUtils.warningLine(Component.m_237115_("tooltip.teldavo_cultivation.origin_reconfiguration_token.warning")));
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.origin_reconfiguration_token.hint")));
    }
}
