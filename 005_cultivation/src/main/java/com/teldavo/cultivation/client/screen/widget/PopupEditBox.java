/*
 * Wraps a text field in a padded card. The inner field is shrunk to a 9-pixel text row inset
 * within the requested bounds. Hit testing, clicks and the card background all work on the full
 * outer rectangle, rebuilt from that inset and the stored height.
 */
package com.teldavo.cultivation.client.screen.widget;

import com.teldavo.cultivation.client.screen.UnifiedPopupStyle;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class PopupEditBox extends EditBox {
    /**
     * The requested full height, kept because the inner height is fixed at 9 and cannot give back
     * the outer rectangle.
     */
    private final int outerHeight;

    public PopupEditBox(Font font, int x, int y, int width, int height, Component message) {
        // Insets 4 on each side. For y 100 and height 18, the text row starts at 105, and the
        // field is 8 narrower than requested.
        super(font, x + 4, y + (height - 8) / 2, width - 8, 9, message);
        this.outerHeight = height;
        m_94182_(false);
        m_94202_(0xFF2F4863);
        m_94205_(0xFF607385);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        // Undoes the vertical inset: 105 - (18 - 8) / 2 gives back 100.
        int outerY = m_252907_() - (outerHeight - 8) / 2;
        return m_94213_() && mouseX >= m_252754_() - 4 && mouseX < m_252754_() + m_5711_() + 4
                && mouseY >= outerY && mouseY < outerY + outerHeight;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (m_5953_(mouseX, mouseY)) {
            // A click in the padding is moved onto the text row, with x clamped to the inner
            // columns and y set 4 below the inner top, so the base handler counts it as inside.
            double clampedX = Math.max(m_252754_(), Math.min(m_252754_() + m_5711_() - 1, mouseX));
            return super.m_6375_(clampedX, m_252907_() + 4, button);
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Skips drawing under the same m_94213_() check that gates the hit test.
        if (!m_94213_()) {
            return;
        }
        // The card is drawn first so the base drawing lands on top of it; m_93696_() picks the
        // card's state.
        UnifiedPopupStyle.card(g, m_252754_() - 4, m_252907_() - (outerHeight - 8) / 2,
                m_5711_() + 8, outerHeight, m_93696_());
        super.m_87963_(g, mouseX, mouseY, partialTick);
    }
}
