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
        this.sortOrder = 0;
        this.preserveInputNbt = upgradeTargetTier != null;
        this.category = RefiningRecipeCategory.OTHER;
        this.difficulty = 0;
        this.maxResultTier = null;
        this.durationTicks = DEFAULT_DURATION_TICKS;
    }

    /**
     * A recipe with its full refining-depth data: the id (its path is the recipe id), the
     * ingredients, the Qi each item costs, the outputs per tier, the icon (null: the lowest output),
     * the list position, a fixed result tier, whether the made item keeps the input's data, the
     * category, the required rank, the roll difficulty, the highest tier it can make, the cycle
     * length, the blueprint knowledge it needs, and for an upgrade the target tier (the artifact
     * upgraded is the first ingredient). An upgrade pays no Qi, so any Qi cost is refused, as is a
     * fixed tier above the cap.
     */
    public RefiningRecipe(ResourceLocation id, List<IngredientEntry> ingredients, int qiCostPerItem,
                          Map<ItemTier, Item> outputs, @Nullable Item iconItem, int sortOrder,
                          @Nullable ItemTier fixedResultTier, boolean preserveInputNbt, RefiningRecipeCategory category,
                          RefiningRank requiredRank, int difficulty, @Nullable ItemTier maxResultTier, int durationTicks,
                          @Nullable ResourceLocation knowledgeId, @Nullable ItemTier upgradeTargetTier) {
        if (upgradeTargetTier != null && qiCostPerItem != 0) {
            throw new IllegalArgumentException("upgrade recipe " + id + " must not cost Qi");
        }
        if (fixedResultTier != null && maxResultTier != null && fixedResultTier.ordinal() > maxResultTier.ordinal()) {
            throw new IllegalArgumentException("recipe " + id + " fixes a tier above its cap");
        }
        if (difficulty < 0 || difficulty > MAX_DIFFICULTY) {
            throw new IllegalArgumentException("recipe " + id + " difficulty out of range: " + difficulty);
        }
        if (durationTicks <= 0) {
            throw new IllegalArgumentException("recipe " + id + " needs a positive duration");
        }
        this.id = id.m_135815_();
        this.ingredients = List.copyOf(ingredients);
        this.outputs = Collections.unmodifiableMap(outputs.isEmpty() ? Map.of() : new EnumMap<>(outputs));
        this.iconItem = iconItem != null ? iconItem : lowestOutput(this.outputs);
        this.qiCostPerItem = Math.max(0, qiCostPerItem);
        this.minRank = requiredRank == null ? RefiningRank.APPRENTICE : requiredRank;
        this.knowledgeId = knowledgeId;
        this.fixedResultTier = fixedResultTier;
        this.upgradeTargetTier = upgradeTargetTier;
        this.upgradeSourceItem = upgradeTargetTier == null || this.ingredients.isEmpty()
                ? null : this.ingredients.get(0).item();
        this.sortOrder = sortOrder;
        this.preserveInputNbt = preserveInputNbt;
        this.category = category == null ? RefiningRecipeCategory.OTHER : category;
        this.difficulty = difficulty;
        this.maxResultTier = maxResultTier;
        this.durationTicks = durationTicks;
    }

    /** The same, for a forging recipe that needs no blueprint. */
    public RefiningRecipe(ResourceLocation id, List<IngredientEntry> ingredients, int qiCostPerItem,
                          Map<ItemTier, Item> outputs, @Nullable Item iconItem, int sortOrder,
                          @Nullable ItemTier fixedResultTier, boolean preserveInputNbt, RefiningRecipeCategory category,
                          RefiningRank requiredRank, int difficulty, @Nullable ItemTier maxResultTier, int durationTicks) {
        this(id, ingredients, qiCostPerItem, outputs, iconItem, sortOrder, fixedResultTier, preserveInputNbt,
                category, requiredRank, difficulty, maxResultTier, durationTicks, null, null);
    }

    private static Item lowestOutput(Map<ItemTier, Item> outputs) {
        for (ItemTier tier : ItemTier.values()) {
            Item item = outputs.get(tier);
            if (item != null) return item;
        }
        return net.minecraft.world.item.Items.f_41852_;
    }

    /** The historical cycle: recipes that name no duration take 200 ticks. */
    public static final int DEFAULT_DURATION_TICKS = 200;
    /** Roll difficulties run from 0 (the uncapped legacy roll) to this. */
    public static final int MAX_DIFFICULTY = 3;

    private final int sortOrder;
    private final boolean preserveInputNbt;
    private final RefiningRecipeCategory category;
    private final int difficulty;
    @Nullable private final ItemTier maxResultTier;
    private final int durationTicks;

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
     * always wins, otherwise each step of difficulty demotes the roll one tier (below LOW it
     * fails), then it is capped ({@link #effectiveMaxResultTier}) and clamped into the tiers this
     * recipe has outputs for.
     */
    @Nullable
    public ItemTier resolveDynamicResultTier(@Nullable ItemTier raw, @Nullable RefiningRank rank) {
        if (raw == null) return null;
        if (fixedResultTier != null) return fixedResultTier;
        if (raw.ordinal() < difficulty) return null;
        raw = ItemTier.values()[raw.ordinal() - difficulty];
        ItemTier cap = effectiveMaxResultTier(rank);
        if (cap != null && raw.ordinal() > cap.ordinal()) raw = cap;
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
        return category;
    }

    /** The roll difficulty; 0 (the uncapped legacy roll) for these recipes. */
    public int difficulty() {
        return difficulty;
    }

    /** The highest tier the recipe can make, or null when uncapped. */
    @Nullable
    public ItemTier maxResultTier() {
        return maxResultTier;
    }

    /** Whether the made item keeps the input's data: upgrades carry the artifact's data over. */
    public boolean preserveInputNbt() {
        return preserveInputNbt;
    }

    /** Position in the recipe list; 0 keeps load order. */
    public int sortOrder() {
        return sortOrder;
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

    /** The tier cap that applies at the rank: the lower of the recipe's own cap and the rank's; none for an uncapped recipe. */
    @Nullable
    public ItemTier effectiveMaxResultTier(@Nullable RefiningRank rank) {
        if (maxResultTier == null || rank == null) return maxResultTier;
        return rank.maxResultTier().ordinal() < maxResultTier.ordinal() ? rank.maxResultTier() : maxResultTier;
    }

    /** getResultItem: what {@link #m_5874_} makes. */
    public ItemStack m_8043_(RegistryAccess registries) {
        return m_5874_(null, registries);
    }

    /** What applying an allocation did: whether it was applied, and how many items it took. */
    public record AllocationResult(boolean applied, int taken) {}

    /**
     * Takes the planned items out of their slots, all or nothing: when a slot no longer holds what
     * the plan takes from it, nothing is taken.
     */
    public AllocationResult applyIngredientAllocation(Container container, IngredientAllocation allocation) {
        int slots = container.m_6643_();
        for (int slot = 0; slot < slots; slot++) {
            if (container.m_8020_(slot).m_41613_() < allocation.allocatedFromSlot(slot)) {
                return new AllocationResult(false, 0);
            }
        }
        int taken = 0;
        for (int slot = 0; slot < slots; slot++) {
            int take = allocation.allocatedFromSlot(slot);
            if (take > 0) {
                container.m_8020_(slot).m_41774_(take);
                taken += take;
            }
        }
        container.m_6596_();
        return new AllocationResult(true, taken);
    }

    /** Whether the first {@code slotCount} slots hold the ingredients of one item. */
    public boolean matchesIngredients(Container container, int slotCount) {
        return planIngredientAllocation(container, 1, slotCount) != null;
    }

    /** Ticks one refining cycle takes; recipes carry no duration of their own, so the historical 200-tick cycle. */
    public int durationTicks() {
        return durationTicks;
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

    /**
     * Reads refining recipes from their JSON files and carries them over the network. Besides
     * "ingredients" (item or item tag, and count), "qi_cost_per_item" and the "outputs" per tier, a recipe may
     * name its "category", "required_refining_rank", "difficulty" (0..{@link #MAX_DIFFICULTY}),
     * "max_result_tier", "fixed_result_tier", "duration_ticks" (positive), "knowledge_id" (a
     * blueprint of this mod), "sort_order", "preserve_input_nbt", "upgrade_target_tier" and an
     * "icon". A missing field keeps the legacy behaviour; an unknown or out-of-range value is
     * refused (IllegalArgumentException).
     */
    public static class Serializer implements net.minecraft.world.item.crafting.RecipeSerializer<RefiningRecipe> {
        /** fromJson */
        public RefiningRecipe m_6729_(ResourceLocation id, com.google.gson.JsonObject json) {
            List<IngredientEntry> ingredients = new ArrayList<>();
            for (com.google.gson.JsonElement element : json.getAsJsonArray("ingredients")) {
                com.google.gson.JsonObject entry = element.getAsJsonObject();
                Ingredient ingredient = entry.has("tag")
                        ? Ingredient.m_204132_(net.minecraft.tags.ItemTags.create(new ResourceLocation(entry.get("tag").getAsString())))
                        : Ingredient.m_43929_(item(entry.get("item").getAsString()));
                int count = entry.has("count") ? entry.get("count").getAsInt() : 1;
                ingredients.add(new IngredientEntry(ingredient, Math.max(1, count)));
            }
            Map<ItemTier, Item> outputs = new EnumMap<>(ItemTier.class);
            com.google.gson.JsonObject out = json.getAsJsonObject("outputs");
            for (ItemTier tier : ItemTier.values()) {
                if (out != null && out.has(tier.id())) outputs.put(tier, item(out.get(tier.id()).getAsString()));
            }
            int qi = json.has("qi_cost_per_item") ? json.get("qi_cost_per_item").getAsInt() : 0;
            RefiningRecipeCategory category = json.has("category")
                    ? RefiningRecipeCategory.requireById(json.get("category").getAsString()) : RefiningRecipeCategory.OTHER;
            RefiningRank rank = json.has("required_refining_rank")
                    ? rank(json.get("required_refining_rank").getAsString()) : RefiningRank.APPRENTICE;
            ResourceLocation knowledge = null;
            if (json.has("knowledge_id")) {
                knowledge = new ResourceLocation(json.get("knowledge_id").getAsString());
                if (!com.teldavo.cultivation.TeldavoCultivationMod.MODID.equals(knowledge.m_135827_())) {
                    throw new IllegalArgumentException("unsupported refining knowledge " + knowledge);
                }
            }
            return new RefiningRecipe(id, ingredients, qi, outputs,
                    json.has("icon") ? item(json.get("icon").getAsString()) : null,
                    json.has("sort_order") ? json.get("sort_order").getAsInt() : 0,
                    tier(json, "fixed_result_tier"),
                    json.has("preserve_input_nbt") ? json.get("preserve_input_nbt").getAsBoolean()
                            : json.has("upgrade_target_tier"),
                    category, rank,
                    json.has("difficulty") ? json.get("difficulty").getAsInt() : 0,
                    tier(json, "max_result_tier"),
                    json.has("duration_ticks") ? json.get("duration_ticks").getAsInt() : DEFAULT_DURATION_TICKS,
                    knowledge, tier(json, "upgrade_target_tier"));
        }

        /** fromNetwork: the fields in the order toNetwork wrote them. */
        public RefiningRecipe m_8005_(ResourceLocation id, net.minecraft.network.FriendlyByteBuf buf) {
            int size = buf.m_130242_();
            List<IngredientEntry> ingredients = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                Item item = item(buf.m_130277_());
                ingredients.add(new IngredientEntry(Ingredient.m_43929_(item), buf.m_130242_()));
            }
            Map<ItemTier, Item> outputs = new EnumMap<>(ItemTier.class);
            for (ItemTier tier : ItemTier.values()) {
                String name = buf.m_130277_();
                if (!name.isEmpty()) outputs.put(tier, item(name));
            }
            int qi = buf.m_130242_();
            Item icon = item(buf.m_130277_());
            int sortOrder = buf.readInt();
            ItemTier fixed = tierOrNull(buf.m_130277_());
            boolean preserve = buf.readBoolean();
            RefiningRecipeCategory category = RefiningRecipeCategory.requireById(buf.m_130277_());
            RefiningRank rank = rank(buf.m_130277_());
            int difficulty = buf.m_130242_();
            ItemTier max = tierOrNull(buf.m_130277_());
            int duration = buf.m_130242_();
            String knowledge = buf.m_130277_();
            ItemTier upgrade = tierOrNull(buf.m_130277_());
            return new RefiningRecipe(id, ingredients, qi, outputs, icon, sortOrder, fixed, preserve, category, rank,
                    difficulty, max, duration, knowledge.isEmpty() ? null : new ResourceLocation(knowledge), upgrade);
        }

        /** toNetwork */
        public void m_6178_(net.minecraft.network.FriendlyByteBuf buf, RefiningRecipe recipe) {
            buf.m_130130_(recipe.ingredientList().size());
            for (IngredientEntry entry : recipe.ingredientList()) {
                buf.m_130070_(name(entry.item()));
                buf.m_130130_(entry.count());
            }
            for (ItemTier tier : ItemTier.values()) {
                Item output = recipe.outputs().get(tier);
                buf.m_130070_(output == null ? "" : name(output));
            }
            buf.m_130130_(recipe.qiCostPerItem());
            buf.m_130070_(name(recipe.iconItem()));
            buf.writeInt(recipe.sortOrder());
            buf.m_130070_(recipe.fixedResultTier() == null ? "" : recipe.fixedResultTier().id());
            buf.writeBoolean(recipe.preserveInputNbt());
            buf.m_130070_(recipe.category().id());
            buf.m_130070_(recipe.requiredRefiningRank().id());
            buf.m_130130_(recipe.difficulty());
            buf.m_130070_(recipe.maxResultTier() == null ? "" : recipe.maxResultTier().id());
            buf.m_130130_(recipe.durationTicks());
            buf.m_130070_(recipe.knowledgeId() == null ? "" : recipe.knowledgeId().toString());
            buf.m_130070_(recipe.upgradeTargetTier() == null ? "" : recipe.upgradeTargetTier().id());
        }

        private static RefiningRank rank(String id) {
            for (RefiningRank rank : RefiningRank.values()) {
                if (rank.id().equals(id)) return rank;
            }
            throw new IllegalArgumentException("unknown refining rank " + id);
        }

        @Nullable
        private static ItemTier tier(com.google.gson.JsonObject json, String key) {
            return json.has(key) ? tierOrNull(json.get(key).getAsString()) : null;
        }

        @Nullable
        private static ItemTier tierOrNull(String id) {
            if (id == null || id.isEmpty()) return null;
            for (ItemTier tier : ItemTier.values()) {
                if (tier.id().equals(id)) return tier;
            }
            throw new IllegalArgumentException("unknown item tier " + id);
        }

        private static Item item(String name) {
            Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new ResourceLocation(name));
            return item == null ? net.minecraft.world.item.Items.f_41852_ : item;
        }

        private static String name(Item item) {
            ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item);
            return key == null ? "minecraft:air" : key.toString();
        }
    }
}
