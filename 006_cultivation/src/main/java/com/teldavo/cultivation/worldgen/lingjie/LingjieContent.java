/*
 * Registers the Lingjie dimension's blocks, items, world-gen features and creative tab through
 * Forge deferred registers, and keeps name-indexed maps of the blocks and items. Static field
 * initializers and the static block run in text order and queue every entry. The private block and
 * item helpers register each entry and record it in ALL or ALL_ITEMS. Nothing is created until
 * register(bus) attaches the registers. After that, block(String) and item(String) let other
 * classes fetch entries by short name.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.item.SpiritSeedItem;
import com.teldavo.cultivation.registry.ModDimensions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LingjieContent {
    public static final String NS = "teldavo_cultivation";
    public static final ResourceKey<Level> WORLD = ModDimensions.LINGJIE;
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, NS);
    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(ForgeRegistries.ITEMS, NS);
    public static final DeferredRegister<Feature<?>> FEATURES =
        DeferredRegister.create(ForgeRegistries.FEATURES, NS);
    /**
     * The tab registers under "teldavo_lingjie", not NS, so its id lives in a different
     * namespace from the blocks and items.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.f_279569_, "teldavo_lingjie");

    /**
     * Both maps are keyed by full registry id and must be declared above the first block(...)
     * field, because static initializers run in text order and block() writes into them; being
     * linked, they keep registration order, which is also the order the creative tab lists items
     * in.
     */
    public static final Map<String, RegistryObject<Block>> ALL = new LinkedHashMap<String, RegistryObject<Block>>();
    public static final Map<String, RegistryObject<Item>> ALL_ITEMS =
        new java.util.LinkedHashMap<String, RegistryObject<Item>>();

    /**
     * Each block(...) call also registers a plain BlockItem under the same id, so STONE through
     * JADE each add one entry to ALL and one to ALL_ITEMS.
     */
    public static final RegistryObject<Block> STONE = block(
        "lingjie_cloudstone", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_)));
    public static final RegistryObject<Block> BRICKS = block(
        "lingjie_cloudstone_bricks", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50222_)));
    public static final RegistryObject<Block> CRACKED = block(
        "lingjie_cracked_cloudstone_bricks", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50224_)));
    public static final RegistryObject<Block> MOSSY = block(
        "lingjie_mossy_cloudstone_bricks", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50223_)));
    /**
     * The stair's base state is passed as a supplier so BRICKS.get() runs only when the stair asks
     * for it, after registration has filled BRICKS; calling it while this class initializes would
     * throw.
     */
    public static final RegistryObject<Block> STAIRS = block("lingjie_cloudstone_stairs",
        () -> new StairBlock(() -> BRICKS.get().m_49966_(), BlockBehaviour.Properties.m_60926_(Blocks.f_50194_)));
    public static final RegistryObject<Block> SLAB = block(
        "lingjie_cloudstone_slab", () -> new SlabBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50411_)));
    public static final RegistryObject<Block> WALL = block(
        "lingjie_cloudstone_wall", () -> new WallBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50609_)));
    /**
     * Drops between 1 and 3 experience, both ends inclusive.
     */
    public static final RegistryObject<Block> JADE_ORE = block(
        "lingjie_jade_ore", () -> new DropExperienceBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_49996_)
            .m_60978_(3.0F), UniformInt.m_146622_(1, 3)));
    public static final RegistryObject<Block> JADE = block("lingjie_jade_block", () -> new Block(BlockBehaviour.Properties
        .m_60926_(Blocks.f_152490_).m_60953_(state -> 5)));
    /**
     * Items made through item(...) have no block; SHARD is filed under its full id, so
     * item("jade_shard") finds it.
     */
    public static final RegistryObject<Item> SHARD = item("lingjie_jade_shard", () -> new Item(new Item.Properties()));
    /**
     * This id does not start with "lingjie_", so the item(String) lookup below cannot reach it;
     * use the field.
     */
    public static final RegistryObject<Item> ORIGIN = item("world_origin_lingjie",
        () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * The arrays must stay above the static block that reads them, since a static array declared
     * after it would still be null when the loops run.
     */
    public static final String[] WOODS = {"cloud_pine", "jade_willow", "gold_ginkgo", "cinnabar_maple",
        "frost_birch", "violet_cedar"};
    public static final String[] HERBS = {"cloud_orchid", "jade_reed", "sun_ginseng", "moon_lotus", "golden_bell",
        "ember_peony", "frost_fern", "star_mallow", "glass_sedge", "cinnabar_bud"};
    public static final String[] STONES = {"glazestone", "cinnabar_stone"};
    public static final String[] CONCEPT_HERBS = {"silver_blossom", "violet_bell", "azure_fern", "golden_spike",
        "moon_pad", "tide_kelp", "jade_vine", "crystal_bloom"};
    public static final String[] CONCEPT_ROCKS = {"jade_rock", "jade_veined_rock", "mossy_rock", "reef_rock",
        "crystal_rock", "ash_rock"};

    static {
        // Six rock blocks, each with its BlockItem; crystal_rock alone gets 4 from the per-state
        // function and the rest get 0, decided once per rock by the captured loop variable.
        for (final String rock : CONCEPT_ROCKS) block("lingjie_" + rock, () -> new Block(BlockBehaviour.Properties
            .m_60926_(Blocks.f_50069_).m_60953_(s -> rock.equals("crystal_rock") ? 4 : 0)));
        block("lingjie_jade_cluster", () -> new AmethystClusterBlock(14, 2,
            BlockBehaviour.Properties.m_60926_(Blocks.f_152492_).m_60953_(s -> 5)));
        // Each stone yields six ids, e.g. glazestone gives lingjie_glazestone, _polished, _bricks,
        // _stairs, _slab and _wall; the stairs take their base state from that stone's own bricks
        // through the captured local.
        for (final String stone : STONES) {
            final String root = "lingjie_" + stone;
            block(root, () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_)));
            block(root + "_polished", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50387_)));
            final RegistryObject<Block> bricks = block(root + "_bricks",
                () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50222_)));
            block(root + "_stairs", () -> new StairBlock(() -> bricks.get().m_49966_(),
                BlockBehaviour.Properties.m_60926_(Blocks.f_50194_)));
            block(root + "_slab", () -> new SlabBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50411_)));
            block(root + "_wall", () -> new WallBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50609_)));
        }
        // Per wood: log, planks, leaves and sapling as blocks with items, plus a feature such as
        // lingjie_cloud_pine_tree; features get no map entry, so block(String) and item(String)
        // cannot find them.
        for (final String wood : WOODS) {
            final String root = "lingjie_" + wood;
            block(root + "_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_49999_)));
            block(root + "_planks", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_)));
            block(root + "_leaves", () -> new LeavesBlock(BlockBehaviour.Properties
                .m_60926_(Blocks.f_50050_).m_60955_()));
            block(root + "_sapling", () -> new LingjieSaplingBlock(wood));
            FEATURES.register(root + "_tree", () -> new LingjieTreeFeature(wood));
        }
        // Only cloud_pine has this second tree feature, built with the extra true flag.
        FEATURES.register("lingjie_cloud_pine_rooted_tree", () -> new LingjieTreeFeature("cloud_pine", true));
        // Herb crops bypass block(...) and so get no BlockItem; each instead gets a herb item
        // under the crop's own id and a seeds item, with effect indices 0 to 9 following array
        // order.
        for (int i = 0; i < HERBS.length; i++) {
            final String herb = HERBS[i];
            final String root = "lingjie_" + herb;
            final int effect = i;
            final RegistryObject<Block> crop = BLOCKS.register(root, () -> new LingjieCropBlock(herb));
            ALL.put(root, crop);
            item(root, () -> new LingjieHerbItem(crop, effect));
            // crop.get() runs inside the supplier, at item registration, which Forge performs
            // after blocks are registered.
            item(root + "_seeds", () -> new SpiritSeedItem(crop.get(), new Item.Properties(), root));
        }
        FEATURES.register("lingjie_landscape", LingjieLandscapeFeature::new);
        for (int i = 0; i < CONCEPT_HERBS.length; i++) {
            final String herb = CONCEPT_HERBS[i];
            final String root = "lingjie_" + herb;
            // Offset by 10 so these indices, 10 to 17, never collide with the 0 to 9 of the first
            // herb list.
            final int effect = i + 10;
            final RegistryObject<Block> crop = BLOCKS.register(root, () -> new LingjieHabitatCropBlock(herb));
            ALL.put(root, crop);
            item(root, () -> new LingjieHerbItem(crop, effect));
            item(root + "_seeds", () -> new SpiritSeedItem(crop.get(), new Item.Properties(), root));
        }
        FEATURES.register("lingjie_grotto", LingjieGrottoFeature::new);
        FEATURES.register("lingjie_volcano", LingjieVolcanoFeature::new);
        // The display list reads ALL_ITEMS each time the tab is filled, so every id added through
        // item(...), block items included, shows in registration order; the icon needs JADE to be
        // registered.
        TABS.register("lingjie", () -> CreativeModeTab.builder()
            .withTabsBefore(new ResourceLocation("teldavo_cultivation", "development"))
            .m_257941_(Component.m_237115_("itemGroup.teldavo_lingjie"))
            .m_257737_(() -> new ItemStack(JADE.get()))
            .m_257501_((p, out) -> ALL_ITEMS.values().forEach(i -> out.m_246326_(i.get())))
            .m_257652_());
    }

    private static RegistryObject<Item> item(final String id, final Supplier<Item> factory) {
        final RegistryObject<Item> item = ITEMS.register(id, factory);
        ALL_ITEMS.put(id, item);
        return item;
    }

    private static RegistryObject<Block> block(final String id, final Supplier<Block> factory) {
        final RegistryObject<Block> block = BLOCKS.register(id, factory);
        ALL.put(id, block);
        item(id, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    /**
     * Prepends "lingjie_" to a short name, e.g. "glazestone" becomes "lingjie_glazestone"; an
     * unknown name finds no map entry and throws a NullPointerException, and a known one still
     * throws if called before registration.
     */
    public static Block block(final String name) {
        return ALL.get("lingjie_" + name).get();
    }

    public static Item item(final String name) {
        return ALL_ITEMS.get("lingjie_" + name).get();
    }

    /**
     * Builds ids in the block and item namespace, not the tab's.
     */
    public static ResourceLocation id(final String path) {
        return new ResourceLocation(NS, path);
    }

    /**
     * Attaching these five deferred registers to the bus is what makes the suppliers above run;
     * until then every RegistryObject here is empty.
     */
    public static void register(final IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        FEATURES.register(bus);
        TABS.register(bus);
        LingjieBiomeSource.REGISTER.register(bus);
    }
    private LingjieContent() {}
}
