/*
 * Checks, inside Forge game tests, that the mod's refining and crafting recipes load with the
 * expected ingredients, accept the current ingredient sets, reject the legacy sets, and produce
 * the right outputs. Fixed spec tables of RefiningSpec and CraftingSpec feed assertRefiningRecipe
 * and assertCraftingRecipe, which build real containers through the item, refiningInput and
 * craftingInput helpers and run the loaded recipes against them. A third test sweeps every loaded
 * recipe in the teldavo_cultivation namespace through auditActiveRecipes to count recipes and
 * cinnabar references and to collect any uses of the items in RemovedRecipeItems. Item ids are
 * resolved through ForgeRegistries when the tests run, so the mod's items must already be
 * registered.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

/**
 * Game tests for the refining and crafting recipe replacements.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RefiningR4RecipeGameTests {

    /**
     * Batch name that all three tests pass to m_177043_ so they are grouped together.
     */
    public static final String BATCH = "refiningR4RecipeBatch";

    /**
     * Number of refining recipes in the teldavo_cultivation namespace that the audit must find.
     * Adding or removing a mod refining recipe means updating this value and the 371 in the
     * failure message.
     */
    private static final int EXPECTED_REFINING_RECIPE_COUNT = 371;

    /**
     * Each spec gives the recipe path, the expected output path, the current ingredient rows and a
     * legacy list that must not match. Current rows must appear in the same order as the loaded
     * recipe's ingredientList, because assertRefiningRecipe compares them index by index.
     */
    private static final List<RefiningSpec> METAL_RECIPES = List.of(
            refining("refined_iron", "refined_iron",
                    ingredients(item("minecraft:iron_ingot", 1), lowStone(1)),
                    ingredients(item("minecraft:iron_ingot", 2), item("minecraft:coal", 1))),
            refining("refined_gold", "refined_gold",
                    ingredients(item("minecraft:gold_ingot", 1), lowStone(1)),
                    ingredients(item("minecraft:gold_ingot", 2), item("minecraft:quartz", 1))),
            refining("xuan_iron_transmutation", "xuan_iron",
                    ingredients(item(mod("refined_iron"), 2), midStone(1)),
                    ingredients(item(mod("refined_iron"), 3), item("minecraft:obsidian", 1), midStone(1))),
            refining("cold_iron_transmutation", "cold_iron",
                    ingredients(item(mod("refined_iron"), 2), item(mod("snow_soul_lotus"), 1), midStone(1)),
                    ingredients(item(mod("refined_iron"), 2), item("minecraft:blue_ice", 1), lowStone(1))),
            refining("red_copper_transmutation", "red_copper",
                    ingredients(item("minecraft:copper_ingot", 2), lowStone(1)),
                    ingredients(item("minecraft:copper_ingot", 3), item("minecraft:blaze_powder", 1), lowStone(1)))
    );

    /**
     * Same shape as METAL_RECIPES. Every list here has at most five entries, which fits the
     * six-slot container that refiningInput builds; blood_transformation_talisman's legacy list is
     * the longest.
     */
    private static final List<RefiningSpec> SIMPLIFIED_REFINING_RECIPES = List.of(
            refining("azure_wind_fan", "azure_wind_fan",
                    ingredients(item(mod("peach_wood"), 3), item(mod("wind_feather_grass"), 1), lowStone(3)),
                    ingredients(item(mod("peach_wood"), 3), item("minecraft:phantom_membrane", 1), lowStone(3))),
            refining("chi_yan_sword", "chi_yan_sword_low",
                    ingredients(lowStone(1), item(mod("red_copper"), 2), item(mod("flame_pepper"), 1)),
                    ingredients(lowStone(1), item(mod("red_copper"), 2), item("minecraft:blaze_powder", 1))),
            refining("blood_transformation_talisman", "blood_transformation_talisman",
                    ingredients(item(mod("talisman_paper"), 1), item(mod("cinnabar"), 9),
                            item(mod("flame_pepper"), 1), item(mod("high_spirit_stone"), 1)),
                    ingredients(item(mod("talisman_paper"), 1), item(mod("ink"), 1),
                            item("minecraft:redstone", 8), item("minecraft:blaze_powder", 1),
                            item(mod("high_spirit_stone"), 1))),
            refining("fire_cleansing_charm", "fire_cleansing_charm",
                    ingredients(item(mod("red_copper"), 1), item(mod("blood_peach_wood"), 1),
                            item(mod("flame_pepper"), 1), lowStone(2)),
                    ingredients(item(mod("red_copper"), 1), item(mod("blood_peach_wood"), 1),
                            item("minecraft:blaze_powder", 1), lowStone(2))),
            refining("han_bing_sword", "han_bing_sword_low",
                    ingredients(lowStone(1), item(mod("cold_iron"), 2), item(mod("snow_soul_lotus"), 2)),
                    ingredients(lowStone(1), item(mod("cold_iron"), 2), item("minecraft:blue_ice", 1),
                            item(mod("snow_soul_lotus"), 1))),
            refining("maze_flag", "low_maze_flag",
                    ingredients(lowStone(5), item("minecraft:stick", 3)),
                    ingredients(lowStone(1), item("minecraft:ender_pearl", 4), item("minecraft:stick", 3))),
            refining("storage_bag", "storage_bag_low",
                    ingredients(lowStone(2), item("minecraft:leather", 4), item("minecraft:string", 2)),
                    ingredients(lowStone(1), item("minecraft:leather", 4), item("minecraft:string", 2),
                            item("minecraft:ender_pearl", 1))),
            refining("windstep_anklet", "windstep_anklet",
                    ingredients(item(mod("refined_iron"), 1), item("minecraft:feather", 2),
                            item(mod("wind_feather_grass"), 1), lowStone(2)),
                    ingredients(item(mod("refined_iron"), 1), item("minecraft:feather", 2),
                            item("minecraft:phantom_membrane", 1), lowStone(2)))
    );

    /**
     * Grids are nine item ids in row-major order for a 3x3 table, with "" marking an empty cell.
     * Each current grid holds cinnabar in the cells where its legacy grid holds redstone, so the
     * recipe must tell the two apart by that one item.
     */
    private static final List<CraftingSpec> SIMPLIFIED_CRAFTING_RECIPES = List.of(
            crafting("divination_compass", "divination_compass",
                    grid("", mod("cinnabar"), "", mod("cinnabar"), "minecraft:compass", mod("cinnabar"),
                            "", mod("cinnabar"), ""),
                    grid("", "minecraft:redstone", "", "minecraft:redstone", "minecraft:compass",
                            "minecraft:redstone", "", "minecraft:redstone", "")),
            crafting("formation_compass", "formation_compass",
                    grid("minecraft:iron_ingot", mod("cinnabar"), "minecraft:iron_ingot", mod("cinnabar"),
                            "minecraft:compass", mod("cinnabar"), "minecraft:iron_ingot",
                            mod("low_spirit_stone"), "minecraft:iron_ingot"),
                    grid("minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot",
                            "minecraft:redstone", "minecraft:compass", "minecraft:redstone",
                            "minecraft:iron_ingot", mod("low_spirit_stone"), "minecraft:iron_ingot"))
    );

    /**
     * Menu passed only because TransientCraftingContainer needs an owner; its id is -1 and its
     * type null, and a single instance is shared by every grid craftingInput builds.
     */
    private static final AbstractContainerMenu DUMMY_MENU = new AbstractContainerMenu(null, -1) {
        @Override
        public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_6875_(@NotNull Player player) {
            return false;
        }

        @Override
        public void m_6199_(@NotNull Container container) {
        }
    };

    private RefiningR4RecipeGameTests() {
    }

    /**
     * Runs each metal spec through the full refining check. m_177412_ is reached only if no check
     * in the loop has thrown.
     */
    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40
    )
    public static void metalRecipesMatchConsumeAndProduce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        for (RefiningSpec spec : METAL_RECIPES) {
            assertRefiningRecipe(helper, level, spec);
        }
        helper.m_177412_();
    }

    /**
     * Checks the simplified refining and crafting specs, then that the ink recipe id no longer
     * resolves and that the ACADEMY_STUDENT starter items hold four cinnabar and no ink.
     */
    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40
    )
    public static void affectedRecipesRejectLegacyAndAcceptCultivationReplacements(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        for (RefiningSpec spec : SIMPLIFIED_REFINING_RECIPES) {
            assertRefiningRecipe(helper, level, spec);
        }
        for (CraftingSpec spec : SIMPLIFIED_CRAFTING_RECIPES) {
            assertCraftingRecipe(helper, level, spec);
        }
        // m_44043_ returns an Optional, so an empty result means no recipe with id
        // teldavo_cultivation:ink is loaded.
        helper.m_246336_(level.m_7465_().m_44043_(modId("ink")).isEmpty(),
                "The retired ink conversion recipe must no longer load");
        java.util.List<ItemStack> academyStarterItems = Identity.ACADEMY_STUDENT.starterItems();
        // countItem adds up stack sizes, so one stack of four cinnabar and four stacks of one both
        // pass this check.
        helper.m_246336_(countItem(academyStarterItems, ModItems.CINNABAR.get()) == 4
                        && countItem(academyStarterItems, ModItems.INK.get()) == 0,
                "Academy Student must receive four cinnabar and no retired ink");
        helper.m_177412_();
    }

    /**
     * Audits every loaded mod recipe. Checks the refining and crafting counts, requires at least a
     * minimum of cinnabar references, and fails with the offender list if any removed item is
     * still used.
     */
    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40
    )
    public static void removedIngredientsHaveZeroActiveRecipeReferences(GameTestHelper helper) {
        RecipeAudit audit = auditActiveRecipes(helper.m_177100_());
        // The expected crafting count goes up by one when the patchouli mod is loaded.
        int expectedCraftingRecipes = ModList.get().isLoaded("patchouli") ? 52 : 51;
        helper.m_246336_(audit.refiningRecipes() == EXPECTED_REFINING_RECIPE_COUNT,
                "R4 must scan all 371 loaded refining recipes, including N10 armor recipes; found "
                        + audit.refiningRecipes());
        helper.m_246336_(audit.craftingRecipes() == expectedCraftingRecipes,
                "R4 loaded mod crafting recipe count mismatch: expected " + expectedCraftingRecipes
                        + ", found " + audit.craftingRecipes());
        // This counts matching candidate stacks, not recipes. A recipe with cinnabar in several
        // ingredients counts once per ingredient, so divination_compass alone adds four.
        helper.m_246336_(audit.cinnabarReferences() >= 9,
                "The replacement audit must observe the active cinnabar recipes");
        helper.m_246336_(audit.offenders().isEmpty(),
                "Removed ingredients remain in active recipes: " + audit.offenders());
        helper.m_177412_();
    }

    /**
     * Compares a loaded refining recipe with its spec row by row, then matches, assembles, deducts
     * from and rejects real containers. A missing recipe throws an AssertionError at once instead
     * of going through m_246336_.
     */
    private static void assertRefiningRecipe(GameTestHelper helper, ServerLevel level, RefiningSpec spec) {
        RefiningRecipe recipe = RefiningRecipes.byId(level, spec.recipeId()).orElseThrow(
                () -> new AssertionError("Missing refining recipe " + spec.recipeId()));
        helper.m_246336_(recipe.ingredientList().size() == spec.current().size(),
                spec.recipeId() + " ingredient row count mismatch");
        for (int index = 0; index < spec.current().size(); index++) {
            RefiningRecipe.IngredientEntry actual = recipe.ingredientList().get(index);
            IngredientSpec expected = spec.current().get(index);
            // Each row must resolve to exactly one candidate stack with the expected id and count,
            // and the ingredient must accept a fresh stack of that item. A tag or multi-item
            // ingredient fails here even if it contains the expected item.
            ItemStack[] candidates = actual.ingredient().m_43908_();
            helper.m_246336_(actual.count() == expected.count()
                            && candidates.length == 1
                            && idOf(candidates[0].m_41720_()).equals(expected.itemId())
                            && actual.ingredient().test(new ItemStack(item(expected.itemId()))),
                    spec.recipeId() + " ingredient row " + index + " mismatch");
        }

        // The whole six-slot container size is passed, so empty trailing slots take part in the
        // match.
        SimpleContainer current = refiningInput(spec.current());
        helper.m_246336_(recipe.matchesIngredients(current, current.m_6643_()),
                spec.recipeId() + " must accept the R4 ingredient multiset");
        assertOutputs(helper, level, recipe, spec.outputId());
        // The spec counts equal the recipe counts, so deducting one craft must empty every slot.
        // For refined_iron, one iron ingot and one low spirit stone go in and nothing may remain.
        recipe.deductIngredients(current, 1);
        helper.m_246336_(containerIsEmpty(current),
                spec.recipeId() + " must consume exactly one R4 ingredient set");

        // The legacy list builds a fresh container. For refined_iron it is two iron ingots and one
        // coal with no spirit stone, which must not match.
        SimpleContainer legacy = refiningInput(spec.legacy());
        helper.m_246336_(!recipe.matchesIngredients(legacy, legacy.m_6643_()),
                spec.recipeId() + " must reject its pre-R4 ingredient multiset");
    }

    /**
     * Loads the crafting recipe by id and requires it to be a CraftingRecipe before the cast. It
     * must match the cinnabar grid, give the expected output item from that grid, and refuse the
     * redstone grid.
     */
    private static void assertCraftingRecipe(GameTestHelper helper, ServerLevel level, CraftingSpec spec) {
        Recipe<?> loaded = level.m_7465_().m_44043_(modId(spec.recipeId())).orElseThrow(
                () -> new AssertionError("Missing crafting recipe " + spec.recipeId()));
        helper.m_246336_(loaded instanceof CraftingRecipe,
                spec.recipeId() + " must load as a crafting recipe");
        CraftingRecipe recipe = (CraftingRecipe) loaded;
        TransientCraftingContainer current = craftingInput(spec.currentGrid());
        helper.m_246336_(recipe.m_5818_(current, level),
                spec.recipeId() + " must accept its cinnabar pattern");
        // The output comparison uses only the item id, so the count of the assembled stack is not
        // checked.
        helper.m_246336_(idOf(recipe.m_5874_(current, level.m_9598_()).m_41720_()).equals(mod(spec.outputId())),
                spec.recipeId() + " output mismatch");
        TransientCraftingContainer legacy = craftingInput(spec.legacyGrid());
        helper.m_246336_(!recipe.m_5818_(legacy, level),
                spec.recipeId() + " must reject its redstone pattern");
    }

    /**
     * Walks refining recipes and then vanilla crafting-type recipes, skipping any whose id
     * namespace is not teldavo_cultivation. Kept recipes are counted, their ingredients and result
     * item are checked against removedRecipeItems, and their cinnabar candidates are tallied.
     */
    private static RecipeAudit auditActiveRecipes(ServerLevel level) {
        List<String> offenders = new ArrayList<>();
        int refiningRecipes = 0;
        int craftingRecipes = 0;
        int cinnabarReferences = 0;

        for (RefiningRecipe recipe : RefiningRecipes.all(level)) {
            if (!recipe.m_6423_().m_135827_().equals("teldavo_cultivation")) {
                continue;
            }
            refiningRecipes++;
            for (RefiningRecipe.IngredientEntry entry : recipe.ingredientList()) {
                cinnabarReferences += auditIngredient(recipe.m_6423_(), entry.ingredient(), offenders);
            }
            auditOutput(recipe.m_6423_(), recipe.m_8043_(level.m_9598_()), offenders);
        }

        // Only recipes of RecipeType.f_44107_ are scanned here; other recipe types in the
        // namespace are not counted.
        for (CraftingRecipe recipe : level.m_7465_().m_44013_(RecipeType.f_44107_)) {
            if (!recipe.m_6423_().m_135827_().equals("teldavo_cultivation")) {
                continue;
            }
            craftingRecipes++;
            for (Ingredient ingredient : recipe.m_7527_()) {
                cinnabarReferences += auditIngredient(recipe.m_6423_(), ingredient, offenders);
            }
            auditOutput(recipe.m_6423_(), recipe.m_8043_(level.m_9598_()), offenders);
        }

        // The offender list is copied into an unmodifiable list before being returned in the
        // record.
        return new RecipeAudit(refiningRecipes, craftingRecipes, cinnabarReferences, List.copyOf(offenders));
    }

    /**
     * Checks every candidate stack of one ingredient. It returns that ingredient's cinnabar count
     * and appends to the shared offenders list as a side effect. A candidate can be both counted
     * and reported, and a recipe that uses one removed item in several ingredients gets one entry
     * each time.
     */
    private static int auditIngredient(ResourceLocation recipeId, Ingredient ingredient, List<String> offenders) {
        int cinnabarReferences = 0;
        for (ItemStack candidate : ingredient.m_43908_()) {
            if (candidate.m_150930_(ModItems.CINNABAR.get())) {
                cinnabarReferences++;
            }
            if (removedRecipeItems().contains(candidate.m_41720_())) {
                offenders.add(recipeId + " -> " + idOf(candidate.m_41720_()));
            }
        }
        return cinnabarReferences;
    }

    /**
     * An empty output is skipped first, so recipes with no result never add an offender.
     */
    private static void auditOutput(ResourceLocation recipeId, ItemStack output, List<String> offenders) {
        if (!output.m_41619_() && removedRecipeItems().contains(output.m_41720_())) {
            offenders.add(recipeId + " -> output " + idOf(output.m_41720_()));
        }
    }

    private static Set<Item> removedRecipeItems() {
        return RemovedRecipeItems.VALUE;
    }

    // Holder class so the set is built lazily, after the mod items are registered.
    private static final class RemovedRecipeItems {
        /**
         * Set.of throws on duplicate or null elements, so each listed item must be distinct and
         * INK must resolve to a non-null item when the holder is first loaded.
         */
        private static final Set<Item> VALUE = Set.of(
                Items.f_42584_, Items.f_42363_, Items.f_42593_, Items.f_42451_,
                Items.f_42714_, Items.f_42532_, ModItems.INK.get()
        );
    }

    /**
     * Every ItemTier must map to the same output item. The recipe is then assembled from a
     * container rebuilt from its own ingredient rows, so this step does not depend on the spec's
     * ingredient list.
     */
    private static void assertOutputs(GameTestHelper helper, ServerLevel level,
                                      RefiningRecipe recipe, String outputId) {
        for (ItemTier tier : ItemTier.values()) {
            helper.m_246336_(idOf(recipe.outputs().get(tier)).equals(mod(outputId)),
                    recipe.m_6423_() + " output mismatch at " + tier.id());
        }
        helper.m_246336_(idOf(recipe.m_5874_(refiningInput(recipeIngredients(recipe)), level.m_9598_()).m_41720_())
                        .equals(mod(outputId)),
                recipe.m_6423_() + " assembled output mismatch");
    }

    /**
     * Turns loaded ingredient rows back into specs. Any row with more or fewer than one candidate
     * stops the test with an AssertionError, because a single exact item is needed to rebuild the
     * input.
     */
    private static List<IngredientSpec> recipeIngredients(RefiningRecipe recipe) {
        List<IngredientSpec> ingredients = new ArrayList<>();
        for (RefiningRecipe.IngredientEntry entry : recipe.ingredientList()) {
            ItemStack[] candidates = entry.ingredient().m_43908_();
            if (candidates.length != 1) {
                throw new AssertionError(recipe.m_6423_() + " must use exact R4 item ingredients");
            }
            ingredients.add(item(idOf(candidates[0].m_41720_()), entry.count()));
        }
        return List.copyOf(ingredients);
    }

    /**
     * Spec entries go into slots 0 to n-1 in order, and the remaining slots of the six stay empty.
     * Callers keep their lists within six entries.
     */
    private static SimpleContainer refiningInput(List<IngredientSpec> ingredients) {
        SimpleContainer input = new SimpleContainer(6);
        for (int index = 0; index < ingredients.size(); index++) {
            IngredientSpec ingredient = ingredients.get(index);
            input.m_6836_(index, new ItemStack(item(ingredient.itemId()), ingredient.count()));
        }
        return input;
    }

    /**
     * Exactly nine entries are required. Index i fills row i / 3, column i % 3, and "" leaves that
     * cell empty, so the layout of the grid is what the recipe sees.
     */
    private static TransientCraftingContainer craftingInput(List<String> grid) {
        if (grid.size() != 9) {
            throw new IllegalArgumentException("Crafting grid must have 9 slots");
        }
        TransientCraftingContainer input = new TransientCraftingContainer(DUMMY_MENU, 3, 3);
        for (int index = 0; index < grid.size(); index++) {
            if (!grid.get(index).isEmpty()) {
                input.m_6836_(index, new ItemStack(item(grid.get(index))));
            }
        }
        return input;
    }

    /**
     * Returns true only when every slot reports empty through m_41619_. This is the check that a
     * deduction removed the full ingredient set.
     */
    private static boolean containerIsEmpty(SimpleContainer container) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (!container.m_8020_(slot).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the stack sizes of every stack matching the item; an empty list gives 0.
     */
    private static int countItem(List<ItemStack> stacks, net.minecraft.world.item.Item item) {
        return stacks.stream()
                .filter(stack -> stack.m_150930_(item))
                .mapToInt(ItemStack::m_41613_)
                .sum();
    }

    /**
     * Any id that is unknown, or that resolves to Items.f_41852_, throws an AssertionError, so a
     * misspelled spec id fails the test with the id in the message.
     */
    private static net.minecraft.world.item.Item item(String itemId) {
        net.minecraft.world.item.Item resolved = ForgeRegistries.ITEMS.getValue(resource(itemId));
        if (resolved == null || resolved == Items.f_41852_) {
            throw new AssertionError("Missing item " + itemId);
        }
        return resolved;
    }

    /**
     * Splits at the first colon and rejects a missing colon, an empty namespace or an empty path.
     * For example "minecraft:iron_ingot" has its colon at 9 and gives namespace "minecraft" and
     * path "iron_ingot", while ":x" has it at 0 and is rejected.
     */
    private static ResourceLocation resource(String value) {
        int separator = value.indexOf(':');
        if (separator <= 0 || separator == value.length() - 1) {
            throw new IllegalArgumentException("Invalid resource location " + value);
        }
        return ResourceLocation.fromNamespaceAndPath(
                value.substring(0, separator), value.substring(separator + 1));
    }

    /**
     * Used for recipe ids, which the specs store as bare paths in the mod namespace.
     */
    private static ResourceLocation modId(String path) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", path);
    }

    /**
     * String form of a mod id, matching what idOf returns, so the two can be compared with equals.
     */
    private static String mod(String path) {
        return "teldavo_cultivation:" + path;
    }

    /**
     * A null key becomes the string "minecraft:air", so an unregistered item simply fails the id
     * comparisons instead of throwing.
     */
    private static String idOf(net.minecraft.world.item.Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id == null ? "minecraft:air" : id.toString();
    }

    private static IngredientSpec item(String itemId, int count) {
        return new IngredientSpec(itemId, count);
    }

    /**
     * Spec entry for low_spirit_stone, the most common ingredient in the tables above.
     */
    private static IngredientSpec lowStone(int count) {
        return item(mod("low_spirit_stone"), count);
    }

    private static IngredientSpec midStone(int count) {
        return item(mod("mid_spirit_stone"), count);
    }

    private static List<IngredientSpec> ingredients(IngredientSpec... ingredients) {
        return List.of(ingredients);
    }

    private static List<String> grid(String... items) {
        return List.of(items);
    }

    private static RefiningSpec refining(String recipeId, String outputId,
                                         List<IngredientSpec> current,
                                         List<IngredientSpec> legacy) {
        return new RefiningSpec(recipeId, outputId, current, legacy);
    }

    private static CraftingSpec crafting(String recipeId, String outputId,
                                         List<String> currentGrid,
                                         List<String> legacyGrid) {
        return new CraftingSpec(recipeId, outputId, currentGrid, legacyGrid);
    }

    /**
     * itemId is a full "namespace:path" string, and count is the stack size the recipe row must
     * require.
     */
    private record IngredientSpec(String itemId, int count) {
    }

    /**
     * recipeId and outputId are bare paths in the mod namespace, while the ingredient ids are full
     * ids. legacy is the ingredient set the recipe must reject.
     */
    private record RefiningSpec(String recipeId, String outputId,
                                List<IngredientSpec> current,
                                List<IngredientSpec> legacy) {
    }

    /**
     * Both grids must hold nine entries for craftingInput to accept them.
     */
    private record CraftingSpec(String recipeId, String outputId,
                                List<String> currentGrid,
                                List<String> legacyGrid) {
    }

    /**
     * refiningRecipes and craftingRecipes count only the mod's recipes. Each offender string names
     * a recipe and either an ingredient item or its output.
     */
    private record RecipeAudit(int refiningRecipes, int craftingRecipes,
                               int cinnabarReferences, List<String> offenders) {
    }

}
