/*
 * Registers the tower's two sealed blocks, the block items that place them and their block entity
 * types, all built from one SealedStatueBlock class that is told apart only by a boolean
 * constructor flag. Each ID is reused across the block, item and block-entity registries, which is
 * allowed because these are separate registries. register(bus) attaches all three deferred
 * registers to the mod bus.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.block.tower.SealedStatueBlock;
import com.teldavo.cultivation.block.tower.SealedStatueBlockEntity;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 镇妖塔方块/实体注册 */
public final class TowerContent {
    private static final String MOD = "teldavo_cultivation";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD);
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD);

    public static final RegistryObject<Block> STATUE = BLOCKS.register("sealed_beast_statue",
            () -> new SealedStatueBlock(false));
    public static final RegistryObject<Block> PILLAR = BLOCKS.register("binding_pillar",
            () -> new SealedStatueBlock(true));

    /**
     * STATUE.get() runs inside the supplier, when items are registered; Forge fills blocks before
     * items, so the block exists by then, whereas calling it at class load would fail.
     */
    public static final RegistryObject<Item> STATUE_ITEM = ITEMS.register("sealed_beast_statue",
            () -> new BlockItem(STATUE.get(), new Item.Properties()));
    public static final RegistryObject<Item> PILLAR_ITEM = ITEMS.register("binding_pillar",
            () -> new BlockItem(PILLAR.get(), new Item.Properties()));

    /**
     * Each builder lists only its own block as valid, so the statue and the pillar get separate
     * types even though both create SealedStatueBlockEntity, and the block's get() is likewise
     * deferred until block entity types register.
     */
    public static final RegistryObject<BlockEntityType<SealedStatueBlockEntity>> STATUE_ENTITY =
            ENTITIES.register("sealed_beast_statue",
                    () -> BlockEntityType.Builder.m_155273_(SealedStatueBlockEntity::new, STATUE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<SealedStatueBlockEntity>> PILLAR_ENTITY =
            ENTITIES.register("binding_pillar",
                    () -> BlockEntityType.Builder.m_155273_(SealedStatueBlockEntity::new, PILLAR.get()).m_58966_(null));

    private TowerContent() {}

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
    }
}
