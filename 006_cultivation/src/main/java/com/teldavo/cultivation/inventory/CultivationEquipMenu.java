/*
 * Menu over the owning player's cultivation equipment. Menu indices 0-11 are equipment (4
 * treasure, then 8 accessory), followed by the 27 main-inventory slots and the 9 hotbar slots.
 * Equipment slots read and write the player's CultivationData through an inner Container view
 * instead of holding items themselves. Each equipment change clears the owner's sect-token access
 * cache and sets a dirty flag. The menu's sync pass then flushes the flag, which on a server
 * player sends the capability data to the client. HongmengPurpleQi locks block clicks, taking,
 * placing and removal on locked slots.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengPurpleQi;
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
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class CultivationEquipMenu extends AbstractContainerMenu {
    /** 界面几何常量。 */
    public static final int SLOT_PX = 18;
    public static final int IMAGE_WIDTH = 320;
    public static final int IMAGE_HEIGHT = 200;
    public static final int EQUIP_LEFT_X = 35;
    /**
     * Works out to 107, which is two slot widths plus 36 px past the treasure column at 35. The
     * two accessory columns sit at 107 and 125.
     */
    public static final int EQUIP_RIGHT_X = EQUIP_LEFT_X + 2 * SLOT_PX + 36;
    public static final int EQUIP_TOP_Y = 3;
    public static final int INVENTORY_LEFT = EQUIP_LEFT_X - 25;
    public static final int INVENTORY_TOP = 104;
    /**
     * Hotbar y is 104 + 58 = 162, which leaves 4 px below the third main row; that row ends at 140
     * + 18 = 158.
     */
    public static final int HOTBAR_GAP = 58;

    private final Player owner;
    private final EquipmentContainer equipment;
    /**
     * Set by the equipment view's m_6596_ and cleared only in flushEquipmentChanges, so many edits
     * in one pass lead to a single client sync.
     */
    private boolean equipmentDirty;

    /**
     * The buffer is not read. The client rebuilds the menu from its own player's inventory and
     * capability.
     */
    public static CultivationEquipMenu fromNetwork(int id, Inventory playerInventory, FriendlyByteBuf buffer) {
        return new CultivationEquipMenu(id, playerInventory);
    }

    public CultivationEquipMenu(int id, Inventory playerInventory) {
        super(ModMenuTypes.CULTIVATION_EQUIP.get(), id);
        this.owner = playerInventory.f_35978_;
        this.equipment = new EquipmentContainer();

        // 4 个法宝槽 + 8 个饰品槽，饰品槽分两列展示。
        int treasureCount = 4;
        for (int index = 0; index < treasureCount; index++) {
            // Treasure slots are container indices 0-3, stacked in one column at y 3, 21, 39 and
            // 57.
            this.m_38897_(new EquipSlot(equipment, index, EQUIP_LEFT_X, EQUIP_TOP_Y + index * SLOT_PX));
        }
        for (int index = 0; index < 8; index++) {
            // index / 4 picks the column and index % 4 the row. For example, accessory 5 lands at
            // x 125, y 21, as container index 9.
            int x = EQUIP_RIGHT_X + (index / 4) * SLOT_PX;
            int y = EQUIP_TOP_Y + (index % 4) * SLOT_PX;
            this.m_38897_(new EquipSlot(equipment, treasureCount + index, x, y));
        }

        // 主背包 3×9 + 快捷栏。
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu indices 12-38 map to inventory indices 9-35. The hotbar below takes menu
                // 39-47 and inventory 0-8.
                this.m_38897_(new Slot(playerInventory, 9 + row * 9 + column,
                        INVENTORY_LEFT + column * SLOT_PX, INVENTORY_TOP + row * SLOT_PX));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column,
                    INVENTORY_LEFT + column * SLOT_PX, INVENTORY_TOP + HOTBAR_GAP));
        }
    }

    /**
     * Must match the 4 + 8 slots added in the constructor, because quick move and click checks
     * treat any menu index below this value as equipment.
     */
    public static int equipSlotCount() {
        return 12;
    }

    public static boolean isTreasureSlot(int slotIndex) {
        return CultivationData.isTreasureSlotIndex(slotIndex);
    }

    public static boolean isAccessorySlot(int slotIndex) {
        return CultivationData.isAccessorySlotIndex(slotIndex);
    }

    /**
     * On an equipment slot, a SWAP whose button is outside 0 to Inventory.m_36059_() is ignored.
     * Any click whose slot id HongmengPurpleQi reports as locked is dropped before the base
     * handling runs.
     */
    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        if (clickType == ClickType.SWAP && (button < 0 || button >= Inventory.m_36059_()) && slotId >= 0 && slotId < equipSlotCount()) {
            return;
        }
        if (CultivationCapability.get(owner).map(data -> HongmengPurpleQi.locked(data, slotId)).orElse(false)) {
            return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    /**
     * Stays open only for the owner, and only while that player is alive.
     */
    @Override
    public boolean m_6875_(@NotNull Player player) {
        return player == owner && player.m_6084_();
    }

    /**
     * Runs the base sync first, then sends any batched equipment change once.
     */
    @Override
    public void m_38946_() {
        super.m_38946_();
        flushEquipmentChanges();
    }

    /** 供 GameTest 检查是否有尚未同步的装备变更。 */
    public boolean hasPendingEquipmentSyncForGameTest() {
        return equipmentDirty;
    }

    private void flushEquipmentChanges() {
        if (!equipmentDirty) {
            return;
        }
        equipmentDirty = false;
        SectTokenAccessCache.invalidatePlayer(owner);
        // Only a server player gets capability data pushed. On the client the flush just clears
        // the flag and the cache.
        if (owner instanceof ServerPlayer serverPlayer) {
            CapabilityEvents.syncToClient(serverPlayer);
        }
    }

    /**
     * Shift-click routing works as follows. Equipment items go to the player slots, filled from
     * the end backward. A player item goes to treasure slots 0-3 if it is a treasure, otherwise to
     * accessory slots 4-11 if it is an accessory, otherwise nowhere. An empty or untakeable source
     * slot returns empty.
     */
    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int equipCount = equipSlotCount();
        if (index < equipCount) {
            if (!this.m_38903_(stack, equipCount, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            boolean moved = TreasureItemPredicate.isTreasure(stack)
                    ? this.m_38903_(stack, 0, 4, false)
                    : TreasureItemPredicate.isAccessory(stack) && this.m_38903_(stack, 4, equipCount, false);
            if (!moved) {
                return ItemStack.f_41583_;
            }
        }
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // If the count did not change, nothing moved, and returning empty tells the caller so.
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return original;
    }

    /** 装备槽：每槽一件，受解锁状态与鸿蒙紫气锁定限制。 */
    private class EquipSlot extends Slot {
        /**
         * Used both as the container slot index and for the unlock and HongmengPurpleQi lookups.
         */
        private final int equipmentIndex;

        EquipSlot(Container container, int equipmentIndex, int x, int y) {
            super(container, equipmentIndex, x, y);
            this.equipmentIndex = equipmentIndex;
        }

        /**
         * Placement needs the capability to be present, the slot unlocked and not
         * HongmengPurpleQi-locked, and TreasureItemPredicate to accept the item for this index.
         * Without the capability nothing can be placed.
         */
        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return CultivationCapability.get(owner)
                    .map(data -> data.isEquipmentSlotUnlocked(equipmentIndex)
                            && !HongmengPurpleQi.locked(data, equipmentIndex))
                    .orElse(false)
                    && TreasureItemPredicate.mayPlaceInEquipmentSlot(equipmentIndex, stack);
        }

        /**
         * Only a HongmengPurpleQi lock blocks taking; with no capability at all, taking is
         * allowed.
         */
        @Override
        public boolean m_8010_(@NotNull Player player) {
            return !CultivationCapability.get(owner).map(data -> HongmengPurpleQi.locked(data, equipmentIndex)).orElse(false);
        }

        @Override
        public int m_6641_() {
            return 1;
        }

        @Override
        public int m_5866_(@NotNull ItemStack stack) {
            return 1;
        }
    }

    /**
     * Holds no items of its own. Each call fetches the owner's CultivationData afresh; if the
     * capability is absent, reads return empty and writes are ignored.
     */
    private class EquipmentContainer implements Container {
        private CultivationData data() {
            return CultivationCapability.get(owner).orElse(null);
        }

        @Override
        public int m_6643_() {
            return equipSlotCount();
        }

        @Override
        public int m_6893_() {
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

        /**
         * A locked slot yields nothing. The split comes off the stored stack, and a slot left
         * empty is written back as empty. Only a non-empty split marks the view changed.
         */
        @Override
        @NotNull
        public ItemStack m_7407_(int index, int count) {
            CultivationData data = data();
            if (data == null || HongmengPurpleQi.locked(data, index)) {
                return ItemStack.f_41583_;
            }
            ItemStack stack = data.getEquipmentSlot(index);
            if (stack.m_41619_() || count <= 0) {
                return ItemStack.f_41583_;
            }
            ItemStack split = stack.m_41620_(count);
            if (stack.m_41619_()) {
                data.setEquipmentSlot(index, ItemStack.f_41583_);
            }
            if (!split.m_41619_()) {
                m_6596_();
            }
            return split;
        }

        /**
         * Takes the whole stack without calling m_6596_, so the dirty flag and the cache stay as
         * they were. A locked slot yields empty.
         */
        @Override
        @NotNull
        public ItemStack m_8016_(int index) {
            CultivationData data = data();
            if (data == null || HongmengPurpleQi.locked(data, index)) {
                return ItemStack.f_41583_;
            }
            ItemStack stack = data.getEquipmentSlot(index);
            data.setEquipmentSlot(index, ItemStack.f_41583_);
            return stack;
        }

        /**
         * Writes to a locked slot are dropped silently, without marking any change.
         */
        @Override
        public void m_6836_(int index, @NotNull ItemStack stack) {
            CultivationData data = data();
            if (data == null) {
                return;
            }
            if (HongmengPurpleQi.locked(data, index)) {
                return;
            }
            data.setEquipmentSlot(index, stack);
            m_6596_();
        }

        /**
         * Does not sync right away. The menu's next m_38946_ sends the change once through
         * flushEquipmentChanges.
         */
        @Override
        public void m_6596_() {
            SectTokenAccessCache.invalidatePlayer(owner);
            equipmentDirty = true;
        }

        @Override
        public boolean m_6542_(@NotNull Player player) {
            return player == owner;
        }

        /**
         * Empties every unlocked slot, while locked slots keep their items. It marks the view
         * changed even when nothing was removed.
         */
        @Override
        public void m_6211_() {
            CultivationData data = data();
            if (data == null) {
                return;
            }
            for (int index = 0; index < equipSlotCount(); index++) {
                if (!HongmengPurpleQi.locked(data, index)) {
                    data.setEquipmentSlot(index, ItemStack.f_41583_);
                }
            }
            m_6596_();
        }
    }
}
