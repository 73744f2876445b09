// Stand-in for Minecraft's MouseHandler: whether the game holds the mouse cursor, and the cursor's position; a move and a
// button's press and release reach the open screen (in its GUI coordinates) as the game's mouse callbacks hand them on.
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

    /**
     * onMove (the window's cursor callback): the cursor is now at x, y in screen pixels; the open screen hears the move
     * at the GUI coordinates the window's scale gives.
     */
    public void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_94757_(guiX(minecraft), guiY(minecraft));
        }
    }

    /**
     * onPress (the window's mouse button callback): a press (action 1) or release (0) of the button at the cursor goes
     * to the open screen's mouseClicked or mouseReleased, then Forge's MouseButton.Post is posted. Returns whether the
     * screen took it.
     */
    public boolean onPress(long window, int button, int action, int modifiers) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean taken = false;
        if (minecraft.f_91080_ != null) {
            taken = action == 1 ? minecraft.f_91080_.m_6375_(guiX(minecraft), guiY(minecraft), button)
                    : minecraft.f_91080_.m_6348_(guiX(minecraft), guiY(minecraft), button);
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.MouseButton.Post(button, action, modifiers));
        return taken;
    }

    private double guiX(Minecraft minecraft) {
        return xpos * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
    }

    private double guiY(Minecraft minecraft) {
        return ypos * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
    }
}
