/*
 * Checks that a Meng Po staff attack packet starts a cast only when its slot is the selected
 * hotbar slot and the stack it names matches the staff held there. The player is given a high
 * realm and full qi, with slot 0 selected and holding the staff. Three packets that each fail one
 * check are sent before the matching one. The finally block cancels the cast, resets slot 0 and
 * the main hand, and restores the saved cultivation data.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.MengPoStaffCasting;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The Meng Po staff's attack key, sent through the mod's channel: it starts a cast only for the staff really held. */
class MengPoStaffAttackPacketTest {
    @Test
    void theCastStartsOnlyForTheSelectedSlotHoldingTheSameStaff() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // Saved before the realm and qi are raised, so the finally block can put the player's
        // cultivation back as it was.
        CompoundTag saved = data.serializeNBT();
        ItemStack staff = new ItemStack(ModItems.MENG_PO_STAFF.get());
        try {
            // A high realm with qi at its maximum, so realm and qi do not hold the cast back in
            // the cases below.
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.setCurrentQi(data.getMaxQi());
            host.player.m_150109_().f_35977_ = 0;
            host.player.m_150109_().m_6836_(0, staff);
            host.player.m_21008_(InteractionHand.MAIN_HAND, staff);
            // Slot 1 is a hotbar slot but not slot 0, the one selected above; the stack is a copy
            // of the staff, so only the slot differs.
            ModNetwork.CHANNEL.sendToServer(new MengPoStaffAttackPacket(1, staff.m_41777_()));
            assertFalse(MengPoStaffCasting.busy(host.player), "another hotbar slot than the selected one");
            ModNetwork.CHANNEL.sendToServer(new MengPoStaffAttackPacket(0, new ItemStack(ModItems.LOW_SPIRIT_STONE.get())));
            assertFalse(MengPoStaffCasting.busy(host.player), "the client believed it held something else");
            // Slot 9 lies past the hotbar's nine slots, 0 to 8.
            ModNetwork.CHANNEL.sendToServer(new MengPoStaffAttackPacket(9, staff.m_41777_()));
            assertFalse(MengPoStaffCasting.busy(host.player), "not a hotbar slot");
            // Selected slot and a matching copy of the held staff: the one case that must start
            // the cast.
            ModNetwork.CHANNEL.sendToServer(new MengPoStaffAttackPacket(0, staff.m_41777_()));
            assertTrue(MengPoStaffCasting.busy(host.player));
        } finally {
            // Cancelled first, because busy would otherwise stay true for this player and carry
            // into other tests on the same host.
            MengPoStaffCasting.cancel(host.player);
            host.player.m_36335_().m_41527_(ModItems.MENG_PO_STAFF.get());
            host.player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            data.deserializeNBT(saved);
        }
    }
}
