/*
 * Checks the marrow_cleansing_pill on live data. The test starts from a fresh Qi Refining state
 * with points invested above the automatic baseline. One use must return those points to the
 * unallocated pool, spend the pill and cut cultivation progress by a fifth. The finally block
 * restores the snapshot and empties the main hand.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class MarrowCleansingPillItemTest {
    @Test
    void thePillFreesInvestedPointsAndCostsAFifthOfTheProgress() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.copyFrom(new CultivationData());
            data.setRealm(Realm.QI_REFINING);
            // The baseline is computeAutomaticZhenyuanAttrPerStat for the current realm and
            // sub-stage, so the extra 6 and 4 below count as invested points.
            int baseline = CultivationData.computeAutomaticZhenyuanAttrPerStat(data.getRealm(), data.getSubStage());
            data.setAttrConstitution(baseline + 6);
            data.setAttrAgility(baseline + 4);
            data.setUnallocatedZhenyuan(1);
            data.setCultivationProgress(1_000L);

            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:marrow_cleansing_pill"));
            assertEquals(0, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
            assertEquals(baseline, data.getAttrConstitution());
            assertEquals(baseline, data.getAttrAgility());
            // Worked: 6 from constitution plus 4 from agility plus the 1 already unallocated gives
            // 11.
            assertEquals(11, data.getUnallocatedZhenyuan());
            // A fifth of 1000 is 200, which leaves 800.
            assertEquals(800L, data.getCultivationProgress());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
