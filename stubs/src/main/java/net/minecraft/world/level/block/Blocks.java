// Stand-in for Minecraft's Blocks: the vanilla blocks the mod uses, registered under minecraft:<id>. Where the block
// can't be told from use, its id is its field name.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * Builds one Block per static field and registers it in the block registry under the minecraft
 * namespace while the class initialises, so that mod code and tests can refer to vanilla blocks by
 * their field names. Every block is made from bare default properties, with at most collision
 * turned off. In the game, each block sets its own strength, sound and other properties, so this
 * stub cannot stand in for how blocks behave.
 */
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
    /**
     * This id, like most in this class, is just the field name. A lookup by the game's real id,
     * such as minecraft:stone for the block the STONE alias points to, therefore finds nothing in
     * this stub. The game registers every block under its own vanilla id.
     */
    public static final Block f_50069_ = register("f_50069_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50568_ = register("f_50568_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50354_ = register("f_50354_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152496_ = register("f_152496_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152550_ = register("f_152550_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49994_ = register("f_49994_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50440_ = register("f_50440_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50493_ = register("dirt", new Block(BlockBehaviour.Properties.m_284310_()));

    public static final Block f_50334_ = register("f_50334_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152544_ = register("f_152544_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50079_ = register("f_50079_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50705_ = register("f_50705_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50086_ = register("f_50086_", new StairBlock(() -> f_50705_.m_49966_(), BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50132_ = register("f_50132_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** DIRT_PATH */
    public static final Block f_152481_ = register("f_152481_", new Block(BlockBehaviour.Properties.m_284310_()));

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
    public static final Block f_50034_ = register("f_50034_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50359_ = register("f_50359_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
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

    /**
     * Registers through Forge's registry wrapper with whatever id is passed, which is often a
     * field name. Vanilla Blocks instead registers each block in the built-in block registry under
     * its real id.
     */
    private static Block register(String id, Block block) {
        ForgeRegistry.of(Registries.f_256747_).register(new ResourceLocation("minecraft", id), block);
        return block;
    }

    // Added for the big cycle's callers (ids are the field names where the thing can't be told from use).
    public static final Block f_152467_ = register("f_152467_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152468_ = register("f_152468_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152469_ = register("f_152469_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152475_ = register("f_152475_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152480_ = register("f_152480_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152490_ = register("f_152490_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152492_ = register("f_152492_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152493_ = register("f_152493_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152494_ = register("f_152494_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152495_ = register("f_152495_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152497_ = register("f_152497_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152499_ = register("f_152499_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152500_ = register("f_152500_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152501_ = register("f_152501_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152502_ = register("f_152502_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152503_ = register("f_152503_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152504_ = register("f_152504_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152505_ = register("f_152505_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152506_ = register("f_152506_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152510_ = register("f_152510_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152537_ = register("f_152537_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152538_ = register("f_152538_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152539_ = register("f_152539_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152540_ = register("f_152540_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152543_ = register("f_152543_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152545_ = register("f_152545_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152546_ = register("f_152546_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152548_ = register("f_152548_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152551_ = register("f_152551_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152552_ = register("f_152552_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152553_ = register("f_152553_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152554_ = register("f_152554_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152555_ = register("f_152555_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152559_ = register("f_152559_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152560_ = register("f_152560_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152561_ = register("f_152561_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152564_ = register("f_152564_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152566_ = register("f_152566_", new StairBlock(() -> f_152564_.m_49966_(), BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152568_ = register("f_152568_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152570_ = register("f_152570_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152588_ = register("f_152588_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152592_ = register("f_152592_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152593_ = register("f_152593_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152594_ = register("f_152594_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152595_ = register("f_152595_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152598_ = register("f_152598_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152599_ = register("f_152599_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220834_ = register("f_220834_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220855_ = register("f_220855_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220856_ = register("f_220856_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220857_ = register("f_220857_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220858_ = register("f_220858_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220863_ = register("f_220863_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_244299_ = register("f_244299_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_271197_ = register("f_271197_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_271348_ = register("f_271348_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_276595_ = register("f_276595_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49992_ = register("f_49992_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49993_ = register("f_49993_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49995_ = register("f_49995_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49996_ = register("f_49996_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49997_ = register("coal_ore", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49999_ = register("f_49999_", new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50000_ = register("f_50000_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50001_ = register("f_50001_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50005_ = register("f_50005_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50006_ = register("f_50006_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50010_ = register("f_50010_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50011_ = register("f_50011_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50012_ = register("f_50012_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50033_ = register("f_50033_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50035_ = register("f_50035_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50036_ = register("f_50036_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50045_ = register("f_50045_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50049_ = register("f_50049_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50050_ = register("f_50050_", new LeavesBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50051_ = register("f_50051_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50052_ = register("f_50052_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50062_ = register("f_50062_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50070_ = register("f_50070_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50072_ = register("f_50072_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50073_ = register("f_50073_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50076_ = register("f_50076_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50078_ = register("f_50078_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50081_ = register("f_50081_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50082_ = register("f_50082_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    /**
     * This is a plain Block with collision turned off, and the FIRE alias below points to it. The
     * game's fire block is a FireBlock, which spreads, burns blocks and goes out, and this stub
     * does none of that.
     */
    public static final Block f_50083_ = register("f_50083_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50084_ = register("f_50084_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50085_ = register("f_50085_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** CHEST */
    public static final Block f_50087_ = register("chest", new ChestBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50091_ = register("f_50091_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** WHEAT */
    public static final Block f_50092_ = register("wheat", new CropBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50093_ = register("f_50093_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50094_ = register("f_50094_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50108_ = register("f_50108_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50110_ = register("f_50110_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50111_ = register("f_50111_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50112_ = register("f_50112_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50114_ = register("f_50114_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50115_ = register("f_50115_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50118_ = register("f_50118_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50119_ = register("f_50119_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50120_ = register("f_50120_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50121_ = register("f_50121_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50122_ = register("f_50122_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50125_ = register("f_50125_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50126_ = register("f_50126_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50128_ = register("cactus", new CactusBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50130_ = register("f_50130_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50133_ = register("f_50133_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50139_ = register("f_50139_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50140_ = register("f_50140_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50142_ = register("f_50142_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50155_ = register("f_50155_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50157_ = register("f_50157_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50158_ = register("f_50158_", new WallSignBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50164_ = register("f_50164_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50181_ = register("f_50181_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50183_ = register("f_50183_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50184_ = register("f_50184_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50185_ = register("f_50185_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50186_ = register("f_50186_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50191_ = register("f_50191_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50196_ = register("f_50196_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50201_ = register("f_50201_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50228_ = register("f_50228_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50255_ = register("f_50255_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50256_ = register("f_50256_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50257_ = register("f_50257_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50259_ = register("f_50259_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50265_ = register("f_50265_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50274_ = register("f_50274_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50275_ = register("f_50275_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50283_ = register("f_50283_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50310_ = register("f_50310_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50324_ = register("f_50324_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50325_ = register("f_50325_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50328_ = register("f_50328_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50330_ = register("f_50330_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50332_ = register("hopper", new HopperBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50348_ = register("f_50348_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50360_ = register("f_50360_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50379_ = register("f_50379_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50386_ = register("f_50386_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50392_ = register("f_50392_", new WallBannerBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50394_ = register("f_50394_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50404_ = register("f_50404_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50409_ = register("f_50409_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50434_ = register("f_50434_", new WallBannerBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50446_ = register("f_50446_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50449_ = register("f_50449_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50450_ = register("f_50450_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50454_ = register("f_50454_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50472_ = register("f_50472_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50542_ = register("f_50542_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50567_ = register("f_50567_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50571_ = register("f_50571_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50600_ = register("f_50600_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50607_ = register("f_50607_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50609_ = register("f_50609_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50616_ = register("f_50616_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50620_ = register("f_50620_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50623_ = register("f_50623_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50624_ = register("f_50624_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50625_ = register("f_50625_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50626_ = register("f_50626_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50631_ = register("f_50631_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50633_ = register("f_50633_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50635_ = register("f_50635_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50637_ = register("f_50637_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50639_ = register("f_50639_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50641_ = register("f_50641_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50645_ = register("f_50645_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50647_ = register("f_50647_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50650_ = register("f_50650_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50652_ = register("f_50652_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50680_ = register("f_50680_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50682_ = register("f_50682_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50683_ = register("f_50683_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50684_ = register("f_50684_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50685_ = register("f_50685_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50702_ = register("f_50702_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50703_ = register("f_50703_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50706_ = register("f_50706_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50714_ = register("f_50714_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50715_ = register("f_50715_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50716_ = register("f_50716_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50717_ = register("f_50717_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50733_ = register("f_50733_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50734_ = register("f_50734_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50737_ = register("f_50737_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50746_ = register("f_50746_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));

    /** AIR (readable name). */
    public static final Block AIR = f_50016_;
    /** BEDROCK (readable name). */
    public static final Block BEDROCK = f_50752_;
    /** LAVA (readable name). */
    public static final Block LAVA = f_49991_;
    /** CHEST (readable name). */
    public static final Block CHEST = f_50087_;
    /** BARREL (readable name). */
    public static final Block BARREL = f_50618_;
    /** FIRE (readable name of the fire block the mod lights, f_50083_). */
    public static final Block FIRE = f_50083_;
    /** BASALT */
    public static final Block BASALT = register("basalt", new Block(BlockBehaviour.Properties.m_284310_()));
    /** BLACKSTONE */
    public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.m_284310_()));
    /** MAGMA_BLOCK */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.m_284310_()));
    /** OBSIDIAN */
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.m_284310_()));
    /** OAK_DOOR: a wooden door (its lower and upper halves are two states) */
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockBehaviour.Properties.m_284310_()));
    /** a small plant the secret realm scatters among the grass */
    public static final Block f_50113_ = register("f_50113_", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    /** a structure-authoring block (left out when templates are copied) */
    public static final Block f_50677_ = register("f_50677_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** a structure-authoring block (left out when templates are copied) */
    public static final Block f_50678_ = register("f_50678_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** an ore the secret realm places deep down (below y 8) */
    public static final Block f_152474_ = register("f_152474_", new Block(BlockBehaviour.Properties.m_284310_()));
    // Added for the wave-2 game tests (ids are the field names where the block can't be told from use).
    public static final Block f_50058_ = register("f_50058_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50088_ = register("f_50088_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50080_ = register("f_50080_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50336_ = register("f_50336_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50095_ = register("f_50095_", new StandingSignBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50090_ = register("f_50090_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50038_ = register("f_50038_", new TallSeagrassBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50398_ = register("f_50398_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50141_ = register("f_50141_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50074_ = register("f_50074_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50037_ = register("f_50037_", new SeagrassBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_220833_ = register("f_220833_", new Block(BlockBehaviour.Properties.m_284310_()));
    /** STONE (readable name of f_50069_) */
    public static final Block STONE = f_50069_;
    /** a bed (its two halves: BedBlock.f_49440_) */
    public static final Block f_50028_ = register("f_50028_", new BedBlock(BlockBehaviour.Properties.m_284310_()));
}
