/*
 * Covers the eternal qi gathering pill in play and through its static apply and canApply, plus the
 * myriad qi pill's applyDose. The in-play test restores the player's data and a copy of the held
 * stack in finally. The other two tests work on fresh CultivationData records and touch no player.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class EternalQiPillItemTest {
    @Test
    void theEternalQiPillRaisesAQiRefinerOneLayerAndRefusesAMortal() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // A copy of the held stack is kept, so later uses cannot change what finally restores.
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        try {
            // A mortal is refused: the use returns FAIL and the pill stays in hand.
            data.setRealm(Realm.MORTAL);
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:eternal_qi_gathering_pill"));
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());

            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(5L);
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:eternal_qi_gathering_pill"));
            ItemStack stack = host.player.m_21120_(InteractionHand.MAIN_HAND);
            // The completion hook leaves an empty stack, and the layer goes from 5 to 6.
            assertTrue(stack.m_41720_().m_5922_(stack, host.level, host.player).m_41619_());
            assertEquals(6L, data.getQiLayer());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void theGateRefusesOtherRealmsTheSoulStateAndTheLayerCap() {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.QI_REFINING);
        // Starting one short of the cap, the first apply adds one layer and the second is refused,
        // leaving the layer unchanged.
        data.setQiLayer(92233720368547757L);
        assertTrue(EternalQiPillItem.apply(data));
        assertEquals(92233720368547758L, data.getQiLayer());
        assertFalse(EternalQiPillItem.apply(data));
        assertEquals(92233720368547758L, data.getQiLayer());

        // A refiner in the soul state, a foundation building cultivator and a null record are all
        // refused.
        CultivationData soul = new CultivationData();
        soul.setRealm(Realm.QI_REFINING);
        soul.setSoulState(true);
        assertFalse(EternalQiPillItem.canApply(soul));
        CultivationData higher = new CultivationData();
        higher.setRealm(Realm.FOUNDATION_BUILDING);
        assertFalse(EternalQiPillItem.apply(higher));
        assertFalse(EternalQiPillItem.canApply(null));
    }

    @Test
    void theMyriadQiPillLiftsToLayerThirteenOrTenLayersOn() {
        TestHost.get();
        MyriadQiPillItem pill = (MyriadQiPillItem) com.teldavo.cultivation.registry.ModItems.MYRIAD_QI_GATHERING_PILL.get();
        CultivationData mortal = new CultivationData();
        // A mortal is raised into qi refining at layer 13.
        assertTrue(pill.applyDose(mortal));
        assertEquals(Realm.QI_REFINING, mortal.getRealm());
        assertEquals(13L, mortal.getQiLayer());

        CultivationData refiner = new CultivationData();
        refiner.setRealm(Realm.QI_REFINING);
        // A refiner already past layer 13 gains ten layers, going from 20 to 30.
        refiner.setQiLayer(20L);
        assertTrue(pill.applyDose(refiner));
        assertEquals(30L, refiner.getQiLayer());

        CultivationData higher = new CultivationData();
        higher.setRealm(Realm.GOLDEN_CORE);
        // A golden core cultivator is beyond this pill, so applyDose returns false.
        assertFalse(pill.applyDose(higher));
    }
}
