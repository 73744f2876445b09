/*
 * Declares the Mojie dimension's blocks and their items on two deferred registers, and also keeps
 * each block in an ordered map by id. Ordinary blocks go through add, which pairs each block with
 * a plain block item. Spirit plants go through plant, which adds a crop block, a plant item and a
 * seed item. register attaches both registers and the biome source codec register to a mod event
 * bus.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.item.SpiritSeedItem;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MojieContent {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_cultivation");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_cultivation");
    /**
     * Entries go in as the static fields below initialize, so the map keeps field order. BLOCKS,
     * ITEMS and this map must stay declared above those fields, or the add and plant calls would
     * find them null.
     */
    public static final Map<String, RegistryObject<Block>> ALL = new LinkedHashMap<>();

    public static final RegistryObject<Block> SHALE = add("mojie_shale", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152550_)));
    public static final RegistryObject<Block> LOAM = add("mojie_loam", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50493_)));
    public static final RegistryObject<Block> MOSS = add("mojie_moss", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152544_)));
    public static final RegistryObject<Block> LOG = add("mojie_twisted_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_49999_)));
    public static final RegistryObject<Block> LEAVES = add("mojie_scale_leaves", () -> new MojieLeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_).m_60955_().m_60960_((s, l, p) -> false).m_60971_((s, l, p) -> false)));
    public static final RegistryObject<Block> CAP = add("mojie_fungal_cap", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50181_).m_60953_(s -> 3)));
    public static final RegistryObject<Block> CRYSTAL = add("mojie_veined_crystal", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152490_).m_60978_(3F).m_60953_(s -> 11)));
    public static final RegistryObject<Block> FERN = plant("mojie_hook_fern", 0);
    public static final RegistryObject<Block> REED = plant("mojie_hollow_reed", 1);
    public static final RegistryObject<Block> BLOOM = plant("mojie_soul_bloom", 7);
    public static final RegistryObject<Block> SAPLING = add("mojie_twisted_sapling", () -> new MojieSaplingBlock(false, BlockBehaviour.Properties.m_60926_(Blocks.f_50746_)));
    public static final RegistryObject<Block> FUNGUS = add("mojie_nightmare_fungus", () -> new MojieSaplingBlock(true, BlockBehaviour.Properties.m_60926_(Blocks.f_50746_).m_60953_(s -> 1)));
    public static final RegistryObject<Block> BRICKS = add("mojie_cyan_bricks", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50222_)));
    /**
     * The stair's base state is read through a supplier, so BRICKS is only resolved when the stair
     * is built, not while the class sets up.
     */
    public static final RegistryObject<Block> BRICK_STAIRS = add("mojie_cyan_brick_stairs", () -> new StairBlock(() -> BRICKS.get().m_49966_(), BlockBehaviour.Properties.m_60926_(Blocks.f_50194_)));
    public static final RegistryObject<Block> BRICK_SLAB = add("mojie_cyan_brick_slab", () -> new SlabBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50411_)));
    public static final RegistryObject<Block> BRICK_WALL = add("mojie_cyan_brick_wall", () -> new WallBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50609_)));
    public static final RegistryObject<Block> GRASS = add("mojie_wither_grass", MojieGrassBlock::new);
    public static final RegistryObject<Block> TALL_GRASS = add("mojie_tall_wither_grass", MojieGrassBlock.Tall::new);

    private static RegistryObject<Block> add(String id, Supplier<Block> factory) {
        RegistryObject<Block> block = BLOCKS.register(id, factory);
        ALL.put(id, block);
        // The item supplier calls block.get() only when the item is created, so it receives the
        // registered block instance.
        ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    private static RegistryObject<Block> plant(String id, int glow) {
        // The upper-cased id must name a SpiritPlantType constant, e.g. mojie_hook_fern becomes
        // MOJIE_HOOK_FERN; otherwise valueOf throws while the class initializes.
        SpiritPlantType type = SpiritPlantType.valueOf(id.toUpperCase(Locale.ROOT));
        RegistryObject<Block> block = BLOCKS.register(id, () -> new MojieSpiritCrop(
            BlockBehaviour.Properties.m_60926_(Blocks.f_50092_)
                .m_60953_(s -> s.m_61143_(SpiritPlantCropBlock.AGE) == 3 ? glow : 0),
            type,
            () -> ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", id)),
            () -> ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", id + "_seeds"))));
        ALL.put(id, block);
        ITEMS.register(id, () -> new MojieSpiritPlantItem(type, block));
        ITEMS.register(id + "_seeds", () -> new SpiritSeedItem(block.get(), new Item.Properties(), id));
        return block;
    }

    public static void register(IEventBus bus) {
        // Calling this static method initializes the class, so every add and plant call has
        // already queued its entries before the registers attach.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        MojieBiomeSource.REGISTER.register(bus);
    }
}
