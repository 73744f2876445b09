package com.teldavo.cultivation.cultivation.spell;

public enum SpellElement {
    EARTH,
    FIRE,
    ICE,
    LIGHTNING,
    METAL,
    NONE,
    SPACE,
    WATER,
    WOOD,
    WOOD_FIRE;
}
