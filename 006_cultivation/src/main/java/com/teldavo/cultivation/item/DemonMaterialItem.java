/*
 * A material item with no use behaviour whose tooltip shows an optional tier badge, then usage and
 * obtain sections read from the item's own key with a suffix.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;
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
 * 邪道材料。
 * <p>品级可选；{@code null} 表示无品级概念，不输出品级行。
 */
public final class DemonMaterialItem extends Item {

    /**
     * Null means no badge line is drawn; the value is fixed at construction.
     */
    private final @Nullable ItemTier displayTier;

    @Nullable
    public ItemTier displayTier() {
        return displayTier;
    }

    /**
     * Delegates with a null tier, so items built this way never get a badge.
     */
    public DemonMaterialItem(Properties properties) {
        this(properties, null);
    }

    public DemonMaterialItem(Properties properties, @Nullable ItemTier displayTier) {
        super(properties);
        this.displayTier = displayTier;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        if (displayTier != null) {
            tooltip.add(TooltipUtils.tierBadge(displayTier));
        }
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        // Both text keys derive from m_5671_(stack), so each registered item needs its own
        // .tooltip and .obtain entries.
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(m_5671_(stack) + ".tooltip")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(m_5671_(stack) + ".obtain")));
    }
}
