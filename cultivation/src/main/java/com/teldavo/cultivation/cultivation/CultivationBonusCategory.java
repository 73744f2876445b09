package com.teldavo.cultivation.cultivation;

import java.util.Locale;

/**
 * Cultivation bonus application points a player can switch off or scale (0-100 %). The id is the
 * lower-case name and is what CultivationData persists and packets send.
 * <p>NpcUiM2GameTests requires thirteen categories; ATTACK_SPEED and KNOCKBACK_RESISTANCE are the
 * two that no caller names.</p>
 */
public enum CultivationBonusCategory {
    MAX_QI,
    QI_RECOVERY,
    SPELL_DAMAGE,
    MELEE_DAMAGE,
    MOVEMENT_SPEED,
    BODY_DEFENSE,
    MINING_SPEED,
    ATTACK_SPEED,
    KNOCKBACK_RESISTANCE,
    MAX_HEALTH,
    SPELL_QI_COST,
    DAMAGE_REDUCTION,
    FALL_DAMAGE_REDUCTION;

    private final String id = name().toLowerCase(Locale.ROOT);

    public String id() {
        return id;
    }

    /** The category with this id, or null for an unknown or null id (packets ignore those). */
    public static CultivationBonusCategory byId(String id) {
        for (CultivationBonusCategory category : values()) {
            if (category.id.equals(id)) return category;
        }
        return null;
    }
}
