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

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        ForgeRegistry.of(Registries.f_256747_).register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
