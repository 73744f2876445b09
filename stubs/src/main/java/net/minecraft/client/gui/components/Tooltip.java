// Stand-in for Minecraft's Tooltip: the text a widget shows while hovered.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /** create: a tooltip showing the given text */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    /** the text shown */
    public Component message() {
        return message;
    }
}
