/*
 * Lets JEI's recipe-transfer button work on the storage network menu for crafting recipes. JEI
 * calls transferRecipe, which first checks the recipe and the menu's link and snapshot state. It
 * then tests whether the supplies listed by the menu can cover every non-empty input slot, with
 * each slot using one unit. The test is a bipartite matching: slots are demands, item UIDs are
 * supplies with a capacity, and reserve searches augmenting paths. Unmatched slots go back to JEI
 * as missing; if every slot matches and doTransfer is set, a packet is sent to the server.
 */
package com.teldavo.cultivation.compat;

import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferPlanner;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TransferStorageNetworkRecipePacket;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IStackHelper;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StorageNetworkJeiTransferHandler implements IRecipeTransferHandler<StorageNetworkMenu, CraftingRecipe> {
    private static final Component MISSING_ITEMS = Component.m_237115_("jei.tooltip.error.recipe.transfer.missing");
    private static final Component SNAPSHOT_SYNCING =
            Component.m_237115_("message.teldavo_cultivation.storage_network.jei_syncing");
    private static final Component NETWORK_NOT_LINKED =
            Component.m_237115_("message.teldavo_cultivation.storage_network.jei_not_linked");
    private static final Component TRANSFER_FAILED =
            Component.m_237115_("message.teldavo_cultivation.storage_network.recipe_transfer_failed");

    /**
     * Used only to build the error objects that transferRecipe returns to JEI.
     */
    private final IRecipeTransferHandlerHelper transferHelper;
    /**
     * Turns stacks into UID strings under UidContext.Recipe, so recipe alternatives and network
     * supplies are compared by the same key.
     */
    private final IStackHelper stackHelper;

    StorageNetworkJeiTransferHandler(IRecipeTransferHandlerHelper transferHelper, IStackHelper stackHelper) {
        this.transferHelper = transferHelper;
        this.stackHelper = stackHelper;
    }

    @Override
    public @NotNull Class<? extends StorageNetworkMenu> getContainerClass() {
        return StorageNetworkMenu.class;
    }

    @Override
    public @NotNull Optional<MenuType<StorageNetworkMenu>> getMenuType() {
        return Optional.of(ModMenuTypes.STORAGE_NETWORK.get());
    }

    @Override
    public @NotNull RecipeType<CraftingRecipe> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(@NotNull StorageNetworkMenu menu,
                                                         @NotNull CraftingRecipe recipe,
                                                         @NotNull IRecipeSlotsView recipeSlots,
                                                         @NotNull Player player,
                                                         boolean maxTransfer,
                                                         boolean doTransfer) {
        // Any of these failing is reported as an internal error rather than a user error,
        // including when player.f_36096_ is a different menu from the one JEI passed in.
        if (recipe.m_5598_() || recipe.m_7527_().isEmpty()
                || recipe.m_7527_().stream().allMatch(Ingredient::m_43947_)
                || !recipe.m_8004_(3, 3)
                || player.f_36096_ != menu) {
            return this.transferHelper.createInternalError();
        }
        if (!menu.isCraftingEnabled()) {
            return this.transferHelper.createUserErrorWithTooltip(NETWORK_NOT_LINKED);
        }
        // A revision of 0 means no snapshot has arrived yet, so the player sees a syncing message;
        // any later revision that is still not ready is shown as a failed transfer.
        if (!menu.networkSnapshotReady()) {
            Component message = menu.networkSnapshotRevision() == 0L ? SNAPSHOT_SYNCING : TRANSFER_FAILED;
            return this.transferHelper.createUserErrorWithTooltip(message);
        }
        if (!menu.isNetworkLinked()) {
            return this.transferHelper.createUserErrorWithTooltip(NETWORK_NOT_LINKED);
        }

        List<IRecipeSlotView> inputSlots = recipeSlots.getSlotViews(RecipeIngredientRole.INPUT);
        MatchResult match = this.match(inputSlots, menu.recipeTransferSupplies());
        if (!match.missingSlots().isEmpty()) {
            return this.transferHelper.createUserErrorForMissingSlots(MISSING_ITEMS,
                    match.missingSlots());
        }
        // With doTransfer false, JEI is only asking whether the button should be enabled. Nothing
        // is sent, and the same validation result is returned. A null return tells JEI there is no
        // error.
        if (doTransfer) {
            // Only the menu's f_38840_, the recipe's m_6423_ and maxTransfer are sent; no stacks
            // are moved on this side.
            ModNetwork.CHANNEL.sendToServer(new TransferStorageNetworkRecipePacket(
                    menu.f_38840_, recipe.m_6423_(), maxTransfer));
        }
        return null;
    }

    private MatchResult match(List<IRecipeSlotView> recipeSlots,
                              List<StorageNetworkRecipeTransferPlanner.Supply> supplies) {
        // Empty input positions in the recipe layout need nothing, so they are dropped before
        // matching. Demand indices therefore count only the required slots.
        List<IRecipeSlotView> requiredSlots = recipeSlots.stream()
                .filter(slot -> !slot.isEmpty())
                .toList();
        if (requiredSlots.isEmpty()) {
            return MatchResult.SUCCESS;
        }

        List<Demand> demands = new ArrayList<>(requiredSlots.size());
        // These sets collect every alternative across all slots, so aggregateSupplies can skip
        // unrelated network stacks early.
        Set<String> relevantUids = new HashSet<>();
        Set<Item> relevantItems = new HashSet<>();
        for (int index = 0; index < requiredSlots.size(); index++) {
            IRecipeSlotView slot = requiredSlots.get(index);
            // LinkedHashSet keeps JEI's alternative order and removes duplicate UIDs, so reserve
            // tries the same supply at most once per slot.
            Set<String> candidateUids = new LinkedHashSet<>();
            slot.getItemStacks()
                    .filter(stack -> !stack.m_41619_())
                    .forEach(stack -> {
                        relevantItems.add(stack.m_41720_());
                        String uid = this.stackHelper.getUniqueIdentifierForStack(stack, UidContext.Recipe);
                        relevantUids.add(uid);
                        candidateUids.add(uid);
                    });
            demands.add(new Demand(index, slot, candidateUids));
        }

        // No supply can usefully fill more slots than the recipe has. For example, a 9-slot recipe
        // with 64 of one item treats that item as capacity 9, which keeps the sums small.
        int reservationCap = requiredSlots.size();
        Map<String, Integer> availableByUid = this.aggregateSupplies(
                supplies, reservationCap, relevantItems, relevantUids);
        List<Demand> matchingOrder = new ArrayList<>(demands);
        // Slots with the fewest available units are matched first, and ties keep recipe order.
        // Matching the scarce slots first lets the greedy pass settle most slots before reserve
        // has to reassign anything.
        matchingOrder.sort(Comparator
                .comparingInt((Demand demand) -> candidateTokenCount(demand.candidateUids(), availableByUid))
                .thenComparingInt(Demand::index));
        Map<String, List<Integer>> demandsBySupplyUid = new LinkedHashMap<>();
        for (Demand demand : matchingOrder) {
            // Each demand gets a fresh visited set, so an earlier failed search does not block
            // supplies for the next slot.
            reserve(demand.index(), demands, availableByUid, demandsBySupplyUid, new HashSet<>());
        }

        boolean[] matchedDemands = new boolean[demands.size()];
        // A demand counts as matched if it ends up in any supply's list. Reassignment moves a
        // demand between lists, but it never appears twice.
        demandsBySupplyUid.values().forEach(assignedDemands ->
                assignedDemands.forEach(demandIndex -> matchedDemands[demandIndex] = true));
        List<IRecipeSlotView> missing = new ArrayList<>();
        // Missing slots are collected in recipe order, not in matching order.
        for (Demand demand : demands) {
            if (!matchedDemands[demand.index()]) {
                missing.add(demand.slot());
            }
        }
        return missing.isEmpty() ? MatchResult.SUCCESS : new MatchResult(List.copyOf(missing));
    }

    private Map<String, Integer> aggregateSupplies(List<StorageNetworkRecipeTransferPlanner.Supply> supplies,
                                                   int reservationCap,
                                                   Set<Item> relevantItems,
                                                   Set<String> relevantUids) {
        Map<String, Integer> availableByUid = new LinkedHashMap<>();
        for (StorageNetworkRecipeTransferPlanner.Supply supply : supplies) {
            ItemStack stack = supply.sample();
            // The cheap Item check runs before building a UID string. Empty samples and
            // non-positive counts add nothing.
            if (stack.m_41619_() || supply.count() <= 0 || !relevantItems.contains(stack.m_41720_())) {
                continue;
            }
            String uid = this.stackHelper.getUniqueIdentifierForStack(stack, UidContext.Recipe);
            if (!relevantUids.contains(uid)) {
                continue;
            }
            // Several supplies with the same UID are summed but stay capped. With a cap of 9,
            // supplies of 5 and 7 give min(9, 12) = 9.
            availableByUid.merge(uid, Math.min(reservationCap, supply.count()),
                    (left, right) -> Math.min(reservationCap, left + right));
        }
        return availableByUid;
    }

    /**
     * Total units available across a slot's alternatives; this is the sort key for matching order.
     * UIDs missing from the map add 0.
     */
    private static int candidateTokenCount(Set<String> candidateUids, Map<String, Integer> availableByUid) {
        int count = 0;
        for (String uid : candidateUids) {
            count += availableByUid.getOrDefault(uid, 0);
        }
        return count;
    }

    // Assigns a demand to a supply with free capacity, or frees a slot by moving an
    // already assigned demand to another supply (augmenting-path matching).
    private static boolean reserve(int demandIndex,
                                   List<Demand> demands,
                                   Map<String, Integer> availableByUid,
                                   Map<String, List<Integer>> demandsBySupplyUid,
                                   Set<String> visitedSupplyUids) {
        Demand demand = demands.get(demandIndex);
        for (String uid : demand.candidateUids()) {
            int capacity = availableByUid.getOrDefault(uid, 0);
            // A UID with no capacity is skipped. visitedSupplyUids.add returns false for a UID
            // already tried in this search, which prevents endless recursion between two full
            // supplies.
            if (capacity <= 0 || !visitedSupplyUids.add(uid)) {
                continue;
            }

            List<Integer> assignedDemands = demandsBySupplyUid.get(uid);
            if (assignedDemands == null) {
                // The first assignment to a UID creates its list; the list size is later compared
                // with capacity.
                assignedDemands = new ArrayList<>(capacity);
                assignedDemands.add(demandIndex);
                demandsBySupplyUid.put(uid, assignedDemands);
                return true;
            }
            if (assignedDemands.size() < capacity) {
                assignedDemands.add(demandIndex);
                return true;
            }
            // The supply is full, so the search tries to move each current holder to another of
            // its alternatives. If one move succeeds, the freed position goes to the new demand.
            // For example, A and B both accept X, but only A accepts Y: if B holds the single X, A
            // can take X once B moves to Y.
            for (int assignedIndex = 0; assignedIndex < assignedDemands.size(); assignedIndex++) {
                int previousDemand = assignedDemands.get(assignedIndex);
                if (reserve(previousDemand, demands, availableByUid, demandsBySupplyUid, visitedSupplyUids)) {
                    assignedDemands.set(assignedIndex, demandIndex);
                    return true;
                }
            }
        }
        // Every alternative was either empty, already visited, or could not be freed, so the slot
        // stays unmatched for now.
        return false;
    }

    /**
     * index is the slot's position among required slots and is used to index matchedDemands.
     */
    private record Demand(int index, IRecipeSlotView slot, Set<String> candidateUids) {
    }

    private record MatchResult(List<IRecipeSlotView> missingSlots) {
        /**
         * A shared empty result, so the caller's isEmpty check covers both early success paths.
         */
        private static final MatchResult SUCCESS = new MatchResult(List.of());
    }
}
