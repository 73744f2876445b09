/*
 * Holds a confirmation latch for one draft revision until a deadline. isArmed stays true only
 * while the caller is in spell context, the same revision is still authoritative and the window
 * has not passed, and any failed check clears the latch.
 */
package com.teldavo.cultivation.client.screen;

/** Client-side confirmation latch bound to a draft revision that expires after a fixed window. */
final class SpellCreationConfirmationState {
    private static final long CONFIRMATION_WINDOW_MILLIS = 5_000L;

    /**
     * -1 means unarmed, so arming with a negative revision leaves the latch reading as unarmed.
     */
    private int draftRevision = -1;
    private long deadlineMillis;

    void arm(int authoritativeDraftRevision, long nowMillis) {
        draftRevision = authoritativeDraftRevision;
        deadlineMillis = nowMillis + CONFIRMATION_WINDOW_MILLIS;
    }

    boolean isArmed(boolean spellContext, int authoritativeDraftRevision, long nowMillis) {
        if (draftRevision < 0) {
            return false;
        }
        // Example: armed at 1000 ms, the deadline is 6000, so the check passes at 5999 and clears
        // at 6000.
        if (!spellContext || draftRevision != authoritativeDraftRevision || nowMillis >= deadlineMillis) {
            clear();
            return false;
        }
        return true;
    }

    void clear() {
        draftRevision = -1;
        deadlineMillis = 0L;
    }
}
