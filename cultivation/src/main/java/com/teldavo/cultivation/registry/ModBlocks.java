/*
 * Declares the mod's blocks as entries of one deferred block register. Each field holds a handle
 * whose supplier builds the block later, once Forge fires block registration, and that happens
 * only after register hands the register to the mod event bus. Static fields initialise top to
 * bottom, and the flag and plant helpers register immediately, so every entry must come after the
 * register itself. The helpers derive registry names from enum constants. Custom burn values come
 * from anonymous subclasses that override Forge's fire hooks. ModItems and ModParticles are
 * reached only through lambdas handed to the crop blocks.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.HerbBlock;
import com.teldavo.cultivation.block.TribulationStoneDepositBlock;
import com.teldavo.cultivation.block.BoneBlock;
import com.teldavo.cultivation.block.BoneRemainsBlock;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlock;
import com.teldavo.cultivation.block.CultivationFruitBlock;
import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.block.FortuneAstrolabeBlock;
import com.teldavo.cultivation.block.HerbCropBlock;
import com.teldavo.cultivation.block.JiangshiCoffinBlock;
import com.teldavo.cultivation.block.QingqiuBannerBlock;
import com.teldavo.cultivation.block.SectCoreBlock;
import com.teldavo.cultivation.block.SectStructureCoreBlock;
import com.teldavo.cultivation.block.SectTaskBoardBlock;
import com.teldavo.cultivation.block.SpellTableBlock;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.block.TalismanTableBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.block.formation.StorageCoreBlock;
import com.teldavo.cultivation.block.mining.SectMiningMarkerBlock;
import com.teldavo.cultivation.block.mining.SectSmelterBlock;
import com.teldavo.cultivation.block.refining.RefiningCoreBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.cultivation.qi.formation.CoreTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.maidspell.MaidSpellFlameBlock;
import com.teldavo.cultivation.trading.TradingStallBlock;
import com.teldavo.cultivation.training.TrainingDummyBlock;
import com.teldavo.cultivation.transport.TransportPortalBlock;
import java.util.Locale;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's blocks. Ores, stone and wood are plain vanilla blocks; blocks with behaviour use
 * their own classes. Their items are in {@link ModItems}.
 */
public final class ModBlocks {
    /**
     * Names registered here are combined with the mod id as namespace and must be unique. Calling
     * get on any entry below fails until the registry event has filled it, so code that runs
     * during static setup must not call get.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, TeldavoCultivationMod.MODID);

    // Ores: stone and deepslate variants.
    public static final RegistryObject<Block> CINNABAR_ORE = BLOCKS.register("cinnabar_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * Every ore, stone or deepslate, uses the same bare properties call with nothing chained.
     * Nothing here separates a deepslate ore from its stone twin, or one metal from another,
     * beyond the registry name.
     */
    public static final RegistryObject<Block> DEEPSLATE_CINNABAR_ORE = BLOCKS.register("deepslate_cinnabar_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> COLD_IRON_ORE = BLOCKS.register("cold_iron_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> DEEPSLATE_COLD_IRON_ORE = BLOCKS.register("deepslate_cold_iron_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> RED_COPPER_ORE = BLOCKS.register("red_copper_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> DEEPSLATE_RED_COPPER_ORE = BLOCKS.register("deepslate_red_copper_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> REFINED_GOLD_ORE = BLOCKS.register("refined_gold_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> DEEPSLATE_REFINED_GOLD_ORE = BLOCKS.register("deepslate_refined_gold_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> REFINED_IRON_ORE = BLOCKS.register("refined_iron_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> DEEPSLATE_REFINED_IRON_ORE = BLOCKS.register("deepslate_refined_iron_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> XUAN_IRON_ORE = BLOCKS.register("xuan_iron_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> DEEPSLATE_XUAN_IRON_ORE = BLOCKS.register("deepslate_xuan_iron_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * Spirit stone ores come in four grades, low, mid, high and supreme, each with a deepslate
     * twin. That makes eight blocks, with no immortal grade as the flags and cores have.
     */
    public static final RegistryObject<Block> LOW_SPIRIT_STONE_ORE = BLOCKS.register("low_spirit_stone_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> DEEPSLATE_LOW_SPIRIT_STONE_ORE = BLOCKS.register("deepslate_low_spirit_stone_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> MID_SPIRIT_STONE_ORE = BLOCKS.register("mid_spirit_stone_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> DEEPSLATE_MID_SPIRIT_STONE_ORE = BLOCKS.register("deepslate_mid_spirit_stone_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> HIGH_SPIRIT_STONE_ORE = BLOCKS.register("high_spirit_stone_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> DEEPSLATE_HIGH_SPIRIT_STONE_ORE = BLOCKS.register("deepslate_high_spirit_stone_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> SUPREME_SPIRIT_STONE_ORE = BLOCKS.register("supreme_spirit_stone_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> DEEPSLATE_SUPREME_SPIRIT_STONE_ORE = BLOCKS.register("deepslate_supreme_spirit_stone_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));

    // Taotie jade: the seam and the shale around it.
    public static final RegistryObject<Block> TAOTIE_JADE_SEAM = BLOCKS.register("taotie_jade_seam", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * The seam and the shale are plain blocks with identical properties. Only their names tell
     * them apart.
     */
    public static final RegistryObject<Block> TAOTIE_JADE_SHALE = BLOCKS.register("taotie_jade_shale", () -> new Block(BlockBehaviour.Properties.m_284310_()));

    // Peach and thunderstruck wood.
    public static final RegistryObject<Block> PEACH_LOG = BLOCKS.register("peach_log", ModBlocks::burningLog);
    /**
     * The method reference runs burningLog once per supplier call. Peach and blood peach logs are
     * therefore two separate block instances that share the same fire behaviour, as each registry
     * entry needs its own instance.
     */
    public static final RegistryObject<Block> BLOOD_PEACH_LOG = BLOCKS.register("blood_peach_log", ModBlocks::burningLog);
    /**
     * Thunderstruck logs are plain rotated pillars with no fire overrides. They keep Forge's
     * default fire values instead of the 5 and 5 given to peach logs.
     */
    public static final RegistryObject<Block> THUNDERSTRUCK_LOG = BLOCKS.register("thunderstruck_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> THUNDERSTRUCK_PEACH_LOG = BLOCKS.register("thunderstruck_peach_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    /** The peach sapling: it grows into the peach tree its grower names. */
    public static final RegistryObject<Block> PEACH_SAPLING = BLOCKS.register("peach_sapling", () -> new net.minecraft.world.level.block.SaplingBlock(new com.teldavo.cultivation.worldgen.PeachTreeGrower(), BlockBehaviour.Properties.m_284310_().m_60977_()) {
        // Burns as vanilla's small plants do.
        @Override
        public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            // Returned for every state, position and face; the parameters are ignored. The
            // sapling's 100 is higher than the leaves' 60, so it catches fire more readily than
            // the peach leaves.
            return 100;
        }

        @Override
        public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            // Spread speed for the sapling, again the same for every face.
            return 60;
        }
    });
    /**
     * The leaves use the same override pattern as the sapling, with lower values.
     */
    public static final RegistryObject<Block> PEACH_LEAVES = BLOCKS.register("peach_leaves", () -> new LeavesBlock(BlockBehaviour.Properties.m_284310_()) {
        // Burns as vanilla's leaves do.
        @Override
        public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            // 60 for the leaves against 100 for the sapling, so the leaves burn less eagerly.
            return 60;
        }

        @Override
        public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            // The leaves spread fire at half the sapling's rate: 30 against 60.
            return 30;
        }
    });

    /**
     * The herb block's behaviour lives in HerbBlock; it is built from the same base properties as
     * everything else here.
     */
    public static final RegistryObject<Block> HERB = BLOCKS.register("herb", () -> new HerbBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> TRIBULATION_STONE_DEPOSIT =
            BLOCKS.register("tribulation_stone_deposit", () -> new TribulationStoneDepositBlock(BlockBehaviour.Properties.m_284310_()));

    // Furnace, table and station blocks.
    public static final RegistryObject<Block> ALCHEMY_CORE = BLOCKS.register("alchemy_core", () -> new AlchemyCoreBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * The refining core follows the same pattern as the alchemy core. It is a plain properties
     * call into its own block class.
     */
    public static final RegistryObject<Block> REFINING_CORE = BLOCKS.register("refining_core", () -> new RefiningCoreBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> SPELL_TABLE = BLOCKS.register("spell_table", () -> new SpellTableBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> TALISMAN_TABLE = BLOCKS.register("talisman_table", () -> new TalismanTableBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> TRADING_STALL = BLOCKS.register("trading_stall", () -> new TradingStallBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> FORTUNE_ASTROLABE = BLOCKS.register("fortune_astrolabe", () -> new FortuneAstrolabeBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> CUSHION = BLOCKS.register("cushion", () -> new CushionBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> TRAINING_DUMMY = BLOCKS.register("training_dummy", () -> new TrainingDummyBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> TRANSPORT_PORTAL = BLOCKS.register("transport_portal", () -> new TransportPortalBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * Typed to the banner subclass rather than Block, so callers get a QingqiuBannerBlock from get
     * without a cast.
     */
    public static final RegistryObject<QingqiuBannerBlock> QINGQIU_BANNER = BLOCKS.register("qingqiu_banner", () -> new QingqiuBannerBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> JIANGSHI_COFFIN = BLOCKS.register("jiangshi_coffin", () -> new JiangshiCoffinBlock(BlockBehaviour.Properties.m_284310_()));

    // Sect blocks.
    public static final RegistryObject<Block> SECT_CORE = BLOCKS.register("sect_core", () -> new SectCoreBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> SECT_MINING_MARKER = BLOCKS.register("sect_mining_marker", () -> new SectMiningMarkerBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * The sect structure core and the sect core are separate classes and separate registry names.
     */
    public static final RegistryObject<Block> SECT_STRUCTURE_CORE = BLOCKS.register("sect_structure_core", () -> new SectStructureCoreBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> SECT_TASK_BOARD = BLOCKS.register("sect_task_board", () -> new SectTaskBoardBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> SECT_SMELTER = BLOCKS.register("sect_smelter", () -> new SectSmelterBlock(BlockBehaviour.Properties.m_284310_()));

    // Formation blocks: barriers, the rune, the storage core, core plates and flags of every tier.
    public static final RegistryObject<Block> PERSONAL_SPIRIT_SHIELD_BARRIER =
            BLOCKS.register("personal_spirit_shield_barrier", () -> new PersonalSpiritShieldBarrierBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> SECT_PROTECTION_BARRIER =
            BLOCKS.register("sect_protection_barrier", () -> new SectProtectionBarrierBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * FormationRuneBlock is named in full because it is not imported. It registers like any other
     * entry.
     */
    public static final RegistryObject<Block> FORMATION_RUNE = BLOCKS.register("formation_rune", () -> new com.teldavo.cultivation.block.formation.FormationRuneBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> STORAGE_CORE = BLOCKS.register("storage_core", () -> new StorageCoreBlock(BlockBehaviour.Properties.m_284310_()));

    /**
     * One core plate per CoreTier, LOW through IMMORTAL. The tier goes into the constructor, so
     * each plate is the same class set up differently.
     */
    public static final RegistryObject<Block> LOW_FORMATION_CORE_PLATE = BLOCKS.register("low_formation_core_plate", () -> new FormationCorePlateBlock(BlockBehaviour.Properties.m_284310_(), CoreTier.LOW));
    public static final RegistryObject<Block> MID_FORMATION_CORE_PLATE = BLOCKS.register("mid_formation_core_plate", () -> new FormationCorePlateBlock(BlockBehaviour.Properties.m_284310_(), CoreTier.MID));
    public static final RegistryObject<Block> HIGH_FORMATION_CORE_PLATE = BLOCKS.register("high_formation_core_plate", () -> new FormationCorePlateBlock(BlockBehaviour.Properties.m_284310_(), CoreTier.HIGH));
    public static final RegistryObject<Block> SUPREME_FORMATION_CORE_PLATE = BLOCKS.register("supreme_formation_core_plate", () -> new FormationCorePlateBlock(BlockBehaviour.Properties.m_284310_(), CoreTier.SUPREME));
    public static final RegistryObject<Block> IMMORTAL_FORMATION_CORE_PLATE = BLOCKS.register("immortal_formation_core_plate", () -> new FormationCorePlateBlock(BlockBehaviour.Properties.m_284310_(), CoreTier.IMMORTAL));
    /**
     * Each flag call registers straight away during static initialisation, so these fields rely on
     * BLOCKS being initialised above them. Ten formation kinds times five tiers gives fifty flags.
     * Adding a tier or kind to either enum adds no flag until a line is written here.
     */
    public static final RegistryObject<Block> LOW_SECT_PROTECTION_FLAG = flag(FormationType.SECT_PROTECTION, ItemTier.LOW);
    public static final RegistryObject<Block> MID_SECT_PROTECTION_FLAG = flag(FormationType.SECT_PROTECTION, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_SECT_PROTECTION_FLAG = flag(FormationType.SECT_PROTECTION, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_SECT_PROTECTION_FLAG = flag(FormationType.SECT_PROTECTION, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_SECT_PROTECTION_FLAG = flag(FormationType.SECT_PROTECTION, ItemTier.IMMORTAL);
    /**
     * The registry name comes from the helper. For example, STORAGE with MID gives
     * mid_storage_flag.
     */
    public static final RegistryObject<Block> LOW_STORAGE_FLAG = flag(FormationType.STORAGE, ItemTier.LOW);
    public static final RegistryObject<Block> MID_STORAGE_FLAG = flag(FormationType.STORAGE, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_STORAGE_FLAG = flag(FormationType.STORAGE, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_STORAGE_FLAG = flag(FormationType.STORAGE, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_STORAGE_FLAG = flag(FormationType.STORAGE, ItemTier.IMMORTAL);
    public static final RegistryObject<Block> LOW_LIFT_FLAG = flag(FormationType.LIFT, ItemTier.LOW);
    public static final RegistryObject<Block> MID_LIFT_FLAG = flag(FormationType.LIFT, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_LIFT_FLAG = flag(FormationType.LIFT, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_LIFT_FLAG = flag(FormationType.LIFT, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_LIFT_FLAG = flag(FormationType.LIFT, ItemTier.IMMORTAL);
    public static final RegistryObject<Block> LOW_TELEPORT_FLAG = flag(FormationType.TELEPORT, ItemTier.LOW);
    public static final RegistryObject<Block> MID_TELEPORT_FLAG = flag(FormationType.TELEPORT, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_TELEPORT_FLAG = flag(FormationType.TELEPORT, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_TELEPORT_FLAG = flag(FormationType.TELEPORT, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_TELEPORT_FLAG = flag(FormationType.TELEPORT, ItemTier.IMMORTAL);
    public static final RegistryObject<Block> LOW_MAZE_FLAG = flag(FormationType.MAZE, ItemTier.LOW);
    public static final RegistryObject<Block> MID_MAZE_FLAG = flag(FormationType.MAZE, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_MAZE_FLAG = flag(FormationType.MAZE, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_MAZE_FLAG = flag(FormationType.MAZE, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_MAZE_FLAG = flag(FormationType.MAZE, ItemTier.IMMORTAL);
    public static final RegistryObject<Block> LOW_CRAFTING_FLAG = flag(FormationType.CRAFTING, ItemTier.LOW);
    public static final RegistryObject<Block> MID_CRAFTING_FLAG = flag(FormationType.CRAFTING, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_CRAFTING_FLAG = flag(FormationType.CRAFTING, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_CRAFTING_FLAG = flag(FormationType.CRAFTING, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_CRAFTING_FLAG = flag(FormationType.CRAFTING, ItemTier.IMMORTAL);
    /**
     * FARM_HARVEST lowercases to farm_harvest, giving names such as low_farm_harvest_flag.
     */
    public static final RegistryObject<Block> LOW_FARM_HARVEST_FLAG = flag(FormationType.FARM_HARVEST, ItemTier.LOW);
    public static final RegistryObject<Block> MID_FARM_HARVEST_FLAG = flag(FormationType.FARM_HARVEST, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_FARM_HARVEST_FLAG = flag(FormationType.FARM_HARVEST, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_FARM_HARVEST_FLAG = flag(FormationType.FARM_HARVEST, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_FARM_HARVEST_FLAG = flag(FormationType.FARM_HARVEST, ItemTier.IMMORTAL);
    public static final RegistryObject<Block> LOW_FLIGHT_BAN_FLAG = flag(FormationType.FLIGHT_BAN, ItemTier.LOW);
    public static final RegistryObject<Block> MID_FLIGHT_BAN_FLAG = flag(FormationType.FLIGHT_BAN, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_FLIGHT_BAN_FLAG = flag(FormationType.FLIGHT_BAN, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_FLIGHT_BAN_FLAG = flag(FormationType.FLIGHT_BAN, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_FLIGHT_BAN_FLAG = flag(FormationType.FLIGHT_BAN, ItemTier.IMMORTAL);
    public static final RegistryObject<Block> LOW_REJUVENATION_FLAG = flag(FormationType.REJUVENATION, ItemTier.LOW);
    public static final RegistryObject<Block> MID_REJUVENATION_FLAG = flag(FormationType.REJUVENATION, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_REJUVENATION_FLAG = flag(FormationType.REJUVENATION, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_REJUVENATION_FLAG = flag(FormationType.REJUVENATION, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_REJUVENATION_FLAG = flag(FormationType.REJUVENATION, ItemTier.IMMORTAL);
    /**
     * The last formation kind, WITHER_GROWTH. Its names run from low_wither_growth_flag to
     * immortal_wither_growth_flag.
     */
    public static final RegistryObject<Block> LOW_WITHER_GROWTH_FLAG = flag(FormationType.WITHER_GROWTH, ItemTier.LOW);
    public static final RegistryObject<Block> MID_WITHER_GROWTH_FLAG = flag(FormationType.WITHER_GROWTH, ItemTier.MID);
    public static final RegistryObject<Block> HIGH_WITHER_GROWTH_FLAG = flag(FormationType.WITHER_GROWTH, ItemTier.HIGH);
    public static final RegistryObject<Block> SUPREME_WITHER_GROWTH_FLAG = flag(FormationType.WITHER_GROWTH, ItemTier.SUPREME);
    public static final RegistryObject<Block> IMMORTAL_WITHER_GROWTH_FLAG = flag(FormationType.WITHER_GROWTH, ItemTier.IMMORTAL);
    // Qi gathering flags: no formation type of their own; they stand as plain blocks.
    public static final RegistryObject<Block> LOW_QI_GATHERING_FLAG = BLOCKS.register("low_qi_gathering_flag", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> MID_QI_GATHERING_FLAG = BLOCKS.register("mid_qi_gathering_flag", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> HIGH_QI_GATHERING_FLAG = BLOCKS.register("high_qi_gathering_flag", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> SUPREME_QI_GATHERING_FLAG = BLOCKS.register("supreme_qi_gathering_flag", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> IMMORTAL_QI_GATHERING_FLAG = BLOCKS.register("immortal_qi_gathering_flag", () -> new Block(BlockBehaviour.Properties.m_284310_()));

    // Spirit veins: a core of each tier and the spring.
    public static final RegistryObject<Block> LOW_SPIRIT_VEIN_CORE = BLOCKS.register("low_spirit_vein_core", () -> new SpiritVeinCoreBlock(BlockBehaviour.Properties.m_284310_(), SpiritVeinCoreTier.LOW));
    public static final RegistryObject<Block> MID_SPIRIT_VEIN_CORE = BLOCKS.register("mid_spirit_vein_core", () -> new SpiritVeinCoreBlock(BlockBehaviour.Properties.m_284310_(), SpiritVeinCoreTier.MID));
    public static final RegistryObject<Block> HIGH_SPIRIT_VEIN_CORE = BLOCKS.register("high_spirit_vein_core", () -> new SpiritVeinCoreBlock(BlockBehaviour.Properties.m_284310_(), SpiritVeinCoreTier.HIGH));
    public static final RegistryObject<Block> SUPREME_SPIRIT_VEIN_CORE = BLOCKS.register("supreme_spirit_vein_core", () -> new SpiritVeinCoreBlock(BlockBehaviour.Properties.m_284310_(), SpiritVeinCoreTier.SUPREME));
    public static final RegistryObject<Block> IMMORTAL_SPIRIT_VEIN_CORE = BLOCKS.register("immortal_spirit_vein_core", () -> new SpiritVeinCoreBlock(BlockBehaviour.Properties.m_284310_(), SpiritVeinCoreTier.IMMORTAL));
    /**
     * The spring is a plain block with no vein tier of its own.
     */
    public static final RegistryObject<Block> SPIRIT_VEIN_SPRING = BLOCKS.register("spirit_vein_spring", () -> new Block(BlockBehaviour.Properties.m_284310_()));

    // Spirit fields: growth multiplier by tier, as SpiritFieldBlock names them.
    public static final RegistryObject<Block> LOW_SPIRIT_FIELD = BLOCKS.register("low_spirit_field", () -> new SpiritFieldBlock(BlockBehaviour.Properties.m_284310_(), ItemTier.LOW, SpiritFieldBlock.LOW_GROWTH_MULTIPLIER));
    public static final RegistryObject<Block> MID_SPIRIT_FIELD = BLOCKS.register("mid_spirit_field", () -> new SpiritFieldBlock(BlockBehaviour.Properties.m_284310_(), ItemTier.MID, SpiritFieldBlock.MID_GROWTH_MULTIPLIER));
    public static final RegistryObject<Block> HIGH_SPIRIT_FIELD = BLOCKS.register("high_spirit_field", () -> new SpiritFieldBlock(BlockBehaviour.Properties.m_284310_(), ItemTier.HIGH, SpiritFieldBlock.HIGH_GROWTH_MULTIPLIER));
    public static final RegistryObject<Block> SUPREME_SPIRIT_FIELD = BLOCKS.register("supreme_spirit_field", () -> new SpiritFieldBlock(BlockBehaviour.Properties.m_284310_(), ItemTier.SUPREME, SpiritFieldBlock.SUPREME_GROWTH_MULTIPLIER));
    public static final RegistryObject<Block> IMMORTAL_SPIRIT_FIELD = BLOCKS.register("immortal_spirit_field", () -> new SpiritFieldBlock(BlockBehaviour.Properties.m_284310_(), ItemTier.IMMORTAL, SpiritFieldBlock.IMMORTAL_GROWTH_MULTIPLIER));

    // Crops: the herb and the spirit plants; each plant drops its item and its seeds from ModItems.
    public static final RegistryObject<Block> HERB_CROP = BLOCKS.register("herb_crop", () -> new HerbCropBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * The lambdas read the ModItems fields only when they are called. A bound method reference
     * such as ModItems.X::get would read the field, and start ModItems' initialisation, while
     * ModBlocks itself is still initialising. The plant id gives the registry name, here
     * spirit_gathering_flower.
     */
    public static final RegistryObject<Block> SPIRIT_GATHERING_FLOWER = plant(SpiritPlantType.SPIRIT_GATHERING_FLOWER, () -> ModItems.SPIRIT_GATHERING_FLOWER.get(), () -> ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get());
    public static final RegistryObject<Block> CLEAR_HEART_ORCHID = plant(SpiritPlantType.CLEAR_HEART_ORCHID, () -> ModItems.CLEAR_HEART_ORCHID.get(), () -> ModItems.CLEAR_HEART_ORCHID_SEEDS.get());
    public static final RegistryObject<Block> FLAME_PEPPER = plant(SpiritPlantType.FLAME_PEPPER, () -> ModItems.FLAME_PEPPER.get(), () -> ModItems.FLAME_PEPPER_SEEDS.get());
    public static final RegistryObject<Block> SPRING_RETURN_HERB = plant(SpiritPlantType.SPRING_RETURN_HERB, () -> ModItems.SPRING_RETURN_HERB.get(), () -> ModItems.SPRING_RETURN_HERB_SEEDS.get());
    public static final RegistryObject<Block> WIND_FEATHER_GRASS = plant(SpiritPlantType.WIND_FEATHER_GRASS, () -> ModItems.WIND_FEATHER_GRASS.get(), () -> ModItems.WIND_FEATHER_GRASS_SEEDS.get());
    /**
     * Same pattern: the crop, its harvested item and its seeds all share the plant's name.
     */
    public static final RegistryObject<Block> EARTH_MARROW_GINSENG = plant(SpiritPlantType.EARTH_MARROW_GINSENG, () -> ModItems.EARTH_MARROW_GINSENG.get(), () -> ModItems.EARTH_MARROW_GINSENG_SEEDS.get());
    public static final RegistryObject<Block> BLOOD_GANODERMA = plant(SpiritPlantType.BLOOD_GANODERMA, () -> ModItems.BLOOD_GANODERMA.get(), () -> ModItems.BLOOD_GANODERMA_SEEDS.get());
    public static final RegistryObject<Block> GOLDEN_CHRYSANTHEMUM = plant(SpiritPlantType.GOLDEN_CHRYSANTHEMUM, () -> ModItems.GOLDEN_CHRYSANTHEMUM.get(), () -> ModItems.GOLDEN_CHRYSANTHEMUM_SEEDS.get());
    public static final RegistryObject<Block> YOUTH_BLOOM = plant(SpiritPlantType.YOUTH_BLOOM, () -> ModItems.YOUTH_BLOOM.get(), () -> ModItems.YOUTH_BLOOM_SEEDS.get());
    public static final RegistryObject<Block> YINYANG_FLOWER = plant(SpiritPlantType.YINYANG_FLOWER, () -> ModItems.YINYANG_FLOWER.get(), () -> ModItems.YINYANG_FLOWER_SEEDS.get());
    public static final RegistryObject<Block> SNOW_SOUL_LOTUS = plant(SpiritPlantType.SNOW_SOUL_LOTUS, () -> ModItems.SNOW_SOUL_LOTUS.get(), () -> ModItems.SNOW_SOUL_LOTUS_SEEDS.get());
    /**
     * The last of the twelve spirit plant crops declared here.
     */
    public static final RegistryObject<Block> NETHERWORLD_BLOOM = plant(SpiritPlantType.NETHERWORLD_BLOOM, () -> ModItems.NETHERWORLD_BLOOM.get(), () -> ModItems.NETHERWORLD_BLOOM_SEEDS.get());
    /**
     * Registered directly rather than through plant, so it has no SpiritPlantType and no item or
     * seed suppliers.
     */
    public static final RegistryObject<Block> CULTIVATION_FRUIT = BLOCKS.register("cultivation_fruit", () -> new CultivationFruitBlock(BlockBehaviour.Properties.m_284310_()));

    // Remains and other placed blocks.
    public static final RegistryObject<Block> BONE_BLOCK = BLOCKS.register("bone_block", () -> new BoneBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * Same BoneBlock class and properties as BONE_BLOCK; only the registry name differs here.
     */
    public static final RegistryObject<Block> IMMORTAL_BONE_BLOCK = BLOCKS.register("immortal_bone_block", () -> new BoneBlock(BlockBehaviour.Properties.m_284310_()));
    /** Bone remains: a bone block backed by the bone remains' block entity (drawn cut out). */
    public static final RegistryObject<Block> BONE_REMAINS = BLOCKS.register("bone_remains", () -> new BoneRemainsBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * The maid spell flame is registered like the other class-backed blocks, with the base
     * properties.
     */
    public static final RegistryObject<Block> MAID_SPELL_FLAME = BLOCKS.register("maid_spell_flame", () -> new MaidSpellFlameBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * An anonymous subclass, so this gate has no named class to look up. Its only change is the
     * use handler below.
     */
    public static final RegistryObject<Block> DEMON_TOWER_GATE = BLOCKS.register("demon_tower_gate", () -> new Block(BlockBehaviour.Properties.m_284310_()) {
        // The gate opens the tower dialog of the one who uses it.
        @Override
        public net.minecraft.world.InteractionResult m_6227_(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
            // The pattern match fails on the client, where the player is not a ServerPlayer, and
            // on null. So the tower dialog is opened only on the server, for the player who used
            // the gate.
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) com.teldavo.cultivation.cultivation.tower.TowerRuntime.open(serverPlayer, pos);
            // The result is chosen from the level's flag, so the interaction reports a result on
            // both sides even though only the server opens anything.
            return net.minecraft.world.InteractionResult.m_19078_(level.f_46443_);
        }
    });


    /**
     * Holds only static entries and helpers, so it is never instantiated.
     */
    private ModBlocks() {
    }

    public static void register(IEventBus modBus) {
        // Hooks the deferred register to the mod event bus. Without this call none of the
        // suppliers above ever run and every get fails. It should be called once, during mod
        // construction.
        BLOCKS.register(modBus);
    }

    /** A peach log: it burns as vanilla's logs do (Forge fire values 5 and 5). */
    private static Block burningLog() {
        // Each call returns a new anonymous instance, which is what a registry supplier must
        // produce.
        return new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()) {
            @Override
            public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
                // The same value for every state, position and face. Peach logs burn far less
                // eagerly than the sapling's 100.
                return 5;
            }

            @Override
            public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
                // Spread speed matches flammability at 5.
                return 5;
            }
        };
    }

    /** A formation flag of the given kind and tier, registered as tier_kind_flag. */
    private static RegistryObject<Block> flag(FormationType type, ItemTier tier) {
        // Locale.ROOT keeps lowercasing independent of the system locale, so names stay stable.
        // For example, HIGH with TELEPORT gives high_teleport_flag.
        return BLOCKS.register(tier.name().toLowerCase(Locale.ROOT) + "_" + type.name().toLowerCase(Locale.ROOT) + "_flag",
                () -> new Flag(BlockBehaviour.Properties.m_284310_(), type, tier));
    }

    /** A spirit plant crop registered under its plant id; it glows with qi when mature. */
    private static RegistryObject<Block> plant(SpiritPlantType type, Supplier<Item> plant, Supplier<Item> seeds) {
        // The registry name is the plant id lowercased. The particle, like the items, is passed as
        // a lambda, so ModParticles is read only when the crop calls it.
        return BLOCKS.register(type.name().toLowerCase(Locale.ROOT),
                () -> new SpiritPlantCropBlock(BlockBehaviour.Properties.m_284310_(), type, plant, seeds, () -> ModParticles.QI_ABSORB.get()));
    }

    /** The flag block of one formation kind and tier. */
    static final class Flag extends FormationFlagBlock {
        /**
         * Fixed at construction. Each of the fifty flag blocks carries one kind and one tier.
         */
        private final FormationType type;
        private final ItemTier tier;

        Flag(BlockBehaviour.Properties properties, FormationType type, ItemTier tier) {
            // The properties go to FormationFlagBlock before the kind and tier are stored.
            super(properties);
            this.type = type;
            this.tier = tier;
        }

        @Override
        public FormationType formationType() {
            // Returns the kind given to flag, for example FormationType.MAZE for the maze flags.
            return type;
        }

        @Override
        public ItemTier flagTier() {
            // Returns the tier given to flag, from LOW to IMMORTAL.
            return tier;
        }
    }
}
