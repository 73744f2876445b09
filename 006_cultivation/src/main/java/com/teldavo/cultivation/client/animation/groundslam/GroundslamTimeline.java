package com.teldavo.cultivation.client.animation.groundslam;

/**
 * Tracks which one-shot events have fired so that each is reported only once until
 * {@link #restart()}. Non-finite or negative times report nothing.
 */
public final class GroundslamTimeline {
    public static final int WHOOSH = 1;
    public static final int RELEASE = 1 << 1;
    public static final int IMPACT_AND_RING = 1 << 2;

    private int fired;
    private boolean canceled;

    public int onDive() {
        if (canceled || (fired & WHOOSH) != 0) return 0;
        fired |= WHOOSH;
        return WHOOSH;
    }

    public int onLanded() {
        if (canceled || (fired & IMPACT_AND_RING) != 0) return 0;
        // Landing marks RELEASE and IMPACT_AND_RING as fired, so advance() will not report them
        // again.
        int result = (RELEASE | IMPACT_AND_RING) & ~fired;
        fired |= RELEASE | IMPACT_AND_RING;
        return result;
    }

    /** Returns the events that became due at the given time and had not fired yet. */
    public int advance(float seconds) {
        if (canceled || !Float.isFinite(seconds) || seconds < 0f) {
            return 0;
        }
        // At or after 3 s every event is marked fired and nothing is returned, so a late first
        // call does not burst them all.
        if (seconds >= 3f) { fired = WHOOSH | RELEASE | IMPACT_AND_RING; return 0; }
        int due = (seconds >= 0.25f ? WHOOSH : 0)
            | (seconds >= 0.54f ? RELEASE : 0)
            | (seconds >= 0.60f ? IMPACT_AND_RING : 0);
        // Returns only newly due bits. Going from 0.3 s to 0.56 s returns just RELEASE.
        int result = due & ~fired;
        fired |= due;
        return result;
    }

    public void cancel() {
        // Suppresses every report until restart().
        canceled = true;
    }

    public void restart() {
        fired = 0;
        canceled = false;
    }
}
