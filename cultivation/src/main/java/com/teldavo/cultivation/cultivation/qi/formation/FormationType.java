package com.teldavo.cultivation.cultivation.qi.formation;

public enum FormationType {
    CRAFTING,
    FARM_HARVEST,
    FLIGHT_BAN,
    LIFT,
    MAZE,
    REJUVENATION,
    SECT_PROTECTION,
    STORAGE,
    TELEPORT,
    WITHER_GROWTH;
}
