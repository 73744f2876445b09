/*
 * Checks that a life knot and a death knot bond only when they are held together with qi to spend.
 * The use helper places the two stacks in the main and off hands and calls the main-hand item's
 * use directly. The test then checks refusal with no qi, a pass for two life knots, a bond that
 * spends all the qi and gives both knots the same pair, and refusal when the bound life knot meets
 * a fresh death knot. Data and both hands are restored in finally.
 */
package com.teldavo.cultivation.item.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class TongxinKnotItemTest {
    /**
     * Both hands are set before the call because the main-hand knot's use looks for its partner in
     * the off hand.
     */
    private static InteractionResult use(Launcher host, ItemStack main, ItemStack off) {
        host.player.m_21008_(InteractionHand.MAIN_HAND, main);
        host.player.m_21008_(InteractionHand.OFF_HAND, off);
        return main.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_();
    }

    @Test
    void aLifeAndADeathKnotPairForAllTheQiAndOnlyOnce() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // The stacks that were in the hands are kept and put back in finally.
        ItemStack main = host.player.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack off = host.player.m_21120_(InteractionHand.OFF_HAND);
        try {
            data.setRealm(Realm.GOLDEN_CORE);
            ItemStack life = new ItemStack(ModItems.TONGXIN_LIFE.get());
            ItemStack death = new ItemStack(ModItems.TONGXIN_DEATH.get());
            data.setCurrentQi(0L);
            assertEquals(InteractionResult.FAIL, use(host, life, death), "no qi, no bond");
            // Two life knots answer PASS rather than FAIL: this is not a pairing at all.
            assertEquals(InteractionResult.PASS, use(host, life, new ItemStack(ModItems.TONGXIN_LIFE.get())),
                    "two life knots never pair");

            data.setCurrentQi(40L);
            assertEquals(InteractionResult.CONSUME, use(host, life, death));
            assertNotNull(TongxinKnotItem.pair(life));
            assertEquals(TongxinKnotItem.pair(life), TongxinKnotItem.pair(death));
            // The bond took the whole 40 qi.
            assertEquals(0L, data.getCurrentQi());

            data.setCurrentQi(40L);
            ItemStack fresh = new ItemStack(ModItems.TONGXIN_DEATH.get());
            // The life knot already carries a pair, so it will not bond with a new death knot, and
            // the new knot stays unpaired.
            assertEquals(InteractionResult.FAIL, use(host, life, fresh), "a bound knot stays with its partner");
            assertNull(TongxinKnotItem.pair(fresh));
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, main);
            host.player.m_21008_(InteractionHand.OFF_HAND, off);
        }
    }
}
