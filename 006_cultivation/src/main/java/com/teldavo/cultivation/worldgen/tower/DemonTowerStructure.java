/*
 * Decides whether a demon tower may start around a chunk position and where its origin goes, then
 * emits one DemonTowerPiece built from the nine-storey template. TowerRules picks the mode: the
 * legacy mode (no tower_rules in the data) uses the fixed slope limit and vetoes on any nearby
 * sect. The relaxed mode uses a configured slope, a centre biome test, a footprint biome exclusion
 * tag and a sect check against the tower's build box. Both modes sample heights on a 5×5 grid and
 * reject wet, too-low or too-tall sites. locatorOf and gateOf read positions back from a generated
 * start.
 */
package com.teldavo.cultivation.worldgen.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class DemonTowerStructure extends RogueCaveStructureBase {

public record TowerRules(int maxSlope) {
public static final int MIN_SLOPE = 4;
public static final int MAX_SLOPE = 16;
/**
 * The -1 slope lies outside the codec's 4..16 range, so it can never be decoded from data; it only
 * marks that tower_rules was absent.
 */
public static final TowerRules LEGACY = new TowerRules(-1);
public static final Codec<TowerRules> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.intRange(MIN_SLOPE, MAX_SLOPE).fieldOf("max_slope").forGetter(TowerRules::maxSlope)).apply(i, TowerRules::new));

public boolean legacy() {
return maxSlope < 0;
}
}

    /**
     * tower_rules is written only for relaxed rules and a missing field decodes to LEGACY, so
     * encoding and decoding keep the mode.
     */
    public static final Codec<DemonTowerStructure> CODEC = RecordCodecBuilder.create(i -> i.group(
            DemonTowerStructure.m_226567_(i),
            TowerRules.CODEC.optionalFieldOf("tower_rules").forGetter(s -> s.rules.legacy() ? Optional.empty() : Optional.of(s.rules))).apply(i, (settings, rules) -> new DemonTowerStructure(settings, rules.orElse(TowerRules.LEGACY))));
    public static final ResourceLocation ID = new ResourceLocation("teldavo_cultivation", "demon_tower");
    public static final ResourceLocation LINGJIE_ID = new ResourceLocation("teldavo_cultivation", "demon_tower_lingjie");
    public static final ResourceLocation ID_377 = new ResourceLocation("teldavo_cultivation", "demon_tower_377");
    public static final List<ResourceLocation> IDS = List.of(ID, LINGJIE_ID, ID_377);

    /**
     * Lists the IDS entries other than LINGJIE_ID.
     */
    public static final List<ResourceLocation> CLAIMABLE_IDS = List.of(ID, ID_377);
    public static final ResourceLocation TEMPLATE = new ResourceLocation("teldavo_cultivation", "tower/demon_tower");
    public static final ResourceLocation NEW_TEMPLATE = new ResourceLocation("teldavo_cultivation", "tower/nine_storey_demon_tower");
/**
 * The origin is offset by -HALF on x and z, so the footprint spans x-25..x+25, which is 51 blocks
 * per side.
 */
public static final int HALF = 25;
    /**
     * The origin sits GROUND blocks below the highest sampled floor; the stub adds it back so the
     * stub's y equals that floor.
     */
    public static final int GROUND = 7;
    public static final int HEIGHT = 113;
    public static final int MAX_SLOPE = 4;
    public static final int MAX_WATER = 1;
    /**
     * Gives 25 grid points; the centre (0,0) is skipped in the loops because it is already read as
     * y.
     */
    public static final int[] FOOTPRINT_SAMPLES = {-HALF, -12, 0, 12, HALF};

    private final TowerRules rules;

    public DemonTowerStructure(Structure.StructureSettings settings) {
        this(settings, TowerRules.LEGACY);
    }

    public DemonTowerStructure(Structure.StructureSettings settings, TowerRules rules) {
        super(settings);
        this.rules = rules;
    }

    public TowerRules rules() { return rules; }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext c) {
        // Legacy placements abort as soon as any sect lies within the window; relaxed
        // placements only reject once a sect overlaps the resolved tower footprint.
        if (rules.legacy() && sectWindowBlocked(c, 2)) return Optional.empty();
        // The x and z taken here are the column whose heights and biomes decide admission.
        int x = c.f_226628_().m_151390_();
        int z = c.f_226628_().m_151393_();
        // Both branches return null on rejection, and a null origin aborts the start below.
        BlockPos origin = rules.legacy() ? footprintOrigin((sx, sz, h) -> surfaceHeight(c, sx, sz, h), x, z, c.f_226629_().m_151558_())
                : relaxedFootprintOrigin((sx, sz, h) -> surfaceHeight(c, sx, sz, h),
                (bx, by, bz) -> c.f_226630_().test(c.f_226622_().m_62218_().m_203407_(
                        QuartPos.m_175400_(bx), QuartPos.m_175400_(by), QuartPos.m_175400_(bz),
                        c.f_226624_().m_224579_())),
                x, z, c.f_226629_().m_151558_(), rules.maxSlope());
        if (origin == null) return Optional.empty();
        if (!rules.legacy()) {
            // These checks need the resolved origin or the footprint, so they run only after the
            // terrain has been accepted.
            if (relaxedFootprintExcluded(c, x, z) || relaxedSectBlocked(c, origin)) return Optional.empty();
        }
        StructureTemplate template = c.f_226625_().m_230359_(NEW_TEMPLATE);
        if (!templatePresent(c, NEW_TEMPLATE, template)) return Optional.empty();
        // The piece seed is the context value XORed with the origin's packed long, so different
        // origins get different seeds; relaxed towers also pass true to the piece.
        if (!rules.legacy()) return Optional.of(new Structure.GenerationStub(origin.m_7918_(HALF, GROUND, HALF), b -> b.m_142679_(new DemonTowerPiece(c.f_226625_(), origin, c.f_226627_() ^ origin.m_121878_(), true))));
        return Optional.of(new Structure.GenerationStub(origin.m_7918_(HALF, GROUND, HALF), b -> b.m_142679_(new DemonTowerPiece(c.f_226625_(), origin, c.f_226627_() ^ origin.m_121878_()))));
    }

    /** Only dry, buildable, nearly level terrain qualifies; returns the tower origin or null. */
    public static BlockPos footprintOrigin(HeightSampler heights, int x, int z, int maxBuildHeight) {
        int y = heights.height(x, z, Heightmap.Types.OCEAN_FLOOR_WG);
        int surface = heights.height(x, z, Heightmap.Types.WORLD_SURFACE_WG);
        // OCEAN_FLOOR_WG excludes fluids and WORLD_SURFACE_WG does not, so their difference is the
        // water depth. For example, y=70 with maxBuildHeight 320 passes, since 70+113=183.
        if (y < 63 || surface - y > MAX_WATER || y + HEIGHT >= maxBuildHeight) return null;
        int min = y, max = y;
        for (int x0 : FOOTPRINT_SAMPLES) for (int z0 : FOOTPRINT_SAMPLES) {
            if (x0 == 0 && z0 == 0) continue;
            int h = heights.height(x + x0, z + z0, Heightmap.Types.OCEAN_FLOOR_WG);
            min = Math.min(min, h); max = Math.max(max, h);
            // The running min and max catch the slope as soon as it appears. For example, floors
            // 70, 72 and 75 give a spread of 5, which is over 4, so the site is rejected.
            if (max - min > MAX_SLOPE) return null;
            if (heights.height(x + x0, z + z0, Heightmap.Types.WORLD_SURFACE_WG) - h > MAX_WATER) return null;
        }
        // Checked again with max, because a grid point can be higher than the centre, and the
        // tower is placed from max.
        if (max + HEIGHT >= maxBuildHeight) return null;
        // Example: x=100, z=200, max=72 gives an origin of (75, 65, 175).
        return new BlockPos(x - HALF, max - GROUND, z - HALF);
    }

    /** The relaxed admission predicate, with biome and height sources injected and a configurable slope. */
    public static BlockPos relaxedFootprintOrigin(HeightSampler heights, BiomeTest biome,
                                                  int x, int z, int maxBuildHeight, int maxSlope) {
        int y = heights.height(x, z, Heightmap.Types.OCEAN_FLOOR_WG);
        int surface = heights.height(x, z, Heightmap.Types.WORLD_SURFACE_WG);
        if (y < 63 || surface - y > MAX_WATER || y + HEIGHT >= maxBuildHeight) return null;
        // The biome is tested only at the centre column, at the floor height y.
        if (!biome.valid(x, y, z)) return null;
        int min = y, max = y;
        for (int x0 : FOOTPRINT_SAMPLES) for (int z0 : FOOTPRINT_SAMPLES) {
            if (x0 == 0 && z0 == 0) continue;
            int h = heights.height(x + x0, z + z0, Heightmap.Types.OCEAN_FLOOR_WG);
            min = Math.min(min, h); max = Math.max(max, h);
            // Same grid test as footprintOrigin, but the limit comes from the rules (4..16) rather
            // than MAX_SLOPE.
            if (max - min > maxSlope) return null;
            if (heights.height(x + x0, z + z0, Heightmap.Types.WORLD_SURFACE_WG) - h > MAX_WATER) return null;
        }
        if (max + HEIGHT >= maxBuildHeight) return null;
        return new BlockPos(x - HALF, max - GROUND, z - HALF);
    }

    /**
     * Footprint-intersection sect avoidance for relaxed towers: veto the origin only
     * when a resolved sect overlaps this tower's build box.
     */
    public static boolean relaxedSectBlocked(Structure.GenerationContext c, BlockPos origin) {
        // The cheap window test runs first; the box is built and checked only when a sect lies
        // nearby.
        if (!sectWindowBlocked(c, 2)) return false;
        // The box spans origin..origin+50 on x and z, and on y from 32 below the origin up to its
        // top at origin+112.
        BoundingBox box = new BoundingBox(origin.m_123341_(), origin.m_123342_() - 32,
                origin.m_123343_(), origin.m_123341_() + 2 * HALF, origin.m_123342_() + HEIGHT - 1,
                origin.m_123343_() + 2 * HALF);
        // The 8 is passed on as the overlap margin.
        return SectSettlementFeature.resolvedSectOverlaps(c, box, 8);
    }

    public static final TagKey<Biome> FOOTPRINT_EXCLUDED =
            TagKey.m_203882_(Registries.f_256952_,
                    new ResourceLocation("teldavo_cultivation", "has_structure/demon_tower_footprint_excluded"));
    // Quart y at which the footprint biomes are sampled.
    public static final int FOOTPRINT_BIOME_QUART_Y = 20;

    /** True if any biome cell under the tower footprint carries the exclusion tag. */
    public static boolean relaxedFootprintExcluded(Structure.GenerationContext c, int x, int z) {
        BiomeSource source = c.f_226622_().m_62218_();
        Climate.Sampler sampler = c.f_226624_().m_224579_();
        // Shifting by 2 converts block to quart coordinates. For example, x=100 covers quarts
        // 18..31, which is 14 per axis and so 196 lookups. Every cell is sampled at quart y 20
        // (block y 80), not at the terrain height.
        for (int qx = (x - HALF) >> 2; qx <= (x + HALF) >> 2; qx++)
            for (int qz = (z - HALF) >> 2; qz <= (z + HALF) >> 2; qz++)
                if (source.m_203407_(qx, FOOTPRINT_BIOME_QUART_Y, qz, sampler)
                        .m_203656_(FOOTPRINT_EXCLUDED)) return true;
        return false;
    }

    /** The tower piece's locator, or null if the start is absent, invalid or has no tower piece. */
    public static BlockPos locatorOf(StructureStart start) {
        // Only the first DemonTowerPiece found is used.
        if (start == null || !start.m_73603_()) return null;
        for (var piece : start.m_73602_()) {
            if (piece instanceof DemonTowerPiece tower) return tower.locator();
        }
        return null;
    }

    /** The tower piece's gate, or null if the start is absent, invalid or has no tower piece. */
    public static BlockPos gateOf(StructureStart start) {
        if (start == null || !start.m_73603_()) return null;
        for (var piece : start.m_73602_()) {
            if (piece instanceof DemonTowerPiece tower) return tower.gate();
        }
        return null;
    }

    @Override public StructureType<?> m_213658_() { return ModStructures.DEMON_TOWER.get(); }

    /**
     * The admission methods take heights through this interface, so they can be called with any
     * height function, not only a generation context.
     */
    @FunctionalInterface
    public interface HeightSampler { int height(int x, int z, Heightmap.Types type); }

    @FunctionalInterface
    public interface BiomeTest { boolean valid(int x, int y, int z); }
}
