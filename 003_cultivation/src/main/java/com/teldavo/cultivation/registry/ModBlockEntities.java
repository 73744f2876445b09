/*
 * Declares the mod's block entity types and ties each one to the blocks that may carry it, all
 * through one deferred register under the teldavo_cultivation namespace. Each field is a
 * RegistryObject whose supplier runs only when the register fires on the mod event bus. The
 * ModBlocks entries each supplier reads must therefore already be registered by then. Other code
 * keeps these fields and calls get() after registration has finished. register must run during mod
 * setup, or none of these types will exist.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.block.QingqiuBannerBlockEntity;
import com.teldavo.cultivation.block.SpellTableBlockEntity;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationRuneBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;
import com.teldavo.cultivation.transport.TransportPortalBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    /**
     * Every entry below gets the id teldavo_cultivation:<name>, for example
     * teldavo_cultivation:trading_stall. Names must be unique, because DeferredRegister rejects a
     * second entry with the same name.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES=DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES,"teldavo_cultivation");
    /**
     * Each supplier passes the block entity constructor and its valid blocks to the builder, and
     * the resulting type is bound only to the blocks listed. The banner block is cast to Block for
     * this call.
     */
    public static final RegistryObject<BlockEntityType<QingqiuBannerBlockEntity>> QINGQIU_BANNER=BLOCK_ENTITIES.register("qingqiu_banner",()->BlockEntityType.Builder.m_155273_(QingqiuBannerBlockEntity::new,(Block)ModBlocks.QINGQIU_BANNER.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TradingStallBlockEntity>> TRADING_STALL=BLOCK_ENTITIES.register("trading_stall",()->BlockEntityType.Builder.m_155273_(TradingStallBlockEntity::new,ModBlocks.TRADING_STALL.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<AlchemyCoreBlockEntity>> ALCHEMY_CORE=BLOCK_ENTITIES.register("alchemy_core",()->BlockEntityType.Builder.m_155273_(AlchemyCoreBlockEntity::new,ModBlocks.ALCHEMY_CORE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<RefiningCoreBlockEntity>> REFINING_CORE=BLOCK_ENTITIES.register("refining_core",()->BlockEntityType.Builder.m_155273_(RefiningCoreBlockEntity::new,ModBlocks.REFINING_CORE.get()).m_58966_(null));
    /**
     * The low, mid, high, supreme and immortal core plate blocks all share one type, so the tier
     * is not part of the type itself. A new tier block must be added to this list before it can
     * hold this block entity.
     */
    public static final RegistryObject<BlockEntityType<FormationCorePlateBlockEntity>> FORMATION_CORE_PLATE=BLOCK_ENTITIES.register("formation_core_plate",()->BlockEntityType.Builder.m_155273_(FormationCorePlateBlockEntity::new,ModBlocks.LOW_FORMATION_CORE_PLATE.get(),ModBlocks.MID_FORMATION_CORE_PLATE.get(),ModBlocks.HIGH_FORMATION_CORE_PLATE.get(),ModBlocks.SUPREME_FORMATION_CORE_PLATE.get(),ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TransportPortalBlockEntity>> TRANSPORT_PORTAL=BLOCK_ENTITIES.register("transport_portal",()->BlockEntityType.Builder.m_155273_(TransportPortalBlockEntity::new,ModBlocks.TRANSPORT_PORTAL.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<StorageCoreBlockEntity>> STORAGE_CORE=BLOCK_ENTITIES.register("storage_core",()->BlockEntityType.Builder.m_155273_(StorageCoreBlockEntity::new,ModBlocks.STORAGE_CORE.get()).m_58966_(null));
    /**
     * Same arrangement for the five spirit vein core tiers, which all share one
     * SpiritVeinCoreBlockEntity type.
     */
    public static final RegistryObject<BlockEntityType<SpiritVeinCoreBlockEntity>> SPIRIT_VEIN_CORE=BLOCK_ENTITIES.register("spirit_vein_core",()->BlockEntityType.Builder.m_155273_(SpiritVeinCoreBlockEntity::new,ModBlocks.LOW_SPIRIT_VEIN_CORE.get(),ModBlocks.MID_SPIRIT_VEIN_CORE.get(),ModBlocks.HIGH_SPIRIT_VEIN_CORE.get(),ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get(),ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<FormationRuneBlockEntity>> FORMATION_RUNE=BLOCK_ENTITIES.register("formation_rune",()->BlockEntityType.Builder.m_155273_(FormationRuneBlockEntity::new,ModBlocks.FORMATION_RUNE.get()).m_58966_(null));
    /**
     * Both the ordinary and the immortal bone block carry BoneRemainsBlockEntity.
     */
    public static final RegistryObject<BlockEntityType<BoneRemainsBlockEntity>> BONE_REMAINS=BLOCK_ENTITIES.register("bone_remains",()->BlockEntityType.Builder.m_155273_(BoneRemainsBlockEntity::new,ModBlocks.BONE_BLOCK.get(),ModBlocks.IMMORTAL_BONE_BLOCK.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TalismanTableBlockEntity>> TALISMAN_TABLE=BLOCK_ENTITIES.register("talisman_table",()->BlockEntityType.Builder.m_155273_(TalismanTableBlockEntity::new,ModBlocks.TALISMAN_TABLE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<SpellTableBlockEntity>> SPELL_TABLE=BLOCK_ENTITIES.register("spell_table",()->BlockEntityType.Builder.m_155273_(SpellTableBlockEntity::new,ModBlocks.SPELL_TABLE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<CultivationFruitBlockEntity>> CULTIVATION_FRUIT=BLOCK_ENTITIES.register("cultivation_fruit",()->BlockEntityType.Builder.m_155273_(CultivationFruitBlockEntity::new,ModBlocks.CULTIVATION_FRUIT.get()).m_58966_(null));
    /**
     * From here on, entries name their classes by full path instead of by import; registration
     * works exactly as it does above.
     */
    public static final RegistryObject<BlockEntityType<com.teldavo.cultivation.block.JiangshiCoffinBlockEntity>> JIANGSHI_COFFIN=BLOCK_ENTITIES.register("jiangshi_coffin",()->BlockEntityType.Builder.m_155273_(com.teldavo.cultivation.block.JiangshiCoffinBlockEntity::new,ModBlocks.JIANGSHI_COFFIN.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity>> SECT_MINING_MARKER=BLOCK_ENTITIES.register("sect_mining_marker",()->BlockEntityType.Builder.m_155273_(com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity::new,ModBlocks.SECT_MINING_MARKER.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<com.teldavo.cultivation.block.mining.SectSmelterBlockEntity>> SECT_SMELTER=BLOCK_ENTITIES.register("sect_smelter",()->BlockEntityType.Builder.m_155273_(com.teldavo.cultivation.block.mining.SectSmelterBlockEntity::new,ModBlocks.SECT_SMELTER.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<com.teldavo.cultivation.block.SectStructureCoreBlockEntity>> SECT_STRUCTURE_CORE=BLOCK_ENTITIES.register("sect_structure_core",()->BlockEntityType.Builder.m_155273_(com.teldavo.cultivation.block.SectStructureCoreBlockEntity::new,ModBlocks.SECT_STRUCTURE_CORE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<com.teldavo.cultivation.block.SectTaskBoardBlockEntity>> SECT_TASK_BOARD=BLOCK_ENTITIES.register("sect_task_board",()->BlockEntityType.Builder.m_155273_(com.teldavo.cultivation.block.SectTaskBoardBlockEntity::new,ModBlocks.SECT_TASK_BOARD.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<com.teldavo.cultivation.training.TrainingDummyBlockEntity>> TRAINING_DUMMY=BLOCK_ENTITIES.register("training_dummy",()->BlockEntityType.Builder.m_155273_(com.teldavo.cultivation.training.TrainingDummyBlockEntity::new,ModBlocks.TRAINING_DUMMY.get()).m_58966_(null));
    /**
     * The block entity class is Pedestal, nested inside FortuneAstrolabeBlock, and it is bound to
     * the FORTUNE_ASTROLABE block.
     */
    public static final RegistryObject<BlockEntityType<com.teldavo.cultivation.block.FortuneAstrolabeBlock.Pedestal>> FORTUNE_ASTROLABE=BLOCK_ENTITIES.register("fortune_astrolabe",()->BlockEntityType.Builder.m_155273_(com.teldavo.cultivation.block.FortuneAstrolabeBlock.Pedestal::new,ModBlocks.FORTUNE_ASTROLABE.get()).m_58966_(null));
    /**
     * The private constructor leaves the class as static members only. register attaches the
     * deferred register to the given bus, which must be the mod event bus. Without that call none
     * of the suppliers above run, and calling get() on these fields fails.
     */
    private ModBlockEntities(){} public static void register(IEventBus bus){BLOCK_ENTITIES.register(bus);} }
