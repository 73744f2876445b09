/*
 * Tracks one hold-to-gulp press. begin arms it and is refused while it is already down, tick
 * counts held ticks and returns true from the twentieth tick on, stop freezes counting, and
 * release resets everything so the press can begin again.
 */
package com.teldavo.cultivation.item;

public final class GulpPress {
    public static final int HOLD_TICKS = 20;

    private boolean down;
    private boolean stopped;
    private int heldTicks;

    public boolean begin() {
        if (down) return false;
        down = true;
        stopped = false;
        heldTicks = 0;
        return true;
    }

    /** Returns true once the press has been held for at least the hold threshold. */
    public boolean tick() {
        if (!down || stopped) return false;
        heldTicks++;
        return heldTicks >= HOLD_TICKS;
    }

    public void stop() {
        if (down) stopped = true;
    }

    public void release() {
        down = false;
        stopped = false;
        heldTicks = 0;
    }

    public boolean down() {
        return down;
    }

    public boolean stopped() {
        return stopped;
    }
}
