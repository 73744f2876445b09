/*
 * Block item for a spirit field that builds a tiered tooltip: a tier badge, a blank spacer, then a
 * stats section and an obtain section whose text comes from translation keys built from the field
 * id. The tier and field id are fixed at construction and are read only while the tooltip is
 * assembled, so every stack of this item shows the same lines.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpiritFieldBlockItem extends BlockItem {
    /**
     * Drives only the badge; placement behaviour is inherited unchanged from the block item.
     */
    private final ItemTier tier;
    private final String fieldId;

    public SpiritFieldBlockItem(Block block, Properties properties, ItemTier tier, String fieldId) {
        super(block, properties);
        this.tier = tier;
        this.fieldId = fieldId;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Lines are appended in display order, so the badge sits above every section.
        tooltip.add(TooltipUtils.tierBadge(tier));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        // Keys are "tooltip.teldavo_cultivation." plus fieldId. A fieldId of foo reads ...foo
        // here and ...foo.obtain below, so both keys need translations.
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_("tooltip.teldavo_cultivation." + fieldId)));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation." + fieldId + ".obtain")));
    }
}
