package com.teldavo.cultivation.util;

/**
 * Explicit first-trigger semantics for game-tick stamps whose initial value is unrelated to the
 * current world time. Do not encode "never" as zero or another ordinary tick value.
 */
public final class GameTimeSentinel {
    /** Stable primitive persistence value for "no previous timestamp exists". */
    public static final long NEVER = Long.MIN_VALUE;

    private GameTimeSentinel() {
    }

    /**
     * NEVER is tested before subtracting, because now - Long.MIN_VALUE wraps around (for now = 0
     * it gives Long.MIN_VALUE), which would read as "not due".
     */
    public static boolean due(long last, long now, long intervalTicks) {
        return last == NEVER || now - last >= intervalTicks;
    }

    public static boolean withinInterval(long last, long now, long intervalTicks) {
        // Exact negation of due, so a NEVER stamp is never within an interval.
        return !due(last, now, intervalTicks);
    }

    /** Saturates instead of exposing signed overflow at the {@link #NEVER} boundary. */
    public static long elapsed(long last, long now) {
        // NEVER reports Long.MAX_VALUE, which is larger than any interval a caller compares it
        // with.
        return last == NEVER ? Long.MAX_VALUE : now - last;
    }
}
