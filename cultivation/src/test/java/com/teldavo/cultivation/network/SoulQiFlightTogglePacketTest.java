/*
 * Checks that a player in soul state cannot switch Qi Flight back on through the channel, and that
 * leaving soul state brings back the flag it had before. The cultivation data is saved to NBT
 * first and restored in finally, so the realm, spell and soul state set here never outlive the
 * test, even if an assertion fails.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SoulStateHandler;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Toggling a passive as a soul: Qi Flight stays off until the return to the body restores it. */
class SoulQiFlightTogglePacketTest {
    @Test
    void aSoulCannotSwitchQiFlightBackOn() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.GOLDEN_CORE);
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            SoulStateHandler.enterSoulState(host.player);
            assertFalse(data.isSpellEnabled(Spell.QI_FLIGHT));
            // The flag is read right after this returns, so the test relies on the packet being
            // handled before sendToServer comes back.
            ModNetwork.CHANNEL.sendToServer(new ToggleSpellPacket(Spell.QI_FLIGHT.id(), true));
            assertFalse(data.isSpellEnabled(Spell.QI_FLIGHT), "a soul flies by Ghost Flight only");
            // The return goes through the data's setter, not SoulStateHandler; the next assertion
            // shows this path alone restores the flag.
            data.setSoulState(false);
            assertTrue(data.isSpellEnabled(Spell.QI_FLIGHT), "the return gives it back as it was");
        } finally {
            // Runs before the NBT restore, so that no entry for this player's m_20148_ value is
            // left in DifuDeathTransferQueue.
            com.teldavo.cultivation.event.DifuDeathTransferQueue.cancelPlayer(host.player.m_20148_());
            data.deserializeNBT(saved);
        }
    }
}
