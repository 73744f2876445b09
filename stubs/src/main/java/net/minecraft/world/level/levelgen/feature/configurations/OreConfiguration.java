// Stand-in for Minecraft's OreConfiguration: how an ore vein is configured (read from data by its codec).
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

public class OreConfiguration implements FeatureConfiguration {
    /** The vein's targets: which blocks it replaces, and with what. */
    public record Target(java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> target,
            net.minecraft.world.level.block.state.BlockState state) {
    }

    /** targets, in their order */
    public final java.util.List<Target> targets;
    /** size: how many blocks the vein tries */
    public final int size;

    public OreConfiguration(java.util.List<Target> targets, int size) {
        this.targets = targets;
        this.size = size;
    }

    /** CODEC */
    public static final Codec<OreConfiguration> f_67837_ = new Codec<>() {
        /**
         * Reads {"size", "targets": [{"target": {"predicate_type": "minecraft:tag_match", "tag"} or
         * {"predicate_type": "minecraft:block_match", "block"}, "state": {"Name"}}]} (the named block's default state).
         */
        @Override
        public <T> com.mojang.serialization.DataResult<OreConfiguration> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (!(input instanceof com.google.gson.JsonObject json) || !json.has("size") || !json.has("targets")) {
                return com.mojang.serialization.DataResult.error("No size or targets in " + input);
            }
            java.util.List<Target> targets = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement element : json.getAsJsonArray("targets")) {
                com.google.gson.JsonObject target = element.getAsJsonObject().getAsJsonObject("target");
                net.minecraft.world.level.block.Block block = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(
                        new net.minecraft.resources.ResourceLocation(element.getAsJsonObject().getAsJsonObject("state").get("Name").getAsString()));
                String type = target.get("predicate_type").getAsString();
                java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> rule;
                if (type.equals("minecraft:tag_match")) {
                    net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag = net.minecraft.tags.TagKey.m_203882_(
                            net.minecraft.core.registries.Registries.f_256747_, new net.minecraft.resources.ResourceLocation(target.get("tag").getAsString()));
                    rule = state -> state.m_204336_(tag);
                } else if (type.equals("minecraft:block_match")) {
                    net.minecraft.world.level.block.Block match = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(
                            new net.minecraft.resources.ResourceLocation(target.get("block").getAsString()));
                    rule = state -> state.m_60713_(match);
                } else {
                    // Any other rule test type is an error in this stub, unlike Minecraft, which
                    // reads every registered rule test type, such as random_block_match or
                    // blockstate_match.
                    return com.mojang.serialization.DataResult.error("Rule test not read: " + type);
                }
                if (block == null) {
                    return com.mojang.serialization.DataResult.error("No block in " + element);
                }
                targets.add(new Target(rule, block.m_49966_()));
            }
            // The size is taken without the 0 to 64 range check that Minecraft's codec makes, and
            // discard_chance_on_air_exposure is not read.
            return com.mojang.serialization.DataResult.success(new OreConfiguration(targets, json.get("size").getAsInt()));
        }

        @Override
        public String toString() {
            return "OreConfiguration.CODEC";
        }
    };
}
