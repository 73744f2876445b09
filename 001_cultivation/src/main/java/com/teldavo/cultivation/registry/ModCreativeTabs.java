/*
 * Registers this mod's single creative-mode tab through a deferred register and fills it with the
 * mod's items in a fixed, hand-chosen order. The tab is built by a supplier that the deferred
 * register runs when registration fires, not when the class loads. Its contents come from a lambda
 * that resolves ModItems entries, so it relies on those items being registered before it runs.
 * register(bus) must be called during mod setup, or MAIN_TAB never resolves.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static registration state; the private constructor keeps it from being instantiated.
 */
public final class ModCreativeTabs {
    /**
     * The mod id here must match the "teldavo_cultivation" part of the translation key below, or
     * the tab title shows the raw key.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "teldavo_cultivation");

    /**
     * Registered under the path "main", so the tab id is teldavo_cultivation:main. The builder
     * gets a title from the translation key, an icon supplier that makes a fresh mid spirit stone
     * stack each time it is asked, and the contents lambda below.
     */
    public static final RegistryObject<CreativeModeTab> MAIN_TAB = CREATIVE_MODE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.teldavo_cultivation.main"))
                    .m_257737_(() -> new ItemStack(ModItems.MID_SPIRIT_STONE.get()))
                    .m_257501_((params, output) -> {
                        // The order of these calls is the order the tab lists the items, which the
                        // seed note further down relies on. The listing starts with spirit stones
                        // from low to supreme, then the ores in the same tier order.
                        output.m_246326_(ModItems.LOW_SPIRIT_STONE.get());
                        output.m_246326_(ModItems.MID_SPIRIT_STONE.get());
                        output.m_246326_(ModItems.HIGH_SPIRIT_STONE.get());
                        output.m_246326_(ModItems.SUPREME_SPIRIT_STONE.get());
                        output.m_246326_(ModItems.LOW_SPIRIT_STONE_ORE.get());
                        output.m_246326_(ModItems.MID_SPIRIT_STONE_ORE.get());
                        output.m_246326_(ModItems.HIGH_SPIRIT_STONE_ORE.get());
                        output.m_246326_(ModItems.SUPREME_SPIRIT_STONE_ORE.get());
                        // The spirit vein spring and the three compass and knife tools come
                        // between the ores and the optional compendium.
                        output.m_246326_(ModItems.SPIRIT_VEIN_SPRING.get());
                        output.m_246326_(ModItems.DIVINATION_COMPASS.get());
                        output.m_246326_(ModItems.FORMATION_COMPASS.get());
                        output.m_246326_(ModItems.FORMATION_INSCRIPTION_KNIFE.get());
                        // The compendium is added only when the patchouli mod is loaded. Without
                        // it the entry is skipped and every later item keeps its relative order.
                        if (ModList.get().isLoaded("patchouli")) {
                            output.m_246326_(ModItems.CULTIVATION_COMPENDIUM.get());
                        }
                        // Ink and talisman paper lead a run of single consumables and breakthrough
                        // materials, which has no tiers, ending at the blood transformation
                        // talisman.
                        output.m_246326_(ModItems.INK.get());
                        output.m_246326_(ModItems.TALISMAN_PAPER.get());
                        output.m_246326_(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get());
                        output.m_246326_(ModItems.REINCARNATION_FATE_PLATE.get());
                        output.m_246326_(ModItems.RECALL_PILL.get());
                        output.m_246326_(ModItems.SOUL_HOOK.get());
                        output.m_246326_(ModItems.YOUTH_PILL.get());
                        output.m_246326_(ModItems.SEX_CHANGE_PILL.get());
                        output.m_246326_(ModItems.ZHUJI_DAN.get());
                        output.m_246326_(ModItems.BLOOD_SPIRIT_PILL.get());
                        output.m_246326_(ModItems.DAO_FOUNDATION_FRUIT.get());
                        output.m_246326_(ModItems.FOUNDATION_SECRET.get());
                        output.m_246326_(ModItems.JIEDAN_PILL.get());
                        output.m_246326_(ModItems.BLOOD_JIEDAN_PILL.get());
                        output.m_246326_(ModItems.ALL_CREATURES_TRUE_BLOOD.get());
                        output.m_246326_(ModItems.EARTH_EVIL_QI.get());
                        output.m_246326_(ModItems.HEAVEN_CLEAR_QI.get());
                        output.m_246326_(ModItems.NINGZHEN_CREATION_FRUIT.get());
                        output.m_246326_(ModItems.BLOOD_TRANSFORMATION_TALISMAN.get());
                        // Placeable blocks and crafting cores come next, followed by the formation
                        // core plates in five tiers from low to immortal.
                        output.m_246326_(ModItems.CUSHION.get());
                        output.m_246326_(ModItems.BONE_BLOCK.get());
                        output.m_246326_(ModItems.ALCHEMY_CORE.get());
                        output.m_246326_(ModItems.REFINING_CORE.get());
                        output.m_246326_(ModItems.LOW_FORMATION_CORE_PLATE.get());
                        output.m_246326_(ModItems.MID_FORMATION_CORE_PLATE.get());
                        output.m_246326_(ModItems.HIGH_FORMATION_CORE_PLATE.get());
                        output.m_246326_(ModItems.SUPREME_FORMATION_CORE_PLATE.get());
                        output.m_246326_(ModItems.IMMORTAL_FORMATION_CORE_PLATE.get());
                        // Eight flag families follow: qi gathering, sect protection, wither
                        // growth, rejuvenation, flight ban, maze, storage and farm harvest. Each
                        // family lists its five tiers from low to immortal, giving 40 entries in
                        // all. A new family should keep that per-family tier order.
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
                        // The sect token sits between the flags and the spirit vein cores. The
                        // cores then follow in five tiers.
                        output.m_246326_(ModItems.SECT_TOKEN.get());
                        output.m_246326_(ModItems.LOW_SPIRIT_VEIN_CORE.get());
                        output.m_246326_(ModItems.MID_SPIRIT_VEIN_CORE.get());
                        output.m_246326_(ModItems.HIGH_SPIRIT_VEIN_CORE.get());
                        output.m_246326_(ModItems.SUPREME_SPIRIT_VEIN_CORE.get());
                        output.m_246326_(ModItems.IMMORTAL_SPIRIT_VEIN_CORE.get());
                        // Blade and sword names put the tier as a suffix. The bloodthirst line has
                        // four tiers and then the demon blade as its fifth step. The four sword
                        // families that follow each have five tiers.
                        output.m_246326_(ModItems.BLOODTHIRST_BLADE_LOW.get());
                        output.m_246326_(ModItems.BLOODTHIRST_BLADE_MID.get());
                        output.m_246326_(ModItems.BLOODTHIRST_BLADE_HIGH.get());
                        output.m_246326_(ModItems.BLOODTHIRST_BLADE_SUPREME.get());
                        output.m_246326_(ModItems.BLOODTHIRST_DEMON_BLADE.get());
                        output.m_246326_(ModItems.XUAN_IRON_SWORD_LOW.get());
                        output.m_246326_(ModItems.XUAN_IRON_SWORD_MID.get());
                        output.m_246326_(ModItems.XUAN_IRON_SWORD_HIGH.get());
                        output.m_246326_(ModItems.XUAN_IRON_SWORD_SUPREME.get());
                        output.m_246326_(ModItems.XUAN_IRON_SWORD_IMMORTAL.get());
                        output.m_246326_(ModItems.QING_MU_SWORD_LOW.get());
                        output.m_246326_(ModItems.QING_MU_SWORD_MID.get());
                        output.m_246326_(ModItems.QING_MU_SWORD_HIGH.get());
                        output.m_246326_(ModItems.QING_MU_SWORD_SUPREME.get());
                        output.m_246326_(ModItems.QING_MU_SWORD_IMMORTAL.get());
                        output.m_246326_(ModItems.CHI_YAN_SWORD_LOW.get());
                        output.m_246326_(ModItems.CHI_YAN_SWORD_MID.get());
                        output.m_246326_(ModItems.CHI_YAN_SWORD_HIGH.get());
                        output.m_246326_(ModItems.CHI_YAN_SWORD_SUPREME.get());
                        output.m_246326_(ModItems.CHI_YAN_SWORD_IMMORTAL.get());
                        output.m_246326_(ModItems.HAN_BING_SWORD_LOW.get());
                        output.m_246326_(ModItems.HAN_BING_SWORD_MID.get());
                        output.m_246326_(ModItems.HAN_BING_SWORD_HIGH.get());
                        output.m_246326_(ModItems.HAN_BING_SWORD_SUPREME.get());
                        output.m_246326_(ModItems.HAN_BING_SWORD_IMMORTAL.get());
                        // Storage bags come in five tiers. The plain herb then leads the five
                        // spirit field tiers.
                        output.m_246326_(ModItems.STORAGE_BAG_LOW.get());
                        output.m_246326_(ModItems.STORAGE_BAG_MID.get());
                        output.m_246326_(ModItems.STORAGE_BAG_HIGH.get());
                        output.m_246326_(ModItems.STORAGE_BAG_SUPREME.get());
                        output.m_246326_(ModItems.STORAGE_BAG_IMMORTAL.get());
                        output.m_246326_(ModItems.HERB.get());
                        output.m_246326_(ModItems.LOW_SPIRIT_FIELD.get());
                        output.m_246326_(ModItems.MID_SPIRIT_FIELD.get());
                        output.m_246326_(ModItems.HIGH_SPIRIT_FIELD.get());
                        output.m_246326_(ModItems.SUPREME_SPIRIT_FIELD.get());
                        output.m_246326_(ModItems.IMMORTAL_SPIRIT_FIELD.get());
                        // 灵草种子放在灵草之后
                        output.m_246326_(ModItems.HERB_SEEDS.get());
                        // The plant entries are registry objects, resolved with get(), in the
                        // iteration order of ModItems.SPIRIT_PLANT_ITEMS. All plants are listed
                        // before any of their seeds, so each plant and its seed are not placed
                        // side by side.
                        for (var item : ModItems.SPIRIT_PLANT_ITEMS) {
                            output.m_246326_(item.get());
                        }
                        // The seeds follow in the iteration order of their own collection. For
                        // them to line up with the plants above, both collections must be ordered
                        // the same way.
                        for (var item : ModItems.SPIRIT_PLANT_SEEDS) {
                            output.m_246326_(item.get());
                        }
                        // Six pill families follow: qi recovery, cultivation, blood burn, clear
                        // mind, rejuvenation and divine stride. Each lists low through immortal,
                        // giving 30 entries.
                        output.m_246326_(ModItems.PILL_QI_RECOVERY_LOW.get());
                        output.m_246326_(ModItems.PILL_QI_RECOVERY_MID.get());
                        output.m_246326_(ModItems.PILL_QI_RECOVERY_HIGH.get());
                        output.m_246326_(ModItems.PILL_QI_RECOVERY_SUPREME.get());
                        output.m_246326_(ModItems.PILL_QI_RECOVERY_IMMORTAL.get());
                        output.m_246326_(ModItems.PILL_CULTIVATION_LOW.get());
                        output.m_246326_(ModItems.PILL_CULTIVATION_MID.get());
                        output.m_246326_(ModItems.PILL_CULTIVATION_HIGH.get());
                        output.m_246326_(ModItems.PILL_CULTIVATION_SUPREME.get());
                        output.m_246326_(ModItems.PILL_CULTIVATION_IMMORTAL.get());
                        output.m_246326_(ModItems.PILL_BLOOD_BURN_LOW.get());
                        output.m_246326_(ModItems.PILL_BLOOD_BURN_MID.get());
                        output.m_246326_(ModItems.PILL_BLOOD_BURN_HIGH.get());
                        output.m_246326_(ModItems.PILL_BLOOD_BURN_SUPREME.get());
                        output.m_246326_(ModItems.PILL_BLOOD_BURN_IMMORTAL.get());
                        output.m_246326_(ModItems.PILL_CLEAR_MIND_LOW.get());
                        output.m_246326_(ModItems.PILL_CLEAR_MIND_MID.get());
                        output.m_246326_(ModItems.PILL_CLEAR_MIND_HIGH.get());
                        output.m_246326_(ModItems.PILL_CLEAR_MIND_SUPREME.get());
                        output.m_246326_(ModItems.PILL_CLEAR_MIND_IMMORTAL.get());
                        output.m_246326_(ModItems.PILL_REJUVENATION_LOW.get());
                        output.m_246326_(ModItems.PILL_REJUVENATION_MID.get());
                        output.m_246326_(ModItems.PILL_REJUVENATION_HIGH.get());
                        output.m_246326_(ModItems.PILL_REJUVENATION_SUPREME.get());
                        output.m_246326_(ModItems.PILL_REJUVENATION_IMMORTAL.get());
                        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_LOW.get());
                        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_MID.get());
                        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_HIGH.get());
                        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_SUPREME.get());
                        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_IMMORTAL.get());
                        // These helpers return items directly, with no get() call, so the order of
                        // technique books and then spell books is decided inside ModItems.
                        for (var item : ModItems.orderedTechniqueBookItems()) {
                            output.m_246326_(item);
                        }
                        for (var item : ModItems.orderedSpellBookItems()) {
                            output.m_246326_(item);
                        }
                        // Realm tokens follow the declaration order of Realm. LOOSE_IMMORTAL is
                        // skipped because its tokens come from the separate map below. For
                        // example, with N realm constants this loop adds N-1 tokens.
                        for (Realm realm : Realm.values()) {
                            if (realm != Realm.LOOSE_IMMORTAL) {
                                // REALM_TOKENS must hold an entry for every realm except
                                // LOOSE_IMMORTAL. A missing key returns null, and calling get() on
                                // it throws, which aborts filling the tab.
                                output.m_246326_(ModItems.REALM_TOKENS.get(realm).get());
                            }
                        }
                        // The order of loose-immortal tokens follows the entry iteration order of
                        // that map, which depends on the map type chosen in ModItems.
                        for (var entry : ModItems.LOOSE_IMMORTAL_REALM_TOKENS.entrySet()) {
                            output.m_246326_(entry.getValue().get());
                        }
                        // Spawn eggs cover every realm, LOOSE_IMMORTAL included.
                        // CULTIVATOR_SPAWN_EGGS therefore needs a key for every Realm constant,
                        // unlike REALM_TOKENS above.
                        for (Realm realm : Realm.values()) {
                            output.m_246326_(ModItems.CULTIVATOR_SPAWN_EGGS.get(realm).get());
                        }
                    })
                    .m_257652_());

    private ModCreativeTabs() {
    }

    /**
     * Attaches the deferred register to the given bus, which should be the mod event bus, so the
     * tab is created when registration fires. Call it once during mod construction. Skipping it
     * leaves MAIN_TAB unresolved.
     */
    public static void register(IEventBus bus) {
        CREATIVE_MODE_TABS.register(bus);
    }
}
