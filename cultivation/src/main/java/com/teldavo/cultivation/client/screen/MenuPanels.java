/*
 * Draws the shared panel for the menu screens: a frame-coloured rectangle, a fill inset by two
 * pixels, then a framed square under each of the menu's slots.
 */
package com.teldavo.cultivation.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** The plain panel the simple menu screens share: a framed background and a frame under each slot. */
final class MenuPanels {
    private static final int FRAME = 0xFF3A3328;
    private static final int FILL = 0xFFE9DFC8;
    private static final int SLOT = 0xFF8B8070;
    private static final int SLOT_FILL = 0xFF5A5246;

    private MenuPanels() {
    }

    static void draw(GuiGraphics g, int left, int top, int width, int height, AbstractContainerMenu menu) {
        g.m_280509_(left, top, left + width, top + height, FRAME);
        g.m_280509_(left + 2, top + 2, left + width - 2, top + height - 2, FILL);
        for (Slot slot : menu.f_38839_) {
            // The frame starts one pixel up and left of the slot's 16-pixel item corner, so a slot
            // at x 8 on a panel at left 100 gets a frame from 107 to 125 and a fill from 108 to
            // 124.
            int x = left + slot.f_40220_ - 1;
            int y = top + slot.f_40221_ - 1;
            g.m_280509_(x, y, x + 18, y + 18, SLOT);
            g.m_280509_(x + 1, y + 1, x + 17, y + 17, SLOT_FILL);
        }
    }
}
