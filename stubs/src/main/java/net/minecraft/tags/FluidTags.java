// Stand-in for Minecraft's FluidTags: the vanilla fluid tags (water holds water).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    /** WATER */
    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(Registries.<Fluid>key("fluid"), new ResourceLocation("minecraft", "water"));

    static {
        f_13131_.bind(Fluids.f_76193_);
    }

    private FluidTags() {
    }

    /** a fluid tag the mod names by field (the stand-in binds no fluid to it) */
    public static final TagKey<Fluid> f_13132_ = TagKey.m_203882_(Registries.<Fluid>key("fluid"), new ResourceLocation("minecraft", "f_13132_"));

    /** WATER (readable name) */
    public static final TagKey<Fluid> WATER = f_13131_;
}
