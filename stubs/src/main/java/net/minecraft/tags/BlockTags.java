// Stand-in for Minecraft's BlockTags: vanilla block tags the mod reads (their blocks are bound by the host; named by field where the tag can't be told from use).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13035_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "leaves"));
    public static final TagKey<Block> f_13106_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "logs"));

    /**
     * Unlike Minecraft's BlockTags, most ids below are the field's own name rather than a vanilla
     * tag path.
     */
    public static final TagKey<Block> f_13061_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13061_"));
    public static final TagKey<Block> f_144274_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144274_"));
    public static final TagKey<Block> f_13029_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13029_"));

    public static final TagKey<Block> f_13034_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13034_"));
    public static final TagKey<Block> f_13037_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13037_"));
    public static final TagKey<Block> f_13039_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13039_"));
    public static final TagKey<Block> f_13041_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13041_"));
    public static final TagKey<Block> f_13043_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13043_"));
    public static final TagKey<Block> f_13047_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13047_"));
    public static final TagKey<Block> f_13055_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13055_"));
    public static final TagKey<Block> f_13062_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13062_"));
    public static final TagKey<Block> f_13067_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13067_"));
    public static final TagKey<Block> f_13073_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13073_"));
    public static final TagKey<Block> f_13076_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13076_"));
    public static final TagKey<Block> f_13077_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13077_"));
    public static final TagKey<Block> f_13083_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13083_"));
    public static final TagKey<Block> f_13090_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13090_"));
    public static final TagKey<Block> f_13091_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13091_"));
    public static final TagKey<Block> f_13096_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13096_"));
    public static final TagKey<Block> f_13097_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13097_"));
    public static final TagKey<Block> f_13098_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13098_"));
    public static final TagKey<Block> f_13102_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13102_"));
    public static final TagKey<Block> f_13104_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13104_"));
    public static final TagKey<Block> f_144258_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144258_"));
    public static final TagKey<Block> f_144259_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144259_"));
    public static final TagKey<Block> f_144260_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144260_"));
    public static final TagKey<Block> f_144261_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144261_"));
    public static final TagKey<Block> f_144262_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144262_"));
    public static final TagKey<Block> f_144263_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144263_"));
    public static final TagKey<Block> f_144264_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144264_"));
    public static final TagKey<Block> f_144265_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144265_"));
    public static final TagKey<Block> f_144266_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144266_"));
    public static final TagKey<Block> f_144267_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144267_"));
    public static final TagKey<Block> f_144279_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144279_"));
    public static final TagKey<Block> f_144282_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "mineable/pickaxe"));
    public static final TagKey<Block> f_144283_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144283_"));
    public static final TagKey<Block> f_198156_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_198156_"));
    public static final TagKey<Block> f_215838_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_215838_"));
    public static final TagKey<Block> f_244544_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_244544_"));
    public static final TagKey<Block> f_278411_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_278411_"));

    public static final TagKey<Block> f_13095_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13095_"));

    private BlockTags() {
    }

    /** Forge create: the block tag with the id. */
    public static TagKey<Block> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256747_, id);
    }

    /** LEAVES (readable name) */
    public static final TagKey<Block> LEAVES = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "leaves"));

    /** LOGS (readable name) */
    public static final TagKey<Block> LOGS = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "logs"));

    /** LOGS_THAT_BURN */
    public static final TagKey<Block> f_13105_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "logs_that_burn"));

    // The host's own binding of the vanilla block tags the mod's world generation reads: dirt (the ground trees
    // grow on: dirt, grass block, coarse dirt, podzol) and leaves (oak leaves).
    static {
        // Minecraft fills tags from data packs as they load. This stub instead binds a fixed
        // handful of blocks when the class loads, so each tag holds only these blocks plus
        // whatever later bind calls add.
        f_144274_.bind(net.minecraft.world.level.block.Blocks.f_50493_);
        f_144274_.bind(net.minecraft.world.level.block.Blocks.f_50440_);
        f_144274_.bind(net.minecraft.world.level.block.Blocks.f_50546_);
        f_144274_.bind(net.minecraft.world.level.block.Blocks.f_50599_);
        // The leaves tag gets a single block here, whereas Minecraft's leaves tag lists every kind
        // of leaves.
        f_13035_.bind(net.minecraft.world.level.block.Blocks.f_50050_);
        // wooden doors (the oak door), the exits a sect's housing counts
        f_13095_.bind(net.minecraft.world.level.block.Blocks.OAK_DOOR);
        // snow (snow layer, snow block, powder snow) and ice (ice, packed, blue and frosted ice), the frost terrain the Shuangya bloodline reads
        f_144279_.bind(net.minecraft.world.level.block.Blocks.f_50125_);
        f_144279_.bind(net.minecraft.world.level.block.Blocks.f_50127_);
        f_144279_.bind(net.minecraft.world.level.block.Blocks.f_152499_);
        f_13047_.bind(net.minecraft.world.level.block.Blocks.f_50126_);
        f_13047_.bind(net.minecraft.world.level.block.Blocks.f_50354_);
        f_13047_.bind(net.minecraft.world.level.block.Blocks.f_50568_);
        f_13047_.bind(net.minecraft.world.level.block.Blocks.f_50449_);
        // base stone: the overworld's (stone, granite, diorite, andesite, tuff, deepslate) and the Nether's (netherrack), the ore hosts sect journeys read
        for (net.minecraft.world.level.block.Block stone : new net.minecraft.world.level.block.Block[] {
                net.minecraft.world.level.block.Blocks.f_50069_, net.minecraft.world.level.block.Blocks.f_50122_,
                net.minecraft.world.level.block.Blocks.f_50228_, net.minecraft.world.level.block.Blocks.f_50334_,
                net.minecraft.world.level.block.Blocks.f_152496_, net.minecraft.world.level.block.Blocks.f_152550_}) {
            f_13061_.bind(stone);
        }
        // stone ore replaceables, under the name data packs give it: stone, granite, diorite and andesite, the hosts of an ore vein
        for (net.minecraft.world.level.block.Block stone : new net.minecraft.world.level.block.Block[] {
                net.minecraft.world.level.block.Blocks.f_50069_, net.minecraft.world.level.block.Blocks.f_50122_,
                net.minecraft.world.level.block.Blocks.f_50228_, net.minecraft.world.level.block.Blocks.f_50334_}) {
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "stone_ore_replaceables")).bind(stone);
        }
        f_13062_.bind(net.minecraft.world.level.block.Blocks.f_50134_);
        // coal ores: coal ore and deepslate coal ore, the ores sect mining journeys rank and dig
        f_144262_.bind(net.minecraft.world.level.block.Blocks.f_49997_);
        f_144262_.bind(net.minecraft.world.level.block.Blocks.f_152469_);
        // logs and logs that burn: the oak, spruce and birch logs
        for (net.minecraft.world.level.block.Block log : new net.minecraft.world.level.block.Block[] {
                net.minecraft.world.level.block.Blocks.f_49999_, net.minecraft.world.level.block.Blocks.f_50000_,
                net.minecraft.world.level.block.Blocks.f_50001_}) {
            // Only these three blocks go into logs and logs_that_burn here, whereas Minecraft's
            // data-pack versions of both tags hold many more wood types.
            f_13106_.bind(log);
            f_13105_.bind(log);
        }
    }
}
