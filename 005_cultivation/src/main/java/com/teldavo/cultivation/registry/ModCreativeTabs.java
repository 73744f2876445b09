/*
 * Builds the mod's creative-menu tabs from one shared, hand-ordered item list. Each tab registered
 * through the deferred register runs populate in full and keeps only the stacks that category maps
 * to its own id. Because category only ever returns one of the eleven tab ids, every item that
 * populate emits lands in exactly one tab, in the same relative order it has in populate. category
 * decides through a fixed chain of type checks, identity matches and registry-path substring
 * tests, and the first match wins. orderedTreasureWeaponItems supplies both the weapon section of
 * that list and the treasures tab icon, and register must receive the mod event bus before any tab
 * exists.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.tianji.TianjiContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static-only holder whose tab constants are RegistryObjects. They hold their tabs only after the
 * deferred register has fired on the bus passed to register.
 */
public final class ModCreativeTabs {
    /**
     * Tabs are registered under this namespace. The translation key for each tab is
     * "itemGroup.teldavo_cultivation." followed by the tab id.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "teldavo_cultivation");
    /**
     * Each tab id here is also the string category returns, so the two must stay in step; a tab
     * whose id category never produces would register but stay empty. Icon suppliers run only when
     * the tab builds its icon stack, not when this field is initialised.
     */
    public static final RegistryObject<CreativeModeTab> MAIN_TAB = tab("main", () -> ModItems.MID_SPIRIT_STONE.get());
    /**
     * The techniques and spells icons take element 0 of the ordered book lists, so those lists
     * must be non-empty when the icon is built, or get(0) throws.
     */
    public static final RegistryObject<CreativeModeTab> TECHNIQUES = tab("techniques", () -> ModItems.orderedTechniqueBookItems().get(0));
    public static final RegistryObject<CreativeModeTab> SPELLS = tab("spells", () -> ModItems.orderedSpellBookItems().get(0));
    /**
     * Icons are not filtered through category, so an icon item such as this vanilla one need not
     * be among the tab's own items.
     */
    public static final RegistryObject<CreativeModeTab> ARMOR = tab("armor", () -> Items.f_42469_);
    /**
     * The treasures icon is the first entry of orderedTreasureWeaponItems, which is the
     * peach_sword family's item for the first ItemTier constant; the whole list is rebuilt just to
     * read that entry.
     */
    public static final RegistryObject<CreativeModeTab> TREASURES = tab("treasures", () -> orderedTreasureWeaponItems().get(0).get());
    public static final RegistryObject<CreativeModeTab> ACCESSORIES = tab("accessories", () -> ModItems.HONGMENG_PURPLE_QI.get());
    public static final RegistryObject<CreativeModeTab> PILLS = tab("pills", () -> ModItems.QI_GATHERING_PILL.get());
    public static final RegistryObject<CreativeModeTab> BLOCKS = tab("blocks", () -> ModItems.CUSHION.get());
    public static final RegistryObject<CreativeModeTab> MATERIALS = tab("materials", () -> ModItems.DEMON_BONE.get());
    public static final RegistryObject<CreativeModeTab> TOKENS = tab("tokens", () -> ModItems.SECT_TOKEN.get());
    public static final RegistryObject<CreativeModeTab> DEVELOPMENT = tab("development", () -> ModItems.XUAN_GUI_SPAWN_EGG.get());

    // Every tab walks the full item list and keeps only the stacks whose category matches its id.
    private static RegistryObject<CreativeModeTab> tab(String id, Supplier<Item> icon) {
        // The tab itself is built lazily inside the register's supplier. The builder gets a title
        // from the translation key, an icon stack made from the icon supplier on demand, and a
        // generator that filters the shared list.
        return CREATIVE_MODE_TABS.register(id, () -> CreativeModeTab.builder()
                .m_257941_(Component.m_237115_("itemGroup.teldavo_cultivation." + id))
                .m_257737_(() -> new ItemStack(icon.get()))
                .m_257501_((params, output) -> populate(params, (stack, visibility) -> {
                    // This lambda acts as the Output handed to populate, so every entry populate
                    // emits passes through here with its visibility unchanged. category is
                    // recomputed per stack on each tab, which means eleven tabs cost eleven full
                    // populate passes, each classifying every item.
                    if (category(stack.m_41720_()).equals(id)) output.m_246267_(stack, visibility);
                }))
                .m_257652_());
    }

    /**
     * Maps an item to one of the eleven tab ids by testing in a fixed order and returning on the
     * first hit, so moving a check changes where items land. For example, a BlockItem whose path
     * contains "pill" goes to pills because the pill test comes before the BlockItem test.
     */
    public static String category(Item item) {
        // Only the path part of the registry key is tested, not the namespace, so the substring
        // rules below apply to items from any namespace.
        String id = ForgeRegistries.ITEMS.getKey(item).m_135815_();
        // Development is tested first, so spawn eggs and paths starting with "realm_token" never
        // reach the later "token" test, which would otherwise send them to tokens.
        if (item instanceof SpawnEggItem || id.startsWith("realm_token") || id.startsWith("dev_")) return "development";
        if (item instanceof TechniqueBookItem) return "techniques";
        if (item instanceof SpellBookItem || item instanceof CustomSpellBookItem) return "spells";
        if (item instanceof ArmorItem) return "armor";
        // Armor has already returned above, so an ArmorItem that is also AccessoryEquipment shows
        // under armor. HONGMENG_PURPLE_QI is matched by identity, whatever its class.
        if (item instanceof AccessoryEquipment || item == ModItems.HONGMENG_PURPLE_QI.get()) return "accessories";
        // Accessories are tested first, so an item that is both AccessoryEquipment and
        // TreasureEquipment shows under accessories. MENG_PO_STAFF is matched by identity and
        // joins the weapon types here.
        if (item instanceof TreasureEquipment || item instanceof SwordItem || item instanceof TridentItem
                || item instanceof TieredWeapon || item == ModItems.MENG_PO_STAFF.get()) return "treasures";
        // "pill" matches anywhere in the path. "zhuji_dan" contains no "pill", so it needs its own
        // exact match to land in pills.
        if (id.contains("pill") || id.equals("zhuji_dan")) return "pills";
        // Any BlockItem that is left lands here, even if its path contains "token", "_wood",
        // "bone" or another later substring. A BlockItem with the path "bone_block" therefore goes
        // to blocks, not materials.
        if (item instanceof BlockItem) return "blocks";
        // Any path containing "token" reaches this test only if it did not start with
        // "realm_token" and was not a BlockItem or one of the earlier types. "fate_plate" shares
        // the tokens tab through a plain substring match.
        if (id.contains("token") || id.contains("fate_plate")) return "tokens";
        // Materials are the blood-essence item types, whatever the drop rules flag as demon
        // material, and a list of substrings that match anywhere in the path. For example,
        // "peach_wood" matches "_wood". "cinnabar" and "dao_trace" need exact equality, so a path
        // like "cinnabar_ore" that is not a BlockItem falls through to main.
        if (item instanceof HumanBloodEssenceItem || item instanceof BeastBloodEssenceItem
                || DemonMaterialDropRules.isDemonMaterial(item) || id.contains("_wood") || id.contains("_iron")
                || id.contains("_copper") || id.contains("_gold") || id.contains("shard")
                || id.contains("crystal") || id.contains("pearl") || id.contains("_scale")
                || id.contains("fang") || id.contains("scute") || id.contains("silk") || id.contains("herb")
                || id.contains("seeds") || id.contains("bone") || id.contains("feather")
                || id.contains("tail") || id.equals("cinnabar") || id.equals("dao_trace")) return "materials";
        // Fallback for anything no earlier rule claimed, so every item gets some tab id.
        return "main";
    }

    /**
     * The single master list that every tab walks. Its order is the display order inside each tab,
     * because filtering keeps stacks in place. An item never emitted here appears in no tab,
     * whatever category would say about it. params is not read.
     */
    private static void populate(CreativeModeTab.ItemDisplayParameters params, CreativeModeTab.Output output) {
        output.m_246326_(ModItems.TRADING_STALL.get());
        output.m_246326_(TianjiContent.STELE_ITEM.get());
        output.m_246326_(TianjiContent.TRAY.get());
        // Every slip held in the Tianji SLIPS map is emitted, in that map's iteration order.
        TianjiContent.SLIPS.values().forEach(item -> output.m_246326_(item.get()));
        output.m_246326_(ModItems.QINGQIU_BANNER.get());
        output.m_246326_(ModItems.QI_GATHERING_PILL.get());
        output.m_246326_(ModItems.NASCENT_TRANSFORMATION_PILL.get());
        output.m_246326_(ModItems.SOUL_TRANSFORMATION_PILL.get());
        output.m_246326_(ModItems.VOID_RETURN_PILL.get());
        output.m_246326_(ModItems.BODY_INTEGRATION_PILL.get());
        output.m_246326_(ModItems.MAHAYANA_PILL.get());
        output.m_246326_(ModItems.TRIBULATION_GUIDING_PILL.get());
        output.m_246326_(ModItems.ASCENSION_PILL.get());
        output.m_246326_(ModItems.NASCENT_BREAKTHROUGH_PILL.get());
        output.m_246326_(ModItems.QUESTION_HEART_PILL.get());
        output.m_246326_(ModItems.SPELL_WHEEL_EXPANSION_SEAL.get());
        output.m_246326_(ModItems.VOID_CRYSTAL.get());
        output.m_246326_(ModItems.DHARMA_BONE.get());
        output.m_246326_(ModItems.DAO_TRACE.get());
        output.m_246326_(ModItems.HONGMENG_PURPLE_QI.get());
        output.m_246326_(ModItems.TRIBULATION_STONE.get());
        output.m_246326_(ModItems.HUMAN_BLOOD_ESSENCE.get());
        output.m_246326_(ModItems.CULTIVATOR_BLOOD_ESSENCE.get());
        output.m_246326_(ModItems.IMMORTAL_BLOOD_ESSENCE.get());
        output.m_246326_(ModItems.COPPER_COIN.get());
        output.m_246326_(ModItems.COIN_STRING.get());
        output.m_246326_(ModItems.COIN_GUAN.get());
        output.m_246326_(ModItems.LOW_SPIRIT_STONE.get());
        output.m_246326_(ModItems.MID_SPIRIT_STONE.get());
        output.m_246326_(ModItems.HIGH_SPIRIT_STONE.get());
        output.m_246326_(ModItems.SUPREME_SPIRIT_STONE.get());
        output.m_246326_(ModItems.REFINED_IRON.get());
        output.m_246326_(ModItems.XUAN_IRON.get());
        output.m_246326_(ModItems.COLD_IRON.get());
        output.m_246326_(ModItems.RED_COPPER.get());
        output.m_246326_(ModItems.REFINED_GOLD.get());
        output.m_246326_(ModItems.DEMON_BONE.get());
        output.m_246326_(ModItems.XUAN_ARMOR_SHARD.get());
        output.m_246326_(ModItems.XUAN_JADE_PLATE.get());
        output.m_246326_(ModItems.FROST_WOLF_FANG.get());
        output.m_246326_(ModItems.PHOENIX_FLAME_CRYSTAL.get());
        output.m_246326_(ModItems.DRAGON_TURTLE_SCUTE.get());
        output.m_246326_(ModItems.ABYSS_PEARL.get());
        output.m_246326_(ModItems.JIAOXIAO_SILK.get());
        output.m_246326_(ModItems.JIAO_PEARL.get());
        output.m_246326_(ModItems.CANGLAN_TRIDENT.get());
        output.m_246326_(ModItems.YULIN_JADE_SCALE.get());
        output.m_246326_(ModItems.YULIN_HEART_JADE.get());
        // Every tail registered in QingqiuItems.TAILS is emitted, in that map's iteration order.
        for (RegistryObject<Item> tail : QingqiuItems.TAILS.values()) output.m_246326_(tail.get());
        output.m_246326_(ModItems.COMMAND_BANNER.get());
        // An item tied to an optional mod is emitted only when that mod is loaded, so it appears
        // in its tab only then.
        if (ModList.get().isLoaded("touhou_little_maid")) output.m_246326_(ModItems.MAID_COMMAND_BANNER.get());
        ModItems.BINGYONG_ITEMS.forEach(item -> output.m_246326_(item.get()));
        for (RegistryObject<Item> demonCore : ModItems.DEMON_CORE_ITEMS) output.m_246326_(demonCore.get());
        for (RegistryObject<Item> essence : ModItems.BEAST_BLOOD_ESSENCE_ITEMS) output.m_246326_(essence.get());
        output.m_246326_(ModItems.PEACH_WOOD.get());
        output.m_246326_(ModItems.THUNDERSTRUCK_WOOD.get());
        output.m_246326_(ModItems.THUNDERSTRUCK_PEACH_WOOD.get());
        output.m_246326_(ModItems.BLOOD_PEACH_WOOD.get());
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
        output.m_246326_(ModItems.PEACH_LOG.get());
        output.m_246326_(ModItems.THUNDERSTRUCK_LOG.get());
        output.m_246326_(ModItems.THUNDERSTRUCK_PEACH_LOG.get());
        output.m_246326_(ModItems.BLOOD_PEACH_LOG.get());
        output.m_246326_(ModItems.PEACH_LEAVES.get());
        output.m_246326_(ModItems.PEACH_SAPLING.get());
        for (RegistryObject<Item> item : ModItems.PASSIVE_ACCESSORY_ITEMS) output.m_246326_(item.get());
        // Only set pieces that are neither accessory nor treasure equipment are emitted by this
        // loop. Accessory or treasure pieces from this list appear in a tab only if some other
        // line emits them.
        for (RegistryObject<Item> item : ModItems.SET_EQUIPMENT_ITEMS) {
            if (!(item.get() instanceof AccessoryEquipment) && !(item.get() instanceof TreasureEquipment)) output.m_246326_(item.get());
        }
        for (RegistryObject<Item> item : ModItems.SET_REFINING_SCROLLS) output.m_246326_(item.get());
        output.m_246326_(ModItems.DIVINATION_COMPASS.get());
        output.m_246326_(ModItems.FORMATION_COMPASS.get());
        output.m_246326_(ModItems.FORMATION_INSCRIPTION_KNIFE.get());
        // Same optional-mod rule as the maid banner: the compendium appears only when patchouli is
        // loaded.
        if (ModList.get().isLoaded("patchouli")) output.m_246326_(ModItems.CULTIVATION_COMPENDIUM.get());
        output.m_246326_(ModItems.CINNABAR.get());
        output.m_246326_(ModItems.WRITING_BRUSH.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_LOW.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_MID.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_HIGH.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_SUPREME.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        output.m_246326_(ModItems.TALISMAN_PAPER.get());
        output.m_246326_(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get());
        output.m_246326_(ModItems.REINCARNATION_FATE_PLATE.get());
        output.m_246326_(ModItems.RECALL_PILL.get());
        output.m_246326_(ModItems.YOUTH_PILL.get());
        output.m_246326_(ModItems.YOUTH_PILL_MID.get());
        output.m_246326_(ModItems.YOUTH_PILL_HIGH.get());
        output.m_246326_(ModItems.YOUTH_PILL_SUPREME.get());
        output.m_246326_(ModItems.YOUTH_PILL_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_LONGEVITY_LOW.get());
        output.m_246326_(ModItems.PILL_LONGEVITY_MID.get());
        output.m_246326_(ModItems.PILL_LONGEVITY_HIGH.get());
        output.m_246326_(ModItems.PILL_LONGEVITY_SUPREME.get());
        output.m_246326_(ModItems.PILL_LONGEVITY_IMMORTAL.get());
        output.m_246326_(ModItems.SEX_CHANGE_PILL.get());
        output.m_246326_(ModItems.DISPERSAL_PILL.get());
        output.m_246326_(ModItems.MARROW_CLEANSING_PILL.get());
        output.m_246326_(ModItems.SPIRIT_ROOT_CLEANSING_PILL.get());
        output.m_246326_(ModItems.HEAVEN_MENDING_PILL.get());
        output.m_246326_(ModItems.BONE_CHANGING_PILL.get());
        output.m_246326_(ModItems.REBIRTH_BONE_PILL.get());
        output.m_246326_(ModItems.BLOOD_CHANGING_PILL.get());
        output.m_246326_(ModItems.ZHUJI_DAN.get());
        output.m_246326_(ModItems.BLOOD_SPIRIT_PILL.get());
        output.m_246326_(ModItems.DAO_FOUNDATION_FRUIT.get());
        // Unlike the other entries, this passes a stack produced by the item itself rather than
        // the bare item, so the tab shows whatever that stack carries.
        output.m_246342_(ModItems.CULTIVATION_FRUIT.get().m_7968_());
        output.m_246326_(ModItems.FOUNDATION_SECRET.get());
        // Rune insight items follow in the order of ModItems.RUNE_INSIGHT_ITEMS.
        for (RegistryObject<Item> runeInsight : ModItems.RUNE_INSIGHT_ITEMS) output.m_246326_(runeInsight.get());
        output.m_246326_(ModItems.JIEDAN_PILL.get());
        output.m_246326_(ModItems.BLOOD_JIEDAN_PILL.get());
        output.m_246326_(ModItems.ALL_CREATURES_TRUE_BLOOD.get());
        output.m_246326_(ModItems.EARTH_EVIL_QI.get());
        output.m_246326_(ModItems.HEAVEN_CLEAR_QI.get());
        output.m_246326_(ModItems.NINGZHEN_CREATION_FRUIT.get());
        output.m_246326_(ModItems.BLOOD_TRANSFORMATION_TALISMAN.get());
        output.m_246326_(ModItems.CUSHION.get());
        output.m_246326_(ModItems.TALISMAN_TABLE.get());
        output.m_246326_(ModItems.SPELL_TABLE.get());
        output.m_246326_(ModItems.CORPSE_BONE.get());
        output.m_246326_(ModItems.CORPSE_BONE_MEAL.get());
        output.m_246326_(ModItems.BONE_BLOCK.get());
        output.m_246326_(ModItems.IMMORTAL_BONE_BLOCK.get());
        output.m_246326_(ModItems.ALCHEMY_CORE.get());
        output.m_246326_(ModItems.REFINING_CORE.get());
        output.m_246326_(ModItems.LOW_FORMATION_CORE_PLATE.get());
        output.m_246326_(ModItems.MID_FORMATION_CORE_PLATE.get());
        output.m_246326_(ModItems.HIGH_FORMATION_CORE_PLATE.get());
        output.m_246326_(ModItems.SUPREME_FORMATION_CORE_PLATE.get());
        output.m_246326_(ModItems.IMMORTAL_FORMATION_CORE_PLATE.get());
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
        output.m_246326_(ModItems.LOW_LIFT_FLAG.get());
        output.m_246326_(ModItems.MID_LIFT_FLAG.get());
        output.m_246326_(ModItems.HIGH_LIFT_FLAG.get());
        output.m_246326_(ModItems.SUPREME_LIFT_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_LIFT_FLAG.get());
        output.m_246326_(ModItems.LOW_TELEPORT_FLAG.get());
        output.m_246326_(ModItems.MID_TELEPORT_FLAG.get());
        output.m_246326_(ModItems.HIGH_TELEPORT_FLAG.get());
        output.m_246326_(ModItems.SUPREME_TELEPORT_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_TELEPORT_FLAG.get());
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
        output.m_246326_(ModItems.LOW_SPIRIT_VEIN_CORE.get());
        output.m_246326_(ModItems.MID_SPIRIT_VEIN_CORE.get());
        output.m_246326_(ModItems.HIGH_SPIRIT_VEIN_CORE.get());
        output.m_246326_(ModItems.SUPREME_SPIRIT_VEIN_CORE.get());
        output.m_246326_(ModItems.IMMORTAL_SPIRIT_VEIN_CORE.get());
        // The weapon list is rebuilt on every pass. Its entries go through category like any other
        // item, so a family member that is none of the weapon types would land wherever the later
        // rules send it.
        for (RegistryObject<Item> item : orderedTreasureWeaponItems()) output.m_246326_(item.get());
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
        output.m_246326_(ModItems.HERB_SEEDS.get());
        // Spirit plant goods and then their seeds are emitted in list order, so goods come before
        // seeds in whichever tabs category assigns them to.
        for (RegistryObject<Item> item : ModItems.SPIRIT_PLANT_GOODS) output.m_246326_(item.get());
        for (RegistryObject<Item> item : ModItems.SPIRIT_PLANT_SEEDS) output.m_246326_(item.get());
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
        output.m_246326_(ModItems.PILL_BODY_FORGING_LOW.get());
        output.m_246326_(ModItems.PILL_BODY_FORGING_MID.get());
        output.m_246326_(ModItems.PILL_BODY_FORGING_HIGH.get());
        output.m_246326_(ModItems.PILL_BODY_FORGING_SUPREME.get());
        output.m_246326_(ModItems.PILL_BODY_FORGING_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_SINEW_LOW.get());
        output.m_246326_(ModItems.PILL_SINEW_MID.get());
        output.m_246326_(ModItems.PILL_SINEW_HIGH.get());
        output.m_246326_(ModItems.PILL_SINEW_SUPREME.get());
        output.m_246326_(ModItems.PILL_SINEW_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_LOW.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_MID.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_HIGH.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_SUPREME.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_LOW.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_MID.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_HIGH.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_SUPREME.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_LOW.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_MID.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_HIGH.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_SUPREME.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_LOW.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_MID.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_HIGH.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_SUPREME.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_LOW.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_MID.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_HIGH.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_SUPREME.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_IMMORTAL.get());
        // Technique and spell books come from ModItems' ordered lists, the same lists whose first
        // element supplies the tab icons.
        for (Item item : ModItems.orderedTechniqueBookItems()) output.m_246326_(item);
        for (Item item : ModItems.orderedSpellBookItems()) output.m_246326_(item);
        // LOOSE_IMMORTAL is skipped because its tokens come from a separate integer-keyed map
        // below. REALM_TOKENS needs an entry for every other realm: Map.get returns null for a
        // missing key, and the following .get() call would then throw.
        for (Realm realm : Realm.values()) {
            if (realm != Realm.LOOSE_IMMORTAL) output.m_246326_(ModItems.REALM_TOKENS.get(realm).get());
        }
        // Loose-immortal tokens are emitted in the iteration order of LOOSE_IMMORTAL_REALM_TOKENS.
        for (Map.Entry<Integer, RegistryObject<Item>> entry : ModItems.LOOSE_IMMORTAL_REALM_TOKENS.entrySet()) {
            output.m_246326_(entry.getValue().get());
        }
        // Unlike realm tokens, this loop covers every Realm value, including LOOSE_IMMORTAL, so
        // CULTIVATOR_SPAWN_EGGS must map all of them.
        for (Realm realm : Realm.values()) output.m_246326_(ModItems.CULTIVATOR_SPAWN_EGGS.get(realm).get());
        output.m_246326_(ModItems.XUAN_GUI_SPAWN_EGG.get());
        output.m_246326_(ModItems.XUANTING_SUANNI_SPAWN_EGG.get());
        output.m_246326_(ModItems.SHUANGYA_XUELANG_SPAWN_EGG.get());
        output.m_246326_(ModItems.TAIBEI_LINGHE_SPAWN_EGG.get());
        output.m_246326_(ModItems.JINYU_XUANHUANG_SPAWN_EGG.get());
        output.m_246326_(ModItems.XUANYUAN_LONGGUI_SPAWN_EGG.get());
        output.m_246326_(ModItems.JIAOREN_SPAWN_EGG.get());
        output.m_246326_(ModItems.QINGXIAO_YULIN_SPAWN_EGG.get());
        output.m_246326_(QingqiuItems.SPAWN_EGG.get());
        output.m_246326_(ModItems.HUANGSHULANG_SPAWN_EGG.get());
    }

    /**
     * Returns the weapon families in the fixed order below, each expanded in ItemTier declaration
     * order, then all whisks, then the Meng Po staff. It is called on every populate pass and for
     * the treasures icon, so each call builds a fresh list.
     */
    public static List<RegistryObject<Item>> orderedTreasureWeaponItems() {
        List<RegistryObject<Item>> ordered = new ArrayList<>();
        // Fifteen family ids, written out so that their order, not map order, decides the display
        // order.
        for (String familyId : List.of("peach_sword", "thunderstruck_peach_sword", "mountain_suppressing_seal",
                "azure_wind_fan", "spirit_nurturing_gourd", "binding_demon_rope", "li_fire_orb",
                "unbreakable_shield", "azure_dragon_blade", "bloodthirst_blade", "xuan_iron_sword",
                "qing_mu_sword", "chi_yan_sword", "han_bing_sword", "soul_hook")) {
            // ARTIFACT_ITEM_FAMILIES must contain every id listed above.
            Map<ItemTier, RegistryObject<Item>> family = ModItems.ARTIFACT_ITEM_FAMILIES.get(familyId);
            // An unknown id fails loudly with its name on the first call, which is the first
            // populate or treasures icon build, rather than the family silently vanishing from the
            // menu.
            if (family == null) throw new IllegalStateException("unknown treasure family " + familyId);
            // family.get(tier) gives null for a missing tier, and List.copyOf rejects null
            // elements with a NullPointerException, so every family must hold every tier. With T
            // tiers and W whisks the list has 15·T + W + 1 entries; for example, T = 5 and W = 2
            // gives 78.
            for (ItemTier tier : ItemTier.values()) ordered.add(family.get(tier));
        }
        // Whisks follow the iteration order of QingqiuItems.WHISKS.
        ordered.addAll(QingqiuItems.WHISKS.values());
        ordered.add(ModItems.MENG_PO_STAFF);
        // List.copyOf returns an unmodifiable list, so callers can read it but not add or remove
        // entries.
        return List.copyOf(ordered);
    }

    private ModCreativeTabs() {}

    /**
     * Must be called with the mod event bus during setup. Until the register fires, the tab
     * RegistryObjects above hold no tabs.
     */
    public static void register(IEventBus bus) {
        CREATIVE_MODE_TABS.register(bus);
    }
}
