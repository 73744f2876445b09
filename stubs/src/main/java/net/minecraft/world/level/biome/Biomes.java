// Stand-in for Minecraft's Biomes: keys of the vanilla biomes the mod names (keyed by the vanilla id its callers name, else by field name).
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", name));
    }

    /** the biome older dongtian chunks still carry (rewritten to the dongtian biome on load) */
    public static final ResourceKey<Biome> f_48173_ = key("f_48173_");
    // Added for the wave-2 game tests.
    public static final ResourceKey<Biome> f_48174_ = key("ocean");
    public static final ResourceKey<Biome> f_48202_ = key("plains");
    public static final ResourceKey<Biome> f_48208_ = key("river");
    public static final ResourceKey<Biome> f_48205_ = key("forest");
    public static final ResourceKey<Biome> f_48203_ = key("f_48203_");
    public static final ResourceKey<Biome> f_48209_ = key("nether_wastes");
}
