/*
 * Exercises MengPoBridgeSavedData without a running world. A bridge is registered by dimension id
 * and origin, and reports about it are accepted only from its guardian's id. A pursuit start time
 * decides which of the target's deaths count. The data is then written to a CompoundTag with
 * m_7176_ and read back with load, and the pursuit is completed on the loaded copy.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The Meng Po bridges of a world: one guardian per bridge, its pursuit and its victim's death kept across a reload. */
class MengPoBridgeSavedDataTest {
    @Test
    void aBridgeKeepsOneGuardianAndItsPursuitSurvivesReload() {
        MengPoBridgeSavedData data = new MengPoBridgeSavedData();
        BlockPos origin = new BlockPos(7200, 64, 100);
        MengPoBridgeSavedData.Bridge bridge = data.register("teldavo_cultivation:difu", origin, new BlockPos(7205, 64, 100));
        // Registering the same origin again returns the very same Bridge object.
        assertSame(bridge, data.register("teldavo_cultivation:difu", origin, new BlockPos(0, 0, 0)), "one bridge per origin");
        UUID guardian = bridge.actorId();
        // The comparison uses a second, empty data set with a different end position, so the only
        // inputs shared with the first bridge are the dimension and the origin.
        assertEquals(guardian, new MengPoBridgeSavedData().register("teldavo_cultivation:difu", origin, origin).actorId(),
                "the guardian's id follows from the bridge");
        UUID player = UUID.randomUUID();
        // The reporter is a random UUID rather than the guardian's id, so the report must leave
        // spawned false.
        data.observe(bridge.key(), UUID.randomUUID(), "minecraft:overworld", BlockPos.f_121853_);
        assertEquals(false, data.find(bridge.key()).spawned(), "a stranger's report is ignored");
        data.observe(bridge.key(), guardian, "teldavo_cultivation:difu", new BlockPos(7203, 64, 100));
        // The pursuit starts at 500, so a death at 400 comes before it and a death at 650 comes
        // after it.
        data.recordPursuit(bridge.key(), guardian, player, 500L);
        data.recordDeath(player, 400L);
        assertEquals(-1L, data.latestDeath(player), "a death before the pursuit began is not its end");
        // 650 is after the start at 500, so this death counts.
        data.recordDeath(player, 650L);
        // This is a round trip through NBT: every later assertion reads the loaded copy, not the
        // original.
        MengPoBridgeSavedData loaded = MengPoBridgeSavedData.load(data.m_7176_(new CompoundTag()));
        MengPoBridgeSavedData.Bridge back = loaded.find(bridge.key());
        assertTrue(back.spawned());
        assertEquals(new BlockPos(7203, 64, 100), back.currentPosition());
        assertEquals(player, back.pursuitTarget());
        assertEquals(650L, loaded.latestDeath(player));
        // Completing the pursuit with the guardian's id clears the target, while the bridge itself
        // stays, as the row count of 1 shows.
        loaded.completePursuit(bridge.key(), guardian);
        assertNull(loaded.find(bridge.key()).pursuitTarget());
        assertEquals(1, loaded.rowCount());
    }
}
