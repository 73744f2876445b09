/*
 * Declares the mod's items as static fields registered through one Forge DeferredRegister; the
 * suppliers that build them run only when Forge fills the item registry, after register(modBus)
 * has hooked ITEMS onto the mod event bus. Repeated families come from helper loops that register
 * one id per enum constant or realm and return unmodifiable maps or lists in registration order.
 * Static fields initialise top to bottom and several read earlier ones: the artifact families
 * embed BLOODTHIRST_DEMON_BLADE, bingyong() walks DEMON_CORES, and single() and the grouping lists
 * read ARTIFACT_ITEM_FAMILIES. Moving a field can therefore leave nulls or throw while the class
 * loads.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.BeastRecoveryPillItem;
import com.teldavo.cultivation.item.DemonMaterialItem;
import com.teldavo.cultivation.item.FormationInscriptionKnifeItem;
import com.teldavo.cultivation.item.HongmengPurpleQiItem;
import com.teldavo.cultivation.item.SpiritPlantMaterialItem;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetPiece;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.item.AttributePillItem;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.BeastFoodItem;
import com.teldavo.cultivation.item.BingyongItem;
import com.teldavo.cultivation.item.BloodBurnPillItem;
import com.teldavo.cultivation.item.BloodChangingPillItem;
import com.teldavo.cultivation.item.BoneChangingPillItem;
import com.teldavo.cultivation.item.CanglanTridentItem;
import com.teldavo.cultivation.item.ClearMindPillItem;
import com.teldavo.cultivation.item.CorpseBoneMealItem;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.item.CultivationPillItem;
import com.teldavo.cultivation.item.DemonSeekingEyeItem;
import com.teldavo.cultivation.item.DivinationCompassItem;
import com.teldavo.cultivation.item.DivineStridePillItem;
import com.teldavo.cultivation.item.DongtianPassItem;
import com.teldavo.cultivation.item.EternalQiPillItem;
import com.teldavo.cultivation.item.FoundationMaterialItem;
import com.teldavo.cultivation.item.FoundationSecretItem;
import com.teldavo.cultivation.item.HeavenMendingPillItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.item.JiangshiCoffinItem;
import com.teldavo.cultivation.item.LongevityPillItem;
import com.teldavo.cultivation.item.MaidCommandBannerItem;
import com.teldavo.cultivation.item.MarrowCleansingPillItem;
import com.teldavo.cultivation.item.MengPoSoupItem;
import com.teldavo.cultivation.item.MyriadQiPillItem;
import com.teldavo.cultivation.item.OriginPillItem;
import com.teldavo.cultivation.item.OriginReconfigurationTokenItem;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.ProgressionMaterialItem;
import com.teldavo.cultivation.item.ProgressionPillItem;
import com.teldavo.cultivation.item.QiSpringPillItem;
import com.teldavo.cultivation.item.RebirthBonePillItem;
import com.teldavo.cultivation.item.RecallPillItem;
import com.teldavo.cultivation.item.RefiningBlueprintItem;
import com.teldavo.cultivation.item.ReincarnationFatePlateItem;
import com.teldavo.cultivation.item.RejuvenationPillItem;
import com.teldavo.cultivation.item.RuneInsightItem;
import com.teldavo.cultivation.item.SecretCompassItem;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.SpellWheelExpansionSealItem;
import com.teldavo.cultivation.item.SpiritPlantItem;
import com.teldavo.cultivation.item.SpiritRootCleansingPillItem;
import com.teldavo.cultivation.item.SpiritSeedItem;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.YouthPillItem;
import com.teldavo.cultivation.item.DifuReaperSpawnEggItem;
import com.teldavo.cultivation.item.ZhenyuanPillItem;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorMaterial;
import com.teldavo.cultivation.item.equipment.AccessoryItem;
import com.teldavo.cultivation.item.equipment.ActiveTreasureItem;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.item.equipment.SetAccessoryItem;
import com.teldavo.cultivation.item.equipment.SetTreasureShieldItem;
import com.teldavo.cultivation.item.talisman.BeastTalismanItem;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;
import com.teldavo.cultivation.item.weapon.HanBingSwordItem;
import com.teldavo.cultivation.item.weapon.QingMuSwordItem;
import com.teldavo.cultivation.item.weapon.MengPoStaffItem;
import com.teldavo.cultivation.item.weapon.PeachSwordItem;
import com.teldavo.cultivation.item.weapon.DualAbilitySwordItem;
import com.teldavo.cultivation.item.weapon.SoulHookItem;
import com.teldavo.cultivation.item.weapon.SpiritSwordItem;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.item.weapon.ThunderstruckPeachSwordItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemNameBlockItem;
import org.jetbrains.annotations.Nullable;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;
import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.item.CorpseBagItem;
import com.teldavo.cultivation.item.DaoistBellItem;
import com.teldavo.cultivation.item.DarkDaoMaterialItem;
import com.teldavo.cultivation.item.DispersalPillItem;
import com.teldavo.cultivation.item.FormationCompassItem;
import com.teldavo.cultivation.item.PalmAbodeItem;
import com.teldavo.cultivation.item.RealmTokenItem;
import com.teldavo.cultivation.item.equipment.TongxinKnotItem;
import com.teldavo.cultivation.item.weapon.DuanchenItem;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.ForgeSpawnEggItem;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's items, each under the lower-case form of its constant's name. Materials are plain
 * items, blocks get plain block items; items with behaviour use their own classes.
 */
public final class ModItems {
    /**
     * ITEMS has to stay the first static field. Every initialiser below calls ITEMS.register, and
     * Java runs static initialisers in declaration order, so a field moved above this one would
     * meet a null register. DeferredRegister refuses a second entry under an id it already holds,
     * so ids built in loops must not collide with hand-written ones. Each supplier handed over
     * runs later, when the item registry is filled, not at the line that registers it.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, TeldavoCultivationMod.MODID);

    // Materials.
    public static final RegistryObject<Item> CINNABAR = plain("cinnabar");
    /**
     * plain() wraps a new Item with default properties; nothing in this class gives these
     * materials any behaviour, so they differ from one another only by id.
     */
    public static final RegistryObject<Item> INK = plain("ink");
    public static final RegistryObject<Item> TALISMAN_PAPER = plain("talisman_paper");
    public static final RegistryObject<Item> COLD_IRON = plain("cold_iron");
    public static final RegistryObject<Item> RED_COPPER = plain("red_copper");
    public static final RegistryObject<Item> REFINED_GOLD = plain("refined_gold");
    public static final RegistryObject<Item> REFINED_IRON = plain("refined_iron");
    public static final RegistryObject<Item> XUAN_IRON = plain("xuan_iron");
    public static final RegistryObject<Item> PEACH_WOOD = plain("peach_wood");
    public static final RegistryObject<Item> BLOOD_PEACH_WOOD = plain("blood_peach_wood");
    public static final RegistryObject<Item> THUNDERSTRUCK_WOOD = plain("thunderstruck_wood");
    public static final RegistryObject<Item> THUNDERSTRUCK_PEACH_WOOD = plain("thunderstruck_peach_wood");

    // Coins: a copper coin, a string of coins, a guan (a thousand coins).
    public static final RegistryObject<Item> COPPER_COIN = plain("copper_coin");
    public static final RegistryObject<Item> COIN_STRING = plain("coin_string");
    public static final RegistryObject<Item> COIN_GUAN = plain("coin_guan");

    // Block items.
    public static final RegistryObject<Item> CINNABAR_ORE = block("cinnabar_ore", ModBlocks.CINNABAR_ORE);
    /**
     * block() takes the block's RegistryObject unresolved and calls get() only inside the item
     * supplier, so these lines can run while ModBlocks' entries are still empty. The block has to
     * be registered by the time items are built, and Forge registers blocks before items.
     */
    public static final RegistryObject<Item> DEEPSLATE_CINNABAR_ORE = block("deepslate_cinnabar_ore", ModBlocks.DEEPSLATE_CINNABAR_ORE);
    public static final RegistryObject<Item> COLD_IRON_ORE = block("cold_iron_ore", ModBlocks.COLD_IRON_ORE);
    public static final RegistryObject<Item> DEEPSLATE_COLD_IRON_ORE = block("deepslate_cold_iron_ore", ModBlocks.DEEPSLATE_COLD_IRON_ORE);
    public static final RegistryObject<Item> RED_COPPER_ORE = block("red_copper_ore", ModBlocks.RED_COPPER_ORE);
    public static final RegistryObject<Item> DEEPSLATE_RED_COPPER_ORE = block("deepslate_red_copper_ore", ModBlocks.DEEPSLATE_RED_COPPER_ORE);
    public static final RegistryObject<Item> REFINED_GOLD_ORE = block("refined_gold_ore", ModBlocks.REFINED_GOLD_ORE);
    public static final RegistryObject<Item> DEEPSLATE_REFINED_GOLD_ORE = block("deepslate_refined_gold_ore", ModBlocks.DEEPSLATE_REFINED_GOLD_ORE);
    public static final RegistryObject<Item> REFINED_IRON_ORE = block("refined_iron_ore", ModBlocks.REFINED_IRON_ORE);
    public static final RegistryObject<Item> DEEPSLATE_REFINED_IRON_ORE = block("deepslate_refined_iron_ore", ModBlocks.DEEPSLATE_REFINED_IRON_ORE);
    public static final RegistryObject<Item> XUAN_IRON_ORE = block("xuan_iron_ore", ModBlocks.XUAN_IRON_ORE);
    public static final RegistryObject<Item> DEEPSLATE_XUAN_IRON_ORE = block("deepslate_xuan_iron_ore", ModBlocks.DEEPSLATE_XUAN_IRON_ORE);
    public static final RegistryObject<Item> LOW_SPIRIT_STONE_ORE = block("low_spirit_stone_ore", ModBlocks.LOW_SPIRIT_STONE_ORE);
    public static final RegistryObject<Item> DEEPSLATE_LOW_SPIRIT_STONE_ORE = block("deepslate_low_spirit_stone_ore", ModBlocks.DEEPSLATE_LOW_SPIRIT_STONE_ORE);
    public static final RegistryObject<Item> MID_SPIRIT_STONE_ORE = block("mid_spirit_stone_ore", ModBlocks.MID_SPIRIT_STONE_ORE);
    public static final RegistryObject<Item> DEEPSLATE_MID_SPIRIT_STONE_ORE = block("deepslate_mid_spirit_stone_ore", ModBlocks.DEEPSLATE_MID_SPIRIT_STONE_ORE);
    public static final RegistryObject<Item> HIGH_SPIRIT_STONE_ORE = block("high_spirit_stone_ore", ModBlocks.HIGH_SPIRIT_STONE_ORE);
    public static final RegistryObject<Item> DEEPSLATE_HIGH_SPIRIT_STONE_ORE = block("deepslate_high_spirit_stone_ore", ModBlocks.DEEPSLATE_HIGH_SPIRIT_STONE_ORE);
    public static final RegistryObject<Item> SUPREME_SPIRIT_STONE_ORE = block("supreme_spirit_stone_ore", ModBlocks.SUPREME_SPIRIT_STONE_ORE);
    public static final RegistryObject<Item> DEEPSLATE_SUPREME_SPIRIT_STONE_ORE = block("deepslate_supreme_spirit_stone_ore", ModBlocks.DEEPSLATE_SUPREME_SPIRIT_STONE_ORE);
    public static final RegistryObject<Item> TAOTIE_JADE_SEAM = block("taotie_jade_seam", ModBlocks.TAOTIE_JADE_SEAM);
    public static final RegistryObject<Item> TAOTIE_JADE_SHALE = block("taotie_jade_shale", ModBlocks.TAOTIE_JADE_SHALE);
    public static final RegistryObject<Item> PEACH_LOG = block("peach_log", ModBlocks.PEACH_LOG);
    public static final RegistryObject<Item> BLOOD_PEACH_LOG = block("blood_peach_log", ModBlocks.BLOOD_PEACH_LOG);
    public static final RegistryObject<Item> THUNDERSTRUCK_LOG = block("thunderstruck_log", ModBlocks.THUNDERSTRUCK_LOG);
    public static final RegistryObject<Item> THUNDERSTRUCK_PEACH_LOG = block("thunderstruck_peach_log", ModBlocks.THUNDERSTRUCK_PEACH_LOG);
    public static final RegistryObject<Item> PEACH_LEAVES = block("peach_leaves", ModBlocks.PEACH_LEAVES);
    public static final RegistryObject<Item> HERB = block("herb", ModBlocks.HERB);
    /**
     * The item id differs from the block field's name and from the plain id tribulation_stone,
     * which the progression material further down already takes; reusing that id here would be a
     * duplicate registration.
     */
    public static final RegistryObject<Item> TRIBULATION_STONE_BLOCK = block("tribulation_stone_block", ModBlocks.TRIBULATION_STONE_DEPOSIT);

    // Talisman brushes: the plain writing brush is untiered.
    public static final RegistryObject<Item> WRITING_BRUSH =
            ITEMS.register("writing_brush", () -> new TalismanBrushItem(new Item.Properties().m_41503_(32), 5));
    /**
     * brush() hands its durability to the item properties and its tier and enchantmentValue to the
     * brush. Durability doubles from low to supreme (384, 768, 1536, 3072) and then jumps to 8192
     * at immortal; the enchantment value climbs 10, 14, 18, 22, then 30.
     */
    public static final RegistryObject<Item> TALISMAN_BRUSH_LOW = brush("talisman_brush_low", ItemTier.LOW, 384, 10);
    public static final RegistryObject<Item> TALISMAN_BRUSH_MID = brush("talisman_brush_mid", ItemTier.MID, 768, 14);
    public static final RegistryObject<Item> TALISMAN_BRUSH_HIGH = brush("talisman_brush_high", ItemTier.HIGH, 1536, 18);
    public static final RegistryObject<Item> TALISMAN_BRUSH_SUPREME = brush("talisman_brush_supreme", ItemTier.SUPREME, 3072, 22);
    public static final RegistryObject<Item> TALISMAN_BRUSH_IMMORTAL = brush("talisman_brush_immortal", ItemTier.IMMORTAL, 8192, 30);

    // Demon materials, dropped by slain demon beasts (untiered).
    public static final RegistryObject<Item> DEMON_BONE = ITEMS.register("demon_bone", () -> new DemonMaterialItem(new Item.Properties()));
    public static final RegistryObject<Item> XUAN_ARMOR_SHARD = ITEMS.register("xuan_armor_shard", () -> new DemonMaterialItem(new Item.Properties()));
    public static final RegistryObject<Item> FROST_WOLF_FANG = ITEMS.register("frost_wolf_fang", () -> new DemonMaterialItem(new Item.Properties()));

    // Spirit plant materials: goods of the spirit farm that are not plants themselves.
    public static final RegistryObject<Item> GOURD = ITEMS.register("gourd", () -> new SpiritPlantMaterialItem(new Item.Properties()));
    /**
     * This list holds only the gourd. The gourd is also the last entry of SPIRIT_PLANT_GOODS, and
     * SPIRIT_PLANT_ITEMS drops it by cutting that list at the seed count. Any further material
     * therefore has to go after the plants in that list as well.
     */
    public static final List<RegistryObject<Item>> SPIRIT_PLANT_MATERIAL_ITEMS = List.of(GOURD);

    // Items with their own behaviour.
    public static final RegistryObject<Item> BEAST_RECOVERY_PILL = ITEMS.register("beast_recovery_pill", BeastRecoveryPillItem::new);
    public static final RegistryObject<Item> HONGMENG_PURPLE_QI =
            ITEMS.register("hongmeng_purple_qi", () -> new HongmengPurpleQiItem(new Item.Properties()));

    public static final RegistryObject<Item> FORMATION_INSCRIPTION_KNIFE =
            ITEMS.register("formation_inscription_knife", () -> new FormationInscriptionKnifeItem(new Item.Properties()));

    // Spirit stones: the qi each restores when eaten.
    public static final RegistryObject<Item> LOW_SPIRIT_STONE = ITEMS.register("low_spirit_stone", () -> new SpiritStoneItem(new Item.Properties(), ItemTier.LOW, 10));
    /**
     * The number after the tier grows tenfold per step: 10, 100, 1,000 and 10,000. The stones stop
     * at SUPREME, so there is no immortal spirit stone among them.
     */
    public static final RegistryObject<Item> MID_SPIRIT_STONE = ITEMS.register("mid_spirit_stone", () -> new SpiritStoneItem(new Item.Properties(), ItemTier.MID, 100));
    public static final RegistryObject<Item> HIGH_SPIRIT_STONE = ITEMS.register("high_spirit_stone", () -> new SpiritStoneItem(new Item.Properties(), ItemTier.HIGH, 1_000));
    public static final RegistryObject<Item> SUPREME_SPIRIT_STONE = ITEMS.register("supreme_spirit_stone", () -> new SpiritStoneItem(new Item.Properties(), ItemTier.SUPREME, 10_000));

    // Rare beast goods (untiered demon materials).
    public static final RegistryObject<Item> ABYSS_PEARL = demonMaterial("abyss_pearl");
    /**
     * Each of these is registered by demonMaterial() as a DemonMaterialItem with default
     * properties under its own id.
     */
    public static final RegistryObject<Item> JIAOXIAO_SILK = demonMaterial("jiaoxiao_silk");
    public static final RegistryObject<Item> JIAO_PEARL = demonMaterial("jiao_pearl");
    public static final RegistryObject<Item> PHOENIX_FLAME_CRYSTAL = demonMaterial("phoenix_flame_crystal");
    public static final RegistryObject<Item> DRAGON_TURTLE_SCUTE = demonMaterial("dragon_turtle_scute");
    public static final RegistryObject<Item> XUAN_JADE_PLATE = demonMaterial("xuan_jade_plate");
    public static final RegistryObject<Item> YULIN_HEART_JADE = demonMaterial("yulin_heart_jade");
    public static final RegistryObject<Item> YULIN_JADE_SCALE = demonMaterial("yulin_jade_scale");
    /**
     * Unlike its neighbours, the corpse bone is a plain item rather than a DemonMaterialItem,
     * while its meal has a class of its own.
     */
    public static final RegistryObject<Item> CORPSE_BONE = plain("corpse_bone");
    public static final RegistryObject<Item> CORPSE_BONE_MEAL = ITEMS.register("corpse_bone_meal", () -> new CorpseBoneMealItem(new Item.Properties()));

    // Demon cores, one per realm from qi refining to true immortal (demon_core_tier_1 .. 10).
    public static final Map<Realm, RegistryObject<Item>> DEMON_CORES = demonCores();
    /**
     * List.copyOf keeps the map's iteration order, which demonCores() fixes from tier 1 to tier
     * 10. Index 0 is therefore the qi refining core and index 9 the true immortal core.
     */
    public static final List<RegistryObject<Item>> DEMON_CORE_ITEMS = List.copyOf(DEMON_CORES.values());

    // Blocks placed by players.
    public static final RegistryObject<Item> ALCHEMY_CORE = block("alchemy_core", ModBlocks.ALCHEMY_CORE);
    public static final RegistryObject<Item> REFINING_CORE = block("refining_core", ModBlocks.REFINING_CORE);
    public static final RegistryObject<Item> SPELL_TABLE = block("spell_table", ModBlocks.SPELL_TABLE);
    public static final RegistryObject<Item> TALISMAN_TABLE = block("talisman_table", ModBlocks.TALISMAN_TABLE);
    public static final RegistryObject<Item> TRADING_STALL = block("trading_stall", ModBlocks.TRADING_STALL);
    public static final RegistryObject<Item> FORTUNE_ASTROLABE = block("fortune_astrolabe", ModBlocks.FORTUNE_ASTROLABE);
    public static final RegistryObject<Item> TRAINING_DUMMY = block("training_dummy", ModBlocks.TRAINING_DUMMY);
    public static final RegistryObject<Item> TRANSPORT_PORTAL = block("transport_portal", ModBlocks.TRANSPORT_PORTAL);
    public static final RegistryObject<Item> CUSHION = block("cushion", ModBlocks.CUSHION);
    public static final RegistryObject<Item> QINGQIU_BANNER = block("qingqiu_banner", ModBlocks.QINGQIU_BANNER);
    public static final RegistryObject<Item> SECT_CORE = block("sect_core", ModBlocks.SECT_CORE);
    public static final RegistryObject<Item> SECT_MINING_MARKER = block("sect_mining_marker", ModBlocks.SECT_MINING_MARKER);
    public static final RegistryObject<Item> SECT_STRUCTURE_CORE = block("sect_structure_core", ModBlocks.SECT_STRUCTURE_CORE);
    public static final RegistryObject<Item> SECT_TASK_BOARD = block("sect_task_board", ModBlocks.SECT_TASK_BOARD);
    public static final RegistryObject<Item> SECT_SMELTER = block("sect_smelter", ModBlocks.SECT_SMELTER);
    public static final RegistryObject<Item> STORAGE_CORE = block("storage_core", ModBlocks.STORAGE_CORE);
    public static final RegistryObject<Item> FORMATION_RUNE = block("formation_rune", ModBlocks.FORMATION_RUNE);
    public static final RegistryObject<Item> SPIRIT_VEIN_SPRING = block("spirit_vein_spring", ModBlocks.SPIRIT_VEIN_SPRING);
    public static final RegistryObject<Item> BONE_BLOCK = block("bone_block", ModBlocks.BONE_BLOCK);
    public static final RegistryObject<Item> IMMORTAL_BONE_BLOCK = block("immortal_bone_block", ModBlocks.IMMORTAL_BONE_BLOCK);
    /**
     * Unlike block(), the coffin uses its own item class; it still fetches
     * ModBlocks.JIANGSHI_COFFIN inside the supplier, so the block is resolved only when the item
     * is built.
     */
    public static final RegistryObject<Item> JIANGSHI_COFFIN =
            ITEMS.register("jiangshi_coffin", () -> new JiangshiCoffinItem(ModBlocks.JIANGSHI_COFFIN.get(), new Item.Properties().m_41487_(1)));

    /**
     * Each tier here is a separate ModBlocks entry, so these items are written out one by one
     * instead of coming from tiered(), and no tier map exists for them.
     */
    public static final RegistryObject<Item> LOW_FORMATION_CORE_PLATE = block("low_formation_core_plate", ModBlocks.LOW_FORMATION_CORE_PLATE);
    public static final RegistryObject<Item> MID_FORMATION_CORE_PLATE = block("mid_formation_core_plate", ModBlocks.MID_FORMATION_CORE_PLATE);
    public static final RegistryObject<Item> HIGH_FORMATION_CORE_PLATE = block("high_formation_core_plate", ModBlocks.HIGH_FORMATION_CORE_PLATE);
    public static final RegistryObject<Item> SUPREME_FORMATION_CORE_PLATE = block("supreme_formation_core_plate", ModBlocks.SUPREME_FORMATION_CORE_PLATE);
    public static final RegistryObject<Item> IMMORTAL_FORMATION_CORE_PLATE = block("immortal_formation_core_plate", ModBlocks.IMMORTAL_FORMATION_CORE_PLATE);
    public static final RegistryObject<Item> LOW_SPIRIT_VEIN_CORE = block("low_spirit_vein_core", ModBlocks.LOW_SPIRIT_VEIN_CORE);
    public static final RegistryObject<Item> MID_SPIRIT_VEIN_CORE = block("mid_spirit_vein_core", ModBlocks.MID_SPIRIT_VEIN_CORE);
    public static final RegistryObject<Item> HIGH_SPIRIT_VEIN_CORE = block("high_spirit_vein_core", ModBlocks.HIGH_SPIRIT_VEIN_CORE);
    public static final RegistryObject<Item> SUPREME_SPIRIT_VEIN_CORE = block("supreme_spirit_vein_core", ModBlocks.SUPREME_SPIRIT_VEIN_CORE);
    public static final RegistryObject<Item> IMMORTAL_SPIRIT_VEIN_CORE = block("immortal_spirit_vein_core", ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE);
    public static final RegistryObject<Item> LOW_SPIRIT_FIELD = block("low_spirit_field", ModBlocks.LOW_SPIRIT_FIELD);
    public static final RegistryObject<Item> MID_SPIRIT_FIELD = block("mid_spirit_field", ModBlocks.MID_SPIRIT_FIELD);
    public static final RegistryObject<Item> HIGH_SPIRIT_FIELD = block("high_spirit_field", ModBlocks.HIGH_SPIRIT_FIELD);
    public static final RegistryObject<Item> SUPREME_SPIRIT_FIELD = block("supreme_spirit_field", ModBlocks.SUPREME_SPIRIT_FIELD);
    public static final RegistryObject<Item> IMMORTAL_SPIRIT_FIELD = block("immortal_spirit_field", ModBlocks.IMMORTAL_SPIRIT_FIELD);
    /**
     * The flag ids put the tier first (low_maze_flag), the reverse of the family_tier order that
     * tiered() gives the artifact ids, so code that builds flag ids cannot reuse that pattern.
     */
    public static final RegistryObject<Item> LOW_SECT_PROTECTION_FLAG = block("low_sect_protection_flag", ModBlocks.LOW_SECT_PROTECTION_FLAG);
    public static final RegistryObject<Item> MID_SECT_PROTECTION_FLAG = block("mid_sect_protection_flag", ModBlocks.MID_SECT_PROTECTION_FLAG);
    public static final RegistryObject<Item> HIGH_SECT_PROTECTION_FLAG = block("high_sect_protection_flag", ModBlocks.HIGH_SECT_PROTECTION_FLAG);
    public static final RegistryObject<Item> SUPREME_SECT_PROTECTION_FLAG = block("supreme_sect_protection_flag", ModBlocks.SUPREME_SECT_PROTECTION_FLAG);
    public static final RegistryObject<Item> IMMORTAL_SECT_PROTECTION_FLAG = block("immortal_sect_protection_flag", ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG);
    public static final RegistryObject<Item> LOW_STORAGE_FLAG = block("low_storage_flag", ModBlocks.LOW_STORAGE_FLAG);
    public static final RegistryObject<Item> MID_STORAGE_FLAG = block("mid_storage_flag", ModBlocks.MID_STORAGE_FLAG);
    public static final RegistryObject<Item> HIGH_STORAGE_FLAG = block("high_storage_flag", ModBlocks.HIGH_STORAGE_FLAG);
    public static final RegistryObject<Item> SUPREME_STORAGE_FLAG = block("supreme_storage_flag", ModBlocks.SUPREME_STORAGE_FLAG);
    public static final RegistryObject<Item> IMMORTAL_STORAGE_FLAG = block("immortal_storage_flag", ModBlocks.IMMORTAL_STORAGE_FLAG);
    public static final RegistryObject<Item> LOW_LIFT_FLAG = block("low_lift_flag", ModBlocks.LOW_LIFT_FLAG);
    public static final RegistryObject<Item> MID_LIFT_FLAG = block("mid_lift_flag", ModBlocks.MID_LIFT_FLAG);
    public static final RegistryObject<Item> HIGH_LIFT_FLAG = block("high_lift_flag", ModBlocks.HIGH_LIFT_FLAG);
    public static final RegistryObject<Item> SUPREME_LIFT_FLAG = block("supreme_lift_flag", ModBlocks.SUPREME_LIFT_FLAG);
    public static final RegistryObject<Item> IMMORTAL_LIFT_FLAG = block("immortal_lift_flag", ModBlocks.IMMORTAL_LIFT_FLAG);
    public static final RegistryObject<Item> LOW_TELEPORT_FLAG = block("low_teleport_flag", ModBlocks.LOW_TELEPORT_FLAG);
    public static final RegistryObject<Item> MID_TELEPORT_FLAG = block("mid_teleport_flag", ModBlocks.MID_TELEPORT_FLAG);
    public static final RegistryObject<Item> HIGH_TELEPORT_FLAG = block("high_teleport_flag", ModBlocks.HIGH_TELEPORT_FLAG);
    public static final RegistryObject<Item> SUPREME_TELEPORT_FLAG = block("supreme_teleport_flag", ModBlocks.SUPREME_TELEPORT_FLAG);
    public static final RegistryObject<Item> IMMORTAL_TELEPORT_FLAG = block("immortal_teleport_flag", ModBlocks.IMMORTAL_TELEPORT_FLAG);
    public static final RegistryObject<Item> LOW_MAZE_FLAG = block("low_maze_flag", ModBlocks.LOW_MAZE_FLAG);
    public static final RegistryObject<Item> MID_MAZE_FLAG = block("mid_maze_flag", ModBlocks.MID_MAZE_FLAG);
    public static final RegistryObject<Item> HIGH_MAZE_FLAG = block("high_maze_flag", ModBlocks.HIGH_MAZE_FLAG);
    public static final RegistryObject<Item> SUPREME_MAZE_FLAG = block("supreme_maze_flag", ModBlocks.SUPREME_MAZE_FLAG);
    public static final RegistryObject<Item> IMMORTAL_MAZE_FLAG = block("immortal_maze_flag", ModBlocks.IMMORTAL_MAZE_FLAG);
    public static final RegistryObject<Item> LOW_CRAFTING_FLAG = block("low_crafting_flag", ModBlocks.LOW_CRAFTING_FLAG);
    public static final RegistryObject<Item> MID_CRAFTING_FLAG = block("mid_crafting_flag", ModBlocks.MID_CRAFTING_FLAG);
    public static final RegistryObject<Item> HIGH_CRAFTING_FLAG = block("high_crafting_flag", ModBlocks.HIGH_CRAFTING_FLAG);
    public static final RegistryObject<Item> SUPREME_CRAFTING_FLAG = block("supreme_crafting_flag", ModBlocks.SUPREME_CRAFTING_FLAG);
    public static final RegistryObject<Item> IMMORTAL_CRAFTING_FLAG = block("immortal_crafting_flag", ModBlocks.IMMORTAL_CRAFTING_FLAG);
    public static final RegistryObject<Item> LOW_FARM_HARVEST_FLAG = block("low_farm_harvest_flag", ModBlocks.LOW_FARM_HARVEST_FLAG);
    public static final RegistryObject<Item> MID_FARM_HARVEST_FLAG = block("mid_farm_harvest_flag", ModBlocks.MID_FARM_HARVEST_FLAG);
    public static final RegistryObject<Item> HIGH_FARM_HARVEST_FLAG = block("high_farm_harvest_flag", ModBlocks.HIGH_FARM_HARVEST_FLAG);
    public static final RegistryObject<Item> SUPREME_FARM_HARVEST_FLAG = block("supreme_farm_harvest_flag", ModBlocks.SUPREME_FARM_HARVEST_FLAG);
    public static final RegistryObject<Item> IMMORTAL_FARM_HARVEST_FLAG = block("immortal_farm_harvest_flag", ModBlocks.IMMORTAL_FARM_HARVEST_FLAG);
    public static final RegistryObject<Item> LOW_FLIGHT_BAN_FLAG = block("low_flight_ban_flag", ModBlocks.LOW_FLIGHT_BAN_FLAG);
    public static final RegistryObject<Item> MID_FLIGHT_BAN_FLAG = block("mid_flight_ban_flag", ModBlocks.MID_FLIGHT_BAN_FLAG);
    public static final RegistryObject<Item> HIGH_FLIGHT_BAN_FLAG = block("high_flight_ban_flag", ModBlocks.HIGH_FLIGHT_BAN_FLAG);
    public static final RegistryObject<Item> SUPREME_FLIGHT_BAN_FLAG = block("supreme_flight_ban_flag", ModBlocks.SUPREME_FLIGHT_BAN_FLAG);
    public static final RegistryObject<Item> IMMORTAL_FLIGHT_BAN_FLAG = block("immortal_flight_ban_flag", ModBlocks.IMMORTAL_FLIGHT_BAN_FLAG);
    public static final RegistryObject<Item> LOW_REJUVENATION_FLAG = block("low_rejuvenation_flag", ModBlocks.LOW_REJUVENATION_FLAG);
    public static final RegistryObject<Item> MID_REJUVENATION_FLAG = block("mid_rejuvenation_flag", ModBlocks.MID_REJUVENATION_FLAG);
    public static final RegistryObject<Item> HIGH_REJUVENATION_FLAG = block("high_rejuvenation_flag", ModBlocks.HIGH_REJUVENATION_FLAG);
    public static final RegistryObject<Item> SUPREME_REJUVENATION_FLAG = block("supreme_rejuvenation_flag", ModBlocks.SUPREME_REJUVENATION_FLAG);
    public static final RegistryObject<Item> IMMORTAL_REJUVENATION_FLAG = block("immortal_rejuvenation_flag", ModBlocks.IMMORTAL_REJUVENATION_FLAG);
    public static final RegistryObject<Item> LOW_WITHER_GROWTH_FLAG = block("low_wither_growth_flag", ModBlocks.LOW_WITHER_GROWTH_FLAG);
    public static final RegistryObject<Item> MID_WITHER_GROWTH_FLAG = block("mid_wither_growth_flag", ModBlocks.MID_WITHER_GROWTH_FLAG);
    public static final RegistryObject<Item> HIGH_WITHER_GROWTH_FLAG = block("high_wither_growth_flag", ModBlocks.HIGH_WITHER_GROWTH_FLAG);
    public static final RegistryObject<Item> SUPREME_WITHER_GROWTH_FLAG = block("supreme_wither_growth_flag", ModBlocks.SUPREME_WITHER_GROWTH_FLAG);
    public static final RegistryObject<Item> IMMORTAL_WITHER_GROWTH_FLAG = block("immortal_wither_growth_flag", ModBlocks.IMMORTAL_WITHER_GROWTH_FLAG);
    public static final RegistryObject<Item> LOW_QI_GATHERING_FLAG = block("low_qi_gathering_flag", ModBlocks.LOW_QI_GATHERING_FLAG);
    public static final RegistryObject<Item> MID_QI_GATHERING_FLAG = block("mid_qi_gathering_flag", ModBlocks.MID_QI_GATHERING_FLAG);
    public static final RegistryObject<Item> HIGH_QI_GATHERING_FLAG = block("high_qi_gathering_flag", ModBlocks.HIGH_QI_GATHERING_FLAG);
    public static final RegistryObject<Item> SUPREME_QI_GATHERING_FLAG = block("supreme_qi_gathering_flag", ModBlocks.SUPREME_QI_GATHERING_FLAG);
    public static final RegistryObject<Item> IMMORTAL_QI_GATHERING_FLAG = block("immortal_qi_gathering_flag", ModBlocks.IMMORTAL_QI_GATHERING_FLAG);

    // Herbs and spirit plants: the plant item and its seeds (planted as the crop block).
    public static final RegistryObject<Item> HERB_SEEDS =
            ITEMS.register("herb_seeds", () -> new ItemNameBlockItem(ModBlocks.HERB_CROP.get(), new Item.Properties()));
    /**
     * Each spirit plant registers a pair. The plant item gets its SpiritPlantType and the
     * unresolved block RegistryObject. The seed item resolves the same block inside its supplier
     * and also receives a string, which in every pair here equals the plant's own id.
     */
    public static final RegistryObject<Item> SPIRIT_GATHERING_FLOWER = ITEMS.register("spirit_gathering_flower", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.SPIRIT_GATHERING_FLOWER, ModBlocks.SPIRIT_GATHERING_FLOWER));
    public static final RegistryObject<Item> SPIRIT_GATHERING_FLOWER_SEEDS = ITEMS.register("spirit_gathering_flower_seeds", () -> new SpiritSeedItem(ModBlocks.SPIRIT_GATHERING_FLOWER.get(), new Item.Properties(), "spirit_gathering_flower"));
    public static final RegistryObject<Item> CLEAR_HEART_ORCHID = ITEMS.register("clear_heart_orchid", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.CLEAR_HEART_ORCHID, ModBlocks.CLEAR_HEART_ORCHID));
    public static final RegistryObject<Item> CLEAR_HEART_ORCHID_SEEDS = ITEMS.register("clear_heart_orchid_seeds", () -> new SpiritSeedItem(ModBlocks.CLEAR_HEART_ORCHID.get(), new Item.Properties(), "clear_heart_orchid"));
    public static final RegistryObject<Item> FLAME_PEPPER = ITEMS.register("flame_pepper", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.FLAME_PEPPER, ModBlocks.FLAME_PEPPER));
    public static final RegistryObject<Item> FLAME_PEPPER_SEEDS = ITEMS.register("flame_pepper_seeds", () -> new SpiritSeedItem(ModBlocks.FLAME_PEPPER.get(), new Item.Properties(), "flame_pepper"));
    public static final RegistryObject<Item> SPRING_RETURN_HERB = ITEMS.register("spring_return_herb", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.SPRING_RETURN_HERB, ModBlocks.SPRING_RETURN_HERB));
    public static final RegistryObject<Item> SPRING_RETURN_HERB_SEEDS = ITEMS.register("spring_return_herb_seeds", () -> new SpiritSeedItem(ModBlocks.SPRING_RETURN_HERB.get(), new Item.Properties(), "spring_return_herb"));
    public static final RegistryObject<Item> WIND_FEATHER_GRASS = ITEMS.register("wind_feather_grass", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.WIND_FEATHER_GRASS, ModBlocks.WIND_FEATHER_GRASS));
    public static final RegistryObject<Item> WIND_FEATHER_GRASS_SEEDS = ITEMS.register("wind_feather_grass_seeds", () -> new SpiritSeedItem(ModBlocks.WIND_FEATHER_GRASS.get(), new Item.Properties(), "wind_feather_grass"));
    public static final RegistryObject<Item> EARTH_MARROW_GINSENG = ITEMS.register("earth_marrow_ginseng", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.EARTH_MARROW_GINSENG, ModBlocks.EARTH_MARROW_GINSENG));
    public static final RegistryObject<Item> EARTH_MARROW_GINSENG_SEEDS = ITEMS.register("earth_marrow_ginseng_seeds", () -> new SpiritSeedItem(ModBlocks.EARTH_MARROW_GINSENG.get(), new Item.Properties(), "earth_marrow_ginseng"));
    public static final RegistryObject<Item> BLOOD_GANODERMA = ITEMS.register("blood_ganoderma", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.BLOOD_GANODERMA, ModBlocks.BLOOD_GANODERMA));
    public static final RegistryObject<Item> BLOOD_GANODERMA_SEEDS = ITEMS.register("blood_ganoderma_seeds", () -> new SpiritSeedItem(ModBlocks.BLOOD_GANODERMA.get(), new Item.Properties(), "blood_ganoderma"));
    public static final RegistryObject<Item> GOLDEN_CHRYSANTHEMUM = ITEMS.register("golden_chrysanthemum", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.GOLDEN_CHRYSANTHEMUM, ModBlocks.GOLDEN_CHRYSANTHEMUM));
    public static final RegistryObject<Item> GOLDEN_CHRYSANTHEMUM_SEEDS = ITEMS.register("golden_chrysanthemum_seeds", () -> new SpiritSeedItem(ModBlocks.GOLDEN_CHRYSANTHEMUM.get(), new Item.Properties(), "golden_chrysanthemum"));
    public static final RegistryObject<Item> YOUTH_BLOOM = ITEMS.register("youth_bloom", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.YOUTH_BLOOM, ModBlocks.YOUTH_BLOOM));
    public static final RegistryObject<Item> YOUTH_BLOOM_SEEDS = ITEMS.register("youth_bloom_seeds", () -> new SpiritSeedItem(ModBlocks.YOUTH_BLOOM.get(), new Item.Properties(), "youth_bloom"));
    public static final RegistryObject<Item> YINYANG_FLOWER = ITEMS.register("yinyang_flower", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.YINYANG_FLOWER, ModBlocks.YINYANG_FLOWER));
    public static final RegistryObject<Item> YINYANG_FLOWER_SEEDS = ITEMS.register("yinyang_flower_seeds", () -> new SpiritSeedItem(ModBlocks.YINYANG_FLOWER.get(), new Item.Properties(), "yinyang_flower"));
    public static final RegistryObject<Item> SNOW_SOUL_LOTUS = ITEMS.register("snow_soul_lotus", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.SNOW_SOUL_LOTUS, ModBlocks.SNOW_SOUL_LOTUS));
    public static final RegistryObject<Item> SNOW_SOUL_LOTUS_SEEDS = ITEMS.register("snow_soul_lotus_seeds", () -> new SpiritSeedItem(ModBlocks.SNOW_SOUL_LOTUS.get(), new Item.Properties(), "snow_soul_lotus"));
    public static final RegistryObject<Item> NETHERWORLD_BLOOM = ITEMS.register("netherworld_bloom", () -> new SpiritPlantItem(new Item.Properties(), SpiritPlantType.NETHERWORLD_BLOOM, ModBlocks.NETHERWORLD_BLOOM));
    public static final RegistryObject<Item> NETHERWORLD_BLOOM_SEEDS = ITEMS.register("netherworld_bloom_seeds", () -> new SpiritSeedItem(ModBlocks.NETHERWORLD_BLOOM.get(), new Item.Properties(), "netherworld_bloom"));
    /**
     * Thirteen entries: the twelve plants in the same order as SPIRIT_PLANT_SEEDS, then the gourd,
     * which has no seed. SPIRIT_PLANT_ITEMS depends on this layout.
     */
    public static final List<RegistryObject<Item>> SPIRIT_PLANT_GOODS = List.of(SPIRIT_GATHERING_FLOWER, CLEAR_HEART_ORCHID, FLAME_PEPPER, SPRING_RETURN_HERB, WIND_FEATHER_GRASS, EARTH_MARROW_GINSENG, BLOOD_GANODERMA, GOLDEN_CHRYSANTHEMUM, YOUTH_BLOOM, YINYANG_FLOWER, SNOW_SOUL_LOTUS, NETHERWORLD_BLOOM, GOURD);
    /**
     * Twelve seeds. The seed at index i belongs to the plant at index i of SPIRIT_PLANT_GOODS and
     * SPIRIT_PLANT_ITEMS, so both lists have to be reordered or extended together.
     */
    public static final List<RegistryObject<Item>> SPIRIT_PLANT_SEEDS = List.of(SPIRIT_GATHERING_FLOWER_SEEDS, CLEAR_HEART_ORCHID_SEEDS, FLAME_PEPPER_SEEDS, SPRING_RETURN_HERB_SEEDS, WIND_FEATHER_GRASS_SEEDS, EARTH_MARROW_GINSENG_SEEDS, BLOOD_GANODERMA_SEEDS, GOLDEN_CHRYSANTHEMUM_SEEDS, YOUTH_BLOOM_SEEDS, YINYANG_FLOWER_SEEDS, SNOW_SOUL_LOTUS_SEEDS, NETHERWORLD_BLOOM_SEEDS);
    // A food eaten over the usual 32 ticks at any hunger (its value is the cultivation it gives).
    public static final RegistryObject<Item> CULTIVATION_FRUIT = ITEMS.register("cultivation_fruit", () -> new CultivationFruitItem(new Item.Properties()
            .m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(2).m_38758_(0.3F).m_38765_().m_38767_())));

    // Breakthrough pills: eaten at the realm they prepare for.
    public static final RegistryObject<Item> QI_GATHERING_PILL = progressionPill("qi_gathering_pill", Realm.MORTAL, false);
    /**
     * Unlike its neighbours, the foundation pill is a FoundationMaterialItem of kind ZHUJI_DAN,
     * not a progression pill, so it carries no realm or ticket flag.
     */
    public static final RegistryObject<Item> ZHUJI_DAN = ITEMS.register("zhuji_dan", () -> new FoundationMaterialItem(new Item.Properties(), FoundationMaterialItem.Kind.ZHUJI_DAN));
    /**
     * progressionPill() passes the pill its own id, its realm and a ticket flag. False here marks
     * an ordinary breakthrough pill; the tickets below pass true.
     */
    public static final RegistryObject<Item> BLOOD_SPIRIT_PILL = progressionPill("blood_spirit_pill", Realm.QI_REFINING, false);
    /**
     * The two golden core pills share FOUNDATION_BUILDING and differ only in the id they are
     * registered under and receive.
     */
    public static final RegistryObject<Item> JIEDAN_PILL = progressionPill("jiedan_pill", Realm.FOUNDATION_BUILDING, false);
    public static final RegistryObject<Item> BLOOD_JIEDAN_PILL = progressionPill("blood_jiedan_pill", Realm.FOUNDATION_BUILDING, false);
    // Breakthrough tickets: add a credit for their own id.
    public static final RegistryObject<Item> DAO_FOUNDATION_FRUIT = progressionPill("dao_foundation_fruit", Realm.QI_REFINING, true);
    public static final RegistryObject<Item> EARTH_EVIL_QI = progressionPill("earth_evil_qi", Realm.FOUNDATION_BUILDING, true);
    public static final RegistryObject<Item> HEAVEN_CLEAR_QI = progressionPill("heaven_clear_qi", Realm.FOUNDATION_BUILDING, true);
    public static final RegistryObject<Item> NINGZHEN_CREATION_FRUIT = progressionPill("ningzhen_creation_fruit", Realm.FOUNDATION_BUILDING, true);
    public static final RegistryObject<Item> ALL_CREATURES_TRUE_BLOOD = progressionPill("all_creatures_true_blood", Realm.FOUNDATION_BUILDING, true);
    public static final RegistryObject<Item> BLOOD_TRANSFORMATION_TALISMAN = progressionPill("blood_transformation_talisman", Realm.FOUNDATION_BUILDING, true);
    /**
     * The foundation secret has its own class and is not a progression pill, so it takes neither a
     * realm nor a ticket flag.
     */
    public static final RegistryObject<Item> FOUNDATION_SECRET = ITEMS.register("foundation_secret", () -> new FoundationSecretItem(new Item.Properties()));
    // Tickets and admission materials of the higher realms.
    public static final RegistryObject<Item> NASCENT_BREAKTHROUGH_PILL = progressionPill("nascent_breakthrough_pill", Realm.GOLDEN_CORE, true);
    public static final RegistryObject<Item> QUESTION_HEART_PILL = progressionPill("question_heart_pill", Realm.NASCENT_SOUL, true);
    /**
     * progressionMaterial() gives the item its own id, as progressionPill() does, but no realm or
     * ticket flag.
     */
    public static final RegistryObject<Item> VOID_CRYSTAL = progressionMaterial("void_crystal");
    public static final RegistryObject<Item> DHARMA_BONE = progressionMaterial("dharma_bone");
    public static final RegistryObject<Item> DAO_TRACE = progressionMaterial("dao_trace");
    /**
     * This progression material owns the plain tribulation_stone id, which is why the ore block's
     * item is registered as tribulation_stone_block.
     */
    public static final RegistryObject<Item> TRIBULATION_STONE = progressionMaterial("tribulation_stone");

    // Qi gathering pills, origin pills, reroll pills and other single pills.
    public static final RegistryObject<Item> ETERNAL_QI_GATHERING_PILL = ITEMS.register("eternal_qi_gathering_pill", () -> new EternalQiPillItem(new Item.Properties()));
    public static final RegistryObject<Item> MYRIAD_QI_GATHERING_PILL = ITEMS.register("myriad_qi_gathering_pill", () -> new MyriadQiPillItem(new Item.Properties()));
    /**
     * One class serves both origin pills: true for the ascension pill, false for the renewal pill.
     */
    public static final RegistryObject<Item> ORIGIN_ASCENSION_PILL = ITEMS.register("origin_ascension_pill", () -> new OriginPillItem(new Item.Properties(), true));
    public static final RegistryObject<Item> ORIGIN_RENEWAL_PILL = ITEMS.register("origin_renewal_pill", () -> new OriginPillItem(new Item.Properties(), false));
    public static final RegistryObject<Item> SPIRIT_ROOT_CLEANSING_PILL = ITEMS.register("spirit_root_cleansing_pill", () -> new SpiritRootCleansingPillItem(new Item.Properties()));
    public static final RegistryObject<Item> SHADOW_STEP_PILL = ITEMS.register("shadow_step_pill", () -> new com.teldavo.cultivation.item.ShadowStepPillItem(new Item.Properties()));
    public static final RegistryObject<Item> HEAVEN_MENDING_PILL = ITEMS.register("heaven_mending_pill", () -> new HeavenMendingPillItem(new Item.Properties()));
    public static final RegistryObject<Item> BLOOD_CHANGING_PILL = ITEMS.register("blood_changing_pill", () -> new BloodChangingPillItem(new Item.Properties()));
    public static final RegistryObject<Item> BONE_CHANGING_PILL = ITEMS.register("bone_changing_pill", () -> new BoneChangingPillItem(new Item.Properties()));
    public static final RegistryObject<Item> REBIRTH_BONE_PILL = ITEMS.register("rebirth_bone_pill", () -> new RebirthBonePillItem(new Item.Properties()));
    public static final RegistryObject<Item> MARROW_CLEANSING_PILL = ITEMS.register("marrow_cleansing_pill", () -> new MarrowCleansingPillItem(new Item.Properties()));
    public static final RegistryObject<Item> RECALL_PILL = ITEMS.register("recall_pill", () -> new RecallPillItem(new Item.Properties()));
    // Secret treasure pills handed out by manifestations.
    public static final RegistryObject<Item> ASCENSION_PILL = plain("ascension_pill");
    /**
     * These three pills are registered through plain(), so they are bare items without a class of
     * their own.
     */
    public static final RegistryObject<Item> TRIBULATION_GUIDING_PILL = plain("tribulation_guiding_pill");
    public static final RegistryObject<Item> SOUL_TRANSFORMATION_PILL = plain("soul_transformation_pill");

    // Tiered pills, registered as family_tier.
    public static final RegistryObject<Item> PILL_CULTIVATION_LOW = ITEMS.register("pill_cultivation_low", () -> new CultivationPillItem(new Item.Properties(), PillTier.LOW, cultivationAmount(PillTier.LOW)));
    /**
     * cultivationAmount() computes the amount when the supplier runs, by tier ordinal: ordinal 0
     * gives 100, 1 gives 400 and 4 gives 25,600.
     */
    public static final RegistryObject<Item> PILL_CULTIVATION_MID = ITEMS.register("pill_cultivation_mid", () -> new CultivationPillItem(new Item.Properties(), PillTier.MID, cultivationAmount(PillTier.MID)));
    public static final RegistryObject<Item> PILL_CULTIVATION_HIGH = ITEMS.register("pill_cultivation_high", () -> new CultivationPillItem(new Item.Properties(), PillTier.HIGH, cultivationAmount(PillTier.HIGH)));
    public static final RegistryObject<Item> PILL_CULTIVATION_SUPREME = ITEMS.register("pill_cultivation_supreme", () -> new CultivationPillItem(new Item.Properties(), PillTier.SUPREME, cultivationAmount(PillTier.SUPREME)));
    public static final RegistryObject<Item> PILL_CULTIVATION_IMMORTAL = ITEMS.register("pill_cultivation_immortal", () -> new CultivationPillItem(new Item.Properties(), PillTier.IMMORTAL, cultivationAmount(PillTier.IMMORTAL)));
    /**
     * Longevity pills receive only their tier here; this class computes no amount for them.
     */
    public static final RegistryObject<Item> PILL_LONGEVITY_LOW = ITEMS.register("pill_longevity_low", () -> new LongevityPillItem(new Item.Properties(), PillTier.LOW));
    public static final RegistryObject<Item> PILL_LONGEVITY_MID = ITEMS.register("pill_longevity_mid", () -> new LongevityPillItem(new Item.Properties(), PillTier.MID));
    public static final RegistryObject<Item> PILL_LONGEVITY_HIGH = ITEMS.register("pill_longevity_high", () -> new LongevityPillItem(new Item.Properties(), PillTier.HIGH));
    public static final RegistryObject<Item> PILL_LONGEVITY_SUPREME = ITEMS.register("pill_longevity_supreme", () -> new LongevityPillItem(new Item.Properties(), PillTier.SUPREME));
    public static final RegistryObject<Item> PILL_LONGEVITY_IMMORTAL = ITEMS.register("pill_longevity_immortal", () -> new LongevityPillItem(new Item.Properties(), PillTier.IMMORTAL));
    /**
     * The tiered youth pills start at MID. The LOW youth pill is YOUTH_PILL, registered further
     * down under the plain id youth_pill, and youthPill() joins the two.
     */
    public static final RegistryObject<Item> YOUTH_PILL_MID = ITEMS.register("youth_pill_mid", () -> new YouthPillItem(new Item.Properties(), PillTier.MID));
    public static final RegistryObject<Item> YOUTH_PILL_HIGH = ITEMS.register("youth_pill_high", () -> new YouthPillItem(new Item.Properties(), PillTier.HIGH));
    public static final RegistryObject<Item> YOUTH_PILL_SUPREME = ITEMS.register("youth_pill_supreme", () -> new YouthPillItem(new Item.Properties(), PillTier.SUPREME));
    public static final RegistryObject<Item> YOUTH_PILL_IMMORTAL = ITEMS.register("youth_pill_immortal", () -> new YouthPillItem(new Item.Properties(), PillTier.IMMORTAL));
    public static final RegistryObject<Item> PILL_CLEAR_MIND_LOW = ITEMS.register("pill_clear_mind_low", () -> new ClearMindPillItem(new Item.Properties(), PillTier.LOW));
    public static final RegistryObject<Item> PILL_CLEAR_MIND_MID = ITEMS.register("pill_clear_mind_mid", () -> new ClearMindPillItem(new Item.Properties(), PillTier.MID));
    public static final RegistryObject<Item> PILL_CLEAR_MIND_HIGH = ITEMS.register("pill_clear_mind_high", () -> new ClearMindPillItem(new Item.Properties(), PillTier.HIGH));
    public static final RegistryObject<Item> PILL_CLEAR_MIND_SUPREME = ITEMS.register("pill_clear_mind_supreme", () -> new ClearMindPillItem(new Item.Properties(), PillTier.SUPREME));
    public static final RegistryObject<Item> PILL_CLEAR_MIND_IMMORTAL = ITEMS.register("pill_clear_mind_immortal", () -> new ClearMindPillItem(new Item.Properties(), PillTier.IMMORTAL));
    public static final RegistryObject<Item> PILL_REJUVENATION_LOW = ITEMS.register("pill_rejuvenation_low", () -> new RejuvenationPillItem(new Item.Properties(), PillTier.LOW));
    public static final RegistryObject<Item> PILL_REJUVENATION_MID = ITEMS.register("pill_rejuvenation_mid", () -> new RejuvenationPillItem(new Item.Properties(), PillTier.MID));
    public static final RegistryObject<Item> PILL_REJUVENATION_HIGH = ITEMS.register("pill_rejuvenation_high", () -> new RejuvenationPillItem(new Item.Properties(), PillTier.HIGH));
    public static final RegistryObject<Item> PILL_REJUVENATION_SUPREME = ITEMS.register("pill_rejuvenation_supreme", () -> new RejuvenationPillItem(new Item.Properties(), PillTier.SUPREME));
    public static final RegistryObject<Item> PILL_REJUVENATION_IMMORTAL = ITEMS.register("pill_rejuvenation_immortal", () -> new RejuvenationPillItem(new Item.Properties(), PillTier.IMMORTAL));
    /**
     * qiRecoveryAmount() returns 10 for LOW and, for the other tiers, 50 shifted left by twice the
     * ordinal: ordinal 1 gives 200, ordinal 2 gives 800 and ordinal 4 gives 12,800. These use the
     * base PillItem class, not a subclass.
     */
    public static final RegistryObject<Item> PILL_QI_RECOVERY_LOW = ITEMS.register("pill_qi_recovery_low", () -> new PillItem(new Item.Properties(), PillTier.LOW, qiRecoveryAmount(PillTier.LOW)));
    public static final RegistryObject<Item> PILL_QI_RECOVERY_MID = ITEMS.register("pill_qi_recovery_mid", () -> new PillItem(new Item.Properties(), PillTier.MID, qiRecoveryAmount(PillTier.MID)));
    public static final RegistryObject<Item> PILL_QI_RECOVERY_HIGH = ITEMS.register("pill_qi_recovery_high", () -> new PillItem(new Item.Properties(), PillTier.HIGH, qiRecoveryAmount(PillTier.HIGH)));
    public static final RegistryObject<Item> PILL_QI_RECOVERY_SUPREME = ITEMS.register("pill_qi_recovery_supreme", () -> new PillItem(new Item.Properties(), PillTier.SUPREME, qiRecoveryAmount(PillTier.SUPREME)));
    public static final RegistryObject<Item> PILL_QI_RECOVERY_IMMORTAL = ITEMS.register("pill_qi_recovery_immortal", () -> new PillItem(new Item.Properties(), PillTier.IMMORTAL, qiRecoveryAmount(PillTier.IMMORTAL)));
    public static final RegistryObject<Item> PILL_QI_SPRING_LOW = ITEMS.register("pill_qi_spring_low", () -> new QiSpringPillItem(new Item.Properties(), PillTier.LOW));
    public static final RegistryObject<Item> PILL_QI_SPRING_MID = ITEMS.register("pill_qi_spring_mid", () -> new QiSpringPillItem(new Item.Properties(), PillTier.MID));
    public static final RegistryObject<Item> PILL_QI_SPRING_HIGH = ITEMS.register("pill_qi_spring_high", () -> new QiSpringPillItem(new Item.Properties(), PillTier.HIGH));
    public static final RegistryObject<Item> PILL_QI_SPRING_SUPREME = ITEMS.register("pill_qi_spring_supreme", () -> new QiSpringPillItem(new Item.Properties(), PillTier.SUPREME));
    public static final RegistryObject<Item> PILL_QI_SPRING_IMMORTAL = ITEMS.register("pill_qi_spring_immortal", () -> new QiSpringPillItem(new Item.Properties(), PillTier.IMMORTAL));
    /**
     * The last argument is the tier's ordinal plus one. PillTier has exactly the five constants
     * that the default-free switches below cover, so the value runs from 1 to 5.
     */
    public static final RegistryObject<Item> PILL_ZHENYUAN_LOW = ITEMS.register("pill_zhenyuan_low", () -> new ZhenyuanPillItem(new Item.Properties(), PillTier.LOW, PillTier.LOW.ordinal() + 1));
    public static final RegistryObject<Item> PILL_ZHENYUAN_MID = ITEMS.register("pill_zhenyuan_mid", () -> new ZhenyuanPillItem(new Item.Properties(), PillTier.MID, PillTier.MID.ordinal() + 1));
    public static final RegistryObject<Item> PILL_ZHENYUAN_HIGH = ITEMS.register("pill_zhenyuan_high", () -> new ZhenyuanPillItem(new Item.Properties(), PillTier.HIGH, PillTier.HIGH.ordinal() + 1));
    public static final RegistryObject<Item> PILL_ZHENYUAN_SUPREME = ITEMS.register("pill_zhenyuan_supreme", () -> new ZhenyuanPillItem(new Item.Properties(), PillTier.SUPREME, PillTier.SUPREME.ordinal() + 1));
    public static final RegistryObject<Item> PILL_ZHENYUAN_IMMORTAL = ITEMS.register("pill_zhenyuan_immortal", () -> new ZhenyuanPillItem(new Item.Properties(), PillTier.IMMORTAL, PillTier.IMMORTAL.ordinal() + 1));
    /**
     * Attribute pills share one class and are told apart by family. As with the zhenyuan pills,
     * each gets its tier ordinal plus one, so the five tiers of a family pass 1 to 5.
     */
    public static final RegistryObject<Item> PILL_BODY_FORGING_LOW = ITEMS.register("pill_body_forging_low", () -> new AttributePillItem(new Item.Properties(), PillTier.LOW, AttributePillItem.Family.BODY_FORGING, PillTier.LOW.ordinal() + 1));
    public static final RegistryObject<Item> PILL_BODY_FORGING_MID = ITEMS.register("pill_body_forging_mid", () -> new AttributePillItem(new Item.Properties(), PillTier.MID, AttributePillItem.Family.BODY_FORGING, PillTier.MID.ordinal() + 1));
    public static final RegistryObject<Item> PILL_BODY_FORGING_HIGH = ITEMS.register("pill_body_forging_high", () -> new AttributePillItem(new Item.Properties(), PillTier.HIGH, AttributePillItem.Family.BODY_FORGING, PillTier.HIGH.ordinal() + 1));
    public static final RegistryObject<Item> PILL_BODY_FORGING_SUPREME = ITEMS.register("pill_body_forging_supreme", () -> new AttributePillItem(new Item.Properties(), PillTier.SUPREME, AttributePillItem.Family.BODY_FORGING, PillTier.SUPREME.ordinal() + 1));
    public static final RegistryObject<Item> PILL_BODY_FORGING_IMMORTAL = ITEMS.register("pill_body_forging_immortal", () -> new AttributePillItem(new Item.Properties(), PillTier.IMMORTAL, AttributePillItem.Family.BODY_FORGING, PillTier.IMMORTAL.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SINEW_LOW = ITEMS.register("pill_sinew_low", () -> new AttributePillItem(new Item.Properties(), PillTier.LOW, AttributePillItem.Family.SINEW, PillTier.LOW.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SINEW_MID = ITEMS.register("pill_sinew_mid", () -> new AttributePillItem(new Item.Properties(), PillTier.MID, AttributePillItem.Family.SINEW, PillTier.MID.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SINEW_HIGH = ITEMS.register("pill_sinew_high", () -> new AttributePillItem(new Item.Properties(), PillTier.HIGH, AttributePillItem.Family.SINEW, PillTier.HIGH.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SINEW_SUPREME = ITEMS.register("pill_sinew_supreme", () -> new AttributePillItem(new Item.Properties(), PillTier.SUPREME, AttributePillItem.Family.SINEW, PillTier.SUPREME.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SINEW_IMMORTAL = ITEMS.register("pill_sinew_immortal", () -> new AttributePillItem(new Item.Properties(), PillTier.IMMORTAL, AttributePillItem.Family.SINEW, PillTier.IMMORTAL.ordinal() + 1));
    public static final RegistryObject<Item> PILL_LIGHTNESS_LOW = ITEMS.register("pill_lightness_low", () -> new AttributePillItem(new Item.Properties(), PillTier.LOW, AttributePillItem.Family.LIGHTNESS, PillTier.LOW.ordinal() + 1));
    public static final RegistryObject<Item> PILL_LIGHTNESS_MID = ITEMS.register("pill_lightness_mid", () -> new AttributePillItem(new Item.Properties(), PillTier.MID, AttributePillItem.Family.LIGHTNESS, PillTier.MID.ordinal() + 1));
    public static final RegistryObject<Item> PILL_LIGHTNESS_HIGH = ITEMS.register("pill_lightness_high", () -> new AttributePillItem(new Item.Properties(), PillTier.HIGH, AttributePillItem.Family.LIGHTNESS, PillTier.HIGH.ordinal() + 1));
    public static final RegistryObject<Item> PILL_LIGHTNESS_SUPREME = ITEMS.register("pill_lightness_supreme", () -> new AttributePillItem(new Item.Properties(), PillTier.SUPREME, AttributePillItem.Family.LIGHTNESS, PillTier.SUPREME.ordinal() + 1));
    public static final RegistryObject<Item> PILL_LIGHTNESS_IMMORTAL = ITEMS.register("pill_lightness_immortal", () -> new AttributePillItem(new Item.Properties(), PillTier.IMMORTAL, AttributePillItem.Family.LIGHTNESS, PillTier.IMMORTAL.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SPELL_NURTURE_LOW = ITEMS.register("pill_spell_nurture_low", () -> new AttributePillItem(new Item.Properties(), PillTier.LOW, AttributePillItem.Family.SPELL_NURTURE, PillTier.LOW.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SPELL_NURTURE_MID = ITEMS.register("pill_spell_nurture_mid", () -> new AttributePillItem(new Item.Properties(), PillTier.MID, AttributePillItem.Family.SPELL_NURTURE, PillTier.MID.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SPELL_NURTURE_HIGH = ITEMS.register("pill_spell_nurture_high", () -> new AttributePillItem(new Item.Properties(), PillTier.HIGH, AttributePillItem.Family.SPELL_NURTURE, PillTier.HIGH.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SPELL_NURTURE_SUPREME = ITEMS.register("pill_spell_nurture_supreme", () -> new AttributePillItem(new Item.Properties(), PillTier.SUPREME, AttributePillItem.Family.SPELL_NURTURE, PillTier.SUPREME.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SPELL_NURTURE_IMMORTAL = ITEMS.register("pill_spell_nurture_immortal", () -> new AttributePillItem(new Item.Properties(), PillTier.IMMORTAL, AttributePillItem.Family.SPELL_NURTURE, PillTier.IMMORTAL.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SEA_EXPANSION_LOW = ITEMS.register("pill_sea_expansion_low", () -> new AttributePillItem(new Item.Properties(), PillTier.LOW, AttributePillItem.Family.SEA_EXPANSION, PillTier.LOW.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SEA_EXPANSION_MID = ITEMS.register("pill_sea_expansion_mid", () -> new AttributePillItem(new Item.Properties(), PillTier.MID, AttributePillItem.Family.SEA_EXPANSION, PillTier.MID.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SEA_EXPANSION_HIGH = ITEMS.register("pill_sea_expansion_high", () -> new AttributePillItem(new Item.Properties(), PillTier.HIGH, AttributePillItem.Family.SEA_EXPANSION, PillTier.HIGH.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SEA_EXPANSION_SUPREME = ITEMS.register("pill_sea_expansion_supreme", () -> new AttributePillItem(new Item.Properties(), PillTier.SUPREME, AttributePillItem.Family.SEA_EXPANSION, PillTier.SUPREME.ordinal() + 1));
    public static final RegistryObject<Item> PILL_SEA_EXPANSION_IMMORTAL = ITEMS.register("pill_sea_expansion_immortal", () -> new AttributePillItem(new Item.Properties(), PillTier.IMMORTAL, AttributePillItem.Family.SEA_EXPANSION, PillTier.IMMORTAL.ordinal() + 1));
    public static final RegistryObject<Item> PILL_DIVINE_STRIDE_LOW = ITEMS.register("pill_divine_stride_low", () -> new DivineStridePillItem(new Item.Properties(), PillTier.LOW));
    public static final RegistryObject<Item> PILL_DIVINE_STRIDE_MID = ITEMS.register("pill_divine_stride_mid", () -> new DivineStridePillItem(new Item.Properties(), PillTier.MID));
    public static final RegistryObject<Item> PILL_DIVINE_STRIDE_HIGH = ITEMS.register("pill_divine_stride_high", () -> new DivineStridePillItem(new Item.Properties(), PillTier.HIGH));
    public static final RegistryObject<Item> PILL_DIVINE_STRIDE_SUPREME = ITEMS.register("pill_divine_stride_supreme", () -> new DivineStridePillItem(new Item.Properties(), PillTier.SUPREME));
    public static final RegistryObject<Item> PILL_DIVINE_STRIDE_IMMORTAL = ITEMS.register("pill_divine_stride_immortal", () -> new DivineStridePillItem(new Item.Properties(), PillTier.IMMORTAL));
    public static final RegistryObject<Item> PILL_BLOOD_BURN_LOW = ITEMS.register("pill_blood_burn_low", () -> new BloodBurnPillItem(new Item.Properties(), PillTier.LOW));
    public static final RegistryObject<Item> PILL_BLOOD_BURN_MID = ITEMS.register("pill_blood_burn_mid", () -> new BloodBurnPillItem(new Item.Properties(), PillTier.MID));
    public static final RegistryObject<Item> PILL_BLOOD_BURN_HIGH = ITEMS.register("pill_blood_burn_high", () -> new BloodBurnPillItem(new Item.Properties(), PillTier.HIGH));
    public static final RegistryObject<Item> PILL_BLOOD_BURN_SUPREME = ITEMS.register("pill_blood_burn_supreme", () -> new BloodBurnPillItem(new Item.Properties(), PillTier.SUPREME));
    public static final RegistryObject<Item> PILL_BLOOD_BURN_IMMORTAL = ITEMS.register("pill_blood_burn_immortal", () -> new BloodBurnPillItem(new Item.Properties(), PillTier.IMMORTAL));

    // Blood essences: beast essences by tier; human, cultivator and immortal essences by rank.
    public static final Map<ItemTier, RegistryObject<Item>> BEAST_BLOOD_ESSENCES = beastBloodEssences();
    /**
     * Human essences are not tiered; the integer passed is a rank: 0 for the human essence, 1 for
     * the cultivator essence, 2 for the immortal essence.
     */
    public static final RegistryObject<Item> HUMAN_BLOOD_ESSENCE = ITEMS.register("human_blood_essence", () -> new HumanBloodEssenceItem(new Item.Properties(), 0));
    public static final RegistryObject<Item> CULTIVATOR_BLOOD_ESSENCE = ITEMS.register("cultivator_blood_essence", () -> new HumanBloodEssenceItem(new Item.Properties(), 1));
    public static final RegistryObject<Item> IMMORTAL_BLOOD_ESSENCE = ITEMS.register("immortal_blood_essence", () -> new HumanBloodEssenceItem(new Item.Properties(), 2));

    // Beast care and talismans.
    public static final RegistryObject<Item> BEAST_FOOD = ITEMS.register("beast_food", BeastFoodItem::new);
    public static final RegistryObject<Item> INSCRIBED_TALISMAN = ITEMS.register("inscribed_talisman", () -> new InscribedTalismanItem(new Item.Properties()));
    public static final RegistryObject<Item> BEAST_TALISMAN = ITEMS.register("beast_talisman", BeastTalismanItem::new);
    /**
     * Besides the extra property call, the seal sets a Rarity of EPIC, the only item in this group
     * that does.
     */
    public static final RegistryObject<Item> SPELL_WHEEL_EXPANSION_SEAL = ITEMS.register("spell_wheel_expansion_seal", () -> new SpellWheelExpansionSealItem(new Item.Properties().m_41487_(16).m_41497_(net.minecraft.world.item.Rarity.EPIC)));
    /**
     * One rune insight per chapter, in the order RuneInsightChapter.values() returns.
     * RUNE_INSIGHTS later pairs chapters with this list by index, so the list must be built first
     * and must not be reordered.
     */
    public static final List<RegistryObject<Item>> RUNE_INSIGHT_ITEMS = runeInsights();

    // Bingyong tokens: one per realm, on foot and winged.
    public static final List<RegistryObject<Item>> BINGYONG_ITEMS = bingyong();

    // Refining blueprints, one per refining set.
    public static final RegistryObject<Item> WUSHUANG_REFINING_SCROLL = blueprint("wushuang_refining_scroll", RefiningKnowledgeService.WUSHUANG);
    /**
     * blueprint() stores the knowledge key in its string form, the namespace:path text of the
     * ResourceLocation, inside the blueprint item.
     */
    public static final RegistryObject<Item> DUOLING_REFINING_SCROLL = blueprint("duoling_refining_scroll", RefiningKnowledgeService.DUOLING);
    public static final RegistryObject<Item> GUIYUAN_REFINING_SCROLL = blueprint("guiyuan_refining_scroll", RefiningKnowledgeService.GUIYUAN);
    public static final RegistryObject<Item> BUMIE_REFINING_SCROLL = blueprint("bumie_refining_scroll", RefiningKnowledgeService.BUMIE);
    public static final RegistryObject<Item> SIXIANG_REFINING_SCROLL = blueprint("sixiang_refining_scroll", RefiningKnowledgeService.SIXIANG);

    // Tools, passes, tokens and compasses.
    public static final RegistryObject<Item> DEMON_SEEKING_EYE = ITEMS.register("demon_seeking_eye", () -> new DemonSeekingEyeItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DIVINATION_COMPASS = ITEMS.register("divination_compass", () -> new DivinationCompassItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DONGTIAN_PASS = ITEMS.register("dongtian_pass", () -> new DongtianPassItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DONG_XU_LING_JIAN = ITEMS.register("dong_xu_ling_jian", () -> new DongXuLingJianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MAID_COMMAND_BANNER = ITEMS.register("maid_command_banner", () -> new MaidCommandBannerItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ORIGIN_RECONFIGURATION_TOKEN = ITEMS.register("origin_reconfiguration_token", () -> new OriginReconfigurationTokenItem(new Item.Properties()));
    public static final RegistryObject<Item> REINCARNATION_FATE_PLATE = ITEMS.register("reincarnation_fate_plate", () -> new ReincarnationFatePlateItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SECT_TOKEN = ITEMS.register("sect_token", () -> new SectTokenItem(new Item.Properties()));
    public static final RegistryObject<Item> MENG_PO_SOUP = ITEMS.register("meng_po_soup", () -> new MengPoSoupItem(new Item.Properties()));
    /**
     * A constructor reference again, so MengPoStaffItem builds itself from no arguments.
     */
    public static final RegistryObject<Item> MENG_PO_STAFF = ITEMS.register("meng_po_staff", MengPoStaffItem::new);
    /**
     * The durability comes from a constant on the trident class, so changing that constant changes
     * the registered item.
     */
    public static final RegistryObject<Item> CANGLAN_TRIDENT = ITEMS.register("canglan_trident", () -> new CanglanTridentItem(new Item.Properties().m_41503_(CanglanTridentItem.DURABILITY)));
    /** The Bloodthirst family's immortal tier (the recipes' bloodthirst_blade_to_immortal yields it). */
    public static final RegistryObject<Item> BLOODTHIRST_DEMON_BLADE = ITEMS.register("bloodthirst_demon_blade", () -> new BloodthirstBladeItem(ItemTier.IMMORTAL));
    public static final RegistryObject<Item> JIANGSHI_GUIDE = ITEMS.register("jiangshi_guide", com.teldavo.cultivation.item.JiangshiGuideItem::new);
    /**
     * The compendium is a bare Item like those from plain(), only with an extra property call; it
     * has no class of its own.
     */
    public static final RegistryObject<Item> CULTIVATION_COMPENDIUM = ITEMS.register("cultivation_compendium", () -> new Item(new Item.Properties().m_41487_(1)));
    // World origins: refining materials and sect credentials.
    public static final RegistryObject<Item> ARENA_WORLD_ORIGIN = ITEMS.register("arena_world_origin", () -> new com.teldavo.cultivation.cultivation.arena.SectWorldOriginItem(com.teldavo.cultivation.cultivation.arena.SectWorldOriginItem.Kind.ARENA));
    /**
     * Both world origins use one class and differ only in the Kind they pass.
     */
    public static final RegistryObject<Item> TOWER_WORLD_ORIGIN = ITEMS.register("tower_world_origin", () -> new com.teldavo.cultivation.cultivation.arena.SectWorldOriginItem(com.teldavo.cultivation.cultivation.arena.SectWorldOriginItem.Kind.TOWER));

    /**
     * The storage bags are registered one by one rather than through tiered(), so no tier map
     * exists for them and callers pick a bag by its field.
     */
    public static final RegistryObject<Item> STORAGE_BAG_LOW = ITEMS.register("storage_bag_low", () -> new StorageBagItem(new Item.Properties().m_41487_(1), ItemTier.LOW));
    public static final RegistryObject<Item> STORAGE_BAG_MID = ITEMS.register("storage_bag_mid", () -> new StorageBagItem(new Item.Properties().m_41487_(1), ItemTier.MID));
    public static final RegistryObject<Item> STORAGE_BAG_HIGH = ITEMS.register("storage_bag_high", () -> new StorageBagItem(new Item.Properties().m_41487_(1), ItemTier.HIGH));
    public static final RegistryObject<Item> STORAGE_BAG_SUPREME = ITEMS.register("storage_bag_supreme", () -> new StorageBagItem(new Item.Properties().m_41487_(1), ItemTier.SUPREME));
    public static final RegistryObject<Item> STORAGE_BAG_IMMORTAL = ITEMS.register("storage_bag_immortal", () -> new StorageBagItem(new Item.Properties().m_41487_(1), ItemTier.IMMORTAL));
    /**
     * tiered() registers secret_compass_ followed by each tier's id and keys the results by tier,
     * so each ItemTier gets its own compass.
     */
    public static final Map<ItemTier, RegistryObject<Item>> SECRET_COMPASSES = tiered("secret_compass", tier -> new SecretCompassItem(new Item.Properties().m_41487_(1), tier));

    // Moyuan's armour (untiered immortal pieces).
    public static final RegistryObject<Item> MOYUAN_CROWN = ITEMS.register("moyuan_crown", () -> new MoyuanArmorItem(ArmorItem.Type.HELMET));
    /**
     * These four untiered pieces are separate from the graded Moyuan pieces that
     * artifactFamilies() registers under the set piece ids; this constructor takes only the armour
     * type.
     */
    public static final RegistryObject<Item> MOYUAN_ROBE = ITEMS.register("moyuan_robe", () -> new MoyuanArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final RegistryObject<Item> MOYUAN_LEGGINGS = ITEMS.register("moyuan_leggings", () -> new MoyuanArmorItem(ArmorItem.Type.LEGGINGS));
    public static final RegistryObject<Item> MOYUAN_BOOTS = ITEMS.register("moyuan_boots", () -> new MoyuanArmorItem(ArmorItem.Type.BOOTS));

    // Artifact families: every family has one item per tier, registered as family_tier. The map
    // keeps registration order (treasures, accessories, set pieces).
    public static final Map<String, Map<ItemTier, RegistryObject<Item>>> ARTIFACT_ITEM_FAMILIES = artifactFamilies();
    /** The tier each family's effects were tuned at before it was tiered; absent means no scaling. */
    public static final Map<String, ItemTier> ARTIFACT_HISTORICAL_ANCHORS = Map.ofEntries(
            Map.entry("peach_sword", ItemTier.LOW),
            Map.entry("thunderstruck_peach_sword", ItemTier.MID),
            Map.entry("unbreakable_shield", ItemTier.HIGH),
            Map.entry("soul_hook", ItemTier.LOW),
            Map.entry("mountain_suppressing_seal", ItemTier.MID),
            Map.entry("guiyuan_cap", ItemTier.MID),
            Map.entry("origin_returning_robe", ItemTier.MID),
            Map.entry("guiyuan_leggings", ItemTier.MID),
            Map.entry("vital_qi_boots", ItemTier.MID),
            Map.entry("azure_dragon_blade", ItemTier.IMMORTAL),
            Map.entry("white_tiger_helmet", ItemTier.IMMORTAL),
            Map.entry("vermilion_bird_armor", ItemTier.IMMORTAL),
            Map.entry("black_tortoise_boots", ItemTier.IMMORTAL));
    /**
     * These lookups need ARTIFACT_ITEM_FAMILIES to be initialised above. A family name missing
     * from the map makes the first get() return null, and the chained get() then throws a
     * NullPointerException while the class loads.
     */
    public static final RegistryObject<Item> XUAN_IRON_SWORD_LOW = ARTIFACT_ITEM_FAMILIES.get("xuan_iron_sword").get(ItemTier.LOW);
    public static final RegistryObject<Item> XUAN_IRON_SWORD_MID = ARTIFACT_ITEM_FAMILIES.get("xuan_iron_sword").get(ItemTier.MID);
    public static final RegistryObject<Item> XUAN_IRON_SWORD_HIGH = ARTIFACT_ITEM_FAMILIES.get("xuan_iron_sword").get(ItemTier.HIGH);
    public static final RegistryObject<Item> XUAN_IRON_SWORD_SUPREME = ARTIFACT_ITEM_FAMILIES.get("xuan_iron_sword").get(ItemTier.SUPREME);
    public static final RegistryObject<Item> XUAN_IRON_SWORD_IMMORTAL = ARTIFACT_ITEM_FAMILIES.get("xuan_iron_sword").get(ItemTier.IMMORTAL);
    // A caller naming a family's single item gets its historical tier (its anchor), else the low tier.
    public static final RegistryObject<Item> PEACH_SWORD = single("peach_sword");
    /**
     * thunderstruck_peach_sword is anchored at MID in ARTIFACT_HISTORICAL_ANCHORS, so this field
     * is the MID item; peach_sword and soul_hook are anchored at LOW.
     */
    public static final RegistryObject<Item> THUNDERSTRUCK_PEACH_SWORD = single("thunderstruck_peach_sword");
    public static final RegistryObject<Item> SOUL_HOOK = single("soul_hook");
    /**
     * With anchors HIGH and IMMORTAL, the shield and the blade resolve to those tiers rather than
     * to LOW.
     */
    public static final RegistryObject<Item> UNBREAKABLE_SHIELD = single("unbreakable_shield");
    public static final RegistryObject<Item> AZURE_DRAGON_BLADE = single("azure_dragon_blade");
    public static final RegistryObject<Item> MOUNTAIN_SUPPRESSING_SEAL = single("mountain_suppressing_seal");
    /**
     * azure_wind_fan, binding_demon_rope and li_fire_orb have no anchor, so getOrDefault falls
     * back to LOW. Their family ids are the lowercased TreasureAbility names used in
     * artifactFamilies().
     */
    public static final RegistryObject<Item> AZURE_WIND_FAN = single("azure_wind_fan");
    public static final RegistryObject<Item> BINDING_DEMON_ROPE = single("binding_demon_rope");
    public static final RegistryObject<Item> LI_FIRE_ORB = single("li_fire_orb");
    /**
     * The accessory singles resolve to LOW because none of these families has an anchor; their ids
     * are the ones accessoryFamily() returns.
     */
    public static final RegistryObject<Item> CLEAR_HEART_PENDANT = single("clear_heart_pendant");
    public static final RegistryObject<Item> FIRE_CLEANSING_CHARM = single("fire_cleansing_charm");
    public static final RegistryObject<Item> REJUVENATING_WOOD_BRACELET = single("rejuvenating_wood_bracelet");
    public static final RegistryObject<Item> THUNDER_PATTERN_RING = single("thunder_pattern_ring");
    public static final RegistryObject<Item> WATER_WARD_PEARL = single("water_ward_pearl");
    public static final RegistryObject<Item> WINDSTEP_ANKLET = single("windstep_anklet");
    /**
     * Neither heartlink_pendant nor soul_seizing_bell is named in artifactFamilies() or in
     * accessoryFamily(), so they can only come from EquipmentSetPiece ids; if no piece had these
     * ids, class loading would fail here.
     */
    public static final RegistryObject<Item> HEARTLINK_PENDANT = single("heartlink_pendant");
    public static final RegistryObject<Item> SOUL_SEIZING_BELL = single("soul_seizing_bell");
    /**
     * The guiyuan cap and leggings, the origin returning robe and the vital qi boots are all
     * anchored at MID, so these fields hold the MID tier.
     */
    public static final RegistryObject<Item> GUIYUAN_CAP = single("guiyuan_cap");
    public static final RegistryObject<Item> GUIYUAN_LEGGINGS = single("guiyuan_leggings");
    public static final RegistryObject<Item> ORIGIN_RETURNING_ROBE = single("origin_returning_robe");
    public static final RegistryObject<Item> VITAL_QI_BOOTS = single("vital_qi_boots");
    /**
     * The three four-symbols pieces listed in ARTIFACT_HISTORICAL_ANCHORS are anchored at
     * IMMORTAL, so these fields hold their immortal tier.
     */
    public static final RegistryObject<Item> BLACK_TORTOISE_BOOTS = single("black_tortoise_boots");
    public static final RegistryObject<Item> VERMILION_BIRD_ARMOR = single("vermilion_bird_armor");
    public static final RegistryObject<Item> WHITE_TIGER_HELMET = single("white_tiger_helmet");
    public static final RegistryObject<Item> BLOODTHIRST_BLADE_LOW = ARTIFACT_ITEM_FAMILIES.get("bloodthirst_blade").get(ItemTier.LOW);
    public static final RegistryObject<Item> BLOODTHIRST_BLADE_MID = ARTIFACT_ITEM_FAMILIES.get("bloodthirst_blade").get(ItemTier.MID);
    public static final RegistryObject<Item> BLOODTHIRST_BLADE_HIGH = ARTIFACT_ITEM_FAMILIES.get("bloodthirst_blade").get(ItemTier.HIGH);
    public static final RegistryObject<Item> BLOODTHIRST_BLADE_SUPREME = ARTIFACT_ITEM_FAMILIES.get("bloodthirst_blade").get(ItemTier.SUPREME);
    /**
     * The bloodthirst family's IMMORTAL slot is filled with BLOODTHIRST_DEMON_BLADE, so this field
     * and that one refer to the same RegistryObject.
     */
    public static final RegistryObject<Item> BLOODTHIRST_BLADE_IMMORTAL = ARTIFACT_ITEM_FAMILIES.get("bloodthirst_blade").get(ItemTier.IMMORTAL);
    /**
     * The chi yan swords come from sword() as plain SpiritSwordItems of the FIRE element.
     */
    public static final RegistryObject<Item> CHI_YAN_SWORD_LOW = ARTIFACT_ITEM_FAMILIES.get("chi_yan_sword").get(ItemTier.LOW);
    public static final RegistryObject<Item> CHI_YAN_SWORD_MID = ARTIFACT_ITEM_FAMILIES.get("chi_yan_sword").get(ItemTier.MID);
    public static final RegistryObject<Item> CHI_YAN_SWORD_HIGH = ARTIFACT_ITEM_FAMILIES.get("chi_yan_sword").get(ItemTier.HIGH);
    public static final RegistryObject<Item> CHI_YAN_SWORD_SUPREME = ARTIFACT_ITEM_FAMILIES.get("chi_yan_sword").get(ItemTier.SUPREME);
    public static final RegistryObject<Item> CHI_YAN_SWORD_IMMORTAL = ARTIFACT_ITEM_FAMILIES.get("chi_yan_sword").get(ItemTier.IMMORTAL);
    /**
     * Han bing and qing mu swords use their own classes, each built from the tier alone through a
     * constructor reference.
     */
    public static final RegistryObject<Item> HAN_BING_SWORD_LOW = ARTIFACT_ITEM_FAMILIES.get("han_bing_sword").get(ItemTier.LOW);
    public static final RegistryObject<Item> HAN_BING_SWORD_MID = ARTIFACT_ITEM_FAMILIES.get("han_bing_sword").get(ItemTier.MID);
    public static final RegistryObject<Item> HAN_BING_SWORD_HIGH = ARTIFACT_ITEM_FAMILIES.get("han_bing_sword").get(ItemTier.HIGH);
    public static final RegistryObject<Item> HAN_BING_SWORD_SUPREME = ARTIFACT_ITEM_FAMILIES.get("han_bing_sword").get(ItemTier.SUPREME);
    public static final RegistryObject<Item> HAN_BING_SWORD_IMMORTAL = ARTIFACT_ITEM_FAMILIES.get("han_bing_sword").get(ItemTier.IMMORTAL);
    public static final RegistryObject<Item> QING_MU_SWORD_LOW = ARTIFACT_ITEM_FAMILIES.get("qing_mu_sword").get(ItemTier.LOW);
    public static final RegistryObject<Item> QING_MU_SWORD_MID = ARTIFACT_ITEM_FAMILIES.get("qing_mu_sword").get(ItemTier.MID);
    public static final RegistryObject<Item> QING_MU_SWORD_HIGH = ARTIFACT_ITEM_FAMILIES.get("qing_mu_sword").get(ItemTier.HIGH);
    public static final RegistryObject<Item> QING_MU_SWORD_SUPREME = ARTIFACT_ITEM_FAMILIES.get("qing_mu_sword").get(ItemTier.SUPREME);
    public static final RegistryObject<Item> QING_MU_SWORD_IMMORTAL = ARTIFACT_ITEM_FAMILIES.get("qing_mu_sword").get(ItemTier.IMMORTAL);
    /** The 32 five-tier armour families of the eight sets (the four-symbols pieces and seven sect sets). */
    public static final Map<String, Map<ItemTier, RegistryObject<Item>>> ARMOR_ITEM_FAMILIES = armorFamilies();
    /** The rune insight of each chapter. */
    public static final Map<RuneInsightChapter, RegistryObject<Item>> RUNE_INSIGHTS = runeInsightsByChapter();
    /** The spirit plant items (the goods without the seeds and the gourd, paired by index with the seeds). */
    public static final List<RegistryObject<Item>> SPIRIT_PLANT_ITEMS = SPIRIT_PLANT_GOODS.subList(0, SPIRIT_PLANT_SEEDS.size());
    /**
     * The custom spell book is a single item whose constructor takes no spell, unlike the entries
     * of SPELL_BOOKS.
     */
    public static final RegistryObject<Item> CUSTOM_SPELL_BOOK = ITEMS.register("custom_spell_book", () -> new CustomSpellBookItem(new Item.Properties().m_41487_(1)));

    // The low tier stands for the family where a caller names a single item; the gourd is the mid tier (its game tests restore 30%).
    public static final RegistryObject<Item> SPIRIT_NURTURING_GOURD = ARTIFACT_ITEM_FAMILIES.get("spirit_nurturing_gourd").get(ItemTier.MID);
    /**
     * These fields pick the tier directly, LOW in each case, without going through single() or the
     * anchor map.
     */
    public static final RegistryObject<Item> SPIRIT_GATHERING_RING = ARTIFACT_ITEM_FAMILIES.get("spirit_gathering_ring").get(ItemTier.LOW);
    public static final RegistryObject<Item> BLACK_TORTOISE_HEART_MIRROR = ARTIFACT_ITEM_FAMILIES.get("black_tortoise_heart_mirror").get(ItemTier.LOW);
    /**
     * impermanence_ring and twin_jade appear in no explicit list in artifactFamilies(), so they
     * have to be EquipmentSetPiece ids.
     */
    public static final RegistryObject<Item> IMPERMANENCE_RING = ARTIFACT_ITEM_FAMILIES.get("impermanence_ring").get(ItemTier.LOW);
    public static final RegistryObject<Item> TWIN_JADE = ARTIFACT_ITEM_FAMILIES.get("twin_jade").get(ItemTier.LOW);

    // Spell and technique books: one per technique and per spell that is learned from a book, in declaration order.
    public static final Map<Spell, RegistryObject<Item>> SPELL_BOOKS = spellBooks();
    /** Books kept for ids that older worlds map onto (see LegacyItemMappingHandler). */
    public static final Map<Spell, RegistryObject<Item>> SPELL_BOOKS_EXTRA = SPELL_BOOKS;
    /**
     * Unlike SPELL_BOOKS, every Technique gets an entry, so TECHNIQUE_BOOKS.get returns null only
     * for a null key; beast techniques are registered under beast_manual_ ids.
     */
    public static final Map<Technique, RegistryObject<Item>> TECHNIQUE_BOOKS = techniqueBooks();
    /** The fragment book is the technique book of the FRAGMENT technique. */
    public static final RegistryObject<Item> TECHNIQUE_BOOK_FRAGMENT = TECHNIQUE_BOOKS.get(Technique.FRAGMENT);
    /**
     * These two ids are registered as plain items with no spell or technique attached.
     */
    public static final RegistryObject<Item> LEGACY_SPELL_BOOK_IMMORTAL_INCANTATION = plain("legacy_spell_book_immortal_incantation");
    public static final RegistryObject<Item> LEGACY_TECHNIQUE_BOOK_IMMORTAL_BODY = plain("legacy_technique_book_immortal_body");


    // Spawn eggs of the beasts and demons (colours derived from the entity id).
    public static final RegistryObject<Item> BAISHE_SPAWN_EGG = egg("baishe", ModEntities.BAISHE);
    /**
     * egg() registers id_spawn_egg as a Forge spawn egg whose entity type stays a supplier until
     * it is needed. It derives the two colours from the id and from the id with _spots appended.
     */
    public static final RegistryObject<Item> BAI_SUZHEN_SPAWN_EGG = egg("bai_suzhen", ModEntities.BAI_SUZHEN);
    public static final RegistryObject<Item> HUANGSHULANG_SPAWN_EGG = egg("huangshulang", ModEntities.HUANGSHULANG);
    public static final RegistryObject<Item> JIAOREN_SPAWN_EGG = egg("jiaoren", ModEntities.JIAOREN);
    public static final RegistryObject<Item> JINYU_XUANHUANG_SPAWN_EGG = egg("jinyu_xuanhuang", ModEntities.JINYU_XUANHUANG);
    public static final RegistryObject<Item> MAOYAO_SPAWN_EGG = egg("maoyao", ModEntities.MAOYAO);
    public static final RegistryObject<Item> QINGLONG_SPAWN_EGG = egg("qinglong", ModEntities.QINGLONG);
    public static final RegistryObject<Item> QINGXIAO_YULIN_SPAWN_EGG = egg("qingxiao_yulin", ModEntities.QINGXIAO_YULIN);
    public static final RegistryObject<Item> SHIYUAN_GUYAN_SPAWN_EGG = egg("shiyuan_guyan", ModEntities.SHIYUAN_GUYAN);
    public static final RegistryObject<Item> SHUANGYA_XUELANG_SPAWN_EGG = egg("shuangya_xuelang", ModEntities.SHUANGYA_XUELANG);
    public static final RegistryObject<Item> TAIBEI_LINGHE_SPAWN_EGG = egg("taibei_linghe", ModEntities.TAIBEI_LINGHE);
    public static final RegistryObject<Item> TAOTIE_SPAWN_EGG = egg("taotie", ModEntities.TAOTIE);
    public static final RegistryObject<Item> XUANTING_SUANNI_SPAWN_EGG = egg("xuanting_suanni", ModEntities.XUANTING_SUANNI);
    public static final RegistryObject<Item> XUANYUAN_LONGGUI_SPAWN_EGG = egg("xuanyuan_longgui", ModEntities.XUANYUAN_LONGGUI);
    public static final RegistryObject<Item> XUAN_GUI_SPAWN_EGG = egg("xuan_gui", ModEntities.XUAN_GUI);
    /** The old soul reaper's egg: it now places a wandering cultivator forced to be a Difu reaper. */
    public static final RegistryObject<Item> SOUL_REAPER_SPAWN_EGG = ITEMS.register("soul_reaper_spawn_egg",
            () -> new DifuReaperSpawnEggItem(eggColor("soul_reaper"), eggColor("soul_reaper_spots"), new Item.Properties()));
    // Taibei linghe drops (ordinary stackables).
    public static final RegistryObject<Item> MOSS_JADE_CARAPACE = plain("moss_jade_carapace");
    /**
     * Like the materials at the top, these drops are plain items, and so is ember_plume below.
     */
    public static final RegistryObject<Item> FOREHEAD_SPROUT = plain("forehead_sprout");
    /** A refining material the refinement catalog names (fire damage, fire resistance). */
    public static final RegistryObject<Item> EMBER_PLUME = plain("ember_plume");
    /** A wandering cultivator spawn egg for every realm of the ladder: its cultivator is born at the egg's realm. */
    public static final Map<Realm, RegistryObject<Item>> CULTIVATOR_SPAWN_EGGS = byRealm("wandering_cultivator_spawn_egg",
            realm -> new com.teldavo.cultivation.item.CultivatorRealmSpawnEggItem(realm, eggColor("wandering_cultivator"), eggColor(realm.id()), new Item.Properties()));

    // Realm tokens: one per realm of the ladder except the loose immortal, who has ranked tokens (1 to 9 tribulations).
    public static final Map<Realm, RegistryObject<Item>> REALM_TOKENS = realmTokens();
    /**
     * Nine tokens keyed by tribulation count 1 to 9, registered as realm_token_loose_immortal_1 to
     * realm_token_loose_immortal_9. REALM_TOKENS leaves LOOSE_IMMORTAL out, so its tokens exist
     * only in this map.
     */
    public static final Map<Integer, RegistryObject<Item>> LOOSE_IMMORTAL_REALM_TOKENS = looseImmortalTokens();

    // Higher breakthrough pills, the youth pill, the sex change pill and the dispersal pill.
    public static final RegistryObject<Item> NASCENT_TRANSFORMATION_PILL = progressionMaterial("nascent_transformation_pill");
    /**
     * These later breakthrough pills are progression materials, which get only their id, not
     * progression pills with a realm and ticket flag.
     */
    public static final RegistryObject<Item> VOID_RETURN_PILL = progressionMaterial("void_return_pill");
    public static final RegistryObject<Item> BODY_INTEGRATION_PILL = progressionMaterial("body_integration_pill");
    public static final RegistryObject<Item> MAHAYANA_PILL = progressionMaterial("mahayana_pill");
    /**
     * YOUTH_PILL is the LOW youth pill under the untiered id youth_pill; youthPill(LOW) returns
     * it.
     */
    public static final RegistryObject<Item> YOUTH_PILL = ITEMS.register("youth_pill", () -> new YouthPillItem(new Item.Properties(), PillTier.LOW));
    /**
     * The sex change pill is a plain item with no class of its own.
     */
    public static final RegistryObject<Item> SEX_CHANGE_PILL = plain("sex_change_pill");
    public static final RegistryObject<Item> DISPERSAL_PILL = ITEMS.register("dispersal_pill", () -> new DispersalPillItem(new Item.Properties()));

    // Dark dao materials (the fiend heart and the nether soul jade are the rare ones).
    public static final RegistryObject<Item> DEMONIC_MARROW = darkDao("demonic_marrow", false);
    /**
     * darkDao() passes the id and a rarity flag: the first two pass false, fiend heart and nether
     * soul jade pass true.
     */
    public static final RegistryObject<Item> SOUL_RESIDUE = darkDao("soul_residue", false);
    public static final RegistryObject<Item> FIEND_HEART = darkDao("fiend_heart", true);
    public static final RegistryObject<Item> NETHER_SOUL_JADE = darkDao("nether_soul_jade", true);

    // Tools, banners and treasures with their own classes.
    public static final RegistryObject<Item> COMMAND_BANNER = ITEMS.register("command_banner", () -> new CommandBannerItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> CORPSE_BAG = ITEMS.register("corpse_bag", () -> new CorpseBagItem(new Item.Properties()));
    public static final RegistryObject<Item> DAOIST_BELL = ITEMS.register("daoist_bell", () -> new DaoistBellItem(new Item.Properties()));
    public static final RegistryObject<Item> FORMATION_COMPASS = ITEMS.register("formation_compass", () -> new FormationCompassItem(new Item.Properties().m_41487_(1)));
    /**
     * This Duanchen is a single untiered item built by a no-argument constructor; its graded
     * copies are registered under duanchen_ ids in the artifact families.
     */
    public static final RegistryObject<Item> DUANCHEN = ITEMS.register("duanchen", DuanchenItem::new);
    /**
     * Both knots share one class; the boolean is true for tongxin_life and false for
     * tongxin_death.
     */
    public static final RegistryObject<Item> TONGXIN_LIFE = ITEMS.register("tongxin_life", () -> new TongxinKnotItem(true));
    public static final RegistryObject<Item> TONGXIN_DEATH = ITEMS.register("tongxin_death", () -> new TongxinKnotItem(false));
    /**
     * The spirit pact orb is a single HIGH-tier active treasure, outside the tiered families that
     * artifactFamilies() builds for the other active treasures.
     */
    public static final RegistryObject<Item> SPIRIT_PACT_ORB =
            ITEMS.register("spirit_pact_orb", () -> new ActiveTreasureItem(new Item.Properties().m_41487_(1), ItemTier.HIGH, TreasureAbility.SPIRIT_PACT_ORB));
    /**
     * Its late position does not matter, because block() resolves the sapling only when items are
     * built.
     */
    public static final RegistryObject<Item> PEACH_SAPLING = block("peach_sapling", ModBlocks.PEACH_SAPLING);

    // Palm abodes: one per construction kind, and one that takes any.
    public static final Map<SectConstructionPlan.Kind, RegistryObject<Item>> PALM_ABODES = palmAbodes();
    /**
     * palm_abode passes null as the kind, so it is the one palm abode not tied to a
     * SectConstructionPlan.Kind.
     */
    public static final RegistryObject<Item> PALM_ABODE_ANY = ITEMS.register("palm_abode", () -> new PalmAbodeItem(null));

    // Groupings read by the creative tabs and the tests.
    /** The three advertised beast essences: low, high and immortal. */
    public static final List<RegistryObject<Item>> BEAST_BLOOD_ESSENCE_ITEMS =
            List.of(BEAST_BLOOD_ESSENCES.get(ItemTier.LOW), BEAST_BLOOD_ESSENCES.get(ItemTier.HIGH), BEAST_BLOOD_ESSENCES.get(ItemTier.IMMORTAL));
    /** The five set refining scrolls. */
    public static final List<RegistryObject<Item>> SET_REFINING_SCROLLS = List.of(WUSHUANG_REFINING_SCROLL, DUOLING_REFINING_SCROLL,
            GUIYUAN_REFINING_SCROLL, BUMIE_REFINING_SCROLL, SIXIANG_REFINING_SCROLL);
    /** Every tier of every accessory with an effect of its own. */
    public static final List<RegistryObject<Item>> PASSIVE_ACCESSORY_ITEMS = familyItems(ModItems::isPassiveAccessoryFamily);
    /** Every tier of every set piece. */
    public static final List<RegistryObject<Item>> SET_EQUIPMENT_ITEMS = familyItems(ModItems::isSetFamily);

    /**
     * Never instantiated; the class only holds static registrations.
     */
    private ModItems() {
    }

    /**
     * Call this once with the mod event bus while the mod is constructed. It hooks ITEMS to the
     * registry event, and only then do the suppliers above run.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /** The beast blood essence of the tier's rank (MID is the LOW essence, SUPREME the HIGH one). */
    public static Item beastBloodEssenceItem(ItemTier tier) {
        // The essence map has an entry for each ItemTier, since tiered() fills all of them, so any
        // non-null tier that canonicalTier returns finds its essence.
        return BEAST_BLOOD_ESSENCES.get(com.teldavo.cultivation.cultivation.BloodEssenceRules.canonicalTier(tier)).get();
    }

    /** The spell book that teaches the spell, or null when the spell has none. */
    public static @Nullable Item spellBookItem(Spell spell) {
        // A null spell returns null before the map is read. A spell skipped by spellBooks() (Meng
        // Po's arts, beast basic arts and natal sword arts) has no key and also yields null.
        RegistryObject<Item> book = spell == null ? null : SPELL_BOOKS.get(spell);
        return book == null ? null : book.get();
    }

    /** The technique book that teaches the technique, or null when it has none. */
    public static @Nullable Item techniqueBookItem(@Nullable Technique technique) {
        // Every technique has a book, so a non-null technique finds one; the null check covers
        // only a null argument.
        RegistryObject<Item> book = technique == null ? null : TECHNIQUE_BOOKS.get(technique);
        return book == null ? null : book.get();
    }

    /** The youth pill of the tier (the low one is plain youth_pill). */
    public static Item youthPill(PillTier tier) {
        // The switch has no default, so adding a PillTier constant stops this from compiling until
        // it is given a pill. LOW maps to the untiered YOUTH_PILL.
        return (switch (tier) {
            case LOW -> YOUTH_PILL;
            case MID -> YOUTH_PILL_MID;
            case HIGH -> YOUTH_PILL_HIGH;
            case SUPREME -> YOUTH_PILL_SUPREME;
            case IMMORTAL -> YOUTH_PILL_IMMORTAL;
        }).get();
    }

    /** The longevity pill of the tier (pill_longevity_<tier>). */
    public static Item longevityPill(PillTier tier) {
        // The same exhaustive switch as youthPill(), here over the five pill_longevity_ fields.
        return (switch (tier) {
            case LOW -> PILL_LONGEVITY_LOW;
            case MID -> PILL_LONGEVITY_MID;
            case HIGH -> PILL_LONGEVITY_HIGH;
            case SUPREME -> PILL_LONGEVITY_SUPREME;
            case IMMORTAL -> PILL_LONGEVITY_IMMORTAL;
        }).get();
    }

    /** The registry path of a beast technique's manual: beast_manual_ and the id without its beast_ prefix. */
    public static String beastManualId(Technique technique) {
        // Only a leading beast_ is removed: beast_tiger_claw becomes beast_manual_tiger_claw,
        // while iron_body becomes beast_manual_iron_body unchanged.
        String id = technique.id();
        return "beast_manual_" + (id.startsWith("beast_") ? id.substring("beast_".length()) : id);
    }

    /** The spells that have a book, in registration order. */
    public static List<Spell> orderedSpellBookSpells() {
        // List.copyOf keeps the LinkedHashMap's key order, which is Spell declaration order
        // without the skipped spells, and returns an immutable copy.
        return List.copyOf(SPELL_BOOKS.keySet());
    }

    /** The techniques that have a book, in registration order. */
    public static List<Technique> orderedTechniqueBookTechniques() {
        // Technique declaration order, with every technique included.
        return List.copyOf(TECHNIQUE_BOOKS.keySet());
    }

    /** The tier's piece of an armour family (for example yaobai_robe); throws for an unknown family. */
    public static RegistryObject<Item> armorItem(String family, ItemTier tier) {
        // This reads ARTIFACT_ITEM_FAMILIES, not ARMOR_ITEM_FAMILIES, so any artifact family id is
        // accepted. A null tier, or a family that lacks the tier, also throws.
        Map<ItemTier, RegistryObject<Item>> items = ARTIFACT_ITEM_FAMILIES.get(family);
        if (items == null || tier == null || items.get(tier) == null) {
            throw new IllegalArgumentException("unknown armor family " + family + "/" + tier);
        }
        return items.get(tier);
    }

    /**
     * Registers a DemonMaterialItem with default properties under the id; used for the rare beast
     * goods and, through demonCores(), for the ten demon cores.
     */
    private static RegistryObject<Item> demonMaterial(String id) {
        return ITEMS.register(id, () -> new DemonMaterialItem(new Item.Properties()));
    }

    private static Map<Realm, RegistryObject<Item>> demonCores() {
        Map<Realm, RegistryObject<Item>> cores = new LinkedHashMap<>();
        // The array fixes both which realms get a core and their numbering: position i is
        // registered as demon_core_tier_(i+1), so QI_REFINING is tier 1 and TRUE_IMMORTAL tier 10.
        // The LinkedHashMap keeps this order for DEMON_CORE_ITEMS and bingyong().
        Realm[] realms = {Realm.QI_REFINING, Realm.FOUNDATION_BUILDING, Realm.GOLDEN_CORE, Realm.NASCENT_SOUL,
                Realm.SOUL_FORMATION, Realm.VOID_REFINING, Realm.BODY_INTEGRATION, Realm.MAHAYANA,
                Realm.TRIBULATION_TRANSCENDENCE, Realm.TRUE_IMMORTAL};
        for (int i = 0; i < realms.length; i++) {
            cores.put(realms[i], demonMaterial("demon_core_tier_" + (i + 1)));
        }
        return Collections.unmodifiableMap(cores);
    }

    /**
     * The id goes both to the register and to the item, and the realm and ticket flag are passed
     * through unchanged.
     */
    private static RegistryObject<Item> progressionPill(String id, Realm realm, boolean ticket) {
        return ITEMS.register(id, () -> new ProgressionPillItem(new Item.Properties(), id, realm, ticket));
    }

    /**
     * The item receives its own id, the same string it is registered under.
     */
    private static RegistryObject<Item> progressionMaterial(String id) {
        return ITEMS.register(id, () -> new ProgressionMaterialItem(new Item.Properties(), id));
    }

    /** Cultivation granted by a cultivation pill: 100 at low, four times more each tier. */
    private static int cultivationAmount(PillTier tier) {
        // Shifting left by 2 per ordinal multiplies by four per tier: 100, 400, 1,600, 6,400,
        // 25,600 for ordinals 0 to 4, far inside int range.
        return 100 << (2 * tier.ordinal());
    }

    /** Qi restored by a qi recovery pill: 50 at low, four times more each tier. */
    private static int qiRecoveryAmount(PillTier tier) {
        // The low pill restores 10 (its game test); the higher tiers are chosen.
        return tier == PillTier.LOW ? 10 : 50 << (2 * tier.ordinal());
    }

    /**
     * Beast essences form a full tier map, one beast_blood_essence_<tier id> per ItemTier,
     * although BEAST_BLOOD_ESSENCE_ITEMS lists only three of them.
     */
    private static Map<ItemTier, RegistryObject<Item>> beastBloodEssences() {
        return tiered("beast_blood_essence", tier -> new BeastBloodEssenceItem(new Item.Properties(), tier));
    }

    /** One item per tier, registered as id_tier. */
    private static Map<ItemTier, RegistryObject<Item>> tiered(String id, Function<ItemTier, Item> factory) {
        // EnumMap iterates in ordinal order, so the map and any list copied from its values run
        // from the first tier constant to the last.
        Map<ItemTier, RegistryObject<Item>> items = new EnumMap<>(ItemTier.class);
        for (ItemTier tier : ItemTier.values()) {
            // Each lambda captures that pass's tier, so the factory receives the right tier when
            // the registry event runs, which is after this loop has finished.
            items.put(tier, ITEMS.register(id + "_" + tier.id(), () -> factory.apply(tier)));
        }
        // The unmodifiable view stops callers from adding or replacing tiers after registration.
        return Collections.unmodifiableMap(items);
    }

    private static List<RegistryObject<Item>> runeInsights() {
        List<RegistryObject<Item>> items = new ArrayList<>();
        for (RuneInsightChapter chapter : RuneInsightChapter.values()) {
            // The chapter's enum name is lowercased with Locale.ROOT, so the ids do not depend on
            // the system locale.
            items.add(ITEMS.register("rune_insight_" + chapter.name().toLowerCase(Locale.ROOT),
                    () -> new RuneInsightItem(new Item.Properties().m_41487_(1), chapter)));
        }
        // Each insight's index equals its chapter's ordinal, which runeInsightsByChapter() relies
        // on.
        return List.copyOf(items);
    }

    private static List<RegistryObject<Item>> bingyong() {
        List<RegistryObject<Item>> items = new ArrayList<>();
        // DEMON_CORES must already be built; its keys, the ten realms from QI_REFINING to
        // TRUE_IMMORTAL, decide which bingyong exist.
        for (Realm realm : DEMON_CORES.keySet()) {
            // Each realm gets two entries, on foot first and then winged, giving 20 tokens; the
            // winged id adds _winged.
            for (boolean winged : new boolean[] {false, true}) {
                // The id uses realm.name() lowercased, the enum constant name, not realm.id() as
                // the realm tokens and spawn eggs do.
                items.add(ITEMS.register("bingyong_" + realm.name().toLowerCase(Locale.ROOT) + (winged ? "_winged" : ""),
                        () -> new BingyongItem(new Item.Properties().m_41487_(1), realm, winged)));
            }
        }
        return List.copyOf(items);
    }

    private static RegistryObject<Item> blueprint(String id, ResourceLocation knowledge) {
        // toString gives the namespace:path form of the key, and that string is what the blueprint
        // item holds.
        return ITEMS.register(id, () -> new RefiningBlueprintItem(new Item.Properties().m_41487_(1), knowledge.toString()));
    }

    private static Map<Spell, RegistryObject<Item>> spellBooks() {
        Map<Spell, RegistryObject<Item>> books = new LinkedHashMap<>();
        // A LinkedHashMap filled in Spell.values() order keeps the books in declaration order, the
        // order orderedSpellBookSpells() reports.
        for (Spell spell : Spell.values()) {
            // Meng Po's own arts, the beasts' basic arts and the natal sword arts are never learned
            // from a book, so they have none.
            if (spell.isMengPoExclusive() || spell.isBeastBasicArt() || spell.isNatalSwordArt()) continue;
            // Ids are spell_book_ plus spell.id(); skipped spells get neither an id nor a map key.
            books.put(spell, ITEMS.register("spell_book_" + spell.id(), () -> new SpellBookItem(new Item.Properties().m_41487_(1), spell)));
        }
        return Collections.unmodifiableMap(books);
    }

    private static Map<Technique, RegistryObject<Item>> techniqueBooks() {
        Map<Technique, RegistryObject<Item>> books = new LinkedHashMap<>();
        // No technique is skipped; each one gets an id and a map entry.
        for (Technique technique : Technique.values()) {
            // Beast techniques are taught by beast manuals; the others by technique books.
            books.put(technique, ITEMS.register(technique.isBeastDao() ? beastManualId(technique) : "technique_book_" + technique.id(),
                    // Fragments come in piles (chest loot gives one or two); a whole book stands alone.
                    () -> new TechniqueBookItem(technique == Technique.FRAGMENT ? new Item.Properties() : new Item.Properties().m_41487_(1), technique)));
        }
        return Collections.unmodifiableMap(books);
    }

    /** The four-symbols pieces that came before the set's armour contract (helmet, armour, boots of the old set). */
    private static boolean legacyFourSymbolsPiece(String id) {
        // A plain string match on three ids. A FOUR_SYMBOLS piece with one of these ids is built
        // as LegacySetArmorItem; the set's other armour pieces are built as SetArmorItem.
        return id.equals("white_tiger_helmet") || id.equals("vermilion_bird_armor") || id.equals("black_tortoise_boots");
    }

    /**
     * Builds the artifact families in three passes (treasures and weapons, accessories, set
     * pieces) into a LinkedHashMap whose order familyItems() follows later. Every family except
     * bloodthirst comes from tiered(), so its ids are family_tier. The set pass skips any piece id
     * already in the map, so no id is registered twice.
     */
    private static Map<String, Map<ItemTier, RegistryObject<Item>>> artifactFamilies() {
        Map<String, Map<ItemTier, RegistryObject<Item>>> families = new LinkedHashMap<>();
        // Treasures.
        families.put("peach_sword", tiered("peach_sword", tier -> new PeachSwordItem(tier,
                ArtifactTierScaling.matureAttack(tier), ArtifactTierScaling.matureSpellBonus(tier), PeachSwordItem.EXORCISM_BONUS)));
        // The thunder sword's numbers are anchored at its MID constants; exorcism grows a point a tier (its game test).
        families.put("thunderstruck_peach_sword", tiered("thunderstruck_peach_sword", tier -> new ThunderstruckPeachSwordItem(tier,
                ArtifactTierScaling.anchoredAttack(tier, ItemTier.MID, ThunderstruckPeachSwordItem.ATTACK_DAMAGE),
                ArtifactTierScaling.anchoredSpellBonus(tier, ItemTier.MID, ThunderstruckPeachSwordItem.SPELL_BONUS_PCT),
                ArtifactTierScaling.anchoredEffect(tier, ItemTier.MID, ThunderstruckPeachSwordItem.EXORCISM_BONUS, 1.0F))));
        // Five active treasures share ActiveTreasureItem, and each family id is its
        // TreasureAbility name lowercased, which single() and SPIRIT_NURTURING_GOURD rely on.
        for (TreasureAbility ability : new TreasureAbility[] {TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL, TreasureAbility.AZURE_WIND_FAN,
                TreasureAbility.SPIRIT_NURTURING_GOURD, TreasureAbility.BINDING_DEMON_ROPE, TreasureAbility.LI_FIRE_ORB}) {
            String id = ability.name().toLowerCase(Locale.ROOT);
            families.put(id, tiered(id, tier -> new ActiveTreasureItem(new Item.Properties().m_41487_(1), tier, ability)));
        }
        // The shield's durability, attack bonus and spell bonus all come from ArtifactTierScaling
        // per tier.
        families.put("unbreakable_shield", tiered("unbreakable_shield", tier -> new SetTreasureShieldItem(tier,
                ArtifactTierScaling.shieldDurability(tier), ArtifactTierScaling.shieldAttackBonus(tier), ArtifactTierScaling.matureSpellBonus(tier))));
        // Both abilities without a set identity: the blade never counts as a Four Symbols piece.
        families.put("azure_dragon_blade", tiered("azure_dragon_blade", tier -> new DualAbilitySwordItem(tier,
                QiElement.WOOD, ArtifactTierScaling.matureAttack(tier), ArtifactTierScaling.matureSpellBonus(tier),
                TreasureAbility.AZURE_DRAGON_GALE_DASH, TreasureAbility.AZURE_DRAGON_REND)));
        // Bloodthirst is assembled by hand instead of through tiered() so its IMMORTAL slot can
        // reuse BLOODTHIRST_DEMON_BLADE; the other four tiers are registered as
        // bloodthirst_blade_<tier id>.
        Map<ItemTier, RegistryObject<Item>> bloodthirst = new EnumMap<>(ItemTier.class);
        for (ItemTier tier : ItemTier.values()) {
            // BLOODTHIRST_DEMON_BLADE is read here while the class is loading, which is why it has
            // to be declared before ARTIFACT_ITEM_FAMILIES.
            bloodthirst.put(tier, tier == ItemTier.IMMORTAL ? BLOODTHIRST_DEMON_BLADE
                    : ITEMS.register("bloodthirst_blade_" + tier.id(), () -> new BloodthirstBladeItem(tier)));
        }
        families.put("bloodthirst_blade", Collections.unmodifiableMap(bloodthirst));
        // Plain spirit swords of one element each.
        families.put("xuan_iron_sword", tiered("xuan_iron_sword", tier -> sword(tier, QiElement.METAL)));
        families.put("qing_mu_sword", tiered("qing_mu_sword", QingMuSwordItem::new));
        families.put("chi_yan_sword", tiered("chi_yan_sword", tier -> sword(tier, QiElement.FIRE)));
        families.put("han_bing_sword", tiered("han_bing_sword", HanBingSwordItem::new));
        families.put("soul_hook", tiered("soul_hook", tier -> new SoulHookItem(new Item.Properties().m_41487_(1), tier,
                ArtifactTierScaling.matureAttack(tier), ArtifactTierScaling.matureSpellBonus(tier))));
        // Graded copies of Moyuan's sword (the original is DUANCHEN).
        families.put("duanchen", tiered("duanchen", DuanchenItem::new));
        // Accessories with an effect of their own.
        for (AccessoryEffect effect : AccessoryEffect.values()) {
            // accessoryFamily() turns each effect into its family id. If two effects mapped to the
            // same id, tiered() would register that id twice.
            String id = accessoryFamily(effect);
            families.put(id, tiered(id, tier -> new AccessoryItem(new Item.Properties().m_41487_(1), tier, effect)));
        }
        // Set pieces: accessories and armour; the set's weapon piece, the azure dragon blade above, is no set item.
        for (EquipmentSetPiece piece : EquipmentSetPiece.values()) {
            // Skipping ids already in the map prevents a duplicate registration when a set piece
            // shares its id with a family built earlier.
            if (families.containsKey(piece.id())) continue;
            // Only the four armour slot roles map to an ArmorItem.Type; any other role yields
            // null, and the piece is then built as an accessory.
            ArmorItem.Type type = switch (piece.slotRole()) {
                case HEAD -> ArmorItem.Type.HELMET;
                case CHEST -> ArmorItem.Type.CHESTPLATE;
                case LEGS -> ArmorItem.Type.LEGGINGS;
                case FEET -> ArmorItem.Type.BOOTS;
                default -> null;
            };
            if (type == null) {
                // Set accessories are built with default properties and receive their piece along
                // with the tier.
                families.put(piece.id(), tiered(piece.id(), tier -> new SetAccessoryItem(new Item.Properties(), tier, piece)));
            } else if (piece.set() == EquipmentSet.MOYUAN) {
                // Graded copies of Moyuan's own pieces (the untiered originals are MOYUAN_*).
                families.put(piece.id(), tiered(piece.id(), tier -> new MoyuanArmorItem(type, tier)));
            } else if (piece.set() == EquipmentSet.YINLUO || piece.set() == EquipmentSet.TIANKU) {
                // Tianku armour (the leader's variant is Tianku's set, the other Yinluo's).
                families.put(piece.id(), tiered(piece.id(), tier -> new com.teldavo.cultivation.tianku.TiankuArmorItem(
                        piece.set() == EquipmentSet.TIANKU, type, tier)));
            } else if (piece.set() == EquipmentSet.FOUR_SYMBOLS && legacyFourSymbolsPiece(piece.id())) {
                // The first four-symbols pieces keep their legacy look; the set's newer pieces are set armour.
                families.put(piece.id(), tiered(piece.id(), tier -> new LegacySetArmorItem(SetArmorMaterial.fourSymbolsFor(tier), type,
                        new Item.Properties(), tier, piece.id(), piece.element())));
            } else {
                // The armour material profile is the set's id, except ORIGIN_RETURNING uses
                // guiyuan and FOUR_SYMBOLS uses four_symbols. Because of the default branch, a new
                // set compiles here without a new case.
                String profile = switch (piece.set()) {
                    case ORIGIN_RETURNING -> "guiyuan";
                    case FOUR_SYMBOLS -> "four_symbols";
                    default -> piece.set().id();
                };
                families.put(piece.id(), tiered(piece.id(), tier -> new SetArmorItem(SetArmorMaterial.forSet(profile, tier), type,
                        new Item.Properties(), tier, piece)));
            }
        }
        return Collections.unmodifiableMap(families);
    }

    /** A spirit sword of the family's element with the tier's mature attack and spell bonus. */
    private static Item sword(ItemTier tier, QiElement element) {
        // Attack and spell bonus are the tier's mature values from ArtifactTierScaling, the same
        // calls the peach sword family uses.
        return new SpiritSwordItem(tier, element, ArtifactTierScaling.matureAttack(tier), ArtifactTierScaling.matureSpellBonus(tier));
    }


    /** The spell books from low tier to high (registration order within a tier). */
    public static List<Item> orderedSpellBookItems() {
        // Stream.sorted is stable on an ordered stream, so spells of the same tier keep their map
        // order. Calling get() on each entry means this works only after registration.
        return SPELL_BOOKS.entrySet().stream().sorted(Map.Entry.comparingByKey(java.util.Comparator.comparingInt(spell -> spell.tier().ordinal())))
                .map(entry -> entry.getValue().get()).toList();
    }

    /** The technique books from low tier to high (registration order within a tier). */
    public static List<Item> orderedTechniqueBookItems() {
        // The same stable sort, keyed by the technique's tier ordinal, with the same need for
        // registration to have run.
        return TECHNIQUE_BOOKS.entrySet().stream().sorted(Map.Entry.comparingByKey(java.util.Comparator.comparingInt(technique -> technique.tier().ordinal())))
                .map(entry -> entry.getValue().get()).toList();
    }

    /** A spawn egg registered as id_spawn_egg. */
    private static RegistryObject<Item> egg(String id, Supplier<? extends EntityType<? extends Mob>> type) {
        // The entity type is passed as a supplier so the spawn egg resolves it only once entities
        // exist; the colours come from the id and from the id with _spots.
        return ITEMS.register(id + "_spawn_egg", () -> new ForgeSpawnEggItem(type, eggColor(id), eggColor(id + "_spots"), new Item.Properties()));
    }

    /** A spawn egg colour taken from the hash of the name (so each egg keeps its colours). */
    private static int eggColor(String name) {
        // Masking keeps the low 24 bits as an RGB value, so a negative hash still gives a valid
        // colour: a hash of -1 becomes 0xFFFFFF. String.hashCode is fixed by the Java
        // specification, so a name yields the same colours in every run.
        return name.hashCode() & 0xFFFFFF;
    }

    /**
     * Registers prefix_<realm id> for each realm in Realm.LADDER, in ladder order; in this class
     * only CULTIVATOR_SPAWN_EGGS uses it.
     */
    private static Map<Realm, RegistryObject<Item>> byRealm(String prefix, Function<Realm, Item> factory) {
        Map<Realm, RegistryObject<Item>> items = new LinkedHashMap<>();
        for (Realm realm : Realm.LADDER) {
            items.put(realm, ITEMS.register(prefix + "_" + realm.id(), () -> factory.apply(realm)));
        }
        return Collections.unmodifiableMap(items);
    }

    private static Map<Realm, RegistryObject<Item>> realmTokens() {
        Map<Realm, RegistryObject<Item>> items = new LinkedHashMap<>();
        for (Realm realm : Realm.LADDER) {
            // LOOSE_IMMORTAL is skipped because its ranked tokens come from looseImmortalTokens();
            // the other realms pass 0 as the count.
            if (realm == Realm.LOOSE_IMMORTAL) continue;
            items.put(realm, ITEMS.register("realm_token_" + realm.id(), () -> new RealmTokenItem(new Item.Properties(), realm, 0)));
        }
        return Collections.unmodifiableMap(items);
    }

    private static Map<Integer, RegistryObject<Item>> looseImmortalTokens() {
        Map<Integer, RegistryObject<Item>> items = new LinkedHashMap<>();
        for (int tribulations = 1; tribulations <= 9; tribulations++) {
            // The loop variable changes on each pass, so the lambda captures this effectively
            // final copy instead.
            int count = tribulations;
            items.put(tribulations, ITEMS.register("realm_token_loose_immortal_" + tribulations, () -> new RealmTokenItem(new Item.Properties(), Realm.LOOSE_IMMORTAL, count)));
        }
        return Collections.unmodifiableMap(items);
    }

    /**
     * The item receives its id as well as the rarity flag.
     */
    private static RegistryObject<Item> darkDao(String id, boolean rare) {
        return ITEMS.register(id, () -> new DarkDaoMaterialItem(new Item.Properties(), id, rare));
    }

    /**
     * One palm abode per Kind, registered as palm_abode_<kind name lowercased>; with
     * PALM_ABODE_ANY there is one more palm abode than there are kinds.
     */
    private static Map<SectConstructionPlan.Kind, RegistryObject<Item>> palmAbodes() {
        Map<SectConstructionPlan.Kind, RegistryObject<Item>> items = new EnumMap<>(SectConstructionPlan.Kind.class);
        for (SectConstructionPlan.Kind kind : SectConstructionPlan.Kind.values()) {
            items.put(kind, ITEMS.register("palm_abode_" + kind.name().toLowerCase(Locale.ROOT), () -> new PalmAbodeItem(kind)));
        }
        return Collections.unmodifiableMap(items);
    }

    /**
     * A linear scan over AccessoryEffect: a family counts as a passive accessory only if
     * accessoryFamily() returns exactly its id.
     */
    private static boolean isPassiveAccessoryFamily(String family) {
        for (AccessoryEffect effect : AccessoryEffect.values()) {
            if (family.equals(accessoryFamily(effect))) return true;
        }
        return false;
    }

    /**
     * A family counts as a set family whenever some EquipmentSetPiece has that id. That includes a
     * family the set pass skipped because its id already existed, so it still lands in
     * SET_EQUIPMENT_ITEMS.
     */
    private static boolean isSetFamily(String family) {
        for (EquipmentSetPiece piece : EquipmentSetPiece.values()) {
            if (piece.id().equals(family)) return true;
        }
        return false;
    }

    /**
     * Walks ARTIFACT_ITEM_FAMILIES in insertion order and adds each matching family's tiers in
     * ordinal order, so the result is grouped by family.
     */
    private static List<RegistryObject<Item>> familyItems(java.util.function.Predicate<String> family) {
        List<RegistryObject<Item>> items = new ArrayList<>();
        ARTIFACT_ITEM_FAMILIES.forEach((id, tiers) -> {
            if (family.test(id)) items.addAll(tiers.values());
        });
        return List.copyOf(items);
    }

    /**
     * An exhaustive switch with no default, so a new AccessoryEffect does not compile until it is
     * given a family id here.
     */
    private static String accessoryFamily(AccessoryEffect effect) {
        return switch (effect) {
            case SPIRIT_GATHERING -> "spirit_gathering_ring";
            case CLEAR_HEART -> "clear_heart_pendant";
            case BLACK_TORTOISE_GUARD -> "black_tortoise_heart_mirror";
            case THUNDER_PATTERN -> "thunder_pattern_ring";
            case WATER_WARD -> "water_ward_pearl";
            case FIRE_CLEANSING -> "fire_cleansing_charm";
            case REJUVENATING_WOOD -> "rejuvenating_wood_bracelet";
            case WINDSTEP -> "windstep_anklet";
        };
    }


    /** The family's item at its historical anchor tier, or at the low tier. */
    private static RegistryObject<Item> single(String family) {
        // An unknown family is not handled: ARTIFACT_ITEM_FAMILIES.get returns null and this
        // throws while the class loads.
        return ARTIFACT_ITEM_FAMILIES.get(family).get(ARTIFACT_HISTORICAL_ANCHORS.getOrDefault(family, ItemTier.LOW));
    }

    /**
     * Copies 32 named families out of ARTIFACT_ITEM_FAMILIES in this order. The lookup is not
     * checked, so a name missing there would be stored with a null value, which the LinkedHashMap
     * and its unmodifiable view both accept.
     */
    private static Map<String, Map<ItemTier, RegistryObject<Item>>> armorFamilies() {
        Map<String, Map<ItemTier, RegistryObject<Item>>> out = new LinkedHashMap<>();
        for (String family : List.of("azure_dragon_helm", "black_tortoise_armor", "white_tiger_leggings", "vermilion_bird_boots",
                "lihuo_cap", "lihuo_robe", "lihuo_leggings", "lihuo_boots",
                "taixuan_cap", "taixuan_robe", "taixuan_leggings", "taixuan_boots",
                "cangming_cap", "cangming_robe", "cangming_leggings", "cangming_boots",
                "shihun_crown", "shihun_robe", "shihun_leggings", "shihun_boots",
                "taisu_cap", "taisu_robe", "taisu_leggings", "taisu_boots",
                "xuesha_cap", "xuesha_robe", "xuesha_leggings", "xuesha_boots",
                "maoshan_cap", "maoshan_robe", "maoshan_leggings", "maoshan_boots")) {
            out.put(family, ARTIFACT_ITEM_FAMILIES.get(family));
        }
        return Collections.unmodifiableMap(out);
    }

    private static Map<RuneInsightChapter, RegistryObject<Item>> runeInsightsByChapter() {
        Map<RuneInsightChapter, RegistryObject<Item>> out = new EnumMap<>(RuneInsightChapter.class);
        RuneInsightChapter[] chapters = RuneInsightChapter.values();
        // Pairs chapter i with insight i, which holds because runeInsights() registered the
        // insights in the same values() order.
        for (int i = 0; i < chapters.length; i++) out.put(chapters[i], RUNE_INSIGHT_ITEMS.get(i));
        return Collections.unmodifiableMap(out);
    }

    private static RegistryObject<Item> plain(String id) {
        return ITEMS.register(id, () -> new Item(new Item.Properties()));
    }

    /**
     * The BlockItem gets default properties, and block.get() is called only when the supplier
     * runs.
     */
    private static RegistryObject<Item> block(String id, Supplier<? extends Block> block) {
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * Used only for the tiered brushes; the untiered writing brush calls the brush constructor
     * without a tier directly.
     */
    private static RegistryObject<Item> brush(String id, ItemTier tier, int durability, int enchantmentValue) {
        return ITEMS.register(id, () -> new TalismanBrushItem(new Item.Properties().m_41503_(durability), tier, enchantmentValue));
    }
}
