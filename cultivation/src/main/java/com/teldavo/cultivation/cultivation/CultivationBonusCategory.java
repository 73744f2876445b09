package com.teldavo.cultivation.cultivation;

public enum CultivationBonusCategory {
    BODY_DEFENSE,
    DAMAGE_REDUCTION,
    FALL_DAMAGE_REDUCTION,
    MAX_HEALTH,
    MAX_QI,
    MELEE_DAMAGE,
    MINING_SPEED,
    MOVEMENT_SPEED,
    QI_RECOVERY,
    SPELL_DAMAGE,
    SPELL_QI_COST;
}
