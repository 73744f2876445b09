/*
 * Biome source that wraps a delegate and replaces its biomes inside hashed elliptical Qingqiu
 * patches, and may place Taotie canyon biomes on a coarser grid. Each 1024-block cell gets a patch
 * with about a 32% chance, and its shape and center come only from the seed and the cell
 * coordinates. A biome lookup checks the Taotie canyon first, then asks the delegate and, inside a
 * patch, swaps vanilla biomes for grove, highlands or waters. Taotie candidates live in a small
 * per-slot cache and are dropped near Qingqiu patches. Region and clan queries are passed to a
 * QingqiuRegionIdentity built from this source.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.worldgen.beast.TaotieRegion;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraftforge.registries.DeferredRegister;

/**
 * Overlays sparse elliptical Qingqiu patches, at most one per 1024-block cell,
 * on a delegate biome source, plus optional Taotie canyons.
 */
public final class QingqiuBiomeSource extends BiomeSource {
    public static final int PATCH_CELL = 1024;
    /** Upper bound for patch radii, used as search padding. */
    public static final int MAX_PATCH_RADIUS = 400;
    /**
     * The id packs the cell coordinates offset by 1_000_000, so each cell has its own id.
     */
    public record Patch(long id, int centerX, int centerZ,
            int radiusX, int radiusZ) {
    }

    /**
     * Taotie is optional, and allow_ancestral defaults to true when the field is absent.
     */
    public static final Codec<QingqiuBiomeSource> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    BiomeSource.f_47888_.fieldOf("delegate")
                            .forGetter(source -> source.delegate),
                    Codec.LONG.fieldOf("seed").forGetter(source -> source.seed),
                    Biome.f_47431_.fieldOf("grove")
                            .forGetter(source -> source.grove),
                    Biome.f_47431_.fieldOf("highlands")
                            .forGetter(source -> source.highlands),
                    Biome.f_47431_.fieldOf("waters")
                            .forGetter(source -> source.waters),
                    Biome.f_47431_.optionalFieldOf("taotie")
                            .forGetter(source -> source.taotie),
                    Codec.BOOL.optionalFieldOf("allow_ancestral", true)
                            .forGetter(source -> source.allowAncestral)
            ).apply(instance, QingqiuBiomeSource::new));
    public static final DeferredRegister<Codec<? extends BiomeSource>> REGISTER =
            DeferredRegister.create(Registries.f_256826_,
                    "teldavo_cultivation");

    static {
        REGISTER.register("qingqiu", () -> CODEC);
    }

    private final BiomeSource delegate;
    private final Holder<Biome> grove;
    private final Holder<Biome> highlands;
    private final Holder<Biome> waters;
    private final Optional<Holder<Biome>> taotie;
    private final boolean allowAncestral;

    public boolean allowsAncestral() { return allowAncestral; }

    private final SimplexNoise regionNoise;
    private final QingqiuRegionIdentity regions;
        private final long seed;

    /**
     * The key is stored with the patch so a slot shared by two cells is detected; a null patch
     * caches a negative result.
     */
    private record TaotieCell(long key, TaotieRegion.Patch patch) {
        }
        /**
         * Direct-mapped cache with 256 slots; a colliding cell overwrites the slot and is
         * recomputed on its next miss.
         */
        private final AtomicReferenceArray<TaotieCell> taotieCache =
                new AtomicReferenceArray<>(256);

        /**
         * Defaults to no Taotie biome and allowAncestral true.
         */
        public QingqiuBiomeSource(BiomeSource delegate, long seed,
            Holder<Biome> grove, Holder<Biome> highlands, Holder<Biome> waters) {
                this(delegate, seed, grove, highlands, waters, Optional.empty());
            }

        public QingqiuBiomeSource(BiomeSource delegate, long seed,
                Holder<Biome> grove, Holder<Biome> highlands, Holder<Biome> waters,
                Optional<Holder<Biome>> taotie) {
                this(delegate, seed, grove, highlands, waters, taotie, true);
            }

        public QingqiuBiomeSource(BiomeSource delegate, long seed,
                Holder<Biome> grove, Holder<Biome> highlands, Holder<Biome> waters,
                Optional<Holder<Biome>> taotie, boolean allowAncestral) {
        this.allowAncestral = allowAncestral;
                this.taotie = taotie;
                this.delegate = delegate; this.seed = seed;
                this.grove = grove; this.highlands = highlands;
                this.waters = waters;
                this.regionNoise = new SimplexNoise(RandomSource.m_216335_(
                        seed ^ 0x51494e475149554cL));
        // Assigned last, after every other field, because the identity receives this source while
        // the constructor is still running.
        this.regions = new QingqiuRegionIdentity(this, seed);
    }

            /**
             * Returns a new source; this one is left unchanged.
             */
            public QingqiuBiomeSource withTaotie(Holder<Biome> biome) {
                return new QingqiuBiomeSource(delegate, seed, grove, highlands,
            waters, Optional.of(biome), allowAncestral);
            }

    /**
     * Returns a copy with the given ancestral setting, or this source when the
     * setting is unchanged.
     */
    public QingqiuBiomeSource withAncestral(boolean allowed) {
        return allowed == this.allowAncestral ? this
                : new QingqiuBiomeSource(delegate, seed, grove, highlands, waters,
                taotie, allowed);
    }

    @Override protected Codec<? extends BiomeSource> m_5820_() { return CODEC; }

    /**
     * Resolves the Qingqiu region identity at a block position.  The biome
     * lookup in m_203407_ does not use it.
     */
    public QingqiuRegionIdentity.Region regionAt(int x, int z,
        Climate.Sampler climate) {
        return regions.at(x, z, climate);
    }

    public QingqiuRegionIdentity regionCatalog() { return regions; }
    public OptionalInt clanAt(int blockX, int blockZ) {
        return regions.clanAt(blockX, blockZ);
    }

    /**
     * Pads the search by MAX_PATCH_RADIUS so any patch whose box could reach the point is visited.
     * Example: x 0 with sectExtent 100 gives exclusion 132 and search radius 532, so cells -1..0
     * are checked. Each patch is tested as a box 1.075 times its radii plus the exclusion.
     */
    public boolean reservesSettlementNear(int x, int z, int sectExtent) {
        int exclusion = sectExtent + 32;
        int searchRadius = exclusion + MAX_PATCH_RADIUS;
        int minCellX = Math.floorDiv(x - searchRadius, PATCH_CELL);
        int maxCellX = Math.floorDiv(x + searchRadius, PATCH_CELL);
        int minCellZ = Math.floorDiv(z - searchRadius, PATCH_CELL);
        int maxCellZ = Math.floorDiv(z + searchRadius, PATCH_CELL);
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                Patch patch = patchForCell(cellX, cellZ);
                if (patch == null) continue;
                // 1.075 covers the noisy outer edge of the patch mask.
                if (Math.abs(x - patch.centerX())
                        <= exclusion + patch.radiusX() * 1.075
                        && Math.abs(z - patch.centerZ())
                        <= exclusion + patch.radiusZ() * 1.075) return true;
            }
        }
        return false;
    }

    /**
     * Deterministic per seed and cell. The top 53 bits of the hash form a fraction in [0,1), and a
     * value under 0.32 creates a patch.
     */
    public Patch patchForCell(int cellX, int cellZ) {
        long hash = mix(seed ^ 0x51494e475149554cL
                ^ cellX * 341873128712L ^ cellZ * 132897987541L);
        if (!((double) (hash >>> 11) * 0x1.0p-53 < 0.32)) return null;
        long shape = mix(hash + 0x9e3779b97f4a7c15L);
        // Shapes whose low three bits are zero, one in eight, get 30 extra blocks on both radii.
        int oldPairBonus = (shape & 7L) == 0L ? 30 : 0;
        // The radius ranges are X 280..330 and Z 290..340 before the bonus.
        int radiusX = 280 + Math.floorMod(shape >>> 40, 51) + oldPairBonus;
        int radiusZ = 290 + Math.floorMod(mix(shape) >>> 16, 51)
            + oldPairBonus;
        int cellMinX = cellX * PATCH_CELL;
        int cellMinZ = cellZ * PATCH_CELL;
        // The center drifts up to 64 blocks from the middle of the cell.
        int centerX = cellMinX + 512 + Math.floorMod(shape >>> 8, 129) - 64;
        int centerZ = cellMinZ + 512 + Math.floorMod(shape >>> 24, 129) - 64;
        return new Patch(ChunkPos.m_45589_(cellX + 1_000_000, cellZ + 1_000_000),
                centerX, centerZ, radiusX, radiusZ);
    }

    /**
     * Only the cell holding the point is checked, which works because a patch never leaves its
     * cell.
     */
    public Patch patchAt(int x, int z) {
        Patch patch = patchForCell(Math.floorDiv(x, PATCH_CELL),
                Math.floorDiv(z, PATCH_CELL));
        return patch != null && contains(patch, x, z) ? patch : null;
    }

    /**
     * Ellipse test with a noisy edge: the noise term scales the boundary to roughly 0.925..1.075
     * of the radii, and the noise varies on a 96-block scale.
     */
    private boolean contains(Patch patch, int x, int z) {
        double dx = (double) (x - patch.centerX()) / patch.radiusX();
        double dz = (double) (z - patch.centerZ()) / patch.radiusZ();
        double noise = 0.075 * regionNoise.m_75464_(x / 96.0, z / 96.0);
        double edge = 1.0 + noise;
        return dx * dx + dz * dz <= edge * edge;
    }

    /**
     * Xor-shift and multiply rounds spread every input bit across the whole result.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * 0xbf58476d1ce4e5b9L;
        value = (value ^ value >>> 27) * 0x94d049bb133111ebL;
        return value ^ value >>> 31;
    }

    /**
     * The possible biomes are the delegate's biomes plus the three Qingqiu biomes, and Taotie only
     * when set.
     */
    @Override protected Stream<Holder<Biome>> m_274359_() {
        return Stream.concat(delegate.m_207840_().stream(),
                Stream.concat(Stream.of(grove, highlands, waters),
                        taotie.stream()));
    }

    /**
     * Quart coordinates shift left by 2 to become block coordinates. A Taotie canyon takes
     * priority over a Qingqiu patch, and taotie cannot be empty here because taotieCandidate
     * returns null without it.
     */
    @Override public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ,
            Climate.Sampler climate) {
        TaotieRegion.Patch lair = taotieAt(quartX << 2, quartZ << 2);
        if (lair != null) return taotie.orElseThrow();
        Holder<Biome> natural = delegate.m_203407_(quartX, quartY,
                quartZ, climate);
        return patchAt(quartX << 2, quartZ << 2) == null ? natural
                : replaceBiome(natural);
    }

    /**
     * Cached Taotie candidate for a 2048-block cell, dropped when it would lie
     * too close to a Qingqiu patch.
     */
    public TaotieRegion.Patch taotieCandidate(int cellX, int cellZ) {
        if (taotie.isEmpty()) return null;
        long cached = ChunkPos.m_45589_(cellX, cellZ);
        int slot = (int) (TaotieRegion.mix(cached) & 255L);
        TaotieCell hit = taotieCache.get(slot);
        if (hit != null && hit.key() == cached) return hit.patch();
        TaotieRegion.Patch pure =
                TaotieRegion.candidate(seed, cellX, cellZ);
        if (pure != null && reservesSettlementNear(pure.x(), pure.z(), 820)) {
            pure = null;
        }
        taotieCache.set(slot, new TaotieCell(cached, pure));
        return pure;
    }

    public TaotieRegion.Patch taotieAt(int x, int z) {
        TaotieRegion.Patch patch = taotieCandidate(Math.floorDiv(x,
                2048), Math.floorDiv(z, 2048));
        return patch != null && patch.contains(x, z) ? patch : null;
    }

    /**
     * Visits every 2048-block Taotie cell that lies within radius plus the 820 clearance, and uses
     * a strict box test against each candidate's center.
     */
    public boolean reservesTaotie(int x, int z, int radius) {
        int clearance = 820;
        int minCellX = Math.floorDiv(x - radius - clearance, 2048);
        int maxCellX = Math.floorDiv(x + radius + clearance, 2048);
        int minCellZ = Math.floorDiv(z - radius - clearance, 2048);
        int maxCellZ = Math.floorDiv(z + radius + clearance, 2048);
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                TaotieRegion.Patch canyon = taotieCandidate(cellX, cellZ);
                if (canyon != null
                        && Math.abs(x - canyon.x()) < radius + clearance
                        && Math.abs(z - canyon.z()) < radius + clearance) return true;
            }
        }
        return false;
    }

    /**
     * Only keyed biomes in the minecraft namespace are replaced; any other holder is returned
     * unchanged.
     */
    private Holder<Biome> replaceBiome(Holder<Biome> original) {
        Optional<ResourceKey<Biome>> key = original.m_203543_();
        if (key.isEmpty()
                || !key.get().m_135782_().m_135827_().equals("minecraft")) {
            return original;
        }
        String path = key.get().m_135782_().m_135815_();
        // Oceans, shores and caves keep their vanilla biome.
        if (path.contains("ocean") || path.contains("beach")
                || path.equals("stony_shore") || path.contains("caves")
                || path.equals("deep_dark")) return original;
        // Rivers and swamps become the waters biome; other land splits into highlands or grove by
        // QingqiuRegion.isHighland.
        if (path.contains("river") || path.contains("swamp")) return waters;
        return QingqiuRegion.isHighland(path) ? highlands : grove;
    }
}
