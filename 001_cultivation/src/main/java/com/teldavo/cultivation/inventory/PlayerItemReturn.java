/*
 * Moves item stacks owed to a server player into their inventory, into the world as a drop, or
 * onto a queue of pending rows kept in the player's persistent data, which later calls retry.
 * returnOwned is the core path: it snapshots the source, picks a destination, and removes the
 * stack from the source through commitRemoval only once that destination is ready, undoing a drop
 * or a staged row if the source refuses. A thread-local marks drops made here, so
 * isSystemReturnToss can tell them apart from ordinary tosses. Pending rows carry an increasing
 * return id taken from a sequence tag, and retries scan them a few at a time from a stored cursor.
 * The remaining public methods read, edit, copy or clear that state, several of them only for
 * GameTests.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.TeldavoCultivationMod;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod's event bus so onPlayerLoggedOut runs on each logout, at the lowest
 * priority.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PlayerItemReturn {

    /**
     * Keys in the player's persistent data: the list of pending rows, the last return id handed
     * out, and the index where the next retry scan starts.
     */
    private static final String TAG_PENDING = "teldavo_cultivation:pending_item_returns";
    private static final String TAG_SEQUENCE = "teldavo_cultivation:pending_item_return_sequence";
    private static final String TAG_RETRY_CURSOR = "teldavo_cultivation:pending_item_return_cursor";
    /**
     * Per-row keys: the id that rollbackPending searches for, and the saved stack compound.
     */
    private static final String TAG_RETURN_ID = "returnId";
    private static final String TAG_STACK = "stack";

    /**
     * Caps how many rows one retry examines, so a long queue costs bounded work per call; the
     * stored cursor carries the scan over to the next call.
     */
    private static final int MAX_ROWS_SCANNED_PER_RETRY = 8;

    /**
     * Holds the UUID of the player whose drop admitPlayerDrop is making on this thread; it is set
     * only while that drop call runs.
     */
    private static final ThreadLocal<UUID> SYSTEM_RETURN_TOSS_PLAYER = new ThreadLocal<>();

    private PlayerItemReturn() {
    }

    /**
     * Where a stack ended up: NOTHING for an empty source, SOURCE_RETAINED when the source still
     * holds it or the inputs were invalid, otherwise the destination it reached.
     */
    public enum Outcome {
        NOTHING,
        INVENTORY,
        WORLD,
        PENDING,
        SOURCE_RETAINED;

        /**
         * Every outcome except SOURCE_RETAINED means the source no longer holds the stack, or
         * never had one.
         */
        public boolean accepted() {
            return this != SOURCE_RETAINED;
        }
    }

    /**
     * Counts from one bounded retry pass; copiedRows is always 0 here.
     */
    public record RetryResult(int scannedRows,
                              int deliveredRows,
                              int remainingRows,
                              int nextCursor,
                              int copiedRows) {
    }

    /**
     * Something that currently holds a stack: returnOwned calls snapshot once to plan with, and
     * calls commitRemoval at most once, after the destination is ready.
     */
    public interface OwnedSource {
        ItemStack snapshot();

        /**
         * Must prove that the current source still equals {@code expected} and then remove
         * exactly that stack. All quantities/components are included in the expectation.
         */
        boolean commitRemoval(ItemStack expected);
    }

    /**
     * Returns the cursor stack of the player's open menu before logout. Removal is committed through
     * the current server menu only if its live cursor still matches the snapshot.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server players have a menu to settle here.
        if (event.getEntity() instanceof ServerPlayer player) {
            settleCurrentMenuBeforeLogout(player);
        }
    }

    /**
     * True only while admitPlayerDrop is dropping a stack for this same player on the current
     * thread.
     */
    public static boolean isSystemReturnToss(Player player) {
        UUID markedPlayer = SYSTEM_RETURN_TOSS_PLAYER.get();
        return player != null && markedPlayer != null && markedPlayer.equals(player.m_20148_());
    }

    private static void settleCurrentMenuBeforeLogout(ServerPlayer player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu == null) {
            return;
        }
        ItemStack carried = menu.m_142621_();
        // The cursor stack is returned with slot -1, so the preferred-slot path always fails and
        // the plan, drop and pending paths decide.
        Outcome outcome = carried.m_41619_() ? Outcome.NOTHING : returnOwned(player, new OwnedSource() {
            @Override
            public ItemStack snapshot() {
                // A copy, so later changes to the cursor cannot alter the expectation.
                return menu.m_142621_().m_41777_();
            }

            @Override
            public boolean commitRemoval(ItemStack expected) {
                ItemStack current = menu.m_142621_();
                // Refuses if the cursor changed in count or contents since the snapshot, leaving
                // it in place.
                if (!PlayerItemReturn.sameStackAndCount(current, expected)) {
                    return false;
                }
                menu.m_142503_(ItemStack.f_41583_);
                return true;
            }
        }, -1);
        // On SOURCE_RETAINED the item stays on the cursor and the menu is left open.
        if (!outcome.accepted()) {
            TeldavoCultivationMod.LOGGER.error(
                    "[{}] Logout cursor settlement retained its source for player {}",
                    "teldavo_cultivation", player.m_36316_().getName());
            return;
        }
        // Closes the menu only if it is still the one just settled and is not the f_36095_ menu.
        if (player.f_36096_ == menu && menu != player.f_36095_) {
            player.m_6915_();
        }
    }

    public static Outcome returnContainerSlot(ServerPlayer player,
                                              Container source,
                                              int sourceSlot,
                                              int preferredInventorySlot) {
        // An invalid container or slot index is reported as SOURCE_RETAINED without touching
        // anything.
        if (source == null || sourceSlot < 0 || sourceSlot >= source.m_6643_()) {
            return Outcome.SOURCE_RETAINED;
        }
        return returnOwned(player, new OwnedSource() {
            @Override
            public ItemStack snapshot() {
                return source.m_8020_(sourceSlot).m_41777_();
            }

            @Override
            public boolean commitRemoval(ItemStack expected) {
                // Re-reads the live slot, so any change since the snapshot blocks removal.
                ItemStack current = source.m_8020_(sourceSlot);
                if (!PlayerItemReturn.sameStackAndCount(current, expected)) {
                    return false;
                }
                source.m_6836_(sourceSlot, ItemStack.f_41583_);
                source.m_6596_();
                return true;
            }
        }, preferredInventorySlot);
    }

    /**
     * Each destination is checked or prepared before the source is removed, so a refused commit
     * never leaves the stack in two places; a drop or staged row made before a refused commit is
     * removed again.
     */
    public static Outcome returnOwned(ServerPlayer player,
                                      OwnedSource source,
                                      int preferredInventorySlot) {
        if (player == null || source == null) {
            return Outcome.SOURCE_RETAINED;
        }
        ItemStack expected = source.snapshot();
        if (expected == null || expected.m_41619_()) {
            return Outcome.NOTHING;
        }

        Inventory inventory = player.m_150109_();
        // The preferred slot must exist in f_35974_, be empty, and take the whole stack under both
        // the item's limit and the inventory's limit.
        if (canUsePreferredSlot(inventory, preferredInventorySlot, expected)) {
            if (!source.commitRemoval(expected)) {
                return Outcome.SOURCE_RETAINED;
            }
            // The slot gets a copy, so the snapshot object is not shared with the inventory.
            inventory.m_6836_(preferredInventorySlot, expected.m_41777_());
            inventory.m_6596_();
            return Outcome.INVENTORY;
        }

        InventoryInsertionPlan plan = InventoryInsertionPlan.simulate(inventory, expected);
        if (plan != null) {
            // A plan is applied only if the inventory still matches the simulation and the source
            // commit succeeds; otherwise nothing is applied and the method returns SOURCE_RETAINED
            // without trying a drop.
            if (plan.stillMatches(inventory) && source.commitRemoval(expected)) {
                plan.apply(inventory);
                return Outcome.INVENTORY;
            }
            return Outcome.SOURCE_RETAINED;
        }

        // The drop happens before removal; if the source then refuses, the dropped entity is
        // discarded so the item is not duplicated.
        ItemEntity dropped = admitPlayerDrop(player, expected);
        if (dropped != null) {
            if (source.commitRemoval(expected)) {
                return Outcome.WORLD;
            }
            dropped.m_146870_();
            return Outcome.SOURCE_RETAINED;
        }

        // Last resort: stage a pending row first, then roll it back by its id if the source
        // refuses.
        long pendingId = stagePending(player, expected);
        if (source.commitRemoval(expected)) {
            return Outcome.PENDING;
        }
        rollbackPending(player, pendingId);
        return Outcome.SOURCE_RETAINED;
    }

    /**
     * Delivery target for stacks that have already been removed from their owning menu/inventory.
     * The caller must not make its own duplicate pending copy after this method returns
     * {@link Outcome#PENDING}.
     */
    public static Outcome deliverOrQueue(ServerPlayer player, ItemStack stack) {
        if (player == null) {
            return Outcome.SOURCE_RETAINED;
        }
        if (stack == null || stack.m_41619_()) {
            return Outcome.NOTHING;
        }
        // There is no source to commit here, so each step only tries the next destination:
        // inventory, then a world drop, then the pending queue.
        if (PlayerItemDelivery.tryInsert(player, stack)) {
            return Outcome.INVENTORY;
        }
        ItemEntity dropped = admitPlayerDrop(player, stack);
        if (dropped != null) {
            return Outcome.WORLD;
        }
        stagePending(player, stack);
        return Outcome.PENDING;
    }

    /**
     * Takes back a stack whose toss was cancelled after it left the inventory: into the inventory,
     * else onto the pending queue; it is never dropped, since dropping would toss it again.
     */
    public static Outcome retainCancelledToss(ServerPlayer player, ItemStack stack) {
        if (player == null) {
            return Outcome.SOURCE_RETAINED;
        }
        if (stack == null || stack.m_41619_()) {
            return Outcome.NOTHING;
        }
        // The insert gets a copy, so the stack staged below is the original, whatever the insert
        // did to its argument.
        if (PlayerItemDelivery.tryInsert(player, stack.m_41777_())) {
            return Outcome.INVENTORY;
        }
        stagePending(player, stack);
        return Outcome.PENDING;
    }

    public static int retryPending(ServerPlayer player) {
        // Runs one bounded pass and reports only how many rows reached the inventory.
        return retryPendingBounded(player).deliveredRows();
    }

    private static RetryResult retryPendingBounded(ServerPlayer player) {
        if (player == null) {
            return new RetryResult(0, 0, 0, 0, 0);
        }
        CompoundTag data = player.getPersistentData();
        ListTag pending = existingPendingList(player);
        if (pending.isEmpty()) {
            data.m_128473_(TAG_RETRY_CURSOR);
            return new RetryResult(0, 0, 0, 0, 0);
        }

        // floorMod keeps a stored cursor inside the list even after the list shrank; for example,
        // a cursor of 11 with 4 rows starts at row 3.
        int cursor = Math.floorMod(data.m_128451_(TAG_RETRY_CURSOR), pending.size());
        int scanned = 0;
        int delivered = 0;
        // A pass stops after 8 scans, or after as many scans as the list had rows if that is
        // fewer; with 3 rows it stops after 3.
        int scanBudget = Math.min(MAX_ROWS_SCANNED_PER_RETRY, pending.size());

        while (scanned < scanBudget && !pending.isEmpty()) {
            // Removals shrink the list, so the cursor can fall off the end and wraps to 0.
            if (cursor >= pending.size()) {
                cursor = 0;
            }
            CompoundTag row = pending.m_128728_(cursor);
            ItemStack stack = ItemStack.m_41712_(row.m_128469_(TAG_STACK));
            scanned++;
            // Rows whose stack reads back empty are removed and still count against the budget.
            if (stack.m_41619_()) {
                // Removal slides the next row into this index, so the cursor is not advanced.
                pending.remove(cursor);
                continue;
            }
            InventoryInsertionPlan plan = InventoryInsertionPlan.simulate(player.m_150109_(), stack);
            // Rows that do not fit stay queued and the cursor moves past them, so a stuck row does
            // not block the rows after it.
            if (plan != null && plan.stillMatches(player.m_150109_())) {
                plan.apply(player.m_150109_());
                pending.remove(cursor);
                delivered++;
                continue;
            }
            cursor = (cursor + 1) % pending.size();
        }

        // An emptied queue loses its list and cursor tags; otherwise the cursor is wrapped again
        // and saved for the next call.
        if (pending.isEmpty()) {
            cursor = 0;
            data.m_128473_(TAG_PENDING);
            data.m_128473_(TAG_RETRY_CURSOR);
        } else {
            cursor = Math.floorMod(cursor, pending.size());
            data.m_128405_(TAG_RETRY_CURSOR, cursor);
        }
        if (delivered > 0) {
            // m_38946_ is called on the open menu only when at least one row was delivered.
            player.f_36096_.m_38946_();
        }
        // remainingRows and nextCursor match the state stored after this pass.
        return new RetryResult(scanned, delivered, pending.size(), cursor, 0);
    }

    public static boolean hasPending(ServerPlayer player, Predicate<ItemStack> predicate) {
        if (player == null || predicate == null) {
            return false;
        }
        ListTag pending = existingPendingList(player);
        for (int index = 0; index < pending.size(); index++) {
            // Every row is decoded; rows that read back empty never match.
            ItemStack stack = ItemStack.m_41712_(pending.m_128728_(index).m_128469_(TAG_STACK));
            if (!stack.m_41619_() && predicate.test(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the mutation to a copy of the first matching pending row's stack and stores it back.
     * A mutation that empties the stack leaves the row unchanged.
     */
    public static boolean mutateFirstPending(ServerPlayer player,
                                             Predicate<ItemStack> predicate,
                                             Consumer<ItemStack> mutation) {
        if (player == null || predicate == null || mutation == null) {
            return false;
        }
        ListTag pending = existingPendingList(player);
        for (int index = 0; index < pending.size(); index++) {
            CompoundTag row = pending.m_128728_(index);
            ItemStack stack = ItemStack.m_41712_(row.m_128469_(TAG_STACK));
            if (stack.m_41619_() || !predicate.test(stack)) {
                continue;
            }
            ItemStack updated = stack.m_41777_();
            mutation.accept(updated);
            if (updated.m_41619_()) {
                return false;
            }
            // Overwrites only the stack in the existing row, so the row keeps its return id and
            // its place in the queue.
            row.m_128365_(TAG_STACK, updated.m_41739_(new CompoundTag()));
            return true;
        }
        return false;
    }

    /** Copies the pending-return state from the original player's persistent data to the clone's. */
    public static void copyPending(Player original, Player clone) {
        if (original == null || clone == null) {
            return;
        }
        CompoundTag oldData = original.getPersistentData();
        CompoundTag newData = clone.getPersistentData();
        // Tag type ids: 9 = list, 10 = compound, 4 = long, 3 = int.
        if (oldData.m_128425_(TAG_PENDING, 9)) {
            newData.m_128365_(TAG_PENDING, oldData.m_128437_(TAG_PENDING, 10).m_6426_());
        } else {
            newData.m_128473_(TAG_PENDING);
        }
        if (oldData.m_128425_(TAG_SEQUENCE, 4)) {
            newData.m_128356_(TAG_SEQUENCE, oldData.m_128454_(TAG_SEQUENCE));
        } else {
            newData.m_128473_(TAG_SEQUENCE);
        }
        if (oldData.m_128425_(TAG_RETRY_CURSOR, 3)) {
            newData.m_128405_(TAG_RETRY_CURSOR, oldData.m_128451_(TAG_RETRY_CURSOR));
        } else {
            newData.m_128473_(TAG_RETRY_CURSOR);
        }
    }

    /** Read-only instrumentation for GameTests; the durable storage is not vended. */
    public static int pendingItemCountForGameTest(ServerPlayer player, Predicate<ItemStack> predicate) {
        if (player == null || predicate == null) {
            return 0;
        }
        int count = 0;
        ListTag pending = existingPendingList(player);
        for (int index = 0; index < pending.size(); index++) {
            ItemStack stack = ItemStack.m_41712_(pending.m_128728_(index).m_128469_(TAG_STACK));
            if (!stack.m_41619_() && predicate.test(stack)) {
                // Sums item counts, not rows: rows holding 16 and 5 matching items give 21.
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * A new life starts with nothing owed: the items still pending from the old life are dropped
     * (the return-id sequence goes on, so ids stay unique).
     */
    public static void clearForNewLife(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128473_(TAG_PENDING);
        // The cursor goes with the list, since it indexes into it.
        player.getPersistentData().m_128473_(TAG_RETRY_CURSOR);
    }

    /** Test-only isolation. Production code must never use this shortcut. */
    public static void clearPendingForGameTest(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128473_(TAG_PENDING);
        // Unlike clearForNewLife, this also removes the id sequence.
        player.getPersistentData().m_128473_(TAG_SEQUENCE);
        player.getPersistentData().m_128473_(TAG_RETRY_CURSOR);
    }

    public static RetryResult retryPendingForGameTest(ServerPlayer player) {
        return retryPendingBounded(player);
    }

    public static int pendingRowCountForGameTest(ServerPlayer player) {
        return player == null ? 0 : existingPendingList(player).size();
    }

    public static int maxRowsScannedPerRetryForGameTest() {
        return MAX_ROWS_SCANNED_PER_RETRY;
    }

    /** Test-only identity of the pending list storage. */
    public static int pendingStorageIdentityForGameTest(ServerPlayer player) {
        // identityHashCode of the list object lets a test see whether the same list instance is
        // returned across calls.
        return player == null ? 0 : System.identityHashCode(existingPendingList(player));
    }

    /** Test-only: appends one pending row per non-empty stack. */
    public static void addPendingRowsForGameTest(ServerPlayer player, List<ItemStack> stacks) {
        if (player == null || stacks == null || stacks.isEmpty()) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // Ids continue from the stored sequence, clamped at 0, and the final value is written back
        // once after the loop.
        long sequence = Math.max(0L, data.m_128454_(TAG_SEQUENCE));
        ListTag pending = mutablePendingList(player);
        for (ItemStack stack : stacks) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            CompoundTag row = new CompoundTag();
            row.m_128356_(TAG_RETURN_ID, ++sequence);
            row.m_128365_(TAG_STACK, stack.m_41777_().m_41739_(new CompoundTag()));
            pending.add(row);
        }
        data.m_128356_(TAG_SEQUENCE, sequence);
    }

    /**
     * Bounds are checked against f_35974_; the count must fit both limits, so 20 items of an item
     * whose limit is 16 fail.
     */
    private static boolean canUsePreferredSlot(Inventory inventory, int slot, ItemStack stack) {
        return slot >= 0 && slot < inventory.f_35974_.size()
                && inventory.m_8020_(slot).m_41619_()
                && stack.m_41613_() <= Math.min(stack.m_41741_(), inventory.m_6893_());
    }

    private static ItemEntity admitPlayerDrop(ServerPlayer player, ItemStack stack) {
        // The previous marker is saved and restored in finally, so a nested drop on the same
        // thread keeps the outer mark and an exception cannot leave this player marked.
        UUID previous = SYSTEM_RETURN_TOSS_PLAYER.get();
        SYSTEM_RETURN_TOSS_PLAYER.set(player.m_20148_());
        ItemEntity dropped;
        try {
            // Drops a copy, so the caller's stack stays unchanged as the expectation for
            // commitRemoval.
            dropped = player.m_36176_(stack.m_41777_(), false);
        } finally {
            if (previous == null) {
                SYSTEM_RETURN_TOSS_PLAYER.remove();
            } else {
                SYSTEM_RETURN_TOSS_PLAYER.set(previous);
            }
        }
        // A drop counts only if the entity exists, is not removed, and the level's lookup by its
        // UUID returns this same entity; otherwise any live leftover is discarded and null sends
        // the caller on to the next destination.
        if (dropped != null && !dropped.m_213877_()
                && player.m_284548_().m_8791_(dropped.m_20148_()) == dropped) {
            return dropped;
        }
        if (dropped != null && !dropped.m_213877_()) {
            dropped.m_146870_();
        }
        return null;
    }

    private static long stagePending(ServerPlayer player, ItemStack stack) {
        CompoundTag data = player.getPersistentData();
        // Ids start at 1 and rise by one per staged row; a stored sequence of 41 yields id 42,
        // which is written back before the row is added.
        long id = Math.max(1L, data.m_128454_(TAG_SEQUENCE) + 1L);
        data.m_128356_(TAG_SEQUENCE, id);
        ListTag pending = mutablePendingList(player);
        CompoundTag row = new CompoundTag();
        row.m_128356_(TAG_RETURN_ID, id);
        // The row stores a copy, so later changes to the caller's stack do not reach the queue.
        row.m_128365_(TAG_STACK, stack.m_41777_().m_41739_(new CompoundTag()));
        pending.add(row);
        return id;
    }

    private static void rollbackPending(ServerPlayer player, long id) {
        ListTag pending = existingPendingList(player);
        // Searches from the end, where the row being undone was just appended, and removes only
        // the first match.
        for (int index = pending.size() - 1; index >= 0; index--) {
            if (pending.m_128728_(index).m_128454_(TAG_RETURN_ID) == id) {
                pending.remove(index);
                // An emptied list drops its tags, as in retryPendingBounded.
                if (pending.isEmpty()) {
                    player.getPersistentData().m_128473_(TAG_PENDING);
                    player.getPersistentData().m_128473_(TAG_RETRY_CURSOR);
                }
                return;
            }
        }
    }

    private static ListTag existingPendingList(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // A missing list yields a new empty list that is not stored, so reads on a player with no
        // queue add no tag; mutablePendingList is used where rows are appended.
        return data.m_128425_(TAG_PENDING, 9)
                ? data.m_128437_(TAG_PENDING, 10)
                : new ListTag();
    }

    private static ListTag mutablePendingList(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.m_128425_(TAG_PENDING, 9)) {
            return data.m_128437_(TAG_PENDING, 10);
        }
        ListTag pending = new ListTag();
        data.m_128365_(TAG_PENDING, pending);
        return pending;
    }

    private static boolean sameStackAndCount(ItemStack left, ItemStack right) {
        // The count is compared alongside m_150942_, so a source whose count changed since the
        // snapshot fails the commit.
        return left != null && right != null
                && left.m_41613_() == right.m_41613_()
                && ItemStack.m_150942_(left, right);
    }

}
