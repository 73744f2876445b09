/*
 * A pill for human-race players only that starts a 100-tick bone rebirth when swallowed. It
 * supplies the two hooks of RerollPillItem, which checks refusal when use begins and again on the
 * server when eating finishes.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 重生丹 —— 吞服后开始五秒重生塑骨（仅限凡人）。
 */
public class RebirthBonePillItem extends RerollPillItem {
    public RebirthBonePillItem(Item.Properties properties) {
        super(properties, "rebirth_bone_pill");
    }

    @Override
    @Nullable
    protected Component refusal(Player player, CultivationData data) {
        // Checks run in order, so a non-human player gets the race message even while a rebirth is
        // already running.
        if (data.getRace() != Race.HUMAN) {
            return message("human_only", m_41466_());
        }
        // A positive counter means a rebirth is still in progress. Refusing here stops a second
        // pill from restarting the timer.
        if (data.getBoneRebirthTicks() > 0) {
            return message("rebirth.busy");
        }
        return null;
    }

    @Override
    protected boolean apply(ServerPlayer player, CultivationData data, ItemStack stack) {
        // 仪式持续 5 秒（100 tick）。
        data.setBoneRebirthTicks(100);
        CapabilityEvents.syncToClient(player);
        player.m_213846_(message("rebirth.start", 5).m_130940_(ChatFormatting.GOLD));
        burst(player, ParticleTypes.f_123744_, 40, SoundEvents.f_11705_, 0.8F, 0.6F);
        // Returning true lets the base class consume one pill for non-creative players.
        return true;
    }
}
