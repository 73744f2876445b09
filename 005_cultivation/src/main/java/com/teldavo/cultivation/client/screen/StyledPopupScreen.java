package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for the framed popups: switches to the popup body font and offers the shared
 * close button and framed panel.
 */
public abstract class StyledPopupScreen extends Screen {
    protected StyledPopupScreen(Component title) {
        super(title);
    }

    /** Everything these screens draw uses the popup body font. */
    @Override
    protected void m_7856_() {
        // Subclasses call this before adding widgets or measuring text, so both use this font.
        this.f_96547_ = UnifiedPopupStyle.bodyFont();
    }

    /** The header's corner ✕, which closes the screen. */
    protected final void addClose(int left, int top, int panelWidth) {
        // Routes through m_7379_, so each subclass decides what closing means.
        m_142416_(PopupButton.close(left + panelWidth - 19, top + 5, b -> m_7379_()));
    }

    /** The framed panel with its header. */
    protected final void popup(GuiGraphics gfx, int x, int y, int width, int height) {
        UnifiedPopupStyle.panel(gfx, x, y, width, height);
        UnifiedPopupStyle.header(gfx, f_96547_, this.f_96539_, x, y, width);
    }
}
