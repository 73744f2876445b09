/*
 * Exercises the storage bag sort request against a bag opened through the channel. After
 * subscribing, the server has sent mirror revision 1. A plan is applied only if it names that
 * revision and the open menu's id, moves every item it takes, and arrives at least 10 ticks after
 * the previous counted attempt. Each refusal is checked by asserting that slot 3 still holds all
 * ten bones. The equipment data is saved to NBT first and restored in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.inventory.BagSortPlan;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The bag's sort button: the client plans against the mirror it was sent, the server checks and applies the plan. */
class StorageBagSortPacketTest {
    /**
     * Equipment index that OpenEquippedStorageBagPacket reads the bag from.
     */
    private static final int BAG_SLOT = 13;

    /**
     * A null item means the slot must be empty; otherwise both the item and the exact count must
     * match. The message reports whether the menu is still open, which separates a closed menu
     * from a wrong slot.
     */
    private static void assertSlot(StorageBagMenu menu, int slot, Item item, int count) {
        ItemStack stack = menu.m_38853_(slot).m_7993_();
        assertTrue(item == null ? stack.m_41619_() : stack.m_150930_(item) && stack.m_41613_() == count,
                "slot " + slot + ": " + stack.m_41720_() + " x" + stack.m_41613_() + " open=" + (TestHost.get().player.f_36096_ == menu));
    }

    @Test
    void aPlanMatchingTheMirrorIsAppliedAndAStaleLossyOrTooEarlyPlanIsRefused() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setEquipmentSlot(BAG_SLOT, new ItemStack(ModItems.STORAGE_BAG_LOW.get()));
            ModNetwork.CHANNEL.sendToServer(new OpenEquippedStorageBagPacket());
            StorageBagMenu menu = assertInstanceOf(StorageBagMenu.class, host.player.f_36096_);
            int id = menu.f_38840_;
            menu.m_38853_(3).m_5852_(new ItemStack(ModItems.DEMON_BONE.get(), 10));
            menu.m_38853_(7).m_5852_(new ItemStack(ModItems.JIAO_PEARL.get(), 5));
            ModNetwork.CHANNEL.sendToServer(new StorageBagSearchPacket(id, StorageBagMenu.SearchOp.SUBSCRIBE, 1, false, new int[0]));
            menu.m_38946_();
            int revision = 1; // the first full mirror the subscription sent

            // A plan that drops half the bones is refused and the bag stays as it was.
            ModNetwork.CHANNEL.sendToServer(new StorageBagSortPacket(id, 1, revision, 0, true,
                    List.of(new BagSortPlan.Cell(0, 7, 5), new BagSortPlan.Cell(1, 3, 5))));
            // The plan is read as target, source, count. Cell(1, 3, 5) takes only 5 of the 10
            // bones in slot 3, so the whole plan is rejected, and even slot 0 stays empty.
            assertSlot(menu, 3, ModItems.DEMON_BONE.get(), 10);
            assertSlot(menu, 0, null, 0);
            // The full plan puts the 5 pearls from slot 7 into slot 0 and the 10 bones from slot 3
            // into slot 1, losing nothing.
            List<BagSortPlan.Cell> plan = List.of(new BagSortPlan.Cell(0, 7, 5), new BagSortPlan.Cell(1, 3, 10));
            // This plan is valid, yet it comes in the same tick as the refused lossy one, which
            // therefore still counted as an attempt.
            ModNetwork.CHANNEL.sendToServer(new StorageBagSortPacket(id, 2, revision, 0, true, plan));
            assertSlot(menu, 0, null, 0);
            assertSlot(menu, 3, ModItems.DEMON_BONE.get(), 10); // attempts are 10 ticks apart

            // After this, the next counted attempt is allowed.
            host.tick(10);
            ModNetwork.CHANNEL.sendToServer(new StorageBagSortPacket(id, 3, revision + 1, 0, true, plan));
            assertSlot(menu, 3, ModItems.DEMON_BONE.get(), 10); // planned against a mirror never sent
            ModNetwork.CHANNEL.sendToServer(new StorageBagSortPacket(id + 1, 3, revision, 0, true, plan));
            assertSlot(menu, 3, ModItems.DEMON_BONE.get(), 10); // for a menu that is not open
            // This one still succeeds in the same tick as the two refusals above, so
            // stale-revision and wrong-menu requests do not restart the 10-tick wait.
            ModNetwork.CHANNEL.sendToServer(new StorageBagSortPacket(id, 3, revision, 0, true, plan));
            // Pearls from slot 7 and bones from slot 3 have moved to slots 0 and 1, and both
            // sources are now empty.
            assertSlot(menu, 0, ModItems.JIAO_PEARL.get(), 5);
            assertSlot(menu, 1, ModItems.DEMON_BONE.get(), 10);
            assertSlot(menu, 3, null, 0);
            assertSlot(menu, 7, null, 0);
        } finally {
            host.player.m_6915_();
            data.deserializeNBT(saved);
        }
    }
}
