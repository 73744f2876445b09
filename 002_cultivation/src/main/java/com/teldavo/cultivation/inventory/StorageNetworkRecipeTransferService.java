/*
 * Moves a crafting recipe's ingredients into a menu's 3x3 grid on the server, drawing from the
 * current grid, then the player's first 36 inventory slots, then a storage network of item
 * handlers. snapshot sums the network into one entry per item and tag. transfer checks the menu,
 * player and recipe, asks StorageNetworkRecipeTransferPlanner for a plan, and lays it out with
 * placeRecipe. It then works out what each source must give using copies, so nothing real changes
 * until network extraction. Every network removal is measured from the slot itself and recorded,
 * so any later failure can put the items back in reverse order.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.StorageNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.common.crafting.IShapedRecipe;
import net.minecraftforge.items.IItemHandler;

/** Server-authoritative recipe-plan execution with rollback after any observed mutation. */
public final class StorageNetworkRecipeTransferService {
    /**
     * Per-handler slot limit; a handler reporting more makes snapshots incomplete and makes
     * extraction fail before it touches any slot.
     */
    public static final int MAX_HANDLER_SLOTS = 4096;
    /**
     * Limit on the running slot total across all handlers, checked before each handler's slots are
     * added.
     */
    public static final int MAX_TOTAL_HANDLER_SLOTS = 65536;
    /**
     * Cap on distinct item and tag keys in one snapshot; a new key beyond it ends the scan as
     * incomplete.
     */
    public static final int MAX_SNAPSHOT_ENTRIES = 32768;

    private StorageNetworkRecipeTransferService() {
    }

    /**
     * STALE_SOURCE is returned when no network removal was recorded. ROLLED_BACK means removals or
     * menu changes happened and a reversal was attempted.
     */
    public enum Status {
        SUCCESS, RATE_LIMITED, NOT_LINKED, INVALID_RECIPE, MISSING_INGREDIENTS, NO_SPACE, STALE_SOURCE, ROLLED_BACK
    }

    /**
     * sets carries the planner's set count on success and 0 for every other status.
     */
    public record Result(Status status, int sets) {
        public boolean success() { return status == Status.SUCCESS; }
    }

    /** Whether every inspected handler and slot exactly matched the aggregate. */
    public record Snapshot(List<StorageNetwork.Entry> entries, boolean complete) {
        /**
         * List.copyOf keeps the caller from changing the entries later and rejects null elements.
         */
        public Snapshot {
            entries = List.copyOf(entries);
        }
    }

    /**
     * Returns the entries gathered so far, marked incomplete, as soon as it hits a null handler, a
     * slot count out of range, a null stack or the key cap. An exception anywhere returns an empty
     * incomplete snapshot instead.
     */
    public static Snapshot snapshot(List<IItemHandler> handlers) {
        if (handlers == null) return new Snapshot(List.of(), false);
        Map<StackKey, MutableAggregate> aggregates = new LinkedHashMap<>();
        int inspectedSlots = 0;
        try {
        for (IItemHandler handler : handlers) {
            if (handler == null) return snapshotFromAggregates(aggregates, false);
            int slots = handler.getSlots();
            if (slots < 0 || slots > MAX_HANDLER_SLOTS
                    || inspectedSlots + slots > MAX_TOTAL_HANDLER_SLOTS)
                return snapshotFromAggregates(aggregates, false);
            inspectedSlots += slots;
            for (int slot = 0; slot < slots; slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack == null) return snapshotFromAggregates(aggregates, false);
                if (stack.m_41619_()) continue;
                StackKey key = StackKey.of(stack);
                MutableAggregate aggregate = aggregates.get(key);
                if (aggregate == null) {
                    if (aggregates.size() >= MAX_SNAPSHOT_ENTRIES)
                        return snapshotFromAggregates(aggregates, false);
                    aggregate = new MutableAggregate(stack.m_255036_(1));
                    aggregates.put(key, aggregate);
                }
                // Totals saturate instead of overflowing; a key already at 2,147,483,000 plus a
                // slot of 1,000 stays at 2,147,483,647. Negative slot counts add nothing.
                aggregate.total = Math.min((long) Integer.MAX_VALUE,
                        aggregate.total + Math.max(0L, stack.m_41613_()));
            }
        }
        // Only a full pass over every handler and slot yields complete = true.
        return snapshotFromAggregates(aggregates, true);
        } catch (RuntimeException | LinkageError ex) {
            return incompleteSnapshot();
        }
    }

    public static Result transfer(StorageNetworkMenu menu, ServerPlayer player,
                                  ResourceLocation recipeId, boolean maxTransfer) {
        // The menu must be the player's open container (player.f_36096_) and crafting must be
        // enabled, or nothing is read at all.
        if (menu == null || player == null || recipeId == null
                || player.f_36096_ != menu || !menu.isCraftingEnabled() || !menu.m_6875_(player))
            return new Result(Status.NOT_LINKED, 0);
        StorageNetworkMenu.ServerStorageAccess access;
        try {
            access = menu.serverStorageAccessForRecipeTransfer();
        } catch (RuntimeException | LinkageError ex) {
            return new Result(Status.STALE_SOURCE, 0);
        }
        if (access == null) return new Result(Status.NOT_LINKED, 0);
        List<IItemHandler> handlers = access.handlers();
        // Recipe lookup needs the server level's recipe manager, so a player not in a ServerLevel
        // counts as unlinked.
        if (!(player.m_9236_() instanceof ServerLevel level)) return new Result(Status.NOT_LINKED, 0);
        Recipe<?> rawRecipe = level.m_7465_().m_44043_(recipeId).orElse(null);
        // Rejects anything other than a CraftingRecipe, recipes where m_5598_ holds, recipes with
        // an empty ingredient list, recipes failing m_8004_(3, 3), and recipes whose every
        // ingredient satisfies m_43947_.
        if (!(rawRecipe instanceof CraftingRecipe recipe) || recipe.m_5598_()
                || recipe.m_7527_().isEmpty() || !recipe.m_8004_(3, 3)
                || recipe.m_7527_().stream().allMatch(Ingredient::m_43947_))
            return new Result(Status.INVALID_RECIPE, 0);
        Snapshot network = snapshot(handlers);
        // An incomplete snapshot could undercount the network, so the transfer stops here before
        // any state changes.
        if (!network.complete()) return new Result(Status.STALE_SOURCE, 0);

        List<ItemStack> originalGrid = menu.copyCraftingGrid();
        List<ItemStack> originalPlayer = copyPlayerInventory(player);
        List<StorageNetworkRecipeTransferPlanner.Supply> supplies = new ArrayList<>();
        // Supplies are listed grid first, then player, then network entries, and the planner sees
        // all three as one pool.
        addStacksAsSupplies(supplies, originalGrid);
        addStacksAsSupplies(supplies, originalPlayer);
        for (StorageNetwork.Entry entry : network.entries())
            supplies.add(new StorageNetworkRecipeTransferPlanner.Supply(entry.sample(), entry.total()));
        StorageNetworkRecipeTransferPlanner.Plan plan =
                StorageNetworkRecipeTransferPlanner.preview(recipe, supplies, maxTransfer);
        if (!plan.success()) return new Result(Status.MISSING_INGREDIENTS, 0);
        List<ItemStack> desiredGrid = placeRecipe(recipe, plan);
        // A null grid means the plan could not be laid out. The match test runs on a throwaway
        // container, so the menu is untouched either way.
        if (desiredGrid == null || !matches(recipe, desiredGrid, menu, level))
            return new Result(Status.INVALID_RECIPE, 0);

        // Working copies are changed instead of the originals, which stay intact for restoring the
        // menu after a failure.
        List<ItemStack> workingGrid = copyStacks(originalGrid);
        List<ItemStack> workingPlayer = copyStacks(originalPlayer);
        List<StorageNetworkRecipeTransferPlanner.Supply> requirements = requirements(desiredGrid);
        List<StorageNetworkRecipeTransferPlanner.Supply> networkRequirements = new ArrayList<>();
        // Each merged requirement is taken from the grid copy first, then the player copy, and
        // only the rest from the network. For example, 4 needed with 1 in the grid and 2 in the
        // player copy leaves 1 for the network.
        for (StorageNetworkRecipeTransferPlanner.Supply requirement : requirements) {
            int remaining = removeExact(workingGrid, requirement.sample(), requirement.count());
            remaining = removeExact(workingPlayer, requirement.sample(), remaining);
            if (remaining > 0) networkRequirements.add(
                    new StorageNetworkRecipeTransferPlanner.Supply(requirement.sample(), remaining));
        }
        // Whatever is still in the grid copy must fit into the player copy, otherwise NO_SPACE is
        // returned before any real storage changes.
        for (int index = 0; index < workingGrid.size(); index++) {
            ItemStack leftover = workingGrid.get(index);
            if (leftover.m_41619_()) continue;
            ItemStack remaining = insertIntoInventoryCopy(workingPlayer, leftover);
            if (!remaining.m_41619_()) return new Result(Status.NO_SPACE, 0);
            workingGrid.set(index, ItemStack.f_41583_);
        }

        // Extraction is the first real mutation, so every failure from here on must roll the
        // network back.
        ExtractionTransaction extraction = extractNetwork(handlers, networkRequirements);
        if (!extraction.success) {
            rollbackNetwork(extraction.extracted, handlers, player);
            return new Result(extraction.extracted.isEmpty()
                    ? Status.STALE_SOURCE : Status.ROLLED_BACK, 0);
        }
        try {
            // The menu gets the player copy and the desired grid, then the recipe is checked again
            // against the menu's real grid.
            menu.applyRecipeTransferState(workingPlayer, desiredGrid);
            if (!recipe.m_5818_(menu.craftingGridForRecipeTransfer(), level)) {
                // Restores the menu to its saved state before returning the network items, so the
                // player's slots hold their prior contents.
                menu.applyRecipeTransferState(originalPlayer, originalGrid);
                rollbackNetwork(extraction.extracted, handlers, player);
                return new Result(Status.ROLLED_BACK, 0);
            }
            menu.refreshAfterRecipeTransfer();
        } catch (RuntimeException | LinkageError ex) {
            // A failed restore is ignored so that the network rollback below still runs.
            try { menu.applyRecipeTransferState(originalPlayer, originalGrid); }
            catch (RuntimeException | LinkageError ignored) {}
            rollbackNetwork(extraction.extracted, handlers, player);
            return new Result(Status.ROLLED_BACK, 0);
        }
        // The reported count is the sum of recorded removals, not the plan's request.
        menu.reportSuccessfulNetworkWithdrawal(access.treasurySectId(),
                extraction.extractedItemCount());
        return new Result(Status.SUCCESS, plan.sets());
    }

    /** Extracts the requirements, immediately rolls them back and reports whether extraction succeeded. */
    public static boolean probeExtractionRollback(List<IItemHandler> handlers,
                                                  List<StorageNetworkRecipeTransferPlanner.Supply> requirements,
                                                  ServerPlayer player) {
        // Merging first makes duplicate requirements for one stack one request, so extraction sees
        // the true total per key.
        ExtractionTransaction extraction = extractNetwork(handlers,
                StorageNetworkRecipeTransferPlanner.mergeSupplies(requirements));
        rollbackNetwork(extraction.extracted, handlers, player);
        return extraction.success;
    }

    /**
     * Counts are cast to int with the same Integer.MAX_VALUE ceiling used while summing.
     */
    private static List<StorageNetwork.Entry> toEntries(Map<StackKey, MutableAggregate> aggregates) {
        List<StorageNetwork.Entry> entries = new ArrayList<>(aggregates.size());
        for (MutableAggregate aggregate : aggregates.values())
            entries.add(new StorageNetwork.Entry(aggregate.sample.m_255036_(1),
                    (int) Math.min((long) Integer.MAX_VALUE, aggregate.total)));
        // Sorting by the item's registry key string, then the tag string ("" when there is none),
        // gives the same order whatever order the handlers are in.
        entries.sort(Comparator.comparing((StorageNetwork.Entry entry) ->
                        BuiltInRegistries.f_257033_.m_7981_(
                                entry.sample().m_41720_()).toString())
                .thenComparing(entry -> entry.sample().m_41783_() == null
                        ? "" : entry.sample().m_41783_().toString()));
        return List.copyOf(entries);
    }

    /**
     * An exception while building entries drops even the partial results and yields an empty
     * incomplete snapshot.
     */
    private static Snapshot snapshotFromAggregates(Map<StackKey, MutableAggregate> aggregates,
                                                   boolean complete) {
        try {
            return new Snapshot(toEntries(aggregates), complete);
        } catch (RuntimeException | LinkageError ex) {
            return incompleteSnapshot();
        }
    }

    private static Snapshot incompleteSnapshot() {
        return new Snapshot(List.of(), false);
    }

    /** Shaped recipes are placed relative to their bounding box; otherwise request order is canonical. */
    private static List<ItemStack> placeRecipe(CraftingRecipe recipe,
                                               StorageNetworkRecipeTransferPlanner.Plan plan) {
        // The grid starts as nine ItemStack.f_41583_ cells, indexed row * 3 + column.
        List<ItemStack> grid = new ArrayList<>();
        for (int index = 0; index < 9; index++) grid.add(ItemStack.f_41583_);
        List<ItemStack> selected = plan.selectedStacksByIngredient();
        if (recipe instanceof IShapedRecipe<?> shaped) {
            int width = shaped.getRecipeWidth(), height = shaped.getRecipeHeight();
            if (width <= 0 || height <= 0 || width > 3 || height > 3
                    || selected.size() < width * height) return null;
            // Width 1 or height 1 shapes are offset by one cell. A width 2, height 1 recipe gets
            // left 0 and top 1, so its ingredients go to cells 3 and 4. A width 1, height 3 recipe
            // goes to cells 1, 4 and 7.
            int left = width == 1 ? 1 : 0, top = height == 1 ? 1 : 0;
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    // Selected stacks are read in row-major order, so the list must hold at least
                    // width * height entries, which is checked above.
                    int ingredientIndex = row * width + column;
                    ItemStack stack = selected.get(ingredientIndex);
                    if (!stack.m_41619_())
                        grid.set((top + row) * 3 + left + column, stack.m_41777_());
                }
            }
        } else {
            int gridIndex = 0;
            // Non-shaped recipes fill cells 0 upward in selection order, skipping stacks where
            // m_41619_ holds. More than nine such stacks returns null.
            for (ItemStack stack : selected) {
                if (stack.m_41619_()) continue;
                if (gridIndex >= grid.size()) return null;
                grid.set(gridIndex++, stack.m_41777_());
            }
        }
        return grid;
    }

    private static boolean matches(CraftingRecipe recipe, List<ItemStack> grid,
                                   StorageNetworkMenu menu, ServerLevel level) {
        // A temporary 3x3 container gets copies of the grid, so testing the recipe cannot change
        // the planned stacks; a throwing recipe counts as no match.
        TransientCraftingContainer preview = new TransientCraftingContainer(menu, 3, 3);
        for (int index = 0; index < grid.size(); index++)
            preview.m_6836_(index, grid.get(index).m_41777_());
        try { return recipe.m_5818_(preview, level); }
        catch (RuntimeException | LinkageError ex) { return false; }
    }

    /**
     * Slot counts are read and checked once up front. The same counts bound the scan, so handlers
     * reporting different sizes later do not move the loop past them.
     */
    private static ExtractionTransaction extractNetwork(List<IItemHandler> handlers,
            List<StorageNetworkRecipeTransferPlanner.Supply> requirements) {
        List<ExtractedStack> extracted = new ArrayList<>();
        try {
            int totalSlots = 0;
            List<HandlerSlots> boundedHandlers = new ArrayList<>(handlers.size());
            for (IItemHandler handler : handlers) {
                if (handler == null) return new ExtractionTransaction(false, extracted);
                int slots = handler.getSlots();
                if (slots < 0 || slots > MAX_HANDLER_SLOTS
                        || totalSlots + slots > MAX_TOTAL_HANDLER_SLOTS)
                    return new ExtractionTransaction(false, extracted);
                totalSlots += slots;
                boundedHandlers.add(new HandlerSlots(handler, slots));
            }
            for (StorageNetworkRecipeTransferPlanner.Supply requirement : requirements) {
                int remaining = requirement.count();
                for (HandlerSlots bounded : boundedHandlers) {
                    IItemHandler handler = bounded.handler;
                    int slots = bounded.slots;
                    for (int slot = 0; slot < slots && remaining > 0; slot++) {
                        ItemStack present = handler.getStackInSlot(slot);
                        // Only slots whose stack passes ItemStack.m_150942_ against the
                        // requirement sample are considered.
                        if (present.m_41619_() || !ItemStack.m_150942_(present, requirement.sample()))
                            continue;
                        ItemStack before = present.m_41777_(), simulated;
                        try { simulated = handler.extractItem(slot, remaining, true); }
                        catch (RuntimeException | LinkageError ex) {
                            recordObservedRemoval(handler, slot, before, extracted);
                            return new ExtractionTransaction(false, extracted);
                        }
                        // A simulated extraction should leave the slot unchanged. Any observed
                        // change fails the transaction, and a positive removal is recorded first
                        // so it can be rolled back.
                        ItemStack afterSimulation = handler.getStackInSlot(slot);
                        int simulationRemoval = exactRemovedCount(before, afterSimulation);
                        if (simulationRemoval != 0) {
                            if (simulationRemoval > 0) extracted.add(new ExtractedStack(handler, slot,
                                    before.m_255036_(simulationRemoval)));
                            return new ExtractionTransaction(false, extracted);
                        }
                        if (simulated.m_41619_() || !ItemStack.m_150942_(simulated, requirement.sample()))
                            continue;
                        // Bound the authoritative request to both the plan and the simulation.
                        int requested = Math.min(remaining, simulated.m_41613_());
                        ItemStack taken;
                        try { taken = handler.extractItem(slot, requested, false); }
                        catch (RuntimeException | LinkageError ex) {
                            recordObservedRemoval(handler, slot, before, extracted);
                            return new ExtractionTransaction(false, extracted);
                        }
                        // The removal is recorded from the slot's observed contents before any
                        // check, so even a failing extraction is rolled back.
                        ItemStack after = handler.getStackInSlot(slot);
                        int removed = exactRemovedCount(before, after);
                        if (removed > 0) extracted.add(new ExtractedStack(handler, slot,
                                before.m_255036_(removed)));
                        // Fails if nothing came back, nothing was removed, more was removed than
                        // requested, the returned stack differs from the sample, or its count
                        // differs from the observed removal. For example, 10 requested from 64
                        // leaving 54 with 10 returned passes.
                        if (taken == null || taken.m_41619_() || removed <= 0 || removed > requested
                                || !ItemStack.m_150942_(taken, requirement.sample())
                                || taken.m_41613_() != removed) return new ExtractionTransaction(false, extracted);
                        remaining -= removed;
                    }
                    if (remaining <= 0) break;
                }
                // A requirement still short after every handler ends the transaction; earlier
                // removals stay recorded for rollback.
                if (remaining > 0) return new ExtractionTransaction(false, extracted);
            }
            return new ExtractionTransaction(true, extracted);
        } catch (RuntimeException | LinkageError ex) { return new ExtractionTransaction(false, extracted); }
    }

    /**
     * Called after an extraction threw: it re-reads the slot and records any removal it can
     * measure.
     */
    private static void recordObservedRemoval(IItemHandler handler, int slot, ItemStack before,
                                              List<ExtractedStack> extracted) {
        try {
            int removed = exactRemovedCount(before, handler.getStackInSlot(slot));
            if (removed > 0) extracted.add(new ExtractedStack(handler, slot, before.m_255036_(removed)));
        } catch (RuntimeException | LinkageError ignored) {
            // An inspection failure cannot be repaired; only the known removals are rolled back.
        }
    }

    /**
     * Returns -1 for a null or different stack, or one that grew. If the slot's stack now
     * satisfies m_41619_, the whole before count is treated as removed. Otherwise it returns the
     * difference, e.g. 64 to 54 gives 10.
     */
    private static int exactRemovedCount(ItemStack before, ItemStack after) {
        if (after == null) return -1;
        if (after.m_41619_()) return before.m_41613_();
        if (!ItemStack.m_150942_(before, after) || after.m_41613_() > before.m_41613_()) return -1;
        return before.m_41613_() - after.m_41613_();
    }

    /**
     * Stacks go back to their own slots in reverse order of removal. Anything that does not fit is
     * spread across all handlers, and what still remains is passed to player.m_36176_ with false.
     */
    private static void rollbackNetwork(List<ExtractedStack> extracted,
                                        List<IItemHandler> handlers, ServerPlayer player) {
        List<ItemStack> unresolved = new ArrayList<>();
        for (int index = extracted.size() - 1; index >= 0; index--) {
            ExtractedStack extraction = extracted.get(index);
            ItemStack remaining = observedInsert(extraction.handler, extraction.slot, extraction.stack);
            if (!remaining.m_41619_()) unresolved.add(remaining.m_41777_());
        }
        for (ItemStack stack : unresolved) {
            ItemStack remaining = rollbackInsertAcross(handlers, stack);
            if (!remaining.m_41619_()) player.m_36176_(remaining, false);
        }
    }

    /**
     * The result is measured from the slot, not taken from insertItem's return value. If the slot
     * cannot be read before or after, the whole stack is reported as still remaining.
     */
    private static ItemStack observedInsert(IItemHandler handler, int slot, ItemStack source) {
        ItemStack remaining = source.m_41777_();
        ItemStack before;
        try { before = handler.getStackInSlot(slot).m_41777_(); }
        catch (RuntimeException | LinkageError ex) { return remaining; }
        try { handler.insertItem(slot, remaining, false); }
        catch (RuntimeException | LinkageError ex) { /* Its observable effect is reconciled below. */ }
        ItemStack after;
        try { after = handler.getStackInSlot(slot); }
        catch (RuntimeException | LinkageError ex) { return remaining; }
        // With 10 to return into a slot going from 54 to 64, 10 are counted as added and nothing
        // remains. The count is capped at what was being inserted.
        int added = exactAddedCount(before, after, source);
        if (added <= 0) return remaining;
        remaining.m_41774_(Math.min(remaining.m_41613_(), added));
        return remaining;
    }

    /**
     * A slot that held a different stack, or that changes into one, counts as 0 added. A null slot
     * gives -1, which the caller treats as nothing added.
     */
    private static int exactAddedCount(ItemStack before, ItemStack after, ItemStack sample) {
        if (after == null) return -1;
        int beforeCount;
        if (before.m_41619_()) {
            beforeCount = 0;
        } else if (!ItemStack.m_150942_(before, sample)) {
            return 0;
        } else {
            beforeCount = before.m_41613_();
        }
        if (after.m_41619_() || !ItemStack.m_150942_(after, sample)
                || after.m_41613_() < beforeCount) return 0;
        return after.m_41613_() - beforeCount;
    }

    /**
     * Tries every slot of each handler in order. Handlers whose slot count throws are skipped; an
     * out-of-range count stops the whole spread.
     */
    private static ItemStack rollbackInsertAcross(List<IItemHandler> handlers, ItemStack source) {
        ItemStack remaining = source.m_41777_();
        int totalSlots = 0;
        for (IItemHandler handler : handlers) {
            if (remaining.m_41619_()) break;
            int slots;
            try { slots = handler.getSlots(); }
            catch (RuntimeException | LinkageError ex) { continue; }
            if (slots < 0 || slots > MAX_HANDLER_SLOTS
                    || totalSlots + slots > MAX_TOTAL_HANDLER_SLOTS) break;
            totalSlots += slots;
            for (int slot = 0; slot < slots && !remaining.m_41619_(); slot++)
                remaining = observedInsert(handler, slot, remaining);
        }
        return remaining;
    }

    /**
     * Turns the desired grid into one merged supply per stack kind, the same form the network
     * extraction expects.
     */
    private static List<StorageNetworkRecipeTransferPlanner.Supply> requirements(List<ItemStack> stacks) {
        List<StorageNetworkRecipeTransferPlanner.Supply> supplies = new ArrayList<>();
        addStacksAsSupplies(supplies, stacks);
        return StorageNetworkRecipeTransferPlanner.mergeSupplies(supplies);
    }

    private static void addStacksAsSupplies(List<StorageNetworkRecipeTransferPlanner.Supply> target,
                                            List<ItemStack> stacks) {
        for (ItemStack stack : stacks)
            if (!stack.m_41619_()) target.add(new StorageNetworkRecipeTransferPlanner.Supply(
                    stack, stack.m_41613_()));
    }

    /**
     * Stacks are copied before being reduced, so the caller's stacks are never changed; emptied
     * cells become ItemStack.f_41583_. Returns the amount still missing, 0 when fully met.
     */
    private static int removeExact(List<ItemStack> stacks, ItemStack sample, int amount) {
        int remaining = amount;
        for (int index = 0; index < stacks.size() && remaining > 0; index++) {
            ItemStack stack = stacks.get(index);
            if (stack.m_41619_() || !ItemStack.m_150942_(stack, sample)) continue;
            int removed = Math.min(remaining, stack.m_41613_());
            ItemStack updated = stack.m_41777_();
            updated.m_41774_(removed);
            stacks.set(index, updated.m_41619_() ? ItemStack.f_41583_ : updated);
            remaining -= removed;
        }
        return remaining;
    }

    /**
     * First tops up matching stacks to at most 64 (or their m_41741_ limit), then fills cells
     * where m_41619_ holds. For example, 20 items with a matching stack of 60 place 4 there and 16
     * in the first free cell. Returns what did not fit.
     */
    private static ItemStack insertIntoInventoryCopy(List<ItemStack> inventory, ItemStack source) {
        ItemStack remaining = source.m_41777_();
        for (int index = 0; index < inventory.size() && !remaining.m_41619_(); index++) {
            ItemStack existing = inventory.get(index);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, remaining)) continue;
            int space = Math.min(existing.m_41741_(), 64) - existing.m_41613_();
            if (space <= 0) continue;
            int moved = Math.min(space, remaining.m_41613_());
            ItemStack updated = existing.m_41777_(); updated.m_41769_(moved);
            inventory.set(index, updated); remaining.m_41774_(moved);
        }
        for (int index = 0; index < inventory.size() && !remaining.m_41619_(); index++) {
            if (!inventory.get(index).m_41619_()) continue;
            int moved = Math.min(Math.min(remaining.m_41741_(), 64), remaining.m_41613_());
            inventory.set(index, remaining.m_255036_(moved));
            remaining.m_41774_(moved);
        }
        return remaining;
    }

    /**
     * Copies inventory indices 0 to 35 from player.m_150109_, so later edits never reach the live
     * inventory.
     */
    private static List<ItemStack> copyPlayerInventory(ServerPlayer player) {
        List<ItemStack> result = new ArrayList<>(36);
        for (int index = 0; index < 36; index++)
            result.add(player.m_150109_().m_8020_(index).m_41777_());
        return result;
    }

    private static List<ItemStack> copyStacks(List<ItemStack> source) {
        return source.stream().map(ItemStack::m_41777_)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Record equality on item and tag makes stacks differing only in count share one aggregate; a
     * missing tag is stored as null.
     */
    private record StackKey(Item item, CompoundTag tag) {
        private static StackKey of(ItemStack stack) {
            return new StackKey(stack.m_41720_(), stack.m_41783_() == null ? null : stack.m_41783_().m_6426_());
        }
    }

    /**
     * total is a long so the saturating sum in snapshot can be computed before it is capped.
     */
    private static final class MutableAggregate {
        private final ItemStack sample;
        private long total;
        private MutableAggregate(ItemStack sample) { this.sample = sample; }
    }

    /**
     * One measured removal: the handler and slot it came from and a stack whose count is the
     * amount removed.
     */
    private record ExtractedStack(IItemHandler handler, int slot, ItemStack stack) {}
    private record ExtractionTransaction(boolean success, List<ExtractedStack> extracted) {
        /**
         * Sums the recorded counts, ignoring negatives, and stops at Integer.MAX_VALUE instead of
         * overflowing.
         */
        private int extractedItemCount() {
            long count = 0L;
            for (ExtractedStack entry : extracted) {
                count += Math.max(0, entry.stack.m_41613_());
                if (count >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
            }
            return (int) count;
        }
    }
    /**
     * Pairs a handler with the slot count validated at the start of extraction.
     */
    private record HandlerSlots(IItemHandler handler, int slots) {}
}
