/*
 * Drinks a human Qi Refining blood essence stamped 40 as a demon player on the shared test host,
 * and checks that cultivation progress rises from zero to exactly 40. The player's cultivation
 * data and main-hand stack are captured first and restored in finally, because the host and its
 * player are shared with other tests.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Drinking a blood essence credits exactly its stamped age in cultivation, once. */
class BloodEssenceRulesTest {
    @Test
    void anEssenceOfFortyYearsGivesFortyDaysOfCultivation() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        try {
            // Loading a fresh record zeroes progress, so the assertion measures only what the
            // essence adds.
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRace(Race.DEMON);
            ItemStack essence = BloodEssenceRules.create(Race.HUMAN, Realm.QI_REFINING, 40);
            host.player.m_21008_(InteractionHand.MAIN_HAND, essence);
            essence.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
            // Progress is read only after 40 ticks, so credit applied later than the use call is
            // counted.
            host.tick(40);
            assertEquals(40L, data.getCultivationProgress());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
