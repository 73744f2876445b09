package com.teldavo.cultivation.cultivation.alchemy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/**
 * A pill recipe of the alchemy furnace: the ingredients one batch consumes (each an ingredient,
 * a count and, for blood materials, a minimum blood age), the Qi one pill costs and the pill item
 * made for each {@link PillTier} (the tier is rolled by the alchemist's rank). A furnace holding
 * enough for several batches brews them at once, as far as its stored Qi pays.
 */
public class AlchemyRecipe implements Recipe<Container> {
    /** One ingredient of a batch. */
    public record IngredientEntry(Ingredient ingredient, int count, int minBloodAge) {
        public IngredientEntry(Ingredient ingredient, int count) {
            this(ingredient, count, 0);
        }

        /** The item this ingredient names: the first it accepts, or air when it accepts none. */
        public Item item() {
            ItemStack[] choices = ingredient.m_43908_();
            return choices.length == 0 ? net.minecraft.world.item.Items.f_41852_ : choices[0].m_41720_();
        }

        /**
         * Whether the stack is one this ingredient accepts (its count is checked elsewhere). A
         * minimum blood age gates blood essences only: the stack's "BloodAge" must reach it, and
         * an essence with no age at all is refused. Other items ignore the minimum.
         */
        public boolean test(ItemStack stack) {
            if (!ingredient.test(stack)) return false;
            if (minBloodAge <= 0 || !isBloodEssence(stack)) return true;
            return stack.m_41782_() && stack.m_41783_().m_128441_("BloodAge")
                    && stack.m_41783_().m_128451_("BloodAge") >= minBloodAge;
        }

        /** Whether the stack is a blood essence (human-line or beast), the items whose "BloodAge" a minimum blood age applies to. */
        public static boolean isBloodEssence(ItemStack stack) {
            return stack.m_41720_() instanceof com.teldavo.cultivation.item.HumanBloodEssenceItem
                    || stack.m_41720_() instanceof com.teldavo.cultivation.item.BeastBloodEssenceItem;
        }

        /**
         * The name shown for this ingredient: when several items are accepted, the shown one
         * changes every second with the game time.
         */
        public Component displayOptions(long gameTime) {
            ItemStack[] choices = ingredient.m_43908_();
            if (choices.length == 0) return Component.m_237119_();
            int index = (int) Math.floorMod(gameTime / 20L, (long) choices.length);
            return choices[index].m_41786_();
        }
    }

    private final String id;
    private final Item iconItem;
    private final int qiCostPerPill;
    private final List<IngredientEntry> ingredients;
    private final Map<PillTier, Item> outputs;
    /** The chance that each brewed pill survives the second yield roll; 1 means every pill is kept. */
    private final double yieldChance;

    public AlchemyRecipe(String id, Item iconItem, int qiCostPerPill, List<IngredientEntry> ingredients,
                         Map<PillTier, Item> outputs) {
        this(id, iconItem, qiCostPerPill, ingredients, outputs, 1.0D);
    }

    public AlchemyRecipe(String id, Item iconItem, int qiCostPerPill, List<IngredientEntry> ingredients,
                         Map<PillTier, Item> outputs, double yieldChance) {
        this.yieldChance = Math.max(0.0D, Math.min(1.0D, yieldChance));
        this.id = id;
        this.iconItem = iconItem;
        this.qiCostPerPill = Math.max(0, qiCostPerPill);
        this.ingredients = List.copyOf(ingredients);
        this.outputs = Collections.unmodifiableMap(new EnumMap<>(outputs));
    }

    public String id() {
        return id;
    }

    public Component displayName() {
        return Component.m_237115_("alchemy_recipe.teldavo_cultivation." + id);
    }

    public Item iconItem() {
        return iconItem;
    }

    public int qiCostPerPill() {
        return qiCostPerPill;
    }

    /** The chance each brewed pill is kept (see the yield roll of AlchemyBatchResult). */
    public double yieldChance() {
        return yieldChance;
    }

    /** The recipe's own chance that a failed brew is rescued into a pill; these recipes carry none. */
    public double failureRecovery() {
        return 0.0D;
    }

    /** The chance a failed brew is rescued into a pill: the recipe's own plus the alchemist's bonus, kept within 0..1. */
    public double effectiveRecovery(double rescueBonus) {
        return Math.max(0.0D, Math.min(1.0D, failureRecovery() + rescueBonus));
    }

    public List<IngredientEntry> ingredientList() {
        return ingredients;
    }

    /** The pill item made for each tier. */
    public Map<PillTier, Item> outputs() {
        return outputs;
    }

    /** The pill for a rolled tier, or null when this recipe makes none of that tier. */
    public Item outputFor(PillTier tier) {
        return outputs.get(tier);
    }

    /**
     * How many batches the first {@code slotCount} slots (the furnace's input slots) hold the
     * ingredients for and {@code qiCapacity} pays for (never more than the items they hold).
     */
    public int countPossiblePills(Container container, long qiCapacity, int slotCount) {
        int slots = Math.max(0, Math.min(slotCount, container.m_6643_()));
        int items = 0;
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_()) items += stack.m_41613_();
        }
        int best = 0;
        for (int batches = 1; batches <= items; batches++) {
            if (qiCostPerPill > 0 && (long) qiCostPerPill * batches > qiCapacity) break;
            if (allocate(container, batches, slots) == null) break;
            best = batches;
        }
        return best;
    }

    /** How many batches the whole container holds the ingredients for and {@code qiCapacity} pays for. */
    public int countPossiblePills(Container container, long qiCapacity) {
        return countPossiblePills(container, qiCapacity, container.m_6643_());
    }

    /** Per slot, how many items {@code batches} batches take from the first {@code slotCount} slots; null when they cannot be met. */
    public int[] allocate(Container container, int batches, int slotCount) {
        return allocate(ingredients.stream().map(e -> new Need(e::test, e.count())).toList(),
                container, batches, slotCount);
    }

    /** One ingredient to allocate: what it accepts (its minimum blood age included) and how many one batch takes. */
    record Need(java.util.function.Predicate<ItemStack> ingredient, int count) {
    }

    /** Greedy allocation, most constrained ingredient first; shared with the refining recipe. */
    static int[] allocate(List<Need> needs, Container container, int batches, int slotCount) {
        int slots = Math.max(0, Math.min(slotCount, container.m_6643_()));
        int[] left = new int[slots];
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = container.m_8020_(slot);
            left[slot] = stack.m_41619_() ? 0 : stack.m_41613_();
        }
        List<Need> ordered = new ArrayList<>(needs);
        ordered.sort(Comparator.comparingInt(n -> matchingSlots(n.ingredient(), container, slots)));
        int[] taken = new int[slots];
        for (Need need : ordered) {
            long wanted = (long) need.count() * Math.max(1, batches);
            for (int slot = 0; slot < slots && wanted > 0; slot++) {
                if (left[slot] <= 0 || !need.ingredient().test(container.m_8020_(slot))) continue;
                int take = (int) Math.min(left[slot], wanted);
                left[slot] -= take;
                taken[slot] += take;
                wanted -= take;
            }
            if (wanted > 0) return null;
        }
        return taken;
    }

    private static int matchingSlots(java.util.function.Predicate<ItemStack> ingredient, Container container, int slots) {
        int n = 0;
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && ingredient.test(stack)) n++;
        }
        return n;
    }

    /** Position in the recipe list (the file's "sort_order"); 0 keeps load order. */
    public int sortOrder() {
        return sortOrder;
    }

    /** The recipe's own sort position, set once by the serializer that reads it. */
    private int sortOrder;

    /** This recipe with the sort position of its file. */
    public AlchemyRecipe withSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    /** getId: the recipe's id, teldavo_cultivation:ID (or the id as given when it names its namespace). */
    @Override
    public net.minecraft.resources.ResourceLocation m_6423_() {
        return id.contains(":") ? new net.minecraft.resources.ResourceLocation(id)
                : new net.minecraft.resources.ResourceLocation(com.teldavo.cultivation.TeldavoCultivationMod.MODID, id);
    }

    /** Whether the first {@code slotCount} slots hold the ingredients of one batch. */
    public boolean matchesIngredients(Container container, int slotCount) {
        return hasIngredientsFor(container, 1, slotCount);
    }

    /** Whether the first {@code slotCount} slots hold the ingredients of {@code batches} batches. */
    public boolean hasIngredientsFor(Container container, int batches, int slotCount) {
        return allocate(container, batches, slotCount) != null;
    }

    /**
     * Takes the ingredients of {@code batches} batches out of the first {@code slotCount} slots;
     * false, with nothing taken, when they are not all there.
     */
    public boolean tryDeductIngredients(Container container, int batches, int slotCount) {
        int[] taken = allocate(container, batches, slotCount);
        if (taken == null) return false;
        for (int slot = 0; slot < taken.length; slot++) {
            if (taken[slot] > 0) container.m_8020_(slot).m_41774_(taken[slot]);
        }
        container.m_6596_();
        return true;
    }

    /** matches: the container holds the ingredients for one batch. */
    @Override
    public boolean m_5818_(Container container, Level level) {
        return allocate(container, 1, container.m_6643_()) != null;
    }

    /** assemble: one pill of the lowest tier this recipe makes. */
    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registries) {
        for (PillTier tier : PillTier.values()) {
            Item item = outputs.get(tier);
            if (item != null) return new ItemStack(item);
        }
        return ItemStack.f_41583_;
    }

    @Override
    public String toString() {
        return "AlchemyRecipe[" + id + ", ingredients=" + ingredients.size() + ", outputs=" + Arrays.toString(outputs.keySet().toArray()) + "]";
    }

    /**
     * Reads alchemy recipes from their JSON files and carries them over the network. The JSON
     * holds "ingredients" (each an "item", a "count", and for blood essences an optional
     * "min_blood_age", 0 when absent), "qi_cost_per_pill", the "outputs" per pill tier (low, mid,
     * high, supreme, immortal), and optionally an "icon" item and a "yield_chance". The recipe's
     * id is the path of its resource id.
     */
    public static class Serializer implements net.minecraft.world.item.crafting.RecipeSerializer<AlchemyRecipe> {
        /** fromJson */
        public AlchemyRecipe m_6729_(net.minecraft.resources.ResourceLocation id, com.google.gson.JsonObject json) {
            List<IngredientEntry> ingredients = new ArrayList<>();
            for (com.google.gson.JsonElement element : json.getAsJsonArray("ingredients")) {
                com.google.gson.JsonObject entry = element.getAsJsonObject();
                Item item = item(entry.get("item").getAsString());
                int count = entry.has("count") ? entry.get("count").getAsInt() : 1;
                int minBloodAge = entry.has("min_blood_age") ? Math.max(0, entry.get("min_blood_age").getAsInt()) : 0;
                ingredients.add(new IngredientEntry(Ingredient.m_43929_(item), Math.max(1, count), minBloodAge));
            }
            Map<PillTier, Item> outputs = new EnumMap<>(PillTier.class);
            com.google.gson.JsonObject out = json.getAsJsonObject("outputs");
            for (PillTier tier : PillTier.values()) {
                if (out != null && out.has(tier.id())) outputs.put(tier, item(out.get(tier.id()).getAsString()));
            }
            int qiCost = json.has("qi_cost_per_pill") ? json.get("qi_cost_per_pill").getAsInt() : 0;
            Item icon = json.has("icon") ? item(json.get("icon").getAsString())
                    : outputs.getOrDefault(PillTier.LOW, ingredients.isEmpty()
                            ? net.minecraft.world.item.Items.f_41852_ : ingredients.get(0).item());
            double yield = json.has("yield_chance") ? json.get("yield_chance").getAsDouble() : 1.0D;
            return new AlchemyRecipe(id.m_135815_(), icon, qiCost, ingredients, outputs, yield)
                    .withSortOrder(json.has("sort_order") ? json.get("sort_order").getAsInt() : 0);
        }

        /** fromNetwork: the fields in the order toNetwork wrote them. */
        public AlchemyRecipe m_8005_(net.minecraft.resources.ResourceLocation id, net.minecraft.network.FriendlyByteBuf buf) {
            int size = buf.m_130242_();
            List<IngredientEntry> ingredients = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                Item item = item(buf.m_130277_());
                int count = buf.m_130242_();
                int minBloodAge = buf.m_130242_();
                ingredients.add(new IngredientEntry(Ingredient.m_43929_(item), count, minBloodAge));
            }
            Map<PillTier, Item> outputs = new EnumMap<>(PillTier.class);
            for (PillTier tier : PillTier.values()) {
                String name = buf.m_130277_();
                if (!name.isEmpty()) outputs.put(tier, item(name));
            }
            int qiCost = buf.m_130242_();
            Item icon = item(buf.m_130277_());
            double yield = buf.readDouble();
            return new AlchemyRecipe(id.m_135815_(), icon, qiCost, ingredients, outputs, yield).withSortOrder(buf.m_130242_());
        }

        /** toNetwork */
        public void m_6178_(net.minecraft.network.FriendlyByteBuf buf, AlchemyRecipe recipe) {
            buf.m_130130_(recipe.ingredientList().size());
            for (IngredientEntry entry : recipe.ingredientList()) {
                buf.m_130070_(name(entry.item()));
                buf.m_130130_(entry.count());
                buf.m_130130_(entry.minBloodAge());
            }
            for (PillTier tier : PillTier.values()) {
                Item output = recipe.outputs().get(tier);
                buf.m_130070_(output == null ? "" : name(output));
            }
            buf.m_130130_(recipe.qiCostPerPill());
            buf.m_130070_(name(recipe.iconItem()));
            buf.writeDouble(recipe.yieldChance());
            buf.m_130130_(recipe.sortOrder());
        }

        private static Item item(String name) {
            Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(name));
            return item == null ? net.minecraft.world.item.Items.f_41852_ : item;
        }

        private static String name(Item item) {
            net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item);
            return key == null ? "minecraft:air" : key.toString();
        }
    }
}
