/*
 * Exercises DragonControl's body chain. Reset lays the nodes out at a fixed spacing behind a
 * heading, and observePlayer follows a walking player while keeping that spacing. Rebase shifts
 * the local coordinates, and the static wrap, smooth and clamp helpers are checked with single
 * values.
 */
package com.teldavo.cultivation.dragonplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DragonControlTest {
    @Test
    void resetLaysTheSpineStraightBehindTheHeadAtOneSpacingApart() {
        DragonControl control = new DragonControl(2.0);
        long generation = control.generation;
        // Each reset raises generation by one.
        control.reset(new double[] {10, 5, 0}, Math.PI, "ground");
        assertEquals(generation + 1, control.generation);
        for (int i = 1; i < DragonControl.NODES; i++) {
            assertEquals(2.0, DragonControl.len(DragonControl.sub(control.nodes[i], control.nodes[i - 1])), 1.0E-9);
        }
        // Heading pi points the tail to -z, so the head is ahead at +z.
        assertTrue(control.nodes[0][2] > control.nodes[24][2]);
    }

    @Test
    void aWalkingPlayerTurnsTowardItsTravelAndKeepsTheChainTogether() {
        DragonControl control = new DragonControl(1.0, 1.0);
        // Sixty steps of 0.2 move the player 11.8 blocks along +x.
        for (int i = 0; i < 60; i++) {
            control.observePlayer(new double[] {i * 0.2, 0, 0}, Math.PI / 2, 0, "ground", false);
        }
        // Travel along +x: the tail lies toward -x, heading -pi/2.
        assertEquals(-Math.PI / 2, control.yaw, 0.05);
        // The head node sits ahead of the observed position in the direction of travel.
        assertTrue(control.nodes[0][0] > control.position[0]);
        for (int i = 1; i < DragonControl.NODES; i++) {
            assertEquals(1.0, DragonControl.len(DragonControl.sub(control.nodes[i], control.nodes[i - 1])), 1.0E-6);
        }
        // Walking on the ground leaves nativeFlyWeight at NaN.
        assertTrue(Double.isNaN(control.nativeFlyWeight));
    }

    @Test
    void rebaseMovesTheLocalOriginWithoutMovingTheBody() {
        DragonControl control = new DragonControl(1.0);
        double x = control.nodes[3][0];
        // Rebasing by 4 on x lowers node x by 4, as checked on node 3, while the body stays where
        // it was in the world.
        control.rebase(4, 0, 0);
        assertEquals(x - 4, control.nodes[3][0], 1.0E-9);
    }

    @Test
    void wrapAndSmoothAreTheUsualHelpers() {
        // 3π wraps to π.
        assertEquals(Math.PI, DragonControl.wrap(3 * Math.PI), 1.0E-9);
        assertEquals(0.5, DragonControl.smooth(0, 1, 0.5), 1.0E-9);
        assertEquals(0.0, DragonControl.clamp(-1, 0, 1));
    }
}
