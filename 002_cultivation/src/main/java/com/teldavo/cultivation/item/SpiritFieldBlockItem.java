/*
 * Builds the hover text for a placeable spirit-field block item that carries a fixed ItemTier and
 * a field id string. The tier becomes a badge line at the top. The field id picks the translation
 * keys for the stats and obtain lines. The rules line and the section headers use fixed keys
 * shared by every instance.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpiritFieldBlockItem extends BlockItem {
    /**
     * Set once in the constructor and only read when the tooltip is built; nothing here checks it
     * for null.
     */
    private final ItemTier tier;
    private final String fieldId;

    public SpiritFieldBlockItem(Block block, Item.Properties properties, ItemTier tier, String fieldId) {
        super(block, properties);
        this.tier = tier;
        this.fieldId = fieldId;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        // For fieldId "x" the lines use "tooltip.teldavo_cultivation.x" and
        // "tooltip.teldavo_cultivation.x.obtain", so every field needs both keys. The rules line
        // is shared by all fields.
        tooltip.add(TooltipUtils.tierBadge(tier));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        // The stats text comes only from the field's own key, so two items built with the same
        // fieldId show identical stats.
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + fieldId)));
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.spirit_field.rules")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + fieldId + ".obtain")));
    }
}
