/*
 * Spirit plant material whose only behaviour is its hover text: a green category line, then a
 * usage section and an obtain section.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpiritPlantMaterialItem extends Item {
    public SpiritPlantMaterialItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack,
                        @Nullable Level level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spirit_plant.category")
                .m_130940_(ChatFormatting.GREEN));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        // Both keys are the key m_5671_ returns for this stack plus ".tooltip" or ".obtain", so
        // every material built with this class needs both entries.
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(m_5671_(stack) + ".tooltip")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(m_5671_(stack) + ".obtain")));
    }
}
