package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/**
 * An artifact recipe of the refining furnace. A forging recipe consumes its ingredients per item
 * and makes the item of the tier the refiner's rank rolls ({@link RefiningRank}), clamped to the
 * tiers it has outputs for, or always its fixed tier. An upgrade recipe instead raises one
 * existing artifact ({@link #upgradeSourceItem()}) to its target tier. Recipes may need a minimum
 * refining rank and a piece of refining knowledge (a blueprint).
 */
public class RefiningRecipe implements Recipe<Container> {
    /** One ingredient: what is accepted and how many one item takes. */
    public record IngredientEntry(Ingredient ingredient, int count) {
        /** The item this entry stands for: the first item its ingredient accepts (air when none). */
        public Item item() {
            ItemStack[] items = ingredient == null ? new ItemStack[0] : ingredient.m_43908_();
            return items.length == 0 ? net.minecraft.world.item.Items.f_41852_ : items[0].m_41720_();
        }

        /** Whether the stack is accepted by this entry's ingredient (count aside). */
        public boolean test(ItemStack stack) {
            return ingredient != null && stack != null && ingredient.test(stack);
        }
    }

    /** How many items a planned batch takes from each container slot. */
    public static final class IngredientAllocation {
        private final int[] perSlot;

        IngredientAllocation(int[] perSlot) {
            this.perSlot = perSlot.clone();
        }

        /** Items taken from {@code slot}; 0 for slots outside the plan. */
        public int allocatedFromSlot(int slot) {
            return slot < 0 || slot >= perSlot.length ? 0 : perSlot[slot];
        }

        public int totalAllocated() {
            int total = 0;
            for (int n : perSlot) total += n;
            return total;
        }
    }

    private final String id;
    private final Item iconItem;
    private final int qiCostPerItem;
    private final List<IngredientEntry> ingredients;
    private final Map<ItemTier, Item> outputs;
    private final RefiningRank minRank;
    @Nullable private final ResourceLocation knowledgeId;
    @Nullable private final ItemTier fixedResultTier;
    @Nullable private final Item upgradeSourceItem;
    @Nullable private final ItemTier upgradeTargetTier;

    public RefiningRecipe(String id, Item iconItem, int qiCostPerItem, List<IngredientEntry> ingredients,
                          Map<ItemTier, Item> outputs, RefiningRank minRank, @Nullable ResourceLocation knowledgeId,
                          @Nullable ItemTier fixedResultTier, @Nullable Item upgradeSourceItem,
                          @Nullable ItemTier upgradeTargetTier) {
        this.id = id;
        this.iconItem = iconItem;
        this.qiCostPerItem = Math.max(0, qiCostPerItem);
        this.ingredients = List.copyOf(ingredients);
        this.outputs = Collections.unmodifiableMap(outputs.isEmpty() ? Map.of() : new EnumMap<>(outputs));
        this.minRank = minRank == null ? RefiningRank.APPRENTICE : minRank;
        this.knowledgeId = knowledgeId;
        this.fixedResultTier = fixedResultTier;
        this.upgradeSourceItem = upgradeSourceItem;
        this.upgradeTargetTier = upgradeTargetTier;
    }

    public String id() {
        return id;
    }

    public Component displayName() {
        return Component.m_237115_("refining_recipe.teldavo_cultivation." + id);
    }

    public Item iconItem() {
        return iconItem;
    }

    public int qiCostPerItem() {
        return qiCostPerItem;
    }

    public List<IngredientEntry> ingredientList() {
        return ingredients;
    }

    /** The artifact made for each tier. */
    public Map<ItemTier, Item> outputs() {
        return outputs;
    }

    public RefiningRank minRank() {
        return minRank;
    }

    /** The blueprint knowledge this recipe needs, or null. */
    @Nullable
    public ResourceLocation knowledgeId() {
        return knowledgeId;
    }

    public boolean requiresKnowledge() {
        return knowledgeId != null;
    }

    @Nullable
    public ItemTier fixedResultTier() {
        return fixedResultTier;
    }

    public boolean isUpgradeRecipe() {
        return upgradeSourceItem != null && upgradeTargetTier != null;
    }

    @Nullable
    public Item upgradeSourceItem() {
        return upgradeSourceItem;
    }

    @Nullable
    public ItemTier upgradeTargetTier() {
        return upgradeTargetTier;
    }

    public boolean canRefineAtRank(@Nullable RefiningRank rank) {
        return rank != null && rank.ordinal() >= minRank.ordinal();
    }

    /**
     * The tier a rolled result becomes for this recipe: null (failure) stays null, a fixed tier
     * always wins, otherwise the roll is clamped into the tiers this recipe has outputs for.
     */
    @Nullable
    public ItemTier resolveDynamicResultTier(@Nullable ItemTier raw, @Nullable RefiningRank rank) {
        if (raw == null) return null;
        if (fixedResultTier != null) return fixedResultTier;
        if (outputs.isEmpty() || outputs.containsKey(raw)) return raw;
        ItemTier below = null;
        ItemTier lowest = null;
        for (ItemTier tier : ItemTier.values()) {
            if (!outputs.containsKey(tier)) continue;
            if (lowest == null) lowest = tier;
            if (tier.ordinal() <= raw.ordinal()) below = tier;
        }
        return below != null ? below : lowest;
    }

    /** The artifact for a resolved tier, or null when this recipe makes none. */
    @Nullable
    public Item outputFor(@Nullable ItemTier tier) {
        return tier == null ? null : outputs.get(tier);
    }

    /**
     * Plans taking the ingredients of {@code batches} items from the first {@code slotCount}
     * slots (most constrained ingredient first); null when the slots do not hold enough.
     */
    @Nullable
    public IngredientAllocation planIngredientAllocation(Container container, int batches, int slotCount) {
        int slots = Math.max(0, Math.min(slotCount, container.m_6643_()));
        int[] left = new int[slots];
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = container.m_8020_(slot);
            left[slot] = stack.m_41619_() ? 0 : stack.m_41613_();
        }
        List<IngredientEntry> ordered = new ArrayList<>(ingredients);
        ordered.sort(Comparator.comparingInt(e -> matchingSlots(e.ingredient(), container, slots)));
        int[] taken = new int[slots];
        for (IngredientEntry entry : ordered) {
            long wanted = (long) entry.count() * Math.max(1, batches);
            for (int slot = 0; slot < slots && wanted > 0; slot++) {
                if (left[slot] <= 0 || !entry.ingredient().test(container.m_8020_(slot))) continue;
                int take = (int) Math.min(left[slot], wanted);
                left[slot] -= take;
                taken[slot] += take;
                wanted -= take;
            }
            if (wanted > 0) return null;
        }
        return new IngredientAllocation(taken);
    }

    private static int matchingSlots(Ingredient ingredient, Container container, int slots) {
        int n = 0;
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && ingredient.test(stack)) n++;
        }
        return n;
    }

    /** getId: the recipe's id under the mod's namespace. */
    public ResourceLocation m_6423_() {
        return rl();
    }

    /** The recipe's id under the mod's namespace. */
    public ResourceLocation rl() {
        return new ResourceLocation("teldavo_cultivation", id);
    }

    /** The item an upgrade recipe turns its source into (its output at the target tier), or null. */
    @Nullable
    public Item upgradeTargetItem() {
        return upgradeTargetTier == null ? null : outputs.get(upgradeTargetTier);
    }

    /** The refining rank the recipe needs. */
    public RefiningRank requiredRefiningRank() {
        return minRank;
    }

    /** The recipe's group; recipes without one stay in the OTHER bucket. */
    public RefiningRecipeCategory category() {
        return RefiningRecipeCategory.OTHER;
    }

    /** The roll difficulty; 0 (the uncapped legacy roll) for these recipes. */
    public int difficulty() {
        return 0;
    }

    /** The highest tier the recipe can make, or null when uncapped. */
    @Nullable
    public ItemTier maxResultTier() {
        return null;
    }

    /** Whether the made item keeps the input's data: upgrades carry the artifact's data over. */
    public boolean preserveInputNbt() {
        return isUpgradeRecipe();
    }

    /** Position in the recipe list; 0 keeps load order. */
    public int sortOrder() {
        return 0;
    }

    /**
     * How many items the container's ingredients and {@code qiCapacity} pay for together (each
     * item costs {@link #qiCostPerItem()}).
     */
    public int countPossibleItems(Container container, long qiCapacity) {
        if (ingredients.isEmpty()) return 0;
        int held = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) held += container.m_8020_(slot).m_41613_();
        int best = 0;
        for (int items = 1; items <= held; items++) {
            if (qiCostPerItem > 0 && (long) qiCostPerItem * items > qiCapacity) break;
            if (planIngredientAllocation(container, items, container.m_6643_()) == null) break;
            best = items;
        }
        return best;
    }

    /**
     * Takes the ingredients of {@code batches} items out of the container; nothing is taken, and
     * false comes back, when they are not all there.
     */
    public boolean deductIngredients(Container container, int batches) {
        IngredientAllocation allocation = planIngredientAllocation(container, batches, container.m_6643_());
        if (allocation == null) return false;
        applyIngredientAllocation(container, allocation);
        return true;
    }

    /** The tier cap that applies at the rank: the recipe's own cap (ranks add none). */
    @Nullable
    public ItemTier effectiveMaxResultTier(@Nullable RefiningRank rank) {
        return maxResultTier();
    }

    /** getResultItem: what {@link #m_5874_} makes. */
    public ItemStack m_8043_(RegistryAccess registries) {
        return m_5874_(null, registries);
    }

    /** Takes the planned items out of their slots. */
    public void applyIngredientAllocation(Container container, IngredientAllocation allocation) {
        int slots = container.m_6643_();
        for (int slot = 0; slot < slots; slot++) {
            int take = allocation.allocatedFromSlot(slot);
            if (take > 0) container.m_8020_(slot).m_41774_(take);
        }
        container.m_6596_();
    }

    /** Whether the first {@code slotCount} slots hold the ingredients of one item. */
    public boolean matchesIngredients(Container container, int slotCount) {
        return planIngredientAllocation(container, 1, slotCount) != null;
    }

    /** Ticks one refining cycle takes; recipes carry no duration of their own, so the historical 200-tick cycle. */
    public int durationTicks() {
        return 200;
    }

    /** matches: the container holds the ingredients of one item. */
    @Override
    public boolean m_5818_(Container container, Level level) {
        return planIngredientAllocation(container, 1, container.m_6643_()) != null;
    }

    /** assemble: the artifact of the lowest tier this recipe makes. */
    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registries) {
        Item item = fixedResultTier != null ? outputs.get(fixedResultTier) : null;
        if (item == null) {
            for (ItemTier tier : ItemTier.values()) {
                item = outputs.get(tier);
                if (item != null) break;
            }
        }
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
}
