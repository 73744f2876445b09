/*
 * Draws one horizontal bar for the spell HUD overlays: a translucent black frame, a fill
 * proportional to the fraction, and a centred white label 10 pixels above. Callers pass the
 * fraction, colour and label on each frame.
 */
package com.teldavo.cultivation.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The channel progress bar the spell HUDs share: centred above the hotbar, with its label. */
final class ProgressBars {
    private static final int WIDTH = 120;
    private static final int HEIGHT = 5;

    private ProgressBars() {
    }

    static void draw(GuiGraphics graphics, int screenWidth, int screenHeight, float fraction, int color, Component label) {
        // Out-of-range fractions are clamped, so 1.4 draws the full 120-pixel fill and a negative
        // fraction draws none.
        float f = Math.max(0.0F, Math.min(1.0F, fraction));
        int x = (screenWidth - WIDTH) / 2;
        int y = screenHeight - 64;
        graphics.m_280509_(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, 0xA0000000);
        graphics.m_280509_(x, y, x + (int) (WIDTH * f), y + HEIGHT, color);
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, label, screenWidth / 2, y - 10, 0xFFFFFFFF);
    }
}
