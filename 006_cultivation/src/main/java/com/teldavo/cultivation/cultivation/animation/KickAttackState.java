package com.teldavo.cultivation.cultivation.animation;

/** Tracks one kick at a time: its active window, single impact and cooldown. */
public final class KickAttackState {
    /** Length of the kick in ticks. */
    private static final long DURATION_TICKS = 24L;
    /** Ticks from the start of the kick to its impact. */
    private static final long IMPACT_TICK = 8L;
    /**
     * The cooldown counts from the start tick, so it ends 2 ticks after a full kick.
     */
    private static final long COOLDOWN_TICKS = 26L;
    private static final long IMPACT_LATE_GRACE_TICKS = 2L;
    private long start = -1L;
    private long nextAllowed = 0L;
    /**
     * Starts consumed, so no impact is reported before the first begin.
     */
    private boolean consumed = true;

    public boolean begin(long tick) {
        // Negative ticks are refused because start = -1 marks "no kick".
        if (tick < 0L || tick < nextAllowed || active(tick)) return false;
        start = tick;
        nextAllowed = tick + COOLDOWN_TICKS;
        consumed = false;
        return true;
    }

    public boolean active(long tick) {
        return start >= 0L && tick >= start && tick < start + DURATION_TICKS;
    }

    public int age(long tick) {
        return start < 0L ? 0 : (int) Math.max(0L, Math.min(DURATION_TICKS, tick - start));
    }

    /**
     * Reports the impact once, from the impact tick up to a short grace period after it.
     * A call after the grace period consumes the impact without reporting it.
     */
    public boolean consumeImpact(long tick) {
        if (start < 0L || consumed) return false;
        long age = tick - start;
        // The window covers ages 8 to 10 inclusive. For a start at 100, the first call from 108 to
        // 110 reports; a first call at 111 only consumes.
        if (age > IMPACT_TICK + IMPACT_LATE_GRACE_TICKS) {
            consumed = true;
            return false;
        }
        if (age < IMPACT_TICK) return false;
        consumed = true;
        return true;
    }

    public void cancel() {
        // cancel() leaves nextAllowed alone, so the cooldown still applies.
        start = -1L;
        consumed = true;
    }
}
