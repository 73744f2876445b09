package com.teldavo.cultivation.cultivation.equipment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules for sets whose passive is a proc with a cooldown. */
public final class SetProcCooldownRules {
    /**
     * Built once when the class loads, in EquipmentSet declaration order. It is derived from
     * triggerPieces, so adding a case there also lists the set here.
     */
    private static final List<EquipmentSet> COOLDOWN_SETS = Collections.unmodifiableList(
            Arrays.stream(EquipmentSet.values()).filter(SetProcCooldownRules::hasCooldown).toList());

    private SetProcCooldownRules() {
    }

    /**
     * Pieces needed to trigger the proc. A result of 0, including for null, means the set has no
     * cooldown proc.
     */
    public static int triggerPieces(EquipmentSet set) {
        if (set == null) {
            return 0;
        }
        return switch (set) {
            case ORIGIN_RETURNING -> 4;
            case FOUR_SYMBOLS -> 3;
            default -> 0;
        };
    }

    public static boolean hasCooldown(EquipmentSet set) {
        return triggerPieces(set) > 0;
    }

    public static List<EquipmentSet> cooldownSets() {
        return COOLDOWN_SETS;
    }

    /**
     * The cooldown badge shows while the proc is still cooling down and the
     * local piece count meets the set's trigger requirement.
     */
    public static boolean badgeVisible(EquipmentSet set,
            long readyAtGameTime,
            long now,
            int localPieceCount) {
        // A readyAtGameTime equal to now counts as ready, so the badge hides on the tick the
        // cooldown ends.
        int required = triggerPieces(set);
        return required > 0
                && readyAtGameTime > now
                && localPieceCount >= required;
    }
}
