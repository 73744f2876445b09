/*
 * Sends the stat editor's request on ModNetwork.CHANNEL for the shared test player twice. The
 * first send has the player's f_35937_ flag cleared and must change nothing. The second has the
 * flag set and must clamp each value and apply it. The cultivation data is kept as an NBT snapshot
 * and the flag is saved first, and finally puts both back for later tests on the same host.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class EditPlayerStatsPacketTest {
    @Test
    void theStatEditorAppliesClampedValuesOnlyForAPlayerAllowedToUseIt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        boolean creative = host.player.m_150110_().f_35937_;
        try {
            // Starting at MORTAL makes the QI_REFINING in each request a visible realm change, so
            // a refused request can be told from an applied one.
            data.setRealm(Realm.MORTAL);
            int constitution = data.getAttrConstitution();
            host.player.m_150110_().f_35937_ = false;
            ModNetwork.CHANNEL.sendToServer(new EditPlayerStatsPacket(50, 0, 0, 0, 0, 0,
                    Realm.QI_REFINING.ordinal(), 0, 0, 0, 30, 3L, Map.of()));
            assertEquals(constitution, data.getAttrConstitution(), "a survival player without operator rights is ignored");
            assertEquals(Realm.MORTAL, data.getRealm());

            host.player.m_150110_().f_35937_ = true;
            // Chosen to hit the clamps: constitution -7 comes back as 0, physique 2_000_000 as
            // 1_000_000, and agility 3 is in range and stays as sent.
            ModNetwork.CHANNEL.sendToServer(new EditPlayerStatsPacket(-7, 2_000_000, 3, 0, 0, 0,
                    Realm.QI_REFINING.ordinal(), 0, 0, 0, 30, 0L, Map.of()));
            assertEquals(0, data.getAttrConstitution());
            assertEquals(1_000_000, data.getAttrPhysique());
            assertEquals(3, data.getAttrAgility());
            assertEquals(Realm.QI_REFINING, data.getRealm());
            assertEquals(1L, data.getQiLayer(), "layer 0 is raised to layer 1");
            assertEquals(30.0D, data.getBoneAge(), 1.0E-9);
            assertEquals(data.getMaxQi() / 2L, data.getCurrentQi(), "a realm change leaves half the qi");
            // Reads the newest message the player received, so the applied key must be the
            // handler's last reply.
            assertTrue(host.player.received().get(host.player.received().size() - 1).getString()
                    .contains("stat_editor.applied"));
        } finally {
            host.player.m_150110_().f_35937_ = creative;
            data.deserializeNBT(saved);
        }
    }
}
