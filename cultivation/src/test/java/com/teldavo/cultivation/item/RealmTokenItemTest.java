/*
 * Checks the Golden Core realm token. After permanent free points are granted and one is spent on
 * agility, using the token must set the realm to Golden Core and the sub-stage to EARLY. It must
 * also set agility to that stage's automatic baseline and the unallocated pool to the pill-granted
 * total. The live data is snapshotted and restored afterwards, with the hand emptied.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class RealmTokenItemTest {
    @Test
    void aTokenSetsItsRealmsEarlyBaselineAndFreesThePillGrantedPointsAgain() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.grantPermanentFreeAttributes(20);
            // Spending one point puts agility above the baseline, so the later equality shows the
            // token reset it.
            data.spendZhenyuanOn(CultivationData.ZhenyuanAttr.AGILITY);
            Item token = ModItems.REALM_TOKENS.get(Realm.GOLDEN_CORE).get();
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(token));
            // The token is used by calling m_7203_ directly on a fresh stack placed in the main
            // hand, rather than through host.use.
            token.m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
            assertEquals(Realm.GOLDEN_CORE, data.getRealm());
            assertEquals(SubStage.EARLY, data.getSubStage());
            assertEquals(CultivationData.computeAutomaticZhenyuanAttrPerStat(Realm.GOLDEN_CORE, SubStage.EARLY), data.getAttrAgility());
            // Unallocated must equal getPillGrantedZhenyuan, so the point spent above returns to
            // the pool.
            assertEquals(data.getPillGrantedZhenyuan(), data.getUnallocatedZhenyuan());
        } finally {
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            data.deserializeNBT(saved);
        }
    }
}
