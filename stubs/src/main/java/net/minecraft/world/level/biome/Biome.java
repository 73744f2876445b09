// Stand-in for Minecraft's Biome: a biome (only its identity is used here).
package net.minecraft.world.level.biome;

public class Biome {
    /** CODEC: biome holders are read by registry id; the stand-in has no biome registry to read from */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Biome>> f_47431_ = new com.mojang.serialization.Codec<>() {
        @Override
        public String toString() {
            return "Biome.CODEC";
        }
    };
}
