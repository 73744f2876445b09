/*
 * Right-clicks the low thunderstruck peach sword twice as a Golden Core farmer: once with zero qi,
 * when the blade must not be imbued at the current game time, and once with full qi, when it must
 * be imbued and glint. Cultivation data is saved as NBT and the original main-hand stack is
 * captured up front; both are restored in finally, after the held item's entry is cleared again.
 */
package com.teldavo.cultivation.item.weapon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The thunderstruck peach sword's right click calls the storm into its blade for a while. */
class ThunderstruckPeachSwordItemTest {
    @Test
    void aRightClickImbuesTheHeldBladeWithTheStorm() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            // Identity and realm are fixed before qi is set to zero, so lacking qi is the only
            // thing that differs between the two uses.
            data.setIdentityId("farmer");
            data.setRealm(Realm.GOLDEN_CORE);
            data.setCurrentQi(0L);
            host.use("teldavo_cultivation:thunderstruck_peach_sword_low");
            // isImbued takes the game time as well as the stack, so the state is checked as of
            // this moment.
            assertFalse(StormImbueState.isImbued(host.player.m_21120_(InteractionHand.MAIN_HAND), host.level.m_46467_()),
                    "no qi, no storm");
            // Done on the held item between the two uses, so nothing the first use left behind can
            // stop the second.
            host.player.m_36335_().m_41527_(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
            // Filling qi to getMaxQi is the one change before the second use, so its success shows
            // qi was what blocked the first.
            data.setCurrentQi(data.getMaxQi());
            // This output() result is discarded; the call after the second use becomes the failure
            // message of the next assertion.
            TestHost.output();
            host.use("teldavo_cultivation:thunderstruck_peach_sword_low");
            ItemStack sword = host.player.m_21120_(InteractionHand.MAIN_HAND);
            assertTrue(StormImbueState.isImbued(sword, host.level.m_46467_()), TestHost.output());
            assertTrue(StormImbueState.isImbuedFoil(sword), "the imbued blade glints");
        } finally {
            host.player.m_36335_().m_41527_(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
            data.deserializeNBT(saved);
            // The stack captured before the test goes back into the main hand last, after the data
            // reload.
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
