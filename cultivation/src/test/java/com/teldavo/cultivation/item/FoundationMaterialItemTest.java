/*
 * Checks what eating the zhuji_dan in Qi Refining records at layer 13 and one layer past it. The
 * test snapshots the live data and resets it to a fresh state. It records one pill while Mortal,
 * then eats twice, ticking 40 after each use before it reads pills() and the eaten count. The
 * finally block restores the data and the held stack.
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
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The Zhuji Dan eaten in Qi Refining: a chance pill and route credit up to layer 13, route credit only past it. */
class FoundationMaterialItemTest {
    @Test
    void theZhujiDanGrantsChanceOnlyUpToLayerThirteen() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            // Loading a fresh instance's NBT into the same capability object clears earlier state,
            // and the later reads through data still see what the uses change.
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRealm(Realm.MORTAL);
            // This pill is recorded while Mortal. The first assert expects pills() to be 1 rather
            // than 2 after the move to Qi Refining, so this pill must not carry over.
            data.progression().addPill();
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(13);
            host.use("teldavo_cultivation:zhuji_dan");
            host.tick(40);
            assertEquals(1, data.progression().pills(), "layer 13: a chance pill, the mortal one no longer counted");
            assertEquals(1, data.getZhujiDanEaten());
            // Moves to layer 14. The second dose must leave pills() at 0 while getZhujiDanEaten
            // still rises to 2.
            data.advanceQiLayer();
            host.use("teldavo_cultivation:zhuji_dan");
            host.tick(40);
            assertEquals(0, data.progression().pills(), "layer 14: route credit only");
            assertEquals(2, data.getZhujiDanEaten());
        } finally {
            // Restores the snapshot taken before the try, so nothing changed here reaches other
            // tests that call TestHost.get().
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
