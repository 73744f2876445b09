/*
 * Posts a FinalizeSpawn event for a mowu at the fixed point 16950.5, 64, 10.5 in the host's level.
 * It checks that the listeners cancel natural and chunk-generation spawns there but leave
 * spawn-egg and command spawns alone.
 */
package com.teldavo.cultivation.worldgen.mojie;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import org.junit.jupiter.api.Test;

class MojieSpawnRulesTest {
    /**
     * Each call posts a fresh event at the same point, so only the spawn type changes the outcome.
     */
    private static boolean cancelled(Launcher host, MowuEntity mowu, MobSpawnType type) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mowu, host.level, 16950.5, 64, 10.5, type);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isSpawnCancelled();
    }

    @Test
    void mowuAreKeptFromSpawningNaturallyOutsideTheMojie() {
        Launcher host = TestHost.get();
        MowuEntity mowu = ModEntities.MOWU.get().m_20615_(host.level);
        try {
            assertTrue(cancelled(host, mowu, MobSpawnType.NATURAL));
            assertTrue(cancelled(host, mowu, MobSpawnType.CHUNK_GENERATION));
            // Spawn eggs and commands must pass, so the rule filters by spawn cause and does not
            // just block mowu at this spot.
            assertFalse(cancelled(host, mowu, MobSpawnType.SPAWN_EGG), "other spawn causes are left alone");
            assertFalse(cancelled(host, mowu, MobSpawnType.COMMAND));
        } finally {
            mowu.m_146870_();
        }
    }
}
