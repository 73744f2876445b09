/*
 * Keeps a saved journal of pending terrain carves, each a fixed list of block positions with the
 * block state expected at each one. schedule checks limits, snapshots the candidates and stores a
 * job under a fresh UUID. Each server tick end, processDue runs due jobs in order of due time.
 * Each job advances a cursor under per-job caps and the shared TalismanTerrainMutationBudget.
 * Every change to the job map or to a cursor or due time marks the data dirty, so progress
 * survives a restart through the load and save encoders below.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent destructive plan for wide terrain talismans.
 * The selected terrain is captured when the carve is scheduled; mutation
 * then consumes a saved cursor under both per-job and server-level budgets.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanTerrainCarveSavedData extends SavedData {

    /**
     * Limits on the whole journal and on one job; load and decode enforce the same numbers on data
     * read back from disk. MAX_DORMANT_TICKS is 6000 ticks, the lifetime given to each new job.
     */
    public static final int MAX_PENDING_JOBS = 64;
    public static final int MAX_CANDIDATES_PER_JOB = 1536;
    public static final int MAX_QUEUED_CANDIDATES = 32_768;
    public static final int MAX_MUTATIONS_PER_JOB_TICK = 64;
    public static final int MAX_INSPECTIONS_PER_JOB_TICK = 256;
    public static final int MAX_DORMANT_TICKS = 20 * 60 * 5;

    /**
     * A carve takes at most four blocks per column, from the found surface downward; the surface
     * is searched from two above to three below the centre height.
     */
    private static final int MAX_DEPTH_LAYERS = 4;
    private static final int SURFACE_SCAN_UP = 2;
    private static final int SURFACE_SCAN_DOWN = 3;
    private static final String DATA_NAME = "teldavo_cultivation_talisman_terrain_carves";
    private static final String NBT_JOBS = "Jobs";

    /**
     * Keyed by job id; insertion order only matters for iteration, since processDue and save sort
     * explicitly.
     */
    private final Map<UUID, CarveJob> jobs = new LinkedHashMap<>();

    private TalismanTerrainCarveSavedData() {}

    /**
     * One journal per server, fetched from or created in the storage of the level returned by
     * m_129783_, so jobs from every dimension share it.
     */
    private static TalismanTerrainCarveSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Talisman terrain journal requires a server");
        return server.m_129783_().m_8895_().m_164861_(
                TalismanTerrainCarveSavedData::load,
                TalismanTerrainCarveSavedData::new,
                DATA_NAME);
    }

    /**
     * When terrain editing is off, the answer is true because no carve will be promised at all.
     * Otherwise the request must be valid, its footprint loaded, and both the job count and the
     * total unprocessed candidates must stay under the global caps after expired jobs are pruned.
     */
    static boolean canSchedule(ServerLevel level, @Nullable Entity caster,
                               Vec3 center, float scaleMultiplier, int areaBlocks) {
        if (!terrainEnabled(level, caster)) return true;
        if (!validRequest(level, center, scaleMultiplier, areaBlocks)
                || !footprintLoaded(level, center, scaleMultiplier))
            return false;
        TalismanTerrainCarveSavedData data = get(level.m_7654_());
        data.pruneExpired(sharedGameTime(level));
        return data.jobs.size() < MAX_PENDING_JOBS
                && data.queuedCandidates() + areaBlocks <= MAX_QUEUED_CANDIDATES;
    }

    /**
     * The batch's total area is split evenly, rounded up, across centres: 100 blocks over 3
     * centres gives (100 + 2) / 3 = 34 per job, which each centre must pass on its own.
     */
    static boolean canScheduleBatch(ServerLevel level, @Nullable Entity caster,
                                    List<Vec3> centers, float scaleMultiplier, int totalAreaBlocks) {
        if (!terrainEnabled(level, caster)) return true;
        if (centers == null || centers.isEmpty() || totalAreaBlocks <= 0
                || centers.size() > MAX_PENDING_JOBS || totalAreaBlocks > MAX_QUEUED_CANDIDATES)
            return false;

        int perJobArea = Math.max(1, (totalAreaBlocks + centers.size() - 1) / centers.size());
        if (perJobArea > MAX_CANDIDATES_PER_JOB) return false;
        for (Vec3 center : centers)
            if (!validRequest(level, center, scaleMultiplier, perJobArea)
                    || !footprintLoaded(level, center, scaleMultiplier))
                return false;

        TalismanTerrainCarveSavedData data = get(level.m_7654_());
        data.pruneExpired(sharedGameTime(level));
        return data.jobs.size() + centers.size() <= MAX_PENDING_JOBS
                && data.queuedCandidates() + totalAreaBlocks <= MAX_QUEUED_CANDIDATES;
    }

    /**
     * Returns accepted(null) when no job is created, both when terrain editing is off and when no
     * breakable block was found; a job id is returned only when a job was stored.
     */
    static TalismanTerrainCarveReservation schedule(ServerLevel level, LivingEntity caster,
                                                    Vec3 center, float scaleMultiplier,
                                                    int areaBlocks) {
        if (!terrainEnabled(level, caster))
            return TalismanTerrainCarveReservation.accepted(null); // No carve promise exists.
        if (!canSchedule(level, caster, center, scaleMultiplier, areaBlocks))
            return TalismanTerrainCarveReservation.rejected();

        List<CarveCandidate> candidates = buildCandidates(
                level, center, scaleMultiplier, areaBlocks);
        if (candidates.isEmpty())
            return TalismanTerrainCarveReservation.accepted(null);

        // The caps are checked again against the real candidate count, which can be below
        // areaBlocks.
        TalismanTerrainCarveSavedData data = get(level.m_7654_());
        if (data.jobs.size() >= MAX_PENDING_JOBS
                || data.queuedCandidates() + candidates.size() > MAX_QUEUED_CANDIDATES)
            return TalismanTerrainCarveReservation.rejected();

        long now = sharedGameTime(level);
        UUID id;
        // Redraw until the id is unused, so an existing job is never overwritten.
        do id = UUID.randomUUID(); while (data.jobs.containsKey(id));
        data.jobs.put(id, new CarveJob(id, level.m_46472_().m_135782_().toString(),
                caster.m_20148_(), now, safeAdd(now, MAX_DORMANT_TICKS),
                0, candidates));
        data.m_77762_();
        return TalismanTerrainCarveReservation.accepted(id);
    }

    /**
     * Ignores reservations without a job id, such as accepted(null), and marks dirty only when a
     * job was actually removed.
     */
    static void cancel(ServerLevel level, TalismanTerrainCarveReservation reservation) {
        if (level == null || reservation == null || reservation.jobId() == null
                || level.m_7654_() == null)
            return;
        TalismanTerrainCarveSavedData data = get(level.m_7654_());
        if (data.jobs.remove(reservation.jobId()) != null)
            data.m_77762_();
    }

    /**
     * Runs once per server tick, in the END phase only, and only when the server has the level
     * used for the shared clock and storage.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null
                || event.getServer().m_129783_() == null) return;
        get(event.getServer()).processDue(event.getServer());
    }

    private void processDue(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        pruneExpired(now);
        // Jobs are handled oldest due time first, with ties broken by id, so the order is
        // deterministic across restarts.
        List<CarveJob> due = jobs.values().stream()
                .filter(job -> job.dueGameTime <= now)
                .sorted(Comparator.comparingLong((CarveJob job) -> job.dueGameTime)
                        .thenComparing(job -> job.id))
                .toList();

        for (CarveJob job : due) {
            ProcessResult result = processJob(server, job, now);
            if (result == ProcessResult.NO_TICK_BUDGET)
                break; // Preserve due order instead of letting later jobs starve this one.
        }
    }

    /**
     * A missing dimension or an unloaded caster only pushes the job back 20 ticks, so it waits
     * until its expiry; a caster that is dead, or no longer allowed to edit terrain, ends the job
     * at once.
     */
    private ProcessResult processJob(MinecraftServer server, CarveJob job, long now) {
        ServerLevel level = resolveLevel(server, job.dimension);
        if (level == null) {
            defer(job, safeAdd(now, 20));
            return ProcessResult.DORMANT;
        }

        LivingEntity caster = resolveLiving(level, job.casterUuid);
        if (caster == null) {
            defer(job, safeAdd(now, 20));
            return ProcessResult.DORMANT;
        }
        if (!caster.m_6084_() || !terrainEnabled(level, caster)) {
            jobs.remove(job.id);
            m_77762_();
            return ProcessResult.FINISHED;
        }

        return mutateJob(level, caster, job, now);
    }

    /**
     * Each pass examines the candidate at the cursor and stops after 64 blocks are destroyed or
     * 256 candidates are examined, whichever comes first.
     */
    private ProcessResult mutateJob(ServerLevel level, LivingEntity caster,
                                    CarveJob job, long now) {
        int changed = 0;
        for (int inspections = 0;
             job.cursor < job.candidates.size()
                     && changed < MAX_MUTATIONS_PER_JOB_TICK
                     && inspections < MAX_INSPECTIONS_PER_JOB_TICK;
             inspections++) {
            CarveCandidate candidate = job.candidates.get(job.cursor);
            BlockPos pos = BlockPos.m_122022_(candidate.position);

            // An unloaded neighbourhood leaves the cursor in place and retries the same candidate
            // after 20 ticks.
            if (!mutationNeighborhoodLoaded(level, pos)) {
                defer(job, safeAdd(now, 20));
                return ProcessResult.DORMANT;
            }

            BlockState current = level.m_8055_(pos);
            // A terrain block can edit the blocks around it when destroyed,
            // so the whole neighbourhood must be loaded before any mutation.
            if (!current.equals(candidate.expected)
                    || !SpellTerrainDestructionHelper.canBreakTerrainBlock(level, pos)) {
                // A block that changed since scheduling, or can no longer be broken, is skipped
                // for good and counts only as an inspection.
                job.cursor++;
                m_77762_();
                continue;
            }

            // Zero slots from the shared budget defers this job by one tick and returns
            // NO_TICK_BUDGET, which stops processDue from running later jobs this tick.
            if (TalismanTerrainMutationBudget.claimUpTo(level, 1) == 0) {
                defer(job, safeAdd(now, 1));
                return ProcessResult.NO_TICK_BUDGET;
            }
            // The cursor advances and is marked dirty before the block is destroyed.
            job.cursor++;
            m_77762_();

            // Count only a validated mutation. While the global budget is full
            // the cursor is not advanced, so no block is skipped.
            SpellTerrainDestructionHelper.destroyBlockSilently(level, pos, caster, caster);
            changed++;
        }

        // Once the cursor passes the last candidate, the job is removed instead of being deferred
        // again.
        if (job.cursor >= job.candidates.size()) {
            jobs.remove(job.id);
            m_77762_();
            return ProcessResult.FINISHED;
        }

        // Resume from the saved cursor on the next tick.
        defer(job, safeAdd(now, 1));
        return ProcessResult.PROGRESSED;
    }

    /**
     * Walks depth layers outermost, so every column gives its top block before any column gives a
     * deeper one; a limit of 10 over 12 columns yields only layer 0 blocks. Positions are kept as
     * packed longs, the seen set drops duplicates, and each candidate records the block state
     * present now.
     */
    private static List<CarveCandidate> buildCandidates(ServerLevel level, Vec3 center,
                                                        float scaleMultiplier, int limit) {
        int diameter = TalismanExecutor.terrainDiameter(scaleMultiplier);
        BlockPos centerPos = BlockPos.m_274446_(center);
        List<BlockPos> surfaces = surfaceColumns(level, centerPos, diameter);
        List<CarveCandidate> candidates = new ArrayList<>(
                Math.min(limit, surfaces.size() * MAX_DEPTH_LAYERS));
        Set<Long> seen = new HashSet<>();

        customLayers:
        for (int layer = 0; layer < MAX_DEPTH_LAYERS && candidates.size() < limit; layer++) {
            for (BlockPos surface : surfaces) {
                BlockPos pos = surface.m_6625_(layer);
                if (!seen.add(pos.m_121878_())
                        || !mutationNeighborhoodLoaded(level, pos)
                        || !SpellTerrainDestructionHelper.canBreakTerrainBlock(level, pos))
                    continue;
                candidates.add(new CarveCandidate(pos.m_121878_(), level.m_8055_(pos)));
                if (candidates.size() >= limit) break customLayers;
            }
        }
        return List.copyOf(candidates);
    }

    /**
     * Picks the columns inside a circle of the given diameter around the centre. For diameter 4:
     * min = -2, max = 1, offset 0.5 and radius squared 4, so corner (-2, -2) tests 1.5² + 1.5² =
     * 4.5 and is dropped, leaving 12 columns. For diameter 3, min = -1 and every corner tests 2 ≤
     * 2.25, so all 9 columns remain.
     */
    private static List<BlockPos> surfaceColumns(ServerLevel level, BlockPos center, int diameter) {
        List<BlockPos> result = new ArrayList<>();
        int min = -diameter / 2;
        int max = min + diameter - 1;
        // Even diameters have no centre block, so offsets are measured from the middle of the four
        // central blocks.
        double offset = (diameter & 1) == 0 ? 0.5 : 0.0;
        double radiusSq = diameter * 0.5 * diameter * 0.5;
        for (int x = min; x <= max; x++) {
            for (int z = min; z <= max; z++) {
                double dx = x + offset;
                double dz = z + offset;
                if (dx * dx + dz * dz > radiusSq) continue;
                BlockPos surface = findSurface(level, center.m_7918_(x, 0, z));
                if (surface != null) result.add(surface);
            }
        }
        return result;
    }

    @Nullable
    private static BlockPos findSurface(ServerLevel level, BlockPos column) {
        for (int y = SURFACE_SCAN_UP; y >= -SURFACE_SCAN_DOWN; y--) {
            BlockPos pos = column.m_7918_(0, y, 0);
            if (mutationNeighborhoodLoaded(level, pos)
                    && SpellTerrainDestructionHelper.canBreakTerrainBlock(level, pos))
                return pos.m_7949_();
        }
        return null;
    }

    /**
     * Requires the surface scan and the full carve depth, plus one block for neighbours, to stay
     * inside build height, both margin corners to be within the world border, and every chunk the
     * margin touches to be present.
     */
    private static boolean footprintLoaded(ServerLevel level, Vec3 center,
                                           float scaleMultiplier) {
        // Horizontal margin beyond the carve radius, covering neighbour lookups.
        int margin = TalismanExecutor.terrainDiameter(scaleMultiplier) / 2 + 2;
        BlockPos base = BlockPos.m_274446_(center);

        // Reject centres whose surface scan and carve depth leave the build height.
        int worldTop = level.m_151558_();
        int worldBottom = level.m_141937_();
        // With base height 100, a top of 103 is rejected because 100 + 2 + 1 reaches it, and a
        // bottom of 93 is rejected because 100 - 3 - 4 - 1 = 92 falls below it.
        if (base.m_123342_() + SURFACE_SCAN_UP + 1 >= worldTop
                || base.m_123342_() - SURFACE_SCAN_DOWN - MAX_DEPTH_LAYERS - 1 < worldBottom) {
            return false;
        }
        BlockPos min = base.m_7918_(-margin, 0, -margin);
        BlockPos max = base.m_7918_(margin, 0, margin);
        if (!level.m_6857_().m_61937_(min)
                || !level.m_6857_().m_61937_(max)) return false;

        // Shifting by 4 turns block coordinates into chunk coordinates, so every chunk from corner
        // to corner is checked.
        for (int chunkX = min.m_123341_() >> 4; chunkX <= max.m_123341_() >> 4; chunkX++)
            for (int chunkZ = min.m_123343_() >> 4; chunkZ <= max.m_123343_() >> 4; chunkZ++)
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null)
                    return false;
        return true;
    }

    /**
     * The block and all six face neighbours must be loaded.
     */
    private static boolean mutationNeighborhoodLoaded(ServerLevel level, BlockPos pos) {
        if (!blockLoaded(level, pos)) return false;
        for (net.minecraft.core.Direction direction :
                net.minecraft.core.Direction.values())
            if (!blockLoaded(level, pos.m_121945_(direction))) return false;
        return true;
    }

    /**
     * Build height is checked before the chunk lookup, so positions above or below the world are
     * never looked up.
     */
    private static boolean blockLoaded(ServerLevel level, BlockPos pos) {
        return pos.m_123342_() >= level.m_141937_()
                && pos.m_123342_() < level.m_151558_()
                && level.m_6857_().m_61937_(pos)
                && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /**
     * Scale must be finite and between 1 and 8, and the area must be positive and within one job's
     * candidate cap.
     */
    private static boolean validRequest(ServerLevel level, Vec3 center,
                                        float scaleMultiplier, int areaBlocks) {
        return level != null && level.m_7654_() != null
                && level.m_7654_().m_129783_() != null
                && TalismanExecutor.finite(center) && Float.isFinite(scaleMultiplier)
                && scaleMultiplier >= 1.0f && scaleMultiplier <= 8.0f
                && areaBlocks > 0 && areaBlocks <= MAX_CANDIDATES_PER_JOB;
    }

    /**
     * Needs the level's block-griefing game rule and SpellTerrainDestructionHelper's permission
     * for this caster.
     */
    private static boolean terrainEnabled(ServerLevel level, @Nullable Entity caster) {
        return level != null && level.m_46469_().m_46207_(GameRules.f_46132_)
                && SpellTerrainDestructionHelper.canModifyBlocks(level, caster);
    }

    /**
     * Every defer moves the due time at least one tick forward but never past expiry. A job pushed
     * to its expiry has expiresGameTime <= now on a later tick, and pruneExpired then drops it.
     */
    private void defer(CarveJob job, long due) {
        long bounded = Math.max(safeAdd(job.dueGameTime, 1), due);
        job.dueGameTime = Math.min(bounded, job.expiresGameTime);
        m_77762_();
    }

    private void pruneExpired(long now) {
        // A deadline further out than the dormancy limit can only come from a
        // corrupted save, so such jobs are dropped as well.
        if (jobs.entrySet().removeIf(entry ->
                entry.getValue().expiresGameTime <= now
                        || entry.getValue().expiresGameTime
                            > safeAdd(now, MAX_DORMANT_TICKS)))
            m_77762_();
    }

    /**
     * Counts only candidates not yet passed by a cursor, so partly processed jobs free their share
     * of the global cap.
     */
    private int queuedCandidates() {
        return jobs.values().stream()
                .mapToInt(job -> job.candidates.size() - job.cursor)
                .sum();
    }

    @Nullable
    private static ServerLevel resolveLevel(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    @Nullable
    private static LivingEntity resolveLiving(ServerLevel level, UUID uuid) {
        Entity entity = level.m_8791_(uuid);
        return entity instanceof LivingEntity living && living.m_9236_() == level ? living : null;
    }

    /**
     * All jobs use one server-wide clock so due and expiry times stay comparable whatever
     * dimension they target.
     */
    private static long sharedGameTime(ServerLevel level) {
        return level.m_7654_().m_129783_().m_46467_();
    }

    /**
     * Negative deltas count as zero and the sum saturates: safeAdd(Long.MAX_VALUE - 5, 20) returns
     * Long.MAX_VALUE, not a negative value.
     */
    private static long safeAdd(long base, long delta) {
        long positive = Math.max(0, delta);
        return base > Long.MAX_VALUE - positive ? Long.MAX_VALUE : base + positive;
    }

    /**
     * Reads at most 64 rows as compound tags. A row that is malformed, repeats an id, or would
     * push the remaining-candidate total past the global cap is skipped. The data is then marked
     * dirty so the next save writes the trimmed journal.
     */
    private static TalismanTerrainCarveSavedData load(CompoundTag tag) {
        TalismanTerrainCarveSavedData data = new TalismanTerrainCarveSavedData();
        ListTag rows = tag.m_128437_(NBT_JOBS, 10);
        int totalCandidates = 0;
        for (int i = 0; i < Math.min(rows.size(), MAX_PENDING_JOBS); i++) {
            CarveJob job = decodeJob(rows.m_128728_(i));
            int remaining = job == null ? 0 : job.candidates.size() - job.cursor;
            if (job == null || totalCandidates + remaining > MAX_QUEUED_CANDIDATES
                    || data.jobs.putIfAbsent(job.id, job) != null) {
                // Drop only the malformed or over-budget entry, keeping the
                // rest of the journal.
                data.m_77762_();
                continue;
            }
            totalCandidates += remaining;
        }
        if (rows.size() > MAX_PENDING_JOBS) data.m_77762_();
        return data;
    }

    @Nullable
    private static CarveJob decodeJob(CompoundTag tag) {
        if (!tag.m_128403_("Id") || !tag.m_128403_("Caster")) return null;
        String dimension = tag.m_128461_("Dimension");
        if (ResourceLocation.m_135820_(dimension) == null) return null;

        List<BlockState> palette = decodePalette(
                tag.m_128437_("Palette", 10));
        long[] positions = tag.m_128467_("Positions");
        int[] stateIds = tag.m_128465_("States");
        if (positions.length == 0 || positions.length != stateIds.length
                || positions.length > MAX_CANDIDATES_PER_JOB || palette.isEmpty())
            return null;

        List<CarveCandidate> candidates = new ArrayList<>(positions.length);
        for (int i = 0; i < positions.length; i++) {
            if (stateIds[i] < 0 || stateIds[i] >= palette.size()) return null;
            candidates.add(new CarveCandidate(positions[i], palette.get(stateIds[i])));
        }

        int cursor = tag.m_128451_("Cursor");
        long due = tag.m_128454_("Due");
        long expires = tag.m_128454_("Expires");
        if (cursor < 0 || cursor > candidates.size() || due < 0 || expires <= due)
            return null;
        return new CarveJob(tag.m_128342_("Id"), dimension, tag.m_128342_("Caster"),
                due, expires, cursor, List.copyOf(candidates));
    }

    private static List<BlockState> decodePalette(ListTag rows) {
        // An oversized palette becomes empty, which decodeJob then rejects.
        if (rows.size() > MAX_CANDIDATES_PER_JOB) return List.of();
        List<BlockState> palette = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++)
            palette.add(NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(), rows.m_128728_(i)));
        return palette;
    }

    /**
     * Writes jobs in id order, capped at the same 64 rows load accepts.
     */
    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag rows = new ListTag();
        jobs.values().stream()
                .sorted(Comparator.comparing(job -> job.id))
                .limit(MAX_PENDING_JOBS)
                .forEach(job -> rows.add(encodeJob(job)));
        tag.m_128365_(NBT_JOBS, rows);
        return tag;
    }

    private static CompoundTag encodeJob(CarveJob job) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", job.id);
        tag.m_128359_("Dimension", job.dimension);
        tag.m_128362_("Caster", job.casterUuid);
        tag.m_128356_("Due", job.dueGameTime);
        tag.m_128356_("Expires", job.expiresGameTime);
        tag.m_128405_("Cursor", job.cursor);

        // States are stored once in a palette, and each candidate keeps an index into it.
        // Candidates with states A, B, A give palette [A, B] and indices [0, 1, 0].
        Map<BlockState, Integer> paletteIndex = new LinkedHashMap<>();
        long[] positions = new long[job.candidates.size()];
        int[] states = new int[job.candidates.size()];
        for (int i = 0; i < job.candidates.size(); i++) {
            CarveCandidate candidate = job.candidates.get(i);
            positions[i] = candidate.position;
            states[i] = paletteIndex.computeIfAbsent(
                    candidate.expected, ignored -> paletteIndex.size());
        }
        ListTag palette = new ListTag();
        paletteIndex.keySet().forEach(state -> palette.add(NbtUtils.m_129202_(state)));
        tag.m_128365_("Palette", palette);
        tag.m_128388_("Positions", positions);
        tag.m_128385_("States", states);
        return tag;
    }

    /**
     * The next helpers read, snapshot, load, process or clear the journal for GameTests. When the
     * server or the id is missing, they return zero or empty results.
     */
    public static int pendingForOwnerForGameTest(MinecraftServer server, UUID owner) {
        if (server == null || owner == null || server.m_129783_() == null) return 0;
        return (int) get(server).jobs.values().stream()
                .filter(job -> job.casterUuid.equals(owner)).count();
    }

    public static int remainingForOwnerForGameTest(MinecraftServer server, UUID owner) {
        if (server == null || owner == null || server.m_129783_() == null) return 0;
        return get(server).jobs.values().stream()
                .filter(job -> job.casterUuid.equals(owner))
                .mapToInt(job -> job.candidates.size() - job.cursor)
                .sum();
    }

    /** Serialized journal snapshot for GameTests. */
    public static CompoundTag saveForGameTest(MinecraftServer server) {
        return server == null || server.m_129783_() == null
                ? new CompoundTag() : get(server).m_7176_(new CompoundTag());
    }

    /** Parses a copy of the given tag into a fresh journal. */
    public static TalismanTerrainCarveSavedData loadForGameTest(CompoundTag tag) {
        return load(tag == null ? new CompoundTag() : tag.m_6426_());
    }

    /** Exercises the real tick processor against a supplied, isolated journal. */
    public void processForGameTest(MinecraftServer server) {
        if (server != null && server.m_129783_() != null) processDue(server);
    }

    public int isolatedRemainingForOwnerForGameTest(UUID owner) {
        if (owner == null) return 0;
        return jobs.values().stream()
                .filter(job -> job.casterUuid.equals(owner))
                .mapToInt(job -> job.candidates.size() - job.cursor)
                .sum();
    }

    /** Removes every job of one owner. */
    public static void clearOwnerForGameTest(MinecraftServer server, UUID owner) {
        if (server == null || owner == null || server.m_129783_() == null) return;
        TalismanTerrainCarveSavedData data = get(server);
        if (data.jobs.entrySet().removeIf(entry -> entry.getValue().casterUuid.equals(owner)))
            data.m_77762_();
    }

    /**
     * Only NO_TICK_BUDGET changes what processDue does next; the other results just report how the
     * job ended this tick.
     */
    private enum ProcessResult { PROGRESSED, DORMANT, FINISHED, NO_TICK_BUDGET }

    /**
     * Position is a packed block position; expected is the state seen at scheduling, and a
     * mismatch at carve time means the block is skipped.
     */
    private record CarveCandidate(long position, BlockState expected) {}

    /**
     * Mutable fields are the due time and cursor, both changed through the journal methods that
     * mark it dirty.
     */
    private static final class CarveJob {
        private final UUID id;
        private final String dimension;
        private final UUID casterUuid;
        private long dueGameTime;
        private final long expiresGameTime;
        private int cursor;
        private final List<CarveCandidate> candidates;

        private CarveJob(UUID id, String dimension, UUID casterUuid, long dueGameTime,
                         long expiresGameTime, int cursor, List<CarveCandidate> candidates) {
            this.id = id;
            this.dimension = dimension;
            this.casterUuid = casterUuid;
            this.dueGameTime = dueGameTime;
            this.expiresGameTime = expiresGameTime;
            this.cursor = cursor;
            this.candidates = candidates;
        }
    }
}
