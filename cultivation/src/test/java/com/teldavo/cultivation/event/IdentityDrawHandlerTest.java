/*
 * Sends ChooseOriginPacket twice and checks how the server reshapes the player's origin. A
 * physique from the half-demon list turns a human into a half-demon with a bloodline and no spirit
 * root. The mortal body, chosen with the creative ability and no token, turns the player human
 * again with a selectable root and no bloodline. The first request is paid for with an origin
 * reconfiguration token in the main hand; the second empties the hand and sets the creative flag
 * instead. Cultivation data, the held item and the flag are saved first and restored in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.network.ChooseOriginPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Reshaping the origin on the origin screen: the physique chosen decides the race, and the race its root and bloodline. */
class IdentityDrawHandlerTest {

    @Test
    void aHalfDemonBodyMakesAHalfDemonAndAHumanBodyInCreativeMakesAHumanWithARootAgain() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // The held item is kept aside because the main hand is replaced twice below.
        ItemStack hand = host.player.m_21205_().m_41777_();
        boolean creative = host.player.m_150110_().f_35937_;
        try {
            data.setRace(Race.HUMAN);
            data.setSpiritRoot(SpiritRoot.HEAVENLY_METAL);
            // Takes the first physique selectable for half-demons, so the test does not depend on
            // what else that list holds.
            Physique halfDemon = Physique.selectableValues(Race.HALF_DEMON).get(0);
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get()));
            ModNetwork.CHANNEL.sendToServer(new ChooseOriginPacket(false, Identity.FARMER.id(),
                    SpiritRoot.HEAVENLY_METAL.id(), halfDemon.id(), true));
            host.tick(1);
            assertEquals(Race.HALF_DEMON, data.getRace(), "a half-demon body makes a half-demon");
            assertEquals(halfDemon, data.getPhysique());
            assertNotNull(data.getBloodline(), "with a bloodline");
            assertEquals(SpiritRoot.NONE, data.getSpiritRoot(), "and no spirit root");

            // Empties the hand, so the second request can succeed only through the creative flag.
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_150110_().f_35937_ = true;
            ModNetwork.CHANNEL.sendToServer(new ChooseOriginPacket(false, Identity.FARMER.id(),
                    SpiritRoot.NONE.id(), Physique.MORTAL_BODY.id(), true));
            host.tick(1);
            assertEquals(Race.HUMAN, data.getRace(), "the creative ability reshapes without a token");
            assertNull(data.getBloodline());
            assertTrue(data.getSpiritRoot().isSelectableRoot(), "a human always gets a real root back");
        } finally {
            host.player.m_150110_().f_35937_ = creative;
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
            data.deserializeNBT(saved);
        }
    }
}
