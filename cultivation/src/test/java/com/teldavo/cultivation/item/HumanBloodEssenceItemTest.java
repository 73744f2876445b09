/*
 * Checks the human_blood_essence item for race gating and for how its doses are counted. The first
 * test drives the item through the host on live data: a Human gets FAIL, while a Demon gets
 * CONSUME and, after m_5922_ on the held stack, an empty result plus one credit under each of two
 * keys. The second test calls the static applyPermanentBenefits on detached CultivationData
 * objects, which shows the dose cap and the per-argument benefit check without the host.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class HumanBloodEssenceItemTest {
    @Test
    void aDemonDrinksHumanBloodAndAHumanIsRefused() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            // Resets to a fresh state, so both credit counts start from 0 and the asserted 1s come
            // from this single dose.
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRace(Race.HUMAN);
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:human_blood_essence"));

            data.setRace(Race.DEMON);
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:human_blood_essence"));
            ItemStack stack = host.player.m_21120_(InteractionHand.MAIN_HAND);
            assertTrue(stack.m_41720_().m_5922_(stack, host.level, host.player).m_41619_());
            // One finished use credits both dose_human_blood_essence and human_blood_essence.
            assertEquals(1L, data.progression().credit("dose_human_blood_essence"));
            assertEquals(1L, data.progression().credit("human_blood_essence"));
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void permanentPointsStopAtTheDoseLimitButUsesStillCount() {
        CultivationData data = new CultivationData();
        data.setRace(Race.DEMON);
        // Six calls with argument 2 are credited under the immortal_blood_essence keys. The dose
        // key stops at 5 while the plain key reaches 6, so the limit caps only the dose count, not
        // the uses.
        for (int dose = 0; dose < 6; dose++) {
            HumanBloodEssenceItem.applyPermanentBenefits(data, 2);
        }
        assertEquals(5L, data.progression().credit("dose_immortal_blood_essence"));
        assertEquals(6L, data.progression().credit("immortal_blood_essence"));
        // After the cap, hasPermanentBenefit is false for argument 2, true for 1 and false for 3,
        // so the result depends on the argument value.
        assertFalse(HumanBloodEssenceItem.hasPermanentBenefit(data, 2));
        assertTrue(HumanBloodEssenceItem.hasPermanentBenefit(data, 1));
        assertFalse(HumanBloodEssenceItem.hasPermanentBenefit(data, 3));

        CultivationData human = new CultivationData();
        human.setRace(Race.HUMAN);
        // A Human gets no credit at all from the static call, which matches the FAIL seen through
        // the host.
        HumanBloodEssenceItem.applyPermanentBenefits(human, 0);
        assertEquals(0L, human.progression().credit("human_blood_essence"));
    }
}
