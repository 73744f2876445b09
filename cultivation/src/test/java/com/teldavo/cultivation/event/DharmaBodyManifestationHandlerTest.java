/*
 * Toggles the Dharma Body for the shared player: refused with no Qi spent at default realm,
 * accepted at Body Integration for half the Qi ceiling rounded up, and switched off by a second
 * toggle that refunds nothing. Both the cultivation data and the player's persistent NBT are
 * snapshotted first, since the body's active flag lives in persistent data.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The Dharma Body toggle: it pays half the Qi ceiling to appear and goes away on the second press. */
class DharmaBodyManifestationHandlerTest {
    @Test
    void aBodyIntegrationCultivatorTogglesTheBodyOnForHalfTheQiAndOffAgain() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        net.minecraft.nbt.CompoundTag persistent = host.player.getPersistentData().m_6426_();
        try {
            // Copying from a fresh CultivationData resets the player to defaults, which the first
            // toggle refuses as mortal.
            data.copyFrom(new CultivationData());
            data.setCurrentQi(10L);
            assertFalse(DharmaBodyManifestationHandler.toggle(host.player), "a mortal cannot manifest the body");
            assertEquals(10L, data.getCurrentQi());

            data.setRealm(Realm.BODY_INTEGRATION);
            long max = data.getMaxQi();
            data.setCurrentQi(max);
            assertTrue(DharmaBodyManifestationHandler.toggle(host.player));
            assertTrue(DharmaBodyManifestationHandler.isActive(host.player));
            // (max + 1) / 2 is the cost rounded up: with max 101 the cost is 51, leaving 50; with
            // max 100 the cost is 50, leaving 50.
            assertEquals(max - (max + 1L) / 2L, data.getCurrentQi());
            // The second toggle also returns true, so true means the toggle took effect in either
            // direction.
            assertTrue(DharmaBodyManifestationHandler.toggle(host.player));
            assertFalse(DharmaBodyManifestationHandler.isActive(host.player));
            assertEquals(max - (max + 1L) / 2L, data.getCurrentQi(), "switching off refunds nothing");
        } finally {
            // Every key is removed before the snapshot is merged back, because merging alone would
            // keep keys the test added; the key set is copied first so removal does not disturb
            // the loop.
            for (String key : java.util.List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            host.player.getPersistentData().m_128391_(persistent);
            DharmaBodyManifestationHandler.deactivate(host.player, false);
            data.deserializeNBT(saved);
            PersonalSpiritShieldHandler.clearShieldForTest(host.player);
        }
    }
}
