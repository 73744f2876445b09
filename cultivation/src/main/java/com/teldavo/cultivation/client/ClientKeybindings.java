package com.teldavo.cultivation.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * The mod's key bindings and the raw key state the hold-to-open wheels read. A wheel that was
 * cancelled (for example by a focus loss) quarantines its key: the key counts as released until the
 * player actually lets go of it, so the wheel never reopens or commits from the same press.
 */
public final class ClientKeybindings {
    private static final String CATEGORY = "key.categories.teldavo_cultivation";

    /** Commands the natal sword; each press is one command. */
    public static final KeyMapping NATAL_SWORD_COMMAND =
            new KeyMapping("key.teldavo_cultivation.natal_sword_command", 86, CATEGORY);
    /** Opens the storage bag; it also closes the bag screen. */
    public static final KeyMapping OPEN_STORAGE_BAG =
            new KeyMapping("key.teldavo_cultivation.open_storage_bag", 66, CATEGORY);

    private static final Set<KeyMapping> QUARANTINED = new HashSet<>();

    private ClientKeybindings() {
    }

    /** Whether the game window has input focus. */
    public static boolean isInputWindowFocused() {
        return Minecraft.m_91087_().m_91302_();
    }

    /**
     * Whether the key is held right now. A quarantined key reads as released, and leaves
     * quarantine once it really is released.
     */
    public static boolean isKeyHeldRaw(KeyMapping key) {
        boolean down = key.m_90857_();
        if (QUARANTINED.contains(key)) {
            if (!down) {
                QUARANTINED.remove(key);
            }
            return false;
        }
        return down;
    }

    /** Treats the key as released until the player lets go of it. */
    public static void quarantineWheelUntilRelease(KeyMapping key) {
        QUARANTINED.add(key);
    }

    /** Whether the pressed key is the storage bag key. */
    public static boolean isOpenStorageBagKey(int keyCode, int scanCode, int modifiers) {
        return OPEN_STORAGE_BAG.m_90832_(keyCode, scanCode);
    }
}
