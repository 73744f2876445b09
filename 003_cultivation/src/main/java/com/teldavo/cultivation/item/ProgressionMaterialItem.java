/*
 * Plain material item whose tooltip shows a description chosen by its id, followed by the
 * breakthrough-source lines.
 */
package com.teldavo.cultivation.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The id picks the description key, so every id needs its own
 * "progression.teldavo_cultivation.item.<id>" entry.
 */
public final class ProgressionMaterialItem extends Item {

    private final String id;

    public ProgressionMaterialItem(Properties properties, String id) {
        super(properties);
        this.id = id;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flags) {
        // The description line comes first, then BreakthroughSourceTooltip appends its lines with
        // the flag false.
        lines.add(Component.m_237115_("progression.teldavo_cultivation.item." + id));
        BreakthroughSourceTooltip.append(stack, lines, false);
    }
}
