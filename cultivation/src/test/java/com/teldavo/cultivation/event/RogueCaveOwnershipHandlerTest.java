/*
 * Registers a cave whose formation includes a core plate block, then posts BlockEvent.BreakEvent
 * as the host player to check when breaking costs favour. A break before any owner is spawned
 * queues nothing, and breaking plain stone after markSpawned queues nothing. Breaking the plate
 * marks the player as a formation saboteur with a pending debit. A save and load round trip
 * through m_7176_ and load keeps both, and markOwnerDead empties the queue on the original data.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** A hermit's cave remembers who broke its formation: the owner's favour drops, queued while the owner is away. */
class RogueCaveOwnershipHandlerTest {
    @Test
    void breakingTheCavesPlateQueuesTheDebitAndMarksTheSaboteur() {
        Launcher host = TestHost.get();
        RogueCaveSavedData caves = RogueCaveSavedData.get(host.level);
        long key = 6_000_123_457L;
        BlockPos plate = new BlockPos(6010, 70, 10);
        BlockPos stone = new BlockPos(6012, 70, 12);
        UUID me = host.player.m_20148_();
        try {
            RogueCaveSavedData.CaveRecord cave = RogueCaveSavedData.CaveRecord.fresh(key, "minecraft:overworld",
                    new BoundingBox(6000, 60, 0, 6031, 90, 31), new ResourceLocation("teldavo_cultivation", "rogue_cultivator_cave_1"),
                    false, null, plate, List.of(plate));
            assertTrue(caves.registerIfAbsent(cave));
            // No owner yet: breaking costs nothing.
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(host.level, plate,
                    ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), host.player));
            assertTrue(caves.pendingDebitPlayers(key).isEmpty());
            // The owner gets a random UUID with no entity behind it, so the owner is away and the
            // debit is queued, not applied.
            caves.markSpawned(key, UUID.randomUUID(), "Hermit");
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(host.level, stone, Blocks.f_50069_.m_49966_(), host.player));
            assertTrue(caves.pendingDebitPlayers(key).isEmpty(), "plain stone is free");
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(host.level, plate,
                    ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), host.player));
            assertTrue(caves.isFormationSaboteur(key, me));
            assertEquals(List.of(me), caves.pendingDebitPlayers(key));
            // The queue and the mark survive a save and load; the owner's death clears the queue.
            RogueCaveSavedData loaded = RogueCaveSavedData.load(caves.m_7176_(new CompoundTag()));
            assertTrue(loaded.isFormationSaboteur(key, me));
            // One plate break is queued as a favour change of -40 for this player.
            assertEquals(-40, loaded.takePendingDebit(key, me));
            assertEquals(key, loaded.caveAt(host.level, stone).caveKey);
            // Block 6012,70,12 lies inside the cave's box, while x 6040 lies beyond its 6000 to
            // 6031 range, so caveAt finds nothing there.
            assertNull(loaded.caveAt(host.level, new BlockPos(6040, 70, 10)));
            // The owner's death, applied to the original data at game time 100, leaves no debit
            // waiting for a player.
            caves.markOwnerDead(key, 100L);
            assertTrue(caves.pendingDebitPlayers(key).isEmpty());
            assertFalse(caves.peek(key).hasLivingOwner());
        } finally {
            caves.removeForGameTest(key);
        }
    }
}
