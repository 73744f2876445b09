/*
 * Runs when the server is about to start: it copies each level stem into a new registry and passes
 * the overworld stem, and any stem whose location matches LingjieContent.WORLD, through adapt.
 * adapt acts only on generators whose class is exactly NoiseBasedChunkGenerator. If the generator
 * already carries a QingqiuBiomeSource, it refreshes that source. If it carries the Lingjie source
 * (Lingjie stem only) or the vanilla overworld multi-noise setup, it wraps that source in a new
 * QingqiuBiomeSource and puts the Qingqiu surface rules ahead of the terrain's own rules. The
 * rebuilt stem registry then replaces the old one inside the server's dimensions layer, and the
 * rebuilt layer stack is written back to the server.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.worldgen.beast.TaotieRegion;
import com.teldavo.cultivation.worldgen.lingjie.LingjieBiomeSource;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Installs the Qingqiu biome source on the overworld and the Lingjie
 * dimension. Before the server creates its levels, the level stem registry
 * is rebuilt with adapted chunk generators and swapped into the server's
 * dimension registry layer.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuWorldgen {
    private QingqiuWorldgen() {}

    @SubscribeEvent
    public static void beforeLevels(final ServerAboutToStartEvent event) {
        final MinecraftServer server = event.getServer();
        final RegistryAccess.Frozen access = server.m_206579_();
        // Both registries come from the server's frozen access; the biome registry supplies every
        // holder that adapt looks up.
        final Registry<LevelStem> stems = access.m_175515_(Registries.f_256862_);
        final Registry<Biome> biomes = access.m_175515_(Registries.f_256952_);

        // Copy every stem into a fresh registry, adapting only the overworld and Lingjie.
        final MappedRegistry<LevelStem> updated = new MappedRegistry<>(Registries.f_256862_, stems.m_203658_());
        for (final Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : stems.m_6579_()) {
            final LevelStem original = entry.getValue();
            // Lingjie is matched on the location value inside the key, while the overworld is
            // matched by comparing whole keys.
            final boolean lingjie = entry.getKey().m_135782_().equals(LingjieContent.WORLD.m_135782_());
            final boolean overworld = entry.getKey().equals(LevelStem.f_63971_);
            LevelStem value = original;
            if (lingjie || overworld) {
                final ChunkGenerator generator = adapt(original.f_63976_(), biomes,
                        server.m_129910_().m_246337_().m_245499_(), lingjie);
                // A new stem is built only when adapt returned a different generator instance; a
                // passed-through generator keeps the original stem object.
                if (generator != original.f_63976_()) {
                    value = new LevelStem(original.f_63975_(), generator);
                }
            }
            // The extra arguments are read from the old registry using the original stem, not the
            // replacement, because the replacement was never registered there; only the value may
            // differ from the source entry.
            updated.m_203704_(stems.m_7447_(original), entry.getKey(), value, stems.m_6228_(original));
        }

        // Rebuild the dimensions layer with the new stem registry in place of the old one.
        final ArrayList<Registry<?>> registries = new ArrayList<>();
        // Every registry of the current dimensions layer except the old level stem registry is
        // kept, and the new stem registry is appended after them. This way the layer holds exactly
        // one stem registry.
        server.m_247573_().m_245283_(RegistryLayer.DIMENSIONS).m_206193_()
                .filter(e -> !e.f_206233_().equals(Registries.f_256862_))
                .forEach(e -> registries.add(e.f_206234_()));
        registries.add(updated.m_203521_());
        final RegistryAccess.Frozen dimensions = new RegistryAccess.ImmutableRegistryAccess(registries).m_203557_();

        // The layer stack is rebuilt with the new dimensions access, and the reloadable layer is
        // carried over from the current stack. The result overwrites the server's field directly.
        server.f_244176_ = server.m_247573_().m_247705_(RegistryLayer.DIMENSIONS,
                dimensions, server.m_247573_().m_245283_(RegistryLayer.RELOADABLE));
    }

    /**
     * Wraps a plain noise chunk generator's biome source in a Qingqiu biome
     * source. Already-adapted generators are refreshed; other generators
     * pass through.
     */
    public static ChunkGenerator adapt(final ChunkGenerator generator, final Registry<Biome> biomes,
            final long seed, final boolean lingjie) {
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)) {
            return generator;
        }
        // Exact class check: a subclass is returned as is, because the result below is always a
        // plain NoiseBasedChunkGenerator and would drop the subclass.
        if (noiseGenerator.getClass() != NoiseBasedChunkGenerator.class) {
            return generator;
        }
        final Holder<NoiseGeneratorSettings> settings = noiseGenerator.m_224341_();
        // Looked up before branching because both the refresh path and the new-wrapper path need
        // the Taotie holder.
        final Holder.Reference<Biome> taotie = biomes.m_246971_(TaotieRegion.BIOME);
        final QingqiuBiomeSource biomeSource;
        final NoiseGeneratorSettings terrain;
        // Already wrapped: only the Taotie holder and the Lingjie flag are refreshed. The settings
        // value is reused without prepending the surface rules a second time.
        if (noiseGenerator.m_62218_() instanceof QingqiuBiomeSource existing) {
            biomeSource = existing.withTaotie(taotie).withAncestral(lingjie);
            terrain = settings.m_203334_();
        } else if ((!lingjie || !(noiseGenerator.m_62218_() instanceof LingjieBiomeSource))
                && (!(noiseGenerator.m_62218_() instanceof MultiNoiseBiomeSource current)
                || !current.m_274493_(MultiNoiseBiomeSourceParameterLists.f_273878_)
                || !(settings.m_203565_(NoiseGeneratorSettings.f_64432_)
                || settings.m_203565_(NoiseGeneratorSettings.f_188869_)
                || settings.m_203565_(NoiseGeneratorSettings.f_64433_)))) {
            // Anything but the Lingjie source or the vanilla overworld
            // setup keeps whatever biome source it came with.
            return generator;
        } else {
            // Reached in two cases. The first is the Lingjie stem whose source is a
            // LingjieBiomeSource. The second is a multi-noise source built from the f_273878_
            // parameter list with one of the three listed settings keys. For example, an overworld
            // stem carrying a LingjieBiomeSource fails both and returns above unchanged. The
            // original source is handed to the wrapper, and Taotie is always supplied here.
            biomeSource = new QingqiuBiomeSource(noiseGenerator.m_62218_(), seed,
                    biomes.m_246971_(QingqiuRegion.GROVE),
                    biomes.m_246971_(QingqiuRegion.HIGHLANDS),
                    biomes.m_246971_(QingqiuRegion.WATERS),
                    Optional.of(taotie), lingjie);
            terrain = withSurface(settings.m_203334_());
        }
        // The settings value itself is wrapped in a holder rather than a registry reference, so
        // the modified settings need no registry entry.
        return new NoiseBasedChunkGenerator(biomeSource, Holder.m_205709_(terrain));
    }

    /**
     * Places the Qingqiu surface rules ahead of the existing ones, which
     * stay as the fallback.
     */
    private static NoiseGeneratorSettings withSurface(final NoiseGeneratorSettings settings) {
        return withSurface(settings, QingqiuRegion.surfaceRules());
    }

    /** Test-only access to the installed rules; never registered. */
    public static NoiseGeneratorSettings withSurfaceForGameTest(
            final NoiseGeneratorSettings settings,
            final SurfaceRules.RuleSource qingqiuRule) {
        // Uses the same builder as the production path, but with the caller's rule in place of
        // QingqiuRegion.surfaceRules().
        return withSurface(settings, qingqiuRule);
    }

    private static NoiseGeneratorSettings withSurface(
            final NoiseGeneratorSettings settings,
            final SurfaceRules.RuleSource qingqiuRule) {
        // Every constructor argument except the surface rule is taken straight from the input, so
        // the result differs only in that rule. The Qingqiu rule comes first in the sequence, and
        // the input object itself is not modified.
        return new NoiseGeneratorSettings(
                settings.f_64439_(),
                settings.f_64440_(),
                settings.f_64441_(),
                settings.f_209353_(),
                SurfaceRules.m_198272_(
                        qingqiuRule,
                        settings.f_188871_()),
                settings.f_224370_(),
                settings.f_64444_(),
                settings.f_64445_(),
                settings.m_158567_(),
                settings.m_209369_(),
                settings.f_209354_());
    }
}
