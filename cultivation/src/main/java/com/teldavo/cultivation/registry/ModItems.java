package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.BeastRecoveryPillItem;
import com.teldavo.cultivation.item.DemonMaterialItem;
import com.teldavo.cultivation.item.FormationInscriptionKnifeItem;
import com.teldavo.cultivation.item.HongmengPurpleQiItem;
import com.teldavo.cultivation.item.SpiritPlantMaterialItem;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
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
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, TeldavoCultivationMod.MODID);

    // Materials.
    public static final RegistryObject<Item> CINNABAR = plain("cinnabar");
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
    public static final RegistryObject<Item> TRIBULATION_STONE_BLOCK = block("tribulation_stone_block", ModBlocks.TRIBULATION_STONE_DEPOSIT);

    // Talisman brushes: the plain writing brush is untiered.
    public static final RegistryObject<Item> WRITING_BRUSH =
            ITEMS.register("writing_brush", () -> new TalismanBrushItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> TALISMAN_BRUSH_LOW = brush("talisman_brush_low", ItemTier.LOW, 14);
    public static final RegistryObject<Item> TALISMAN_BRUSH_MID = brush("talisman_brush_mid", ItemTier.MID, 16);
    public static final RegistryObject<Item> TALISMAN_BRUSH_HIGH = brush("talisman_brush_high", ItemTier.HIGH, 18);
    public static final RegistryObject<Item> TALISMAN_BRUSH_SUPREME = brush("talisman_brush_supreme", ItemTier.SUPREME, 20);
    public static final RegistryObject<Item> TALISMAN_BRUSH_IMMORTAL = brush("talisman_brush_immortal", ItemTier.IMMORTAL, 22);

    // Demon materials, dropped by slain demon beasts (untiered).
    public static final RegistryObject<Item> DEMON_BONE = ITEMS.register("demon_bone", () -> new DemonMaterialItem(new Item.Properties()));
    public static final RegistryObject<Item> XUAN_ARMOR_SHARD = ITEMS.register("xuan_armor_shard", () -> new DemonMaterialItem(new Item.Properties()));
    public static final RegistryObject<Item> FROST_WOLF_FANG = ITEMS.register("frost_wolf_fang", () -> new DemonMaterialItem(new Item.Properties()));

    // Spirit plant materials: goods of the spirit farm that are not plants themselves.
    public static final RegistryObject<Item> GOURD = ITEMS.register("gourd", () -> new SpiritPlantMaterialItem(new Item.Properties()));
    public static final List<RegistryObject<Item>> SPIRIT_PLANT_MATERIAL_ITEMS = List.of(GOURD);

    // Items with their own behaviour.
    public static final RegistryObject<Item> BEAST_RECOVERY_PILL = ITEMS.register("beast_recovery_pill", BeastRecoveryPillItem::new);
    public static final RegistryObject<Item> HONGMENG_PURPLE_QI =
            ITEMS.register("hongmeng_purple_qi", () -> new HongmengPurpleQiItem(new Item.Properties()));

    public static final RegistryObject<Item> FORMATION_INSCRIPTION_KNIFE =
            ITEMS.register("formation_inscription_knife", () -> new FormationInscriptionKnifeItem(new Item.Properties()));

    private ModItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    private static RegistryObject<Item> plain(String id) {
        return ITEMS.register(id, () -> new Item(new Item.Properties()));
    }

    private static RegistryObject<Item> block(String id, Supplier<? extends Block> block) {
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    private static RegistryObject<Item> brush(String id, ItemTier tier, int enchantmentValue) {
        return ITEMS.register(id, () -> new TalismanBrushItem(new Item.Properties().m_41487_(1), tier, enchantmentValue));
    }
}
