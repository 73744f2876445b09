/*
 * Runs a one-wave tribulation on the test player and counts entities of one type near him. The
 * count must stay at zero through the opening delay, and one must appear two ticks after it, along
 * with a strike used up and health lost. The player's cultivation data is restored and any such
 * entities within 24 blocks are discarded afterwards.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** A wave of the player's tribulation: after the opening calm its bolt falls on him, seen and felt. */
class TribulationBoltTest {
    @Test
    void theFirstWaveBoltFallsOnThePlayerAfterTheCalm() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setIdentityId(Identity.FARMER.id());
            // Ticks one more than the spawn invulnerability window, so the player can take the
            // bolt's damage.
            host.tick(1 + TribulationHandler.spawnInvulnerableTicks(host.player));
            // Health is set to full so any damage shows as health below the maximum.
            host.player.m_21153_(host.player.m_21233_());
            host.player.f_19802_ = 0;
            data.startTribulation(2, 6, 1);
            // Exactly the opening delay passes, so a bolt counted now would have fallen during the
            // calm.
            host.tick(TribulationHandler.OPENING_DELAY);
            assertEquals(0, bolts(host), "no bolt falls in the calm");
            host.tick(2);
            // Two more ticks give the first strike time to fire and to be counted off the
            // remaining strikes.
            assertEquals(1, data.getTribulationStrikesRemaining());
            assertEquals(1, bolts(host));
            assertTrue(host.player.m_21223_() < host.player.m_21233_());
        } finally {
            // The tribulation is cleared before deserializing, so no wave runs on after the data
            // is restored.
            data.clearTribulation();
            data.deserializeNBT(saved);
            host.level.m_142425_(EntityType.f_20465_, host.player.m_20191_().m_82400_(24.0D), bolt -> true)
                    .forEach(bolt -> bolt.m_146870_());
        }
    }

    /**
     * Counts entities of type f_20465_ in the player's bounding box grown by 24 blocks each way,
     * the same area the finally clears.
     */
    private static int bolts(Launcher host) {
        return host.level.m_142425_(EntityType.f_20465_, host.player.m_20191_().m_82400_(24.0D), bolt -> true).size();
    }
}
