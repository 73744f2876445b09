// Stand-in for Touhou Little Maid's MaidSideTabButton: a tab on the side of a maid screen that opens another page.
package com.github.tartaricacid.touhoulittlemaid.client.gui.widget.button;

import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class MaidSideTabButton extends Button {
    /** Tab size in pixels. */
    public static final int WIDTH = 26;
    public static final int HEIGHT = 24;
    private final int v;
    private final List<Component> tooltips;

    public MaidSideTabButton(int x, int y, int v, Button.OnPress onPress, List<Component> tooltips) {
        super(x, y, WIDTH, HEIGHT, tooltips.isEmpty() ? Component.m_237119_() : tooltips.get(0), onPress, f_252438_);
        this.v = v;
        this.tooltips = tooltips;
    }

    /** Row of the tab picture in the side texture. */
    public int getV() {
        return v;
    }

    public List<Component> getTooltips() {
        return tooltips;
    }
}
