/*
 * Checks when a Hantian punch sent over the taotie channel starts. It must not start before the
 * martial canon is learned and equipped with Hantian mode. It must start once both are in place
 * with the inventory empty. It must stop again once an item sits in the inventory slot the player
 * holds. Cultivation data, motion and inventory are restored afterwards.
 */
package com.teldavo.cultivation.hantian;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.network.HantianInputPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The Hantian body arts: a punch asked for over the channel starts only with the canon equipped and bare hands. */
class HantianCombatTest {
    @Test
    void aPunchStartsWithTheCanonAndBareHandsAndAHeldItemCancelsIt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // An empty inventory gives the bare hands the punch needs.
            host.player.m_150109_().m_6211_();
            host.player.m_146922_(0.0F);
            host.player.m_146926_(0.0F);
            // A single packet is reused, so between the three sends only the player's state
            // differs.
            HantianInputPacket punch = new HantianInputPacket(HantianAction.PUNCH.ordinal(), 0, 0);
            ModNetwork.TAOTIE_CHANNEL.sendToServer(punch);
            assertEquals(HantianAction.NONE, HantianCombat.currentAction(host.player), "without the canon no punch starts");

            data.learnTechnique(Technique.HANTIAN_MARTIAL_CANON.id());
            data.equipTechnique(Technique.HANTIAN_MARTIAL_CANON.id());
            data.learnSpell(Spell.HANTIAN_MODE);
            ModNetwork.TAOTIE_CHANNEL.sendToServer(punch);
            // Learning Hantian mode along with the canon is the setup under which the same request
            // now starts a punch.
            assertEquals(HantianAction.PUNCH, HantianCombat.currentAction(host.player), "the canon's punch starts");

            // Puts an item at the inventory index held in f_35977_; the same punch request must
            // then leave no action running.
            host.player.m_150109_().m_6836_(host.player.m_150109_().f_35977_, new ItemStack(Items.f_42383_));
            ModNetwork.TAOTIE_CHANNEL.sendToServer(punch);
            assertEquals(HantianAction.NONE, HantianCombat.currentAction(host.player), "a held item cancels the art");
        } finally {
            // Combat state is forgotten and motion zeroed before the inventory is cleared and the
            // saved data read back.
            HantianCombat.forget(host.player);
            host.player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            host.player.m_150109_().m_6211_();
            data.deserializeNBT(saved);
        }
    }
}
