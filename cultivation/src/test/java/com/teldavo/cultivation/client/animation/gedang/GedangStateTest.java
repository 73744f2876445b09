/*
 * Walks one guard state through its timeline: hidden and unhittable at first, visible and hittable
 * while guarding, still visible but no longer hittable through a short exit after guarding ends at
 * 2.0, NaN times refused, and hidden again after clear.
 */
package com.teldavo.cultivation.client.animation.gedang;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GedangStateTest {
    @Test
    void theGuardStaysVisibleForItsExitAndHitsCountOnlyWhileGuarding() {
        GedangState guard = new GedangState();
        assertFalse(guard.visible(0.0F));
        assertFalse(guard.hit(0.0F, false));
        guard.setGuarding(true, 1.0F, false);
        assertTrue(guard.guarding());
        assertTrue(guard.visible(5.0F));
        assertTrue(guard.hit(1.5F, false));
        guard.setGuarding(false, 2.0F, false);
        assertTrue(guard.visible(2.29F), "the exit clip still plays");
        // The exit window ends somewhere between 0.29 and 0.31 after 2.0.
        assertFalse(guard.visible(2.31F));
        assertFalse(guard.hit(2.1F, false));
        assertThrows(IllegalArgumentException.class, () -> guard.setGuarding(true, Float.NaN, false));
        guard.clear();
        assertFalse(guard.visible(2.0F));
    }
}
