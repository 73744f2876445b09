/*
 * Adds a coloured glow to item slots, using the colour from BloodEssenceRules.slotColor; a colour
 * of zero draws nothing, otherwise ArtifactTierGlowDecorator.renderGlow draws it.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemDecorator;

public final class BloodEssenceGlowDecorator implements IItemDecorator {
    @Override public boolean render(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        int color = BloodEssenceRules.slotColor(stack);
        return color != 0 && ArtifactTierGlowDecorator.renderGlow(g, x, y, color);
    }
}
