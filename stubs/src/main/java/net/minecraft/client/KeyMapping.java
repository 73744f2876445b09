// Stand-in for Minecraft's KeyMapping: a named key binding with its pressed state and pending clicks.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final String category;
    private int keyCode;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** isDown */
    public boolean m_90857_() {
        return down;
    }

    /** setDown: pressing also queues one click */
    public void m_7249_(boolean down) {
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    /** consumeClick: true once per queued press */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
