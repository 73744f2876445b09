/*
 * The elemental affinities a glyph definition can carry, including NONE.
 */
package com.teldavo.cultivation.cultivation.talisman;

public enum TalismanGlyphElement {
    METAL,
    WOOD,
    WATER,
    FIRE,
    EARTH,
    ICE,
    LIGHTNING,
    NONE,
    SPACE,
    TIME
}
