/*
 * Random-spread structure placement that keeps lingjie structures away from cities. It decodes
 * like vanilla random spread, with the shared placement fields plus spacing, separation and spread
 * type. A chunk is allowed only when the vanilla spread check passes, the generator state belongs
 * to the running lingjie level and the chunk grown by CLEARANCE on each side passes two tests.
 * CityGenerationPolicy must report that box untouched, and the box must meet no city's footprint
 * widened by its terrain band.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.city.CityFeature;
import com.teldavo.cultivation.city.CityGenerationPolicy;
import com.teldavo.cultivation.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraftforge.server.ServerLifecycleHooks;

/**生境结构须与城池及其地形过渡带保持128格间距。*/
public final class LingjieSpreadPlacement extends RandomSpreadStructurePlacement {
    /**
     * Block padding added to each side of a candidate chunk. It is also the search margin passed
     * to CityFeature.intersecting.
     */
    public static final int CLEARANCE = 128;
    public static final Codec<LingjieSpreadPlacement> CODEC = ExtraCodecs.m_285994_(RecordCodecBuilder.mapCodec(instance ->
            m_227041_(instance).and(instance.group(
                    Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::m_205003_),
                    Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::m_205004_),
                    RandomSpreadType.f_205014_.optionalFieldOf("spread_type", RandomSpreadType.LINEAR)
                            .forGetter(RandomSpreadStructurePlacement::m_205005_)))
            .apply(instance, LingjieSpreadPlacement::new)), LingjieSpreadPlacement::validate).codec();

    public LingjieSpreadPlacement(Vec3i locateOffset, StructurePlacement.FrequencyReductionMethod method, float frequency,
                                  int salt, Optional<StructurePlacement.ExclusionZone> exclusion, int spacing, int separation,
                                  RandomSpreadType spread) {
        super(locateOffset, method, frequency, salt, exclusion, spacing, separation, spread);
    }

    private static DataResult<LingjieSpreadPlacement> validate(LingjieSpreadPlacement value) {
        // Equal values fail too: spacing 8 with separation 8 is rejected.
        return value.m_205003_() <= value.m_205004_()
                ? DataResult.error(() -> "Spacing has to be larger than separation") : DataResult.success(value);
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // The vanilla grid check runs first, so city lookups happen only for chunks the spread
        // would already pick.
        if (!super.m_214090_(state, chunkX, chunkZ)) {
            return false;
        }
        // With no running server or no matching lingjie level, the chunk is refused.
        ServerLevel lingjie = lingjieFor(state);
        return lingjie != null && lingjieAllows(lingjie, chunkX, chunkZ);
    }

    static ServerLevel lingjieFor(ChunkGeneratorStructureState state) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        ServerLevel lingjie = server.m_129880_(LingjieContent.WORLD);
        // The lingjie level's chunk-source value must be the same object as the state's.
        return lingjie == null || lingjie.m_7726_().m_214994_() != state.m_255046_() ? null : lingjie;
    }

    public static boolean lingjieAllows(ServerLevel lingjie, int chunkX, int chunkZ) {
        // Chunk 2 spans blocks 32 to 47, so with CLEARANCE the checked box becomes -96 to 175.
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        minX -= CLEARANCE;
        minZ -= CLEARANCE;
        maxX += CLEARANCE;
        maxZ += CLEARANCE;
        if (!CityGenerationPolicy.untouched374(lingjie, minX, minZ, maxX, maxZ)) {
            return false;
        }
        return !cityReaches(lingjie, minX, minZ, maxX, maxZ);
    }

    public static boolean cityReaches(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        // Candidates are gathered with a further CLEARANCE of search margin, then each is widened
        // by its own terrainWidth.
        for (CityFeature.Site city : CityFeature.intersecting(level, minX, minZ, maxX, maxZ, CLEARANCE)) {
            int margin = city.terrainWidth();
            // The lower edge of the widened city range is inclusive and the upper edge exclusive.
            // A box ending exactly at x - margin still counts as touching, while one starting at x
            // + size + margin does not.
            if (maxX >= city.x() - margin && minX < city.x() + city.size() + margin
                    && maxZ >= city.z() - margin && minZ < city.z() + city.size() + margin) {return true;}
        }
        return false;
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        return ModStructures.LINGJIE_SPREAD.get();
    }
}
