// Stand-in for Minecraft's Biomes: keys of the vanilla biomes the mod names (each keyed by its field name).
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
    // Added for the wave-2 game tests (keyed by field name).
    public static final ResourceKey<Biome> f_48174_ = key("f_48174_");
    public static final ResourceKey<Biome> f_48202_ = key("f_48202_");
    public static final ResourceKey<Biome> f_48208_ = key("f_48208_");
    public static final ResourceKey<Biome> f_48205_ = key("f_48205_");
    public static final ResourceKey<Biome> f_48203_ = key("f_48203_");
    public static final ResourceKey<Biome> f_48209_ = key("f_48209_");
}
