/*
 * Checks, through the network channel, that the spell-toggle message switches a passive spell off
 * and on only once the player has learned it, and leaves an active spell and an unknown id alone.
 * The player's cultivation data is saved as NBT first and restored in the finally block, so the
 * learns and toggles here do not reach later tests.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class ToggleSpellPacketTest {
    @Test
    void onlyALearnedPassiveIsSwitchedOffAndOnByTheClient() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // This snapshot is what the finally block deserializes, so the state is put back even when
        // an assertion fails.
        CompoundTag saved = data.serializeNBT();
        try {
            // The spell is forgotten but marked enabled, so the first packet meets an unlearned
            // spell whose id starts outside the disabled set.
            data.getLearnedSpells().remove(Spell.IRON_BODY.id());
            data.setSpellEnabled(Spell.IRON_BODY, true);
            // A handler that acted on this false toggle would add the id to the disabled set,
            // which the next line checks.
            ModNetwork.CHANNEL.sendToServer(new ToggleSpellPacket(Spell.IRON_BODY.id(), false));
            assertFalse(data.getDisabledSpells().contains(Spell.IRON_BODY.id()), "an unlearned spell cannot be toggled");

            data.learnSpell(Spell.IRON_BODY);
            ModNetwork.CHANNEL.sendToServer(new ToggleSpellPacket(Spell.IRON_BODY.id(), false));
            assertFalse(data.isSpellEnabled(Spell.IRON_BODY));
            ModNetwork.CHANNEL.sendToServer(new ToggleSpellPacket(Spell.IRON_BODY.id(), true));
            assertTrue(data.isSpellEnabled(Spell.IRON_BODY));

            data.learnSpell(Spell.CLEAR_MIND_INCANTATION);
            ModNetwork.CHANNEL.sendToServer(new ToggleSpellPacket(Spell.CLEAR_MIND_INCANTATION.id(), false));
            assertTrue(data.isSpellEnabled(Spell.CLEAR_MIND_INCANTATION), "active spells are not toggled by this message");
            // No assertion follows; the call with an id that names no spell only has to complete.
            ModNetwork.CHANNEL.sendToServer(new ToggleSpellPacket("no_such_spell", false));
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
