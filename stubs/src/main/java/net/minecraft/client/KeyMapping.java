// Stand-in for Minecraft's KeyMapping: a named key binding with its pressed state and pending clicks.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final String category;
    private int keyCode;
    private boolean down;
    private int clickCount;

    /** Forge: a binding active in a context, on a key of the given input type */
    public KeyMapping(String name, net.minecraftforge.client.settings.IKeyConflictContext context,
            com.mojang.blaze3d.platform.InputConstants.Type type, int keyCode, String category) {
        this(name, keyCode, category);
    }

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** getName: the binding's translation key */
    public String m_90860_() {
        return name;
    }

    /** Host use: the key code the binding is on. */
    public int keyCode() {
        return keyCode;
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

    /** matches(keyCode, scanCode): this binding is on that key */
    public boolean m_90832_(int keyCode, int scanCode) {
        return this.keyCode == keyCode;
    }

    /** matchesMouse(button): bindings here are keyboard keys, so never */
    public boolean m_90830_(int button) {
        return false;
    }

    /** getTranslatedKeyMessage: the bound key's name */
    public Component m_90863_() {
        return Component.m_237113_(keyCode >= 32 && keyCode < 127 ? String.valueOf((char) keyCode) : "key." + keyCode);
    }

    /** Forge isActiveAndMatches: this binding is on that key (keyboard keys only here) */
    public boolean isActiveAndMatches(com.mojang.blaze3d.platform.InputConstants.Key key) {
        return key.type() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM && key.value() == keyCode;
    }
}
