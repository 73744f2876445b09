// Stand-in for Minecraft's BiomeTags: vanilla biome tags the mod reads (named by field; their biomes are bound by the host).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    /**
     * Unlike Minecraft, where each tag key carries its vanilla path, most ids here are just the
     * field name; only f_207603_ uses a real path.
     */
    public static final TagKey<Biome> f_207602_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "f_207602_"));
    public static final TagKey<Biome> f_207603_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "is_ocean"));
    public static final TagKey<Biome> f_207604_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "f_207604_"));
    public static final TagKey<Biome> f_207605_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "f_207605_"));
    public static final TagKey<Biome> f_207609_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "f_207609_"));
    public static final TagKey<Biome> f_207610_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "f_207610_"));
    public static final TagKey<Biome> f_207611_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "f_207611_"));

    private BiomeTags() {
    }
}
