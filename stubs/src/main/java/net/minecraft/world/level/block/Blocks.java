// Stand-in for Minecraft's Blocks: the vanilla blocks the mod uses, registered under minecraft:<id>. Where the block
// can't be told from use, its id is its field name.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistry;

public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new AirBlock(BlockBehaviour.Properties.m_284310_()));
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", new Block(BlockBehaviour.Properties.m_284310_()));
    /** BARRIER */
    public static final Block f_50375_ = register("barrier", new Block(BlockBehaviour.Properties.m_284310_()));
    /** LAVA */
    public static final Block f_49991_ = register("lava", new Block(BlockBehaviour.Properties.m_284310_()));
    /** NETHERRACK */
    public static final Block f_50134_ = register("netherrack", new Block(BlockBehaviour.Properties.m_284310_()));
    /** SOUL_SAND */
    public static final Block f_50135_ = register("soul_sand", new Block(BlockBehaviour.Properties.m_284310_()));
    /** SOUL_SOIL */
    public static final Block f_50136_ = register("soul_soil", new Block(BlockBehaviour.Properties.m_284310_()));
    /** BONE_BLOCK */
    public static final Block f_50453_ = register("bone_block", new Block(BlockBehaviour.Properties.m_284310_()));
    /** NETHER_BRICKS */
    public static final Block f_50197_ = register("nether_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    /** NETHER_BRICK_FENCE */
    public static final Block f_50198_ = register("nether_brick_fence", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50069_ = register("f_50069_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50568_ = register("f_50568_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50354_ = register("f_50354_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152496_ = register("f_152496_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152550_ = register("f_152550_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49994_ = register("f_49994_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50440_ = register("f_50440_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50493_ = register("f_50493_", new Block(BlockBehaviour.Properties.m_284310_()));

    public static final Block f_50334_ = register("f_50334_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152544_ = register("f_152544_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50079_ = register("f_50079_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50705_ = register("f_50705_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50086_ = register("f_50086_", new StairBlock(() -> f_50705_.m_49966_(), BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50132_ = register("f_50132_", new Block(BlockBehaviour.Properties.m_284310_()));

    public static final Block f_50602_ = register("f_50602_", new Block(BlockBehaviour.Properties.m_284310_()));

    /** WATER */
    public static final Block f_49990_ = register("water", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50194_ = register("f_50194_", new StairBlock(() -> f_50069_.m_49966_(), BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152590_ = register("f_152590_", new StairBlock(() -> f_50069_.m_49966_(), BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50373_ = register("f_50373_", new StairBlock(() -> f_50069_.m_49966_(), BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50411_ = register("f_50411_", new SlabBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50483_ = register("f_50483_", new FenceBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50004_ = register("f_50004_", new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50686_ = register("f_50686_", new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50695_ = register("f_50695_", new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_271445_ = register("f_271445_", new PinkPetalsBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_271115_ = register("f_271115_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50690_ = register("f_50690_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50699_ = register("f_50699_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50693_ = register("f_50693_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50654_ = register("f_50654_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50691_ = register("f_50691_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50700_ = register("f_50700_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50692_ = register("f_50692_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50451_ = register("f_50451_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50694_ = register("f_50694_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50701_ = register("f_50701_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50222_ = register("f_50222_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50225_ = register("f_50225_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50223_ = register("f_50223_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50224_ = register("f_50224_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50681_ = register("f_50681_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50387_ = register("f_50387_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50735_ = register("f_50735_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50470_ = register("f_50470_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50745_ = register("f_50745_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152589_ = register("f_152589_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152591_ = register("f_152591_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50009_ = register("f_50009_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_271170_ = register("f_271170_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50034_ = register("f_50034_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50359_ = register("f_50359_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50129_ = register("f_50129_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50127_ = register("f_50127_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50352_ = register("f_50352_", new Block(BlockBehaviour.Properties.m_284310_()));

    private Blocks() {
    }

    /** A ground block that HerbBlock accepts as soil. */
    public static final Block f_50599_ = register("f_50599_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** A ground block that HerbBlock accepts as soil. */
    public static final Block f_50546_ = register("f_50546_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** A ground block that HerbBlock accepts as soil. */
    public static final Block f_50195_ = register("f_50195_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** A ground block that HerbBlock accepts as soil. */
    public static final Block f_152549_ = register("f_152549_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** A ground block that HerbBlock accepts as soil. */
    public static final Block f_220864_ = register("f_220864_", new Block(BlockBehaviour.Properties.m_284310_()));

    private static Block register(String id, Block block) {
        ForgeRegistry.of(Registries.f_256747_).register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
