/*
 * The two scopes that each TalismanEvolutionType constant is paired with.
 */
package com.teldavo.cultivation.cultivation.talisman;

public enum TalismanEvolutionScope {
    NEAREST_PREVIOUS_COMPATIBLE,
    ALL_PREVIOUS_COMPATIBLE
}
