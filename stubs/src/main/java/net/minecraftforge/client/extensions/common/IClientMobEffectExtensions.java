// Stand-in for Forge's IClientMobEffectExtensions: per-effect client hooks for the inventory effect list; returning false keeps the default drawing.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    /** draws the effect's icon in the inventory list; true when it replaced the default icon */
    default boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
            GuiGraphics graphics, int x, int y, int blitOffset) {
        return false;
    }

    /** draws the effect's text in the inventory list; true when it replaced the default text */
    default boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
            GuiGraphics graphics, int x, int y, int blitOffset) {
        return false;
    }
}
