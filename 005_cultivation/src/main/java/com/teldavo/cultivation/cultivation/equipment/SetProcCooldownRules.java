/*
 * Maps equipment sets to the piece count that triggers their cooldown, and decides when a cooldown
 * badge should show.
 */
package com.teldavo.cultivation.cultivation.equipment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SetProcCooldownRules {

    /**
     * Built once at class load, in EquipmentSet declaration order, keeping only sets with a
     * nonzero trigger count.
     */
    private static final List<EquipmentSet> COOLDOWN_SETS = Collections.unmodifiableList(
            Arrays.stream(EquipmentSet.values()).filter(SetProcCooldownRules::hasCooldown).toList());

    private SetProcCooldownRules() {
    }

    /** cooldown 触发件数；无 cooldown 返回 0。 */
    public static int triggerPieces(EquipmentSet set) {
        if (set == null) return 0;
        return switch (set) {
            case ORIGIN_RETURNING -> 4;
            case FOUR_SYMBOLS -> 3;
            case LINGYUN -> 4;
            case LINGHU -> 4;
            case TIANJI -> 4;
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
     * cd 角标可见谓词：cd 未到 + 激活件数达触发阈值。
     */
    public static boolean badgeVisible(EquipmentSet set, long readyAtGameTime, long now, int localPieceCount) {
        // Ready time must be strictly later than now, so the badge hides on the tick it becomes
        // ready; e.g. FOUR_SYMBOLS ready at 1000 with 3 pieces shows at now 900 but not at now
        // 1000.
        int required = triggerPieces(set);
        return required > 0 && readyAtGameTime > now && localPieceCount >= required;
    }
}
