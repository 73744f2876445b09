/*
 * An item with a fixed item-domain grade of HEAVENLY_DAO whatever the stack holds, whose only
 * behaviour is a four-line tooltip.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.grade.GradedItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class HongmengPurpleQiItem extends Item implements GradedItem {
    @Override public CultivationGrade.Domain itemGradeDomain() {
        return CultivationGrade.Domain.ITEM;
    }

    /**
     * The grade ignores the stack, so every Hongmeng purple qi stack reports the same grade.
     */
    @Override
    public CultivationGrade itemGrade(ItemStack stack) {
        return CultivationGrade.HEAVENLY_DAO;
    }

    public HongmengPurpleQiItem(Properties properties) {
        super(properties);
    }

    /**
     * Four fixed translation keys are added in order: the first in light purple, then three in
     * gold, one each for the cultivation, breakthrough and tribulation lines.
     */
    @Override
    public void m_7373_(
            ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.hongmeng_purple_qi.bound")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.hongmeng_purple_qi.cultivation")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.hongmeng_purple_qi.breakthrough")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.hongmeng_purple_qi.tribulation")
                .m_130940_(ChatFormatting.GOLD));
    }
}
