// Stand-in for Minecraft's MouseHandler: whether the game holds the mouse cursor.
package net.minecraft.client;

public class MouseHandler {
    private boolean grabbed;

    /** grabMouse */
    public void m_91599_() {
        grabbed = true;
    }

    private double xpos;
    private double ypos;

    /** xpos: the cursor's x in screen pixels */
    public double m_91589_() {
        return xpos;
    }

    /** ypos: the cursor's y in screen pixels */
    public double m_91594_() {
        return ypos;
    }
}
