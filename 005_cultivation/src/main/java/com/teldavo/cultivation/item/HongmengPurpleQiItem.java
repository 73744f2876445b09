/*
 * Supplies a fixed four-line description for this item: one light-purple line keyed to binding,
 * then gold lines keyed to cultivation, breakthrough and tribulation, each built from a text key
 * and appended in that order to the caller's list.
 */
package com.teldavo.cultivation.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class HongmengPurpleQiItem extends Item {

    public HongmengPurpleQiItem(Properties properties) {
        super(properties);
    }

    /**
     * The stack, level and flag are never read, so every copy shows the same four lines, and a
     * null level is accepted.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag advanced) {
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.hongmeng_purple_qi.bound")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.hongmeng_purple_qi.cultivation")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.hongmeng_purple_qi.breakthrough")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.hongmeng_purple_qi.tribulation")
                .m_130940_(ChatFormatting.GOLD));
    }
}
