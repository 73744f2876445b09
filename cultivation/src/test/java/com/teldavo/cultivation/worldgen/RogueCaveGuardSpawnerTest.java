/*
 * Builds a cave by hand: a 23 by 23 stone floor under a formation core plate, far from the other
 * tests' areas. A cave record's box covers that floor from height 80 to 86 and names the plate's
 * position, and a new server player stands three blocks from the plate. Once the record is
 * registered and the player is in the level, one hermit spawn interval plus 20 ticks must produce
 * a guard whose id the record holds and whose target is that player. Everything created is removed
 * in finally, including the record.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

/** A ruined cave's guard rises by its plate when someone comes near, and takes a survival intruder as its target. */
class RogueCaveGuardSpawnerTest {
    @Test
    void theGuardOfARuinedCaveTurnsOnASurvivalIntruder() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        RogueCaveSavedData caves = RogueCaveSavedData.get(level);
        // This key is used by this test only, and it is removed again in finally.
        long key = 1_312_001L;
        BlockPos plate = new BlockPos(131_212, 80, 312);
        for (int x = -11; x <= 11; x++) {
            for (int z = -11; z <= 11; z++) level.m_7731_(plate.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 3);
        }
        level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        // The box spans 11 blocks each way from the plate, the same extent as the floor, so the
        // player placed below stands inside it.
        RogueCaveSavedData.CaveRecord cave = RogueCaveSavedData.CaveRecord.fresh(key, "minecraft:overworld",
                new BoundingBox(plate.m_123341_() - 11, 80, plate.m_123343_() - 11, plate.m_123341_() + 11, 86, plate.m_123343_() + 11),
                new ResourceLocation("teldavo_cultivation", "rogue_cave/rogue_cultivator_cave_6"), true, null, plate, List.of());
        // A new profile with a random id gives a player used only for this test.
        ServerPlayer intruder = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "s9aintruder"));
        // Three blocks along z from the plate's centre, at floor height, well inside the box.
        intruder.m_6034_(plate.m_123341_() + 0.5D, 80.0D, plate.m_123343_() + 3.5D);
        Entity guard = null;
        try {
            // Registering inside try means the finally block removes the record even if a later
            // step throws.
            caves.registerIfAbsent(cave);
            level.m_8834_(intruder);
            // One full interval plus a 20-tick margin gives the ticker a chance to run while the
            // player is near.
            host.tick(RogueCaveHermitSpawnTicker.INTERVAL_TICKS + 20);
            // The guard is looked up through the id stored on the cave record. A null id leaves
            // guard null, and the assertion below fails with its message.
            guard = cave.ruinGuardId == null ? null : level.m_8791_(cave.ruinGuardId);
            assertNotNull(guard, "the guard rises by the plate");
            // The cast requires a BingyongEntity. Any other entity type stops the test with a cast
            // error before the target check.
            assertSame(intruder, ((BingyongEntity) guard).m_5448_(), "and turns on the intruder");
        } finally {
            if (guard != null) guard.m_146870_();
            // The player was added by this test, so it is taken out of the level explicitly rather
            // than left for other tests.
            level.m_143261_(intruder, Entity.RemovalReason.DISCARDED);
            caves.removeForGameTest(key);
            level.m_7731_(plate, Blocks.f_50016_.m_49966_(), 3);
            for (int x = -11; x <= 11; x++) {
                for (int z = -11; z <= 11; z++) level.m_7731_(plate.m_7918_(x, -1, z), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
