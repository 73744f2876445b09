/*
 * Starts a reflection curtain through a begin-charge packet, with 24 Qi in the pool. The test
 * follows the Qi by the second: 16 to open, then 4 at the end of each 20-tick second. The opening
 * leaves 8, the first payment leaves 4, and the second payment empties the pool and ends both the
 * channel and the curtain. The cultivation data and the player's position are saved before the
 * test and restored afterwards.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A reflection curtain held on the key keeps standing for 4 Qi every second, until the payment that empties the pool. */
class SpellReflectionFieldEntityTest {

    @Test
    void aHeldCurtainPaysFourQiASecondAndClosesWhenThePoolRunsDry() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        try {
            host.player.m_6034_(118060.5D, 61.0D, 60.5D);
            data.learnSpell(Spell.SPELL_REFLECTION);
            data.setEquippedSpellAt(0, Spell.SPELL_REFLECTION.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            // 24 Qi is exactly 16 to open plus two payments of 4, so the pool runs dry on the
            // second payment.
            data.setCurrentQi(24L);
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            assertTrue(data.isCharging() && SpellReflectionHandler.activeField(host.player) != null, "the curtain opens");
            assertEquals(8L, data.getCurrentQi(), "for its 16 Qi");
            // At nineteen ticks the first second is not over yet, so no payment has been taken.
            host.tick(19);
            assertEquals(8L, data.getCurrentQi(), "the first second is paid at its end");
            host.tick(1);
            assertEquals(4L, data.getCurrentQi(), "4 Qi a second");
            assertTrue(data.isCharging());
            // Twenty more ticks bring the second payment, which takes the last 4 Qi.
            host.tick(20);
            assertEquals(0L, data.getCurrentQi());
            assertFalse(data.isCharging(), "the payment that empties the pool ends the channel");
            assertNull(SpellReflectionHandler.activeField(host.player), "and the curtain closes");
        } finally {
            // The channel is cancelled first in case an assertion failed while it was still open;
            // the saved data is then put back.
            SpellReflectionHandler.cancelPlayerChannel(host.player);
            data.deserializeNBT(saved);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }
}
