/*
 * Validates and applies moves of items between a player's first 36 inventory positions, or the
 * slots of a container, and the cultivation equipment array held in CultivationData. Each public
 * entry point first rejects bad state, physique-locked slots and stale requests. It then runs one
 * of four planners against a LoadoutSnapshot, which holds copies of the inventory and equipment
 * that the planner rewrites while the live state stays untouched. The snapshot is written back
 * only when the planner returns APPLIED, no bound natal sword leaves equipment index 12 (unless
 * the player path was given an acknowledgement), and the live state still matches the captured
 * copies. After that write, the player path invalidates the sect-token cache, runs the natal-sword
 * bond hook when needed, and calls m_38946_ on the f_36095_ menu.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengPurpleQi;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side validation and application of moves between the visible
 * inventory and the cultivation equipment slots.  Every non-empty equipment
 * stack is single-count.
 */
public final class EquipmentSlotActionService {
    /**
     * Number of player inventory positions mirrored in a snapshot, indices 0 to 35; the
     * treasure-wheel checks treat indices 0 to 8 as the hotbar. Container snapshots use the
     * smaller of this and the container's slot list size.
     */
    public static final int VISIBLE_INVENTORY_SLOT_COUNT = 36;

    private EquipmentSlotActionService() {}

    /**
     * Applies a treasure-wheel main-hand change using the client-provided source
     * and both expected stacks as optimistic preconditions.
     */
    public static Result applyTreasureWheel(ServerPlayer player, int equipmentSlot,
            int inventorySlot, ItemStack expectedEquipment, ItemStack expectedMainHand) {
        // The selected index must lie in 0 to 8 before it is compared; equipmentSlot itself is
        // validated later in treasureWheelToMainHand.
        if (player == null || inventorySlot < 0 || inventorySlot >= 9) return Result.INVALID_STATE;
        // Both preconditions come from the client: f_35977_ must still equal inventorySlot and the
        // m_21205_ stack must still match expectedMainHand. A null expectedMainHand is reported as
        // stale, not invalid.
        if (player.m_150109_().f_35977_ != inventorySlot
                || expectedMainHand == null
                || !matchesExpected(player.m_21205_(), expectedMainHand)) {
            return Result.STALE_SOURCE;
        }
        // The equipment slot becomes the source and -1 the unused target. apply reads the hotbar
        // index again from f_35977_ rather than from inventorySlot, and expectedEquipment may be
        // empty here.
        return apply(player, Action.TREASURE_WHEEL_TO_MAIN_HAND, equipmentSlot, -1, expectedEquipment);
    }

    /**
     * The meaning of sourceSlot and targetSlot depends on the action. EQUIP takes an inventory
     * source and an equipment target, MOVE_OR_SWAP two equipment indices, and UNEQUIP an equipment
     * source with an inventory target, or -1 for any position. TREASURE_WHEEL takes an equipment
     * source with the selected hotbar position as its target.
     */
    public enum Action {
        EQUIP_FROM_INVENTORY,
        MOVE_OR_SWAP,
        UNEQUIP_TO_INVENTORY,
        TREASURE_WHEEL_TO_MAIN_HAND
    }

    /**
     * Outcome of a request. In the shown apply paths, live state is written only on APPLIED; every
     * other value leaves inventory and equipment as they were.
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
        RESERVED_FOR_SWORD_FLIGHT,
        NATAL_SWORD_LOCKED,
        PHYSIQUE_ITEM_LOCKED,
        SLOT_LOCKED
    }

    /**
     * Applies an equipment action against a container's slots instead of the
     * player inventory.  Treasure-wheel actions are not supported here.
     */
    public static Result applyOwnedContainer(CultivationData data, List<Slot> inventorySlots,
            Action action, int sourceSlot, int targetSlot, ItemStack expectedSource) {
        // An empty expected source is refused here for every action. TREASURE_WHEEL, the only
        // action the player path lets use an empty source, is not accepted at all.
        if (data == null || action == null || expectedSource == null
                || expectedSource.m_41619_() || action == Action.TREASURE_WHEEL_TO_MAIN_HAND) {
            return Result.INVALID_STATE;
        }

        // With a container of 27 slots, inventoryCount is 27, so indices 27 to 35 are refused here
        // even though the planners only check against 36. These checks keep planner indexes inside
        // the shorter snapshot arrays.
        int inventoryCount = Math.min(VISIBLE_INVENTORY_SLOT_COUNT, inventorySlots.size());
        if (action == Action.EQUIP_FROM_INVENTORY && (sourceSlot < 0 || sourceSlot >= inventoryCount)) {
            return Result.INVALID_SOURCE;
        }
        if (action == Action.UNEQUIP_TO_INVENTORY && (targetSlot < -1 || targetSlot >= inventoryCount)) {
            return Result.INVALID_TARGET;
        }
        // Reject before building and mutating the private snapshot below.
        if ((action != Action.EQUIP_FROM_INVENTORY && HongmengPurpleQi.locked(data, sourceSlot))
                || (action != Action.UNEQUIP_TO_INVENTORY && HongmengPurpleQi.locked(data, targetSlot))) {
            return Result.PHYSIQUE_ITEM_LOCKED;
        }

        // The before arrays are copies taken once. They are the staleness reference for the commit
        // loop, and through the snapshot constructor they are also the base the working copies are
        // made from.
        ItemStack[] beforeInventory = new ItemStack[inventoryCount];
        ItemStack[] beforeEquipment = new ItemStack[CultivationData.equipmentSlotCount()];
        for (int slot = 0; slot < inventoryCount; slot++) {
            beforeInventory[slot] = inventorySlots.get(slot).m_7993_().m_41777_();
        }
        for (int slot = 0; slot < beforeEquipment.length; slot++) {
            beforeEquipment[slot] = data.getEquipmentSlot(slot).m_41777_();
        }
        LoadoutSnapshot snapshot = new LoadoutSnapshot(beforeInventory, beforeEquipment);

        // Planners edit only the snapshot's working arrays. The default branch is not reached for
        // accepted actions, since TREASURE_WHEEL was refused above.
        Result result = switch (action) {
            case EQUIP_FROM_INVENTORY -> equipFromInventory(data, snapshot, sourceSlot, targetSlot, expectedSource);
            case MOVE_OR_SWAP -> moveOrSwap(data, snapshot, sourceSlot, targetSlot, expectedSource);
            case UNEQUIP_TO_INVENTORY -> unequipToInventory(snapshot, sourceSlot, targetSlot, expectedSource);
            default -> Result.INVALID_STATE;
        };
        if (result != Result.APPLIED) return result;
        // Compares the before and after stacks at equipment index 12, the index every natal-sword
        // check in this class inspects, against the bond id in data.
        if (NatalSwordRules.isBoundSwordLeaving(beforeEquipment[12],
                snapshot.equipment[12], data.getNatalSwordBondId())) {
            // A bound natal sword can never leave its slot through a container.
            return Result.NATAL_SWORD_LOCKED;
        }
        // Ownership changes only after every changed snapshot position accepts
        // its exact incoming stack.  Stale and no-space failures are both fully
        // side-effect-free at the Slot boundary.
        for (int slot = 0; slot < inventoryCount; slot++) {
            Slot currentSlot = inventorySlots.get(slot);
            ItemStack expectedCurrent = beforeInventory[slot];
            ItemStack replacement = snapshot.inventory[slot];
            // Each live slot must still equal its captured copy by sameStack, so a change made
            // between capture and commit makes the whole request stale.
            if (!sameStack(expectedCurrent, currentSlot.m_7993_())) return Result.STALE_SOURCE;
            // A position that will hold a stack must accept it through m_5857_ and allow at least
            // its m_41613_ through m_5866_; an empty replacement needs no check.
            if (!replacement.m_41619_()
                    && (!currentSlot.m_5857_(replacement)
                    || replacement.m_41613_() > currentSlot.m_5866_(replacement))) {
                return Result.NO_SPACE;
            }
        }
        // Writes every visible slot, changed or not, each with its own copy so the snapshot arrays
        // are never shared with the container.
        for (int slot = 0; slot < inventoryCount; slot++) {
            inventorySlots.get(slot).m_5852_(snapshot.inventory[slot].m_41777_());
        }
        // Equipment is written after inventory, with setEquipmentSlotCopy called for every index.
        for (int slot = 0; slot < snapshot.equipment.length; slot++) {
            data.setEquipmentSlotCopy(slot, snapshot.equipment[slot]);
        }
        return Result.APPLIED;
    }

    /**
     * Returns false when data has no bond id or NatalSwordRules finds no bound sword in the slot.
     * Otherwise it returns true when the action's equipment-side index is 12; TREASURE_WHEEL
     * always yields false.
     */
    public static boolean touchesBoundNatalSword(CultivationData data, Action action,
            int sourceSlot, int targetSlot) {
        if (data == null || data.getNatalSwordBondId() == null
                || !NatalSwordRules.slotHasBoundSword(data)) return false;
        return switch (action) {
            case EQUIP_FROM_INVENTORY -> targetSlot == 12;
            case MOVE_OR_SWAP -> sourceSlot == 12
                    || targetSlot == 12;
            case UNEQUIP_TO_INVENTORY -> sourceSlot == 12;
            case TREASURE_WHEEL_TO_MAIN_HAND -> false;
        };
    }

    /**
     * Player path without acknowledgement, so any plan that takes the bound sword out of index 12
     * ends in NATAL_SWORD_LOCKED.
     */
    public static Result apply(ServerPlayer player, Action action, int sourceSlot,
            int targetSlot, ItemStack expectedSource) {
        return apply(player, action, sourceSlot, targetSlot, expectedSource, false);
    }

    public static Result apply(ServerPlayer player, Action action, int sourceSlot,
            int targetSlot, ItemStack expectedSource, boolean natalBacklashAcknowledged) {
        // The player must pass m_6084_, fail m_5833_, and have f_36096_ be the same object as
        // f_36095_. Any other case is INVALID_STATE, decided before capability data is read.
        if (player == null || action == null || !player.m_6084_() || player.m_5833_()
                || player.f_36096_ != player.f_36095_) {
            return Result.INVALID_STATE;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Missing capability data is reported as INVALID_SOURCE. An empty expected source is
        // allowed only for TREASURE_WHEEL, where it stands for an empty treasure slot that takes
        // from the main hand.
        if (data == null || expectedSource == null || (expectedSource.m_41619_()
                && action != Action.TREASURE_WHEEL_TO_MAIN_HAND)) {
            return Result.INVALID_SOURCE;
        }

        // A main-hand swap is refused while the player is using the held item.
        if (action == Action.TREASURE_WHEEL_TO_MAIN_HAND && player.m_6117_()) return Result.ITEM_IN_USE;
        // For every action except EQUIP_FROM_INVENTORY, sourceSlot is an equipment index; for
        // EQUIP_FROM_INVENTORY and MOVE_OR_SWAP, targetSlot is one. Exactly those indices are
        // checked against the physique lock.
        boolean inventorySourceInvolved = action != Action.EQUIP_FROM_INVENTORY;
        boolean equipmentTargetInvolved = action == Action.EQUIP_FROM_INVENTORY
                || action == Action.MOVE_OR_SWAP;
        if ((inventorySourceInvolved && HongmengPurpleQi.locked(data, sourceSlot))
                || (equipmentTargetInvolved && HongmengPurpleQi.locked(data, targetSlot))) {
            return Result.PHYSIQUE_ITEM_LOCKED;
        }

        // Treasure-wheel requests on index 12 are handed to NatalHand.toggle and skip the snapshot
        // path below.
        if (action == Action.TREASURE_WHEEL_TO_MAIN_HAND
                && sourceSlot == 12) {
            return NatalHand.toggle(player, data, expectedSource);
        }
        // No equipment action is allowed while the natal hand is active.
        if (NatalHand.active(player)) return Result.ITEM_IN_USE;
        // Capture happens only after the cheap checks above. The switch covers all four actions,
        // so it needs no default.
        LoadoutSnapshot snapshot = LoadoutSnapshot.capture(player.m_150109_(), data);
        Result result = switch (action) {
            case EQUIP_FROM_INVENTORY -> equipFromInventory(data, snapshot, sourceSlot, targetSlot, expectedSource);
            case MOVE_OR_SWAP -> moveOrSwap(data, snapshot, sourceSlot, targetSlot, expectedSource);
            case UNEQUIP_TO_INVENTORY -> unequipToInventory(snapshot, sourceSlot, targetSlot, expectedSource);
            // The hotbar index is read from f_35977_ at this moment, not taken from the request.
            case TREASURE_WHEEL_TO_MAIN_HAND -> treasureWheelToMainHand(data, snapshot,
                    sourceSlot, player.m_150109_().f_35977_, expectedSource);
        };
        if (result != Result.APPLIED) return result;

        // Uses the snapshot's own before array, so the decision reflects the same captured state
        // the planner saw.
        boolean boundSwordLeaving = NatalSwordRules.isBoundSwordLeaving(
                snapshot.beforeEquipment[12],
                snapshot.equipment[12],
                data.getNatalSwordBondId());
        if (boundSwordLeaving && !natalBacklashAcknowledged) {
            // Removing the bound sword requires the caller to acknowledge the backlash.
            return Result.NATAL_SWORD_LOCKED;
        }

        // If the live inventory or equipment changed since capture, treat the
        // request as stale instead of overwriting the newer state.
        if (!snapshot.stillMatches(player.m_150109_(), data)) return Result.STALE_SOURCE;
        // Runs only after stillMatches succeeded, so the write never replaces state newer than the
        // capture.
        snapshot.apply(player.m_150109_(), data);
        SectTokenAccessCache.invalidatePlayer(player);
        // The bond hook runs after the write, and m_38946_ on f_36095_ sits in finally so it is
        // still called if the hook throws.
        try {
            if (boundSwordLeaving) {
                NatalSwordBondService.onBoundSwordLeft(player, data);
            }
        } finally {
            player.f_36095_.m_38946_();
        }
        return Result.APPLIED;
    }

    /**
     * Moves one item from an inventory position into an equipment slot. Checks run in this order,
     * which sets the Result reported: index range, unlock, sword-flight reservation, staleness,
     * then placement compatibility.
     */
    private static Result equipFromInventory(CultivationData data, LoadoutSnapshot snapshot,
            int inventorySlot, int equipmentSlot, ItemStack expectedSource) {
        if (!validInventorySlot(inventorySlot)) return Result.INVALID_SOURCE;
        if (!validEquipmentSlot(equipmentSlot)) return Result.INVALID_TARGET;
        if (!data.isEquipmentSlotUnlocked(equipmentSlot)) return Result.SLOT_LOCKED;
        if (isSwordFlightReserved(data, equipmentSlot)) return Result.RESERVED_FOR_SWORD_FLIGHT;

        // source is the working array entry itself, so shrinking it below edits only the snapshot.
        ItemStack source = snapshot.inventory[inventorySlot];
        if (!matchesExpected(source, expectedSource)) return Result.STALE_SOURCE;
        if (!TreasureItemPredicate.mayPlaceInEquipmentSlot(equipmentSlot, source))
            return Result.INCOMPATIBLE;

        ItemStack displaced = snapshot.equipment[equipmentSlot];
        // An occupied equipment slot must hold exactly one item, matching the single-count rule
        // for equipment.
        if (!displaced.m_41619_() && displaced.m_41613_() != 1) return Result.INVALID_TARGET;

        // Example: a source with m_41613_ of 5 gives an equipped copy of 1 and leaves 4 in the
        // inventory position. With 1, nothing is left and the position is set to f_41583_.
        ItemStack equipped = source.m_41777_();
        equipped.m_41764_(1);
        source.m_41774_(1);
        if (source.m_41619_()) snapshot.inventory[inventorySlot] = ItemStack.f_41583_;
        // The displaced item is inserted after the source shrank, so it may land in the position
        // the source just vacated. On NO_SPACE the callers discard the partly edited snapshot.
        if (!displaced.m_41619_() && !insertAnywhere(snapshot.inventory, displaced.m_41777_()))
            return Result.NO_SPACE;
        snapshot.equipment[equipmentSlot] = equipped;
        return Result.APPLIED;
    }

    /**
     * Moves an equipment item to another equipment index, swapping it with whatever is there.
     */
    private static Result moveOrSwap(CultivationData data, LoadoutSnapshot snapshot,
            int sourceSlot, int targetSlot, ItemStack expectedSource) {
        if (!validEquipmentSlot(sourceSlot)) return Result.INVALID_SOURCE;
        if (!validEquipmentSlot(targetSlot)) return Result.INVALID_TARGET;
        if (!data.isEquipmentSlotUnlocked(targetSlot)) return Result.SLOT_LOCKED;

        ItemStack source = snapshot.equipment[sourceSlot];
        if (!matchesExpected(source, expectedSource)) return Result.STALE_SOURCE;
        if (source.m_41613_() != 1) return Result.INVALID_SOURCE;
        // Same-index requests end as NO_CHANGE only after the source still matches and is single,
        // so a stale request is still reported as stale.
        if (sourceSlot == targetSlot) return Result.NO_CHANGE;
        if (isSwordFlightReserved(data, targetSlot)) return Result.RESERVED_FOR_SWORD_FLIGHT;

        ItemStack target = snapshot.equipment[targetSlot];
        // A swap writes the target item back into the source index, so that index must be unlocked
        // too. Moving into an empty target leaves the source empty and skips this check.
        if (!target.m_41619_() && !data.isEquipmentSlotUnlocked(sourceSlot))
            return Result.SLOT_LOCKED;
        // Both directions must pass mayPlaceInEquipmentSlot, and an occupied target must also be
        // single.
        if (!TreasureItemPredicate.mayPlaceInEquipmentSlot(targetSlot, source)
                || !(target.m_41619_()
                || (TreasureItemPredicate.mayPlaceInEquipmentSlot(sourceSlot, target)
                && target.m_41613_() == 1))) {
            return Result.INCOMPATIBLE;
        }
        snapshot.equipment[targetSlot] = source;
        snapshot.equipment[sourceSlot] = target;
        return Result.APPLIED;
    }

    /**
     * Moves an equipment item into the inventory. With -1, insertAnywhere picks the place; any
     * other index must accept the item through insertExact.
     */
    private static Result unequipToInventory(LoadoutSnapshot snapshot, int equipmentSlot,
            int inventorySlot, ItemStack expectedSource) {
        if (!validEquipmentSlot(equipmentSlot)) return Result.INVALID_SOURCE;
        if (inventorySlot < -1 || inventorySlot >= VISIBLE_INVENTORY_SLOT_COUNT)
            return Result.INVALID_TARGET;

        ItemStack source = snapshot.equipment[equipmentSlot];
        if (!matchesExpected(source, expectedSource)) return Result.STALE_SOURCE;
        if (source.m_41613_() != 1) return Result.INVALID_SOURCE;

        boolean inserted = inventorySlot == -1
                ? insertAnywhere(snapshot.inventory, source.m_41777_())
                : insertExact(snapshot.inventory, inventorySlot, source.m_41777_());
        if (!inserted) return Result.NO_SPACE;
        snapshot.equipment[equipmentSlot] = ItemStack.f_41583_;
        return Result.APPLIED;
    }

    /**
     * Swaps a treasure slot with the currently selected hotbar slot.  A hotbar
     * index outside 0..8 is an invalid destination.
     */
    private static Result treasureWheelToMainHand(CultivationData data, LoadoutSnapshot snapshot,
            int equipmentSlot, int hotbarSlot, ItemStack expectedSource) {
        // Only treasure slot indices take part. The equipment slot may be empty, in which case one
        // held treasure is pulled in.
        if (!CultivationData.isTreasureSlotIndex(equipmentSlot)) return Result.INVALID_SOURCE;
        if (hotbarSlot < 0 || hotbarSlot >= 9) return Result.INVALID_TARGET;
        // Slots held by an active sword flight cannot take part in the swap.
        if (isSwordFlightReservationConflict(data, equipmentSlot, hotbarSlot))
            return Result.RESERVED_FOR_SWORD_FLIGHT;

        ItemStack source = snapshot.equipment[equipmentSlot];
        if (!matchesExpected(source, expectedSource)) return Result.STALE_SOURCE;
        if (!source.m_41619_() && (source.m_41613_() != 1
                || !TreasureItemPredicate.isTreasure(source))) return Result.INVALID_SOURCE;

        ItemStack held = snapshot.inventory[hotbarSlot];
        // Four cases follow. An empty slot with an empty hand is NO_CHANGE, and an empty slot
        // otherwise takes one treasure from the hand. A filled slot with an empty hand moves its
        // item to the hand; a filled slot with a held stack swaps, relocating whatever does not
        // fit.
        if (source.m_41619_()) {
            if (held.m_41619_()) return Result.NO_CHANGE;
            if (!TreasureItemPredicate.isTreasure(held)) return Result.INCOMPATIBLE;
            // The new equipment stack is built from held before held is reduced by one, so a held
            // m_41613_ of 3 leaves 2 in the hotbar position.
            snapshot.equipment[equipmentSlot] = held.m_255036_(1);
            held.m_41774_(1);
            if (held.m_41619_()) snapshot.inventory[hotbarSlot] = ItemStack.f_41583_;
            return Result.APPLIED;
        }

        if (held.m_41619_()) {
            snapshot.inventory[hotbarSlot] = source.m_41777_();
            snapshot.equipment[equipmentSlot] = ItemStack.f_41583_;
            return Result.APPLIED;
        }

        if (TreasureItemPredicate.isTreasure(held)) {
            // Only one held treasure goes into the slot. The rest, say 2 of 3, must find room
            // elsewhere, never in the hotbar position itself or the sword-flight position.
            ItemStack remainder = held.m_41777_();
            remainder.m_41774_(1);
            if (!remainder.m_41619_()
                    && !insertAnywhereExcept(snapshot.inventory, remainder,
                    hotbarSlot, swordFlightReservedInventorySlot(data))) {
                return Result.NO_SPACE;
            }
            snapshot.inventory[hotbarSlot] = source.m_41777_();
            snapshot.equipment[equipmentSlot] = held.m_255036_(1);
            return Result.APPLIED;
        }

        // A non-treasure main-hand stack is moved elsewhere in the visible
        // inventory, skipping the hotbar slot and any sword-flight reservation.
        int reservedInventorySlot = swordFlightReservedInventorySlot(data);
        if (!insertAnywhereExcept(snapshot.inventory, held.m_41777_(), hotbarSlot,
                reservedInventorySlot)) {
            return Result.NO_SPACE;
        }
        snapshot.inventory[hotbarSlot] = source.m_41777_();
        snapshot.equipment[equipmentSlot] = ItemStack.f_41583_;
        return Result.APPLIED;
    }

    /**
     * True only while a sword flight is active and its recorded original slot decodes, through
     * SwordFlightHandler, to this equipment index.
     */
    private static boolean isSwordFlightReserved(CultivationData data, int equipmentSlot) {
        return data.isSwordFlightActive()
                && SwordFlightHandler.decodeTreasureSlot(data.getSwordFlightOriginalSlot()) == equipmentSlot;
    }

    /**
     * True when either the equipment slot or the inventory slot holds the
     * source of an active sword flight.
     */
    private static boolean isSwordFlightReservationConflict(CultivationData data,
            int equipmentSlot, int inventorySlot) {
        if (!data.isSwordFlightActive()) return false;
        if (SwordFlightHandler.decodeTreasureSlot(data.getSwordFlightOriginalSlot())
                == equipmentSlot) return true;
        // The same recorded value is also read directly as an inventory index when it lies in 0 to
        // 35.
        int originalInventorySlot = data.getSwordFlightOriginalSlot();
        return originalInventorySlot >= 0 && originalInventorySlot < VISIBLE_INVENTORY_SLOT_COUNT
                && originalInventorySlot == inventorySlot;
    }

    /**
     * Returns -1 when no flight is active or the recorded value is outside the visible inventory;
     * -1 never equals a real index in the insert loops.
     */
    private static int swordFlightReservedInventorySlot(CultivationData data) {
        if (!data.isSwordFlightActive()) return -1;
        int originalInventorySlot = data.getSwordFlightOriginalSlot();
        return originalInventorySlot >= 0 && originalInventorySlot < VISIBLE_INVENTORY_SLOT_COUNT
                ? originalInventorySlot : -1;
    }

    /**
     * Places incoming into one position only. An empty position takes the incoming object itself,
     * so callers pass a fresh copy. An occupied one must pass m_150942_ and stay within m_41741_
     * capped at 64; for example, 60 plus 5 fails under a limit of 64.
     */
    private static boolean insertExact(ItemStack[] inventory, int slot, ItemStack incoming) {
        ItemStack target = inventory[slot];
        if (target.m_41619_()) {
            inventory[slot] = incoming;
            return true;
        }
        int limit = Math.min(target.m_41741_(), 64);
        if (!ItemStack.m_150942_(target, incoming)
                || target.m_41613_() + incoming.m_41613_() > limit) {
            return false;
        }
        target.m_41769_(incoming.m_41613_());
        return true;
    }

    /**
     * Works in two passes: it first tops up matching stacks in index order, then fills empty
     * positions. Example with limit 64: incoming 10 against a matching stack of 60 moves 4, and
     * the other 6 go to a copy placed in the first empty position. Returns false if anything is
     * left, keeping the edits already made in the array.
     */
    private static boolean insertAnywhere(ItemStack[] inventory, ItemStack incoming) {
        int remaining = incoming.m_41613_();
        for (int index = 0; index < inventory.length && remaining > 0; index++) {
            ItemStack target = inventory[index];
            if (target.m_41619_() || !ItemStack.m_150942_(target, incoming)) continue;
            int limit = Math.min(target.m_41741_(), 64);
            // Math.max turns a target already above the limit into a zero move instead of a
            // negative one.
            int moved = Math.min(remaining, Math.max(0, limit - target.m_41613_()));
            if (moved <= 0) continue;
            target.m_41769_(moved);
            remaining -= moved;
        }
        for (int index = 0; index < inventory.length && remaining > 0; index++) {
            if (!inventory[index].m_41619_()) continue;
            ItemStack placed = incoming.m_41777_();
            int moved = Math.min(remaining, Math.min(placed.m_41741_(), 64));
            placed.m_41764_(moved);
            inventory[index] = placed;
            remaining -= moved;
        }
        return remaining == 0;
    }

    /**
     * Same two passes as insertAnywhere, skipping both forbidden indices; passing -1 as either
     * disables it.
     */
    private static boolean insertAnywhereExcept(ItemStack[] inventory, ItemStack incoming,
            int forbiddenSlot, int forbiddenSlot2) {
        int remaining = incoming.m_41613_();
        for (int index = 0; index < inventory.length && remaining > 0; index++) {
            if (index == forbiddenSlot || index == forbiddenSlot2) continue;
            ItemStack target = inventory[index];
            if (target.m_41619_() || !ItemStack.m_150942_(target, incoming)) continue;
            int limit = Math.min(target.m_41741_(), 64);
            int moved = Math.min(remaining, Math.max(0, limit - target.m_41613_()));
            if (moved <= 0) continue;
            target.m_41769_(moved);
            remaining -= moved;
        }
        for (int index = 0; index < inventory.length && remaining > 0; index++) {
            if (index == forbiddenSlot || index == forbiddenSlot2
                    || !inventory[index].m_41619_()) continue;
            ItemStack placed = incoming.m_41777_();
            int moved = Math.min(remaining, Math.min(placed.m_41741_(), 64));
            placed.m_41764_(moved);
            inventory[index] = placed;
            remaining -= moved;
        }
        return remaining == 0;
    }

    private static boolean validInventorySlot(int index) {
        return index >= 0 && index < VISIBLE_INVENTORY_SLOT_COUNT;
    }

    private static boolean validEquipmentSlot(int index) {
        return index >= 0 && index < CultivationData.equipmentSlotCount();
    }

    /**
     * Two empty stacks are equal, and an empty stack never equals a non-empty one. Otherwise both
     * m_41613_ and m_150942_ must agree.
     */
    private static boolean sameStack(ItemStack left, ItemStack right) {
        if (left.m_41619_() || right.m_41619_())
            return left.m_41619_() && right.m_41619_();
        return left.m_41613_() == right.m_41613_() && ItemStack.m_150942_(left, right);
    }

    private static boolean matchesExpected(ItemStack server, ItemStack expected) {
        // Storage bag contents are excluded from the comparison.
        return sameStack(StorageBagItem.withoutContents(server),
                StorageBagItem.withoutContents(expected));
    }

    /**
     * Pairs the captured before arrays with working copies that planners edit. The before arrays
     * are kept as given and serve as the reference for stillMatches.
     */
    private static final class LoadoutSnapshot {
        private final ItemStack[] beforeInventory;
        private final ItemStack[] beforeEquipment;
        private final ItemStack[] inventory;
        private final ItemStack[] equipment;

        /**
         * The working arrays are element copies, so planner edits never reach the before arrays.
         */
        private LoadoutSnapshot(ItemStack[] inventory, ItemStack[] equipment) {
            this.beforeInventory = inventory;
            this.beforeEquipment = equipment;
            this.inventory = copy(inventory);
            this.equipment = copy(equipment);
        }

        /**
         * Copies positions 0 to 35 of the player inventory and every equipment slot.
         */
        private static LoadoutSnapshot capture(Inventory playerInventory, CultivationData data) {
            ItemStack[] inventory = new ItemStack[VISIBLE_INVENTORY_SLOT_COUNT];
            for (int index = 0; index < inventory.length; index++) {
                inventory[index] = playerInventory.m_8020_(index).m_41777_();
            }
            ItemStack[] equipment = new ItemStack[CultivationData.equipmentSlotCount()];
            for (int index = 0; index < equipment.length; index++) {
                equipment[index] = data.getEquipmentSlot(index).m_41777_();
            }
            return new LoadoutSnapshot(inventory, equipment);
        }

        /**
         * Any sameStack difference between a before array and live state makes the caller return
         * STALE_SOURCE.
         */
        private boolean stillMatches(Inventory playerInventory, CultivationData data) {
            for (int index = 0; index < beforeInventory.length; index++) {
                if (!sameStack(beforeInventory[index], playerInventory.m_8020_(index)))
                    return false;
            }
            for (int index = 0; index < beforeEquipment.length; index++) {
                if (!sameStack(beforeEquipment[index], data.getEquipmentSlot(index)))
                    return false;
            }
            return true;
        }

        /**
         * Each inventory position gets its own copy through m_6836_, then m_6596_ is called once
         * before equipment is written.
         */
        private void apply(Inventory playerInventory, CultivationData data) {
            for (int index = 0; index < inventory.length; index++) {
                playerInventory.m_6836_(index, inventory[index].m_41777_());
            }
            playerInventory.m_6596_();
            for (int index = 0; index < equipment.length; index++) {
                data.setEquipmentSlotCopy(index, equipment[index]);
            }
        }

        private static ItemStack[] copy(ItemStack[] source) {
            ItemStack[] result = new ItemStack[source.length];
            for (int index = 0; index < source.length; index++) {
                result[index] = source[index].m_41777_();
            }
            return result;
        }
    }
}
