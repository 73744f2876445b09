/*
 * Registers the realm gate blocks, items, core block entity type and menu, together with one
 * origin item per realm. NAMES, WORLDS and ORIGINS are parallel, so index i refers to the same
 * realm in all three. origin maps a stack to that index, and valid accepts any stack that is an
 * origin, a paired link stone, a valid manifestation item or a sect world origin.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.cultivation.arena.SectWorldOriginItem;
import com.teldavo.cultivation.manifestation.ManifestationContent;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.ModMenuTypes;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.RegistryObject;

public final class RealmGateContent {
    public static final RegistryObject<Block> FRAME = ModBlocks.BLOCKS.register("realm_gate_frame", () -> new RealmGateFrameBlock(
            BlockBehaviour.Properties.m_60926_(Blocks.f_152589_).m_60913_(4.0F, 30.0F)));
    /**
     * The core emits light level 10 while active and 2 otherwise.
     */
    public static final RegistryObject<Block> CORE = ModBlocks.BLOCKS.register("realm_gate_core", () -> new RealmGateBlock(true,
            BlockBehaviour.Properties.m_60926_(Blocks.f_152589_)
                    .m_60913_(4.0F, 30.0F)
                    .m_60953_(state -> state.m_61143_(RealmGateBlock.ACTIVE) ? 10 : 2)));
    public static final RegistryObject<Item> FRAME_ITEM = ModItems.ITEMS.register("realm_gate_frame",
            () -> new BlockItem(FRAME.get(), new Item.Properties()));
    public static final RegistryObject<Item> CORE_ITEM = ModItems.ITEMS.register("realm_gate_core",
            () -> new BlockItem(CORE.get(), new Item.Properties()));
    public static final RegistryObject<Item> STONE = ModItems.ITEMS.register("realm_link_stone", RealmLinkStoneItem::new);
    /**
     * Its order must match WORLDS entry for entry; for example, index 2 is "end" in both.
     */
    public static final String[] NAMES = {"overworld", "nether", "end", "difu", "mojie", "lingjie"};
    public static final List<ResourceKey<Level>> WORLDS = List.of(
            Level.f_46428_, Level.f_46429_, Level.f_46430_, ModDimensions.DIFU, ModDimensions.MOJIE, LingjieContent.WORLD);
    /**
     * Filled in the static block in NAMES order; the lingjie slot reuses an origin item registered
     * elsewhere.
     */
    public static final List<RegistryObject<Item>> ORIGINS = new ArrayList<>();
    public static final RegistryObject<BlockEntityType<RealmGateCore>> ENTITY;
    public static final RegistryObject<MenuType<RealmGateMenu>> MENU;

    static {
        for (int i = 0; i < NAMES.length; ++i) {
            if ("lingjie".equals(NAMES[i])) {
                ORIGINS.add(LingjieContent.ORIGIN);
            } else {
                // A final copy of the loop index that the anonymous item can capture.
                int world = i;
                ORIGINS.add(ModItems.ITEMS.register("world_origin_" + NAMES[i],
                        () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)) {
                            @Override
                            public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag tooltip) {
                                lines.add(RealmGateCore.text("origin_hint"));
                                // Index 4 is "mojie", so only that origin item shows the extra
                                // invasion hint.
                                if (world == 4) {
                                    lines.add(RealmGateCore.text("invasion_hint"));
                                }
                            }
                        }));
            }
        }
        ENTITY = ModBlockEntities.BLOCK_ENTITIES.register(
                "realm_gate_core", () -> BlockEntityType.Builder.m_155273_(RealmGateCore::new, CORE.get()).m_58966_(null));
        MENU = ModMenuTypes.MENUS.register(
                "realm_gate", () -> IForgeMenuType.create(RealmGateMenu::new));
    }

    /**
     * Returns an index that is also valid for NAMES and WORLDS, or -1 for any other stack; an
     * "end" origin gives 2. It calls get() on each registry object, so it needs the registries to
     * be filled first.
     */
    public static int origin(ItemStack stack) {
        for (int i = 0; i < ORIGINS.size(); ++i) {
            if (stack.m_150930_(ORIGINS.get(i).get())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean valid(ItemStack stack) {
        // Checks run in order and stop at the first match.
        return origin(stack) >= 0
                || RealmLinkStoneItem.pair(stack) != null
                || ManifestationContent.valid(stack)
                || SectWorldOriginItem.isOrigin(stack);
    }

    /**
     * The empty body still forces this class to load, which runs the static initializers and
     * queues every registration above.
     */
    public static void init() {
    }

    private RealmGateContent() {
    }
}
