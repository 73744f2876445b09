/*
 * Wraps another biome source and overrides its answers inside scattered elliptical patches. The
 * world is split into square cells of PATCH_CELL blocks, and a seeded hash of each cell decides
 * whether it holds a patch and fixes that patch's centre and radii. Noise then roughens each
 * patch's edge. Biome queries ask the delegate first; when the block falls inside its cell's
 * patch, the vanilla result is mapped to one of three configured biomes. Region and clan lookups
 * go to a region catalog built from this source and the same seed.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.OptionalInt;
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

public final class QingqiuBiomeSource extends BiomeSource {
    /**
     * Side length in blocks of the square grid cells; each cell holds at most one patch.
     */
    public static final int PATCH_CELL = 1024;
    // Upper bound on a patch's radius; cell searches widen their reach by it.
    public static final int MAX_PATCH_RADIUS = 400;
    /**
     * The id packs the offset cell coordinates, the centre is in block coordinates, and the radii
     * are the ellipse half-axes in blocks before edge noise.
     */
    public record Patch(long id, int centerX, int centerZ, int radiusX, int radiusZ) {}

    /**
     * Decoding goes through the public constructor, so the noise and region catalog are rebuilt
     * from the stored seed rather than serialized.
     */
    public static final Codec<QingqiuBiomeSource> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("delegate").forGetter(source -> source.delegate),
            Codec.LONG.fieldOf("seed").forGetter(source -> source.seed),
            Biome.f_47431_.fieldOf("grove").forGetter(source -> source.grove),
            Biome.f_47431_.fieldOf("highlands").forGetter(source -> source.highlands),
            Biome.f_47431_.fieldOf("waters").forGetter(source -> source.waters)
    ).apply(instance, QingqiuBiomeSource::new));

    public static final DeferredRegister<Codec<? extends BiomeSource>> REGISTER = DeferredRegister.create(
            Registries.f_256826_, "teldavo_cultivation");
    static {
        REGISTER.register("qingqiu", () -> CODEC);
    }

    private final BiomeSource delegate;
    private final long seed;
    private final Holder<Biome> grove;
    private final Holder<Biome> highlands;
    private final Holder<Biome> waters;
    private final SimplexNoise regionNoise;
    private final QingqiuRegionIdentity regions;

    public QingqiuBiomeSource(BiomeSource delegate, long seed, Holder<Biome> grove,
                              Holder<Biome> highlands, Holder<Biome> waters) {
        this.delegate = delegate;
        this.seed = seed;
        this.grove = grove;
        this.highlands = highlands;
        this.waters = waters;
        // Edge noise is seeded from the world seed XOR a fixed salt, the same salt patchForCell
        // mixes into its cell hash, so layout and edges repeat for a given seed.
        this.regionNoise = new SimplexNoise(RandomSource.m_216335_(
                seed ^ 0x51494e475149554cL));
        // Created after every other field is assigned; it is handed this source along with the
        // seed.
        this.regions = new QingqiuRegionIdentity(this, seed);
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return CODEC;
    }

    public QingqiuRegionIdentity.Region regionAt(
            int blockX, int blockZ, net.minecraft.world.level.biome.Climate.Sampler climate) {
        return regions.at(blockX, blockZ, climate);
    }

    public QingqiuRegionIdentity regionCatalog() { return regions; }

    public OptionalInt clanAt(int blockX, int blockZ) {
        return regions.clanAt(blockX, blockZ);
    }

    /** Whether any patch, padded by the given extent plus a margin, lies near the given block. */
    public boolean reservesSettlementNear(int blockX, int blockZ, int sectExtent) {
        // The worst-case radius bound selects the cells to scan; the test itself
        // uses each patch's actual radii, widened by the edge-noise amplitude.
        int gap = sectExtent + 32;
        // Example: sectExtent 64 at blockX 0 gives gap 96 and reach 496, so cells -1 and 0 are
        // scanned on each axis, four cells in all; the hit test is an axis-aligned box, coarser
        // than the noisy ellipse.
        int reach = gap + MAX_PATCH_RADIUS;
        int minCellX = Math.floorDiv(blockX - reach, PATCH_CELL);
        int maxCellX = Math.floorDiv(blockX + reach, PATCH_CELL);
        int minCellZ = Math.floorDiv(blockZ - reach, PATCH_CELL);
        int maxCellZ = Math.floorDiv(blockZ + reach, PATCH_CELL);
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                Patch patch = patchForCell(cellX, cellZ);
                if (patch != null
                        && Math.abs(blockX - patch.centerX()) <= gap + patch.radiusX() * 1.075
                        && Math.abs(blockZ - patch.centerZ()) <= gap + patch.radiusZ() * 1.075) {
                    return true;
                }
            }
        }
        return false;
    }

    public Patch patchForCell(int cellX, int cellZ) {
        // Hashes the seed, the salt and each cell coordinate times its own large constant, then
        // scrambles the result so neighbouring cells get unrelated values.
        long hash = mix(seed ^ 0x51494e475149554cL
                ^ cellX * 341873128712L
                ^ cellZ * 132897987541L);
        // The top 53 bits become a double in [0, 1), and only values below 0.32 keep a patch, so
        // about 32% of cells have one and the rest return null.
        if (((hash >>> 11) * 0x1.0p-53) >= 0.32) return null;

        // A second hash derived from the first feeds every shape choice, so presence and shape
        // draw on separate bits.
        long shape = mix(hash + 0x9E3779B97F4A7C15L);
        // When the low three bits are zero, one cell in eight on average, both radii grow by 30.
        int elongation = (shape & 7L) == 0L ? 30 : 0;
        // radiusX spans 280 to 330 and radiusZ 290 to 340 before elongation, so the largest radius
        // is 370, under MAX_PATCH_RADIUS.
        int radiusX = 280 + Math.floorMod(shape >>> 40, 51) + elongation;
        int radiusZ = 290 + Math.floorMod(mix(shape) >>> 16, 51) + elongation;
        // The centre is the cell middle shifted by -64 to +64 on each axis, so it lies 448 to 576
        // blocks into the cell; e.g. cell (1, -1) with zero shift gives centre (1536, -512).
        return new Patch(ChunkPos.m_45589_(cellX + 1_000_000, cellZ + 1_000_000),
                cellX * PATCH_CELL + PATCH_CELL / 2 + Math.floorMod(shape >>> 8, PATCH_CELL / 8 + 1)
                        - PATCH_CELL / 16,
                cellZ * PATCH_CELL + PATCH_CELL / 2 + Math.floorMod(shape >>> 24, PATCH_CELL / 8 + 1)
                        - PATCH_CELL / 16,
                radiusX, radiusZ);
    }

    /**
     * Only the block's own cell is checked: a centre is at least 448 blocks from every cell edge,
     * while the widest reach is 370 times 1.075, about 398, so no patch spills into a neighbouring
     * cell.
     */
    public Patch patchAt(int blockX, int blockZ) {
        Patch patch = patchForCell(Math.floorDiv(blockX, PATCH_CELL),
                Math.floorDiv(blockZ, PATCH_CELL));
        return patch != null && contains(patch, blockX, blockZ) ? patch : null;
    }

    private boolean contains(Patch patch, int blockX, int blockZ) {
        // Dividing by the radii turns the ellipse into dx squared plus dz squared at most 1; e.g.
        // a block 150 east of a centre with radiusX 300, on its z line, gives 0.25.
        double dx = (double) (blockX - patch.centerX()) / patch.radiusX();
        double dz = (double) (blockZ - patch.centerZ()) / patch.radiusZ();
        // Simplex noise roughens the elliptical edge by up to 7.5%.
        double noiseEdge = 1.0 + 0.075 * regionNoise.m_75464_(blockX / 96.0, blockZ / 96.0);
        // Comparing against the squared noisy edge scales the ellipse by noiseEdge at this point,
        // so a block passes out to 1.075 times the radius where the noise peaks.
        return dx * dx + dz * dz <= noiseEdge * noiseEdge;
    }

    /**
     * Alternating xor-shifts and multiplications spread every input bit across the output; equal
     * inputs always give equal hashes.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        // Covers the delegate's biomes plus the three replacements, which together are every
        // holder m_203407_ can return.
        return Stream.concat(delegate.m_207840_().stream(), Stream.of(grove, highlands, waters));
    }

    @Override
    public Holder<Biome> m_203407_(int biomeX, int biomeY, int biomeZ,
                                   net.minecraft.world.level.biome.Climate.Sampler sampler) {
        // The delegate is always queried; its answer is returned as is outside patches and feeds
        // the replacement table inside them.
        Holder<Biome> original = delegate.m_203407_(biomeX, biomeY, biomeZ, sampler);
        // Biome coordinates are quarter resolution, so multiplying by 4 gives the block position
        // tested against the patch.
        Patch patch = patchAt(biomeX * 4, biomeZ * 4);
        if (patch == null) return original;
        return replaceBiome(original);
    }

    /** Vanilla replacement table; ocean, coast, cave and Deep Dark biomes stay untouched. */
    private Holder<Biome> replaceBiome(Holder<Biome> original) {
        Optional<ResourceKey<Biome>> key = original.m_203543_();
        // Holders without a key and biomes outside the minecraft namespace keep their original
        // biome.
        if (key.isEmpty() || !key.get().m_135782_().m_135827_().equals("minecraft")) return original;

        String path = key.get().m_135782_().m_135815_();
        if (path.contains("ocean") || path.contains("beach") || path.equals("stony_shore")
                || path.contains("caves") || path.equals("deep_dark")) {
            return original;
        }
        // Any river, such as frozen_river, and any swamp map to waters; every other vanilla land
        // biome becomes highlands when QingqiuRegion.isHighland accepts its path, otherwise grove.
        if (path.contains("river") || path.contains("swamp")) return waters;
        return QingqiuRegion.isHighland(path) ? highlands : grove;
    }
}
