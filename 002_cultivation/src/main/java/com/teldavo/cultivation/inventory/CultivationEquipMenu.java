/*
 * Presents the owner's cultivation equipment as a container menu, with eight equipment slots
 * followed by the 27 main-inventory slots and the 9 hotbar slots. EquipmentContainer stores
 * nothing of its own: each read and write goes through the owner's CultivationData capability.
 * Every write marks the menu dirty and drops the owner's sect-token cache entry at once. The
 * client sync waits until m_38946_ runs flushEquipmentChanges, so several edits within one click
 * lead to a single sync.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.registry.ModMenuTypes;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/** Four treasure slots + four accessory slots (indices 0–7). */
public class CultivationEquipMenu extends AbstractContainerMenu {
    /**
     * Pixel step between adjacent slots. For example, treasure slot 3 sits at y = 3 + 3*18 = 57.
     */
    public static final int SLOT_PX = 18;
    public static final int IMAGE_WIDTH = 320;
    public static final int IMAGE_HEIGHT = 200;

    public static final int EQUIP_LEFT_X = 35;
    public static final int EQUIP_RIGHT_X = 106;
    public static final int EQUIP_TOP_Y = 3;

    public static final int INVENTORY_LEFT = 10;
    public static final int INVENTORY_TOP = 104;
    public static final int HOTBAR_GAP = 58;

    /**
     * Equipment reads, the validity check and cache invalidation are all tied to this player.
     */
    private final Player owner;
    private final EquipmentContainer equipment;
    /**
     * Set by EquipmentContainer.m_6596_ and cleared only by flushEquipmentChanges.
     */
    private boolean equipmentDirty;

    public static CultivationEquipMenu fromNetwork(int id, Inventory playerInventory, FriendlyByteBuf ignored) {
        return new CultivationEquipMenu(id, playerInventory);
    }

    public CultivationEquipMenu(int id, Inventory playerInventory) {
        super((MenuType) ModMenuTypes.CULTIVATION_EQUIP.get(), id);
        this.owner = playerInventory.f_35978_;
        this.equipment = new EquipmentContainer();

        // Equipment slots are created first, so m_7648_ can treat menu indices below
        // equipSlotCount() as equipment. Treasures take equipment indices 0–3 in the left column,
        // and accessories take 4–7 in the right column.
        int treasureCount = 4;
        for (int i = 0; i < treasureCount; i++) {
            this.m_38897_(new EquipSlot(equipment, i, EQUIP_LEFT_X, EQUIP_TOP_Y + i * SLOT_PX));
        }
        for (int i = 0; i < 4; i++) {
            this.m_38897_(new EquipSlot(equipment, treasureCount + i, EQUIP_RIGHT_X, EQUIP_TOP_Y + i * SLOT_PX));
        }

        // Main inventory uses container indices 9–35. For example, row 2, column 8 is index 35,
        // drawn at (154, 140).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInventory, 9 + row * 9 + col,
                    INVENTORY_LEFT + col * SLOT_PX, INVENTORY_TOP + row * SLOT_PX));
            }
        }
        // The hotbar uses container indices 0–8 on a row at y = 104 + 58 = 162.
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInventory, col, INVENTORY_LEFT + col * SLOT_PX, INVENTORY_TOP + HOTBAR_GAP));
        }
    }

    public static int equipSlotCount() {
        return CultivationData.equipmentSlotCount();
    }

    public static boolean isTreasureSlot(int slotIndex) {
        return CultivationData.isTreasureSlotIndex(slotIndex);
    }

    public static boolean isAccessorySlot(int slotIndex) {
        return CultivationData.isAccessorySlotIndex(slotIndex);
    }

    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // A SWAP click whose button is outside 0 to Inventory.m_36059_() - 1 is ignored when it
        // targets an equipment slot. Other slots still pass it to super.
        if (clickType == ClickType.SWAP && (button < 0 || button >= Inventory.m_36059_())) {
            if (slotId >= 0 && slotId < equipSlotCount()) {
                return;
            }
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // Only the owning player can keep the menu open, and only while m_6084_ is true for them.
        return player == owner && player.m_6084_();
    }

    @Override
    public void m_38946_() {
        // Runs super first, so equipment edits it performs are also covered by this flush.
        super.m_38946_();
        flushEquipmentChanges();
    }

    /** For game tests: whether equipment changes are still waiting to be synced. */
    public boolean hasPendingEquipmentSyncForGameTest() {
        return equipmentDirty;
    }

    private void flushEquipmentChanges() {
        if (!equipmentDirty) {
            return;
        }
        // The flag is cleared before the sync, so repeated calls with no new changes do nothing.
        // On a client-side owner, only the flag and the cache are reset.
        equipmentDirty = false;
        SectTokenAccessCache.invalidatePlayer(owner);
        if (owner instanceof ServerPlayer serverPlayer) {
            CapabilityEvents.syncToClient(serverPlayer);
        }
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack current = slot.m_7993_();
        // The copy keeps the starting count, so the end of the method can tell whether anything
        // moved.
        ItemStack original = current.m_41777_();
        int equipCount = equipSlotCount();

        // Equipment items go to the player slots, searched from the end. Treasures may go only to
        // slots 0–3 and accessories only to slots 4 up to equipCount. Any other item is not moved.
        if (index < equipCount) {
            if (!this.m_38903_(current, equipCount, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else if (TreasureItemPredicate.isTreasure(current)) {
            if (!this.m_38903_(current, 0, 4, false)) {
                return ItemStack.f_41583_;
            }
        } else if (TreasureItemPredicate.isAccessory(current)) {
            if (!this.m_38903_(current, 4, equipCount, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            return ItemStack.f_41583_;
        }

        if (current.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // If nothing moved, it returns empty rather than the copy.
        if (current.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, current);
        return original;
    }

    private class EquipmentContainer implements Container {
        /**
         * Looks up the capability on every call, so the menu always reflects the current data.
         * When the capability is absent, reads return empty and writes do nothing.
         */
        private CultivationData data() {
            return CultivationCapability.get(owner).orElse(null);
        }

        @Override
        public int m_6643_() {
            return CultivationData.equipmentSlotCount();
        }

        @Override
        public int m_6893_() {
            // Container-wide stack limit of one item per slot, matching EquipSlot.
            return 1;
        }

        @Override
        public boolean m_7983_() {
            CultivationData data = data();
            return data == null || data.isEquipmentEmpty();
        }

        @Override
        @NotNull
        public ItemStack m_8020_(int index) {
            CultivationData data = data();
            return data == null ? ItemStack.f_41583_ : data.getEquipmentSlot(index);
        }

        @Override
        @NotNull
        public ItemStack m_7407_(int index, int count) {
            CultivationData data = data();
            if (data == null) {
                return ItemStack.f_41583_;
            }
            // Splits the stored stack directly. The slot is set to empty only when the split
            // leaves it with no items.
            ItemStack stack = data.getEquipmentSlot(index);
            if (stack.m_41619_() || count <= 0) {
                return ItemStack.f_41583_;
            }
            ItemStack split = stack.m_41620_(count);
            if (stack.m_41619_()) {
                data.setEquipmentSlot(index, ItemStack.f_41583_);
            }
            // Marks dirty only when at least one item was actually removed.
            if (!split.m_41619_()) {
                m_6596_();
            }
            return split;
        }

        @Override
        @NotNull
        public ItemStack m_8016_(int index) {
            CultivationData data = data();
            if (data == null) {
                return ItemStack.f_41583_;
            }
            ItemStack stack = data.getEquipmentSlot(index);
            data.setEquipmentSlot(index, ItemStack.f_41583_);
            return stack;
        }

        @Override
        public void m_6836_(int index, @NotNull ItemStack stack) {
            CultivationData data = data();
            if (data == null) {
                return;
            }
            data.setEquipmentSlot(index, stack);
            m_6596_();
        }

        @Override
        public void m_6596_() {
            // Invalidates the cache at once, while the client sync waits for
            // flushEquipmentChanges.
            SectTokenAccessCache.invalidatePlayer(owner);
            CultivationEquipMenu.this.equipmentDirty = true;
        }

        @Override
        public boolean m_6542_(@NotNull Player player) {
            return player == owner;
        }

        @Override
        public void m_6211_() {
            CultivationData data = data();
            if (data == null) {
                return;
            }
            // Empties every slot and then marks the container dirty only once.
            for (int i = 0; i < CultivationData.equipmentSlotCount(); i++) {
                data.setEquipmentSlot(i, ItemStack.f_41583_);
            }
            m_6596_();
        }
    }

    private static class EquipSlot extends Slot {
        private final int equipmentIndex;

        EquipSlot(Container container, int equipmentIndex, int x, int y) {
            super(container, equipmentIndex, x, y);
            this.equipmentIndex = equipmentIndex;
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            // Placement rules depend on the equipment index, so the same item may be allowed in a
            // treasure slot and refused in an accessory slot, or the reverse.
            return TreasureItemPredicate.mayPlaceInEquipmentSlot(equipmentIndex, stack);
        }

        @Override
        public int m_6641_() {
            return 1;
        }

        @Override
        public int m_5866_(@NotNull ItemStack stack) {
            // Together with m_6641_, this caps each equipment slot at one item, whatever the
            // stack's own limit.
            return 1;
        }
    }
}
