/*
 * Game tests that check three things about the mod's equipment: each equipment item's real
 * tooltip, the order of the creative-tab lists, and that retired items are gone. The first test
 * builds each treasure's or accessory's tooltip and counts translation keys through the recursive
 * countKey pair. The second rebuilds each expected creative list from the family-name tables at
 * the end of the class, then compares it to the tab list and to a registry scan. The third
 * searches the registry, classpath resources, refining recipes and the packaged language JSON for
 * retired ids. It also checks where the legacy mapping sends one retired stack.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.SetEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.registry.LegacyItemMappingHandler;
import com.teldavo.cultivation.registry.ModCreativeTabs;
import com.teldavo.cultivation.registry.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Real item/tooltip/creative-tab proofs plus one-way retired stack replacement. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class EquipmentIdentityAndRetirementGameTests {
    /**
     * Structure template shared by all three tests; none of them place or read blocks.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Translation key of the treasure type badge; the tooltip test needs exactly one of these on
     * each treasure and none on any accessory.
     */
    private static final String TREASURE_KEY =
            "tooltip.teldavo_cultivation.equipment.type.treasure";
    /**
     * Translation key of the accessory badge, checked the other way round from the treasure key.
     */
    private static final String ACCESSORY_KEY =
            "tooltip.teldavo_cultivation.equipment.type.accessory";
    /**
     * Every retired item id. The registry, model, texture, data-recipe and language checks all use
     * this list.
     */
    private static final List<String> RETIRED_ITEM_IDS = List.of(
            "mystic_water_mirror", "hunyuan_umbrella", "void_step_shuttle",
            "tribulation_ending_armor", "heaven_pivot_sword", "earth_bearing_armor",
            "human_sovereign_boots", "demon_core_fragment", "sancai_refining_scroll");
    /**
     * The first seven retired item ids, the ones that must also have no refining recipe;
     * demon_core_fragment and sancai_refining_scroll are left out.
     */
    private static final List<String> RETIRED_RECIPE_IDS = List.of(
            "mystic_water_mirror", "hunyuan_umbrella", "void_step_shuttle",
            "tribulation_ending_armor", "heaven_pivot_sword", "earth_bearing_armor",
            "human_sovereign_boots");
    /**
     * Retired ids whose wearable armor texture under textures/models/armor must also be absent; a
     * subset of the retired item list.
     */
    private static final List<String> RETIRED_ARMOR_ATLAS_IDS = List.of(
            "tribulation_ending_armor", "earth_bearing_armor", "human_sovereign_boots");
    /**
     * Language files read from the classpath; each one must hold none of the retired item or
     * recipe keys.
     */
    private static final List<String> PACKAGED_LANGUAGES = List.of("zh_tw", "zh_cn", "en_us");

    private EquipmentIdentityAndRetirementGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void everyFormalEquipmentTooltipHasOneTypeAndOneTier(GameTestHelper helper) {
        // Walks the whole item registry, so a treasure or accessory registered anywhere in this
        // namespace is checked without being listed here.
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id == null || !"teldavo_cultivation".equals(id.m_135827_())) {
                continue;
            }
            boolean treasure = item instanceof TreasureEquipment;
            boolean accessory = item instanceof AccessoryEquipment;
            if (!treasure && !accessory) {
                continue;
            }
            // An item that implements both interfaces fails here; it is still checked below as a
            // treasure, because the treasure branch wins each ternary.
            helper.m_246336_(!treasure || !accessory,
                    id + " must not be both a treasure and an accessory");
            ItemTier tier = treasure
                    ? ((TreasureEquipment) item).equipmentTier()
                    : ((AccessoryEquipment) item).equipmentTier();
            List<Component> tooltip = new ArrayList<>();
            // Builds the tooltip from a fresh default stack, so any stack data that would change
            // the badges is not covered.
            item.m_7373_(new ItemStack(item), helper.m_177100_(), tooltip, TooltipFlag.Default.f_256752_);
            // Treasures get their grade from the stack, while accessories always use the legacy
            // grade built from their tier.
            CultivationGrade grade = treasure
                    ? ((TreasureEquipment) item).equipmentGrade(new ItemStack(item))
                    : CultivationGrade.legacy(tier);
            // An ALL-domain grade shows under the item_tier prefix, and any other domain under
            // cultivation_grade. So a grade with id g needs "item_tier.teldavo_cultivation.g" when
            // its domain is ALL, and "cultivation_grade.teldavo_cultivation.g" otherwise.
            String tierKey = (grade.domain() == CultivationGrade.Domain.ALL
                    ? "item_tier." : "cultivation_grade.")
                    + "teldavo_cultivation." + grade.id();
            // When the grade is not ALL-domain, the legacy tier badge must not appear too. Without
            // this, an item could show both its artifact grade and its plain tier and still pass
            // the count of one below.
            if (grade.domain() != CultivationGrade.Domain.ALL) {
                helper.m_246336_(countKey(
                        tooltip, "item_tier.teldavo_cultivation." + tier.id()) == 0,
                        id + " must not show a second legacy grade below its authoritative artifact grade");
            }
            helper.m_246336_(countKey(tooltip, treasure ? TREASURE_KEY : ACCESSORY_KEY) == 1,
                    id + " must expose exactly one formal equipment-type badge");
            helper.m_246336_(countKey(tooltip, treasure ? ACCESSORY_KEY : TREASURE_KEY) == 0,
                    id + " must not expose the opposite equipment type");
            helper.m_246336_(countKey(tooltip, tierKey) == 1,
                    id + " must expose exactly one authoritative tier badge");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void creativeOrderIsCompleteStableAndDuplicateFree(GameTestHelper helper) {
        // resolveFamilies returns an immutable copy, so it is wrapped in a new list before the
        // whisks and the staff are added.
        List<Item> expectedTreasures = new ArrayList<>(resolveFamilies(helper, TREASURE_FAMILY_ORDER));
        for (ItemTier tier : ItemTier.values()) {
            // The whisks belong to no artifact family, so each tier's whisk is found by its id
            // suffix and added after all fifteen families.
            Item whisk = ForgeRegistries.ITEMS.getValue(modId("qingqiu_whisk_" + tier.id()));
            helper.m_246336_(whisk instanceof TreasureEquipment,
                    "Each authored Qingqiu whisk is a formal treasure");
            expectedTreasures.add(whisk);
        }
        expectedTreasures.add(ModItems.MENG_PO_STAFF.get());
        List<Item> treasures = ModCreativeTabs.orderedTreasureWeaponItems().stream()
                .map(RegistryObject::get).toList();
        // With five tiers, 15 families × 5 = 75, plus five whisks and the staff, gives the
        // expected 81.
        assertExactFamilyOrder(helper, treasures, expectedTreasures, 81, "treasure-weapon creative group");
        Set<Item> registeredTreasures = registeredItems(TreasureEquipment.class);
        // Set.equals ignores order, so this only proves the tab list and the registry scan hold
        // the same members; order was already checked above.
        helper.m_246336_(new LinkedHashSet<>(treasures).equals(registeredTreasures),
                "The ordered creative group must contain every registered treasure exactly once");

        List<Item> expectedAccessories = resolveFamilies(helper, ACCESSORY_FAMILY_ORDER);
        List<Item> accessories = ModItems.PASSIVE_ACCESSORY_ITEMS.stream().map(RegistryObject::get).toList();
        // Twelve accessory families × five tiers = 60.
        assertExactFamilyOrder(helper, accessories, expectedAccessories, 60, "accessory creative group");
        Set<Item> registeredAccessories = registeredItems(AccessoryEquipment.class);
        helper.m_246336_(new LinkedHashSet<>(accessories).equals(registeredAccessories),
                "The accessory group must contain every registered accessory exactly once");

        List<Item> expectedSets = resolveFamilies(helper, SET_FAMILY_ORDER);
        List<Item> setItems = ModItems.SET_EQUIPMENT_ITEMS.stream().map(RegistryObject::get).toList();
        // The set table lists 49 families, so 49 × 5 = 245 entries. That includes the four
        // accessory families that also appear in the accessory group.
        assertExactFamilyOrder(helper, setItems, expectedSets, 245, "set-equipment creative group");
        Set<Item> registeredSets = registeredItems(SetEquipment.class);
        // Only SetEquipment instances are compared with the registry; the list's other entries are
        // checked just for order.
        Set<Item> formalSetItems = setItems.stream()
                .filter(SetEquipment.class::isInstance)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // 245 minus the five shield tiers that are not SetEquipment leaves 240.
        helper.m_246336_(formalSetItems.size() == 240 && formalSetItems.equals(registeredSets),
                "The set group must contain every formal SetEquipment exactly once; "
                        + "the five Unbreakable Shield tiers remain standalone treasures");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void retiredItemsRecipesAndAssetsStayAbsent(GameTestHelper helper) {
        for (String id : RETIRED_ITEM_IDS) {
            ResourceLocation location = modId(id);
            // Looks for a registered item whose own key equals the id, rather than looking the id
            // up by name. So only an item actually registered under this id fails the check.
            boolean canonicallyRegistered = ForgeRegistries.ITEMS.getValues().stream()
                    .map(ForgeRegistries.ITEMS::getKey).anyMatch(location::equals);
            helper.m_246336_(!canonicallyRegistered,
                    "Retired item must have no canonical registry value: " + id);
            // Leading "/" makes each lookup absolute from the classpath root; model, texture and
            // data recipe must all be absent.
            helper.m_246336_(!resourceExists("/assets/teldavo_cultivation/models/item/" + id + ".json")
                            && !resourceExists("/assets/teldavo_cultivation/textures/item/" + id + ".png")
                            && !resourceExists("/data/teldavo_cultivation/recipes/" + id + ".json"),
                    "Retired item must leave no packaged model, texture or recipe: " + id);
        }
        for (String id : RETIRED_RECIPE_IDS) {
            // Checks the refining recipe registry itself, separately from the packaged data recipe
            // files above.
            helper.m_246336_(RefiningRecipes.byId(helper.m_177100_(), id).isEmpty(),
                    "Retired output must leave no refining recipe: " + id);
        }
        for (String id : RETIRED_ARMOR_ATLAS_IDS) {
            helper.m_246336_(!resourceExists("/assets/teldavo_cultivation"
                            + "/textures/models/armor/" + id + ".png"),
                    "Retired wearable armor atlas must remain absent: " + id);
        }
        // Each language is parsed once, then checked against every retired item id.
        for (String language : PACKAGED_LANGUAGES) {
            JsonObject translations = packagedLanguage(helper, language);
            for (String id : RETIRED_ITEM_IDS) {
                assertRetiredLanguageKeysAbsent(helper, translations, language, id);
            }
        }
        // Compared by identity, so the mapping must return the exact Foundation-building demon
        // core instance, not just an equal item.
        helper.m_246336_(LegacyItemMappingHandler.replacementFor(modId("demon_core_fragment"))
                        == ModItems.DEMON_CORES.get(Realm.FOUNDATION_BUILDING).get(),
                "Old fragment stacks must migrate one-way to the Foundation intact core");
        helper.m_177412_();
    }

    /**
     * Expands family ids into items in family-major order, each family in ItemTier declaration
     * order. For two families A and B that gives A's five tiers, then B's five.
     */
    private static List<Item> resolveFamilies(GameTestHelper helper, List<String> familyIds) {
        List<Item> result = new ArrayList<>();
        for (String familyId : familyIds) {
            Map<ItemTier, RegistryObject<Item>> family = ModItems.ARTIFACT_ITEM_FAMILIES.get(familyId);
            // The size check catches a family with missing tiers; the explicit throw below stops a
            // missing family before family.get would run on null.
            helper.m_246336_(family != null && family.size() == ItemTier.values().length,
                    "Artifact family must contain all five tiers: " + familyId);
            if (family == null) {
                throw new AssertionError("Missing artifact family " + familyId);
            }
            for (ItemTier tier : ItemTier.values()) {
                result.add(family.get(tier).get());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Passes only when the size, element order and uniqueness all match. The duplicate check also
     * catches a repeated entry that appears in both lists, which equality alone would accept.
     */
    private static void assertExactFamilyOrder(GameTestHelper helper, List<Item> actual, List<Item> expected,
                                               int expectedCount, String label) {
        helper.m_246336_(actual.size() == expectedCount && actual.equals(expected)
                        && new LinkedHashSet<>(actual).size() == actual.size(),
                "The " + label + " must be family-major, LOW-to-IMMORTAL, complete and unique");
    }

    /**
     * Collects this namespace's items that are instances of the given type, in registry order;
     * callers compare it as a set, so the order does not matter.
     */
    private static Set<Item> registeredItems(Class<?> contract) {
        Set<Item> result = new LinkedHashSet<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && "teldavo_cultivation".equals(id.m_135827_()) && contract.isInstance(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private static void assertRetiredLanguageKeysAbsent(GameTestHelper helper, JsonObject translations,
                                                        String language, String id) {
        String itemKey = "item.teldavo_cultivation." + id;
        String recipeKey = "recipe.teldavo_cultivation." + id;
        // The "." suffix on the prefix test catches sub-keys such as
        // "item.teldavo_cultivation.hunyuan_umbrella.desc" without matching a different id that
        // merely starts with the same text.
        boolean present = translations.keySet().stream().anyMatch(key -> key.equals(itemKey)
                || key.startsWith(itemKey + ".")
                || key.equals(recipeKey)
                || key.startsWith(recipeKey + "."));
        helper.m_246336_(!present, language + " must not package retired item/recipe translation keys for " + id);
    }

    /**
     * Parses one packaged language file into a JSON object; the caller never gets null.
     */
    private static JsonObject packagedLanguage(GameTestHelper helper, String language) {
        String path = "/assets/teldavo_cultivation/lang/" + language + ".json";
        try (InputStream stream = EquipmentIdentityAndRetirementGameTests.class.getResourceAsStream(path)) {
            // A missing resource is turned into an IOException so that the single catch below
            // handles it and reports the path.
            if (stream == null) {
                throw new IOException("missing classpath resource " + path);
            }
            // The nested try-with-resources closes the reader and then the stream, also when
            // parsing throws.
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            // Reports the failure with the path and message, then throws so that execution never
            // continues with a missing translation object.
            helper.m_177284_("Could not read packaged language resource " + path + ": " + exception.getMessage());
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Adds up the key count of every tooltip line, including nested components.
     */
    private static long countKey(List<Component> tooltip, String key) {
        return tooltip.stream().mapToLong(component -> countKey(component, key)).sum();
    }

    /**
     * Counts the component itself when its translation key matches, then recurses into arguments
     * that are components and into each sibling. So a type line whose argument is a tier component
     * counts both keys, and a badge nested two levels deep still counts once.
     */
    private static long countKey(Component component, String key) {
        long count = component.m_214077_() instanceof TranslatableContents translated
                && key.equals(translated.m_237508_()) ? 1L : 0L;
        if (component.m_214077_() instanceof TranslatableContents translatedContents) {
            for (Object argument : translatedContents.m_237523_()) {
                if (argument instanceof Component child) {
                    count += countKey(child, key);
                }
            }
        }
        for (Component sibling : component.m_7360_()) {
            count += countKey(sibling, key);
        }
        return count;
    }

    /**
     * Checks existence on the classpath only; the resource is never opened.
     */
    private static boolean resourceExists(String path) {
        return EquipmentIdentityAndRetirementGameTests.class.getResource(path) != null;
    }

    /**
     * Builds an id in the mod's namespace from a bare path, used for registry keys and mapping
     * lookups.
     */
    private static ResourceLocation modId(String path) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", path);
    }

    /**
     * Fifteen treasure families, in creative-tab order; every family must have all five tiers.
     */
    private static final List<String> TREASURE_FAMILY_ORDER = List.of(
            "peach_sword", "thunderstruck_peach_sword", "mountain_suppressing_seal", "azure_wind_fan",
            "spirit_nurturing_gourd", "binding_demon_rope", "li_fire_orb", "unbreakable_shield",
            "azure_dragon_blade", "bloodthirst_blade", "xuan_iron_sword", "qing_mu_sword",
            "chi_yan_sword", "han_bing_sword", "soul_hook");
    /**
     * Twelve accessory families, in tab order; the last four also appear at the start of the set
     * table.
     */
    private static final List<String> ACCESSORY_FAMILY_ORDER = List.of(
            "spirit_gathering_ring", "clear_heart_pendant", "black_tortoise_heart_mirror",
            "thunder_pattern_ring", "water_ward_pearl", "fire_cleansing_charm",
            "rejuvenating_wood_bracelet", "windstep_anklet", "impermanence_ring", "twin_jade",
            "soul_seizing_bell", "heartlink_pendant");
    /**
     * Forty-nine set families, in tab order, mostly grouped as cap, robe, leggings and boots;
     * unbreakable_shield is in the list but does not count as formal SetEquipment.
     */
    private static final List<String> SET_FAMILY_ORDER = List.of(
            "impermanence_ring", "twin_jade", "soul_seizing_bell", "heartlink_pendant",
            "guiyuan_cap", "origin_returning_robe", "guiyuan_leggings", "vital_qi_boots",
            "unbreakable_shield", "azure_dragon_helm", "black_tortoise_armor",
            "white_tiger_leggings", "vermilion_bird_boots",
            "lihuo_cap", "lihuo_robe", "lihuo_leggings", "lihuo_boots",
            "taixuan_cap", "taixuan_robe", "taixuan_leggings", "taixuan_boots",
            "cangming_cap", "cangming_robe", "cangming_leggings", "cangming_boots",
            "shihun_crown", "shihun_robe", "shihun_leggings", "shihun_boots",
            "taisu_cap", "taisu_robe", "taisu_leggings", "taisu_boots",
            "xuesha_cap", "xuesha_robe", "xuesha_leggings", "xuesha_boots",
            "maoshan_cap", "maoshan_robe", "maoshan_leggings", "maoshan_boots",
            "tianji_cap", "tianji_robe", "tianji_leggings", "tianji_boots",
            "linghu_mark", "linghu_robe", "linghu_leggings", "linghu_boots");
}
