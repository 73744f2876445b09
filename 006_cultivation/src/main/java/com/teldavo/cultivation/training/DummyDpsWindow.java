/*
 * Sums damage over the last 20 ticks using a ring of per-tick buckets indexed by tick mod 20. A
 * bucket holding an older tick is reset before reuse, and a tick earlier than the last one clears
 * everything.
 */
package com.teldavo.cultivation.training;

import java.util.Arrays;

public final class DummyDpsWindow {
    private final double[] values = new double[20];
    private final long[] ticks = new long[20];
    private long last = Long.MIN_VALUE;

    public void add(long tick, double damage) {
        if (!Double.isFinite(damage) || damage < 0) return;
        if (tick < last) clear();
        int index = Math.floorMod(tick, 20);
        if (ticks[index] != tick) { ticks[index] = tick; values[index] = 0; }
        values[index] += damage;
        last = tick;
    }

    public double total(long now) {
        if (now < last) { clear(); return 0; }
        double total = 0;
        // Counts buckets whose tick lies in now-19..now, so now 100 covers ticks 81 through 100.
        for (int i = 0; i < 20; i++) if (now - ticks[i] >= 0 && now - ticks[i] < 20) total += values[i];
        return total;
    }

    /**
     * Stays active for 60 ticks after the last recorded hit.
     */
    public boolean active(long now) { return last != Long.MIN_VALUE && now >= last && now - last < 60; }
    private void clear() { Arrays.fill(values, 0); Arrays.fill(ticks, 0); last = Long.MIN_VALUE; }
}
