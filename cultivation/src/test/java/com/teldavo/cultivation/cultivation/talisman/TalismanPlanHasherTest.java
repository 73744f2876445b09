/*
 * Checks that TalismanPlanHasher gives a 64-character lower-case hex digest for a plan. The same
 * plan must always hash the same, while glyph order, use mode and an empty slot each change the
 * hash. isCanonicalHash must accept only strings of that exact shape.
 */
package com.teldavo.cultivation.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class TalismanPlanHasherTest {
    private static final ResourceLocation A = new ResourceLocation("teldavo_cultivation", "talisman/glyph/nearby_living");
    private static final ResourceLocation B = new ResourceLocation("teldavo_cultivation", "talisman/glyph/explosion");

    @Test
    void theSamePlanAlwaysHashesTheSameAndTheHashIsCanonical() {
        String first = TalismanPlanHasher.sha256Hex(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(A, B)));
        String again = TalismanPlanHasher.sha256Hex(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(A, B)));
        assertEquals(first, again);
        // A SHA-256 digest is 32 bytes at two hex digits each, which gives 64 characters.
        assertEquals(64, first.length());
        assertTrue(TalismanPlanHasher.isCanonicalHash(first));
    }

    @Test
    void orderModeAndEmptySlotsChangeTheHash() {
        String plan = TalismanPlanHasher.sha256Hex(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(A, B)));
        assertNotEquals(plan, TalismanPlanHasher.sha256Hex(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(B, A))));
        assertNotEquals(plan, TalismanPlanHasher.sha256Hex(TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(A, B))));
        // A, null, B must differ from A, B, so an empty slot counts by its position rather than
        // being dropped.
        assertNotEquals(plan, TalismanPlanHasher.sha256Hex(TalismanPlan.current(TalismanUseMode.ATTACH, java.util.Arrays.asList(A, null, B))));
    }

    @Test
    void onlyLowerCaseHexOfFullLengthIsCanonical() {
        assertFalse(TalismanPlanHasher.isCanonicalHash(null));
        assertFalse(TalismanPlanHasher.isCanonicalHash("abc"));
        // "A" repeated 64 times has the right length but is upper case, so it is refused. "0f"
        // repeated 32 times is 64 lower-case hex digits and is accepted.
        assertFalse(TalismanPlanHasher.isCanonicalHash("A".repeat(64)));
        assertTrue(TalismanPlanHasher.isCanonicalHash("0f".repeat(32)));
    }
}
