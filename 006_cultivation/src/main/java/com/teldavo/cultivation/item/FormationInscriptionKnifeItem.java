/*
 * Carving-knife item that can be enchanted only as a single item, with m_6473_ fixed at 12. It
 * appends a fixed tooltip after the base lines: a tier and element line, a blank line, a usage
 * section with description, cost and hint, and a second blank line before the hint.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 布阵刻刀。
 */
public class FormationInscriptionKnifeItem extends Item {
    /**
     * Used only for the tooltip line, paired with QiElement.PURE.
     */
    public static final ItemTier DISPLAY_TIER = ItemTier.LOW;

    public FormationInscriptionKnifeItem(Properties properties) {
        super(properties);
    }

    /** 仅单件时可附魔。 */
    @Override public boolean m_8120_(@NotNull ItemStack stack) {
        // A stack of two or more returns false.
        return stack.m_41613_() == 1;
    }

    @Override public int m_6473_() { return 12; }

    /** 提示：品阶元素行、用法、消耗与提示。 */
    @Override public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                                  @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The base item's lines come first, and the custom lines are appended after them.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(TooltipUtils.tierElementLine(DISPLAY_TIER, QiElement.PURE));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.formation_inscription_knife")));
        tooltip.add(TooltipUtils.costLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.formation_inscription_knife.cost")));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.formation_inscription_knife.hint")));
    }
}
