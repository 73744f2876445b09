// Stand-in for Minecraft's Gui: the in-game HUD.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Ticks the HUD has run. */
    private int guiTicks;

    /** getGuiTicks */
    public int m_93079_() {
        return guiTicks;
    }

    private net.minecraft.network.chat.Component overlayMessage;
    private boolean overlayMessageAnimated;

    /** setOverlayMessage: the line shown above the hotbar (animated: rainbow colours) */
    public void m_93063_(net.minecraft.network.chat.Component message, boolean animated) {
        this.overlayMessage = message;
        this.overlayMessageAnimated = animated;
    }

    /** Host use: the line last shown above the hotbar. */
    public net.minecraft.network.chat.Component overlayMessage() {
        return overlayMessage;
    }
}
