/*
 * Runs a hold-to-select screen from its m_86600_ ticks. Each tick cancels if the player or level
 * is missing, the player fails m_6084_, or the player passes m_5833_. It also cancels while the
 * input window is unfocused, and commits once the hold key reads as released. The resolved flag
 * makes the first outcome final: a commit calls the two abstract hooks in order, while a cancel
 * quarantines the key through ClientKeybindings. Every path still calls the superclass close.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.ClientKeybindings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Base for screens shown while a key is held: releasing the key commits the
 * selection, while every other close path cancels and quarantines the key
 * until it is released. Losing window focus mid-hold also cancels.
 */
public abstract class HoldWheelScreen extends Screen {
    private final KeyMapping holdKey;
    /**
     * Set by whichever of commit or cancel runs first, so a commit is never followed by a
     * quarantine, or the reverse.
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
        // Skips recentering when there is no window.
        if (minecraft.m_91268_() == null) return;
        // Moves the cursor to the window's center so cursor-based selection starts from there.
        GLFW.glfwSetCursorPos(minecraft.m_91268_().m_85439_(),
                minecraft.m_91268_().m_85443_() / 2d, minecraft.m_91268_().m_85444_() / 2d);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !minecraft.f_91074_.m_6084_()
                || minecraft.f_91074_.m_5833_()) {
            cancelWithoutCommit();
            return;
        }
        // Focus is tested before the key, so a key that reads as released after focus is lost
        // cancels instead of committing.
        if (!ClientKeybindings.isInputWindowFocused()) {
            cancelForFocusLoss();
        } else if (!ClientKeybindings.isKeyHeldRaw(holdKey)) {
            commitAndClose();
        }
    }

    public final void cancelForFocusLoss() {
        cancelWithoutCommit();
    }

    public final void cancelWithoutCommit() {
        if (!resolved) {
            resolved = true;
            ClientKeybindings.quarantineWheelUntilRelease(holdKey);
        }
        // Closes even when already resolved, so a repeated cancel still dismisses the screen.
        super.m_7379_();
    }

    private void commitAndClose() {
        if (!resolved) {
            resolved = true;
            refreshSelectionFromCurrentMouse();
            commitSelectionOnRelease();
        }
        super.m_7379_();
    }

    /** Folds the final cursor position into the selection before the commit. */
    protected abstract void refreshSelectionFromCurrentMouse();

    /** Applies the current selection when the hold key is released. */
    protected abstract void commitSelectionOnRelease();

    @Override
    public void m_7379_() {
        // A close that arrives before any commit counts as a cancel and quarantines the key.
        if (!resolved) {
            resolved = true;
            ClientKeybindings.quarantineWheelUntilRelease(holdKey);
        }
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        // Same guard here, so the key is quarantined even if the screen leaves through m_7861_
        // without m_7379_ having resolved it.
        if (!resolved) {
            resolved = true;
            ClientKeybindings.quarantineWheelUntilRelease(holdKey);
        }
        super.m_7861_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape is consumed here so it cancels through the quarantine path instead of reaching
        // super.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            cancelWithoutCommit();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}
