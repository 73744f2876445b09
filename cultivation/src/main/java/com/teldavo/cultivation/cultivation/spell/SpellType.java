package com.teldavo.cultivation.cultivation.spell;

public enum SpellType {
    ACTIVE,
    PASSIVE;
}
