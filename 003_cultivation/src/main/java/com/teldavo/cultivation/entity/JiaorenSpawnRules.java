package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Jiaoren spawn checks: resident chunk, tagged biome, water column, and a nearby preferred-structure probe. */
public final class JiaorenSpawnRules {
    /** Structures Jiaoren treat as preferred habitat. */
    public static final TagKey<Structure> PREFERRED_STRUCTURES = TagKey.m_203882_(
            Registries.f_256944_,
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "jiaoren_preferred_structures"));

    private JiaorenSpawnRules() {
    }

    /** Production entry checking tagged biome, depth band, two water blocks, and guarded nearby structure probe. */
    public static boolean check(EntityType<JiaorenEntity> type, LevelAccessor level,
                                MobSpawnType reason, BlockPos pos, RandomSource random) {
        return check(type, level, reason, pos, random, () -> nearPreferredStructure(level, pos));
    }

    /** Testable variant injecting the structure probe while leaving water, depth, and entropy checks intact. */
    public static boolean check(EntityType<JiaorenEntity> type, LevelAccessor level,
                                MobSpawnType reason, BlockPos pos, RandomSource random,
                                BooleanSupplier structureProbe) {
        if (random == null) {
            return false;
        }
        // The roll also gates whether the costly structure scan runs at all.
        double roll = random.m_188500_();  // drawn before any gate, so every call consumes one roll
        if (!resident(level, pos)) {
            return false;
        }
        if (!level.m_204166_(pos).m_203656_(BiomeTags.f_207603_)) {
            return false;
        }
        if (!isInWaterColumn(level, pos)) {
            return false;
        }
        // Short-circuits: the structure probe only runs when the roll could still be decided by
        // it.
        boolean nearStructure = JiaorenAquaticRules.structureProbeWorthwhile(roll)
                && structureProbe.getAsBoolean();
        return JiaorenAquaticRules.spawnAllowed(roll, nearStructure);
    }

    /** Requires this and the block above to be water inside the Jiaoren depth band. */
    public static boolean isInWaterColumn(LevelAccessor level, BlockPos pos) {
        // The depth band is checked first because it needs no fluid lookup.
        if (!JiaorenAquaticRules.isInDepthBand(pos.m_123342_(), level.m_5736_())) {
            return false;
        }
        // Both this block and the one above must be water, so one-deep water never passes.
        return level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                && level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_);
    }

    /** Structure-reference check over a small server chunk radius; non-server levels return false. */
    public static boolean nearPreferredStructure(LevelAccessor level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            Registry<Structure> registry = server.m_9598_().m_175515_(Registries.f_256944_);
            return nearPreferredStructure(registry, pos,
                    (chunkX, chunkZ) -> ChunkResidency.residentChunk(server,
                            new BlockPos(chunkX << 4, 0, chunkZ << 4)));
        }
        return false;
    }

    /** Walks a 13-by-13 chunk neighborhood through an injected resident-chunk accessor and tag registry. */
    public static boolean nearPreferredStructure(Registry<Structure> registry, BlockPos pos,
                                                 BiFunction<Integer, Integer, ChunkAccess> residentChunk) {
        // An arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1, where
        // division by 16 would give 0.
        int centerX = pos.m_123341_() >> 4;
        int centerZ = pos.m_123343_() >> 4;
        // A radius of 6 gives a 13 × 13 = 169 chunk scan. It returns on the first match.
        int radius = 6;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkAccess chunk = residentChunk.apply(centerX + dx, centerZ + dz);
                // Chunks the accessor returns null for are treated as having no structure.
                if (chunk != null && WanderingCultivatorEntity.chunkReferencesPreferredStructure(
                        registry, chunk, PREFERRED_STRUCTURES)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Server-resident probe when available, otherwise falls back to LevelAccessor loaded-chunk semantics. */
    public static boolean resident(LevelAccessor level, BlockPos pos) {
        // Client or other non-server levels fall back to their own loaded-chunk test.
        return level instanceof ServerLevel server ? ChunkResidency.isResident(server, pos)
                : level.m_46805_(pos);
    }
}
