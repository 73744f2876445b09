/*
 * An item whose use hands the using ServerPlayer and hand to TowerFinder.request, and whose
 * tooltip is a single hint line.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.tower.TowerFinder;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class DemonSeekingEyeItem extends Item {
    public DemonSeekingEyeItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        // Only ServerPlayer users trigger the request. The holder from m_19092_ with the level's
        // f_46443_ flag is returned regardless of what request does.
        if (player instanceof ServerPlayer sp) TowerFinder.request(sp, hand);
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines,
                        TooltipFlag flag) {
        lines.add(Component.m_237115_("tower.teldavo_cultivation.eye_hint"));
    }
}
