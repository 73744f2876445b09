/*
 * Checks that a Mountain Suppressing Seal placed in cultivation equipment slot 0 of a Qi Refining
 * cultivator is seen by NpcSpellCaster.hasCarriedActiveTreasure and appears among the offers after
 * regenerateOffers. The offer selling the seal must ask for exactly one High Spirit Stone as its
 * first cost, leave the second cost empty by m_41619_, and carry an m_45373_ of 1.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

/** The mountain-suppressing seal is a mid-tier treasure: worn in treasure slot 0 it arms the NPC and sells at the mid price. */
class NpcTreasureOfferTest {
    @Test
    void aSealInTheFirstTreasureSlotIsCarriedAndSoldAtTheMidTierPrice() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_35311_().m_6211_();
        npc.setRealmForGameTest(Realm.QI_REFINING);
        assertTrue(npc.trySetCultivationEquipmentSlot(0, new ItemStack(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get())));
        assertTrue(NpcSpellCaster.hasCarriedActiveTreasure(npc), "slot 0 is a treasure slot the combat adapter reads");
        npc.regenerateOffers();
        MerchantOffer offer = npc.m_6616_().stream()
                .filter(o -> o.m_45368_().m_150930_(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get())).findFirst().orElse(null);
        assertNotNull(offer, "the worn seal is offered");
        assertTrue(offer.m_45358_().m_150930_(ModItems.HIGH_SPIRIT_STONE.get()) && offer.m_45364_().m_41619_());
        assertEquals(1, offer.m_45358_().m_41613_(), "a mid-tier treasure costs one high spirit stone");
        assertEquals(1, offer.m_45373_());
    }
}
