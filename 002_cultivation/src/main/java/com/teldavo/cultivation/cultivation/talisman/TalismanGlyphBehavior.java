/*
 * Wraps a glyph's effect as exactly one of three records, each holding a non-null trigger,
 * manifestation or evolution type. Because the interface is sealed, these three records are its
 * only implementations, and TalismanGlyphDefinition requires the record kind to match its
 * category.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.Objects;

public sealed interface TalismanGlyphBehavior {
    record Trigger(TalismanTriggerType type) implements TalismanGlyphBehavior {
        public Trigger {
            Objects.requireNonNull(type, "type");
        }
    }

    record Manifestation(TalismanManifestationType type) implements TalismanGlyphBehavior {
        public Manifestation {
            Objects.requireNonNull(type, "type");
        }
    }

    record Evolution(TalismanEvolutionType type) implements TalismanGlyphBehavior {
        public Evolution {
            Objects.requireNonNull(type, "type");
        }
    }
}
