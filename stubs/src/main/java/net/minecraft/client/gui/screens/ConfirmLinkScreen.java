// Stand-in for Minecraft's ConfirmLinkScreen: asks before opening a web link; the answer goes to the callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;
    private final boolean trusted;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.m_237115_("chat.link.confirm"), Component.m_237113_(url));
        this.url = url;
        this.trusted = trusted;
    }
}
