/*
 * Checks SectNameGenerator without a host. Two calls with one seed must give equal names, and that
 * name must count as a localized token. Only the parts form of token is recognised, and display
 * leaves a plain name unchanged.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SectNameGeneratorTest {
    @Test
    void generatedNamesAreStableLocalizedTokens() {
        String name = SectNameGenerator.randomName(4_631L);
        assertTrue(SectNameGenerator.isLocalizedToken(name));
        assertEquals(name, SectNameGenerator.randomName(4_631L));
    }

    @Test
    void tokensOutsideTheTablesAreNotLocalized() {
        assertTrue(SectNameGenerator.isLocalizedToken("$sect:v2:parts:0:4"));
        // Both tokens share the $sect:v2 prefix, so recognition turns on what follows it.
        assertFalse(SectNameGenerator.isLocalizedToken("$sect:v2:full:16"));
        assertFalse(SectNameGenerator.isLocalizedToken("Azure Cloud Sect"));
    }

    @Test
    void aPlainNameIsShownAsItIs() {
        assertEquals("Azure Cloud Sect", SectNameGenerator.display("Azure Cloud Sect").getString());
    }
}
