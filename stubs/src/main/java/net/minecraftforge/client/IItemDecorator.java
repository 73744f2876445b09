// Stand-in for Forge's IItemDecorator: a hook that draws extra decorations over an item in a GUI slot.
package net.minecraftforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public interface IItemDecorator {
    /** Draws over the item at slot position (x, y); returns true if it changed render state. */
    boolean render(GuiGraphics guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
