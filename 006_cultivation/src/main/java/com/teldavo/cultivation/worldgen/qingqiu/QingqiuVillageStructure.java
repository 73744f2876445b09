/*
 * Plans and places Qingqiu settlements, one ancestral site and one village per region, inside the
 * patches of a QingqiuBiomeSource. Chunk generation, region prefetch, the async village plan and
 * the settlement-overlap test all find sites through ancestralAnchor and villageAnchor. Those two
 * ask the region catalog for a candidate whose planSite result is non-null. planSite reads terrain
 * through a per-call Terrain cache and tries seeded layouts, placing each lot with planBuilding
 * and linking gates, bridge and lots with straight roads from addRoad. The generation stub adds
 * path pieces, with rail codes from roadRails, then building pieces, then lamps.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.WorldgenHeights;
import com.teldavo.cultivation.worldgen.WorldgenPlanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * One structure class serves both settlement kinds; the ancestral flag read from the codec picks
 * which anchor a chunk must match and which terrain rules planning uses.
 */
public final class QingqiuVillageStructure extends Structure {
    /**
     * The codec combines the base structure settings with an optional "ancestral" boolean that
     * defaults to false, so data without the field yields a village.
     */
    public static final Codec<QingqiuVillageStructure> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(m_226567_(instance), Codec.BOOL.optionalFieldOf("ancestral", false)
                    .forGetter(v -> v.ancestral)).apply(instance, QingqiuVillageStructure::new));
    /**
     * When true, this instance places the ancestral site. When false it places the village, whose
     * anchor search also keeps clear of the ancestral plan's bounds.
     */
    private final boolean ancestral;

    /**
     * A patch is prefetched only if its center is within this many blocks of the chunk on both
     * axes. With 1024-block cells this reaches into the 3×3 cell neighbourhood scanned by
     * prefetchNear.
     */
    private static final int PREFETCH_REACH = 1116;
    /**
     * Bit flags for planSite's layouts mask: FULL | COMPACT = 3 allows both passes, and FULL alone
     * disables the compact pass.
     */
    private static final int FULL = 1, COMPACT = 2;
    /**
     * Largest allowed spread between the highest and lowest sampled ground under one lot, chosen
     * by lot kind in planBuilding.
     */
    static final int ANCESTRAL_SHRINE_DROP = 20;
    static final int ANCESTRAL_LOT_DROP = 16;
    static final int ANCESTRAL_BRIDGE_DROP = 12;
    static final int VILLAGE_DROP = 12;
    /**
     * inwardGate pulls a failing ancestral gate toward the center in 4-block steps. It never goes
     * nearer than the minimum for its arm kind.
     */
    static final int GATE_STEP = 4;
    static final int GATE_MIN = 100;
    static final int GATE_MIN_BRIDGE = 108;
    static final int COMPACT_GATE_MIN = 86;
    static final int COMPACT_GATE_MIN_BRIDGE = 92;
    /**
     * Ancestral gates and roads may run past a patch edge up to 1.12 times its radius in
     * normalised elliptical distance; the squared bound is about 1.2544.
     */
    static final double FRINGE = 1.12;

    public QingqiuVillageStructure(Structure.StructureSettings settings, boolean ancestral) {
        super(settings);
        this.ancestral = ancestral;
    }

    /**
     * Pairs a building piece with its entrance in world coordinates and the lot it came from.
     * name() is the lot's template name, which the rest of the class matches as plain strings.
     */
    private record Planned(QingqiuBuildingPiece piece, BlockPos entrance, QingqiuLayout.Lot lot) {
        String name() {
            return lot.name();
        }
    }

    /**
     * One road center column. direction runs along travel and is reversed where the next column is
     * lower, step and crest mark height changes, and visible=false marks bridge-deck columns that
     * reserve height but are not drawn. halfWidth is the cross extent on each side.
     */
    private record Road(BlockPos at, Direction direction, boolean step, boolean crest, boolean visible, int halfWidth) {
    }

    /**
     * y is the ground height at the anchor. buildings keep layout order, so for ancestral sites
     * the first entry is the shrine.
     */
    private record Plan(int y, List<Planned> buildings, List<Road> roads, List<QingqiuBuildingPiece> lamps) {
    }

    /**
     * Holds a height cache and the patch used for fringe tests. Each planSite call creates its own
     * instance, so the cache is never shared between plans.
     */
    private static final class Terrain {
        private final Structure.GenerationContext context;
        private final Map<Long, Integer> heights = new HashMap<>();
        private final boolean ancestral;
        private QingqiuBiomeSource.Patch patch;

        private Terrain(Structure.GenerationContext context) {
            this(context, false);
        }

        private Terrain(Structure.GenerationContext context, boolean ancestral) {
            this.context = context;
            this.ancestral = ancestral;
        }

        /**
         * Returns the base surface height minus one and memoises it by packed column. Once 8192
         * columns are cached, further values are still computed and returned but no longer stored.
         */
        private int height(int x, int z) {
            long key = key(x, z);
            Integer known = heights.get(key);
            if (known != null) return known;
            int value = WorldgenHeights.baseHeight(context.f_226622_(), x, z,
                    Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_()) - 1;
            if (heights.size() < 8192) heights.put(key, value);
            return value;
        }

        /**
         * Counts a column as wet when its cached height is lower than the value the chunk
         * generator reports. Used to keep gates and fringe ground off water.
         */
        private boolean wet(int x, int z) {
            return height(x, z) < context.f_226622_().m_6337_();
        }
    }

    /**
     * Record equality gives one prefetch key per catalog and patch id.
     */
    private record RegionPrefetchKey(QingqiuRegionIdentity catalog, long patchId) {
    }

    /**
     * Scans the 3×3 block of 1024-block cells around the chunk. For each nearby patch whose sites
     * the catalog does not yet know, it queues a region task running the same
     * ancestral-then-village anchor search as prepareRegion.
     */
    private static void prefetchNear(Structure.GenerationContext c, QingqiuBiomeSource source) {
        SectSettlementFeature.prefetchNear(c);
        QingqiuRegionIdentity catalog = source.regionCatalog();
        int x = c.f_226628_().m_151390_(), z = c.f_226628_().m_151393_();
        // floorDiv keeps negative coordinates in the right cell: x = -1 gives cell -1, where plain
        // division would give 0.
        int gx = Math.floorDiv(x, 1024), gz = Math.floorDiv(z, 1024);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                QingqiuBiomeSource.Patch patch = source.patchForCell(gx + dx, gz + dz);
                // Example: chunk x = 2000 and patch center x = 3200 differ by 1200, which exceeds
                // 1116, so that patch is skipped.
                if (patch == null || Math.abs(patch.centerX() - x) > PREFETCH_REACH || Math.abs(patch.centerZ() - z) > PREFETCH_REACH) {
                    continue;
                }
                // Inside the task the village search takes the ancestral anchor as input, so the
                // ancestral search must run first.
                if (!catalog.sitesKnown(patch.id())) WorldgenPlanner.prefetch(new RegionPrefetchKey(catalog, patch.id()), WorldgenPlanner.PrefetchKind.REGION, () -> {
                    QingqiuRegionIdentity.Region region = catalog.forPatch(patch, c.f_226624_().m_224579_());
                    Optional<BlockPos> anchor = ancestralAnchor(c, catalog, region);
                    villageAnchor(c, source, region, anchor);
                });
            }
        }
    }

    /** Plans the ancestral and village sites of the region around a patch. */
    public static void prepareRegion(Structure.GenerationContext c, QingqiuBiomeSource source,
                                     QingqiuBiomeSource.Patch patch) {
        QingqiuRegionIdentity catalog = source.regionCatalog();
        QingqiuRegionIdentity.Region region = catalog.forPatch(patch, c.f_226624_().m_224579_());
        // The village anchor depends on this result because the village must keep clear of the
        // ancestral plan.
        Optional<BlockPos> anchor = ancestralAnchor(c, catalog, region);
        villageAnchor(c, source, region, anchor);
    }

    /**
     * Produces a stub only in the chunk whose cx, cz equal the chosen anchor; every other chunk of
     * the region returns empty.
     */
    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext c) {
        int cx = c.f_226628_().m_151390_(), cz = c.f_226628_().m_151393_();
        // Biome sources other than QingqiuBiomeSource never get this structure.
        if (!(c.f_226623_() instanceof QingqiuBiomeSource source)) return Optional.empty();
        // Only the ancestral instance queues neighbouring regions for prefetch.
        if (ancestral) prefetchNear(c, source);
        QingqiuRegionIdentity.Region region = source.regionAt(cx, cz, c.f_226624_().m_224579_());
        if (region == null) return Optional.empty();
        // Computed for both kinds, since the village anchor search needs the ancestral anchor to
        // stay clear of it.
        Optional<BlockPos> ancestralAnchor = ancestralAnchor(c, source.regionCatalog(), region);
        Optional<BlockPos> anchor = ancestral ? ancestralAnchor : villageAnchor(c, source, region, ancestralAnchor);
        // Example: anchor (480, 70, -96) matches only the chunk where cx = 480 and cz = -96.
        if (anchor.isEmpty() || anchor.get().m_123341_() != cx || anchor.get().m_123343_() != cz) {
            return Optional.empty();
        }

        // The plan is rebuilt here from the same position and the same seed mixing used during the
        // anchor search. A null result still yields no structure.
        Plan plan = planSite(c, anchor.get(), ancestral);
        if (plan == null) return Optional.empty();

        // Village pavilions are swapped for the gate variant chosen with the context's template
        // source, keeping entrance and lot. Ancestral plans keep theirs.
        if (!ancestral) {
            plan = new Plan(plan.y(), plan.buildings().stream().map(p -> p.name().equals("pavilion")
                    ? new Planned(p.piece().gateVariant(c.f_226625_()), p.entrance(), p.lot()) : p).toList(),
                    plan.roads(), plan.lamps());
        }
        // Effectively final copy of the plan so the builder lambda can capture it.
        Plan placed = plan;
        BlockPos site = new BlockPos(cx, plan.y(), cz);
        // Every piece learns the site position, region id, clan and kind before the stub is
        // returned.
        for (Planned building : plan.buildings()) {
            building.piece().setSettlement(site, region.id(), region.clan(), ancestral);
        }
        // The builder runs later, so road sections and rail codes are computed only when pieces
        // are actually collected.
        return Optional.of(new Structure.GenerationStub(site, builder -> {
            List<Road> sections = roadSections(placed.roads());
            Map<Long, Integer> railPattern = roadRails(sections, placed.buildings());
            for (Road road : sections) {
                // Seven rail codes for the cross offsets -3 to 3. Columns without a code stay 0.
                int[] pattern = new int[7];
                for (int i = -3; i <= 3; i++) {
                    BlockPos at = cross(road, i);
                    pattern[i + 3] = railPattern.getOrDefault(key(at.m_123341_(), at.m_123343_()), 0);
                }
                // Path pieces are added before buildings and lamps.
                builder.m_142679_(new QingqiuPathPiece(road.at().m_123341_(), road.at().m_123342_(),
                        road.at().m_123343_(), road.direction(), road.step(), road.crest(), road.halfWidth(), pattern));
            }
            placed.buildings().forEach(p -> builder.m_142679_(p.piece()));
            placed.lamps().forEach(builder::m_142679_);
        }));
    }

    /** Plans the hidden village of a patch cell on a background thread. */
    public static CompletableFuture<StructureStart> villagePlanAsync(ServerLevel level, int cellX, int cellZ) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        if (!(generator.m_62218_() instanceof QingqiuBiomeSource source)) {
            return CompletableFuture.completedFuture(StructureStart.f_73561_);
        }
        QingqiuBiomeSource.Patch patch = source.patchForCell(cellX, cellZ);
        if (patch == null) return CompletableFuture.completedFuture(StructureStart.f_73561_);
        Structure.GenerationContext c = new Structure.GenerationContext(level.m_9598_(), generator, source,
                level.m_7726_().m_214994_(), level.m_215082_(), level.m_7328_(),
                new ChunkPos(new BlockPos(patch.centerX(), 0, patch.centerZ())), level, biome -> true);
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(new ResourceLocation("teldavo_cultivation", "qingqiu_hidden_village"));
        return CompletableFuture.supplyAsync(() -> {
            // The registry lookup runs on the calling thread; only its null result is checked
            // inside the task.
            if (structure == null) return StructureStart.f_73561_;
            QingqiuRegionIdentity.Region region = source.regionCatalog().forPatch(patch, c.f_226624_().m_224579_());
            Optional<BlockPos> ancestral = ancestralAnchor(c, source.regionCatalog(), region);
            Optional<BlockPos> village = villageAnchor(c, source, region, ancestral);
            return village.isEmpty() ? StructureStart.f_73561_
                    : structure.m_226596_(c.f_226621_(), generator, source, c.f_226624_(), c.f_226625_(),
                    c.f_226627_(), new ChunkPos(village.get()), 0, level, QingqiuSpawnPolicy::isQingqiu);
        }, Util.m_183991_());
    }

    /**
     * Returns the visible roads plus one crosswise section wherever an adjoining column holds
     * another road's center. The added section uses the adjoining road's half-width so the
     * junction is paved across. Invisible bridge columns are dropped.
     */
    private static List<Road> roadSections(List<Road> roads) {
        Map<Long, Road> centers = new HashMap<>();
        for (Road road : roads) centers.put(key(road.at().m_123341_(), road.at().m_123343_()), road);
        List<Road> result = new ArrayList<>();
        for (Road road : roads) {
            if (!road.visible()) continue;
            result.add(road);
            Direction across = road.direction().m_122427_();
            // Side -1 is checked before +1, and break stops at the first neighbour found. Step and
            // crest columns still break but never get a cross section.
            for (int side : new int[]{-1, 1}) {
                BlockPos neighbor = road.at().m_5484_(across, side);
                Road arm = centers.get(key(neighbor.m_123341_(), neighbor.m_123343_()));
                if (arm != null) {
                    if (!road.step() && !road.crest()) {
                        result.add(new Road(road.at(), across, false, false, true, arm.halfWidth()));
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Shifts across the road: roads running along Z move in x, and roads along X move in z.
     * Example: a north-facing road at (10, 64, 5) with offset -3 gives (7, 64, 5).
     */
    private static BlockPos cross(Road road, int offset) {
        return road.at().m_7918_(road.direction().m_122434_() == Direction.Axis.Z ? offset : 0, 0,
                road.direction().m_122434_() == Direction.Axis.X ? offset : 0);
    }

    /**
     * Assigns a rail code to each road border column. Connector codes come from building
     * entrances, 7 from slopes, 6 from landings beside slopes, 1 from posts, and the rest from a
     * phase along straight runs. Columns that are walking surface of any road get no code.
     */
    private static Map<Long, Integer> roadRails(List<Road> roads, List<Planned> buildings) {
        Set<Long> walking = new HashSet<>(), border = new HashSet<>();
        Map<Long, Integer> connectors = new HashMap<>();
        Map<Long, Road> columns = new HashMap<>();
        for (Road road : roads) {
            // With halfWidth 3, offsets -2 to 2 are walking surface and offsets ±3 are border.
            // columns keeps whichever road was written last for a column.
            for (int i = -road.halfWidth(); i <= road.halfWidth(); i++) {
                BlockPos p = cross(road, i);
                long key = key(p.m_123341_(), p.m_123343_());
                columns.put(key, road);
                if (Math.abs(i) < road.halfWidth()) walking.add(key); else border.add(key);
            }
        }
        for (Planned building : buildings) {
            // Only these four lot names get entrance connectors. Each gets four columns, at
            // lot-frame x = ±2 and z = -2 or -1, rotated by the lot's turns.
            if (!List.of("small_house", "medium_house", "warehouse_house", "pavilion").contains(building.name())) continue;
            for (int side : new int[]{-2, 2}) for (int z = -2; z <= -1; z++) {
                QingqiuLayout.Point offset = QingqiuLayout.rotate(side, z, building.lot().turns());
                BlockPos p = building.entrance().m_7918_(offset.x(), 0, offset.z());
                QingqiuLayout.Point facing = QingqiuLayout.rotate(0, z == -2 ? -1 : 1, building.lot().turns());
                // The code follows where the rotated unit step points: -z gives 2, +z gives 3, -x
                // gives 4, +x gives 5.
                int pattern = facing.z() < 0 ? 2 : facing.z() > 0 ? 3 : facing.x() < 0 ? 4 : 5;
                connectors.put(key(p.m_123341_(), p.m_123343_()), pattern);
            }
        }
        // A column that is walking surface of any road never keeps a rail, so crossing roads open
        // into each other.
        border.removeAll(walking);
        // Border columns inside a building's authored bounds get no rail.
        border.removeIf(k -> { BlockPos p = BlockPos.m_122022_(k); return buildings.stream().anyMatch(b -> {
            BoundingBox box = b.piece().authoredBounds();
            return p.m_123341_() >= box.m_162395_() && p.m_123341_() <= box.m_162399_()
                    && p.m_123343_() >= box.m_162398_() && p.m_123343_() <= box.m_162401_();
        }); });
        Map<Long, Integer> patterns = new HashMap<>();
        for (long k : border) {
            BlockPos p = BlockPos.m_122022_(k);
            // ns counts border neighbours to the north and south, and ew counts those to the east
            // and west.
            int ns = 0, ew = 0;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.m_121945_(d);
                if (!border.contains(key(n.m_123341_(), n.m_123343_()))) continue;
                if (d.m_122434_() == Direction.Axis.Z) ns++; else ew++;
            }
            // A post goes at ends, corners and branches, where the neighbour count is not two or
            // both axes are present. Straight runs also get one where x + z ≡ 2 mod 8; for example
            // x = 4, z = 6 gives 10 mod 8 = 2.
            boolean post = ns + ew != 2 || (ns > 0 && ew > 0)
                    || Math.floorMod(p.m_123341_() + p.m_123343_(), 8) == 2;
            int along = ns > 0 ? p.m_123343_() : p.m_123341_();
            // phase runs 0, 1, 2 along the run's own axis. Phase 2 yields 6, and phases 0 and 1
            // yield 2 or 3 on north-south runs and 4 or 5 on east-west runs.
            int phase = Math.floorMod(along, 3);
            Road column = columns.get(k);
            boolean slope = column.step() || column.crest();
            boolean slopeLanding = false;
            // A border column next to a slope column's border is a landing.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.m_121945_(d);
                Road other = columns.get(key(n.m_123341_(), n.m_123343_()));
                if (border.contains(key(n.m_123341_(), n.m_123343_())) && other != null
                        && (other.step() || other.crest())) slopeLanding = true;
            }
            // Priority order is connector, slope 7, landing 6, post 1, then phase. Example: a
            // north-south border at z = 7 with no other case gives phase 1 and code 2 + 1 = 3.
            patterns.put(k, connectors.getOrDefault(k, slope ? 7 : slopeLanding ? 6 : post ? 1
                    : phase == 2 ? 6 : (ns > 0 ? 2 : 4) + phase));
        }
        return patterns;
    }

    /** Whether a ruin of the given half extent at this chunk would come too close to a Qingqiu settlement. */
    public static boolean overlapsSettlement(Structure.GenerationContext c, int ruinHalfExtent) {
        if (!(c.f_226623_() instanceof QingqiuBiomeSource source)) return false;
        int x = c.f_226628_().m_151390_(), z = c.f_226628_().m_151393_();
        int clearance = 140 + ruinHalfExtent + 24;
        for (var region : source.regionCatalog().near(x, z, clearance, c.f_226624_().m_224579_())) {
            Optional<BlockPos> anchor = ancestralAnchor(c, source.regionCatalog(), region);
            Optional<BlockPos> village = villageAnchor(c, source, region, anchor);
            for (Optional<BlockPos> pos : List.of(anchor, village)) if (pos.isPresent()
                    && Math.abs(pos.get().m_123341_() - x) <= clearance
                    && Math.abs(pos.get().m_123343_() - z) <= clearance) return true;
        }
        return false;
    }

    /**
     * A site is suitable when planSite with the default layout mask finds any plan at all.
     */
    private static boolean suitableAncestralSite(Structure.GenerationContext c, BlockPos pos) {
        return planSite(c, pos, true) != null;
    }

    public static boolean suitableAncestralSiteForGameTest(Structure.GenerationContext c, BlockPos pos) {
        return suitableAncestralSite(c, pos);
    }

    /**
     * Regions where QingqiuAncestralPolicy374.frozen holds get one full-layout test in legacy
     * mode. Other regions give the catalog a full-layout test and a compact-layout test.
     */
    private static Optional<BlockPos> ancestralAnchor(Structure.GenerationContext c,
                                                      QingqiuRegionIdentity catalog,
                                                      QingqiuRegionIdentity.Region region) {
        if (legacyRegion(c, region)) {
            return catalog.ancestralSite(region, p -> planSite(c, p, true, FULL, true) != null);
        }
        return catalog.ancestralSite(region, p -> planSite(c, p, true, FULL, false) != null,
                p -> planSite(c, p, true, COMPACT, false) != null);
    }

    /**
     * Decided by the region's first candidate alone. A region with no candidates, or a non-Qingqiu
     * source, is never legacy.
     */
    private static boolean legacyRegion(Structure.GenerationContext c, QingqiuRegionIdentity.Region region) {
        if (region.candidates().isEmpty() || !(c.f_226623_() instanceof QingqiuBiomeSource source)) return false;
        BlockPos any = region.candidates().get(0);
        return QingqiuAncestralPolicy374.frozen(source, any.m_123341_(), any.m_123343_());
    }

    public static Optional<BlockPos> ancestralAnchorForGameTest(Structure.GenerationContext c,
                                                                QingqiuRegionIdentity.Region region) {
        return c.f_226623_() instanceof QingqiuBiomeSource source
                ? ancestralAnchor(c, source.regionCatalog(), region) : Optional.empty();
    }

    private static Optional<BlockPos> villageAnchor(Structure.GenerationContext c, QingqiuBiomeSource source,
                QingqiuRegionIdentity.Region region, Optional<BlockPos> ancestral) {
        // Memoised so the ancestral plan is built at most once per call, and only once a candidate
        // actually gets tested.
        Supplier<Optional<Plan>> ancestralPlan = Suppliers.memoize(() -> ancestral.map(a -> planSite(c, a, true)));
        return source.regionCatalog().villageSite(region, p -> {
            Plan ancestralPlanValue = ancestralPlan.get().orElse(null);
            QingqiuLayout.Rectangle ancestralBounds = ancestralPlanValue == null
                    ? null : bounds(ancestralPlanValue);
            // Cheap reject before planning a village: the 61×61 square around the candidate is
            // checked against the ancestral bounds, with 16 passed to intersects.
            if (ancestralBounds != null && ancestralBounds.intersects(new QingqiuLayout.Rectangle(
                    p.m_123341_() - 30, p.m_123343_() - 30,
                    p.m_123341_() + 30, p.m_123343_() + 30), 16)) return false;
            Plan village = planSite(c, p, false);
            if (village == null) return false;
            // The final test uses the village plan's real building bounds with the same 16 passed
            // to intersects.
            return ancestralBounds == null || !ancestralBounds.intersects(bounds(village),
                    16);
        });
    }

    /**
     * Union of building piece boxes only; roads and lamps are left out. Every plan contains a
     * bridge, so the list is never empty.
     */
    private static QingqiuLayout.Rectangle bounds(Plan plan) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Planned p : plan.buildings()) {
            BoundingBox b = p.piece().m_73547_();
            minX = Math.min(minX, b.m_162395_());
            minZ = Math.min(minZ, b.m_162398_());
            maxX = Math.max(maxX, b.m_162399_());
            maxZ = Math.max(maxZ, b.m_162401_());
        }
        return new QingqiuLayout.Rectangle(minX, minZ, maxX, maxZ);
    }

    /**
     * Frozen ancestral positions use legacy mode with full layouts only. Villages pass FULL |
     * COMPACT, though planSite never tries a compact pass for them.
     */
    private static Plan planSite(Structure.GenerationContext c, BlockPos pos, boolean ancestral) {
        boolean legacy = ancestral && c.f_226623_() instanceof QingqiuBiomeSource source
                && QingqiuAncestralPolicy374.frozen(source, pos.m_123341_(), pos.m_123343_());
        return planSite(c, pos, ancestral, legacy ? FULL : FULL | COMPACT, legacy);
    }

    private static Plan planSite(Structure.GenerationContext c, BlockPos pos, boolean ancestral, int layouts,
                                 boolean legacy) {
        // Terrain's ancestral flag is set only for non-legacy ancestral plans. It switches on
        // fringe ground, patch-edge tolerance, terraces, the ancestral drop limits and the
        // shrine-array check.
        Terrain terrain = new Terrain(c, ancestral && !legacy);
        int y = terrain.height(pos.m_123341_(), pos.m_123343_());
        // The anchor must sit between heights 63 and 210 on Qingqiu ground.
        if (y < 63 || y > 210 || !qingqiu(c, pos.m_123341_(), y, pos.m_123343_())) return null;
        // The patch is recorded only for non-legacy ancestral plans, because mayHold and
        // fringeGround need its center and radii.
        if (terrain.ancestral && c.f_226623_() instanceof QingqiuBiomeSource source) terrain.patch = source.patchAt(pos.m_123341_(), pos.m_123343_());
        // Ancestral sites first try a lone shrine at the anchor as a quick reject before any
        // layout is built.
        if (ancestral && planBuilding(terrain, pos.m_123341_(), pos.m_123343_(),
                new QingqiuLayout.Lot("shrine", 0, 0, 0, 0, 0)) == null) return null;
        // Mixing the context value, the packed position and a kind constant makes each position
        // replan identically while ancestral and village layouts differ.
        long seed = c.f_226627_() ^ pos.m_121878_() ^ (ancestral ? 7130579358442919729L : 3753403840803338397L);
        for (boolean compact : new boolean[]{false, true}) {
            // The compact pass runs only for ancestral plans whose mask holds COMPACT. The full
            // pass is skipped only for ancestral plans without FULL.
            if (compact ? !ancestral || (layouts & COMPACT) == 0 : ancestral && (layouts & FULL) == 0) continue;
            for (int attempt = 0; attempt < 4; attempt++) {
                // Each of the four attempts offsets the seed by a multiple of the 64-bit
                // golden-ratio constant, and the compact pass adds a further fixed offset.
                // Template footprints are read through the template source.
                QingqiuLayout.Layout layout = QingqiuLayout.create(seed + attempt * 0x9E3779B97F4A7C15L + (compact ? 25214903917L : 0), ancestral, compact, name -> {
                    net.minecraft.core.Vec3i size = c.f_226625_().m_230359_(id(name)).m_163801_();
                    return new QingqiuLayout.Size(size.m_123341_(), size.m_123343_());
                });
                // A null layout is skipped; the next attempt tries another seed.
                if (layout == null) continue;
                Plan plan = planLayout(terrain, pos, y, ancestral, layout);
                if (plan != null) return plan;
            }
        }
        return null;
    }

    /**
     * Places every lot, rejecting the plan if any lot fails. It then lays the hidden bridge deck,
     * the trunk roads from the shrine or village gate, and a spur to each ordinary lot. Lamps
     * follow trunk roads only.
     */
    private static Plan planLayout(Terrain terrain, BlockPos center, int y, boolean ancestral, QingqiuLayout.Layout layout) {
        Structure.GenerationContext c = terrain.context;
        List<Planned> buildings = new ArrayList<>();
        for (QingqiuLayout.Lot lot : layout.lots()) {
            Planned building = planBuilding(terrain, center.m_123341_(), center.m_123343_(), lot);
            // A failing ancestral gate is retried nearer the center before the whole layout is
            // given up.
            if (building == null && terrain.ancestral && lot.name().equals("mountain_gate")) {
                building = inwardGate(terrain, center, layout, lot);
            }
            if (building == null) return null;
            buildings.add(building);
        }
        if (terrain.ancestral) {
            // arrayRadii gets all pieces and the first, the shrine, and returns two values; the
            // plan is dropped when the first exceeds the second.
            int[] shield = QingqiuSettlementData.arrayRadii(buildings.stream().map(Planned::piece).toList(),
                    buildings.get(0).piece());
            if (shield[0] > shield[1]) return null;
        }

        Map<Long, Road> roads = new LinkedHashMap<>();
        // Road points of ordinary lots. addRoad keeps four blocks level on each side of any
        // junction lying on a road.
        List<BlockPos> junctions = buildings.stream().filter(p ->
                !List.of("shrine", "mountain_gate", "bridge").contains(p.name()))
                .map(p -> new BlockPos(center.m_123341_() + p.lot().roadX(), 0, center.m_123343_() + p.lot().roadZ())).toList();
        // Every layout must hold a bridge; otherwise orElseThrow throws.
        Planned bridge = buildings.stream().filter(p -> p.name().equals("bridge")).findFirst().orElseThrow();
        // The deck goes in first so roads crossing it must match its heights and cannot overwrite
        // it.
        addBridgeRoad(roads, bridge);
        if (ancestral) {
            Planned shrine = buildings.get(0);
            for (QingqiuLayout.Arm arm : layout.arms()) {
                Planned gate = buildings.stream().filter(p -> p.name().equals("mountain_gate")
                        && p.lot().turns() == arm.turns()).findFirst().orElseThrow();
                // Each arm starts 16 blocks from the center along its turns, at the shrine
                // entrance's height.
                BlockPos begin = relative(center, 0, -16, arm.turns(), shrine.entrance().m_123342_());
                BlockPos end = gate.piece().worldPosition(new BlockPos(8, 0, 4));
                // Arms with a bridge run from the start to the bridge's far end at local (3, 1,
                // 24), then from the bridge entrance to the gate.
                if (arm.bridge()) {
                    if (!addRoad(terrain, roads, junctions, begin, bridge.piece().worldPosition(new BlockPos(3, 1, 24)))
                            || !addRoad(terrain, roads, junctions, bridge.entrance(), end)) return null;
                } else if (!addRoad(terrain, roads, junctions, begin, end)) return null;
            }
        } else {
            Planned gate = buildings.stream().filter(p -> p.name().equals("mountain_gate")).findFirst().orElseThrow();
            // The village road runs 54 blocks out along villageTurns and ends at ground height
            // there.
            BlockPos end = relative(center, 0, 54, layout.villageTurns(), y);
            end = new BlockPos(end.m_123341_(), terrain.height(end.m_123341_(), end.m_123343_()), end.m_123343_());
            if (!addRoad(terrain, roads, junctions, gate.piece().worldPosition(new BlockPos(8, 0, 4)), bridge.entrance())
                    || !addRoad(terrain, roads, junctions, bridge.piece().worldPosition(new BlockPos(3, 1, 24)), end)) return null;
        }

        // Snapshot of trunk roads before spurs are added, so lamps line the trunk alone.
        List<Road> trunk = List.copyOf(roads.values());
        for (Planned building : buildings) {
            if (List.of("shrine", "mountain_gate", "bridge").contains(building.name())) continue;
            // Each ordinary lot's road point must already be a trunk column; otherwise the plan
            // fails.
            Road junction = roads.get(key(center.m_123341_() + building.lot().roadX(),
                    center.m_123343_() + building.lot().roadZ()));
            if (junction == null) return null;
            if (!addRoad(terrain, roads, junctions, junction.at(), building.entrance(), 2)) return null;
        }
        return new Plan(y, List.copyOf(buildings), List.copyOf(roads.values()),
                planLamps(c, center, ancestral, buildings, trunk));
    }

    /**
     * Retries a gate on its arm's axis, stepping inward from the layout's gate distance. Example:
     * distance 120 on a full-layout bridge arm tries 116, 112 and 108, then gives up.
     */
    private static Planned inwardGate(Terrain terrain, BlockPos center, QingqiuLayout.Layout layout,
                                      QingqiuLayout.Lot lot) {
        QingqiuLayout.Arm arm = layout.arms().stream().filter(a -> a.turns() == lot.turns()).findFirst().orElse(null);
        if (arm == null) return null;
        int min = layout.compact() ? arm.bridge() ? COMPACT_GATE_MIN_BRIDGE : COMPACT_GATE_MIN
                : arm.bridge() ? GATE_MIN_BRIDGE : GATE_MIN;
        for (int distance = arm.gateDistance() - GATE_STEP; distance >= min; distance -= GATE_STEP) {
            QingqiuLayout.Point at = QingqiuLayout.rotate(0, -distance, lot.turns());
            Planned gate = planBuilding(terrain, center.m_123341_(), center.m_123343_(),
                    new QingqiuLayout.Lot("mountain_gate", at.x(), at.z(), lot.turns(), at.x(), at.z()));
            if (gate != null) return gate;
        }
        return null;
    }

    /**
     * Samples nine footprint points: the corners, the edge midpoints and the center of the rotated
     * template. Example: a 17×9 footprint uses dx -8, 0, 8 and dz -4, 0, 4; width 16 uses -8, 0,
     * 7. The piece sits at the highest sample, so sampled ground never rises above its floor.
     */
    private static Planned planBuilding(Terrain terrain, int cx, int cz, QingqiuLayout.Lot lot) {
        Structure.GenerationContext c = terrain.context;
        StructureTemplate template = c.f_226625_().m_230359_(id(lot.name()));
        net.minecraft.core.Vec3i size = template.m_163801_();
        // A template of zero width cannot be placed, so the lot fails.
        if (size.m_123341_() == 0) return null;
        BlockPos pivot = new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2);
        Rotation rot = rotation(lot.turns());
        int bx = cx + lot.x(), bz = cz + lot.z();
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        boolean shrine = lot.name().equals("shrine");
        // Every footprint sample must lie in the patch before any terrain height is read.
        for (int dx : new int[]{-size.m_123341_() / 2, 0, size.m_123341_() - 1 - size.m_123341_() / 2})
            for (int dz : new int[]{-size.m_123343_() / 2, 0, size.m_123343_() - 1 - size.m_123343_() / 2}) {
            // Samples are rotated about the origin with the lot's rotation, matching the placed
            // piece.
            BlockPos sample = StructureTemplate.m_74593_(new BlockPos(dx, 0, dz), Mirror.NONE, rot, BlockPos.f_121853_);
            if (!mayHold(terrain, bx + sample.m_123341_(), bz + sample.m_123343_(),
                    terrain.ancestral && lot.name().equals("mountain_gate"))) return null;
        }
        for (int dx : new int[]{-size.m_123341_() / 2, 0, size.m_123341_() - 1 - size.m_123341_() / 2})
            for (int dz : new int[]{-size.m_123343_() / 2, 0, size.m_123343_() - 1 - size.m_123343_() / 2}) {
            BlockPos sample = StructureTemplate.m_74593_(new BlockPos(dx, 0, dz), Mirror.NONE, rot, BlockPos.f_121853_);
            int sx = bx + sample.m_123341_(), sz = bz + sample.m_123343_();
            int h = terrain.height(sx, sz);
            low = Math.min(low, h);
            high = Math.max(high, h);
            boolean gate = lot.name().equals("mountain_gate");
            // Non-legacy ancestral gates accept fringe ground, other non-legacy ancestral lots
            // accept settlement ground, and everything else must be Qingqiu ground.
            if ((terrain.ancestral ? (gate ? !fringeGround(terrain, sx, h, sz) : !settlementGround(terrain, sx, h, sz))
                    : !qingqiu(c, sx, h, sz))) return null;
            if (terrain.ancestral && gate && terrain.wet(sx, sz)) return null;
        }
        // Example: a non-legacy ancestral bridge with samples from 70 to 81 spreads 11 blocks,
        // within 12; at 83 it spreads 13 and fails.
        int drop = !terrain.ancestral ? VILLAGE_DROP
                : shrine ? ANCESTRAL_SHRINE_DROP
                : lot.name().equals("bridge") ? ANCESTRAL_BRIDGE_DROP : ANCESTRAL_LOT_DROP;
        // The template top must also stay below the height limit read from the context, and no
        // sample may lie below 60.
        if (high - low > drop
                || high + size.m_123342_() >= c.f_226629_().m_151558_() || low < 60) return null;
        BlockPos origin = new BlockPos(bx - pivot.m_123341_(), high, bz - pivot.m_123343_());
        QingqiuBuildingPiece piece = new QingqiuBuildingPiece(c.f_226625_(), id(lot.name()), origin, rot, pivot);
        if (terrain.ancestral) piece.withTerrace();
        // The entrance is the pivot column on the front edge, z = 0. For the bridge it is one
        // block higher, matching the deck.
        return new Planned(piece, piece.worldPosition(new BlockPos(pivot.m_123341_(), lot.name().equals("bridge") ? 1 : 0, 0)), lot);
    }

    /**
     * Block coordinates shift right by 2 for the biome lookup; x = -1 gives -1 because the shift
     * rounds toward negative infinity.
     */
    private static boolean qingqiu(Structure.GenerationContext c, int x, int y, int z) {
        if (c.f_226623_() instanceof QingqiuBiomeSource source && source.patchAt(x, z) == null) return false;
        return QingqiuSpawnPolicy.isQingqiu(c.f_226623_().m_203407_(x >> 2, y >> 2, z >> 2, c.f_226624_().m_224579_()));
    }

    private static boolean settlementGround(Terrain terrain, int x, int y, int z) {
        Structure.GenerationContext c = terrain.context;
        if (c.f_226623_() instanceof QingqiuBiomeSource source && source.patchAt(x, z) == null) return false;
        Holder<Biome> biome = c.f_226623_().m_203407_(x >> 2, y >> 2, z >> 2, c.f_226624_().m_224579_());
        if (QingqiuSpawnPolicy.isQingqiu(biome)) return true;
        // A biome without a key is treated as "ocean" and therefore rejected.
        String path = biome.m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("ocean");
        if (path.contains("ocean") || path.contains("sea") || path.contains("cave")
                || path.contains("grotto") || path.contains("deep_dark") || path.contains("volcan")) return false;
        // River, beach and shore biomes are accepted only on dry columns; all other non-excluded
        // biomes pass outright.
        return (!path.contains("river") && !path.contains("beach") && !path.contains("shore")) || !terrain.wet(x, z);
    }

    /**
     * Always true for non-Qingqiu sources and inside any patch. Outside a patch, only fringe
     * checks within 1.12 radii pass; e.g. radiusX 200 and x 220 beyond the center gives 1.21 ≤
     * 1.2544.
     */
    private static boolean mayHold(Terrain terrain, int x, int z, boolean fringe) {
        if (!(terrain.context.f_226623_() instanceof QingqiuBiomeSource source) || source.patchAt(x, z) != null) return true;
        QingqiuBiomeSource.Patch patch = terrain.patch;
        if (!fringe || patch == null) return false;
        double dx = (double) (x - patch.centerX()) / patch.radiusX();
        double dz = (double) (z - patch.centerZ()) / patch.radiusZ();
        return dx * dx + dz * dz <= FRINGE * FRINGE;
    }

    /**
     * Settlement ground passes anywhere. Otherwise the column must lie outside every patch, within
     * the fringe ellipse of the recorded patch, dry, and in a biome whose path holds none of the
     * listed words.
     */
    private static boolean fringeGround(Terrain terrain, int x, int y, int z) {
        if (settlementGround(terrain, x, y, z)) return true;
        QingqiuBiomeSource.Patch patch = terrain.patch;
        Structure.GenerationContext c = terrain.context;
        if (patch == null || !(c.f_226623_() instanceof QingqiuBiomeSource source)
                || source.patchAt(x, z) != null) return false;
        double dx = (double) (x - patch.centerX()) / patch.radiusX();
        double dz = (double) (z - patch.centerZ()) / patch.radiusZ();
        if (dx * dx + dz * dz > FRINGE * FRINGE
                || terrain.wet(x, z)) return false;
        String path = c.f_226623_().m_203407_(x >> 2, y >> 2, z >> 2, c.f_226624_().m_224579_())
                .m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("ocean");
        return !path.contains("ocean") && !path.contains("sea") && !path.contains("river")
                && !path.contains("beach") && !path.contains("shore")
                && !path.contains("cave") && !path.contains("grotto")
                && !path.contains("deep_dark") && !path.contains("volcan")
                && !path.contains("taotie");
    }

    private static boolean addRoad(Terrain terrain, Map<Long, Road> roads, List<BlockPos> junctions,
                                   BlockPos a, BlockPos b) {
        // Trunk roads use half-width 3; lot spurs pass 2.
        return addRoad(terrain, roads, junctions, a, b, 3);
    }

    /**
     * Lays a straight axis-aligned road from a to b and records one Road per column. Diagonal
     * spans fail. Level stretches cover four edges at the start, three at the end and ±4 around
     * junctions on the line. Every other edge starts a new group, and each group may differ from
     * the previous by at most one block.
     */
    private static boolean addRoad(Terrain terrain, Map<Long, Road> roads, List<BlockPos> junctions,
                                   BlockPos a, BlockPos b, int halfWidth) {
        Structure.GenerationContext c = terrain.context;
        int dx = b.m_123341_() - a.m_123341_(), dz = b.m_123343_() - a.m_123343_();
        if (dx != 0 && dz != 0) return false;
        int length = Math.abs(dx) + Math.abs(dz), sx = Integer.signum(dx), sz = Integer.signum(dz);
        // A zero-length road succeeds only when both ends share a height.
        if (length == 0) return a.m_123342_() == b.m_123342_();
        boolean[] levelEdges = new boolean[length];
        flatten(levelEdges, 0, 4);
        flatten(levelEdges, length - 3, length);
        for (BlockPos junction : junctions) {
            int jx = junction.m_123341_() - a.m_123341_(), jz = junction.m_123343_() - a.m_123343_();
            // Only junctions lying on this road's line count.
            if ((dx == 0 ? jx : jz) != 0) continue;
            int index = dx == 0 ? jz * sz : jx * sx;
            if (index >= 0 && index <= length) flatten(levelEdges, index - 4, index + 4);
        }
        int[] groups = new int[length + 1], ground = new int[length + 1];
        // Example: length 10 with edges 0–3 and 7–9 level gives groups 0 for i = 0–4, then 1, 2,
        // and 3 for i = 7–10, so lastGroup = 3.
        for (int i = 1; i <= length; i++) groups[i] = groups[i - 1] + (levelEdges[i - 1] ? 0 : 1);
        int lastGroup = groups[length];
        // Each group changes by at most one block, so an end-height gap larger than lastGroup
        // cannot be bridged.
        if (Math.abs(b.m_123342_() - a.m_123342_()) > lastGroup) return false;
        List<List<Integer>> samples = new ArrayList<>();
        for (int i = 0; i <= lastGroup; i++) samples.add(new ArrayList<>());
        // Cheap patch check every eight blocks before any terrain height is sampled.
        for (int i = 0; i <= length; i += 8) {
            if (!mayHold(terrain, a.m_123341_() + sx * i, a.m_123343_() + sz * i, terrain.ancestral)) return false;
        }
        for (int i = 0; i <= length; i++) {
            int x = a.m_123341_() + sx * i, z = a.m_123343_() + sz * i;
            ground[i] = terrain.height(x, z);
            samples.get(groups[i]).add(ground[i]);
            // Any column below 60 fails; the ground type is checked every eighth column.
            if (ground[i] < 60 || (i % 8 == 0 && (terrain.ancestral
                    ? !fringeGround(terrain, x, ground[i], z)
                    : !qingqiu(c, x, ground[i], z)))) return false;
        }
        int[] groupHeight = new int[lastGroup + 1];
        groupHeight[0] = a.m_123342_();
        for (int g = 1; g <= lastGroup; g++) {
            List<Integer> values = samples.get(g);
            Collections.sort(values);
            // Each group is clamped to ±1 from the previous group and to within the remaining
            // group count of b's height, so the last group lands exactly on b. Example: b at 70
            // with lastGroup 3 bounds group 1 to 68–72.
            int low = Math.max(groupHeight[g - 1] - 1, b.m_123342_() - (lastGroup - g));
            int high = Math.min(groupHeight[g - 1] + 1, b.m_123342_() + (lastGroup - g));
            // Within those bounds the group takes the median of its sorted ground samples.
            groupHeight[g] = Math.max(low, Math.min(high, values.get(values.size() / 2)));
        }
        int[] heights = new int[length + 1];
        for (int i = 0; i <= length; i++) {
            heights[i] = groupHeight[groups[i]];
            // A road more than 24 blocks above or below the ground at any column fails.
            if (Math.abs(heights[i] - ground[i]) > 24) return false;
        }
        Direction along = dx != 0
                ? (sx > 0 ? Direction.EAST : Direction.WEST)
                : (sz > 0 ? Direction.SOUTH : Direction.NORTH);
        for (int i = 0; i <= length; i++) {
            BlockPos p = new BlockPos(a.m_123341_() + sx * i, heights[i], a.m_123343_() + sz * i);
            // A column higher than one neighbour is a step, and higher than both is a crest.
            // Direction reverses when the next column is lower.
            boolean lowerBefore = i > 0 && heights[i - 1] < heights[i];
            boolean lowerAfter = i < length && heights[i + 1] < heights[i];
            Direction dir = lowerAfter ? along.m_122424_() : along;
            boolean crest = lowerBefore && lowerAfter;
            Road old = roads.get(key(p.m_123341_(), p.m_123343_()));
            // Meeting an existing column at another height fails. Existing hidden bridge columns
            // and the road's own endpoints keep their earlier entry.
            if (old != null && old.at().m_123342_() != p.m_123342_()) return false;
            if (old != null && (!old.visible() || i == 0 || i == length)) continue;
            roads.put(key(p.m_123341_(), p.m_123343_()), new Road(p, dir,
                    (lowerBefore || lowerAfter) && !crest, crest, true, halfWidth));
        }
        return true;
    }

    /**
     * Marks edges in the half-open range from..to, clamped to the array, so out-of-range requests
     * near the ends are safe no-ops.
     */
    private static void flatten(boolean[] edges, int from, int to) {
        for (int i = Math.max(0, from); i < Math.min(edges.length, to); i++) edges[i] = true;
    }

    /**
     * Reserves 25 deck columns along the bridge's local z from 0 to 24. Height is 1 + min(i, 24 -
     * i, 6) / 2: i = 0 gives 1, i = 5 gives 3, i = 6 to 18 give 4. The columns are invisible and
     * never drawn as paths.
     */
    private static void addBridgeRoad(Map<Long, Road> roads, Planned bridge) {
        for (int i = 0; i < 25; i++) {
            BlockPos p = bridge.piece().worldPosition(new BlockPos(3, 1 + Math.min(Math.min(i, 24 - i), 6) / 2, i));
            roads.put(key(p.m_123341_(), p.m_123343_()), new Road(p, Direction.NORTH, false, false, false, 3));
        }
    }

    /**
     * On each visible trunk column whose x + z is a multiple of 18, places a lamp 6 blocks to each
     * side and one block up. A lamp is skipped if it falls inside any building box inflated by 2,
     * or if the road column is within 5 of any lot's road point on both axes.
     */
    private static List<QingqiuBuildingPiece> planLamps(Structure.GenerationContext c, BlockPos center, boolean ancestral,
                                                         List<Planned> buildings, List<Road> roads) {
        List<QingqiuBuildingPiece> lamps = new ArrayList<>();
        String name = ancestral ? "large_streetlight" : "small_streetlight";
        net.minecraft.core.Vec3i size = c.f_226625_().m_230359_(id(name)).m_163801_();
        BlockPos pivot = new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2);
        for (Road road : roads) {
            if (!road.visible() || Math.floorMod(road.at().m_123341_() + road.at().m_123343_(), 18) != 0) continue;
            for (int side : new int[]{-1, 1}) {
                BlockPos at = road.at().m_5484_(road.direction().m_122427_(), side * 6).m_7494_();
                if (buildings.stream().anyMatch(p -> p.piece().m_73547_().m_191961_(2).m_71051_(at)
                        || Math.abs(p.lot().roadX() + center.m_123341_() - road.at().m_123341_()) < 5
                        && Math.abs(p.lot().roadZ() + center.m_123343_() - road.at().m_123343_()) < 5)) continue;
                // The origin is offset by the pivot so the pivot sits on the lamp spot; the two
                // sides face opposite ways.
                lamps.add(new QingqiuBuildingPiece(c.f_226625_(), id(name), at.m_121996_(pivot),
                        side < 0 ? Rotation.NONE : Rotation.CLOCKWISE_180, pivot));
            }
        }
        return List.copyOf(lamps);
    }

    private static BlockPos relative(BlockPos center, int x, int z, int turns, int y) {
        QingqiuLayout.Point p = QingqiuLayout.rotate(x, z, turns);
        return new BlockPos(center.m_123341_() + p.x(), y, center.m_123343_() + p.z());
    }

    /**
     * floorMod keeps negative turns valid: -1 becomes 3, which maps to counterclockwise 90.
     */
    private static Rotation rotation(int turns) {
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    private static ResourceLocation id(String name) {
        return new ResourceLocation("teldavo_cultivation", "qingqiu/" + name);
    }

    /**
     * Packs the column with y fixed at 0, so entries at any height collide on the same key.
     */
    private static long key(int x, int z) {
        return BlockPos.m_121882_(x, 0, z);
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.QINGQIU_VILLAGE.get();
    }
}
