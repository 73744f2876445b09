/*
 * Item that, when used on the server, asks IdentityDrawHandler to open the reincarnation fate
 * plate for the player. Only if that call reports success does it play a sound, put the item on a
 * short cooldown and show an aqua status message. Its tooltip lists a usage section, then a
 * warning section with a warning line and a hint line.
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
 * 转生命牌：使用后打开命牌界面。
 */
public class ReincarnationFatePlateItem extends Item {

    public ReincarnationFatePlateItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client-side uses return at once with the held stack, so the real work happens only on
        // the server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // A server-side use by a player that is not a ServerPlayer falls out here with its own
        // result, since the handler needs a ServerPlayer.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // When the handler returns false, nothing else happens: no sound, no cooldown, no message,
        // and the stack is returned as is.
        if (!IdentityDrawHandler.openReincarnationFatePlate(serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        level.m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_11887_,
                SoundSource.PLAYERS, 0.75f, 0.82f);
        // The 20-tick cooldown (one second at 20 ticks per second) is set only after a successful
        // open.
        serverPlayer.m_36335_().m_41524_(this, 20);
        serverPlayer.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.reincarnation_fate_plate.opened")
                .m_130940_(ChatFormatting.AQUA), true);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.descriptionLine(
                Component.m_237115_("tooltip.teldavo_cultivation.reincarnation_fate_plate")));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.warning");
        tooltip.add(TooltipUtils.warningLine(
                Component.m_237115_("tooltip.teldavo_cultivation.reincarnation_fate_plate.warning")));
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.reincarnation_fate_plate.hint")));
    }
}
