/*
 * Uses Meng Po soup as the host player and waits forty ticks, then checks what a new life keeps.
 * The realm must fall to MORTAL and the realm learning restriction preference must stay as the
 * player set it. The spell terrain destruction flag must be back on, with its preference marked as
 * not yet initialized. The capability is snapshotted as NBT and restored in finally.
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

/** A new life through Meng Po's soup: the life goes, the player's settings stay, the spell terrain choice starts over. */
class ReincarnationManagerTest {

    @Test
    void drinkingTheSoupKeepsTheLearningPreferenceButResetsTheSpellTerrainChoice() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.GOLDEN_CORE);
            // Both preferences are switched off before drinking. Learning restrictions still being
            // off afterwards shows they were kept, and terrain destruction being on again shows it
            // was reset.
            data.setRealmLearningRestrictionsEnabled(false);
            data.setSpellTerrainDestructionEnabled(false);
            host.use("teldavo_cultivation:meng_po_soup");
            host.tick(40);
            assertEquals(Realm.MORTAL, data.getRealm(), "the soup ends the life");
            assertFalse(data.isRealmLearningRestrictionsEnabled(), "the learning preference is the player's");
            assertTrue(data.isSpellTerrainDestructionEnabled() && !data.isSpellTerrainDestructionPreferenceInitialized(),
                    "the spell terrain choice starts over");
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
