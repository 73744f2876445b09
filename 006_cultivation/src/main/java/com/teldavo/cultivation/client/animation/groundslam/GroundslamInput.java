/*
 * Calls sendIntent once per new press of one key mapping, but only when no screen is open, a
 * player and a level exist, and four player state checks pass.
 */
package com.teldavo.cultivation.client.animation.groundslam;

import net.minecraft.client.Minecraft;

public final class GroundslamInput {
    private boolean wasDown;

    public void tick(Minecraft minecraft, Runnable sendIntent) {
        boolean down = minecraft.f_91066_.f_92090_.m_90857_();
        boolean pressed = down && !wasDown;
        // Updated before the early returns, so a press made while blocked does not fire later
        // while the key is still held.
        wasDown = down;
        if (!pressed || minecraft.f_91080_ != null) return;
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        if (minecraft.f_91074_.m_20096_() || !minecraft.f_91074_.m_6084_()
            || minecraft.f_91074_.m_5833_() || minecraft.f_91074_.m_20159_()) return;
        sendIntent.run();
    }

    public void clear() {
        wasDown = false;
    }
}
