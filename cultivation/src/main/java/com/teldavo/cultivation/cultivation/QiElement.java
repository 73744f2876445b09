package com.teldavo.cultivation.cultivation;

public enum QiElement {
    EARTH,
    FIRE,
    ICE,
    LIGHTNING,
    METAL,
    PURE,
    WATER,
    WOOD;
}
