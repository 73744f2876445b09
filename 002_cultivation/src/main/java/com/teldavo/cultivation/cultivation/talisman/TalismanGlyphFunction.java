/*
 * The broad roles a glyph definition declares in its function component.
 */
package com.teldavo.cultivation.cultivation.talisman;

public enum TalismanGlyphFunction {
    OFFENSE,
    DAMAGE_BOOST,
    DEFENSE,
    DESTRUCTION,
    SPECIAL
}
