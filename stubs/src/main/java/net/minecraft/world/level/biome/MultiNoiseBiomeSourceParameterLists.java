// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterLists: the keys of the built-in multi-noise presets.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MultiNoiseBiomeSourceParameterLists {
    private MultiNoiseBiomeSourceParameterLists() {
    }

    /** OVERWORLD */
    public static final ResourceKey<MultiNoiseBiomeSourceParameterList> f_273878_ =
            ResourceKey.m_135785_(Registries.f_273919_, new ResourceLocation("minecraft", "overworld"));
}
