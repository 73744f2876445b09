/*
 * Loads the chunks around a cave that the world seed starts in chunk 4, 10. It then checks that
 * RogueCaveSavedData holds a record for that cave under the overworld's id and that the cave's
 * chest already has loot. The key from RogueCaveKeys.caveKey ties the record to the dimension and
 * start chunk, and the same key removes the record afterwards.
 */
package com.teldavo.cultivation.worldgen.rogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

/** A rogue cave the world generated is recorded when its chunk loads, with its filled chests. */
class GeneratedRogueCaveTest {
    // World seed 0: the rogue_caves set starts a cave in chunk 4, 10 (its room 59..85, 155..181; a chest at 72, 64, 165).
    static final ChunkPos START = new ChunkPos(4, 10);

    @Test
    void aGeneratedCaveIsRecordedWhenItsChunkLoads() {
        Launcher host = TestHost.get();
        RogueCaveSavedData caves = RogueCaveSavedData.get(host.level);
        // The key is computed before the try, so finally can remove the record even when the
        // loading or an assertion fails.
        long key = RogueCaveKeys.caveKey(Level.f_46428_, START);
        try {
            // Corners 59, 155 and 85, 181 span the cave's room from the seed note, so every chunk
            // the room touches is kept loaded.
            TestHost.keepLoaded(host.level, new BlockPos(59, 64, 155), new BlockPos(85, 64, 181));
            // One tick lets the chunk load hand the start on before peek reads the record.
            host.tick(1);
            RogueCaveSavedData.CaveRecord cave = caves.peek(key);
            assertNotNull(cave, "the cave's start was handed on when its chunk loaded");
            assertEquals("minecraft:overworld", cave.dimension);
            ChestBlockEntity chest = assertInstanceOf(ChestBlockEntity.class, host.level.m_7702_(new BlockPos(72, 64, 165)));
            assertFalse(chest.m_7983_(), "the chest holds its cave's loot");
        } finally {
            caves.removeForGameTest(key);
        }
    }
}
