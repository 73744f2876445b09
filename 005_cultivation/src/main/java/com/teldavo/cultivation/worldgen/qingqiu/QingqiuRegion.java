/*
 * Declares the three Qingqiu biome keys, a name test for mountainous biome paths, and the surface
 * rule tree that sets these biomes' top layers. The two game-test methods expose that tree and a
 * variant with different nesting.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.SurfaceRules;

public final class QingqiuRegion {
    /**
     * All three keys live in the teldavo_cultivation namespace; together they form the biome
     * condition in both rule trees.
     */
    public static final ResourceKey<Biome> GROVE = key("qingqiu");
    public static final ResourceKey<Biome> HIGHLANDS = key("qingqiu_highlands");
    public static final ResourceKey<Biome> WATERS = key("qingqiu_waters");

    private QingqiuRegion() {
    }

    /// Whether a biome path names mountainous terrain.
    static boolean isHighland(String biomePath) {
        // Substring tests match whole families, while grove and snowy_slopes must match exactly.
        // So cherry_grove is not highland, but windswept_forest is.
        return biomePath.contains("peaks") || biomePath.contains("windswept")
            || biomePath.equals("grove") || biomePath.equals("snowy_slopes")
            || biomePath.contains("plateau");
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("teldavo_cultivation", name));
    }

    static SurfaceRules.RuleSource surfaceRules() {
        var grass = SurfaceRules.m_189390_(Blocks.f_50440_.m_49966_());
        var dirt = SurfaceRules.m_189390_(Blocks.f_50493_.m_49966_());
        var rock = SurfaceRules.m_189390_(Blocks.f_50069_.m_49966_());
        // The biome condition sits inside each of the two outer branches, so positions outside the
        // three biomes fall through both branches with no block chosen.
        var qingqiu = SurfaceRules.m_189416_(GROVE, HIGHLANDS, WATERS);

        // The first branch's inner sequence tries rock, then grass under the (-1, 0) condition,
        // then an unconditional fallback state, so that branch always yields a block for these
        // biomes.
        return SurfaceRules.m_189394_(SurfaceRules.m_189425_(), SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.f_189375_,
                SurfaceRules.m_189394_(qingqiu, SurfaceRules.m_198272_(
                    SurfaceRules.m_189394_(SurfaceRules.m_189381_(), rock),
                    SurfaceRules.m_189394_(SurfaceRules.m_189382_(-1, 0), grass),
                    SurfaceRules.m_189390_(Blocks.f_49994_.m_49966_())
                ))),
            SurfaceRules.m_189394_(SurfaceRules.f_189376_, SurfaceRules.m_189394_(qingqiu, dirt))
        ));
    }

    /**
     * Uses the same states with the biome test outermost. Because the inner sequence ends
     * unconditionally, each position in these biomes gets the same block as surfaceRules gives.
     */
    public static SurfaceRules.RuleSource legacySurfaceRulesForGameTest() {
        var grass = SurfaceRules.m_189390_(Blocks.f_50440_.m_49966_());
        var dirt = SurfaceRules.m_189390_(Blocks.f_50493_.m_49966_());
        var rock = SurfaceRules.m_189390_(Blocks.f_50069_.m_49966_());
        return SurfaceRules.m_189394_(SurfaceRules.m_189416_(GROVE, HIGHLANDS, WATERS),
            SurfaceRules.m_189394_(SurfaceRules.m_189425_(), SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.f_189375_, SurfaceRules.m_198272_(
                    SurfaceRules.m_189394_(SurfaceRules.m_189381_(), rock),
                    SurfaceRules.m_189394_(SurfaceRules.m_189382_(-1, 0), grass),
                    SurfaceRules.m_189390_(Blocks.f_49994_.m_49966_()))),
                SurfaceRules.m_189394_(SurfaceRules.f_189376_, dirt))));
    }

    /**
     * Public entry to the package-private surfaceRules.
     */
    public static SurfaceRules.RuleSource surfaceRulesForGameTest() {
        return surfaceRules();
    }
}
