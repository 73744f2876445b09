/*
 * Checks lifespan pills against the player's bone age and lifespan cap. A use that answers CONSUME
 * only starts eating, and the finish helper then runs the held item's finish step at once instead
 * of ticking through the use time. Youth pills lower bone age but not below 17. They are refused
 * at that floor or when no identity is set. Low longevity pills raise the cap by one per dose up
 * to five doses. Both tests save the serialized data and the hand in finally.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Lifespan pills as the player eats them: the use starts, the finished use digests the pill. */
class YouthPillItemTest {
    /**
     * Calls the held item's finish step directly with the host's level and player and returns the
     * stack left, which is checked for the eaten pill.
     */
    private static ItemStack finish(Launcher host) {
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        return held.m_41720_().m_5922_(held, host.level, host.player);
    }

    @Test
    void aYouthPillRollsBackTheBoneAgeButNeverBelowSeventeen() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            // An identity is set first, because without one the pill is refused, as the end of
            // this test shows.
            data.setIdentityId("farmer");
            data.setBoneAge(60.0D);
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:youth_pill_mid"));
            assertEquals(0, finish(host).m_41613_(), "the pill is eaten");
            // The mid pill takes ten years: 60 becomes 50.
            assertEquals(50.0D, data.getBoneAge(), 1.0E-9);
            data.setBoneAge(30.0D);
            host.use("teldavo_cultivation:youth_pill_high");
            finish(host);
            // The high pill's hundred years would take 30 to -70, so the bone age is held at 17.
            assertEquals(17.0D, data.getBoneAge(), 1.0E-9, "a hundred years off thirty stops at the floor");
            // At the floor the pill is refused, kept, and the item cools down.
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:youth_pill_supreme"));
            ItemStack kept = host.player.m_21120_(InteractionHand.MAIN_HAND);
            assertEquals(1, kept.m_41613_());
            assertTrue(host.player.m_36335_().m_41519_(kept.m_41720_()));
            // The cooldown is cleared so the next refusal comes from the missing identity and not
            // from this cooldown.
            host.player.m_36335_().m_41527_(kept.m_41720_());
            // No identity chosen yet: refused as well.
            data.setIdentityId("");
            data.setBoneAge(60.0D);
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:youth_pill_mid"));
            host.player.m_36335_().m_41527_(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
            // The refused pill leaves the bone age at the 60 set just before.
            assertEquals(60.0D, data.getBoneAge(), 1.0E-9);
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void theImmortalYouthPillResetsToTheFloorAndLongevityPillsStopAtFiveDoses() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            data.setIdentityId("farmer");
            // From 5000 the immortal pill drops the bone age all the way to the 17 floor.
            data.setBoneAge(5000.0D);
            host.use("teldavo_cultivation:youth_pill_immortal");
            finish(host);
            assertEquals(17.0D, data.getBoneAge(), 1.0E-9);
            // Doses and cap are read first because the saved data may already hold low doses. The
            // loop only eats up to five: with two already taken it eats three, and the cap grows
            // by three.
            int doses = data.getLongevityPillDoses(com.teldavo.cultivation.cultivation.alchemy.PillTier.LOW);
            int cap = LifespanHelper.lifespanCap(data);
            for (int i = doses; i < 5; i++) {
                assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:pill_longevity_low"));
                assertEquals(0, finish(host).m_41613_());
            }
            assertEquals(5, data.getLongevityPillDoses(com.teldavo.cultivation.cultivation.alchemy.PillTier.LOW));
            assertEquals(cap + 5 - doses, LifespanHelper.lifespanCap(data), "each low dose adds a year to the cap");
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:pill_longevity_low"), "tolerance is full");
            // The cooldown from the refused sixth dose is cleared so it does not carry over.
            host.player.m_36335_().m_41527_(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
            // A save that claims more doses than the tolerance, or fewer than none, loads clamped.
            CompoundTag forged = data.serializeNBT();
            // The array holds one count per tier in order, LOW first and MID second, so 9 must
            // load as 5 and -3 as 0.
            forged.m_128385_("longevityPillDoses", new int[] {9, -3, 0, 0, 0});
            // A separate instance does the load, leaving the live data free to be restored in
            // finally.
            CultivationData loaded = new CultivationData();
            loaded.deserializeNBT(forged);
            assertEquals(5, loaded.getLongevityPillDoses(com.teldavo.cultivation.cultivation.alchemy.PillTier.LOW));
            assertEquals(0, loaded.getLongevityPillDoses(com.teldavo.cultivation.cultivation.alchemy.PillTier.MID));
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
