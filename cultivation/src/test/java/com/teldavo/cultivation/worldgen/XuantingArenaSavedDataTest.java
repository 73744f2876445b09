/*
 * Checks that the lair saved data keeps each lair's registration, its spawned boss, its defeat,
 * its killer and its respawn due time through a write into a tag and a load back. It also checks
 * that nearest-lair lookup and reopening work on the loaded copy. Defeats are recorded both
 * through the current-boss check and directly.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class XuantingArenaSavedDataTest {
    @Test
    void lairsDefeatsAndRespawnTimesSurviveASaveAndLoad() {
        // Two lookups on the same level must return one shared instance, not a new one each time.
        assertSame(XuantingArenaSavedData.get(TestHost.get().level), XuantingArenaSavedData.get(TestHost.get().level));
        XuantingArenaSavedData data = new XuantingArenaSavedData();
        assertTrue(data.registerLair(7L, "minecraft:overworld", new BlockPos(16700, 60, 10), new BlockPos(16702, 61, 10), 24, 90F));
        // Registering key 7 again returns false and keeps the first registration, as the later
        // spawn and yaw checks show.
        assertFalse(data.registerLair(7L, "minecraft:overworld", new BlockPos(0, 0, 0), new BlockPos(0, 0, 0), 1, 0F), "a cell is registered once");
        data.registerLair(8L, "minecraft:overworld", new BlockPos(16900, 60, 10), new BlockPos(16900, 60, 10), 24, 0F);
        data.registerLair(9L, "minecraft:the_nether", new BlockPos(16710, 60, 10), new BlockPos(16710, 60, 10), 24, 0F);
        UUID boss = UUID.randomUUID();
        data.markSpawned(7L, boss);
        // Only the UUID given to markSpawned can defeat the lair; any other UUID returns false and
        // leaves the lair undefeated.
        assertFalse(data.markDefeatedIfCurrent(7L, UUID.randomUUID(), "Dev", 1000L, 6000L), "a stale boss's death is ignored");
        assertFalse(data.isDefeated(7L));
        assertTrue(data.markDefeatedIfCurrent(7L, boss, "Dev", 1000L, 6000L));
        // Lair 8 is defeated directly with a null killer and a delay of -1.
        data.markDefeated(8L, null, 50L, -1L);

        XuantingArenaSavedData loaded = XuantingArenaSavedData.load(data.m_7176_(new CompoundTag()));
        XuantingArenaSavedData.Entry lair = loaded.peek(7L);
        assertTrue(lair.defeated && lair.lair);
        // The due time is the defeat time plus the delay: 1000 + 6000 = 7000.
        assertEquals(7000L, lair.respawnDueGameTime);
        assertEquals("Dev", lair.killer);
        assertEquals(new BlockPos(16702, 61, 10), lair.spawn);
        assertEquals(90F, lair.facingYaw);
        assertEquals(Long.MIN_VALUE, loaded.peek(8L).respawnDueGameTime, "a negative delay stamps no due time");
        // Lair 9 at x 16710 is nearer but lies in another dimension; of the overworld lairs, 7 at
        // about 80 blocks beats 8 at about 120.
        assertEquals(7L, loaded.nearestLair("minecraft:overworld", 16780, 10).key, "the nearest lair of the dimension");
        assertNull(loaded.nearestLair("minecraft:the_end", 0, 0));
        // Reopening clears both the defeat and the recorded boss UUID.
        loaded.reopen(7L);
        assertFalse(loaded.isDefeated(7L));
        assertNull(loaded.peek(7L).bossUuid);
    }
}
