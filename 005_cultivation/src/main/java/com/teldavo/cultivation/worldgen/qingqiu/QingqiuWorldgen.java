/*
 * Swaps the overworld's chunk generator before any level is created, but only when it is exactly
 * NoiseBasedChunkGenerator over a MultiNoiseBiomeSource with one specific built-in parameter list
 * and one of three built-in noise settings. In that case the vanilla biome source is wrapped in
 * QingqiuBiomeSource, and the noise settings are copied with the Qingqiu surface rule placed ahead
 * of the originals. A new level-stem registry with only the overworld entry replaced is then
 * installed in the server's dimensions registry layer. In every other case the server is left
 * untouched.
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuWorldgen {
    private QingqiuWorldgen() {
    }

    @SubscribeEvent
    public static void beforeLevels(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        RegistryAccess.Frozen access = server.m_206579_();
        Registry<LevelStem> stems = access.m_175515_(Registries.f_256862_);
        LevelStem overworld = stems.m_6246_(LevelStem.f_63971_);
        ChunkGenerator generator = overworld == null ? null : overworld.f_63976_();
        // The exact-class check leaves subclasses alone; any failed condition returns before
        // anything changes.
        if (!(generator instanceof NoiseBasedChunkGenerator original)
                || original.getClass() != NoiseBasedChunkGenerator.class
                || !(original.m_62218_() instanceof MultiNoiseBiomeSource vanilla)
                || !vanilla.m_274493_(MultiNoiseBiomeSourceParameterLists.f_273878_)) {
            return;
        }
        Holder<NoiseGeneratorSettings> settings = original.m_224341_();
        if (!settings.m_203565_(NoiseGeneratorSettings.f_64432_)
                && !settings.m_203565_(NoiseGeneratorSettings.f_188869_)
                && !settings.m_203565_(NoiseGeneratorSettings.f_64433_)) {
            return;
        }

        Registry<Biome> biomes = access.m_175515_(Registries.f_256952_);
        // The wrapper takes the vanilla source, a value read from the server's world data and the
        // three region biome holders.
        QingqiuBiomeSource qingqiu = new QingqiuBiomeSource(
                vanilla,
                server.m_129910_().m_246337_().m_245499_(),
                biomes.m_246971_(QingqiuRegion.GROVE),
                biomes.m_246971_(QingqiuRegion.HIGHLANDS),
                biomes.m_246971_(QingqiuRegion.WATERS));
        // The modified settings go into a direct holder and are not registered under any key.
        NoiseBasedChunkGenerator replacement = new NoiseBasedChunkGenerator(
                qingqiu,
                Holder.m_205709_(withSurface(settings.m_203334_())));
        MappedRegistry<LevelStem> updated = new MappedRegistry<>(
                Registries.f_256862_, stems.m_203658_());
        // Copies every stem with its id, key and lifecycle, keeping the overworld's dimension type
        // but giving it the new generator.
        for (var entry : stems.m_6579_()) {
            LevelStem value = entry.getKey().equals(LevelStem.f_63971_)
                    ? new LevelStem(overworld.f_63975_(), replacement)
                    : entry.getValue();
            updated.m_203704_(stems.m_7447_(entry.getValue()), entry.getKey(), value,
                    stems.m_6228_(entry.getValue()));
        }

        // Keeps every other registry of the dimensions layer and adds the frozen new stem registry
        // in place of the old one.
        java.util.ArrayList<Registry<?>> dimensionRegistries = new java.util.ArrayList<>();
        server.m_247573_().m_245283_(RegistryLayer.DIMENSIONS).m_206193_()
                .filter(registry -> !registry.f_206233_().equals(Registries.f_256862_))
                .forEach(registry -> dimensionRegistries.add(registry.f_206234_()));
        dimensionRegistries.add(updated.m_203521_());
        RegistryAccess.Frozen dimensions = new RegistryAccess.ImmutableRegistryAccess(dimensionRegistries).m_203557_();
        // Replaces the server's layered registry access; the reloadable layer is carried over
        // unchanged.
        server.f_244176_ = server.m_247573_().m_247705_(
                RegistryLayer.DIMENSIONS,
                dimensions,
                server.m_247573_().m_245283_(RegistryLayer.RELOADABLE));
    }

    private static NoiseGeneratorSettings withSurface(NoiseGeneratorSettings settings) {
        return withSurface(settings, QingqiuRegion.surfaceRules());
    }

    /**
     * Lets tests supply their own rule in place of QingqiuRegion.surfaceRules().
     */
    public static NoiseGeneratorSettings withSurfaceForGameTest(NoiseGeneratorSettings settings,
                                                                net.minecraft.world.level.levelgen.SurfaceRules.RuleSource qingqiuRule) {
        return withSurface(settings, qingqiuRule);
    }

    /**
     * Copies every field unchanged except the surface rule, which becomes a sequence with
     * qingqiuRule first, so wherever it applies the original rules are never reached.
     */
    private static NoiseGeneratorSettings withSurface(
            NoiseGeneratorSettings settings,
            net.minecraft.world.level.levelgen.SurfaceRules.RuleSource qingqiuRule) {
        return new NoiseGeneratorSettings(
                settings.f_64439_(),
                settings.f_64440_(),
                settings.f_64441_(),
                settings.f_209353_(),
                net.minecraft.world.level.levelgen.SurfaceRules.m_198272_(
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
