/*
 * Follows attribute and free Zhenyuan rewards through three successful breakthroughs on the shared
 * player. The steps are mortal to Qi Refining, layer 1 to 2, and layer 13 to Foundation Building.
 * The player's data is reset first and restored in the finally block.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A new realm gives five points to each attribute and five free points; a Qi layer one to each attribute. */
class StageRewardTest {
    @Test
    void enteringQiRefiningClimbingALayerAndFoundationPayTheirPoints() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.copyFrom(new CultivationData());
            // From a fresh mortal, success enters Qi Refining: 5 to each attribute and 5 free
            // points.
            data.advanceOnSuccess();
            assertEquals(Realm.QI_REFINING, data.getRealm());
            assertEquals(5, data.getAttrQiSea());
            assertEquals(5, data.getAttrConstitution());
            assertEquals(5, data.getUnallocatedZhenyuan());
            // The next success climbs a layer: Qi Sea goes 5 to 6 and the free points stay at 5.
            data.advanceOnSuccess();
            assertEquals(2L, data.getQiLayer());
            assertEquals(6, data.getAttrQiSea());
            assertEquals(5, data.getUnallocatedZhenyuan());
            // After one layer, Qi Sea equals the automatic per-stat baseline the data reports.
            assertEquals(data.automaticZhenyuanAttrPerStat(), data.getAttrQiSea(), "the layer's automatic baseline");

            // Setting the layer directly pays nothing, so Qi Sea is still 6. The pending
            // Foundation Dao is set before the final breakthrough.
            data.setQiLayer(13L);
            data.setPendingFoundationDao(FoundationDao.HEAVEN);
            data.advanceOnSuccess();
            assertEquals(Realm.FOUNDATION_BUILDING, data.getRealm());
            // Foundation adds 5 more to each: Qi Sea 6 + 5 = 11, free points 5 + 5 = 10.
            assertEquals(11, data.getAttrQiSea());
            assertEquals(10, data.getUnallocatedZhenyuan());
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
