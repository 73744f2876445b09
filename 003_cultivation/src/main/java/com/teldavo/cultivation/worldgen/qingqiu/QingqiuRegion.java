/*
 * Defines the three Qingqiu biome keys, a string test that sorts biome paths into highland or not,
 * and the surface rule tree for those three biomes. The same keys are used by the biome condition
 * inside surfaceRules, so the rule tree covers exactly the biomes declared here. isHighland works
 * on bare paths rather than keys, so a namespaced string such as "minecraft:grove" fails its
 * exact-match checks.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.SurfaceRules;

public final class QingqiuRegion {
    public static final ResourceKey<Biome> GROVE = key("qingqiu");
    public static final ResourceKey<Biome> HIGHLANDS = key("qingqiu_highlands");
    public static final ResourceKey<Biome> WATERS = key("qingqiu_waters");

    private QingqiuRegion() {}

    /**
     * Mixes substring and exact matching: any path containing "peaks", "windswept" or "plateau"
     * counts, but "grove" and "snowy_slopes" must match whole, so a path like "snowy_slopes_edge"
     * returns false. A null path throws.
     */
    static boolean isHighland(String biomePath) {
        return biomePath.contains("peaks") || biomePath.contains("windswept") || biomePath.equals("grove")
                || biomePath.equals("snowy_slopes") || biomePath.contains("plateau");
    }

    private static ResourceKey<Biome> key(String path) {
        // All three keys share the teldavo_cultivation namespace, so they are told apart only by
        // path.
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("teldavo_cultivation", path));
    }

    /**
     * Surface for the Qingqiu biomes: on the floor, stone under water, grass at the
     * surface otherwise, gravel as fallback; dirt beneath the floor.
     */
    static SurfaceRules.RuleSource surfaceRules() {
        SurfaceRules.RuleSource grass = SurfaceRules.m_189390_(Blocks.f_50440_.m_49966_());
        SurfaceRules.RuleSource dirt = SurfaceRules.m_189390_(Blocks.f_50493_.m_49966_());
        SurfaceRules.RuleSource stone = SurfaceRules.m_189390_(Blocks.f_50069_.m_49966_());
        // The outer condition limits the whole tree to the three keys, so a new Qingqiu biome
        // needs its key added to this array. Each inner sequence is tried top to bottom. That is
        // why the unconditioned gravel state sits last as the floor fallback, and why the dirt
        // rule only covers positions the floor branch does not handle.
        return SurfaceRules.m_189394_(
                SurfaceRules.m_189416_(new ResourceKey[]{GROVE, HIGHLANDS, WATERS}),
                SurfaceRules.m_189394_(
                        SurfaceRules.m_189425_(),
                        SurfaceRules.m_198272_(
                                SurfaceRules.m_189394_(
                                        SurfaceRules.f_189375_,
                                        SurfaceRules.m_198272_(
                                                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), stone),
                                                SurfaceRules.m_189394_(SurfaceRules.m_189382_(-1, 0), grass),
                                                SurfaceRules.m_189390_(Blocks.f_49994_.m_49966_())
                                        )
                                ),
                                SurfaceRules.m_189394_(SurfaceRules.f_189376_, dirt)
                        )
                )
        );
    }
}
