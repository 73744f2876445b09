/*
 * Material item with no behaviour beyond its tooltip: a usage section and an obtain section whose
 * lines use translation keys made by appending ".tooltip" and ".obtain" to the key m_5671_ returns
 * for the stack. Each material registered with this class therefore reads its text from those two
 * keys.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Generic demon-material item with side-effect free tooltip text. */
public final class DemonMaterialItem extends Item {
    public DemonMaterialItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(
            @NotNull ItemStack stack,
            @Nullable Level level,
            @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag) {
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.descriptionLine(
                Component.m_237115_(m_5671_(stack) + ".tooltip")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(m_5671_(stack) + ".obtain")));
    }
}
