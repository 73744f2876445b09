package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws spell icons in the wheel, the talisman desk and the training screen: the icon (greyed
 * when disabled), its cooldown sweep, and grey ghost textures. The stand-in client draws nothing,
 * so these only take their arguments.
 */
public final class SpellIconRenderHelper {
    private SpellIconRenderHelper() {
    }

    /** Draws the spell's icon at (x, y) in a size x size square; greyed draws it desaturated. */
    public static void blitSpellIcon(GuiGraphics graphics, Spell spell, int x, int y, int size, boolean greyed) {
    }

    /** Draws the spell's remaining cooldown over its icon. */
    public static void drawSpellCooldown(GuiGraphics graphics, Spell spell, int x, int y, int size, float partialTick) {
    }

    /** Draws a square texture (textureSize pixels wide) desaturated at (x, y), size wide, with the given alpha. */
    public static void blitGrayscaleTexture(GuiGraphics graphics, ResourceLocation texture, int textureSize,
            int x, int y, int size, float alpha) {
    }
}
