// Stand-in for Minecraft's BlockStateConfiguration: a feature configuration that names one block state.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

public class BlockStateConfiguration implements FeatureConfiguration {
    /** state: the block state the feature places. */
    public final BlockState f_67547_;

    public BlockStateConfiguration(BlockState state) {
        this.f_67547_ = state;
    }

    /** CODEC: how the configuration is read from data */
    public static final com.mojang.serialization.Codec<BlockStateConfiguration> f_67546_ = new com.mojang.serialization.Codec<>() {
        /** Reads {"state": {"Name": id}}: the named block's default state (block state properties are not read). */
        @Override
        public <T> com.mojang.serialization.DataResult<BlockStateConfiguration> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (!(input instanceof com.google.gson.JsonObject json) || !json.has("state")) {
                return com.mojang.serialization.DataResult.error("No state in " + input);
            }
            net.minecraft.world.level.block.Block block = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(
                    new net.minecraft.resources.ResourceLocation(json.getAsJsonObject("state").get("Name").getAsString()));
            return block == null ? com.mojang.serialization.DataResult.error("No block " + json)
                    : com.mojang.serialization.DataResult.success(new BlockStateConfiguration(block.m_49966_()));
        }

        @Override
        public String toString() {
            return "BlockStateConfiguration.CODEC";
        }
    };
}
