/*
 * Runs each reroll pill through a helper that uses the pill and, when accepted, finishes eating
 * it. Between checks the player's race, physique, bloodline, spirit root and rebirth timer are
 * switched, so each pill is tried on bodies it accepts and bodies it refuses. The helper clears
 * the held item's cooldown after every use, so pills can be eaten back to back. Player data is
 * saved as NBT and restored in finally, together with the held stack and health.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.SpiritRootRerollRules;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The reroll pills as eaten: each changes one aptitude for its own kind of body and refuses the others. */
class BoneChangingPillItemTest {
    /** Uses the pill and, when the use starts, finishes eating it; the stack left in the hand. */
    private static InteractionResult eat(Launcher host, String id) {
        InteractionResult result = host.use("teldavo_cultivation:" + id);
        // Only a CONSUME result starts eating, so only then is the finishing step run on the held
        // stack.
        if (result == InteractionResult.CONSUME) {
            ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
            held.m_41720_().m_5922_(held, host.level, host.player);
        }
        // The cooldown of whatever is now held is cleared even after a refusal, so the next call
        // is not blocked.
        host.player.m_36335_().m_41527_(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
        return result;
    }

    @Test
    void eachRerollPillChangesItsAptitudeForItsOwnBodyOnly() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        float health = host.player.m_21223_();
        try {
            data.setRace(Race.HUMAN);
            data.setPhysique(Physique.MORTAL_BODY);
            // Health is set to 20 so the half-health cost can be checked as exactly 10.
            host.player.m_21153_(20.0F);
            assertEquals(InteractionResult.CONSUME, eat(host, "bone_changing_pill"));
            assertNotEquals(Physique.MORTAL_BODY, data.getPhysique());
            assertEquals(10.0F, host.player.m_21223_(), 1.0E-4F, "the change costs half the health");
            // The single pill put in hand by the use is gone.
            assertEquals(0, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
            // A human has no bloodline to change.
            assertEquals(InteractionResult.FAIL, eat(host, "blood_changing_pill"));
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.QINGQIU_FOX);
            // With the race now half-demon, the bone pill is refused.
            assertEquals(InteractionResult.FAIL, eat(host, "bone_changing_pill"), "humans only");
            assertEquals(InteractionResult.CONSUME, eat(host, "blood_changing_pill"));
            assertNotEquals(BeastLineage.QINGQIU_FOX, data.getBloodline());
            // The rebirth pill starts the five-second rebirth and is refused while it runs.
            data.setRace(Race.HUMAN);
            data.setBoneRebirthTicks(0);
            assertEquals(InteractionResult.CONSUME, eat(host, "rebirth_bone_pill"));
            // 100 ticks is the five seconds at 20 ticks per second.
            assertEquals(100, data.getBoneRebirthTicks());
            assertEquals(InteractionResult.FAIL, eat(host, "rebirth_bone_pill"));
            // The timer is zeroed again before the next pill, so no rebirth is running.
            data.setBoneRebirthTicks(0);
            // The heaven-mending pill reveals a hidden heavenly root; demons have no root.
            data.setSpiritRoot(SpiritRoot.HEAVENLY_HIDDEN);
            assertEquals(InteractionResult.CONSUME, eat(host, "heaven_mending_pill"));
            // The root's name is the failure message, so a wrong result names the root that came
            // out.
            assertTrue(SpiritRootRerollRules.HIDDEN_MEND_TARGETS.contains(data.getSpiritRoot()), data.getSpiritRoot().name());
            data.setRace(Race.DEMON);
            assertEquals(InteractionResult.FAIL, eat(host, "heaven_mending_pill"));
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
            host.player.m_21153_(health);
        }
    }
}
