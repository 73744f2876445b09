/*
 * Block item for a spirit plant whose tooltip shows a green category line, then an effect section
 * and an obtain section resolved from translation keys built on the plant id. Placement is
 * inherited unchanged; only the tooltip differs from a plain block item.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpiritPlantBlockItem extends BlockItem {
    /**
     * Suffix appended to the shared key prefix; it has no other use in this class.
     */
    private final String plantId;

    public SpiritPlantBlockItem(Block block, Properties properties, String plantId) {
        super(block, properties);
        this.plantId = plantId;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The category key is shared by every plant, so this line is identical for all plant ids;
        // only the colour is applied here.
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spirit_plant.category").m_130940_(ChatFormatting.GREEN));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // Key is "tooltip.teldavo_cultivation." plus plantId, and the obtain line adds
        // ".obtain", so each plantId needs both translations.
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_("tooltip.teldavo_cultivation." + plantId)));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation." + plantId + ".obtain")));
    }
}
