/*
 * Wraps another biome source and swaps some of its biomes for three configured ones wherever a
 * query point falls inside a patch. Patches come from a 1024-block grid. patchForCell hashes the
 * seed and cell coordinates to decide whether a cell has a patch, and where its centre and radii
 * are. contains tests a noisy ellipse around that centre. m_203407_ asks the delegate first, then
 * patchAt, then replaceBiome. reservesSettlementNear scans the same cells to tell whether a site
 * comes near any patch, and region lookups go to a QingqiuRegionIdentity built from this source
 * and seed.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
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
   * Each cell holds at most one patch. A centre lies 448 to 576 blocks into its cell and a radius
   * is at most 370, so even with the 1.075 edge factor (about 398 blocks) a patch stays inside its
   * own cell, which is why patchAt checks one cell only.
   */
  public static final int PATCH_CELL = 1_024;
  /**
   * At least 1.075 times the largest radius (370 gives 397.75), so widening a scan by this much
   * reaches every patch centred in a neighbouring cell.
   */
  public static final int MAX_PATCH_RADIUS = 400;

  /**
   * apply passes the fields to the constructor by position, so their order must match its
   * parameter order.
   */
  public static final Codec<QingqiuBiomeSource> CODEC =
      RecordCodecBuilder.create(
          instance ->
              instance
                  .group(
                      BiomeSource.f_47888_.fieldOf("delegate").forGetter(source -> source.delegate),
                      Codec.LONG.fieldOf("seed").forGetter(source -> source.seed),
                      Biome.f_47431_.fieldOf("grove").forGetter(source -> source.grove),
                      Biome.f_47431_.fieldOf("highlands").forGetter(source -> source.highlands),
                      Biome.f_47431_.fieldOf("waters").forGetter(source -> source.waters))
                  .apply(instance, QingqiuBiomeSource::new));
  public static final DeferredRegister<Codec<? extends BiomeSource>> REGISTER =
      DeferredRegister.create(Registries.f_256826_, "teldavo_cultivation");

  static {
    REGISTER.register("qingqiu", () -> CODEC);
  }

  private final BiomeSource delegate;
  private final long seed;
  private final Holder<Biome> grove;
  private final Holder<Biome> highlands;
  private final Holder<Biome> waters;
  /**
   * Seeded from the seed mixed with a fixed constant, and used only to wobble patch edges in
   * contains.
   */
  private final SimplexNoise regionNoise;

  private final QingqiuRegionIdentity regions;

  public QingqiuBiomeSource(
      BiomeSource delegate,
      long seed,
      Holder<Biome> grove,
      Holder<Biome> highlands,
      Holder<Biome> waters) {
    this.delegate = delegate;
    this.seed = seed;
    this.grove = grove;
    this.highlands = highlands;
    this.waters = waters;
    regionNoise =
        new SimplexNoise(RandomSource.m_216335_(seed ^ 0x5149_4e47_5149_554CL));
    regions = new QingqiuRegionIdentity(this, seed);
  }

  @Override
  protected Codec<? extends BiomeSource> m_5820_() {
    return CODEC;
  }

  public QingqiuRegionIdentity.Region regionAt(
      int blockX, int blockZ, Climate.Sampler climate) {
    return regions.at(blockX, blockZ, climate);
  }

  public QingqiuRegionIdentity regionCatalog() {
    return regions;
  }

  /**
   * Whether a settlement of the given extent near the block would fall inside the padded bounds
   * of any nearby patch.
   */
  public boolean reservesSettlementNear(int blockX, int blockZ, int sectExtent) {
    // Adds 32 blocks of padding to the settlement extent, and the scan adds MAX_PATCH_RADIUS on
    // top. Example: blockX 1000 and sectExtent 48 give clearance 80 and scanRadius 480, so cells 0
    // to 1 are visited on that axis.
    int clearance = sectExtent + 32;
    int scanRadius = clearance + MAX_PATCH_RADIUS;
    int minX = Math.floorDiv(blockX - scanRadius, PATCH_CELL);
    int maxX = Math.floorDiv(blockX + scanRadius, PATCH_CELL);
    int minZ = Math.floorDiv(blockZ - scanRadius, PATCH_CELL);
    int maxZ = Math.floorDiv(blockZ + scanRadius, PATCH_CELL);
    for (int x = minX; x <= maxX; x++) {
      for (int z = minZ; z <= maxZ; z++) {
        Patch patch = patchForCell(x, z);
        // A per-axis box test at the widest edge factor rather than the noisy ellipse, so it can
        // report a patch the exact test would miss; the first match ends the scan.
        if (patch != null
            && Math.abs(blockX - patch.centerX()) <= clearance + patch.radiusX() * 1.075
            && Math.abs(blockZ - patch.centerZ()) <= clearance + patch.radiusZ() * 1.075) {
          return true;
        }
      }
    }
    return false;
  }

  public Patch patchForCell(int x, int z) {
    // A pure hash of seed and cell, so the same cell always yields the same patch and nothing
    // needs storing.
    long h = mix(seed ^ 0x5149_4e47_5149_554CL ^ (x * 341_873_128_712L) ^ (z * 132_897_987_541L));
    // The top 53 bits become a double in [0, 1), so about 32% of cells get a patch.
    boolean candidate = (h >>> 11) * 0x1.0p-53 < 0.32;
    if (!candidate) return null;
    long shape = mix(h + 0x9E3779B97F4A7C15L);
    // One patch in eight (low three bits zero) gets 30 added to both radii.
    int cornerScale = (shape & 0x7L) == 0L ? 30 : 0;
    // Centres sit -64 to 64 blocks from the cell middle; radiusX runs 280 to 330 and radiusZ 290
    // to 340 before the bonus; the id comes from the cell coordinates shifted by 1,000,000.
    return new Patch(
        ChunkPos.m_45589_(x + 1_000_000, z + 1_000_000),
        x * PATCH_CELL + 512 + (int) Math.floorMod(shape >>> 8, 129L) - 64,
        z * PATCH_CELL + 512 + (int) Math.floorMod(shape >>> 24, 129L) - 64,
        280 + (int) Math.floorMod(shape >>> 40, 51L) + cornerScale,
        290 + (int) Math.floorMod(mix(shape) >>> 16, 51L) + cornerScale);
  }

  public Patch patchAt(int x, int z) {
    Patch patch = patchForCell(Math.floorDiv(x, PATCH_CELL), Math.floorDiv(z, PATCH_CELL));
    return patch == null || !contains(patch, x, z) ? null : patch;
  }

  private boolean contains(Patch patch, int x, int z) {
    // Offsets are divided by each radius, so the boundary is an ellipse scaled by edge, which is 1
    // plus 7.5% of the noise sampled at a 96-block scale.
    double dx = (double) (x - patch.centerX()) / patch.radiusX();
    double dz = (double) (z - patch.centerZ()) / patch.radiusZ();
    double edge = 1.0 + 0.075
        * this.regionNoise.m_75464_(x / 96.0, z / 96.0);
    return dx * dx + dz * dz <= edge * edge;
  }

  /** SplitMix64 finalizer. */
  private static long mix(long value) {
    value = (value ^ (value >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
    value = (value ^ (value >>> 27)) * 0x94D0_49BB_1331_11EBL;
    return value ^ (value >>> 31);
  }

  @Override
  protected Stream<Holder<Biome>> m_274359_() {
    // Every biome this source can return: all of the delegate's plus the three replacements.
    return Stream.concat(delegate.m_207840_().stream(), Stream.of(grove, highlands, waters));
  }

  @Override
  public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
    Holder<Biome> original = delegate.m_203407_(x, y, z, sampler);
    // Coordinates are multiplied by 4 before the block-based patch test; y plays no part, so a
    // patch covers its whole column.
    return patchAt(x * 4, z * 4) == null ? original : replaceBiome(original);
  }

  private Holder<Biome> replaceBiome(Holder<Biome> original) {
    Optional<ResourceKey<Biome>> key = original.m_203543_();
    // Holders without a key and biomes from any other namespace pass through unchanged.
    if (key.isEmpty() || !key.get().m_135782_().m_135827_().equals("minecraft")) return original;
    String path = key.get().m_135782_().m_135815_();
    // These exclusions run before the river and swamp test, so a path containing both "ocean" and
    // "river" keeps its biome.
    if (path.contains("ocean")
        || path.contains("beach")
        || path.equals("stony_shore")
        || path.contains("caves")
        || path.equals("deep_dark")) return original;
    // For example frozen_river and mangrove_swamp become waters; every other path goes to
    // highlands or grove by QingqiuRegion.isHighland.
    if (path.contains("river") || path.contains("swamp")) return waters;
    return QingqiuRegion.isHighland(path) ? highlands : grove;
  }

  /** A patch anchored in one 1024-block cell. */
  public record Patch(long id, int centerX, int centerZ, int radiusX, int radiusZ) {}
}
