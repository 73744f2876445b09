/*
 * Decides where demon towers may start: a chunk must first pass the inherited random-spread grid
 * check, then a chain of extra gates, and any failing gate rejects it. The gates run in a fixed
 * order: the city policy must be ready, the TowerRegions377 area must be untouched, and in the
 * Lingjie dimension the untouched374 halo must be clear. After that come tower terrain, conflicts
 * with the configured avoid sets, Qingqiu overlap, and city clearance. Each level's verdicts are
 * memoised per chunk, and predicted or footprint boxes of avoided structures are memoised per
 * level in a shared static map. The two QA methods run the same gates and the same box logic but
 * report a reason string instead of a boolean.
 */
package com.teldavo.cultivation.worldgen.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.city.CityGenerationPolicy;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.HorizontalFootprint;
import com.teldavo.cultivation.worldgen.SectPlacementPolicy;
import com.teldavo.cultivation.worldgen.lingjie.LingjieSpreadPlacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 魔塔分布仲裁。
 *
 * <p>在常规 RandomSpread 的网格/盐值命中之上，追加门禁：区块未被探索、
 * 灵界内区域未被触碰、魔塔地形可用、与指定结构集不冲突、不与青丘重叠，
 * 以及与城市保持净距。</p>
 */
public final class TowerSpreadPlacement extends RandomSpreadStructurePlacement {
    /** 以区块中心为原点的水平判定半径。 */
    public static final int REACH = 33;

    /** 塔中心与城市区域的最小净距。 */
    public static final int CITY_CLEARANCE = 41;

    /**
     * The base random-spread fields plus spacing and separation are decoded first; spread type,
     * dimension and the avoid list come from the Extra map codec, and validate then runs on the
     * built object.
     */
    public static final Codec<TowerSpreadPlacement> CODEC = ExtraCodecs.m_285994_(
        RecordCodecBuilder.mapCodec(instance ->
            RandomSpreadStructurePlacement.m_227041_(instance)
                .and(instance.group(
                    Codec.intRange(0, 4096).<Integer>fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::m_205003_),
                    Codec.intRange(0, 4096).<Integer>fieldOf("separation").forGetter(RandomSpreadStructurePlacement::m_205004_),
                    Extra.MAP_CODEC.forGetter(p -> new Extra(p.m_205005_(), p.dimension, p.avoid))))
                .apply(instance, (locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone, spacing, separation, extra) ->
                    new TowerSpreadPlacement(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone,
                        spacing, separation, extra.spreadType(), extra.dimension(), extra.avoid()))),
        TowerSpreadPlacement::validate).codec();

    /**
     * Rejects a spacing that is not strictly larger than separation; for example spacing 32 with
     * separation 32 fails, while 32 with 8 passes.
     */
    private static DataResult<TowerSpreadPlacement> validate(TowerSpreadPlacement value) {
        return value.m_205003_() <= value.m_205004_()
            ? DataResult.error(() -> "Spacing has to be larger than separation")
            : DataResult.success(value);
    }

    /**
     * Only levels whose key equals this dimension can ever accept a tower; levelFor returns null
     * for all others.
     */
    private final ResourceKey<Level> dimension;
    private final List<Avoid> avoid;
    /**
     * Weak keys let an unloaded ServerLevel be collected together with its memo; each inner map
     * holds a packed chunk key mapped to "" for a pass or to a reason string for a rejection.
     */
    private final Map<ServerLevel, Map<Long, String>> verdicts = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Lazily filled by tower(); volatile so a value found on one worldgen thread is seen by the
     * others without locking.
     */
    private volatile DemonTowerStructure tower;

    public TowerSpreadPlacement(Vec3i locateOffset,
                                StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
                                float frequency,
                                int salt,
                                Optional<StructurePlacement.ExclusionZone> exclusionZone,
                                int spacing,
                                int separation,
                                RandomSpreadType spreadType,
                                ResourceKey<Level> dimension,
                                List<Avoid> avoid) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone, spacing, separation, spreadType);
        this.dimension = dimension;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list cannot
        // alter the avoid rules, and a null element throws here.
        this.avoid = List.copyOf(avoid);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public List<Avoid> avoid() {
        return avoid;
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState params, int chunkX, int chunkZ) {
        // The inherited grid and salt check runs first, so the costlier gates only run for chunks
        // the grid already selected.
        if (!super.m_214090_(params, chunkX, chunkZ)) return false;
        // A null level (no running server, or state that does not belong to this dimension's
        // level) rejects the chunk instead of guessing.
        ServerLevel level = levelFor(params);
        return level != null && verdict(level, params, chunkX, chunkZ).isEmpty();
    }

    private ServerLevel levelFor(ChunkGeneratorStructureState params) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        ServerLevel level = server.m_129880_(dimension);
        // The level is returned only when its chunk source yields the very same object as params,
        // so a state from another level or generator never gets its gates evaluated against this
        // one.
        return level != null && level.m_7726_().m_214994_() == params.m_255046_() ? level : null;
    }

    /**
     * Returns "" when every gate passes. A result is cached only once the tower regions report a
     * count of zero or more and the city policy is ready; before that each call recomputes, since
     * those gates can still change.
     */
    private String verdict(ServerLevel level, ChunkGeneratorStructureState params, int chunkX, int chunkZ) {
        Map<Long, String> memo;
        // The lock is held so two threads cannot each create a separate inner map for the same
        // level and lose entries written into the other.
        synchronized (verdicts) {
            memo = verdicts.computeIfAbsent(level, loadedLevel -> new ConcurrentHashMap<>());
        }
        // The chunk coordinates are packed into a single long, which serves as the memo key.
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        String cached = memo.get(key);
        if (cached != null) return cached;
        String result = gateReason(level, params, chunkX, chunkZ, true, true);
        // Results are only stored once both gates they depend on have settled; before that, a
        // "city_policy" or region answer could change, so it is recomputed on every call.
        if (TowerRegions377.frozenRegionCount(level) >= 0 && CityGenerationPolicy.ready(level)) {
            // When the cap of MEMO entries is exceeded the whole map is dropped rather than
            // evicting single entries, trading some recomputation for bounded memory.
            if (memo.size() > MEMO) memo.clear();
            // A pass is stored as "" because a ConcurrentHashMap cannot hold null values.
            memo.put(key, result == null ? "" : result);
            return result == null ? "" : result;
        }
        return result == null ? "" : result;
    }

    private String gateReason(ServerLevel level, ChunkGeneratorStructureState params,
                              int chunkX, int chunkZ, boolean checkStructures, boolean checkTerrain) {
        // The chunk centre in block coordinates; for chunk 2 this is 2*16+8 = 40.
        int centerX = (chunkX << 4) + 8;
        int centerZ = (chunkZ << 4) + 8;
        if (!CityGenerationPolicy.ready(level)) {
            return "city_policy";
        }
        // The REACH square is converted into chunk bounds; for chunk 0 the centre is 8, so 8-33 =
        // -25 >> 4 gives -2 and 8+33 = 41 >> 4 gives 2, covering chunks -2..2 on each axis.
        if (!TowerRegions377.untouched(level, (centerX - REACH) >> 4, (centerZ - REACH) >> 4,
            (centerX + REACH) >> 4, (centerZ + REACH) >> 4)) {
            return "explored377";
        }
        boolean lingjie = dimension.equals(ModDimensions.LINGJIE);
        if (lingjie) {
            // A halo of 8 chunks (128 blocks) around the chunk's own 16-block span; for chunk 1
            // the checked X range is 16-128 = -112 up to 16+15+128 = 159.
            int haloBlocks = 8 * 16;
            if (!CityGenerationPolicy.untouched374(level,
                (chunkX << 4) - haloBlocks, (chunkZ << 4) - haloBlocks,
                (chunkX << 4) + 15 + haloBlocks, (chunkZ << 4) + 15 + haloBlocks)) {
                return "untouched374";
            }
        }
        if (checkTerrain) {
            // 魔塔在此区块找不到可生成的位置时拒绝。
            DemonTowerStructure t = tower(params);
            // The terrain gate is skipped when no DemonTowerStructure has been found for this
            // placement; it rejects only when the tower's own result for this chunk context comes
            // back empty.
            if (t != null && t.m_262864_(new Structure.GenerationContext(level.m_9598_(),
                level.m_7726_().m_8481_(), level.m_7726_().m_8481_().m_62218_(), params.m_255046_(),
                level.m_215082_(), level.m_7328_(), new ChunkPos(chunkX, chunkZ),
                level, t.m_226559_()::m_203333_)).isEmpty()) {
                return "tower_terrain";
            }
        }
        // checkStructures is always true from verdict; only the QA entry point can turn the
        // avoid-set check off.
        String structureRead = checkStructures ? structureConflict(level, params, chunkX, chunkZ) : null;
        if (structureRead != null) return structureRead;
        ServerChunkCache source = level.m_7726_();
        // The Qingqiu test uses the same REACH footprint around the chunk centre that the other
        // gates use.
        if (SectPlacementPolicy.overlapsQingqiu(source.m_8481_().m_62218_(),
            source.m_214994_().m_224579_(),
            SectPlacementPolicy.footprint(centerX, centerZ, REACH))) {
            return "qingqiu";
        }
        // 主世界按净距范围检查城市；灵界交由 lingjieAllows 判定候选区块。
        if (lingjie) {
            return LingjieSpreadPlacement.lingjieAllows(level, chunkX, chunkZ) ? null : "city";
        }
        // The city test uses a square of plus or minus CITY_CLEARANCE blocks; for a centre at 40
        // that covers blocks -1..81 on each axis.
        return LingjieSpreadPlacement.cityReaches(level, centerX - CITY_CLEARANCE,
            centerZ - CITY_CLEARANCE, centerX + CITY_CLEARANCE, centerZ + CITY_CLEARANCE)
            ? "city" : null;
    }

    private DemonTowerStructure tower(ChunkGeneratorStructureState params) {
        // A found tower is cached for good, but a miss is not, so later calls search the structure
        // sets again.
        DemonTowerStructure cached = tower;
        if (cached != null) return cached;
        for (Holder<StructureSet> entry : params.m_255252_()) {
            // Only structure sets whose placement is this exact instance (compared by reference)
            // are searched, so towers placed by other placement objects are ignored.
            if (entry.m_203334_().f_210004_() != this) continue;
            for (StructureSet.StructureSelectionEntry selection : entry.m_203334_().f_210003_()) {
                if (selection.f_210026_().m_203334_() instanceof DemonTowerStructure structure) {
                    tower = structure;
                    return structure;
                }
            }
        }
        return null;
    }

    private String structureConflict(ServerLevel level, ChunkGeneratorStructureState params, int chunkX, int chunkZ) {
        List<Holder<StructureSet>> possible = params.m_255252_();
        int centerX = (chunkX << 4) + 8;
        int centerZ = (chunkZ << 4) + 8;
        for (Avoid entry : avoid) {
            // Avoid entries whose set cannot generate under the current state are ignored
            // entirely.
            if (!possible.contains(entry.set())) continue;
            for (ChunkPos start : starts(level, params, entry.set().m_203334_(), chunkX, chunkZ, entry.range())) {
                // "start" mode uses the predicted real structure; "grid" mode uses declared
                // footprints only when every entry in the set provides them, and otherwise yields
                // null, which is counted as a conflict.
                int[] bounded = entry.mode().equals("start") ? predicted(level, entry, start)
                    : footprintsOnly(entry.set().m_203334_()) ? footprint(level, entry, start) : null;
                // 无合法结构或包围盒够不到时跳过；包围盒未知（null）时按冲突处理。
                if (bounded == INVALID || bounded != null && !reaches(bounded, centerX, centerZ)) continue;
                // The reason string carries the set id, so rejections can be traced back to the
                // avoid entry that caused them.
                return "structure " + entry.id();
            }
        }
        return null;
    }

    /**
     * Collects the start chunks of a set that fall within range chunks of the given chunk on both
     * axes, and keeps only those the set's placement accepts.
     */
    private static List<ChunkPos> starts(ServerLevel level, ChunkGeneratorStructureState params,
                                         StructureSet set, int chunkX, int chunkZ, int range) {
        List<ChunkPos> out = new ArrayList<>();
        if (set.f_210004_() instanceof RandomSpreadStructurePlacement grid) {
            int spacing = grid.m_205003_();
            // The grid cells covering chunkX±range are enumerated; with spacing 32, chunk 10 and
            // range 5 only cell 0 is visited, while chunk -3 (chunks -8..2) visits cells -1 and 0.
            for (int gx = Math.floorDiv(chunkX - range, spacing); gx <= Math.floorDiv(chunkX + range, spacing); gx++) {
                for (int gz = Math.floorDiv(chunkZ - range, spacing); gz <= Math.floorDiv(chunkZ + range, spacing); gz++) {
                    ChunkPos start = grid.m_227008_(params.m_254887_(), gx * spacing, gz * spacing);
                    // A cell's candidate start may lie outside the window even when the cell
                    // overlaps it, so the distance is checked again before the placement test.
                    if (Math.abs(start.f_45578_ - chunkX) <= range && Math.abs(start.f_45579_ - chunkZ) <= range
                        && grid.m_255071_(params, start.f_45578_, start.f_45579_)) out.add(start);
                }
            }
        } else {
            // Placements that are not random-spread have no grid to enumerate, so every chunk in
            // the (2*range+1) square is tested one by one.
            for (int x = chunkX - range; x <= chunkX + range; x++) {
                for (int z = chunkZ - range; z <= chunkZ + range; z++) {
                    if (set.f_210004_().m_255071_(params, x, z)) out.add(new ChunkPos(x, z));
                }
            }
        }
        return out;
    }

    /**
     * True only when every entry implements HorizontalFootprint; an empty set returns false, which
     * makes structureConflict treat it as an unknown box.
     */
    private static boolean footprintsOnly(StructureSet set) {
        for (StructureSet.StructureSelectionEntry entry : set.f_210003_()) {
            if (!(entry.f_210026_().m_203334_() instanceof HorizontalFootprint)) return false;
        }
        return !set.f_210003_().isEmpty();
    }

    /**
     * Reads each group of four ints as lowX, lowZ, highX, highZ and tests it against the REACH
     * square around the centre; a trailing incomplete group is ignored, and an empty array never
     * reaches.
     */
    private static boolean reaches(int[] boxes, int centerX, int centerZ) {
        for (int i = 0; i + 3 < boxes.length; i += 4) {
            // Example: a box spanning X 100..120 with centre X 150 overlaps, because 100 <= 183
            // and 120 >= 117.
            if (boxes[i] <= centerX + REACH && boxes[i + 2] >= centerX - REACH
                && boxes[i + 1] <= centerZ + REACH && boxes[i + 3] >= centerZ - REACH) return true;
        }
        return false;
    }

    /** 按维度缓存各结构启动点的水平包围盒。 */
    private static final Map<ServerLevel, Map<String, int[]>> STARTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A sentinel compared by reference to mean that no candidate structure produced a valid start,
     * which is distinct from a freshly built empty array.
     */
    private static final int[] INVALID = new int[0];
    private static final int MEMO = 8192;

    /**
     * Creates the per-level box memo under the map lock, the same pattern verdict uses.
     */
    private static Map<String, int[]> startMemo(ServerLevel level) {
        synchronized (STARTS) {
            return STARTS.computeIfAbsent(level, k -> new ConcurrentHashMap<>());
        }
    }

    /**
     * Precondition: footprintsOnly is true for the set, otherwise the cast below throws.
     */
    private static int[] footprint(ServerLevel level, Avoid entry, ChunkPos start) {
        Map<String, int[]> memo = startMemo(level);
        // Keys are prefixed with "f|" so that footprint results and predicted ("s|") results for
        // the same start never collide.
        String key = "f|" + entry.id() + "|" + start.m_45588_();
        int[] cached = memo.get(key);
        if (cached != null) return cached;
        List<Integer> boxes = new ArrayList<>();
        // The footprints of all entries are concatenated rather than one being chosen, so the
        // result covers every structure the set could place.
        for (StructureSet.StructureSelectionEntry selection : entry.set().m_203334_().f_210003_()) {
            for (int box : ((HorizontalFootprint) selection.f_210026_().m_203334_())
                .horizontalFootprint(level.m_215082_(), level.m_7328_(), start)) boxes.add(box);
        }
        int[] out = boxes.stream().mapToInt(Integer::intValue).toArray();
        if (memo.size() > MEMO) memo.clear();
        memo.put(key, out);
        return out;
    }

    /** 按结构集的权重与随机种子预测实际生成的结构，返回其各部件的水平包围盒；无合法结构时为 INVALID。 */
    private static int[] predicted(ServerLevel level, Avoid entry, ChunkPos start) {
        Map<String, int[]> memo = startMemo(level);
        String key = "s|" + entry.id() + "|" + start.m_45588_();
        int[] cached = memo.get(key);
        if (cached != null) return cached;
        ServerChunkCache source = level.m_7726_();
        ChunkGenerator generator = source.m_8481_();
        List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>(entry.set().m_203334_().f_210003_());
        int[] out = INVALID;
        // The random is seeded from the level seed and the start chunk coordinates, so repeated
        // predictions for the same start yield the same choice.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.m_190068_(level.m_7328_(), start.f_45578_, start.f_45579_);
        // Total weight of the remaining candidates; it is reduced as each tried entry is removed.
        int weight = entries.stream().mapToInt(StructureSet.StructureSelectionEntry::f_210027_).sum();
        while (!entries.isEmpty()) {
            int target = 0;
            // A set with a single entry takes that entry without rolling.
            if (entry.set().m_203334_().f_210003_().size() > 1) {
                // Walks the entries subtracting weights until the roll goes negative; with weights
                // 3 and 1, a roll of 2 picks index 0, while a roll of 3 leaves 0, then -1, and
                // picks index 1.
                int roll = random.m_188503_(weight);
                for (StructureSet.StructureSelectionEntry option : entries) {
                    roll -= option.f_210027_();
                    if (roll < 0) break;
                    target++;
                }
            }
            // The tried entry is removed, so if its start is invalid the next roll only chooses
            // among the others.
            StructureSet.StructureSelectionEntry selected = entries.remove(target);
            weight -= selected.f_210027_();
            Structure structure = selected.f_210026_().m_203334_();
            StructureStart result = structure.m_226596_(level.m_9598_(), generator, generator.m_62218_(), source.m_214994_(),
                level.m_215082_(), level.m_7328_(), start, 0, level, structure.m_226559_()::m_203333_);
            // An invalid start moves on to the next candidate; if none succeeds, out stays
            // INVALID.
            if (!result.m_73603_()) continue;
            List<StructurePiece> pieces = result.m_73602_();
            // Four ints per piece, in the order that reaches reads.
            out = new int[pieces.size() * 4];
            int n = 0;
            for (StructurePiece p : pieces) {
                BoundingBox b = p.m_73547_();
                out[n++] = b.m_162395_();
                out[n++] = b.m_162398_();
                out[n++] = b.m_162399_();
                out[n++] = b.m_162401_();
            }
            break;
        }
        // Both valid boxes and INVALID are memoised, so a start with no structure is not rebuilt
        // on later calls.
        if (memo.size() > MEMO) memo.clear();
        memo.put(key, out);
        return out;
    }

    /** QA 专用只读诊断；复用生产 gate，避免测试命令另写一套判定口径。 */
    public String gateReasonForQa(ServerLevel level, int chunkX, int chunkZ,
                                  boolean checkStructures, boolean checkTerrain) {
        // Uses the level's current structure state, so the dimension check below applies just as
        // it does during generation.
        ChunkGeneratorStructureState params = level.m_7726_().m_255415_();
        if (levelFor(params) == null) return "dimension";
        String reason = gateReason(level, params, chunkX, chunkZ, checkStructures, checkTerrain);
        // "open" means every gate passed; spaces become underscores, so a reason such as
        // "structure x" comes back as one token.
        return reason == null ? "open" : reason.replace(' ', '_');
    }

    /** 返回每个 avoid 结构的两层覆盖：grid footprint / 实际启动体。 */
    public String avoidModesForQa(ServerLevel level, int chunkX, int chunkZ) {
        // Reports, for each active avoid set, whether the grid footprint and the predicted start
        // each reach this chunk, without consulting the verdict memo.
        ChunkGeneratorStructureState params = level.m_7726_().m_255415_();
        List<Holder<StructureSet>> possible = params.m_255252_();
        int centerX = (chunkX << 4) + 8;
        int centerZ = (chunkZ << 4) + 8;
        StringBuilder out = new StringBuilder();
        for (Avoid entry : avoid) {
            if (!possible.contains(entry.set())) continue;
            boolean footprintHit = false;
            boolean actualHit = false;
            for (ChunkPos start : starts(level, params, entry.set().m_203334_(), chunkX, chunkZ, entry.range())) {
                int[] grid = footprintsOnly(entry.set().m_203334_())
                    ? footprint(level, entry, start) : null;
                // A null grid counts as a hit, matching structureConflict, which treats an unknown
                // box as a conflict.
                if (grid == null || reaches(grid, centerX, centerZ)) footprintHit = true;
                // The predicted start is always checked here, whatever the entry's mode, so both
                // layers can be compared.
                int[] actual = predicted(level, entry, start);
                if (actual != INVALID && reaches(actual, centerX, centerZ)) actualHit = true;
            }
            if (out.length() > 0) out.append(',');
            // Output looks like "id=1/0": footprint hit, then actual hit, with the namespace
            // prefixes shortened.
            out.append(entry.id().replace("teldavo_cultivation:", "").replace("minecraft:", "mc:"))
                .append('=').append(footprintHit ? 1 : 0).append('/').append(actualHit ? 1 : 0);
        }
        return out.toString();
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        return ModStructures.TOWER_SPREAD.get();
    }

    /** 需避让的结构集，附带半径与判定模式（grid 或 start）。 */
    public record Avoid(Holder<StructureSet> set, int half, String mode) {
        /**
         * mode defaults to "grid" when absent, and any value other than grid or start fails to
         * decode.
         */
        public static final Codec<Avoid> CODEC = ExtraCodecs.m_264370_(RecordCodecBuilder.create(instance -> instance.group(
            RegistryFileCodec.m_135592_(Registries.f_256998_, StructureSet.f_210001_, false)
                .fieldOf("set").forGetter(Avoid::set),
            Codec.intRange(0, 1024).fieldOf("half").forGetter(Avoid::half),
            Codec.STRING.optionalFieldOf("mode", "grid").forGetter(Avoid::mode)
        ).apply(instance, Avoid::new)), value -> value.mode.equals("grid") || value.mode.equals("start")
            ? DataResult.success(value)
            : DataResult.error(() -> "tower_spread avoid mode must be grid or start: " + value.mode));

        /**
         * Converts half (blocks) into a chunk radius: half 0 gives 48/16 = 3 chunks and half 32
         * gives 80/16 = 5.
         */
        public int range() {
            return Math.floorDiv(25 + half + 8 + 15, 16);
        }

        /**
         * A set referenced inline without a registry key reports "?", which then appears in reason
         * strings and memo keys.
         */
        String id() {
            return set.m_203543_().map(key -> key.m_135782_().toString()).orElse("?");
        }
    }

    /**
     * Holds the fields the base codec group cannot take, so they can be added as one extra map
     * codec.
     */
    private record Extra(RandomSpreadType spreadType,
                         ResourceKey<Level> dimension,
                         List<Avoid> avoid) {
        /**
         * spread_type is optional and falls back to LINEAR; dimension and avoid are required.
         */
        static final MapCodec<Extra> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            RandomSpreadType.f_205014_.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(Extra::spreadType),
            Level.f_46427_.fieldOf("dimension").forGetter(Extra::dimension),
            Avoid.CODEC.listOf().fieldOf("avoid").forGetter(Extra::avoid)).apply(instance, Extra::new));
    }
}
