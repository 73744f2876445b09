/*
 * Covers the natal sword bond through NatalSwordBondService and NatalSwordRules. In the first
 * test, a sword in slot 12 starts no ritual until the art is learned and equipped; a shortened
 * ritual then binds it to the player. sealRequested then empties the slot, clears the bond, keeps
 * 70 of 101 insight and puts an unbound sword back in the inventory, leaving the state SEVERED.
 * The second test binds directly, sends equip and unequip packets and counts the dormant messages
 * the player receives. Each test clears the inventory and restores the NBT snapshot in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sword.NatalSwordItemData;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.network.EquipTechniquePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TechniqueSlotActionPacket;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The natal sword: a sword in the natal slot with the art active is bound by a 100-tick ritual; sealing returns it unbound. */
class NatalSwordBondServiceTest {
    @Test
    void theRitualBindsTheSlottedSwordAndASealGivesItBackUnboundAtSeventyPercentInsight() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setEquipmentSlotCopy(12, new ItemStack(Items.f_42383_));
            host.tick(2);
            // Long.MIN_VALUE is the start tick's value while no ritual has begun.
            assertEquals(Long.MIN_VALUE, data.getNatalSwordRitualStartTick(), "without the art no ritual starts");

            data.getLearnedTechniques().add(Technique.NATAL_SWORD_ART.id());
            data.equipTechnique(Technique.NATAL_SWORD_ART.id());
            assertTrue(NatalSwordRules.techniqueActive(data), "the art is equipped");
            host.tick(1);
            // One tick with the art equipped is enough to enter RITUAL, and the bond id stays null
            // until the ritual ends.
            assertEquals(NatalSwordRules.State.RITUAL, NatalSwordRules.state(data, host.level.m_46467_()));
            assertNull(data.getNatalSwordBondId());
            // The ritual's 100 ticks pass (its start is moved back rather than ticking them all).
            data.setNatalSwordRitualStartTick(data.getNatalSwordRitualStartTick() - NatalSwordRules.RITUAL_TICKS + 1);
            host.tick(1);
            assertNotNull(data.getNatalSwordBondId(), "the ritual ends in a bond");
            assertTrue(NatalSwordRules.slotHasBoundSword(data));
            assertEquals(host.player.m_20148_(), NatalSwordItemData.owner(data.getNatalTreasure()));

            // 101 is odd, so the seal's rounding shows: 101 * 0.7 = 70.7, and 70 is expected, so
            // the kept amount is rounded down.
            data.setNatalSwordInsightHalf(101L);
            assertTrue(NatalSwordBondService.sealRequested(host.player));
            assertTrue(data.getNatalTreasure().m_41619_(), "the natal slot is emptied");
            assertNull(data.getNatalSwordBondId());
            assertEquals(70L, data.getNatalSwordInsightHalf(), "a seal keeps 70% of the insight");
            // back starts as a default stack and is replaced by the last inventory slot holding
            // the sword item.
            ItemStack back = ItemStack.f_41583_;
            for (int i = 0; i < host.player.m_150109_().m_6643_(); i++) {
                if (host.player.m_150109_().m_8020_(i).m_150930_(Items.f_42383_)) {
                    back = host.player.m_150109_().m_8020_(i);
                }
            }
            assertFalse(back.m_41619_(), "the sword is back in the inventory");
            assertNull(NatalSwordItemData.bondId(back), "unbound");
            assertEquals(NatalSwordRules.State.SEVERED, NatalSwordRules.state(data, host.level.m_46467_()));
            assertFalse(NatalSwordBondService.sealRequested(host.player), "nothing left to seal");
        } finally {
            // The returned sword is cleared from the inventory so later tests start without it.
            host.player.m_150109_().m_6211_();
            data.deserializeNBT(saved);
        }
    }

    /** Taking the art off, by the book's toggle or its slot, leaves the bond dormant and the player is told; putting it back is not. */
    @Test
    void aLoadoutChangeThatLeavesTheBondDormantTellsThePlayer() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String art = Technique.NATAL_SWORD_ART.id();
        try {
            data.setEquipmentSlotCopy(12, new ItemStack(Items.f_42383_));
            data.getLearnedTechniques().add(art);
            data.equipTechnique(art);
            // bind is called directly with the current game time, skipping the ritual.
            NatalSwordBondService.bind(host.player, data, data.getNatalTreasure(), host.level.m_46467_());
            // before marks where this test's messages begin in the player's received list.
            int before = host.player.received().size();
            // Sending EquipTechniquePacket for the already equipped art takes it off, leaving the
            // bond DORMANT.
            ModNetwork.CHANNEL.sendToServer(new EquipTechniquePacket(art));
            assertEquals(NatalSwordRules.State.DORMANT, NatalSwordRules.state(data, host.level.m_46467_()));
            // The second packet puts the art back, which must not send a message.
            ModNetwork.CHANNEL.sendToServer(new EquipTechniquePacket(art));
            int slot = data.getEquippedTechniqueSlots().indexOf(art);
            // The slot action at the art's own slot index is the second way of taking it off; -1
            // is passed for the other index.
            ModNetwork.CHANNEL.sendToServer(new TechniqueSlotActionPacket(TechniqueSlotActionPacket.Action.UNEQUIP, slot, -1, art));
            // Exactly 2 messages ending in natal_sword.dormant are expected, one for each removal
            // and none for putting the art back.
            assertEquals(2, host.player.received().subList(before, host.player.received().size()).stream()
                    .filter(m -> m.getString().endsWith("natal_sword.dormant")).count());
        } finally {
            host.player.m_150109_().m_6211_();
            data.deserializeNBT(saved);
        }
    }
}
