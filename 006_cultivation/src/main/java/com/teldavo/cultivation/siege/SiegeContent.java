/*
 * Registers every siege block and item, the shared support block, the machine and support
 * block-entity types, the seat and shot entities, and the menu, all in a static initializer. init
 * is empty; calling it loads the class, which queues these registrations. Suppliers run later,
 * when the deferred registers fire, which is why the machine type can gather every block from
 * BLOCKS.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.RegistryObject;

public final class SiegeContent {
    /**
     * Insertion order is kept, keyed by block id, so types and items follow kind and tier order.
     */
    public static final Map<String, RegistryObject<Block>> BLOCKS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<Item>> ITEMS = new LinkedHashMap<>();
    public static final RegistryObject<Block> PART;
    public static final RegistryObject<BlockEntityType<SiegeBlockEntity>> MACHINE;
    public static final RegistryObject<BlockEntityType<SiegeSupportEntity>> SUPPORT;
    public static final RegistryObject<EntityType<SiegeSeatEntity>> SEAT;
    public static final RegistryObject<EntityType<SiegeShotEntity>> SHOT;
    public static final RegistryObject<MenuType<SiegeMenu>> MENU;

    static {
        // 灵力机关有五个等级，手动机关只有一个
        for (SiegeKind kind : SiegeKind.values()) for (int tier = 0; tier < (kind.spirit ? 5 : 1); tier++) {
            // The loop variable is copied into a final local so the supplier lambda can capture
            // it.
            int finalTier = tier; String id = kind.blockId(tier);
            RegistryObject<Block> block = ModBlocks.BLOCKS.register(id, () -> new SiegeBlock(kind, finalTier,
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_60913_(4F, 12F).m_60955_().m_60988_()));
            // The item supplier calls block.get() only when items register, after the block
            // exists.
            BLOCKS.put(id, block); ITEMS.put(id, ModItems.ITEMS.register(id, () -> new SiegeBlockItem(block.get())));
        }
        PART = ModBlocks.BLOCKS.register("siege_support", () -> new SiegeSupportBlock(
                BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_60913_(4F, 12F).m_60955_().m_60988_()));
        // One block-entity type covers every machine block; the stream reads BLOCKS when the
        // supplier runs.
        MACHINE = ModBlockEntities.BLOCK_ENTITIES.register("siege_machine", () -> BlockEntityType.Builder.m_155273_(SiegeBlockEntity::new, BLOCKS.values().stream().map(RegistryObject::get).toArray(Block[]::new)).m_58966_(null));
        // Support parts share a single block with their own block-entity type.
        SUPPORT = ModBlockEntities.BLOCK_ENTITIES.register("siege_support", () -> BlockEntityType.Builder.m_155273_(SiegeSupportEntity::new, new Block[]{PART.get()}).m_58966_(null));
        // The seat entity has a 0.1 hitbox, tracking range 12 and update interval 1.
        SEAT = ModEntities.ENTITIES.register("siege_operator", () -> EntityType.Builder.m_20704_(SiegeSeatEntity::new, MobCategory.MISC).m_20699_(0.1F, 0.1F).m_20702_(12).m_20717_(1).m_20712_("siege_operator"));
        // The shot entity has a 0.3 hitbox and tracking range 32.
        SHOT = ModEntities.ENTITIES.register("siege_shot", () -> EntityType.Builder.m_20704_(SiegeShotEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(32).m_20717_(1).m_20712_("siege_shot"));
        // The menu factory builds client menus from the buffer that interact writes.
        MENU = ModMenuTypes.MENUS.register("siege_machine", () -> IForgeMenuType.create(SiegeMenu::new));
    }
    public static void init() {}
    private SiegeContent() {}
}
