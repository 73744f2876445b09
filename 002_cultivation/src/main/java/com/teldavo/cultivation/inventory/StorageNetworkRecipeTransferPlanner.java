/*
 * Plans which stored item fills each cell of a crafting recipe, either for one set or for as many
 * sets as will fit. Supplies are first merged by item and tag in first-seen order. A
 * capacity-aware augmenting-path matching then assigns each non-empty ingredient to a supply that
 * can feed it sets items; a supply with count c can feed c / sets cells. One set is tried first.
 * If it fails, the plan lists the ingredients that a maximum matching could not cover. If it
 * succeeds, an optional binary search up to MAX_TRANSFER_SETS finds the largest set count, and
 * each chosen stack holds that many items.
 */
package com.teldavo.cultivation.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Deterministic recipe-slot assignment for inventory, bag, and storage-network supplies.
 *
 * <p>A complete solution is found with a small capacity-aware bipartite matching solver between
 * recipe ingredients and merged supplies.</p>
 */
public final class StorageNetworkRecipeTransferPlanner {
    /**
     * Upper bound for the binary search. It also caps the count of each chosen stack.
     */
    public static final int MAX_TRANSFER_SETS = 64;

    private StorageNetworkRecipeTransferPlanner() {}

    /**
     * One stored item kind and its available count; the sample is reduced to a single item and
     * negative counts are clamped to zero.
     */
    public record Supply(ItemStack sample, int count) {
        public Supply {
            // A null sample becomes the empty stack. Any other sample is reduced to count 1, so
            // only the count field carries quantity.
            sample = sample == null ? ItemStack.f_41583_ : sample.m_255036_(1);
            count = Math.max(0, count);
        }
    }

    /**
     * A complete layout plan when {@link #success()} is true; otherwise a best-effort selection
     * and the list of ingredient indexes still missing from one set.
     */
    public static final class Plan {
        /**
         * Number of complete sets planned; 0 marks a failed or empty plan.
         */
        private final int sets;
        private final List<ItemStack> selectedStacksByIngredient;
        /**
         * Index into the merged supply list for each recipe cell, or -1 where the cell is empty or
         * unmatched.
         */
        private final int[] supplyIndexByIngredient;
        private final List<Integer> missingIngredientIndexes;

        private Plan(int sets, List<ItemStack> selectedStacksByIngredient, int[] supplyIndexByIngredient,
                     List<Integer> missingIngredientIndexes) {
            this.sets = sets;
            this.selectedStacksByIngredient = selectedStacksByIngredient.stream()
                    .map(ItemStack::m_41777_)
                    .toList();
            this.supplyIndexByIngredient = supplyIndexByIngredient.clone();
            this.missingIngredientIndexes = List.copyOf(missingIngredientIndexes);
        }

        public boolean success() { return sets > 0; }
        public int sets() { return sets; }
        public List<ItemStack> selectedStacksByIngredient() {
            return selectedStacksByIngredient.stream().map(ItemStack::m_41777_).toList();
        }

        /**
         * An out-of-range index yields the empty stack instead of throwing.
         */
        public ItemStack selectedStack(int ingredientIndex) {
            if (ingredientIndex < 0 || ingredientIndex >= selectedStacksByIngredient.size()) {
                return ItemStack.f_41583_;
            }
            return selectedStacksByIngredient.get(ingredientIndex).m_41777_();
        }

        public int[] supplyIndexByIngredient() { return supplyIndexByIngredient.clone(); }
        public List<Integer> missingIngredientIndexes() { return missingIngredientIndexes; }
    }

    /**
     * Creates a layout for one or the maximum number of complete recipe sets. The binary search
     * checks each set count with an augmenting-path assignment that must cover every active
     * ingredient.
     */
    public static Plan preview(CraftingRecipe recipe, List<Supply> supplies, boolean maxTransfer) {
        // A null recipe, or one with no ingredients, gives a failed plan with nothing listed as
        // missing.
        if (recipe == null) return emptyPlan(0);

        List<Ingredient> ingredients = recipe.m_7527_();
        if (ingredients.isEmpty()) return emptyPlan(0);
        List<Supply> merged = mergeSupplies(supplies);

        // Only non-empty ingredients take part in matching; empty recipe cells keep supply index
        // -1.
        List<Integer> activeIngredients = new ArrayList<>(ingredients.size());
        for (int i = 0; i < ingredients.size(); i++) {
            if (!ingredients.get(i).m_43947_()) activeIngredients.add(i);
        }
        // If every ingredient is empty there is nothing to match, so the plan fails with no
        // missing entries.
        if (activeIngredients.isEmpty()) return emptyPlan(ingredients.size());

        Assignment oneSet = findCompleteAssignment(ingredients, activeIngredients, merged, 1);
        // If even one set cannot be covered, the best partial matching is reported instead.
        if (oneSet == null) return missingPlan(ingredients, activeIngredients, merged);

        int sets = 1;
        Assignment best = oneSet;
        // The binary search relies on this: if k sets fit, every smaller count fits too, because
        // each supply's capacity only shrinks as sets grows. Example: 10 matching items and 4
        // cells allow min(4, 10 / 2) = 4 cells at 2 sets but only 10 / 3 = 3 at 3 sets. The search
        // tries 32, 16, 8, 4, 2 and 3, and settles on 2.
        if (maxTransfer) {
            int low = 1;
            int high = MAX_TRANSFER_SETS;
            while (low <= high) {
                int middle = (low + high) >>> 1;
                Assignment candidate = findCompleteAssignment(ingredients, activeIngredients, merged, middle);
                if (candidate != null) {
                    sets = middle;
                    best = candidate;
                    low = middle + 1;
                } else {
                    high = middle - 1;
                }
            }
        }
        return successfulPlan(ingredients.size(), merged, best, sets);
    }

    /**
     * Later entries with the same item and tag add to the first entry's count and keep its sample.
     * The sum is taken in long and capped at Integer.MAX_VALUE. Insertion order fixes the supply
     * indexes, so the same inputs always give the same plan.
     */
    public static List<Supply> mergeSupplies(List<Supply> supplies) {
        if (supplies == null || supplies.isEmpty()) return List.of();
        Map<StackKey, Supply> merged = new LinkedHashMap<>();
        for (Supply supply : supplies) {
            // Null, empty and non-positive supplies are dropped.
            if (supply == null || supply.sample().m_41619_() || supply.count() <= 0) continue;
            StackKey key = StackKey.of(supply.sample());
            merged.compute(key, (ignored, existing) -> {
                if (existing == null) return new Supply(supply.sample(), supply.count());
                long total = (long) existing.count() + supply.count();
                return new Supply(existing.sample(), (int) Math.min(Integer.MAX_VALUE, total));
            });
        }
        return List.copyOf(merged.values());
    }

    private static Plan successfulPlan(int ingredientCount, List<Supply> supplies,
                                       Assignment assignment, int sets) {
        // Unmatched cells, which are the empty recipe cells here, keep -1 and an empty stack. Each
        // matched cell gets its supply's sample at a count of sets.
        int[] supplyIndexes = new int[ingredientCount];
        Arrays.fill(supplyIndexes, -1);
        List<ItemStack> stacks = emptyStackList(ingredientCount);
        for (int ingredientIndex = 0; ingredientIndex < ingredientCount; ingredientIndex++) {
            int supplyIndex = assignment.supplyByIngredient[ingredientIndex];
            supplyIndexes[ingredientIndex] = supplyIndex;
            if (supplyIndex >= 0) {
                stacks.set(ingredientIndex, supplies.get(supplyIndex).sample().m_255036_(sets));
            }
        }
        return new Plan(sets, stacks, supplyIndexes, List.of());
    }

    private static Plan missingPlan(List<Ingredient> ingredients, List<Integer> activeIngredients,
                                    List<Supply> supplies) {
        int ingredientCount = ingredients.size();
        // Runs the matching for one set without requiring full coverage. Each active ingredient
        // left at -1 is reported missing, while matched ones get a single item so they can still
        // be shown.
        Assignment partial = findMaximumAssignment(ingredients, activeIngredients, supplies, 1);
        List<Integer> missing = new ArrayList<>();
        List<ItemStack> selected = emptyStackList(ingredientCount);
        for (int ingredientIndex : activeIngredients) {
            int supplyIndex = partial.supplyByIngredient[ingredientIndex];
            if (supplyIndex < 0) {
                missing.add(ingredientIndex);
            } else {
                selected.set(ingredientIndex, supplies.get(supplyIndex).sample().m_255036_(1));
            }
        }
        return new Plan(0, selected, partial.supplyByIngredient, missing);
    }

    private static Assignment findCompleteAssignment(List<Ingredient> ingredients,
                                                     List<Integer> activeIngredients,
                                                     List<Supply> supplies, int sets) {
        // With no sets or no supplies, nothing can be covered.
        if (sets <= 0 || supplies.isEmpty()) return null;
        Assignment assignment = findMaximumAssignment(ingredients, activeIngredients, supplies, sets);
        // The assignment counts as complete only when every active ingredient was matched.
        return assignment.matched == activeIngredients.size() ? assignment : null;
    }

    private static Assignment findMaximumAssignment(List<Ingredient> ingredients,
                                                    List<Integer> activeIngredients,
                                                    List<Supply> supplies, int sets) {
        int[] capacities = new int[supplies.size()];
        @SuppressWarnings("unchecked")
        List<Integer>[] assignedIngredients = new List[supplies.size()];
        for (int s = 0; s < supplies.size(); s++) {
            Supply supply = supplies.get(s);
            // Each matched cell takes sets items, so a supply feeds count / sets cells, capped at
            // the number of active ingredients. If its max stack size is below sets, one cell
            // could not hold them and its capacity is 0. For example, count 10 and sets 3 give 3
            // cells.
            capacities[s] = supply.sample().m_41741_() < sets
                    ? 0 : Math.min(activeIngredients.size(), supply.count() / sets);
            assignedIngredients[s] = new ArrayList<>();
        }

        int[] assignment = new int[ingredients.size()];
        Arrays.fill(assignment, -1);
        int matched = 0;
        // Each ingredient starts a fresh search with cleared visited marks. Earlier matches may be
        // moved but are never dropped, so matched only grows.
        for (int ingredientIndex : searchOrder(ingredients, activeIngredients, supplies, sets)) {
            boolean[] visitedIngredients = new boolean[ingredients.size()];
            boolean[] visitedSupplies = new boolean[supplies.size()];
            if (augment(ingredientIndex, ingredients, supplies, capacities,
                    assignedIngredients, assignment, visitedIngredients, visitedSupplies)) {
                matched++;
            }
        }
        return new Assignment(assignment, matched);
    }

    private static boolean augment(int ingredientIndex, List<Ingredient> ingredients,
                                   List<Supply> supplies, int[] capacities,
                                   List<Integer>[] assignedIngredients,
                                   int[] assignment, boolean[] visitedIngredients,
                                   boolean[] visitedSupplies) {
        // An ingredient already on the current path is not revisited, which stops cycles.
        if (visitedIngredients[ingredientIndex]) return false;
        visitedIngredients[ingredientIndex] = true;
        Ingredient ingredient = ingredients.get(ingredientIndex);

        for (int supplyIndex = 0; supplyIndex < supplies.size(); supplyIndex++) {
            // Skips supplies already tried on this path, supplies with no capacity, and supplies
            // that do not match the ingredient.
            if (visitedSupplies[supplyIndex] || capacities[supplyIndex] <= 0) continue;
            if (!ingredient.test(supplies.get(supplyIndex).sample())) continue;
            visitedSupplies[supplyIndex] = true;

            List<Integer> occupants = assignedIngredients[supplyIndex];
            // If the supply has free capacity, the ingredient takes it directly.
            if (occupants.size() < capacities[supplyIndex]) {
                occupants.add(ingredientIndex);
                assignment[ingredientIndex] = supplyIndex;
                return true;
            }

            // A classical augmenting path: every current occupant may try to move to another feasible
            // supply, freeing its place for this ingredient.
            for (int occupantIndex = 0; occupantIndex < occupants.size(); occupantIndex++) {
                int displacedIngredient = occupants.get(occupantIndex);
                // If the displaced ingredient finds another supply, the recursive call records its
                // new place, and this ingredient takes over its entry here.
                if (augment(displacedIngredient, ingredients, supplies, capacities,
                        assignedIngredients, assignment, visitedIngredients, visitedSupplies)) {
                    occupants.set(occupantIndex, ingredientIndex);
                    assignment[ingredientIndex] = supplyIndex;
                    return true;
                }
            }
        }
        // No supply could be freed for this ingredient, so it stays unmatched.
        return false;
    }

    private static List<Integer> searchOrder(List<Ingredient> ingredients, List<Integer> activeIngredients,
                                             List<Supply> supplies, int sets) {
        List<Integer> order = new ArrayList<>(activeIngredients);
        // Ingredients with the fewest usable supplies go first. List.sort is stable, so ties keep
        // recipe order.
        order.sort(Comparator.comparingInt(index ->
                candidateCount(ingredients.get(index), supplies, sets)));
        return order;
    }

    private static int candidateCount(Ingredient ingredient, List<Supply> supplies, int sets) {
        int count = 0;
        for (Supply supply : supplies) {
            // The count >= sets test matches the non-zero capacity condition in
            // findMaximumAssignment.
            if (supply.count() >= sets && supply.sample().m_41741_() >= sets
                    && ingredient.test(supply.sample())) count++;
        }
        return count;
    }

    private static Plan emptyPlan(int ingredientCount) {
        int[] assignment = new int[ingredientCount];
        Arrays.fill(assignment, -1);
        return new Plan(0, emptyStackList(ingredientCount), assignment, List.of());
    }

    private static List<ItemStack> emptyStackList(int size) {
        // Returns a mutable list so entries can be set by ingredient index.
        return new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    /**
     * supplyByIngredient is indexed by recipe cell; matched counts the active ingredients covered.
     */
    private record Assignment(int[] supplyByIngredient, int matched) {}

    private record StackKey(Item item, CompoundTag tag) {
        private static StackKey of(ItemStack stack) {
            // Stacks compare by item and tag, with null when there is no tag, so differently
            // tagged stacks of one item stay separate supplies.
            return new StackKey(stack.m_41720_(), stack.m_41783_() == null ? null : stack.m_41783_().m_6426_());
        }
    }
}
