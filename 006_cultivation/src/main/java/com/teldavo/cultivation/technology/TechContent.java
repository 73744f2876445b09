/*
 * Registers every technology block together with a block item for it, one storage disk item per
 * tier, a single block entity type and a menu type. Each add call puts the block in the
 * insertion-ordered BLOCKS map and its item in ITEMS. Blocks flagged as machines also go into
 * MACHINES. The ENTITY field is declared after the static block, so it is initialised only after
 * every add has run. Its supplier then builds the valid-block list from MACHINES when the registry
 * resolves it. Calling init forces this class to load, which runs all of these registrations.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.RegistryObject;

public final class TechContent {
    public static final Map<String, RegistryObject<Block>> BLOCKS = new LinkedHashMap<>();
    public static final List<RegistryObject<Item>> ITEMS = new ArrayList<>();
    private static final List<RegistryObject<Block>> MACHINES = new ArrayList<>();
    /**
     * Tier index 0 to 4 here matches the tier numbers passed to the blocks and disk items below,
     * and the section order in TechConfig.
     */
    public static final String[] TIERS = {"low", "mid", "high", "supreme", "immortal"};

    static {
        // Every block passed true joins MACHINES and so gets the shared block entity; the
        // decorative tiangong blocks below pass false.
        add("juling_array_stone_1", () -> new TechBlock(props(), TechKind.CONDUIT, 0), true);
        add("juling_array_stone_2", () -> new TechBlock(props(), TechKind.CONDUIT, 0), true);
        add("juling_array_stone_3", () -> new TechBlock(props(), TechKind.CONDUIT, 0), true);
        add("juling_array_stone_4", () -> new TechBlock(props(), TechKind.CONDUIT, 0), true);
        add("juling_array_column_1", () -> new TechBlock(props(), TechKind.CONDUIT, 0), true);
        add("juling_array_column_2", () -> new TechBlock(props(), TechKind.CONDUIT, 0), true);
        add("juling_array_column_3", () -> new TechBlock(props(), TechKind.CONDUIT, 0), true);
        add("juling_array_column_4", () -> new TechBlock(props(), TechKind.CONDUIT, 0), true);
        add("juling_array_slab_1", () -> new TechSlabBlock(props()), true);
        add("juling_array_slab_2", () -> new TechSlabBlock(props()), true);
        add("juling_array_slab_3", () -> new TechSlabBlock(props()), true);
        add("juling_array_slab_4", () -> new TechSlabBlock(props()), true);
        add("low_qiankun_reservoir", () -> new TechReservoirBlock(props(), 0), true);
        add("mid_qiankun_reservoir", () -> new TechReservoirBlock(props(), 1), true);
        add("high_qiankun_reservoir", () -> new TechReservoirBlock(props(), 2), true);
        add("supreme_qiankun_reservoir", () -> new TechReservoirBlock(props(), 3), true);
        add("immortal_qiankun_reservoir", () -> new TechReservoirBlock(props(), 4), true);
        add("low_xuanwen_mechanism", () -> new XuanwenMechanismBlock(props(), 0), true);
        add("mid_xuanwen_mechanism", () -> new XuanwenMechanismBlock(props(), 1), true);
        add("high_xuanwen_mechanism", () -> new XuanwenMechanismBlock(props(), 2), true);
        add("supreme_xuanwen_mechanism", () -> new XuanwenMechanismBlock(props(), 3), true);
        add("immortal_xuanwen_mechanism", () -> new XuanwenMechanismBlock(props(), 4), true);
        add("taichu_machine_core", () -> new TechBlock(props(), TechKind.CORE, 0), true);
        add("naxu_array_cabinet", () -> new TechBlock(props(), TechKind.CABINET, 0), true);
        add("naxu_storage_mirror", () -> new TechMirrorBlock(props(), TechKind.STORAGE_MIRROR), true);
        add("naxu_crafting_mirror", () -> new TechMirrorBlock(props(), TechKind.CRAFTING_MIRROR), true);
        add("tiangong_hover_pillar", () -> new TechBlock(props(), TechKind.HOVER, 0), true);
        add("low_lingqi_furnace", () -> new TechMachineBlock(props(), TechKind.FURNACE, 0), true);
        add("mid_lingqi_furnace", () -> new TechMachineBlock(props(), TechKind.FURNACE, 1), true);
        add("high_lingqi_furnace", () -> new TechMachineBlock(props(), TechKind.FURNACE, 2), true);
        add("supreme_lingqi_furnace", () -> new TechMachineBlock(props(), TechKind.FURNACE, 3), true);
        add("immortal_lingqi_furnace", () -> new TechMachineBlock(props(), TechKind.FURNACE, 4), true);
        add("low_tiangong_fabricator", () -> new TechMachineBlock(props(), TechKind.FABRICATOR, 0), true);
        add("mid_tiangong_fabricator", () -> new TechMachineBlock(props(), TechKind.FABRICATOR, 1), true);
        add("high_tiangong_fabricator", () -> new TechMachineBlock(props(), TechKind.FABRICATOR, 2), true);
        add("supreme_tiangong_fabricator", () -> new TechMachineBlock(props(), TechKind.FABRICATOR, 3), true);
        add("immortal_tiangong_fabricator", () -> new TechMachineBlock(props(), TechKind.FABRICATOR, 4), true);
        add("tiangong_brick", () -> new Block(props()), false);
        // The overridden shape is the union of three boxes in sixteenths of a block: a full-width
        // base from 0 to 2, an inset core from 2 to 14 on every axis, and a full-width cap from 14
        // to 16.
        add("tiangong_pillar", () -> new Block(props()) {
            @Override
            public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
                return Shapes.m_83124_(m_49796_(0, 0, 0, 16, 2, 16),
                        m_49796_(2, 2, 2, 14, 14, 14), m_49796_(0, 14, 0, 16, 16, 16));
            }
        }, false);
        add("tiangong_slab", () -> new SlabBlock(props()), false);
        // The base-state supplier looks up tiangong_brick lazily. The brick must already be in
        // BLOCKS when it runs, otherwise get returns null and this throws.
        add("tiangong_stairs", () -> new StairBlock(() -> BLOCKS.get("tiangong_brick").get().m_49966_(), props()), false);
        add("tiangong_stone_wall", () -> new WallBlock(props()), false);

        for (int i = 0; i < 5; i++) {
            // The loop variable cannot be captured by the lambda, so its value is copied into an
            // effectively final local.
            int tier = i;
            ITEMS.add(ModItems.ITEMS.register("cangwu_jade_" + TIERS[i], () -> new StorageDiskItem(tier)));
        }
    }

    /**
     * A fresh Properties object is built on each call, copied from one vanilla block with fixed
     * strength values, so no two blocks share one builder.
     */
    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.m_60926_(Blocks.f_50222_).m_60913_(3.5F, 8.0F).m_60955_();
    }

    /**
     * The block item's supplier calls b.get only when items are resolved, which needs the block
     * itself to be registered by then. The returned handle is the same object stored in BLOCKS.
     */
    private static RegistryObject<Block> add(String id, Supplier<Block> make, boolean machine) {
        var b = ModBlocks.BLOCKS.register(id, make);
        BLOCKS.put(id, b);
        if (machine) MACHINES.add(b);
        ITEMS.add(ModItems.ITEMS.register(id, () -> new TechBlockItem(b.get(), new Item.Properties())));
        return b;
    }

    /**
     * Throws if id was never added, because the map lookup returns null.
     */
    public static Block block(String id) { return BLOCKS.get(id).get(); }

    /**
     * Every block added with machine true is valid for this one entity type. A block added after
     * this supplier runs would not be included.
     */
    public static final RegistryObject<BlockEntityType<TechBlockEntity>> ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("cultivation_technology",
            () -> BlockEntityType.Builder.m_155273_(TechBlockEntity::new, MACHINES.stream().map(RegistryObject::get).toArray(Block[]::new)).m_58966_(null));
    public static final RegistryObject<MenuType<TechMenu>> MENU = ModMenuTypes.MENUS.register("cultivation_technology",
            () -> IForgeMenuType.create(TechMenu::new));
    public static void init() {}

    private TechContent() {}
}
