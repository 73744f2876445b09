/*
 * Learns one custom spell compiled from a talisman plan with a single glyph, then checks how
 * ForgetCustomSpellPacket handles the hash it is given. The refused cases call handleRequest
 * directly to read its ForgetResult. The accepted case sends the real request on the channel and
 * checks that the spell is gone. The cultivation data is kept as an NBT snapshot and restored in
 * finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class ForgetCustomSpellPacketTest {
    /**
     * Fetches the host player's cultivation data, throwing IllegalStateException if the capability
     * is absent.
     */
    private static CultivationData data(Launcher host) {
        return CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
    }

    @Test
    void forgettingACustomSpellNeedsAWellFormedHashOfAKnownSpell() {
        Launcher host = TestHost.get();
        CultivationData data = data(host);
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.GOLDEN_CORE);
            // The realm and the unlocked rune insights set the player up so learning the spell
            // returns LEARNED, which is asserted below.
            data.unlockAllRuneInsights();
            TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.REGENERATION));
            // The spell is stored under the compiled plan's canonical hash, which every request
            // below looks up.
            String hash = TalismanCompiler.compile(plan).compiledPlan().orElseThrow().canonicalHash();
            assertEquals(CultivationData.CustomSpellLearnResult.LEARNED,
                    data.learnCustomSpell(new CustomSpellDefinition(hash, "Renewal", plan, UUID.randomUUID(), 1L)));

            // The uppercased copy of the known hash is refused as a malformed request, not as an
            // unknown spell, so the form check runs before the lookup.
            assertEquals(ForgetCustomSpellPacket.ForgetResult.INVALID_REQUEST,
                    ForgetCustomSpellPacket.handleRequest(host.player, hash.toUpperCase()));
            // A hash of the expected length that matches no learned spell gives UNKNOWN_SPELL.
            assertEquals(ForgetCustomSpellPacket.ForgetResult.UNKNOWN_SPELL,
                    ForgetCustomSpellPacket.handleRequest(host.player, "0".repeat(64)));
            // Neither refusal removed the spell, so its removal below can only come from the sent
            // request.
            assertTrue(data.findCustomSpell(hash).isPresent());
            ModNetwork.CHANNEL.sendToServer(new ForgetCustomSpellPacket(hash));
            assertFalse(data.findCustomSpell(hash).isPresent());
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
