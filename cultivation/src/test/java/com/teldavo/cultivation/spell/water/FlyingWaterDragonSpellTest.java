/*
 * Runs FlyingWaterDragonSpell with no game world, through Arena's implementation of the spell's
 * World interface. Arena reports one contact, clips any segment ending below y 0, and counts each
 * damage call. The first test steps a spell until ended and checks every controls() array on the
 * way. The second checks that cancel stops stepping. The third pins three values of smooth.
 */
package com.teldavo.cultivation.spell.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class FlyingWaterDragonSpellTest {
    /**
     * ORIGINS is shared by the first two tests and passed unchanged to each spell's constructor.
     */
    private static final FlyingWaterDragonSpell.V[] ORIGINS = {
            new FlyingWaterDragonSpell.V(-3, 1, -2), new FlyingWaterDragonSpell.V(0, 2, -3),
            new FlyingWaterDragonSpell.V(3, 3, -4)};

    /** A flat floor at y 0 and one damageable target 20 blocks ahead. */
    private static final class Arena implements FlyingWaterDragonSpell.World {
        final UUID target = UUID.randomUUID();
        /**
         * hits counts damage calls so the test can require at least one.
         */
        int hits;

        @Override
        public List<FlyingWaterDragonSpell.Target> contacts() {
            return List.of(new FlyingWaterDragonSpell.Target(target, new FlyingWaterDragonSpell.V(0, 2, -20), 0.5, true));
        }

        @Override
        public FlyingWaterDragonSpell.Clip clip(FlyingWaterDragonSpell.V from, FlyingWaterDragonSpell.V to, double radius) {
            // A segment whose end lies below y 0 is cut off at y 0 and reported as hit with normal
            // (0, 1, 0). Any other segment reaches its end unhit.
            if (to.y() < 0) {
                return new FlyingWaterDragonSpell.Clip(new FlyingWaterDragonSpell.V(to.x(), 0, to.z()),
                        new FlyingWaterDragonSpell.V(0, 1, 0), true);
            }
            return new FlyingWaterDragonSpell.Clip(to, new FlyingWaterDragonSpell.V(0, 1, 0), false);
        }

        @Override
        public void damage(UUID id, double damage, long nonce, FlyingWaterDragonSpell.V contact) {
            // A damage call for any id other than the one contact fails the test on the spot.
            assertEquals(target, id);
            hits++;
        }
    }

    @Test
    void theDragonsChaseAndHitTheirTargetAndEndWithinTheSnapshotWindow() {
        FlyingWaterDragonSpell spell = new FlyingWaterDragonSpell(7L, ORIGINS, 5.0D);
        Arena arena = new Arena();
        while (!spell.ended) {
            spell.step(arena);
            float[] controls = spell.controls();
            // Every step must give exactly 348 values, each finite and no larger than 16384 in
            // size.
            assertEquals(348, controls.length);
            for (float value : controls) {
                assertTrue(Float.isFinite(value) && Math.abs(value) <= 16384.0F);
            }
        }
        // Snapshots accept elapsed ticks up to 261.
        assertTrue(spell.tick <= 261);
        assertTrue(arena.hits > 0);
    }

    @Test
    void cancelEndsAtOnceAndStepsDoNothingAfterwards() {
        // One step runs before cancel, so the spell has started, and the later step can be shown
        // to leave tick unchanged.
        FlyingWaterDragonSpell spell = new FlyingWaterDragonSpell(1L, ORIGINS, 1.0D);
        spell.step(new Arena());
        spell.cancel();
        int tick = spell.tick;
        spell.step(new Arena());
        assertTrue(spell.ended);
        assertEquals(tick, spell.tick);
    }

    @Test
    void smoothIsAClampedSCurve() {
        // The three cases trace the clamped S-curve. x 0.2 is below the lower edge 0.48 and gives
        // 0. x 0.5 is the midpoint of 0 to 1 and gives 0.5. x 0.9 is above the upper edge 0.72 and
        // gives 1.
        assertEquals(0.0D, FlyingWaterDragonSpell.smooth(0.48, 1, 0.2));
        assertEquals(0.5D, FlyingWaterDragonSpell.smooth(0, 1, 0.5), 1.0E-9);
        assertEquals(1.0D, FlyingWaterDragonSpell.smooth(0.3, 0.72, 0.9));
    }
}
