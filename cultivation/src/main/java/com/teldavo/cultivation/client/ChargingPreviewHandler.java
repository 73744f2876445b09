package com.teldavo.cultivation.client;

/**
 * Client state of the spell being charged: while the Buddha Fire Lotus charges, the entity it is
 * locked onto is kept (so its overhead panel stays shown); -1 when nothing is targeted.
 */
public final class ChargingPreviewHandler {
    private static volatile int buddhaFireLotusTargetId = -1;

    private ChargingPreviewHandler() {
    }

    /** Sets (entity id) or clears (-1) the Buddha Fire Lotus charge target. */
    public static void setBuddhaFireLotusTarget(int entityId) {
        buddhaFireLotusTargetId = entityId < 0 ? -1 : entityId;
    }

    /** The entity id the Buddha Fire Lotus charge is locked onto, or -1. */
    public static int currentBuddhaFireLotusTargetId() {
        return buddhaFireLotusTargetId;
    }
}
