package com.teldavo.cultivation.cultivation.equipment;

/**
 * This is a pure decision over three booleans and reads no game state, so the anchor rules can be
 * tested without entities.
 */
public final class EquipmentProcPresentationRules {
    public enum Anchor {
        OWNER,
        TARGET,
        NONE
    }

    private EquipmentProcPresentationRules() {
    }

    /**
     * Picks where a proc's presentation is anchored: the owner when it is loaded and
     * matches, otherwise the target when the owner is not loaded, else nothing.
     */
    public static Anchor selectAnchor(
            boolean ownerEntityLoaded,
            boolean ownerIdentityMatches,
            boolean targetLivingLoaded) {
        if (ownerEntityLoaded) {
            // A loaded entity carrying an untrusted/stale owner id is not this
            // player. Do not invent a target anchor after owner identity fails.
            return ownerIdentityMatches ? Anchor.OWNER : Anchor.NONE;
        }
        return targetLivingLoaded ? Anchor.TARGET : Anchor.NONE;
    }
}
