/*
 * Carries out one server-side move of an item between the player's first 36 inventory slots and
 * the cultivation equipment slots held in CultivationData. apply checks the player and the action,
 * captures a LoadoutSnapshot of both areas, and hands it to one per-action method that edits only
 * the snapshot's working copies and returns a Result. The copies are written back only when that
 * result is APPLIED and the live inventory and equipment still match the captured state. After a
 * write-back the player's SectTokenAccessCache entry is dropped and m_38946_ is called on
 * f_36095_; any other result leaves the live state untouched.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class EquipmentSlotActionService {
    /**
     * Sets the size of the inventory part of the snapshot and the range of valid inventory
     * indexes, so slots at or beyond 36 are never read or written here.
     */
    public static final int VISIBLE_INVENTORY_SLOT_COUNT = 36;

    private EquipmentSlotActionService() {}

    /**
     * Each constant selects one per-action method in apply's switch, and the meaning of the slot
     * arguments depends on it: sourceSlot is an inventory index for EQUIP_FROM_INVENTORY but an
     * equipment index for the others.
     */
    public enum Action {
        EQUIP_FROM_INVENTORY,
        MOVE_OR_SWAP,
        UNEQUIP_TO_INVENTORY,
        TREASURE_WHEEL_TO_MAIN_HAND
    }

    /**
     * Any value other than APPLIED means nothing was written. STALE_SOURCE comes either from a
     * mismatched expected stack or from live state that changed after planning.
     */
    public enum Result {
        APPLIED,
        NO_CHANGE,
        INVALID_STATE,
        INVALID_SOURCE,
        STALE_SOURCE,
        INVALID_TARGET,
        INCOMPATIBLE,
        NO_SPACE,
        ITEM_IN_USE,
        RESERVED_FOR_SWORD_FLIGHT
    }

    /**
     * expectedSource is the stack the caller believes is in the source slot; a mismatch in count
     * or under m_150942_ is refused as STALE_SOURCE.
     */
    public static Result apply(ServerPlayer player, Action action, int sourceSlot, int targetSlot,
                               ItemStack expectedSource) {
        // Rejects a null player or action, a player failing the m_6084_ or m_5833_ checks, and a
        // player whose f_36096_ is not the same object as f_36095_.
        if (player == null || action == null || !player.m_6084_() || player.m_5833_()
                || player.f_36096_ != player.f_36095_) {
            return Result.INVALID_STATE;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // An empty expected stack is refused here, so every action needs a non-empty source;
        // missing capability data is reported the same way.
        if (data == null || expectedSource == null || expectedSource.m_41619_()) {
            return Result.INVALID_SOURCE;
        }

        // Only the wheel action is blocked while m_6117_ holds, because it is the one that
        // rewrites the selected hotbar slot.
        if (action == Action.TREASURE_WHEEL_TO_MAIN_HAND && player.m_6117_()) {
            return Result.ITEM_IN_USE;
        }

        // From here on all planning edits copies, so a branch that fails halfway leaves a
        // half-edited snapshot that is simply discarded.
        LoadoutSnapshot snapshot = LoadoutSnapshot.capture(player.m_150109_(), data);
        Result result = switch (action) {
            case EQUIP_FROM_INVENTORY -> equipFromInventory(data, snapshot, sourceSlot, targetSlot, expectedSource);
            case MOVE_OR_SWAP -> moveOrSwap(data, snapshot, sourceSlot, targetSlot, expectedSource);
            case UNEQUIP_TO_INVENTORY -> unequipToInventory(snapshot, sourceSlot, targetSlot, expectedSource);
            // The wheel action ignores targetSlot and uses the hotbar index read from f_35977_
            // instead.
            case TREASURE_WHEEL_TO_MAIN_HAND -> treasureWheelToMainHand(
                    data, snapshot, sourceSlot, player.m_150109_().f_35977_, expectedSource);
        };
        if (result != Result.APPLIED) {
            return result;
        }
        // Compares the live state with the before-copies rather than the edited ones, so anything
        // changed between capture and now aborts the whole plan.
        if (!snapshot.stillMatches(player.m_150109_(), data)) {
            return Result.STALE_SOURCE;
        }
        // The write-back happens only after the match check, and the cache invalidation and
        // m_38946_ come after it so they see the new loadout.
        snapshot.apply(player.m_150109_(), data);
        SectTokenAccessCache.invalidatePlayer(player);
        player.f_36095_.m_38946_();
        return Result.APPLIED;
    }

    /**
     * Moves exactly one item from an inventory stack into an equipment slot. For example, a source
     * of 3 leaves 2 behind and puts a copy counted 1 in the slot. A single item already in the
     * slot is pushed back into the inventory.
     */
    private static Result equipFromInventory(CultivationData data, LoadoutSnapshot snapshot, int sourceSlot,
                                             int targetSlot, ItemStack expectedSource) {
        if (!validInventorySlot(sourceSlot)) return Result.INVALID_SOURCE;
        if (!validEquipmentSlot(targetSlot)) return Result.INVALID_TARGET;
        if (isSwordFlightReserved(data, targetSlot)) return Result.RESERVED_FOR_SWORD_FLIGHT;
        ItemStack source = snapshot.inventory[sourceSlot];
        if (!sameStack(source, expectedSource)) return Result.STALE_SOURCE;
        if (!TreasureItemPredicate.mayPlaceInEquipmentSlot(targetSlot, source)) return Result.INCOMPATIBLE;
        ItemStack displaced = snapshot.equipment[targetSlot];
        // Equipment occupants must be single items; a slot holding more than one is refused as a
        // target rather than split.
        if (!displaced.m_41619_() && displaced.m_41613_() != 1) return Result.INVALID_TARGET;

        ItemStack equipped = source.m_41777_();
        equipped.m_41764_(1);
        // The source is shrunk before the displaced item is inserted, so a slot emptied by taking
        // its last item can receive the displaced one.
        source.m_41774_(1);
        if (source.m_41619_()) snapshot.inventory[sourceSlot] = ItemStack.f_41583_;
        // insertAnywhere may change some slots before it fails, but on NO_SPACE the snapshot is
        // dropped, so none of those changes reach the player.
        if (!displaced.m_41619_() && !insertAnywhere(snapshot.inventory, displaced.m_41777_())) {
            return Result.NO_SPACE;
        }
        snapshot.equipment[targetSlot] = equipped;
        return Result.APPLIED;
    }

    /**
     * Moves an equipped item to another equipment slot and swaps it with any occupant; each item
     * must be accepted by TreasureItemPredicate for its new slot.
     */
    private static Result moveOrSwap(CultivationData data, LoadoutSnapshot snapshot, int sourceSlot,
                                     int targetSlot, ItemStack expectedSource) {
        if (!validEquipmentSlot(sourceSlot)) return Result.INVALID_SOURCE;
        if (!validEquipmentSlot(targetSlot)) return Result.INVALID_TARGET;
        ItemStack source = snapshot.equipment[sourceSlot];
        if (!sameStack(source, expectedSource)) return Result.STALE_SOURCE;
        if (source.m_41613_() != 1) return Result.INVALID_SOURCE;
        // Checked after the stale and count checks, so a same-slot request with an outdated
        // expectation still reports STALE_SOURCE rather than NO_CHANGE.
        if (sourceSlot == targetSlot) return Result.NO_CHANGE;
        if (isSwordFlightReserved(data, targetSlot)) return Result.RESERVED_FOR_SWORD_FLIGHT;

        ItemStack target = snapshot.equipment[targetSlot];
        // An empty target needs only the forward check; an occupied one must also fit the source
        // slot and have a count of exactly 1.
        if (!TreasureItemPredicate.mayPlaceInEquipmentSlot(targetSlot, source)
                || (!target.m_41619_() && (!TreasureItemPredicate.mayPlaceInEquipmentSlot(sourceSlot, target)
                || target.m_41613_() != 1))) {
            return Result.INCOMPATIBLE;
        }
        // A plain reference swap inside the snapshot array; when the target is empty, the source
        // slot ends up empty.
        snapshot.equipment[targetSlot] = source;
        snapshot.equipment[sourceSlot] = target;
        return Result.APPLIED;
    }

    /**
     * targetSlot -1 means any inventory slot through insertAnywhere; 0 to 35 means that exact
     * slot, which may be empty or may merge with a compatible stack.
     */
    private static Result unequipToInventory(LoadoutSnapshot snapshot, int sourceSlot, int targetSlot,
                                             ItemStack expectedSource) {
        if (!validEquipmentSlot(sourceSlot)) return Result.INVALID_SOURCE;
        // -1 is let through as the marker for "anywhere".
        if (targetSlot < -1 || targetSlot >= VISIBLE_INVENTORY_SLOT_COUNT) return Result.INVALID_TARGET;
        ItemStack source = snapshot.equipment[sourceSlot];
        if (!sameStack(source, expectedSource)) return Result.STALE_SOURCE;
        if (source.m_41613_() != 1) return Result.INVALID_SOURCE;
        boolean inserted = targetSlot == -1
                ? insertAnywhere(snapshot.inventory, source.m_41777_())
                : insertExact(snapshot.inventory, targetSlot, source.m_41777_());
        if (!inserted) return Result.NO_SPACE;
        snapshot.equipment[sourceSlot] = ItemStack.f_41583_;
        return Result.APPLIED;
    }

    /**
     * Puts an equipped treasure into the selected hotbar slot, with three cases. An empty slot
     * just receives it. A held single treasure is swapped into the equipment slot. Anything else
     * is moved elsewhere in the inventory.
     */
    private static Result treasureWheelToMainHand(CultivationData data, LoadoutSnapshot snapshot,
                                                  int sourceSlot, int selectedHotbarSlot,
                                                  ItemStack expectedSource) {
        if (!CultivationData.isTreasureSlotIndex(sourceSlot)) return Result.INVALID_SOURCE;
        if (selectedHotbarSlot < 0 || selectedHotbarSlot >= 9) return Result.INVALID_TARGET;
        // Refused while flight is active if the source equipment slot or the selected hotbar slot
        // is the recorded flight origin.
        if (isSwordFlightReservationConflict(data, sourceSlot, selectedHotbarSlot)) {
            return Result.RESERVED_FOR_SWORD_FLIGHT;
        }
        ItemStack source = snapshot.equipment[sourceSlot];
        if (!sameStack(source, expectedSource)) return Result.STALE_SOURCE;
        if (source.m_41613_() != 1 || !TreasureItemPredicate.isTreasure(source)) {
            return Result.INVALID_SOURCE;
        }

        ItemStack held = snapshot.inventory[selectedHotbarSlot];
        if (held.m_41619_()) {
            snapshot.inventory[selectedHotbarSlot] = source.m_41777_();
            snapshot.equipment[sourceSlot] = ItemStack.f_41583_;
            return Result.APPLIED;
        }
        // Swapping is allowed only for a single treasure, since equipment slots keep single items.
        if (held.m_41613_() == 1 && TreasureItemPredicate.isTreasure(held)) {
            snapshot.inventory[selectedHotbarSlot] = source.m_41777_();
            snapshot.equipment[sourceSlot] = held.m_41777_();
            return Result.APPLIED;
        }
        // The held stack may not land in the hotbar slot being replaced or in the flight origin
        // slot; -1 adds no extra exclusion. For example, holding 20 items with slot 4 selected and
        // origin 7, slots 0 to 35 except 4 and 7 may take them.
        int reservedInventorySlot = swordFlightReservedInventorySlot(data);
        if (!insertAnywhereExcept(snapshot.inventory, held.m_41777_(), selectedHotbarSlot,
                reservedInventorySlot)) {
            return Result.NO_SPACE;
        }
        snapshot.inventory[selectedHotbarSlot] = source.m_41777_();
        snapshot.equipment[sourceSlot] = ItemStack.f_41583_;
        return Result.APPLIED;
    }

    /**
     * Only active flight reserves a slot; the stored origin is passed through decodeTreasureSlot
     * and compared with an equipment index.
     */
    private static boolean isSwordFlightReserved(CultivationData data, int equipmentSlot) {
        return data.isSwordFlightActive()
                && SwordFlightHandler.decodeTreasureSlot(data.getSwordFlightOriginalSlot()) == equipmentSlot;
    }

    /**
     * Reads the same origin value two ways: decoded as an equipment slot, and raw as an inventory
     * index when it lies in 0 to 35.
     */
    private static boolean isSwordFlightReservationConflict(CultivationData data, int equipmentSlot,
                                                            int inventorySlot) {
        if (!data.isSwordFlightActive()) return false;
        if (SwordFlightHandler.decodeTreasureSlot(data.getSwordFlightOriginalSlot()) == equipmentSlot) {
            return true;
        }
        int originalInventorySlot = data.getSwordFlightOriginalSlot();
        return originalInventorySlot >= 0
                && originalInventorySlot < VISIBLE_INVENTORY_SLOT_COUNT
                && originalInventorySlot == inventorySlot;
    }

    /**
     * Returns -1 when no inventory slot is reserved; insertAnywhereExcept never reaches index -1,
     * so this excludes nothing.
     */
    private static int swordFlightReservedInventorySlot(CultivationData data) {
        if (!data.isSwordFlightActive()) return -1;
        int originalInventorySlot = data.getSwordFlightOriginalSlot();
        return originalInventorySlot >= 0 && originalInventorySlot < VISIBLE_INVENTORY_SLOT_COUNT
                ? originalInventorySlot
                : -1;
    }

    /**
     * All or nothing. An empty target takes incoming whole. Otherwise the pair must pass m_150942_
     * and the total must fit min(m_41741_, 64); for example, 60 plus 5 with a limit of 64 fails
     * rather than moving 4.
     */
    private static boolean insertExact(ItemStack[] inventory, int targetSlot, ItemStack incoming) {
        ItemStack target = inventory[targetSlot];
        if (target.m_41619_()) {
            inventory[targetSlot] = incoming;
            return true;
        }
        int limit = Math.min(target.m_41741_(), 64);
        if (!ItemStack.m_150942_(target, incoming)
                || target.m_41613_() + incoming.m_41613_() > limit) {
            return false;
        }
        // Grows the snapshot's own stack in place; callers pass a copy as incoming.
        target.m_41769_(incoming.m_41613_());
        return true;
    }

    /**
     * Works in two passes. The first tops up matching non-empty stacks in slot order; the second
     * fills empty slots with copies of incoming, each capped at min(m_41741_, 64). For example, 10
     * incoming with slot 3 holding 60 of a matching item at limit 64 puts 4 there and 6 in the
     * first empty slot. Returns false if anything is left over, yet the slots already filled stay
     * changed.
     */
    private static boolean insertAnywhere(ItemStack[] inventory, ItemStack incoming) {
        int remaining = incoming.m_41613_();
        for (int slot = 0; slot < inventory.length && remaining > 0; slot++) {
            ItemStack target = inventory[slot];
            if (target.m_41619_() || !ItemStack.m_150942_(target, incoming)) continue;
            int limit = Math.min(target.m_41741_(), 64);
            // Math.max keeps a stack already above the limit from producing a negative move.
            int moved = Math.min(remaining, Math.max(0, limit - target.m_41613_()));
            if (moved > 0) {
                target.m_41769_(moved);
                remaining -= moved;
            }
        }
        for (int slot = 0; slot < inventory.length && remaining > 0; slot++) {
            if (!inventory[slot].m_41619_()) continue;
            ItemStack placed = incoming.m_41777_();
            int moved = Math.min(remaining, Math.min(placed.m_41741_(), 64));
            placed.m_41764_(moved);
            inventory[slot] = placed;
            remaining -= moved;
        }
        return remaining == 0;
    }

    /**
     * The same two-pass fill as insertAnywhere, except that excludedSlot and reservedSlot are
     * skipped in both passes; a negative reservedSlot skips nothing extra.
     */
    private static boolean insertAnywhereExcept(ItemStack[] inventory, ItemStack incoming,
                                                int excludedSlot, int reservedSlot) {
        int remaining = incoming.m_41613_();
        for (int slot = 0; slot < inventory.length && remaining > 0; slot++) {
            if (slot == excludedSlot || slot == reservedSlot) continue;
            ItemStack target = inventory[slot];
            if (target.m_41619_() || !ItemStack.m_150942_(target, incoming)) continue;
            int limit = Math.min(target.m_41741_(), 64);
            int moved = Math.min(remaining, Math.max(0, limit - target.m_41613_()));
            if (moved > 0) {
                target.m_41769_(moved);
                remaining -= moved;
            }
        }
        for (int slot = 0; slot < inventory.length && remaining > 0; slot++) {
            if (slot == excludedSlot || slot == reservedSlot || !inventory[slot].m_41619_()) continue;
            ItemStack placed = incoming.m_41777_();
            int moved = Math.min(remaining, Math.min(placed.m_41741_(), 64));
            placed.m_41764_(moved);
            inventory[slot] = placed;
            remaining -= moved;
        }
        return remaining == 0;
    }

    private static boolean validInventorySlot(int slot) {
        return slot >= 0 && slot < VISIBLE_INVENTORY_SLOT_COUNT;
    }

    private static boolean validEquipmentSlot(int slot) {
        return slot >= 0 && slot < CultivationData.equipmentSlotCount();
    }

    /**
     * Two stacks for which m_41619_ holds are equal whatever their counts; otherwise the counts
     * must match and m_150942_ must accept the pair.
     */
    private static boolean sameStack(ItemStack left, ItemStack right) {
        if (left.m_41619_() || right.m_41619_()) {
            return left.m_41619_() && right.m_41619_();
        }
        return left.m_41613_() == right.m_41613_()
                && ItemStack.m_150942_(left, right);
    }

    /**
     * Holds two pairs of arrays. stillMatches compares the before pair with the live state. The
     * action methods edit the working pair, and apply writes it back.
     */
    private static final class LoadoutSnapshot {
        private final ItemStack[] beforeInventory;
        private final ItemStack[] beforeEquipment;
        private final ItemStack[] inventory;
        private final ItemStack[] equipment;

        /**
         * capture already passes copies; copying again keeps edits to the working arrays from
         * reaching the before arrays.
         */
        private LoadoutSnapshot(ItemStack[] inventory, ItemStack[] equipment) {
            this.beforeInventory = inventory;
            this.beforeEquipment = equipment;
            this.inventory = copy(inventory);
            this.equipment = copy(equipment);
        }

        private static LoadoutSnapshot capture(Inventory playerInventory, CultivationData data) {
            ItemStack[] inventory = new ItemStack[VISIBLE_INVENTORY_SLOT_COUNT];
            for (int slot = 0; slot < inventory.length; slot++) {
                inventory[slot] = playerInventory.m_8020_(slot).m_41777_();
            }
            ItemStack[] equipment = new ItemStack[CultivationData.equipmentSlotCount()];
            for (int slot = 0; slot < equipment.length; slot++) {
                equipment[slot] = data.getEquipmentSlot(slot).m_41777_();
            }
            return new LoadoutSnapshot(inventory, equipment);
        }

        private boolean stillMatches(Inventory playerInventory, CultivationData data) {
            for (int slot = 0; slot < beforeInventory.length; slot++) {
                // Stops at the first mismatch, and only the first 36 inventory slots are compared,
                // so changes in other slots don't make the plan stale.
                if (!sameStack(beforeInventory[slot], playerInventory.m_8020_(slot))) return false;
            }
            for (int slot = 0; slot < beforeEquipment.length; slot++) {
                if (!sameStack(beforeEquipment[slot], data.getEquipmentSlot(slot))) return false;
            }
            return true;
        }

        private void apply(Inventory playerInventory, CultivationData data) {
            for (int slot = 0; slot < inventory.length; slot++) {
                // Every slot is written, changed or not, each from a fresh copy, so the live
                // inventory never shares a stack with the snapshot.
                playerInventory.m_6836_(slot, inventory[slot].m_41777_());
            }
            // m_6596_ is called once after all inventory writes rather than once per slot.
            playerInventory.m_6596_();
            for (int slot = 0; slot < equipment.length; slot++) {
                // Every equipment slot goes through setEquipmentSlotCopy, including slots the
                // action left unchanged.
                data.setEquipmentSlotCopy(slot, equipment[slot]);
            }
        }

        /**
         * Used only by the constructor to split the captured arrays into separate before and
         * working copies.
         */
        private static ItemStack[] copy(ItemStack[] stacks) {
            ItemStack[] copies = new ItemStack[stacks.length];
            for (int slot = 0; slot < stacks.length; slot++) copies[slot] = stacks[slot].m_41777_();
            return copies;
        }
    }
}
