// Stand-in for Minecraft's Window: the game window's size and GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private double guiScale = 2.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** getWidth (framebuffer pixels) */
    public int m_85441_() {
        return width;
    }

    /** getHeight (framebuffer pixels) */
    public int m_85442_() {
        return height;
    }

    /** getGuiScale */
    public double m_85449_() {
        return guiScale;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }

    /** getWindow: the native window handle (none here, so 0) */
    public long m_85439_() {
        return 0L;
    }

    /** getScreenWidth: the window's width in screen pixels (as the framebuffer here) */
    public int m_85443_() {
        return m_85441_();
    }

    /** getScreenHeight: the window's height in screen pixels (as the framebuffer here) */
    public int m_85444_() {
        return m_85442_();
    }

    /** getGuiScaledWidth (readable name) */
    public int getGuiScaledWidth() {
        return m_85445_();
    }

    /** getGuiScaledHeight (readable name) */
    public int getGuiScaledHeight() {
        return m_85446_();
    }
}
