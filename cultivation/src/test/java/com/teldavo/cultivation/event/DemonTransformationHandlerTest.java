package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A half-demon practising Hua Yao Da Fa at full bloodline becomes a demon after 1200 ticks of its own play. */
class DemonTransformationHandlerTest {
    @Test
    void theLastTickOfAFullShareHalfDemonCompletesTheTransformationAndAThinShareNeverCounts() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.setSoulState(false);
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.QINGQIU_FOX);
            data.setRealm(Realm.QI_REFINING);
            data.clearTribulation();
            data.learnTechnique(Technique.HUA_YAO_DA_FA.id());
            data.setEquippedTechniqueId(Technique.HUA_YAO_DA_FA.id());

            data.setBloodlineShare(0.99D);
            data.setDemonTransformTicks(0);
            host.tick(5);
            assertEquals(0, data.getDemonTransformTicks(), "99% of the bloodline does not count");
            assertEquals(Race.HALF_DEMON, data.getRace());

            data.setBloodlineShare(1.0D);
            data.setDemonTransformTicks(1_199);
            host.tick(1);
            assertEquals(Race.DEMON, data.getRace(), "the 1200th tick completes it");
            assertEquals(BeastLineage.QINGQIU_FOX, data.getBloodline());
            assertEquals(0, data.getDemonTransformTicks());
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
