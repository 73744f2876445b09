package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;

import net.minecraft.client.gui.Font;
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
}
