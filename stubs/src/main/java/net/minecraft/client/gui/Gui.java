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
}
