/*
 * The player is made a living human with a mortal body, and the bone rebirth countdown is started
 * at 21 ticks. Server ticks then drive it down. One tick reaches 20, which is a pulse draining
 * max(1, 10 % of max health). Ticks spent as a soul do not count. Twenty more ticks end it with a
 * new MID-rarity physique. A different race makes tickBoneRebirth return ABORTED at once, clear
 * the countdown and keep the physique. Cultivation NBT and health are restored in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.race.Race;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The reroll pill's bone rebirth, counted down by the player's server tick. */
class PillStateHandlerTest {
    @Test
    void theRebirthCountsDownDrainsOnPulsesAndRaisesThePhysique() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        float health = host.player.m_21223_();
        try {
            data.setRace(Race.HUMAN);
            data.setSoulState(false);
            data.setPhysique(Physique.MORTAL_BODY);
            // Health is filled first, so the drain is measured from max health.
            host.player.m_21153_(host.player.m_21233_());
            data.setBoneRebirthTicks(21);
            float max = host.player.m_21233_();
            host.tick(1);
            assertEquals(20, data.getBoneRebirthTicks());
            // For example, with a max health of 20, the drain is max(1, 2) = 2, which leaves 18.
            assertEquals(max - Math.max(1.0F, max * 0.1F), host.player.m_21223_(), 1.0E-4F, "tick 20 is a pulse");
            // A soul does not count down.
            data.setSoulState(true);
            host.tick(5);
            assertEquals(20, data.getBoneRebirthTicks());
            data.setSoulState(false);
            // Twenty ticks take the countdown from 20 down to 0, which finishes the rebirth.
            host.tick(20);
            assertEquals(0, data.getBoneRebirthTicks());
            assertNotEquals(Physique.MORTAL_BODY, data.getPhysique());
            assertEquals(Physique.Rarity.MID, data.getPhysique().rarity());
            // Another race ends the rebirth at once and keeps the physique.
            data.setPhysique(Physique.MORTAL_BODY);
            data.setRace(Race.DEMON);
            data.setBoneRebirthTicks(50);
            // tickBoneRebirth is called directly here, so no server tick is needed for the abort.
            assertEquals(PillStateHandler.Step.ABORTED, PillStateHandler.tickBoneRebirth(host.player, data));
            assertEquals(0, data.getBoneRebirthTicks());
            assertEquals(Physique.MORTAL_BODY, data.getPhysique());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21153_(health);
        }
    }
}
