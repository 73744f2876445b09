/*
 * Checks that a corpse set up from the host's player copies the realm and loose-immortal
 * tribulation count the player had at that moment. Here they are GOLDEN_CORE and 0. The player's
 * cultivation data is saved first and restored in the finally block.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A corpse freezes its owner's aptitude as it was: a cultivator who never passed a loose-immortal tribulation reads none. */
class CorpseAptitudeSnapshotTest {
    @Test
    void aPlayerCorpseKeepsTheOwnersTribulationCount() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
        try {
            corpse.m_6034_(160_050.5, 70, 100.5);
            data.setRealm(Realm.GOLDEN_CORE);
            // The tribulation count is set just before the corpse is set up, so the snapshot must
            // read exactly this 0.
            data.setLooseImmortalTribulations(0);
            corpse.setupCorpse(host.player);
            assertEquals(0, corpse.snapshot().looseTribulations());
            assertEquals(Realm.GOLDEN_CORE, corpse.snapshot().realm());
        } finally {
            corpse.m_146870_();
            data.deserializeNBT(saved);
        }
    }
}
