/*
 * Toggles the realm learning restriction preference through ModNetwork.CHANNEL. First the server
 * force flag is off, so the effective value follows the preference. Then the flag is on, and the
 * effective value stays enabled whatever the request. The force flag is read before the test and
 * set again last, after the NBT restore.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class SetRealmLearningRestrictionsPacketTest {
    @Test
    void theToggleSetsThePlayersPreferenceButAServerForcedRuleStaysOn() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        boolean forced = data.isRealmLearningRestrictionsForcedByServer();
        try {
            // Turning the force flag off first lets the player's choice decide the effective
            // value.
            data.setRealmLearningRestrictionsForcedByServer(false);
            ModNetwork.CHANNEL.sendToServer(new SetRealmLearningRestrictionsPacket(true));
            assertTrue(data.isRealmLearningRestrictionsEnabled());
            ModNetwork.CHANNEL.sendToServer(new SetRealmLearningRestrictionsPacket(false));
            assertFalse(data.isRealmLearningRestrictionsPreferenceEnabled());
            assertFalse(data.isRealmLearningRestrictionsEnabled());

            data.setRealmLearningRestrictionsForcedByServer(true);
            // With force on, the false request still leaves the effective value enabled.
            ModNetwork.CHANNEL.sendToServer(new SetRealmLearningRestrictionsPacket(false));
            assertTrue(data.isRealmLearningRestrictionsEnabled(), "a rule the server forces cannot be switched off");
        } finally {
            data.deserializeNBT(saved);
            data.setRealmLearningRestrictionsForcedByServer(forced);
        }
    }
}
