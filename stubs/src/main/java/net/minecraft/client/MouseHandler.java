// Stand-in for Minecraft's MouseHandler: whether the game holds the mouse cursor.
package net.minecraft.client;

public class MouseHandler {
    private boolean grabbed;

    /** grabMouse */
    public void m_91599_() {
        grabbed = true;
    }
}
