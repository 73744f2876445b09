/*
 * Tests the death realm-loss switch. A packet on ModNetwork.CHANNEL, or
 * SetDeathRealmLossPacket.apply, sets the player's preference.
 * ModCommonConfig.DEATH_REALM_LOSS_MODE can force the effective value either way, and
 * isDeathRealmLossForced reports when it does. The last checks call DeathRealmLossRules directly
 * with fixed inputs. The config mode and the player's data are saved first and restored in
 * finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.DeathRealmLossRules;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The death realm-loss switch of the cultivation screen, sent to the server through the mod's channel. */
class SetDeathRealmLossPacketTest {
    @Test
    void thePlayerChoosesRealmLossUnlessTheServerForcesIt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String mode = ModCommonConfig.DEATH_REALM_LOSS_MODE.get();
        try {
            ModCommonConfig.DEATH_REALM_LOSS_MODE.set("default"); // not dedicated: the player's choice
            data.setDeathRealmLossPreferenceEnabled(false);
            // Under "default" the request sets the preference, and the effective value follows it
            // without being forced.
            ModNetwork.CHANNEL.sendToServer(new SetDeathRealmLossPacket(true));
            assertTrue(data.isDeathRealmLossPreferenceEnabled());
            assertTrue(data.isDeathRealmLossEnabled());
            assertFalse(data.isDeathRealmLossForced());

            ModCommonConfig.DEATH_REALM_LOSS_MODE.set("disabled");
            // Under "disabled" the false request is refused and the preference stays true, but the
            // effective value is off.
            ModNetwork.CHANNEL.sendToServer(new SetDeathRealmLossPacket(false));
            assertTrue(data.isDeathRealmLossPreferenceEnabled(), "a forced mode keeps the preference");
            assertTrue(data.isDeathRealmLossForced(), "the refusal still refreshes the override");
            assertFalse(data.isDeathRealmLossEnabled());
            // apply returns false while the mode forces the value.
            assertFalse(SetDeathRealmLossPacket.apply(host.player, false));

            ModCommonConfig.DEATH_REALM_LOSS_MODE.set("enabled");
            assertTrue(DeathRealmLossRules.enabled(host.player, data));
            // override gives 1 for (false, "enabled") and also for (true, "whatever"), but -1 for
            // (false, "whatever").
            assertEquals(1, DeathRealmLossRules.override(false, "enabled"));
            assertEquals(1, DeathRealmLossRules.override(true, "whatever"), "a dedicated server forces loss by default");
            assertEquals(-1, DeathRealmLossRules.override(false, "whatever"));
        } finally {
            ModCommonConfig.DEATH_REALM_LOSS_MODE.set(mode);
            data.deserializeNBT(saved);
        }
    }
}
