package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.HerbBlock;
import com.teldavo.cultivation.block.TribulationStoneDepositBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's blocks. Ores, stone and wood are plain vanilla blocks; blocks with behaviour use
 * their own classes. Their items are in {@link ModItems}.
 */
public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, TeldavoCultivationMod.MODID);

    // Ores: stone and deepslate variants.
    public static final RegistryObject<Block> CINNABAR_ORE = BLOCKS.register("cinnabar_ore", () -> new Block(BlockBehaviour.Properties.m_284310_()));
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
    public static final RegistryObject<Block> TAOTIE_JADE_SHALE = BLOCKS.register("taotie_jade_shale", () -> new Block(BlockBehaviour.Properties.m_284310_()));

    // Peach and thunderstruck wood.
    public static final RegistryObject<Block> PEACH_LOG = BLOCKS.register("peach_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> BLOOD_PEACH_LOG = BLOCKS.register("blood_peach_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> THUNDERSTRUCK_LOG = BLOCKS.register("thunderstruck_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> THUNDERSTRUCK_PEACH_LOG = BLOCKS.register("thunderstruck_peach_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> PEACH_LEAVES = BLOCKS.register("peach_leaves", () -> new LeavesBlock(BlockBehaviour.Properties.m_284310_()));

    public static final RegistryObject<Block> HERB = BLOCKS.register("herb", () -> new HerbBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> TRIBULATION_STONE_DEPOSIT =
            BLOCKS.register("tribulation_stone_deposit", () -> new TribulationStoneDepositBlock(BlockBehaviour.Properties.m_284310_()));

    private ModBlocks() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }
}
