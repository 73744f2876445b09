package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The cultivation book: the player's own book, or a maid's when it is opened on a maid's
 * cultivation menu. Text inside the book is set in the book font.
 */
public class CultivationScreen extends Screen {
    /** The maid's menu this book shows; null for the player's own book. */
    protected final MaidCultivationMenu maidMenu;

    /** The player's own book. */
    public CultivationScreen() {
        this(null);
    }

    /** A maid's book, on that maid's cultivation menu. */
    public CultivationScreen(MaidCultivationMenu maidMenu) {
        super(Component.m_237115_("screen.teldavo_cultivation.cultivation"));
        this.maidMenu = maidMenu;
    }

    /** The font the book's text is drawn and measured with. */
    public Font bookFont() {
        return UnifiedPopupStyle.bodyFont();
    }

    /** The scale the book panel (and the maid screens over it) is drawn at; the book is drawn unscaled. */
    public float panelScale() {
        return 1.0F;
    }

    /**
     * Marks a locked equipment slot: a small padlock over the 18 by 18 slot whose top-left corner
     * is at x, y.
     */
    public static void drawEquipmentLock(GuiGraphics g, int x, int y) {
        // Dim the slot, then the lock body and its shackle in the book's ink colour.
        g.m_280509_(x + 1, y + 1, x + 17, y + 17, 0x80000000);
        g.m_280509_(x + 5, y + 8, x + 13, y + 14, UnifiedPopupStyle.INK);
        g.m_280509_(x + 6, y + 4, x + 7, y + 8, UnifiedPopupStyle.INK);
        g.m_280509_(x + 11, y + 4, x + 12, y + 8, UnifiedPopupStyle.INK);
        g.m_280509_(x + 6, y + 4, x + 12, y + 5, UnifiedPopupStyle.INK);
    }
}
