/*
 * Checks in which realms the qi_gathering_pill is eaten through the host, and where it also adds
 * credit. The eat helper resets the live data to a fresh state, sets one realm, uses the pill,
 * ticks 40 and returns pills(), so each call starts from zero. The test snapshots the data and the
 * held stack once and restores both at the end.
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

/** The Qi gathering pill prepares a mortal's first breakthrough: a mortal eats it, and it still counts in Qi Refining. */
class QiGatheringPillTest {
    private static int eat(Launcher host, CultivationData data, Realm realm) {
        data.deserializeNBT(new CultivationData().serializeNBT());
        data.setRealm(realm);
        host.use("teldavo_cultivation:qi_gathering_pill");
        host.tick(40);
        return data.progression().pills();
    }

    @Test
    void aMortalAndAQiRefinerEatItAFoundationCultivatorDoesNot() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            assertEquals(1, eat(host, data, Realm.MORTAL), "a mortal eats the pill");
            // Credit is read after the Mortal call and before the next reset, which shows that a
            // Mortal gets a pill but no credit.
            assertEquals(0, data.progression().credit("qi_gathering_pill"), "a mortal's pill is no admission credit");
            assertEquals(1, eat(host, data, Realm.QI_REFINING));
            // Read before the next eat call resets the data, so this 1 comes from the Qi Refining
            // dose alone.
            assertEquals(1, data.progression().credit("qi_gathering_pill"), "in Qi Refining it also counts as credit");
            // Foundation Building leaves pills() at 0, so the pill is refused there.
            assertEquals(0, eat(host, data, Realm.FOUNDATION_BUILDING));
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
