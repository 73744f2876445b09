/*
 * Registers the Tianji stele block, its block entity type and block item, a tray item, and one
 * jade slip item for "all" plus one for each board. Everything goes through the mod's deferred
 * registers, and the entries are added when this class initializes.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.RegistryObject;

public final class TianjiContent {
    /**
     * The stele's light level is 9 while its GLOW state property is true, and 0 otherwise.
     */
    public static final RegistryObject<Block> STELE = ModBlocks.BLOCKS.register("tianji_stele",
            () -> new TianjiSteleBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_152593_)
                    .m_60913_(4.0F, 30.0F).m_60953_(
                            s -> s.m_61143_(TianjiSteleBlock.GLOW) ? 9 : 0).m_60955_()));
    /**
     * This supplier calls STELE.get, so it must run only after the block itself has been
     * registered.
     */
    public static final RegistryObject<BlockEntityType<TianjiSteleEntity>> STELE_ENTITY =
            ModBlockEntities.BLOCK_ENTITIES.register("tianji_stele",
                    () -> BlockEntityType.Builder.m_155273_(TianjiSteleEntity::new, STELE.get())
                            .m_58966_(null));
    public static final RegistryObject<Item> STELE_ITEM = ModItems.ITEMS.register("tianji_stele",
            () -> new BlockItem(STELE.get(), new Item.Properties()));
    public static final RegistryObject<Item> TRAY = ModItems.ITEMS.register("tianji_tray",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * Keeps insertion order: "all" first, then the boards in declaration order.
     */
    public static final Map<String, RegistryObject<Item>> SLIPS = new LinkedHashMap<>();

    static {
        SLIPS.put("all", slip("all"));
        for (TianjiBoard board : TianjiBoard.values()) {
            SLIPS.put(board.id(), slip(board.id()));
        }
    }

    private static RegistryObject<Item> slip(String id) {
        // Registry names are tianji_jade_ followed by the id, so each board id must be usable in a
        // registry path and must differ from "all" and from every other id.
        return ModItems.ITEMS.register("tianji_jade_" + id, () -> new TianjiJadeItem(id));
    }

    private TianjiContent() {
    }

    public static void bootstrap() {
        // 调用时触发类初始化，从而完成上面的注册。
    }
}
