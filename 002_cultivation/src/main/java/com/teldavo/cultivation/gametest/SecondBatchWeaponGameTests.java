/*
 * Checks the live item, ability and recipe registries against fixed expectations for the five-tier
 * Thunderstruck Peach Sword family, and checks that retired hammer, spear and ability ids stay
 * absent. The three tests share a few helpers. thunderFamily resolves the tier-to-item map.
 * assertAttribute inspects hand modifiers. assertFixedTierRecipe adds tier and output checks on
 * top of assertRecipeShell's cost, order and ingredient checks. pathOf turns items into registry
 * paths for every id comparison. The per-tier expectations sit in parallel arrays indexed by
 * ItemTier ordinal, so each array must hold one entry per tier in enum order.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.entity.npc.CultivatorTrades;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.weapon.ThunderstruckPeachSwordItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Production-registry checks for a set of weapons: the complete
 * Thunderstruck Peach Sword family, held-treasure trading, and the
 * refining recipe surface.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SecondBatchWeaponGameTests {

    /**
     * Template name passed to every test here; the tests place nothing in it and only use the
     * level and helper it provides.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Used three ways: as the key into ModItems.ARTIFACT_ITEM_FAMILIES, as the refining recipe id,
     * and as the prefix of each tier's item path, formed as this value plus "_" plus tier.id().
     */
    private static final String THUNDER_FAMILY = "thunderstruck_peach_sword";

    /**
     * Each id here must be missing from the item registry, five tier ids for each of the two
     * retired families.
     */
    private static final String[] RETIRED_ITEM_IDS = {
            "red_copper_mountain_hammer_low",
            "red_copper_mountain_hammer_mid",
            "red_copper_mountain_hammer_high",
            "red_copper_mountain_hammer_supreme",
            "red_copper_mountain_hammer_immortal",
            "cold_iron_array_breaking_spear_low",
            "cold_iron_array_breaking_spear_mid",
            "cold_iron_array_breaking_spear_high",
            "cold_iron_array_breaking_spear_supreme",
            "cold_iron_array_breaking_spear_immortal",
    };

    /**
     * Matched with startsWith against every pool item's path, so any tier suffix of a retired
     * family is caught without listing it.
     */
    private static final String[] RETIRED_FAMILY_PREFIXES = {
            "red_copper_mountain_hammer",
            "cold_iron_array_breaking_spear",
    };

    /**
     * RefiningRecipes.byId must return an empty Optional for each of these ids.
     */
    private static final String[] RETIRED_RECIPE_IDS = {
            "red_copper_mountain_hammer",
            "cold_iron_array_breaking_spear",
    };

    /**
     * TreasureAbility.byId must return null for each of these ids; the current Thunder abilities
     * are checked through their own constants instead.
     */
    private static final String[] RETIRED_ABILITY_IDS = {
            "thunderstruck_peach_sword",
            "thunderstruck_peach_sword_chain_slash",
            "red_copper_mountain_hammer",
            "red_copper_mountain_hammer_breaker_strike",
            "cold_iron_spear_frost_guard",
            "cold_iron_spear_frost_thrust",
    };

    /**
     * Holds the total attack value, while the test expects the main-hand modifier to be one less;
     * for example, MID is 10, so the expected modifier is 9.0.
     */
    private static final int[] ATTACK_BY_TIER = {8, 10, 13, 15, 18};
    private static final int[] SPELL_BY_TIER = {5, 15, 25, 35, 45};
    /**
     * Float tables are compared through close() with a 1.0E-7 tolerance rather than exact
     * equality.
     */
    private static final float[] EXORCISM_PERCENT_BY_TIER = {3.0F, 4.0F, 5.0F, 6.0F, 7.0F};
    private static final int[] IMBUE_DURATION_BY_TIER = {360, 400, 440, 480, 520};
    private static final float[] IMBUE_PERCENT_BY_TIER = {3.0F, 4.0F, 5.0F, 6.0F, 8.0F};
    private static final int[] PARALYSIS_BY_TIER = {13, 14, 15, 16, 17};
    /**
     * Grows by one per tier: LOW allows 1 and the last tier allows 5.
     */
    private static final int[] BLOCK_BUDGET_BY_TIER = {1, 2, 3, 4, 5};

    private SecondBatchWeaponGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void allFiveThunderSwordsExposeExactCombatAndFlightContracts(GameTestHelper helper) {
        for (String retired : RETIRED_ITEM_IDS) {
            helper.m_246336_(!ForgeRegistries.ITEMS.containsKey(
                            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", retired)),
                    "A retired hammer or spear id must remain absent: " + retired);
        }

        Map<ItemTier, RegistryObject<Item>> family = thunderFamily(helper);
        // Looks up tiers only when the family size equals the enum count; otherwise the list is
        // empty so the size check below fails with a message instead of hitting a null entry.
        List<Item> resolved = ItemTier.values().length == family.size()
                ? Arrays.stream(ItemTier.values()).map(tier -> family.get(tier).get()).toList()
                : List.of();
        // The LinkedHashSet collapses duplicates, so a size of 5 proves no two tiers resolve to
        // the same Item.
        helper.m_246336_(resolved.size() == 5 && new LinkedHashSet<>(resolved).size() == 5,
                "Thunderstruck Peach Sword must expose five distinct registry identities");
        for (ItemTier tier : ItemTier.values()) {
            Item registered = family.get(tier).get();
            String expectedId = THUNDER_FAMILY + "_" + tier.id();
            helper.m_246336_(expectedId.equals(pathOf(registered))
                            && registered instanceof ThunderstruckPeachSwordItem,
                    "Missing exact Thunder sword sibling " + expectedId);
            // The cast depends on the instanceof check above having held.
            ThunderstruckPeachSwordItem sword = (ThunderstruckPeachSwordItem) registered;
            int index = tier.ordinal();
            ItemStack stack = new ItemStack(sword);
            // Each getter is read at the tier's ordinal; int fields must match exactly and the two
            // percentage fields go through close().
            helper.m_246336_(sword.tier() == tier
                            && sword.equipmentTier() == tier
                            && sword.element() == QiElement.LIGHTNING
                            && sword.spellBonusPct() == SPELL_BY_TIER[index]
                            && close(sword.exorcismBonusAmount(), EXORCISM_PERCENT_BY_TIER[index])
                            && sword.imbueDurationTicks() == IMBUE_DURATION_BY_TIER[index]
                            && close(sword.spellLightningBonus(), IMBUE_PERCENT_BY_TIER[index])
                            && sword.paralysisTicks() == PARALYSIS_BY_TIER[index]
                            && sword.imbueHitBlockBudget() == BLOCK_BUDGET_BY_TIER[index],
                    expectedId + " does not follow the reviewed five-tier effect curve");
            // For example, HIGH has table value 13, so exactly one main-hand modifier of 12.0 is
            // expected.
            assertAttribute(helper, sword, Attributes.f_22281_, ATTACK_BY_TIER[index] - 1.0,
                    expectedId + " attack modifier");
            // Attack speed is the same -2.4 for every tier.
            assertAttribute(helper, sword, Attributes.f_22283_, -2.4,
                    expectedId + " attack speed");
            // Durability must equal netherite's, each stack must hold a single item, rarity must
            // come from ArtifactTierScaling, and both treasure predicates must accept the stack.
            helper.m_246336_(sword.m_41462_() == Tiers.NETHERITE.m_6609_()
                            && stack.m_41741_() == 1
                            && sword.m_41460_(stack) == ArtifactTierScaling.rarity(tier)
                            && sword instanceof SwordItem
                            && sword instanceof ActiveTreasureEquipment
                            && TreasureItemPredicate.isTreasure(stack)
                            && TreasureItemPredicate.isFlightSword(stack),
                    expectedId + " must retain rarity, treasure and flight contracts");
            // All five tiers must return the same two ability constants.
            helper.m_246336_(sword.activeAbility()
                                    == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE
                            && sword.leftClickAbility()
                                    == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                    expectedId + " must share the reviewed right/left-click abilities");
        }
        // Guards the tables themselves: editing the MID column of any of these three arrays fails
        // here, even if the swords were changed to match.
        helper.m_246336_(ATTACK_BY_TIER[ItemTier.MID.ordinal()] == 10
                        && SPELL_BY_TIER[ItemTier.MID.ordinal()] == 15
                        && close(EXORCISM_PERCENT_BY_TIER[ItemTier.MID.ordinal()], 4.0),
                "The historical MID identity must remain the exact 10/15/4 anchor");
        // Storm imbue costs 20 Qi and storm rift costs 10 Qi; neither has a cooldown.
        helper.m_246336_(TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE.qiCost() == 20L
                        && TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE.cooldownTicks() == 0
                        && TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost() == 10L
                        && TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.cooldownTicks() == 0,
                "Shared Thunder abilities must retain production Qi/cooldown contracts");
        // Retired ids, including the older Thunder ability ids, must not resolve to any ability.
        for (String retired : RETIRED_ABILITY_IDS) {
            helper.m_246336_(TreasureAbility.byId(retired) == null,
                    "A retired ability id must fail the C2S lookup closed: " + retired);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void allFiveThunderSwordsFeedExactTierPoolsAndHeldTrade(GameTestHelper helper) {
        Map<ItemTier, RegistryObject<Item>> family = thunderFamily(helper);
        // Checks every pool tier against every sword tier, 25 pairs in all.
        for (ItemTier poolTier : ItemTier.values()) {
            for (ItemTier swordTier : ItemTier.values()) {
                Item sword = family.get(swordTier).get();
                // Per-tier pools are exact: the HIGH sword must appear once in the HIGH weapon and
                // sword pools, zero times at other tiers, and never in any non-sword pool.
                boolean exactTier = poolTier == swordTier;
                helper.m_246336_(
                        occurrences(CultivationRandomPools.weaponsForTier(poolTier), sword) == (exactTier ? 1 : 0)
                                && occurrences(CultivationRandomPools.swordWeaponsForTier(poolTier), sword) == (exactTier ? 1 : 0)
                                && occurrences(CultivationRandomPools.nonSwordWeaponsForTier(poolTier), sword) == 0,
                        pathOf(sword) + " must occur once in only its exact sword pools");
                // The carried-treasure pool is cumulative: the MID sword must appear once in the
                // MID pool and every higher pool, and zero times in the LOW pool.
                boolean upToTier = swordTier.ordinal() <= poolTier.ordinal();
                helper.m_246336_(
                        occurrences(CultivationRandomPools.activeTreasureItemsUpToTier(poolTier), sword)
                                == (upToTier ? 1 : 0),
                        pathOf(sword) + " carried-treasure tier boundary mismatch");
            }
            // Legacy red_copper / cold_iron items must never reappear anywhere
            // in the per-tier pools once their families are retired.
            assertNoRetiredFamilyIn(helper, CultivationRandomPools.weaponsForTier(poolTier),
                    "weaponsForTier", poolTier);
            assertNoRetiredFamilyIn(helper, CultivationRandomPools.swordWeaponsForTier(poolTier),
                    "swordWeaponsForTier", poolTier);
            assertNoRetiredFamilyIn(helper, CultivationRandomPools.nonSwordWeaponsForTier(poolTier),
                    "nonSwordWeaponsForTier", poolTier);
            assertNoRetiredFamilyIn(helper, CultivationRandomPools.activeTreasureItemsUpToTier(poolTier),
                    "activeTreasureItemsUpToTier", poolTier);
        }

        ServerLevel level = helper.m_177100_();
        // The entity is created but never added to the level, so it serves only as a trade
        // fixture; the next lines stop the test if creation returned null.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "A detached NPC trade fixture must be creatable");
        if (npc == null) {
            return;
        }
        // The realm is set before generateOffers, because the offers are generated from this NPC.
        npc.setRealmForGameTest(Realm.QI_REFINING);
        ItemStack held = new ItemStack(ModItems.UNBREAKABLE_SHIELD.get());
        // The custom tag marks this stack, so the search below can find the offer built from the
        // held item rather than an unrelated shield offer.
        held.m_41784_().m_128359_("SecondBatchTradeMarker", "held-non-sword");
        // The NPC gets a copy, which keeps the local stack as an unchanged reference for matching
        // offers.
        npc.m_8061_(EquipmentSlot.MAINHAND, held.m_41777_());
        MerchantOffers offers = CultivatorTrades.generateOffers(npc);
        MerchantOffer heldOffer = null;
        for (MerchantOffer offer : offers) {
            if (ItemStack.m_150942_(offer.m_45368_(), held)) {
                heldOffer = offer;
                break;
            }
        }
        helper.m_246336_(heldOffer != null, "A held non-sword TieredWeapon must receive a finite trade offer");
        if (heldOffer == null) {
            return;
        }
        // The steps run in order: the offer result is recognised as the held-item sale, then the
        // removal reports success, and then the main hand must be empty.
        helper.m_246336_(npc.isHeldSwordTradeResult(heldOffer.m_45368_())
                        && npc.removeHeldSwordIfSold(heldOffer.m_45368_())
                        && npc.m_21205_().m_41619_(),
                "Compatibility-named held-sword transaction must remove a sold non-sword weapon");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void refiningRecipeProducesOnlyTheLowThunderSword(GameTestHelper helper) {
        // Expects 80 Qi per item, sort order 6, refining rank 2, a LOW-only output, and three
        // ingredients in exactly this order and these counts.
        assertFixedTierRecipe(helper, helper.m_177100_(), THUNDER_FAMILY, 80, 6,
                THUNDER_FAMILY + "_low", ItemTier.LOW, RefiningRank.RANK_2,
                List.of(
                        new IngredientExpectation("thunderstruck_peach_wood", 2),
                        new IngredientExpectation("red_copper", 1),
                        new IngredientExpectation("low_spirit_stone", 1)));
        for (String retired : RETIRED_RECIPE_IDS) {
            helper.m_246336_(RefiningRecipes.byId(helper.m_177100_(), retired).isEmpty(),
                    "A retired weapon recipe must remain absent: " + retired);
        }
        helper.m_177412_();
    }

    /**
     * Fails the check when the family is missing or the wrong size, and throws on null so callers
     * never receive null; a wrong-sized map is still returned.
     */
    private static Map<ItemTier, RegistryObject<Item>> thunderFamily(GameTestHelper helper) {
        Map<ItemTier, RegistryObject<Item>> family = ModItems.ARTIFACT_ITEM_FAMILIES.get(THUNDER_FAMILY);
        helper.m_246336_(family != null && family.size() == ItemTier.values().length,
                "Thunderstruck Peach Sword artifact family must contain all five tiers");
        if (family == null) {
            throw new AssertionError("Missing Thunderstruck Peach Sword family");
        }
        return family;
    }

    /**
     * Requires exactly one modifier for the attribute in the main hand, compares its amount within
     * 1.0E-7, and requires none in the off hand.
     */
    private static void assertAttribute(GameTestHelper helper, Item item, Attribute attribute,
                                        double expected, String label) {
        Collection<AttributeModifier> modifiers = item.m_7167_(EquipmentSlot.MAINHAND).get(attribute);
        helper.m_246336_(modifiers.size() == 1,
                label + " must expose exactly one main-hand modifier");
        // The early return keeps iterator().next() from running on an empty or multi-entry
        // collection.
        if (modifiers.size() != 1) {
            return;
        }
        double actual = modifiers.iterator().next().m_22218_();
        helper.m_246336_(Math.abs(actual - expected) < 1.0E-7,
                label + " expected " + expected + " but got " + actual);
        helper.m_246336_(item.m_7167_(EquipmentSlot.OFFHAND).get(attribute).isEmpty(),
                label + " must not leak into the off hand");
    }

    /**
     * Builds on assertRecipeShell. Pinning both the fixed and the maximum result tier to one tier
     * means refining cannot upgrade the result, and every tier key in outputs must map to that
     * same item.
     */
    private static void assertFixedTierRecipe(GameTestHelper helper, ServerLevel level,
                                              String recipeId, int expectedQi,
                                              int expectedSortOrder, String outputId,
                                              ItemTier expectedTier, RefiningRank expectedRank,
                                              List<IngredientExpectation> expectedIngredients) {
        RefiningRecipe recipe = assertRecipeShell(helper, level, recipeId, expectedQi,
                expectedSortOrder, expectedIngredients);
        helper.m_246336_(recipe.fixedResultTier() == expectedTier
                        && recipe.maxResultTier() == expectedTier
                        && recipe.requiredRefiningRank() == expectedRank,
                recipeId + " must pin its base result to LOW");
        // Iterates every ItemTier rather than the map's own keys, so a missing tier entry is
        // checked too.
        for (ItemTier tier : ItemTier.values()) {
            Item output = recipe.outputs().get(tier);
            helper.m_246336_(outputId.equals(pathOf(output))
                            && output instanceof TieredWeapon weapon
                            && weapon.tier() == expectedTier
                            && output instanceof ActiveTreasureEquipment,
                    recipeId + " must yield the LOW active sword for every serializer output");
        }
    }

    /**
     * One expected ingredient: its registry path and its count, compared by position in the
     * recipe's ingredient list.
     */
    private record IngredientExpectation(String itemId, int count) {
    }

    /**
     * Resolves the recipe or throws AssertionError, then checks metadata and ingredients in order.
     * It fills a container with exactly the listed stacks, probes the Qi budget, and returns the
     * recipe for further checks.
     */
    private static RefiningRecipe assertRecipeShell(GameTestHelper helper,
                                                    ServerLevel level,
                                                    String recipeId,
                                                    int expectedQi,
                                                    int expectedSortOrder,
                                                    List<IngredientExpectation> expectedIngredients) {
        RefiningRecipe recipe = RefiningRecipes.byId(level, recipeId)
                .orElseThrow(() -> new AssertionError("Missing second-batch refining recipe " + recipeId));
        helper.m_246336_(!recipe.preserveInputNbt()
                        && recipe.qiCostPerItem() == expectedQi
                        && recipe.sortOrder() == expectedSortOrder,
                recipeId + " base-recipe metadata mismatch");
        helper.m_246336_(recipe.ingredientList().size() == expectedIngredients.size(),
                recipeId + " ingredient count mismatch");
        // One slot per expected ingredient, each filled with the recipe's own item and count, so
        // the input is exactly one craft's worth.
        SimpleContainer input = new SimpleContainer(expectedIngredients.size());
        for (int index = 0; index < expectedIngredients.size(); index++) {
            RefiningRecipe.IngredientEntry actual = recipe.ingredientList().get(index);
            IngredientExpectation expected = expectedIngredients.get(index);
            helper.m_246336_(expected.itemId().equals(pathOf(actual.item()))
                            && actual.count() == expected.count(),
                    recipeId + " ingredient " + index + " mismatch");
            input.m_6836_(index, new ItemStack(actual.item(), actual.count()));
        }
        // With 80 Qi expected, a budget of 79 must yield 0 items and a budget of 80 exactly 1,
        // showing the cost applies per item with no slack.
        helper.m_246336_(recipe.countPossibleItems(input, expectedQi - 1L) == 0
                        && recipe.countPossibleItems(input, expectedQi) == 1,
                recipeId + " must reject one-Qi-short input and accept the exact budget");
        return recipe;
    }

    /**
     * Counts by reference equality, so an item listed twice in a pool counts as 2 and fails the
     * exactly-once checks.
     */
    private static long occurrences(Collection<Item> pool, Item expected) {
        return pool.stream().filter(item -> item == expected).count();
    }

    /**
     * Fails if any item whose registry path starts with a retired-family prefix
     * (red_copper_mountain_hammer or cold_iron_array_breaking_spear) surfaces
     * in the supplied pool.
     */
    private static void assertNoRetiredFamilyIn(GameTestHelper helper, Collection<Item> pool,
                                                String poolName, ItemTier tier) {
        for (Item item : pool) {
            String path = pathOf(item);
            // Checks every prefix for every item, so a pool holding items from both retired
            // families reports each one.
            for (String prefix : RETIRED_FAMILY_PREFIXES) {
                helper.m_246336_(!path.startsWith(prefix),
                        "Retired family " + prefix + " must not survive in "
                                + poolName + " at tier " + tier.id()
                                + " (found " + path + ")");
            }
        }
    }

    /**
     * Returns an empty path for an item without a registry key, so such an item matches none of
     * the expected ids.
     */
    private static String pathOf(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id == null ? "" : id.m_135815_();
    }

    /**
     * Shared tolerance for the float tables and the float getters.
     */
    private static boolean close(double left, double right) {
        return Math.abs(left - right) < 1.0E-7;
    }
}
