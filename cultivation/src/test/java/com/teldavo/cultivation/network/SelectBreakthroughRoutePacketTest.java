/*
 * Checks which breakthrough route choices the server keeps. The first request goes through
 * ModNetwork.CHANNEL, and later ones call SelectBreakthroughRoutePacket.select directly; its
 * boolean shows whether any part of the request was taken. Before each step the player's realm, qi
 * layer or sub-stage is set to open or close the foundation and golden core choices. A request may
 * then save one half and ignore the other. The player's data is restored from NBT at the end.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The breakthrough route screen's choice, sent to the server through the mod's channel. */
class SelectBreakthroughRoutePacketTest {
    @Test
    void onlyTheOpenChoiceIsSavedAndUnknownRoutesOrAClosedChoiceAreRefused() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // Qi refining at layer 13 opens only the foundation choice. The packet's "earth" is
            // saved, its "heaven" is ignored, and the golden core keeps "human".
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(13);
            ModNetwork.CHANNEL.sendToServer(new SelectBreakthroughRoutePacket("earth", "heaven"));
            assertEquals("earth", data.progression().selectedFoundation());
            assertEquals("human", data.progression().selectedGoldenCore(), "the golden core choice is not open yet");
            var received = host.player.received();
            // The newest chat message must carry the route_saved key.
            assertTrue(received.get(received.size() - 1).getString().contains("route_saved"));

            // An unknown foundation route makes select return false and leaves "earth" in place.
            assertFalse(SelectBreakthroughRoutePacket.select(host.player, "no_such_route", "human"));
            assertEquals("earth", data.progression().selectedFoundation());

            data.setRealm(Realm.FOUNDATION_BUILDING);
            data.setSubStage(SubStage.MIDDLE);
            assertFalse(SelectBreakthroughRoutePacket.select(host.player, "blood", "blood"), "no choice is open mid-foundation");
            // At the foundation peak only the golden core choice is open. "blood" for the
            // foundation is ignored, while "soul" is saved, so select still returns true.
            data.setSubStage(SubStage.PEAK);
            assertTrue(SelectBreakthroughRoutePacket.select(host.player, "blood", "soul"));
            assertEquals("earth", data.progression().selectedFoundation(), "the closed foundation choice stays");
            assertEquals("soul", data.progression().selectedGoldenCore());
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
