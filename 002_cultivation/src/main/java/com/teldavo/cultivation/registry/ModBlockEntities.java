/*
 * Declares the mod's block entity types through one deferred register. Each RegistryObject wraps a
 * supplier that pairs a block entity constructor with the array of blocks that carry it. The
 * suppliers do not run at class load; they run once register has attached the deferred register to
 * the mod event bus and the registry event fires. Each supplier calls get() on ModBlocks entries,
 * so those blocks must be registered by that point. Code elsewhere reads the types through these
 * fields after registration.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.block.SpellTableBlockEntity;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationRuneBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Formation core plates and spirit vein cores each list five tiered blocks under one type, so all
 * tiers share one block entity class and one saved ID. Adding a tier means adding its block to
 * that array, not declaring a new field.
 */
public final class ModBlockEntities {

    /**
     * Every type is registered under "teldavo_cultivation", and the string passed to each register
     * call becomes the path of its ID. For example, "alchemy_core" yields
     * teldavo_cultivation:alchemy_core. Saved worlds store block entities by this ID, so renaming
     * a path leaves existing data without a matching type.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_cultivation");

    // ---- 合成 ----
    public static final RegistryObject<BlockEntityType<AlchemyCoreBlockEntity>> ALCHEMY_CORE =
            BLOCK_ENTITIES.register("alchemy_core", () -> BlockEntityType.Builder
                    .m_155273_(AlchemyCoreBlockEntity::new, new Block[]{ModBlocks.ALCHEMY_CORE.get()}).m_58966_(null));

    // ---- 精炼系统 ----
    public static final RegistryObject<BlockEntityType<RefiningCoreBlockEntity>> REFINING_CORE =
            BLOCK_ENTITIES.register("refining_core", () -> BlockEntityType.Builder
                    .m_155273_(RefiningCoreBlockEntity::new, new Block[]{ModBlocks.REFINING_CORE.get()}).m_58966_(null));

    // ---- 阵法系统 ----
    // 阵法核心板：各境界的核心板共用一个 BE 类型
    public static final RegistryObject<BlockEntityType<FormationCorePlateBlockEntity>> FORMATION_CORE_PLATE =
            BLOCK_ENTITIES.register("formation_core_plate", () -> BlockEntityType.Builder
                    .m_155273_(FormationCorePlateBlockEntity::new, new Block[]{
                            ModBlocks.LOW_FORMATION_CORE_PLATE.get(),
                            ModBlocks.MID_FORMATION_CORE_PLATE.get(),
                            ModBlocks.HIGH_FORMATION_CORE_PLATE.get(),
                            ModBlocks.SUPREME_FORMATION_CORE_PLATE.get(),
                            ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()}).m_58966_(null));
    // 存储核心
    public static final RegistryObject<BlockEntityType<StorageCoreBlockEntity>> STORAGE_CORE =
            BLOCK_ENTITIES.register("storage_core", () -> BlockEntityType.Builder
                    .m_155273_(StorageCoreBlockEntity::new, new Block[]{ModBlocks.STORAGE_CORE.get()}).m_58966_(null));
    // 灵脉核心：各境界的灵脉核心共用一个 BE 类型
    public static final RegistryObject<BlockEntityType<SpiritVeinCoreBlockEntity>> SPIRIT_VEIN_CORE =
            BLOCK_ENTITIES.register("spirit_vein_core", () -> BlockEntityType.Builder
                    .m_155273_(SpiritVeinCoreBlockEntity::new, new Block[]{
                            ModBlocks.LOW_SPIRIT_VEIN_CORE.get(),
                            ModBlocks.MID_SPIRIT_VEIN_CORE.get(),
                            ModBlocks.HIGH_SPIRIT_VEIN_CORE.get(),
                            ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get(),
                            ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()}).m_58966_(null));
    // 阵法符文
    public static final RegistryObject<BlockEntityType<FormationRuneBlockEntity>> FORMATION_RUNE =
            BLOCK_ENTITIES.register("formation_rune", () -> BlockEntityType.Builder
                    .m_155273_(FormationRuneBlockEntity::new, new Block[]{ModBlocks.FORMATION_RUNE.get()}).m_58966_(null));

    // ---- 遗骨系统 ----
    public static final RegistryObject<BlockEntityType<BoneRemainsBlockEntity>> BONE_REMAINS =
            BLOCK_ENTITIES.register("bone_remains", () -> BlockEntityType.Builder
                    .m_155273_(BoneRemainsBlockEntity::new, new Block[]{ModBlocks.BONE_BLOCK.get()}).m_58966_(null));

    // ---- 道纹工坊 ----
    public static final RegistryObject<BlockEntityType<TalismanTableBlockEntity>> TALISMAN_TABLE =
            BLOCK_ENTITIES.register("talisman_table", () -> BlockEntityType.Builder
                    .m_155273_(TalismanTableBlockEntity::new, new Block[]{ModBlocks.TALISMAN_TABLE.get()}).m_58966_(null));

    // ---- 术法论道台 ----
    public static final RegistryObject<BlockEntityType<SpellTableBlockEntity>> SPELL_TABLE =
            BLOCK_ENTITIES.register("spell_table", () -> BlockEntityType.Builder
                    .m_155273_(SpellTableBlockEntity::new, new Block[]{ModBlocks.SPELL_TABLE.get()}).m_58966_(null));

    // ---- 灵果 ----
    public static final RegistryObject<BlockEntityType<CultivationFruitBlockEntity>> CULTIVATION_FRUIT =
            BLOCK_ENTITIES.register("cultivation_fruit", () -> BlockEntityType.Builder
                    .m_155273_(CultivationFruitBlockEntity::new, new Block[]{ModBlocks.CULTIVATION_FRUIT.get()}).m_58966_(null));

    /**
     * Holds only static registrations; it is never instantiated.
     */
    private ModBlockEntities() {}

    /**
     * Call this once with the mod event bus during mod construction, before registry events fire.
     * A call made after those events does not register the types, and later get() calls on the
     * fields then fail.
     */
    public static void register(final IEventBus bus) {
        // Attaching the register to the bus is what later runs every supplier declared above.
        BLOCK_ENTITIES.register(bus);
    }
}
