/*
 * A guide item that stacks to 16, opens the jiangshi guide screen when used on the client, and
 * adds two translated tooltip lines, gray then dark gray.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.screen.JiangshiGuideScreen;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * 僵尸指南项：右键在客户端打开指南界面。
 */
public final class JiangshiGuideItem extends Item {
    public JiangshiGuideItem() {
        super(new Item.Properties().m_41487_(16));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The screen opens only when the level is client side. DistExecutor keeps the client-only
        // screen class from being loaded on a dedicated server.
        if (level.f_46443_) { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JiangshiGuideScreen.open()); }
        // Passing the client flag gives a sided result: success on the client and consume on the
        // server. Either way the held stack is returned as it is.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("guide.teldavo_cultivation.jiangshi.tooltip").m_130940_(net.minecraft.ChatFormatting.GRAY));
        lines.add(Component.m_237115_("guide.teldavo_cultivation.jiangshi.obtain").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
    }
}
