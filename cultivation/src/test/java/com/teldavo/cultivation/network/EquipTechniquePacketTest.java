/*
 * Follows a technique loadout through the soul state. The body art is equipped by request, the
 * player enters the soul state, and the ghost art is equipped by request. The soul flag is then
 * cleared and the loadout is normalized. The checks show the ghost art stays out of the human slot
 * list, the body art comes back unchanged, and the ghost art remains recorded. finally cancels any
 * queued transfer for the player and restores the NBT snapshot.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutHelper;
import com.teldavo.cultivation.event.SoulStateHandler;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Equipping a technique by name: a soul runs its ghost art in a slot of its own while the human loadout waits. */
class EquipTechniquePacketTest {
    @Test
    void aSoulRunsItsGhostArtApartAndGetsTheHumanLoadoutBackOnReturn() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        String body = Technique.BASIC_BODY.id();
        String ghost = Technique.GHOST_DAO_BASIC.id();
        try {
            data.setRealm(Realm.FOUNDATION_BUILDING);
            // Each slot is blanked in place rather than removed, so the body art is afterwards the
            // only equipped id and the List.of(body) check below holds.
            data.getEquippedTechniqueSlots().replaceAll(id -> "");
            data.learnTechnique(body);
            data.learnTechnique(ghost);
            ModNetwork.CHANNEL.sendToServer(new EquipTechniquePacket(body));
            assertEquals(body, data.getEquippedTechniqueId());

            SoulStateHandler.enterSoulState(host.player);
            // Entering the soul state alone makes the equipped human art inactive, before any
            // ghost art is equipped.
            assertFalse(data.hasEquippedTechnique(), "the human art lies dormant in a soul");
            ModNetwork.CHANNEL.sendToServer(new EquipTechniquePacket(ghost));
            assertEquals(ghost, data.getEquippedTechniqueId());
            assertEquals(List.of(body), data.getEquippedTechniqueIds(), "the ghost art takes no human slot");

            // The return is done by hand: clearing the flag alone is not relied on, and
            // normalizeForCurrentState then rebuilds the loadout for the body.
            data.setSoulState(false);
            TechniqueLoadoutHelper.normalizeForCurrentState(data, host.player.m_217043_());
            assertEquals(body, data.getEquippedTechniqueId(), "back in the body, the same art runs again");
            assertEquals(ghost, data.getGhostTechniqueId());
        } finally {
            // Any entry the soul state left in DifuDeathTransferQueue for this player is
            // cancelled, so it cannot act on the shared player after the test.
            com.teldavo.cultivation.event.DifuDeathTransferQueue.cancelPlayer(host.player.m_20148_());
            data.deserializeNBT(saved);
        }
    }
}
