/*
 * Glyph categories; TalismanGlyphDefinition refuses START, and each of the other three requires
 * its matching behavior record.
 */
package com.teldavo.cultivation.cultivation.talisman;

public enum TalismanGlyphCategory {
    START,
    TRIGGER,
    MANIFESTATION,
    EVOLUTION
}
