/*
 * Runs a screen that stays open while its hold key is down and resolves exactly once. Releasing
 * the key commits the current selection. Escape, a missing player or level, either player check
 * failing, lost window focus, or any other close or removal path cancels instead and quarantines
 * the key through ClientKeybindings until it is released. The resolved flag lets only the first of
 * these outcomes take effect, and the cursor is centered when the screen opens.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.ClientKeybindings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Base for temporary screens driven by a hold-and-release key binding. */
public abstract class HoldWheelScreen extends Screen {
    private final KeyMapping holdKey;
    /**
     * Set by whichever path resolves first; every later path skips its commit or quarantine and
     * only closes.
     */
    private boolean resolved;

    protected HoldWheelScreen(Component title, KeyMapping holdKey) {
        super(title);
        this.holdKey = holdKey;
    }

    protected final KeyMapping holdKey() {
        return holdKey;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91268_() == null) {
            return;
        }
        // Half of each of the two window dimensions places the cursor at the window center, so the
        // selection starts from a neutral point. This is skipped when the window is null.
        GLFW.glfwSetCursorPos(minecraft.m_91268_().m_85439_(),
                minecraft.m_91268_().m_85443_() / 2.0D,
                minecraft.m_91268_().m_85444_() / 2.0D);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        Minecraft minecraft = Minecraft.m_91087_();
        // The checks run every tick in a fixed order. Losing the player or level cancels before
        // focus is checked, and focus loss is checked before the key state, so a key that reads as
        // released while the window is unfocused is never committed.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !minecraft.f_91074_.m_6084_() || minecraft.f_91074_.m_5833_()) {
            cancelWithoutCommit();
            return;
        }
        if (!ClientKeybindings.isInputWindowFocused()) {
            cancelForFocusLoss();
            return;
        }
        if (!ClientKeybindings.isKeyHeldRaw(holdKey)) {
            commitAndClose();
        }
    }

    /** Focus loss must never commit; pause the key until the player intentionally releases it. */
    public final void cancelForFocusLoss() {
        cancelWithoutCommit();
    }

    public final void cancelWithoutCommit() {
        // Only the first resolution quarantines the key. The close call runs every time, so
        // calling this again still closes.
        if (!resolved) {
            resolved = true;
            ClientKeybindings.quarantineWheelUntilRelease(holdKey);
        }
        super.m_7379_();
    }

    private void commitAndClose() {
        if (!resolved) {
            resolved = true;
            // The selection is recomputed from the mouse at release time, so the commit matches
            // where the cursor is at release rather than where it was on an earlier frame.
            refreshSelectionFromCurrentMouse();
            commitSelectionOnRelease();
        }
        super.m_7379_();
    }

    protected abstract void refreshSelectionFromCurrentMouse();

    protected abstract void commitSelectionOnRelease();

    /**
     * Covers closes that start outside this class. The cancel and commit paths call super.m_7379_
     * directly and so do not pass through this override.
     */
    @Override
    public void m_7379_() {
        if (!resolved) {
            resolved = true;
            ClientKeybindings.quarantineWheelUntilRelease(holdKey);
        }
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        if (!resolved) {
            resolved = true;
            ClientKeybindings.quarantineWheelUntilRelease(holdKey);
        }
        super.m_7861_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape is consumed here and never reaches the base screen's own key handling.
            cancelWithoutCommit();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
