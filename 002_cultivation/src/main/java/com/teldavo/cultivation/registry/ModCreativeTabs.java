/*
 * Declares one creative-mode tab for the mod through a DeferredRegister and fills it with the
 * mod's items in a fixed order. register(eventBus) hooks the deferred register into the event bus,
 * and only then does the tab supplier run. The tab draws its title from a translation key and uses
 * a mid spirit stone as its icon. Its display lambda reads items from ModItems, some as single
 * fields and some by looping over collections. orderedTreasureWeaponItems feeds the artifact
 * section in the same way, so all item lookups happen only when the contents are built, after the
 * items themselves exist.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    /**
     * Entries are tied to the mod id "teldavo_cultivation", so this tab's id is
     * teldavo_cultivation:main. Nothing is registered until register(eventBus) runs.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "teldavo_cultivation");

    /**
     * The builder supplier is not run here; it runs when the deferred register processes the
     * "main" entry. The icon is also a supplier, so it builds a fresh mid spirit stone stack each
     * time it is asked, and never while this class is loading.
     */
    public static final RegistryObject<CreativeModeTab> MAIN_TAB = CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.teldavo_cultivation.main"))
            .m_257737_(() -> new ItemStack(ModItems.MID_SPIRIT_STONE.get()))
            .m_257501_((parameters, output) -> {
                // This body runs only when the tab's contents are built, so every
                // RegistryObject.get() below happens after item registration; calling these at
                // class load would fail because the objects are not yet filled. Entries reach
                // output in call order, which is the order players see, and parameters is not read
                // anywhere.
                output.m_246326_(ModItems.LOW_SPIRIT_STONE.get());
                output.m_246326_(ModItems.MID_SPIRIT_STONE.get());
                output.m_246326_(ModItems.HIGH_SPIRIT_STONE.get());
                output.m_246326_(ModItems.SUPREME_SPIRIT_STONE.get());
                // Refined metals and monster drops follow the spirit stones, so moving a line here
                // changes its slot in the tab.
                output.m_246326_(ModItems.REFINED_IRON.get());
                output.m_246326_(ModItems.XUAN_IRON.get());
                output.m_246326_(ModItems.COLD_IRON.get());
                output.m_246326_(ModItems.RED_COPPER.get());
                output.m_246326_(ModItems.REFINED_GOLD.get());
                output.m_246326_(ModItems.DEMON_BONE.get());
                output.m_246326_(ModItems.XUAN_ARMOR_SHARD.get());
                // Demon cores come in whatever order the collection iterates; an empty collection
                // simply adds nothing.
                for (RegistryObject<Item> item : ModItems.DEMON_CORE_ITEMS) {
                    output.m_246326_(item.get());
                }
                // Processed woods are listed before their logs, which appear further down after
                // the ores.
                output.m_246326_(ModItems.PEACH_WOOD.get());
                output.m_246326_(ModItems.THUNDERSTRUCK_WOOD.get());
                output.m_246326_(ModItems.THUNDERSTRUCK_PEACH_WOOD.get());
                output.m_246326_(ModItems.BLOOD_PEACH_WOOD.get());
                // Each ore is immediately followed by its deepslate variant, giving pairs from low
                // spirit stone through cinnabar (eleven pairs, twenty-two entries).
                output.m_246326_(ModItems.LOW_SPIRIT_STONE_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_LOW_SPIRIT_STONE_ORE.get());
                output.m_246326_(ModItems.MID_SPIRIT_STONE_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_MID_SPIRIT_STONE_ORE.get());
                output.m_246326_(ModItems.HIGH_SPIRIT_STONE_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_HIGH_SPIRIT_STONE_ORE.get());
                output.m_246326_(ModItems.SUPREME_SPIRIT_STONE_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_SUPREME_SPIRIT_STONE_ORE.get());
                output.m_246326_(ModItems.REFINED_IRON_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_REFINED_IRON_ORE.get());
                output.m_246326_(ModItems.XUAN_IRON_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_XUAN_IRON_ORE.get());
                output.m_246326_(ModItems.COLD_IRON_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_COLD_IRON_ORE.get());
                output.m_246326_(ModItems.RED_COPPER_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_RED_COPPER_ORE.get());
                output.m_246326_(ModItems.REFINED_GOLD_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_REFINED_GOLD_ORE.get());
                output.m_246326_(ModItems.CINNABAR_ORE.get());
                output.m_246326_(ModItems.DEEPSLATE_CINNABAR_ORE.get());
                output.m_246326_(ModItems.SPIRIT_VEIN_SPRING.get());
                // Logs are in the same order as the woods above: plain peach, thunderstruck,
                // thunderstruck peach, blood peach.
                output.m_246326_(ModItems.PEACH_LOG.get());
                output.m_246326_(ModItems.THUNDERSTRUCK_LOG.get());
                output.m_246326_(ModItems.THUNDERSTRUCK_PEACH_LOG.get());
                output.m_246326_(ModItems.BLOOD_PEACH_LOG.get());
                output.m_246326_(ModItems.PEACH_LEAVES.get());
                output.m_246326_(ModItems.PEACH_SAPLING.get());
                // Passive accessories are added in bulk before set equipment, keeping them
                // together as one block.
                for (RegistryObject<Item> item : ModItems.PASSIVE_ACCESSORY_ITEMS) {
                    output.m_246326_(item.get());
                }
                for (RegistryObject<Item> item : ModItems.SET_EQUIPMENT_ITEMS) {
                    // Set pieces that are AccessoryEquipment or TreasureEquipment instances are
                    // skipped, so only the remaining set items appear in this stretch; a new set
                    // item of those types will not show up through this loop.
                    if (!(item.get() instanceof AccessoryEquipment || item.get() instanceof TreasureEquipment)) {
                        output.m_246326_(item.get());
                    }
                }
                // Refining scrolls follow the set equipment, in the collection's iteration order.
                for (RegistryObject<Item> item : ModItems.SET_REFINING_SCROLLS) {
                    output.m_246326_(item.get());
                }
                output.m_246326_(ModItems.DIVINATION_COMPASS.get());
                output.m_246326_(ModItems.FORMATION_COMPASS.get());
                output.m_246326_(ModItems.FORMATION_INSCRIPTION_KNIFE.get());
                // The compendium is only offered when a mod with id "patchouli" is loaded; without
                // it the tab skips this entry.
                if (ModList.get().isLoaded("patchouli")) output.m_246326_(ModItems.CULTIVATION_COMPENDIUM.get());
                output.m_246326_(ModItems.CINNABAR.get());
                output.m_246326_(ModItems.WRITING_BRUSH.get());
                // Talisman brushes climb from low to immortal, five entries, matching the tier
                // naming used for flags and pills below.
                output.m_246326_(ModItems.TALISMAN_BRUSH_LOW.get());
                output.m_246326_(ModItems.TALISMAN_BRUSH_MID.get());
                output.m_246326_(ModItems.TALISMAN_BRUSH_HIGH.get());
                output.m_246326_(ModItems.TALISMAN_BRUSH_SUPREME.get());
                output.m_246326_(ModItems.TALISMAN_BRUSH_IMMORTAL.get());
                output.m_246326_(ModItems.TALISMAN_PAPER.get());
                // Tokens and plates, then a run of single pills and fruits, are listed one by one
                // rather than from a collection.
                output.m_246326_(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get());
                output.m_246326_(ModItems.REINCARNATION_FATE_PLATE.get());
                output.m_246326_(ModItems.RECALL_PILL.get());
                output.m_246326_(ModItems.YOUTH_PILL.get());
                output.m_246326_(ModItems.SEX_CHANGE_PILL.get());
                output.m_246326_(ModItems.DISPERSAL_PILL.get());
                output.m_246326_(ModItems.MARROW_CLEANSING_PILL.get());
                output.m_246326_(ModItems.ZHUJI_DAN.get());
                output.m_246326_(ModItems.BLOOD_SPIRIT_PILL.get());
                output.m_246326_(ModItems.DAO_FOUNDATION_FRUIT.get());
                // Unlike its neighbours, this entry passes a stack built from the fruit item
                // instead of the item itself, so the tab shows exactly the stack that item
                // produces by default.
                output.m_246342_(ModItems.CULTIVATION_FRUIT.get().m_7968_());
                output.m_246326_(ModItems.FOUNDATION_SECRET.get());
                // Rune insight items fill in between the foundation secret and the core-formation
                // pills, in collection order.
                for (RegistryObject<Item> item : ModItems.RUNE_INSIGHT_ITEMS) {
                    output.m_246326_(item.get());
                }
                output.m_246326_(ModItems.JIEDAN_PILL.get());
                output.m_246326_(ModItems.BLOOD_JIEDAN_PILL.get());
                output.m_246326_(ModItems.ALL_CREATURES_TRUE_BLOOD.get());
                output.m_246326_(ModItems.EARTH_EVIL_QI.get());
                output.m_246326_(ModItems.HEAVEN_CLEAR_QI.get());
                output.m_246326_(ModItems.NINGZHEN_CREATION_FRUIT.get());
                output.m_246326_(ModItems.BLOOD_TRANSFORMATION_TALISMAN.get());
                // Placeable blocks start here: cushion, crafting tables, bone block and the two
                // core blocks.
                output.m_246326_(ModItems.CUSHION.get());
                output.m_246326_(ModItems.TALISMAN_TABLE.get());
                output.m_246326_(ModItems.SPELL_TABLE.get());
                output.m_246326_(ModItems.BONE_BLOCK.get());
                output.m_246326_(ModItems.ALCHEMY_CORE.get());
                output.m_246326_(ModItems.REFINING_CORE.get());
                // Formation core plates run low, mid, high, supreme, immortal; every flag type
                // after them uses the same five-step order.
                output.m_246326_(ModItems.LOW_FORMATION_CORE_PLATE.get());
                output.m_246326_(ModItems.MID_FORMATION_CORE_PLATE.get());
                output.m_246326_(ModItems.HIGH_FORMATION_CORE_PLATE.get());
                output.m_246326_(ModItems.SUPREME_FORMATION_CORE_PLATE.get());
                output.m_246326_(ModItems.IMMORTAL_FORMATION_CORE_PLATE.get());
                // Nine flag types follow, each listed low to immortal: qi gathering, sect
                // protection, wither growth, rejuvenation, flight ban, maze, storage, farm harvest
                // and crafting. That is 9 × 5 = 45 entries, ending just before the sect token.
                output.m_246326_(ModItems.LOW_QI_GATHERING_FLAG.get());
                output.m_246326_(ModItems.MID_QI_GATHERING_FLAG.get());
                output.m_246326_(ModItems.HIGH_QI_GATHERING_FLAG.get());
                output.m_246326_(ModItems.SUPREME_QI_GATHERING_FLAG.get());
                output.m_246326_(ModItems.IMMORTAL_QI_GATHERING_FLAG.get());
                output.m_246326_(ModItems.LOW_SECT_PROTECTION_FLAG.get());
                output.m_246326_(ModItems.MID_SECT_PROTECTION_FLAG.get());
                output.m_246326_(ModItems.HIGH_SECT_PROTECTION_FLAG.get());
                output.m_246326_(ModItems.SUPREME_SECT_PROTECTION_FLAG.get());
                output.m_246326_(ModItems.IMMORTAL_SECT_PROTECTION_FLAG.get());
                output.m_246326_(ModItems.LOW_WITHER_GROWTH_FLAG.get());
                output.m_246326_(ModItems.MID_WITHER_GROWTH_FLAG.get());
                output.m_246326_(ModItems.HIGH_WITHER_GROWTH_FLAG.get());
                output.m_246326_(ModItems.SUPREME_WITHER_GROWTH_FLAG.get());
                output.m_246326_(ModItems.IMMORTAL_WITHER_GROWTH_FLAG.get());
                output.m_246326_(ModItems.LOW_REJUVENATION_FLAG.get());
                output.m_246326_(ModItems.MID_REJUVENATION_FLAG.get());
                output.m_246326_(ModItems.HIGH_REJUVENATION_FLAG.get());
                output.m_246326_(ModItems.SUPREME_REJUVENATION_FLAG.get());
                output.m_246326_(ModItems.IMMORTAL_REJUVENATION_FLAG.get());
                output.m_246326_(ModItems.LOW_FLIGHT_BAN_FLAG.get());
                output.m_246326_(ModItems.MID_FLIGHT_BAN_FLAG.get());
                output.m_246326_(ModItems.HIGH_FLIGHT_BAN_FLAG.get());
                output.m_246326_(ModItems.SUPREME_FLIGHT_BAN_FLAG.get());
                output.m_246326_(ModItems.IMMORTAL_FLIGHT_BAN_FLAG.get());
                output.m_246326_(ModItems.LOW_MAZE_FLAG.get());
                output.m_246326_(ModItems.MID_MAZE_FLAG.get());
                output.m_246326_(ModItems.HIGH_MAZE_FLAG.get());
                output.m_246326_(ModItems.SUPREME_MAZE_FLAG.get());
                output.m_246326_(ModItems.IMMORTAL_MAZE_FLAG.get());
                output.m_246326_(ModItems.LOW_STORAGE_FLAG.get());
                output.m_246326_(ModItems.MID_STORAGE_FLAG.get());
                output.m_246326_(ModItems.HIGH_STORAGE_FLAG.get());
                output.m_246326_(ModItems.SUPREME_STORAGE_FLAG.get());
                output.m_246326_(ModItems.IMMORTAL_STORAGE_FLAG.get());
                output.m_246326_(ModItems.LOW_FARM_HARVEST_FLAG.get());
                output.m_246326_(ModItems.MID_FARM_HARVEST_FLAG.get());
                output.m_246326_(ModItems.HIGH_FARM_HARVEST_FLAG.get());
                output.m_246326_(ModItems.SUPREME_FARM_HARVEST_FLAG.get());
                output.m_246326_(ModItems.IMMORTAL_FARM_HARVEST_FLAG.get());
                output.m_246326_(ModItems.LOW_CRAFTING_FLAG.get());
                output.m_246326_(ModItems.MID_CRAFTING_FLAG.get());
                output.m_246326_(ModItems.HIGH_CRAFTING_FLAG.get());
                output.m_246326_(ModItems.SUPREME_CRAFTING_FLAG.get());
                output.m_246326_(ModItems.IMMORTAL_CRAFTING_FLAG.get());
                output.m_246326_(ModItems.SECT_TOKEN.get());
                // Spirit vein cores use the same five tiers, low through immortal.
                output.m_246326_(ModItems.LOW_SPIRIT_VEIN_CORE.get());
                output.m_246326_(ModItems.MID_SPIRIT_VEIN_CORE.get());
                output.m_246326_(ModItems.HIGH_SPIRIT_VEIN_CORE.get());
                output.m_246326_(ModItems.SUPREME_SPIRIT_VEIN_CORE.get());
                output.m_246326_(ModItems.IMMORTAL_SPIRIT_VEIN_CORE.get());
                // The treasure section is rebuilt by orderedTreasureWeaponItems each time the
                // contents are built. If one of its families is missing, the whole display build
                // fails.
                for (RegistryObject<Item> item : orderedTreasureWeaponItems()) output.m_246326_(item.get());
                // Storage bags are packed two per line but still go in order low, mid, high,
                // supreme, immortal.
                output.m_246326_(ModItems.STORAGE_BAG_LOW.get()); output.m_246326_(ModItems.STORAGE_BAG_MID.get());
                output.m_246326_(ModItems.STORAGE_BAG_HIGH.get()); output.m_246326_(ModItems.STORAGE_BAG_SUPREME.get());
                output.m_246326_(ModItems.STORAGE_BAG_IMMORTAL.get());
                // The herb comes first, then the five spirit field tiers, then herb seeds.
                output.m_246326_(ModItems.HERB.get()); output.m_246326_(ModItems.LOW_SPIRIT_FIELD.get());
                output.m_246326_(ModItems.MID_SPIRIT_FIELD.get()); output.m_246326_(ModItems.HIGH_SPIRIT_FIELD.get());
                output.m_246326_(ModItems.SUPREME_SPIRIT_FIELD.get()); output.m_246326_(ModItems.IMMORTAL_SPIRIT_FIELD.get());
                output.m_246326_(ModItems.HERB_SEEDS.get());
                // All spirit plant goods are added before any spirit plant seeds, so goods and
                // seeds form two separate runs rather than alternating.
                for (RegistryObject<Item> item : ModItems.SPIRIT_PLANT_GOODS) output.m_246326_(item.get());
                for (RegistryObject<Item> item : ModItems.SPIRIT_PLANT_SEEDS) output.m_246326_(item.get());
                // Each of the thirteen lines from here on is one pill family in five tiers, low to
                // immortal, giving 13 × 5 = 65 pill entries.
                output.m_246326_(ModItems.PILL_QI_RECOVERY_LOW.get()); output.m_246326_(ModItems.PILL_QI_RECOVERY_MID.get()); output.m_246326_(ModItems.PILL_QI_RECOVERY_HIGH.get()); output.m_246326_(ModItems.PILL_QI_RECOVERY_SUPREME.get()); output.m_246326_(ModItems.PILL_QI_RECOVERY_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_CULTIVATION_LOW.get()); output.m_246326_(ModItems.PILL_CULTIVATION_MID.get()); output.m_246326_(ModItems.PILL_CULTIVATION_HIGH.get()); output.m_246326_(ModItems.PILL_CULTIVATION_SUPREME.get()); output.m_246326_(ModItems.PILL_CULTIVATION_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_BLOOD_BURN_LOW.get()); output.m_246326_(ModItems.PILL_BLOOD_BURN_MID.get()); output.m_246326_(ModItems.PILL_BLOOD_BURN_HIGH.get()); output.m_246326_(ModItems.PILL_BLOOD_BURN_SUPREME.get()); output.m_246326_(ModItems.PILL_BLOOD_BURN_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_CLEAR_MIND_LOW.get()); output.m_246326_(ModItems.PILL_CLEAR_MIND_MID.get()); output.m_246326_(ModItems.PILL_CLEAR_MIND_HIGH.get()); output.m_246326_(ModItems.PILL_CLEAR_MIND_SUPREME.get()); output.m_246326_(ModItems.PILL_CLEAR_MIND_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_REJUVENATION_LOW.get()); output.m_246326_(ModItems.PILL_REJUVENATION_MID.get()); output.m_246326_(ModItems.PILL_REJUVENATION_HIGH.get()); output.m_246326_(ModItems.PILL_REJUVENATION_SUPREME.get()); output.m_246326_(ModItems.PILL_REJUVENATION_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_DIVINE_STRIDE_LOW.get()); output.m_246326_(ModItems.PILL_DIVINE_STRIDE_MID.get()); output.m_246326_(ModItems.PILL_DIVINE_STRIDE_HIGH.get()); output.m_246326_(ModItems.PILL_DIVINE_STRIDE_SUPREME.get()); output.m_246326_(ModItems.PILL_DIVINE_STRIDE_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_BODY_FORGING_LOW.get()); output.m_246326_(ModItems.PILL_BODY_FORGING_MID.get()); output.m_246326_(ModItems.PILL_BODY_FORGING_HIGH.get()); output.m_246326_(ModItems.PILL_BODY_FORGING_SUPREME.get()); output.m_246326_(ModItems.PILL_BODY_FORGING_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_SINEW_LOW.get()); output.m_246326_(ModItems.PILL_SINEW_MID.get()); output.m_246326_(ModItems.PILL_SINEW_HIGH.get()); output.m_246326_(ModItems.PILL_SINEW_SUPREME.get()); output.m_246326_(ModItems.PILL_SINEW_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_LIGHTNESS_LOW.get()); output.m_246326_(ModItems.PILL_LIGHTNESS_MID.get()); output.m_246326_(ModItems.PILL_LIGHTNESS_HIGH.get()); output.m_246326_(ModItems.PILL_LIGHTNESS_SUPREME.get()); output.m_246326_(ModItems.PILL_LIGHTNESS_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_SPELL_NURTURE_LOW.get()); output.m_246326_(ModItems.PILL_SPELL_NURTURE_MID.get()); output.m_246326_(ModItems.PILL_SPELL_NURTURE_HIGH.get()); output.m_246326_(ModItems.PILL_SPELL_NURTURE_SUPREME.get()); output.m_246326_(ModItems.PILL_SPELL_NURTURE_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_SEA_EXPANSION_LOW.get()); output.m_246326_(ModItems.PILL_SEA_EXPANSION_MID.get()); output.m_246326_(ModItems.PILL_SEA_EXPANSION_HIGH.get()); output.m_246326_(ModItems.PILL_SEA_EXPANSION_SUPREME.get()); output.m_246326_(ModItems.PILL_SEA_EXPANSION_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_ZHENYUAN_LOW.get()); output.m_246326_(ModItems.PILL_ZHENYUAN_MID.get()); output.m_246326_(ModItems.PILL_ZHENYUAN_HIGH.get()); output.m_246326_(ModItems.PILL_ZHENYUAN_SUPREME.get()); output.m_246326_(ModItems.PILL_ZHENYUAN_IMMORTAL.get());
                output.m_246326_(ModItems.PILL_QI_SPRING_LOW.get()); output.m_246326_(ModItems.PILL_QI_SPRING_MID.get()); output.m_246326_(ModItems.PILL_QI_SPRING_HIGH.get()); output.m_246326_(ModItems.PILL_QI_SPRING_SUPREME.get()); output.m_246326_(ModItems.PILL_QI_SPRING_IMMORTAL.get());
                // These two helpers return Item values rather than RegistryObjects, so no get() is
                // needed; technique books all come before spell books.
                for (Item item : ModItems.orderedTechniqueBookItems()) {
                    output.m_246326_(item);
                }
                for (Item item : ModItems.orderedSpellBookItems()) {
                    output.m_246326_(item);
                }
                // Realm tokens are added for every realm in enum order except LOOSE_IMMORTAL. Each
                // of those realms needs an entry in REALM_TOKENS, because the result is used
                // without a null check.
                for (Realm realm : Realm.values()) {
                    if (realm != Realm.LOOSE_IMMORTAL) {
                        output.m_246326_(ModItems.REALM_TOKENS.get(realm).get());
                    }
                }
                // The loose immortal realm has its own map of tokens, added after the rest in that
                // map's iteration order.
                for (var entry : ModItems.LOOSE_IMMORTAL_REALM_TOKENS.entrySet()) {
                    output.m_246326_(entry.getValue().get());
                }
                // Spawn eggs cover every realm, LOOSE_IMMORTAL included, so CULTIVATOR_SPAWN_EGGS
                // must hold an entry for every Realm value.
                for (Realm realm : Realm.values()) output.m_246326_(ModItems.CULTIVATOR_SPAWN_EGGS.get(realm).get());
                // The last entry in the tab comes after all cultivator eggs.
                output.m_246326_(ModItems.XUAN_GUI_SPAWN_EGG.get());
            })
            .m_257652_());

    /**
     * Builds the treasure list grouped by family, with each family's tiers in ItemTier declaration
     * order. The result has 15 × (number of ItemTier values) entries, so three tiers would give
     * 45, starting with every peach_sword tier and ending with every soul_hook tier.
     */
    public static List<RegistryObject<Item>> orderedTreasureWeaponItems() {
        List<RegistryObject<Item>> ordered = new ArrayList<>();
        // The fifteen family ids set the order of the groups; each must match a key in
        // ARTIFACT_ITEM_FAMILIES.
        for (String familyId : List.of("peach_sword", "thunderstruck_peach_sword", "mountain_suppressing_seal",
                "azure_wind_fan", "spirit_nurturing_gourd", "binding_demon_rope", "li_fire_orb",
                "unbreakable_shield", "azure_dragon_blade", "bloodthirst_blade", "xuan_iron_sword",
                "qing_mu_sword", "chi_yan_sword", "han_bing_sword", "soul_hook")) {
            var family = ModItems.ARTIFACT_ITEM_FAMILIES.get(familyId);
            // An id with no family stops the build with an IllegalStateException naming the id,
            // rather than quietly dropping that family.
            if (family == null) throw new IllegalStateException("unknown treasure family " + familyId);
            // Every tier is added for every family. A family that returns null for some tier is
            // not caught here but makes List.copyOf below throw a NullPointerException.
            for (ItemTier tier : ItemTier.values()) ordered.add(family.get(tier));
        }
        // The returned list cannot be modified, so callers that want to change the order must
        // build their own copy.
        return List.copyOf(ordered);
    }

    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private ModCreativeTabs() {
    }

    /**
     * Must be handed the event bus before registration takes place. Until then MAIN_TAB has no
     * value, and the display lambda never runs.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
