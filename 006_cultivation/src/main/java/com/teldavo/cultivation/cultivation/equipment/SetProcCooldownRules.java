package com.teldavo.cultivation.cultivation.equipment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Which equipment sets have a proc cooldown and how many pieces trigger it. */
public final class SetProcCooldownRules {
    /**
     * This list is built once at class load, in EquipmentSet declaration order, from
     * triggerPieces, and it cannot be modified.
     */
    private static final List<EquipmentSet> COOLDOWN_SETS = Collections.unmodifiableList(Arrays.stream(
            EquipmentSet.values()).filter(SetProcCooldownRules::hasCooldown).toList());

    private SetProcCooldownRules() { }

    /** Returns the piece count needed before the set's effect can proc, or 0 if it has none. */
    public static int triggerPieces(EquipmentSet set) {
        if (set == null) return 0;
        // FOUR_SYMBOLS procs at three pieces and the listed sets at four. Any other set returns 0,
        // which means it has no cooldown.
        return switch (set) {
            case LINGYUN, MOYUAN    -> 4;
            case LINGHU             -> 4;
            case ORIGIN_RETURNING   -> 4;
            case TIANJI             -> 4;
            case FOUR_SYMBOLS       -> 3;
            default                 -> 0;
        };
    }

    public static boolean hasCooldown(EquipmentSet set) {
        return triggerPieces(set) > 0;
    }

    public static List<EquipmentSet> cooldownSets() {
        return COOLDOWN_SETS;
    }

    /** Whether the set's cooldown badge should be shown: still cooling down and enough pieces worn. */
    public static boolean badgeVisible(EquipmentSet set,
                                       long readyAtGameTime,
                                       long gameTime,
                                       int localPieceCount) {
        int trigger = triggerPieces(set);
        // The badge shows only while readiness is strictly after now, so it is hidden at
        // readyAtGameTime == gameTime. Sets without a cooldown never show it.
        return trigger > 0 && readyAtGameTime > gameTime && localPieceCount >= trigger;
    }
}
