/*
 * Checks the pure helpers in RogueCaveKeys without a running level. Equal inputs must give an
 * equal seed or key, and a one-chunk step or a change of dimension must give a different one. The
 * hash-to-number helpers must stay inside their ranges over a thousand inputs.
 */
package com.teldavo.cultivation.worldgen.rogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class RogueCaveKeysTest {
    @Test
    void pieceSeedIsAPureFunctionOfWorldSeedAndStartChunk() {
        long seed = RogueCaveKeys.pieceSeed(24301L, new ChunkPos(62, -125));
        assertEquals(seed, RogueCaveKeys.pieceSeed(24301L, new ChunkPos(62, -125)));
        // Moving chunk x from 62 to 63 must change the seed, so neighbouring starts do not share
        // one.
        assertNotEquals(seed, RogueCaveKeys.pieceSeed(24301L, new ChunkPos(63, -125)));
    }

    @Test
    void caveKeyDependsOnTheDimension() {
        ChunkPos start = new ChunkPos(62, -125);
        assertEquals(RogueCaveKeys.caveKey(Level.f_46428_, start), RogueCaveKeys.caveKey(Level.f_46428_, new ChunkPos(62, -125)));
        assertNotEquals(RogueCaveKeys.caveKey(Level.f_46428_, start), RogueCaveKeys.caveKey(Level.f_46429_, start));
    }

    @Test
    void rollsStayInTheirRanges() {
        // i runs from -500 to 499, so negative inputs and zero are checked as well as positive
        // ones.
        for (long i = -500; i < 500; i++) {
            long hash = RogueCaveKeys.derive(i, 5216701557624818741L);
            // With a bound of 9, every result must fall in 0..8.
            int bounded = RogueCaveKeys.boundedInt(hash, 9);
            assertTrue(bounded >= 0 && bounded < 9);
            double unit = RogueCaveKeys.unit(RogueCaveKeys.mix64(i));
            assertTrue(unit >= 0.0 && unit < 1.0);
            double roll = RogueCaveKeys.positionHash(i, new BlockPos((int) i, 60, 3), 4928454637526143537L);
            assertTrue(roll >= 0.0 && roll < 1.0);
        }
    }
}
