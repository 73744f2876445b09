/*
 * A random-spread structure placement that decodes the usual spacing, separation and spread type
 * and rejects configs whose spacing is not larger than separation. It approves a chunk only when
 * the generator state being asked is the one held by the Mojie dimension's chunk source. That
 * check looks up the running server on every call, so with no server running the placement picks
 * no chunk. Its placement type is the registered MOJIE_SPREAD entry, which links this codec to the
 * registry.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModDimensions;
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

public final class MojieSpreadPlacement extends RandomSpreadStructurePlacement {
    /**
     * Both numbers are limited to 0..4096, and the spread type defaults to LINEAR when absent. The
     * shared placement fields are decoded first, and validate runs on the finished object.
     */
    public static final Codec<MojieSpreadPlacement> CODEC = ExtraCodecs.m_285994_(
            RecordCodecBuilder.<MojieSpreadPlacement>mapCodec(i -> m_227041_(i).and(i.group(
                    Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::m_205003_),
                    Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::m_205004_),
                    RandomSpreadType.f_205014_.optionalFieldOf("spread_type", RandomSpreadType.LINEAR)
                            .forGetter(RandomSpreadStructurePlacement::m_205005_)
            )).apply(i, MojieSpreadPlacement::new)
            ),
            MojieSpreadPlacement::validate
    ).codec();

    public MojieSpreadPlacement(Vec3i offset, StructurePlacement.FrequencyReductionMethod method, float frequency,
                                int salt, Optional<StructurePlacement.ExclusionZone> exclusion, int spacing,
                                int separation, RandomSpreadType type) {
        super(offset, method, frequency, salt, exclusion, spacing, separation, type);
    }

    private static DataResult<MojieSpreadPlacement> validate(MojieSpreadPlacement p) {
        // Equal values fail too: spacing 8 with separation 8 is rejected, while spacing 9 with
        // separation 8 passes.
        return p.m_205003_() <= p.m_205004_()
                ? DataResult.error(() -> "Spacing has to be larger than separation") : DataResult.success(p);
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int x, int z) {
        // The base random-spread test runs first, so the server lookup only happens for chunks
        // that already pass it.
        return super.m_214090_(state, x, z) && mojieState(state);
    }

    public static boolean mojieState(ChunkGeneratorStructureState state) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        ServerLevel level = server.m_129880_(ModDimensions.MOJIE);
        // Compares by identity with the generator state held by the Mojie level's chunk source, so
        // this same placement evaluated for any other level's generator yields false.
        return level != null && level.m_7726_().m_214994_() == state.m_255046_();
    }

    @Override
    public StructurePlacementType<?> m_203443_() { return ModStructures.MOJIE_SPREAD.get(); }
}
