/*
 * Finds a sealed, claimable demon tower near a given block for each dimension key, spreading the
 * work over server ticks. start builds a distance-sorted candidate list of tower chunks from the
 * overworld's structure placements and queues a Job; tick advances one job per call, moving each
 * candidate through an optional off-thread placement check, a check of the chunk if the chunk
 * source returns it, a header read of the saved chunk, and finally a world-generation prediction.
 * Each job ends through finish, which removes it and hands done either a locator or empty. clear
 * drops all jobs and the game-test overrides together.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.worldgen.tower.DemonTowerPiece;
import com.teldavo.cultivation.worldgen.tower.DemonTowerStructure;
import com.teldavo.cultivation.worldgen.tower.TowerSpreadPlacement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

final class TowerClaimSearch274 {
    /** Most searches running at once. */
    static final int MAX_JOBS = 32;

    /** Placement regions searched in each direction around the origin. */
    static final int REGIONS = 8;

    /** Candidates kept per search, closest first. */
    static final int MAX_CANDIDATES = 512;

    /** How long a search may run, in server ticks. */
    static final long LIFETIME = 60000 / 10;

    /** Game-test override for the candidate chunks; only honoured on a
     *  game-test server. */
    static java.util.List<ChunkPos> candidatesForGameTest;

    /** Game-test override predicting a locator for an unloaded
     *  candidate; only honoured on a game-test server. */
    static java.util.function.Function<ChunkPos, java.util.Optional<BlockPos>>
            predictionForGameTest;

    private TowerClaimSearch274() {
    }

    /**
     * A single job is kept per dimension key, so a true answer also means start would ignore a new
     * request for that key.
     */
    static boolean running(UUID dimension) {
        return JOBS.containsKey(dimension);
    }

    static int pending() {
        return JOBS.size();
    }

    /**
     * Queued jobs are discarded without their done callbacks being called.
     */
    static void clear() {
        JOBS.clear();
        candidatesForGameTest = null;
        predictionForGameTest = null;
    }

    /**
     * Returns without queuing and without calling done when a job for this dimension already
     * exists or MAX_JOBS jobs are queued; done is only called immediately when there is nothing to
     * search.
     */
    static void start(MinecraftServer server, ServerLevel overworld, UUID dimension,
            BlockPos honored, java.util.function.Predicate<String> distressed,
            java.util.function.Consumer<java.util.Optional<Found>> done) {
        if (JOBS.containsKey(dimension) || JOBS.size() >= MAX_JOBS) {
            return;
        }
        // Only registry entries that resolve and whose value is a DemonTowerStructure become
        // search targets.
        Registry<Structure> structures = overworld.m_9598_().m_175515_(Registries.f_256944_);
        java.util.List<Holder<Structure>> towers = new java.util.ArrayList<>();
        for (ResourceLocation resourceId : DemonTowerStructure.CLAIMABLE_IDS) {
            Holder.Reference<Structure> hit = structures
                    .m_203636_(ResourceKey.m_135785_(Registries.f_256944_, resourceId))
                    .orElse(null);
            if (hit != null && hit.m_203334_() instanceof DemonTowerStructure) {
                towers.add(hit);
            }
        }
        if (towers.isEmpty()) {
            done.accept(java.util.Optional.empty());
            return;
        }
        java.util.List<Candidate> candidates;
        // The game-test path gives every listed chunk the first tower structure and no placement,
        // so those candidates go straight to header reads.
        if (candidatesForGameTest != null
                && net.minecraftforge.gametest.ForgeGameTestHooks.isGametestServer()) {
            Holder<Structure> structure = towers.get(0);
            candidates = new java.util.ArrayList<>();
            for (ChunkPos position : candidatesForGameTest) {
                candidates.add(new Candidate(position, structure.m_203334_(),
                        structure.m_203543_().orElseThrow().m_135782_().toString(), null));
            }
        } else {
            // When this server world-settings flag is false, no candidates are built and done
            // receives empty at once.
            if (!server.m_129910_().m_246337_().m_247749_()) {
                done.accept(java.util.Optional.empty());
                return;
            }
            ChunkGeneratorStructureState state =
                    overworld.m_7726_().m_255415_();
            java.util.LinkedHashMap<String, Candidate> hits =
                    new java.util.LinkedHashMap<>();
            // Shifting by 4 turns block coordinates into chunk coordinates; for example x = -1
            // gives chunk -1, not 0.
            int anchorChunkX = honored.m_123341_() >> 4;
            int anchorChunkZ = honored.m_123343_() >> 4;
            for (Holder<Structure> structure : towers) {
                String id = structure.m_203543_().orElseThrow()
                        .m_135782_().toString();
                for (StructurePlacement placement : state.m_255260_(structure)) {
                    if (!(placement instanceof RandomSpreadStructurePlacement spread)) {
                        continue;
                    }
                    // floorDiv keeps negative anchors in the right region cell.
                    int spacing = spread.m_205003_();
                    // Worked example: anchor chunk -5 with spacing 32 gives cell -1, whose corner
                    // is chunk -32; plain division would give cell 0.
                    int cellX = Math.floorDiv(anchorChunkX, spacing);
                    int cellZ = Math.floorDiv(anchorChunkZ, spacing);
                    // Tower spread placements are checked later, off the
                    // server thread, instead of here.
                    boolean agreesByConstruction =
                            spread instanceof TowerSpreadPlacement;
                    // Each random-spread placement is sampled over a 17 by 17 grid of region
                    // cells, 289 cells, centred on the anchor's cell.
                    for (int dx = -REGIONS; dx <= REGIONS; dx++) {
                        for (int dz = -REGIONS; dz <= REGIONS; dz++) {
                            // The placement's chunk for the cell whose corner is (cellX + dx) *
                            // spacing, (cellZ + dz) * spacing.
                            ChunkPos position = spread.m_227008_(
                                    state.m_254887_(),
                                    (cellX + dx) * spacing,
                                    (cellZ + dz) * spacing);
                            // Chunks whose two coordinates reach 29999000 in magnitude are
                            // dropped; non-tower placements must also pass their placement check
                            // here on the server thread.
                            if (Math.abs(position.m_151390_()) < 29999000
                                    && Math.abs(position.m_151393_()) < 29999000
                                    && (agreesByConstruction || spread
                                            .m_255071_(state, position.f_45578_,
                                                    position.f_45579_))) {
                                // The key joins structure id and packed chunk, so the same chunk
                                // found again for the same structure is kept once, while different
                                // structures in one chunk stay separate.
                                hits.putIfAbsent(id + "|" + position.m_45588_(),
                                        new Candidate(position, structure.m_203334_(),
                                                id, agreesByConstruction ? spread : null));
                            }
                        }
                    }
                }
            }
            candidates = new java.util.ArrayList<>(hits.values());
            // Candidates are ordered by ascending distance value between the chunk's position at
            // height 80 and the honored block, so the closest are tried first.
            candidates.sort(java.util.Comparator.comparingDouble(
                    (Candidate candidate) -> candidate.pos()
                            .m_151394_(80)
                            .m_123331_(honored)));
            // Keeps only the MAX_CANDIDATES closest candidates; the rest are cut from the list
            // before the job is queued.
            if (candidates.size() > MAX_CANDIDATES) {
                candidates.subList(MAX_CANDIDATES, candidates.size()).clear();
            }
        }
        JOBS.put(dimension, new Job(dimension, overworld, candidates,
                server.m_129921_(), distressed, done));
    }

    /**
     * Insertion order doubles as a round-robin queue: tick takes the first job and reinserts it at
     * the back.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();

    /**
     * predicted is true when the locator came from a generation prediction or the game-test
     * override, and false when it was read from a live chunk or from saved chunk data.
     */
    record Found(BlockPos locator, boolean predicted) {
    }

    /**
     * A job's phase is read from its fields: current null means a new candidate is picked next;
     * otherwise a non-null gating, reading or predicting future marks which wait is in progress.
     */
    private static final class Job {
        final UUID id;
        final ServerLevel level;
        final List<Candidate> candidates;
        final long born;
        final java.util.function.Predicate<String> excluded;
        final java.util.function.Consumer<java.util.Optional<Found>> done;
        Structure structure;
        String structureId;
        int index;
        ChunkPos current;
        CollectFields fields;
        CompletableFuture<Void> reading;
        CompletableFuture<TowerFinder.Prediction> predicting;
        // Off-thread placement check for a deferred candidate.
        CompletableFuture<Boolean> gating;

        Job(UUID id, ServerLevel level, List<Candidate> candidates, long born, java.util.function.Predicate<String> excluded,
                java.util.function.Consumer<java.util.Optional<Found>> done) {
            this.id = id;
            this.level = level;
            this.candidates = candidates;
            this.born = born;
            this.excluded = excluded;
            this.done = done;
        }
    }

    /**
     * The job is removed before done runs, so done may start a new search for the same dimension.
     */
    private static void finish(Job job, Optional<Found> result) {
        JOBS.remove(job.id);
        job.done.accept(result);
    }

    /** A locator is usable unless the job excludes its key. */
    private static boolean usable(Job job, BlockPos locator) {
        // The key combines the level's dimension id with the locator, so the same position in
        // another dimension is judged separately.
        return locator != null
                && !job.excluded.test(TowerClaims274.key(
                        job.level.m_46472_().m_135782_().toString(), locator));
    }

    /** Advances the oldest job by one step and moves it to the back of
     *  the queue. */
    static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) {
            return;
        }
        // Removing and re-putting moves the job to the back; with three jobs queued, each advances
        // once every three ticks.
        Job job = JOBS.values().iterator().next();
        JOBS.remove(job.id);
        JOBS.put(job.id, job);
        // A job whose level belongs to another server, or that has run longer than LIFETIME ticks,
        // ends with empty.
        if (job.level.m_7654_() != server || server.m_129921_() - job.born > LIFETIME) {
            finish(job, Optional.empty());
            return;
        }
        if (job.current == null) {
            if (job.index >= job.candidates.size()) {
                finish(job, Optional.empty());
                return;
            }
            Candidate candidate = job.candidates.get(job.index++);
            job.current = candidate.pos();
            job.structure = candidate.structure();
            job.structureId = candidate.id();
            // When the chunk source returns a chunk for this candidate, its live structure start
            // is inspected and the candidate is settled within this tick.
            LevelChunk existingChunk = job.level.m_7726_().m_7131_(
                    job.current.f_45578_, job.current.f_45579_);
            if (existingChunk != null) {
                StructureStart start = existingChunk.m_213652_(job.structure);
                if (start != null && start.m_73603_()) {
                    for (StructurePiece child : start.m_73602_()) {
                        if (!(child instanceof DemonTowerPiece tower)) {
                            continue;
                        }
                        // Only sealed tower pieces with a usable locator end the search; otherwise
                        // the loop goes on to the remaining pieces.
                        if (tower.sealed() && usable(job, tower.locator())) {
                            finish(job, Optional.of(new Found(tower.locator(), false)));
                            return;
                        }
                    }
                }
                // Clearing current makes the next tick pick the following candidate.
                job.current = null;
                return;
            }
            if (predictionForGameTest != null
                    && net.minecraftforge.gametest.ForgeGameTestHooks.isGametestServer()) {
                java.util.Optional<BlockPos> model = predictionForGameTest.apply(job.current);
                if (model.isPresent() && usable(job, model.get())) {
                    finish(job, Optional.of(new Found(model.get(), true)));
                    return;
                }
                job.current = null;
                return;
            }
            // Deferred placement checks run on the background executor; the placement state is
            // fetched here on the server thread and captured by the task.
            if (candidate.placement() != null) {
                ChunkGeneratorStructureState placementState =
                        job.level.m_7726_().m_255415_();
                RandomSpreadStructurePlacement gated = candidate.placement();
                ChunkPos position = job.current;
                job.gating = CompletableFuture.supplyAsync(
                        () -> gated.m_255071_(placementState,
                                position.f_45578_, position.f_45579_),
                        com.teldavo.cultivation.util.ModThreads.BACKGROUND);
                return;
            }
            readHeader(job);
            return;
        }
        // The gating result decides whether the candidate goes on to a header read; a failed check
        // counts as not rooted and the candidate is skipped.
        if (job.gating != null) {
            if (!job.gating.isDone()) {
                return;
            }
            boolean rooted = false;
            try {
                rooted = job.gating.join();
            } catch (RuntimeException failure) {
                com.teldavo.cultivation.TeldavoCultivationMod.LOGGER.warn(
                        "Tower claim search skipped ungated candidate {}",
                        job.current, failure);
            }
            job.gating = null;
            if (!rooted) {
                job.current = null;
                return;
            }
            readHeader(job);
            return;
        }
        // Waits until the saved-chunk header read has completed.
        if (job.reading == null || !job.reading.isDone()) {
            return;
        }
        // A finished prediction either ends the job or, with no usable locator or after a failure,
        // resets every phase field so the next candidate is tried.
        if (job.predicting != null) {
            if (!job.predicting.isDone()) {
                return;
            }
            try {
                java.util.Optional<BlockPos> locator = job.predicting.join().point();
                if (locator.isPresent() && usable(job, locator.get())) {
                    finish(job, Optional.of(new Found(locator.get(), true)));
                    return;
                }
            } catch (RuntimeException failure) {
                com.teldavo.cultivation.TeldavoCultivationMod.LOGGER.warn(
                        "Tower claim search skipped unpredictable candidate {}",
                        job.current, failure);
            }
            job.current = null;
            job.reading = null;
            job.fields = null;
            job.predicting = null;
            return;
        }
        try {
            job.reading.join();
            // A compound root means the saved chunk data was found and read; any other result
            // falls through to prediction.
            Tag root = job.fields.m_197713_();
            if (root instanceof net.minecraft.nbt.CompoundTag nbt) {
                net.minecraft.nbt.CompoundTag start = nbt
                        .m_128469_("structures")
                        .m_128469_("starts")
                        .m_128469_(job.structureId);
                // Starts that are empty or whose id is INVALID carry no tower; children are read
                // as a list of compound tags, tag type 10.
                if (!start.m_128456_() && !start.m_128461_("id").equals("INVALID")) {
                    for (Tag raw : start.m_128437_("Children", 10)) {
                        net.minecraft.nbt.CompoundTag child =
                                (net.minecraft.nbt.CompoundTag) raw;
                        // The locator is stored as a packed long under this key and unpacked into
                        // a block position.
                        if (child.m_128441_("TowerLocator274")) {
                            BlockPos locator = BlockPos.m_122022_(
                                    child.m_128454_("TowerLocator274"));
                            if (usable(job, locator)) {
                                finish(job, Optional.of(new Found(locator, false)));
                                return;
                            }
                        }
                    }
                }
                // The saved data settled this candidate whether or not a locator was found, so no
                // prediction is made for it.
                job.current = null;
                job.reading = null;
                job.fields = null;
                return;
            }
            // No saved chunk: predict the tower from world generation.
            ServerChunkCache cache = job.level.m_7726_();
            ChunkGenerator generator = cache.m_8481_();
            Structure.GenerationContext context = new Structure.GenerationContext(
                    job.level.m_9598_(), generator, generator.m_62218_(), cache.m_214994_(),
                    job.level.m_215082_(), job.level.m_7328_(), job.current,
                    job.level, job.structure.m_226559_()::m_203333_);
            // The prediction is started here and collected by a later tick in the predicting
            // branch.
            job.predicting = TowerFinder.predict(server, job.structure, context);
        } catch (RuntimeException failure) {
            com.teldavo.cultivation.TeldavoCultivationMod.LOGGER.warn(
                    "Tower claim search skipped unreadable candidate {}", job.current, failure);
            // A failed read or a failure to start prediction skips only this candidate; the job
            // continues with the next one.
            job.current = null;
            job.reading = null;
            job.fields = null;
        }
    }

    /**
     * Starts an asynchronous scan of the saved data for the current chunk that collects only
     * DataVersion, Status and structures.starts, keeping the read small.
     */
    private static void readHeader(Job job) {
        job.fields = new CollectFields(
                new FieldSelector(IntTag.f_128670_, "DataVersion"),
                new FieldSelector(StringTag.f_129288_, "Status"),
                new FieldSelector("structures", net.minecraft.nbt.CompoundTag.f_128326_, "starts"));
        job.reading = job.level.m_7726_().f_8325_.m_196922_()
                .m_196358_(job.current, job.fields);
    }

    /**
     * placement is non-null only for tower spread placements whose placement check was deferred to
     * the background thread.
     */
    private record Candidate(ChunkPos pos, Structure structure, String id,
            RandomSpreadStructurePlacement placement) {
    }
}
