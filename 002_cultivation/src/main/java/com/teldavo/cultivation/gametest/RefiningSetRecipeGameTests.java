/*
 * Checks that the loaded refining recipes for ten artifact ids match hard-coded expectations, and
 * that three retired families have neither a base recipe nor any upgrade recipe. Each expectation
 * is built by expected(), which adds the mod namespace to bare item names. It is compared with the
 * recipe that RefiningRecipes.byId returns, using "id=count" strings made by stackKey and itemId.
 * A second test writes one recipe through RefiningRecipe.Serializer into a Netty buffer, reads it
 * back and compares its gating fields. Every check passes a boolean and a message to
 * helper.m_246336_.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipeCategory;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RefiningSetRecipeGameTests {
    /**
     * Prefix added to bare item names in expected() and used in the demon-core check, so that keys
     * match the "namespace:path" form that ResourceLocation.toString produces for registered
     * items.
     */
    private static final String X = "teldavo_cultivation:";

    private RefiningSetRecipeGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void allTenActiveSetRecipesLoadExactFrozenContracts(GameTestHelper helper) {
        // List order is part of the contract, because the loop expects sortOrder 200 + index:
        // impermanence_ring must be 200 and azure_dragon_blade 209. Inserting an entry shifts
        // every later expected sort order. Ingredient strings must also follow the recipe's
        // ingredientList order.
        List<ExpectedRecipe> expected = List.of(
                expected("impermanence_ring", RefiningRecipeCategory.ACCESSORY, ItemTier.LOW, RefiningRank.APPRENTICE,
                        120, 240, RefiningKnowledgeService.WUSHUANG,
                        "refined_gold=2", "cold_iron=1", "demon_core_tier_1=1", "low_spirit_stone=2"),
                expected("twin_jade", RefiningRecipeCategory.ACCESSORY, ItemTier.LOW, RefiningRank.APPRENTICE,
                        120, 240, RefiningKnowledgeService.WUSHUANG,
                        "minecraft:emerald=1", "refined_gold=1", "peach_wood=1", "demon_bone=1", "low_spirit_stone=2"),
                expected("soul_seizing_bell", RefiningRecipeCategory.ACCESSORY, ItemTier.LOW, RefiningRank.RANK_1,
                        180, 320, RefiningKnowledgeService.DUOLING,
                        "red_copper=3", "demon_bone=3", "blood_peach_wood=1", "low_spirit_stone=3"),
                expected("heartlink_pendant", RefiningRecipeCategory.ACCESSORY, ItemTier.LOW, RefiningRank.RANK_1,
                        180, 320, RefiningKnowledgeService.DUOLING,
                        "refined_gold=2", "cold_iron=1", "demon_core_tier_1=1",
                        "thunderstruck_peach_wood=1", "low_spirit_stone=3"),
                expected("guiyuan_cap", RefiningRecipeCategory.ARMOR, ItemTier.LOW, RefiningRank.RANK_2,
                        360, 480, RefiningKnowledgeService.GUIYUAN,
                        "demon_bone=2", "refined_gold=2", "peach_wood=2", "demon_core_tier_1=1", "low_spirit_stone=2"),
                expected("origin_returning_robe", RefiningRecipeCategory.ARMOR, ItemTier.LOW, RefiningRank.RANK_2,
                        480, 600, RefiningKnowledgeService.GUIYUAN,
                        "demon_bone=4", "refined_gold=2", "cold_iron=3", "blood_peach_wood=2",
                        "demon_core_tier_1=1", "low_spirit_stone=2"),
                expected("guiyuan_leggings", RefiningRecipeCategory.ARMOR, ItemTier.LOW, RefiningRank.RANK_2,
                        440, 560, RefiningKnowledgeService.GUIYUAN,
                        "demon_bone=5", "refined_iron=3", "blood_peach_wood=1", "demon_core_tier_1=1",
                        "low_spirit_stone=2"),
                expected("vital_qi_boots", RefiningRecipeCategory.ARMOR, ItemTier.LOW, RefiningRank.RANK_2,
                        420, 540, RefiningKnowledgeService.GUIYUAN,
                        "demon_bone=5", "refined_iron=4", "peach_wood=2", "demon_core_tier_1=1", "low_spirit_stone=2"),
                expected("unbreakable_shield", RefiningRecipeCategory.TREASURE, ItemTier.LOW, RefiningRank.RANK_4,
                        1500, 1000, RefiningKnowledgeService.BUMIE,
                        "xuan_armor_shard=3", "xuan_iron=6", "demon_bone=4", "thunderstruck_wood=2",
                        "demon_core_tier_1=2", "low_spirit_stone=2"),
                expected("azure_dragon_blade", RefiningRecipeCategory.WEAPON, ItemTier.LOW, RefiningRank.RANK_8,
                        18000, 2800, RefiningKnowledgeService.SIXIANG,
                        "xuan_iron=12", "cold_iron=8", "thunderstruck_peach_wood=4", "demon_bone=8",
                        "demon_core_tier_1=6", "low_spirit_stone=2"));
        for (int index = 0; index < expected.size(); index++) {
            ExpectedRecipe contract = expected.get(index);
            // A missing recipe throws an AssertionError naming the id, so the checks below never
            // run against an absent recipe.
            RefiningRecipe recipe = RefiningRecipes.byId(helper.m_177100_(), contract.id)
                    .orElseThrow(() -> new AssertionError("Missing refining set recipe " + contract.id));
            // Fixed and max result tier must both equal the contract tier, so each recipe yields
            // exactly one tier. Difficulty 0 and preserveInputNbt false are required for all ten
            // recipes.
            helper.m_246336_(recipe.sortOrder() == 200 + index
                            && recipe.category() == contract.category
                            && recipe.fixedResultTier() == contract.tier
                            && recipe.maxResultTier() == contract.tier
                            && recipe.requiredRefiningRank() == contract.rank
                            && recipe.difficulty() == 0
                            && recipe.qiCostPerItem() == contract.qi
                            && recipe.durationTicks() == contract.duration
                            && contract.knowledge.equals(recipe.knowledgeId())
                            && !recipe.preserveInputNbt(),
                    contract.id + " metadata contract mismatch");
            // The loop below indexes ingredientList by contract position, so it relies on the two
            // sizes being equal. Every contract here lists at most six ingredients;
            // origin_returning_robe, unbreakable_shield and azure_dragon_blade list exactly six.
            helper.m_246336_(recipe.ingredientList().size() == contract.ingredients.size()
                            && recipe.ingredientList().size() <= 6,
                    contract.id + " ingredient count must fit the six-slot furnace");
            for (int ingredientIndex = 0; ingredientIndex < contract.ingredients.size(); ingredientIndex++) {
                RefiningRecipe.IngredientEntry actual = recipe.ingredientList().get(ingredientIndex);
                // Comparison is by registry key plus count. For example, an entry of cold iron
                // with count 1 must render as "teldavo_cultivation:cold_iron=1" to equal the
                // contract string.
                helper.m_246336_(stackKey(actual.item(), actual.count())
                                .equals(contract.ingredients.get(ingredientIndex)),
                        contract.id + " ingredient mismatch at index " + ingredientIndex);
                // For entries whose expected key is the tier-1 demon core, the entry's Ingredient
                // itself must also accept the TRUE_IMMORTAL core from ModItems.DEMON_CORES.
                // Matching only the listed item would fail this check.
                if (contract.ingredients.get(ingredientIndex).startsWith(X + "demon_core_tier_1=")) {
                    helper.m_246336_(actual.ingredient().test(new ItemStack((ItemLike) ModItems.DEMON_CORES
                            .get(Realm.TRUE_IMMORTAL).get())),
                            contract.id + " must accept every intact demon-core tier through tag");
                }
            }
            // Families are looked up by the same id as the recipe. The family must hold one entry
            // per ItemTier constant.
            Map<ItemTier, RegistryObject<Item>> family = ModItems.ARTIFACT_ITEM_FAMILIES.get(contract.id);
            helper.m_246336_(family != null && family.size() == ItemTier.values().length,
                    contract.id + " must have an exact five-tier artifact family");
            // This explicit throw stops family.get from running on null, whatever m_246336_ does
            // with a false condition.
            if (family == null) {
                throw new AssertionError("Missing set artifact family " + contract.id);
            }
            // The recipe's LOW output must be the same Item instance as the family's LOW entry,
            // compared by reference.
            Item expectedOutput = family.get(ItemTier.LOW).get();
            helper.m_246336_(recipe.outputs().get(ItemTier.LOW) == expectedOutput,
                    contract.id + " base recipe must resolve the family's LOW identity");
            // The loop includes LOW again and requires every tier key of outputs to map to that
            // same LOW item, so the produced item does not vary with tier.
            for (ItemTier tier : ItemTier.values()) {
                helper.m_246336_(recipe.outputs().get(tier) == expectedOutput,
                        contract.id + " must map every output tier to one LOW item");
            }
        }
        // Each retired family gets five lookups: the base id plus four upgrade ids such as
        // "refining_upgrade/white_tiger_helmet_to_mid". That makes fifteen ids in all, and each
        // must be absent.
        for (String familyId : List.of("white_tiger_helmet", "vermilion_bird_armor", "black_tortoise_boots")) {
            helper.m_246336_(RefiningRecipes.byId(helper.m_177100_(), familyId).isEmpty(),
                    familyId + " retired base recipe must remain absent");
            for (String target : List.of("mid", "high", "supreme", "immortal")) {
                String recipeId = "refining_upgrade/" + familyId + "_to_" + target;
                helper.m_246336_(RefiningRecipes.byId(helper.m_177100_(), recipeId).isEmpty(),
                        recipeId + " retired upgrade recipe must remain absent");
            }
        }
        // Reached only after every active recipe and every retired id has been checked.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void knowledgeIdSurvivesRecipeNetworkSync(GameTestHelper helper) {
        // orElseThrow with no supplier throws NoSuchElementException if azure_dragon_blade is not
        // loaded, before any buffer is allocated.
        RefiningRecipe original = RefiningRecipes.byId(helper.m_177100_(), "azure_dragon_blade").orElseThrow();
        // The buffer is reference-counted, so the finally block releases it even when encoding,
        // decoding or a check throws.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            RefiningRecipe.Serializer serializer = new RefiningRecipe.Serializer();
            // Write and read use the same buffer in sequence. The read is given original.rl() as
            // the recipe id.
            serializer.m_6178_(buffer, original);
            RefiningRecipe decoded = serializer.m_8005_(original.rl(), buffer);
            // Category WEAPON and RANK_8 repeat the first test's contract for azure_dragon_blade,
            // so the decoded object must carry the same gating fields, not just the same knowledge
            // id.
            helper.m_246336_(decoded != null && original.knowledgeId().equals(decoded.knowledgeId())
                            && decoded.category() == RefiningRecipeCategory.WEAPON
                            && decoded.requiredRefiningRank() == RefiningRank.RANK_8,
                    "Client recipe sync must preserve the exact knowledge gate and metadata");
            helper.m_177412_();
        } finally {
            buffer.release();
        }
    }

    /**
     * Ingredient strings are already namespaced by expected(), so they compare directly with
     * stackKey output.
     */
    private record ExpectedRecipe(
            String id,
            RefiningRecipeCategory category,
            ItemTier tier,
            RefiningRank rank,
            int qi,
            int duration,
            ResourceLocation knowledge,
            List<String> ingredients) {}

    private static ExpectedRecipe expected(
            String id,
            RefiningRecipeCategory category,
            ItemTier tier,
            RefiningRank rank,
            int qi,
            int duration,
            ResourceLocation knowledge,
            String... ingredients) {
        // The colon test runs on the whole "name=count" string. For example, "cold_iron=1" becomes
        // "teldavo_cultivation:cold_iron=1", while "minecraft:emerald=1" is unchanged.
        return new ExpectedRecipe(id, category, tier, rank, qi, duration, knowledge,
                Arrays.stream(ingredients)
                        .map(value -> value.contains(":") ? value : X + value)
                        .toList());
    }

    /**
     * Produces "<namespace:path>=<count>", the same shape that expected() builds, so the two
     * strings can be compared with equals.
     */
    private static String stackKey(Item item, int count) {
        return itemId(item) + '=' + count;
    }

    /**
     * A registry miss gives a string instead of throwing, so an unregistered item is reported by
     * the ingredient mismatch check rather than by an exception here.
     */
    private static String itemId(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id == null ? "" : id.toString();
    }
}
