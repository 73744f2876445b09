// Stand-in for Minecraft's Screen: a titled GUI screen with its size.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component f_96539_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }
}
