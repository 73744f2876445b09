/*
 * Game tests that check how the mod's equipment is identified and that retired content is gone.
 * One test walks every registered item in the mod namespace, builds the tooltip of each treasure
 * or accessory, and counts translation keys inside the component trees. Another test expands
 * family ids into their tier items through ModItems.ARTIFACT_ITEM_FAMILIES. It compares the
 * creative-group lists against that expected order and against the set of registered instances.
 * The third test looks up retired ids in the item registry, the classpath resources, the refining
 * recipes, the packaged language JSON and the legacy item mapping. The tests share only the
 * immutable id lists below.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.ItemTier;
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

/**
 * With template prefixing turned off, each test's structure name is TEMPLATE as written rather
 * than a name derived from the class.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class EquipmentIdentityAndRetirementGameTests {
    private static final String MODID = "teldavo_cultivation";
    /**
     * The tests read only the helper's level and never touch blocks, so the structure only hosts
     * the run.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * A treasure tooltip must contain its own type key exactly once and the accessory key zero
     * times; an accessory tooltip must do the reverse.
     */
    private static final String TREASURE_KEY =
            "tooltip.teldavo_cultivation.equipment.type.treasure";
    private static final String ACCESSORY_KEY =
            "tooltip.teldavo_cultivation.equipment.type.accessory";

    /**
     * The registry, packaged model, texture, recipe file and all three language files are checked
     * for each of these nine ids, and demon_core_fragment must also map through the legacy
     * handler.
     */
    private static final List<String> RETIRED_ITEM_IDS = List.of(
            "mystic_water_mirror", "hunyuan_umbrella", "void_step_shuttle",
            "tribulation_ending_armor", "heaven_pivot_sword", "earth_bearing_armor",
            "human_sovereign_boots", "demon_core_fragment", "sancai_refining_scroll");
    /**
     * Only these seven are looked up in RefiningRecipes; demon_core_fragment and
     * sancai_refining_scroll are covered by the item checks alone.
     */
    private static final List<String> RETIRED_RECIPE_IDS = List.of(
            "mystic_water_mirror", "hunyuan_umbrella", "void_step_shuttle",
            "tribulation_ending_armor", "heaven_pivot_sword", "earth_bearing_armor",
            "human_sovereign_boots");
    /**
     * Armor model textures are checked only for these three wearable ids.
     */
    private static final List<String> RETIRED_ARMOR_ATLAS_IDS = List.of(
            "tribulation_ending_armor", "earth_bearing_armor", "human_sovereign_boots");
    private static final List<String> PACKAGED_LANGUAGES = List.of(
            "zh_tw", "zh_cn", "en_us");

    /**
     * Each family expands to one item per ItemTier, so these 15 families give the 75 treasures
     * expected below.
     */
    private static final List<String> TREASURE_FAMILY_ORDER = List.of(
            "peach_sword", "thunderstruck_peach_sword", "mountain_suppressing_seal",
            "azure_wind_fan", "spirit_nurturing_gourd", "binding_demon_rope", "li_fire_orb",
            "unbreakable_shield", "azure_dragon_blade", "bloodthirst_blade", "xuan_iron_sword",
            "qing_mu_sword", "chi_yan_sword", "han_bing_sword", "soul_hook");
    /**
     * These 12 families give 60 items; the last four also open SET_FAMILY_ORDER, so their items
     * are expected in both groups.
     */
    private static final List<String> ACCESSORY_FAMILY_ORDER = List.of(
            "spirit_gathering_ring", "clear_heart_pendant",
            "black_tortoise_heart_mirror", "thunder_pattern_ring", "water_ward_pearl",
            "fire_cleansing_charm", "rejuvenating_wood_bracelet", "windstep_anklet",
            "impermanence_ring", "twin_jade", "soul_seizing_bell", "heartlink_pendant");
    // 41 families of five tiers each: 205 pieces.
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
            "maoshan_cap", "maoshan_robe", "maoshan_leggings", "maoshan_boots");

    private EquipmentIdentityAndRetirementGameTests() {}

    /**
     * The test fails if an item is both a treasure and an accessory, or if its tooltip lacks
     * exactly one matching type key and exactly one tier key.
     */
    @GameTest(templateNamespace = MODID, m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void everyFormalEquipmentTooltipHasOneTypeAndOneTier(GameTestHelper helper) {
        // Items with a null key or a namespace other than MODID are skipped.
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id == null || !MODID.equals(id.m_135827_())) {
                continue;
            }

            boolean treasure = item instanceof TreasureEquipment;
            boolean accessory = item instanceof AccessoryEquipment;
            if (!treasure && !accessory) {
                continue;
            }
            // This check fails only when both instanceof tests hold; in that case the tier is
            // still read through the treasure cast below.
            helper.m_246336_(!treasure || !accessory,
                    id + " must not be both a treasure and an accessory");
            ItemTier tier = treasure ? ((TreasureEquipment) item).equipmentTier()
                    : ((AccessoryEquipment) item).equipmentTier();

            List<Component> tooltip = new ArrayList<>();
            // The tooltip is built for a fresh one-item stack in the test level using the default,
            // non-advanced flag.
            item.m_7373_(new ItemStack(item), helper.m_177100_(), tooltip, TooltipFlag.Default.f_256752_);
            // For example, a tier whose id() is "low" yields item_tier.teldavo_cultivation.low.
            String tierKey = "item_tier.teldavo_cultivation." + tier.id();

            // Nested arguments and siblings are counted too, so a badge repeated anywhere in the
            // tree pushes the count above one.
            helper.m_246336_(countKey(tooltip, treasure ? TREASURE_KEY : ACCESSORY_KEY) == 1L,
                    id + " must expose exactly one formal equipment-type badge");
            helper.m_246336_(countKey(tooltip,
                            treasure ? ACCESSORY_KEY : TREASURE_KEY) == 0L,
                    id + " must not expose the opposite equipment type");
            helper.m_246336_(countKey(tooltip, tierKey) == 1L,
                    id + " must expose exactly one authoritative tier badge");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MODID, m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void creativeOrderIsCompleteStableAndDuplicateFree(GameTestHelper helper) {
        // The expected list is family-major: all tiers of one family in ItemTier order, then the
        // next family.
        List<Item> expectedTreasures = resolveFamilies(helper, TREASURE_FAMILY_ORDER);
        List<Item> treasures = ModCreativeTabs.orderedTreasureWeaponItems().stream()
                .map(RegistryObject::get).toList();
        assertExactFamilyOrder(helper, treasures, expectedTreasures, 75,
                "treasure-weapon creative group");
        Set<Item> registeredTreasures = registeredItems(TreasureEquipment.class);
        // Set equality ignores order and collapses duplicates. Order and uniqueness were already
        // checked, so this check adds that the group has no registered item missing and no
        // unregistered item present.
        helper.m_246336_(new LinkedHashSet<>(treasures).equals(registeredTreasures),
                "The ordered creative group must contain every registered treasure exactly once");

        List<Item> expectedAccessories = resolveFamilies(helper, ACCESSORY_FAMILY_ORDER);
        List<Item> accessories = ModItems.PASSIVE_ACCESSORY_ITEMS.stream()
                .map(RegistryObject::get).toList();
        assertExactFamilyOrder(helper, accessories, expectedAccessories, 60,
                "accessory creative group");
        Set<Item> registeredAccessories = registeredItems(AccessoryEquipment.class);
        helper.m_246336_(new LinkedHashSet<>(accessories).equals(registeredAccessories),
                "The accessory group must contain every registered accessory exactly once");

        List<Item> expectedSets = resolveFamilies(helper, SET_FAMILY_ORDER);
        List<Item> setItems = ModItems.SET_EQUIPMENT_ITEMS.stream().map(RegistryObject::get).toList();
        assertExactFamilyOrder(helper, setItems, expectedSets, 205,
                "set-equipment creative group");
        Set<Item> registeredSets = registeredItems(SetEquipment.class);
        // The 205 set-group items include the five unbreakable_shield tiers, which are also listed
        // as treasures. The filter must leave 205 − 5 = 200 SetEquipment items.
        Set<Item> formalSetItems = setItems.stream()
                .filter(SetEquipment.class::isInstance)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        helper.m_246336_(formalSetItems.size() == 200 && formalSetItems.equals(registeredSets),
                "The set group must contain every formal SetEquipment exactly once; the five Unbreakable Shield tiers remain standalone treasures");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MODID, m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void retiredItemsRecipesAndAssetsStayAbsent(GameTestHelper helper) {
        for (String id : RETIRED_ITEM_IDS) {
            ResourceLocation location = modId(id);
            // The key of every registered value is compared instead of looking the name up, so
            // only an item whose own key is the retired location counts.
            boolean canonicallyRegistered = ForgeRegistries.ITEMS.getValues().stream()
                    .map(ForgeRegistries.ITEMS::getKey)
                    .anyMatch(location::equals);
            helper.m_246336_(!canonicallyRegistered,
                    "Retired item must have no canonical registry value: " + id);
            helper.m_246336_(
                    !resourceExists("/assets/" + MODID + "/models/item/" + id + ".json")
                            && !resourceExists("/assets/" + MODID + "/textures/item/" + id + ".png")
                            && !resourceExists("/data/" + MODID + "/recipes/" + id + ".json"),
                    "Retired item must leave no packaged model, texture or recipe: " + id);
        }
        for (String id : RETIRED_RECIPE_IDS) {
            // This lookup goes through the test level, separate from the recipe file path checked
            // above.
            helper.m_246336_(RefiningRecipes.byId(helper.m_177100_(), id).isEmpty(),
                    "Retired output must leave no refining recipe: " + id);
        }
        for (String id : RETIRED_ARMOR_ATLAS_IDS) {
            helper.m_246336_(
                    !resourceExists("/assets/" + MODID + "/textures/models/armor/" + id + ".png"),
                    "Retired wearable armor atlas must remain absent: " + id);
        }
        for (String language : PACKAGED_LANGUAGES) {
            // Each language file is parsed once and reused for all nine retired ids.
            JsonObject translations = packagedLanguage(helper, language);
            for (String id : RETIRED_ITEM_IDS) {
                assertRetiredLanguageKeysAbsent(helper, translations, language, id);
            }
        }
        // The == compares instances, so the replacement must be the very object registered as the
        // Foundation Building demon core.
        helper.m_246336_(LegacyItemMappingHandler.replacementFor(modId("demon_core_fragment"))
                        == ModItems.DEMON_CORES.get(Realm.FOUNDATION_BUILDING).get(),
                "Old fragment stacks must migrate one-way to the Foundation intact core");
        helper.m_177412_();
    }

    /**
     * Returns the families' items in list order, five per family. For example, two family ids give
     * ten items, with the first family's tiers first. The result is an immutable copy.
     */
    private static List<Item> resolveFamilies(GameTestHelper helper, List<String> familyIds) {
        List<Item> result = new ArrayList<>();
        for (String familyId : familyIds) {
            Map<ItemTier, RegistryObject<Item>> family = ModItems.ARTIFACT_ITEM_FAMILIES.get(familyId);
            helper.m_246336_(family != null && family.size() == ItemTier.values().length,
                    "Artifact family must contain all five tiers: " + familyId);
            // The explicit throw stops the loop from dereferencing a null family, even if the
            // check above does not end the test.
            if (family == null) {
                throw new AssertionError("Missing artifact family " + familyId);
            }
            for (ItemTier tier : ItemTier.values()) {
                result.add(family.get(tier).get());
            }
        }
        return List.copyOf(result);
    }

    private static void assertExactFamilyOrder(GameTestHelper helper, List<Item> actual,
                                               List<Item> expected, int expectedCount,
                                               String label) {
        // List equality already implies the same size and order. The count still matters because
        // the expected list comes from the same family map and could drift together with the
        // actual list. The set-size test catches a duplicate that appears in both lists.
        helper.m_246336_(actual.size() == expectedCount
                        && actual.equals(expected)
                        && new LinkedHashSet<>(actual).size() == actual.size(),
                "The " + label + " must be family-major, LOW-to-IMMORTAL, complete and unique");
    }

    /// Collects every registered item of this mod that is an instance of the given class.
    private static Set<Item> registeredItems(Class<?> contract) {
        // Insertion order follows registry iteration, but callers compare with Set.equals, which
        // ignores order.
        Set<Item> result = new LinkedHashSet<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && MODID.equals(id.m_135827_()) && contract.isInstance(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private static void assertRetiredLanguageKeysAbsent(GameTestHelper helper, JsonObject translations,
                                                        String language, String id) {
        String itemKey = "item." + MODID + "." + id;
        String recipeKey = "recipe." + MODID + "." + id;
        // A key matches when it equals the item or recipe key or continues it after a dot. For
        // example, item.teldavo_cultivation.hunyuan_umbrella.desc matches, while
        // item.teldavo_cultivation.hunyuan_umbrella_core does not.
        boolean present = translations.keySet().stream().anyMatch(key ->
                key.equals(itemKey) || key.startsWith(itemKey + ".")
                        || key.equals(recipeKey) || key.startsWith(recipeKey + "."));
        helper.m_246336_(!present,
                language + " must not package retired item/recipe translation keys for " + id);
    }

    private static JsonObject packagedLanguage(GameTestHelper helper, String language) {
        // The file is read from the classpath as UTF-8 and must parse to a JSON object.
        String path = "/assets/" + MODID + "/lang/" + language + ".json";
        try (InputStream stream = EquipmentIdentityAndRetirementGameTests.class
                .getResourceAsStream(path)) {
            // A null stream is turned into an IOException, so a missing file and a parse error
            // take the same failure path.
            if (stream == null) {
                throw new IOException("missing classpath resource " + path);
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            // The failure is reported to the helper with the path and cause, then rethrown, so no
            // caller continues without a translation object.
            helper.m_177284_("Could not read packaged language resource " + path
                    + ": " + exception.getMessage());
            throw new IllegalStateException(exception);
        }
    }

    private static long countKey(List<Component> tooltip, String key) {
        // Sums the recursive count over every tooltip line.
        return tooltip.stream().mapToLong(component -> countKey(component, key)).sum();
    }

    private static long countKey(Component component, String key) {
        // A component counts once when its contents are a translation with this exact key. The
        // count then grows through the translation's component arguments and every sibling. For
        // example, a type-badge line whose argument is a tier-key component gives 1 for the tier
        // key.
        long count = component.m_214077_() instanceof TranslatableContents translated
                && key.equals(translated.m_237508_()) ? 1L : 0L;
        if (component.m_214077_() instanceof TranslatableContents translated) {
            for (Object argument : translated.m_237523_()) {
                // Arguments that are not components, such as strings or numbers, are ignored.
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

    private static boolean resourceExists(String path) {
        // The leading slash in each caller's path makes it absolute from the classpath root, so
        // only resources packaged with the mod are found.
        return EquipmentIdentityAndRetirementGameTests.class.getResource(path) != null;
    }

    private static ResourceLocation modId(String path) {
        // For example, modId("hunyuan_umbrella") gives teldavo_cultivation:hunyuan_umbrella.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
