// Stand-in for Minecraft's InventoryScreen: only its static entity-preview drawing, which does nothing here.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    /** renderEntityInInventoryFollowsMouse(graphics, x, y, scale, mouseX, mouseY, entity) */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY,
            LivingEntity entity) {
    }
}
