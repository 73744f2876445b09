/*
 * Tracks three punch events as bit flags. Each advance call returns only the flags that became due
 * since the last call, keeping them in fired. cancel suppresses all events until restart clears
 * both fields.
 */
package com.teldavo.cultivation.client.animation.chongquan;

/** Fires each punch event once as client time passes. */
public final class ChongquanTimeline {
    public static final int WHOOSH = 1;
    public static final int STEP = 2;
    public static final int IMPACT_AND_RING = 4;

    private int fired;
    private boolean canceled;

    public int advance(float seconds) {
        // Ignored calls leave the state unchanged.
        if (canceled || !Float.isFinite(seconds) || seconds < 0f) return 0;
        // Calls at or after 1.60 seconds mark everything fired and return none.
        if (seconds >= 1.60f) {
            fired = WHOOSH | STEP | IMPACT_AND_RING;
            return 0;
        }
        int due = (seconds >= 0.29f ? WHOOSH : 0)
                | (seconds >= 0.38f ? STEP : 0)
                | (seconds >= 0.42f ? IMPACT_AND_RING : 0);
        // A first call at 0.40 returns 3 (WHOOSH|STEP), and a later call at 0.45 returns 4.
        int result = due & ~fired;
        fired |= due;
        return result;
    }

    // A canceled timeline fires nothing until restarted.
    public void cancel() { canceled = true; }
    public void restart() { fired = 0; canceled = false; }
}
