/*
 * Before the server builds its levels, this replaces the overworld's chunk generator with one that
 * uses a QingqiuBiomeSource wrapping the original multi-noise source, and noise settings that add
 * Qingqiu surface rules. It acts only when the overworld uses a plain NoiseBasedChunkGenerator
 * with a specific multi-noise preset and one of three specific noise settings; any other
 * configuration is left untouched. The swap copies the level-stem registry and rebuilds the
 * server's dimensions registry layer, keeping every other entry as it was.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import java.util.ArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuWorldgen {
    private QingqiuWorldgen() { }

    /**
     * The registry access is frozen, so the stem cannot be edited in place; a copied stem registry
     * and a rebuilt layer are installed instead.
     */
    @SubscribeEvent
    public static void beforeLevels(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        RegistryAccess.Frozen access = server.m_206579_();
        Registry<LevelStem> stems = access.m_175515_(Registries.f_256862_);
        LevelStem overworld = stems.m_6246_(LevelStem.f_63971_);
        // The class must match exactly: a subclass would lose its own behaviour once replaced by a
        // plain NoiseBasedChunkGenerator.
        if (overworld == null || !(overworld.f_63976_() instanceof NoiseBasedChunkGenerator original)
                || original.getClass() != NoiseBasedChunkGenerator.class
                || !(original.m_62218_() instanceof MultiNoiseBiomeSource source)
                || !source.m_274493_(MultiNoiseBiomeSourceParameterLists.f_273878_)) return;
        var settings = original.m_224341_();
        // Any noise settings other than the three tested here leave the world unchanged.
        if (!settings.m_203565_(NoiseGeneratorSettings.f_64432_)
                && !settings.m_203565_(NoiseGeneratorSettings.f_188869_)
                && !settings.m_203565_(NoiseGeneratorSettings.f_64433_)) return;
        var biomes = access.m_175515_(Registries.f_256952_);
        // The wrapped source receives the original source, a value from the server's world data
        // and the three Qingqiu biome holders.
        var qingqiu = new QingqiuBiomeSource(source, server.m_129910_().m_246337_().m_245499_(),
                biomes.m_246971_(QingqiuRegion.GROVE), biomes.m_246971_(QingqiuRegion.HIGHLANDS),
                biomes.m_246971_(QingqiuRegion.WATERS));
        var replacement = new NoiseBasedChunkGenerator(qingqiu, Holder.m_205709_(withSurface(settings.m_203334_())));
        // Every stem is copied with its id and two per-entry values from the old registry; only
        // the overworld gets a new LevelStem, keeping its dimension type.
        var updated = new MappedRegistry<>(Registries.f_256862_, stems.m_203658_());
        for (var entry : stems.m_6579_()) updated.m_203704_(stems.m_7447_(entry.getValue()), entry.getKey(),
                entry.getKey().equals(LevelStem.f_63971_) ? new LevelStem(overworld.f_63975_(), replacement) : entry.getValue(), stems.m_6228_(entry.getValue()));
        var dimensionRegistries = new ArrayList<Registry<?>>();
        // The new layer holds every registry of the old dimensions layer except the level stems,
        // plus the copied stem registry.
        server.m_247573_().m_245283_(RegistryLayer.DIMENSIONS).m_206193_()
                .filter(registry -> !registry.f_206233_().equals(Registries.f_256862_))
                .forEach(registry -> dimensionRegistries.add(registry.f_206234_()));
        dimensionRegistries.add(updated.m_203521_());
        var dimensions = new RegistryAccess.ImmutableRegistryAccess(dimensionRegistries).m_203557_();
        // The composite access is rebuilt with the DIMENSIONS layer replaced and the RELOADABLE
        // layer passed along.
        server.f_244176_ = server.m_247573_().m_247705_(RegistryLayer.DIMENSIONS,
                dimensions, server.m_247573_().m_245283_(RegistryLayer.RELOADABLE));
    }

    /**
     * Rebuilds the settings from the original's values, changing only the surface rule, now
     * Qingqiu's rules combined with the original, Qingqiu's listed first.
     */
    private static NoiseGeneratorSettings withSurface(NoiseGeneratorSettings settings) {
        return new NoiseGeneratorSettings(settings.f_64439_(), settings.f_64440_(),
                settings.f_64441_(), settings.f_209353_(),
                SurfaceRules.m_198272_(QingqiuRegion.surfaceRules(), settings.f_188871_()),
                settings.f_224370_(), settings.f_64444_(), settings.f_64445_(),
                settings.m_158567_(), settings.m_209369_(), settings.f_209354_());
    }
}
