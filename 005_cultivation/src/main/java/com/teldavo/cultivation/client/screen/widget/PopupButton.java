/*
 * Builds and draws popup buttons in two looks: a text button styled as primary or secondary, or a
 * small close button. The two public constructors, the close factory and the fluent builder all
 * end in the same seven-argument constructor. The primary and close flags they set then pick the
 * drawing path each time the button is rendered.
 */
package com.teldavo.cultivation.client.screen.widget;

import com.teldavo.cultivation.client.screen.CultivationReferenceStyle;
import com.teldavo.cultivation.client.screen.UnifiedPopupStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class PopupButton extends Button {
    /**
     * Selects the primary style on the text-button path; cleared by secondary() or by passing
     * false to the constructor.
     */
    private boolean primary;
    /**
     * Set only by close(); when true, rendering ignores primary and never draws the label text.
     */
    private boolean close;

    public PopupButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        // Omitting the style flag gives a primary button.
        this(x, y, width, height, message, onPress, true);
    }

    public PopupButton(int x, int y, int width, int height, Component message, OnPress onPress, boolean primary) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.primary = primary;
    }

    /**
     * Changes this same instance and returns it, so it can be chained right after construction.
     */
    public PopupButton secondary() {
        primary = false;
        return this;
    }

    public static PopupButton close(int x, int y, OnPress onPress) {
        // A fixed 12 by 12 square that is not primary; the gui.back translation is kept as its
        // message even though the close path does not draw it.
        PopupButton button = new PopupButton(x, y, 12, 12, Component.m_237115_("gui.back"), onPress, false);
        button.close = true;
        return button;
    }

    public static PopupBuilder primary(Component message, OnPress onPress) {
        return new PopupBuilder(message, onPress, true);
    }

    public static PopupBuilder secondary(Component message, OnPress onPress) {
        return new PopupBuilder(message, onPress, false);
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (close) {
            // The two flags are ANDed here, so while f_93623_ is false the close button is never
            // drawn in its hovered look.
            CultivationReferenceStyle.close(g, m_252754_(), m_252907_(), f_93618_, f_93623_ && m_198029_());
        } else {
            UnifiedPopupStyle.button(g, UnifiedPopupStyle.bodyFont(), m_252754_(), m_252907_(), f_93618_, f_93619_,
                    m_6035_(), f_93623_, primary, m_198029_(), 0.82F);
        }
    }

    /**
     * Only the static primary and secondary methods of PopupButton can create one, since the
     * constructor is private.
     */
    public static final class PopupBuilder {
        private final Component message;
        private final OnPress onPress;
        private final boolean primary;
        private int x;
        private int y;
        /**
         * Unless bounds() is called, build() gives a 56 by 18 button at 0,0.
         */
        private int width = 56;
        private int height = 18;
        private Tooltip tooltip;

        private PopupBuilder(Component message, OnPress onPress, boolean primary) {
            this.message = message;
            this.onPress = onPress;
            this.primary = primary;
        }

        public PopupBuilder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public PopupBuilder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public PopupButton build() {
            PopupButton button = new PopupButton(x, y, width, height, message, onPress, primary);
            // The field is passed as it is, so it is null when tooltip() was never called.
            button.m_257544_(tooltip);
            return button;
        }
    }
}
