/*
 * Sets the host player up as a half-demon farmer of the QINGQIU_FOX line. It has a DUAL_METAL_WOOD
 * root, Hua Yao Da Fa equipped, human form, a full bloodline share, and a transform counter one
 * tick short of TRANSFORM_TICKS. One host tick must turn it into a demon whose root is NONE and
 * whose dominant element is null. The saved data is restored in finally.
 */
package com.teldavo.cultivation.cultivation.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.reroll.DemonTransformationRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A half-demon keeps its spirit root; once the demon-transforming art makes it a demon, its bloodline replaces the root. */
class DemonSpiritRootTest {
    @Test
    void theTransformedDemonCarriesNoSpiritRoot() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setIdentityId("farmer");
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.QINGQIU_FOX);
            data.setSpiritRoot(SpiritRoot.DUAL_METAL_WOOD);
            data.setEquippedTechniqueId(Technique.HUA_YAO_DA_FA.id());
            data.setHumanForm(true);
            data.setBloodlineShare(1.0);
            // TRANSFORM_TICKS - 1 leaves exactly one tick to go, so the single host.tick(1) below
            // is what completes the change.
            data.setDemonTransformTicks(DemonTransformationRules.TRANSFORM_TICKS - 1);
            // Checked before the tick, so the later change of root is shown to come from the
            // transformation and not from the setters above.
            assertEquals(SpiritRoot.DUAL_METAL_WOOD, data.getSpiritRoot(), "the half-demon keeps its root");
            host.tick(1);
            assertEquals(Race.DEMON, data.getRace());
            assertEquals(SpiritRoot.NONE, data.getSpiritRoot(), "the demon's bloodline replaces the root");
            assertNull(data.getDominantElement(), "no root element leads the demon's arts");
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
