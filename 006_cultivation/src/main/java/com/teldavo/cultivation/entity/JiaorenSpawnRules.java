package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Spawn placement rules for the Jiaoren: resident native water, a full water column, a
 * structure-biased roll and a local population cap.
 */
public final class JiaorenSpawnRules {

    // Structures near which a Jiaoren is more likely to spawn.
    public static final TagKey<Structure> PREFERRED_STRUCTURES = TagKey.m_203882_(
            Registries.f_256944_,
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "jiaoren_preferred_structures"));
    /**
     * Both radii are applied on each side of the spawn block, so the counting box is about 193
     * blocks wide and 97 tall.
     */
    public static final double LOCAL_RADIUS = 96.0;
    public static final double LOCAL_VERTICAL_RADIUS = 48.0;
    /**
     * Counts are compared with strict less-than, so an ocean allows at most two live Jiaoren in
     * the box and a river one.
     */
    public static final int OCEAN_LOCAL_CAP = 2;
    public static final int RIVER_LOCAL_CAP = 1;

    private JiaorenSpawnRules() {
    }

    public static boolean check(EntityType<JiaorenEntity> type, LevelAccessor level, MobSpawnType spawnType,
            BlockPos pos, RandomSource random) {
        return check(type, level, spawnType, pos, random,
                () -> nearPreferredStructure(level, pos));
    }

    public static boolean check(EntityType<JiaorenEntity> type, LevelAccessor level, MobSpawnType spawnType,
            BlockPos pos, RandomSource random, BooleanSupplier nearPreferredStructure) {
        // Returns false on a null random instead of throwing.
        if (random == null) return false;
        // A single roll feeds both the probe decision and the spawn test. It is drawn before any
        // gate, so every call takes one value from the random source, whatever the outcome.
        double r = random.m_188500_();
        // Never read an unloaded or non-resident position.
        if (!resident(level, pos)) return false;
        // isNativeWater repeats the residence check. The cheap block gates run before the
        // structure scan and the entity query.
        if (!isNativeWater(level, pos)) return false;
        if (!isInWaterColumn(level, pos)) return false;

        // The structure probe is the expensive part, so it only runs when the roll could benefit from it.
        boolean nearStructure =
                JiaorenAquaticRules.structureProbeWorthwhile(r) && nearPreferredStructure.getAsBoolean();
        if (!JiaorenAquaticRules.spawnAllowed(r, nearStructure)) return false;

        // Off a ServerLevel there is no entity count, so the cap is skipped and the spawn passes.
        return !(level instanceof ServerLevel sl) || underLocalCap(sl, pos);
    }

    /**
     * True when {@code pos} lies within the depth band and both it and the block above it are water.
     */
    public static boolean isInWaterColumn(LevelAccessor level, BlockPos pos) {
        if (!JiaorenAquaticRules.isInDepthBand(pos.m_123342_(), level.m_5736_())) return false;
        // The block above must also be water, so a water block with air directly above it fails.
        return level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                && level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_);
    }

    /**
     * True when any resident chunk in a 13×13 window around {@code pos} references a structure
     * tagged {@link #PREFERRED_STRUCTURES}. Returns false outside a {@link ServerLevel}.
     */
    public static boolean nearPreferredStructure(LevelAccessor level, BlockPos pos) {
        if (!(level instanceof ServerLevel sl)) return false;
        Registry<Structure> registry = sl.m_9598_().m_175515_(Registries.f_256944_);
        return nearPreferredStructure(registry, pos,
                (cx, cz) -> ChunkResidency.residentChunk(sl,
                        new BlockPos(cx << 4, 0, cz << 4)));
    }

    /**
     * The structure scan, parameterised by the chunk source. Chunks for which the source
     * returns {@code null} are skipped.
     */
    public static boolean nearPreferredStructure(Registry<Structure> registry, BlockPos pos,
            BiFunction<Integer, Integer, ChunkAccess> residentChunk) {
        // The arithmetic shift floors negative values, so x = -1 is in chunk -1, not chunk 0.
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        // A radius of 6 means up to 169 chunk lookups. The scan returns at the first match.
        int radius = 6; // 13x13 chunk window
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkAccess chunk = residentChunk.apply(cx + dx, cz + dz);
                // Chunks the source cannot supply are skipped rather than loaded, so a structure
                // in such a chunk is not found.
                if (chunk == null) continue;
                if (WanderingCultivatorEntity.chunkReferencesPreferredStructure(registry, chunk, PREFERRED_STRUCTURES)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Residence guard: on a ServerLevel only resident chunks count; other levels use the loaded check. */
    public static boolean resident(LevelAccessor level, BlockPos pos) {
        return level instanceof ServerLevel sl
                ? ChunkResidency.isResident(sl, pos)
                : level.m_46805_(pos);
    }

    /**
     * Resident ocean or river water: the block itself is water, the surrounding columns are
     * resident, and the biome is tagged ocean or river.
     */
    public static boolean isNativeWater(LevelAccessor level, BlockPos pos) {
        if (!resident(level, pos)) return false;
        if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) return false;
        // The area residence test runs only on a ServerLevel. It covers 4 blocks around the block
        // centre.
        if (level instanceof ServerLevel sl
                && !ChunkResidency.areaColumnsResident(
                        sl,
                        Vec3.m_82512_(pos),
                        4.0)) {
            return false;
        }
        Holder<Biome> biome = level.m_204166_(pos);
        return biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207605_);
    }

    /**
     * The local budget of this biome: oceans allow two live Jiaoren in the neighbourhood, rivers one.
     */
    private static boolean underLocalCap(ServerLevel sl, BlockPos pos) {
        // Any biome without the ocean tag gets the river cap. Through check, isNativeWater has
        // already required ocean or river.
        int cap = sl.m_204166_(pos).m_203656_(BiomeTags.f_207603_)
                ? OCEAN_LOCAL_CAP
                : RIVER_LOCAL_CAP;
        AABB vecindad = new AABB(pos).m_82377_(
                LOCAL_RADIUS,
                LOCAL_VERTICAL_RADIUS,
                LOCAL_RADIUS);
        // Only entities that pass the filter count. Two matching ocean Jiaoren in the box block a
        // third.
        return sl.m_6443_(JiaorenEntity.class, vecindad, LivingEntity::m_6084_).size() < cap;
    }
}
