/*
 * Keeps a saved queue of checked landing chunks for each dimension in ORDER, and fills it from the
 * server tick with at most two generation jobs. A job picks a hashed candidate center and screens
 * it cheaply from biomes and generator heights. It then holds tickets on the 5 x 5 chunks around
 * that center. Once all of them are resident, it searches for a flat, dry, clear spot where the
 * ruin's bounding box fits. Success appends the site to the queue; failure counts toward a
 * per-dimension backoff. Callers take sites with claim, return unused ones with giveBack, and call
 * demand to ask for one urgently; slot 0 may pause while players wait on terrain.
 */
package com.teldavo.cultivation.realmgate;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.city.CanyonCities;
import com.teldavo.cultivation.city.CityFeature;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.AtomicSavedDataFile;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;
import com.teldavo.cultivation.worldgen.mojie.MojieContent;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuChunkMapAccess;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuGenerationGate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/** Pool of pre-generated, validated realm gate landing sites per dimension. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RealmGateLandings extends SavedData {
    /**
     * Name under which get loads or creates the saved pool.
     */
    static final String FILE = "teldavo_realm_gate_landings376";
    /**
     * Side length in chunks of the square each job keeps loaded; with HALF = 2 a job covers 5 x 5
     * = 25 chunks.
     */
    public static final int AREA = 5;
    static final int HALF = AREA / 2;
    /** Ticks after server start before background generation begins. */
    static final int START_DELAY = 100;
    /**
     * Measured in active ticks: a running job re-adds its tickets every 40 of them.
     */
    static final int RENEW = 40;
    /**
     * A job whose progress signature has not changed for more than 2400 ticks is abandoned.
     */
    static final int IDLE_LIMIT = 120 * 20;
    /**
     * Cap of 12000 active ticks, after which a job is abandoned even if it is still progressing.
     */
    static final int AGE_LIMIT = 10 * 60 * 20;
    /**
     * demand marks a dimension wanted for 600 ticks; while it is wanted, it can win pass 0 in
     * start and it keeps the background job from pausing.
     */
    static final int DEMAND_HOLD = 30 * 20;
    /**
     * Candidates tried per start call; each try uses up a sequence number even when it is
     * rejected.
     */
    static final int SCREEN_TRIES = 2;
    /**
     * Largest height spread in blocks that screen accepts across its five sample columns; spot
     * allows only this minus 4, that is 6, over the whole footprint.
     */
    static final int SCREEN_RELIEF = 10;
    /**
     * plan places prerequisite chunks GENERATION_RADIUS + 2 = 14 chunks from the center along each
     * diagonal.
     */
    private static final int GENERATION_RADIUS = 12;
    /**
     * Tickets are keyed by each job's lease UUID, so release removes exactly the tickets that the
     * same job's add placed.
     */
    private static final TicketType<UUID> TICKET =
            TicketType.m_9465_("teldavo_realm_gate_landing", UUID::compareTo, START_DELAY);
    /**
     * Order in which start scans dimensions; within a pass the earliest eligible one wins, and
     * describe lists counts in this order.
     */
    private static final List<ResourceKey<Level>> ORDER = List.of(
            LingjieContent.WORLD, ModDimensions.MOJIE, ModDimensions.DIFU, Level.f_46428_, Level.f_46429_);
    /**
     * Tick until which each dimension counts as wanted; demand writes it and readers compare it
     * with the current tick.
     */
    private static final Map<ResourceKey<Level>, Long> DEMAND = new HashMap<>();
    /** Failures per dimension since its last ready site. */
    private static final Map<ResourceKey<Level>, Integer> FAILURES = new HashMap<>();
    /**
     * Tick until which start skips a dimension in its passes 1 and 2.
     */
    private static final Map<ResourceKey<Level>, Long> BACKOFF = new HashMap<>();
    /** Backoff engages every this many failures. */
    static final int BACKOFF_EVERY = 4;
    /** How long a dimension is skipped by the non-demand passes after repeated failure. */
    static final int BACKOFF_TICKS = 20 * 60 * 20;

    /**
     * Slot [0] fills the pool in the background and is the only slot the
     * player-terrain rule can pause. Slot [1] serves demand.
     */
    private static final Job[] JOBS = new Job[2];
    /** Chunk radius around each player that must be resident before background work continues. */
    static final int YIELD_RADIUS = 6;
    /**
     * Whether generation yields to nearby players at all. On by default with
     * four or fewer cores, off otherwise; either can be forced with
     * -Dxiaoxiang.gate.landingsYield=…
     */
    static final boolean YIELDS = System.getProperty("teldavo.gate.landingsYield") != null
            ? Boolean.getBoolean("teldavo.gate.landingsYield")
            : java.lang.Runtime.getRuntime().availableProcessors() <= 4;
    /** Players need terrain right now. Sticky until enough clear checks pass. */
    private static boolean yielding;
    /**
     * Consecutive clear checks since the last check that found players waiting; reset to zero
     * whenever players need terrain again.
     */
    private static int calm;
    /** Consecutive clear checks before background resumes. */
    static final int CALM_CHECKS = 3;
    /**
     * Ruin bounding box, cached by nominal on first use.
     */
    private static BoundingBox nominal;

    /**
     * Ready sites per dimension, oldest first. claim takes from the front, step appends at the
     * back, and giveBack pushes to the front; saved and loaded with the data.
     */
    private final Map<ResourceKey<Level>, ArrayDeque<ChunkPos>> ready = new LinkedHashMap<>();
    /**
     * Next candidate number per dimension; it is saved, so candidate never reuses a number after a
     * restart.
     */
    private final Map<ResourceKey<Level>, Integer> seq = new HashMap<>();

    /**
     * One generation attempt in flight: the level, the center, the tickets and the prerequisite
     * futures whose progress decides when the attempt is abandoned.
     */
    private static final class Job {
        final ServerLevel level;
        final ChunkPos center;
        final int index;
        final UUID lease = UUID.randomUUID();
        final List<ChunkPos> chunks = new ArrayList<>();
        final List<CompletableFuture<Void>> prerequisites = new ArrayList<>();
        /**
         * born is the tick the job began, used for active age; bornNanos only feeds the
         * millisecond figure in log lines.
         */
        final long born;
        final long bornNanos;
        long lastProgress;
        /**
         * Last value returned by progress; a different value moves lastProgress forward.
         */
        long signature;
        /** Server ticks spent paused, subtracted from age and abandonment. */
        long pausedTicks;
        /**
         * Set only on slot 0 by tick; while it is set the tickets are released and step only
         * counts paused ticks.
         */
        boolean paused;

        /**
         * Fills chunks with every chunk within HALF of the center on both axes, from the lowest x
         * upward; with HALF = 2 that is 25 chunks.
         */
        Job(ServerLevel level, ChunkPos center, int index, long now) {
            this.level = level;
            this.center = center;
            this.index = index;
            this.born = now;
            this.lastProgress = now;
            this.bornNanos = System.nanoTime();
            for (int dx = -HALF; dx <= HALF; dx++) {
                for (int dz = -HALF; dz <= HALF; dz++) {
                    chunks.add(new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz));
                }
            }
        }

        ResourceKey<Level> world() {
            return level.m_46472_();
        }

        /**
         * Places TICKET under the lease on every chunk; step repeats this every RENEW active
         * ticks, and tick repeats it on resume.
         */
        void add() {
            for (ChunkPos chunk : chunks) {
                level.m_7726_().m_8387_(TICKET, chunk, 0, lease);
            }
        }

        /**
         * Removes the lease's tickets; step, start's callers and stopping call it before clearing
         * a slot.
         */
        void release() {
            for (ChunkPos chunk : chunks) {
                level.m_7726_().m_8438_(TICKET, chunk, 0, lease);
            }
        }

        /**
         * Folds each chunk's status code, plus 3, into a running product with factor 41, then adds
         * the number of finished prerequisites. The value itself means nothing; step only compares
         * it with the last one, so any status change or newly finished prerequisite counts as
         * progress.
         */
        long progress() {
            long value = 1L;
            for (ChunkPos chunk : chunks) {
                value = value * 41L + QingqiuChunkMapAccess.status(level, chunk.f_45578_, chunk.f_45579_) + 3L;
            }
            int done = 0;
            for (CompletableFuture<Void> prerequisite : prerequisites) {
                if (prerequisite.isDone()) {
                    done++;
                }
            }
            return value * 131L + done;
        }

        /**
         * True only when all 25 chunks are resident; step waits for this before validating.
         */
        boolean resident() {
            for (ChunkPos chunk : chunks) {
                if (!ChunkResidency.isResident(level, chunk.f_45578_, chunk.f_45579_)) {
                    return false;
                }
            }
            return true;
        }
    }

    public static RealmGateLandings get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(RealmGateLandings::load, RealmGateLandings::new, FILE);
    }

    /**
     * A set teldavo.gate.landings property decides the answer outright; otherwise the pool runs
     * except on a game test server. Every public entry point checks this first.
     */
    public static boolean enabled() {
        String override = System.getProperty("teldavo.gate.landings");
        if (override != null) {
            return Boolean.parseBoolean(override);
        }
        return !ForgeGameTestHooks.isGametestServer();
    }

    /**
     * Only dimensions listed in ORDER have a pool; claim, giveBack and demand do nothing for
     * others.
     */
    public static boolean pooled(ResourceKey<Level> world) {
        return ORDER.contains(world);
    }

    /** How many ready sites each dimension should hold in steady state. */
    static int want(ResourceKey<Level> world) {
        // Lingjie, Mojie and Difu want 2 sites and the other two in ORDER want 1; pass 2 of start
        // uses this as the cap.
        return world.equals(LingjieContent.WORLD)
                || world.equals(ModDimensions.MOJIE)
                || world.equals(ModDimensions.DIFU) ? 2 : 1;
    }

    int count(ResourceKey<Level> world) {
        // A dimension with no queue yet counts as zero.
        ArrayDeque<ChunkPos> queue = ready.get(world);
        return queue == null ? 0 : queue.size();
    }

    /** Consume the oldest validated site, or null if none is ready. */
    public static ChunkPos claim(MinecraftServer server, ResourceKey<Level> world) {
        if (!enabled() || !pooled(world)) {
            return null;
        }
        RealmGateLandings data = get(server);
        ArrayDeque<ChunkPos> queue = data.ready.get(world);
        if (queue == null || queue.isEmpty()) {
            return null;
        }
        // The removal is marked dirty so the shorter queue is saved.
        ChunkPos site = queue.pollFirst();
        data.m_77762_();
        RealmGateLog.info("landing_claim", "world=" + world.m_135782_() + " chunk=" + site.f_45578_ + ","
                + site.f_45579_ + " left=" + queue.size());
        return site;
    }

    /** Push a site back to the front of the queue unless it is already queued. */
    public static void giveBack(MinecraftServer server, ResourceKey<Level> world, ChunkPos site) {
        if (!enabled() || !pooled(world)) {
            return;
        }
        RealmGateLandings data = get(server);
        ArrayDeque<ChunkPos> queue = data.ready.computeIfAbsent(world, unused -> new ArrayDeque<>());
        // A repeated giveBack of the same site does nothing, so a site is never queued twice.
        if (queue.contains(site)) {
            return;
        }
        // At the front, the returned site is the next one claim hands out.
        queue.addFirst(site);
        data.m_77762_();
        RealmGateLog.info("landing_returned", "world=" + world.m_135782_() + " chunk=" + site.f_45578_ + ","
                + site.f_45579_ + " ready=" + queue.size());
    }

    /** Mark a destination as wanted and start the demand slot for it if nothing is ready. */
    public static void demand(MinecraftServer server, ResourceKey<Level> world) {
        if (!enabled() || !pooled(world)) {
            return;
        }
        // Each call refreshes the hold, so repeated demand keeps a dimension wanted; a call at
        // tick 1000 keeps it wanted through tick 1600.
        DEMAND.put(world, server.m_129921_() + (long) DEMAND_HOLD);
        // The demand slot starts only when no slot is already working on this dimension, nothing
        // is ready and slot 1 is free; otherwise the wanted mark alone steers start.
        if (!generating(world) && get(server).count(world) <= 0 && JOBS[1] == null) {
            start(server, 1, world);
        }
    }

    /** True while any slot is generating for this dimension. */
    public static boolean generating(ResourceKey<Level> world) {
        // start skips any dimension for which this is true, so two jobs never generate the same
        // dimension at once.
        for (Job job : JOBS) {
            if (job != null && job.world().equals(world)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one status line: each ORDER dimension's path with its ready count, then each active
     * job's dimension and center.
     */
    public static String describe(MinecraftServer server) {
        RealmGateLandings data = get(server);
        StringBuilder sites = new StringBuilder();
        for (ResourceKey<Level> world : ORDER) {
            sites.append(world.m_135782_().m_135815_()).append('=').append(data.count(world)).append(' ');
        }
        for (Job job : JOBS) {
            if (job != null) {
                sites.append("job:").append(job.world().m_135782_().m_135815_())
                        .append('@').append(job.center.f_45578_).append(',').append(job.center.f_45579_).append(' ');
            }
        }
        return sites.toString().trim();
    }

    public static int ready(MinecraftServer server, ResourceKey<Level> world) {
        return get(server).count(world);
    }

    /** Tickets currently held. */
    public static int tickets() {
        // Each active job counts one ticket per chunk, so 25 per job and at most 50.
        int count = 0;
        for (Job job : JOBS) {
            if (job != null) {
                count += job.chunks.size();
            }
        }
        return count;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Acts once per tick, in the END phase, and not at all while the pool is disabled.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null || !enabled()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        // Player terrain is checked every 20 ticks. yielding turns on at the first failing check
        // and off only after CALM_CHECKS = 3 clear checks in a row, which is about 60 ticks of
        // calm.
        if (YIELDS && now % 20L == 0L) {
            if (playersNeedTerrain(server)) {
                yielding = true;
                calm = 0;
            } else if (yielding && ++calm >= CALM_CHECKS) {
                yielding = false;
            }
        }
        Job background = JOBS[0];
        if (YIELDS && background != null) {
            // A background job whose dimension is still wanted by demand keeps running even while
            // players need terrain.
            Long demandedUntil = DEMAND.get(background.world());
            boolean demanded = demandedUntil != null && demandedUntil >= now;
            boolean pause = yielding && !demanded;
            if (pause && !background.paused) {
                // Release the tickets while paused.
                background.release();
                background.paused = true;
                RealmGateLog.info("landing_paused", "world=" + background.world().m_135782_()
                        + " chunk=" + background.center.f_45578_ + "," + background.center.f_45579_
                        + " reason=players_terrain");
            } else if (!pause && background.paused) {
                // Re-add the tickets and restart the idle clock.
                background.paused = false;
                background.add();
                background.lastProgress = now;
                RealmGateLog.info("landing_resumed", "world=" + background.world().m_135782_()
                        + " chunk=" + background.center.f_45578_ + "," + background.center.f_45579_
                        + " paused=" + background.pausedTicks + "t");
            }
        }
        // Slots step in order, background before demand, each at most once per tick.
        for (int slot = 0; slot < JOBS.length; slot++) {
            if (JOBS[slot] != null) {
                step(server, slot, now);
            }
        }
        // Background work starts only once a second, after the start delay, while players are not waiting on terrain.
        if (JOBS[0] == null && now >= START_DELAY && now % 20L == 0L
                && !(YIELDS && yielding)) {
            start(server, 0, null);
        }
        // Expired demand marks are pruned only once more than 16 are recorded; below that they do
        // no harm, since every reader compares them with now.
        if (DEMAND.size() > 16) {
            DEMAND.values().removeIf(until -> until < now);
        }
    }

    /** Pick a dimension to fill, then screen candidate sites for it. */
    private static void start(MinecraftServer server, int slot, ResourceKey<Level> only) {
        RealmGateLandings data = get(server);
        long now = server.m_129921_();
        // With only set, the passes are skipped, so the demand slot ignores backoff and the
        // steady-state cap.
        ResourceKey<Level> pick = only;
        if (pick == null) {
            // 0: demand-only + empty first; 1: any empty; 2: any with remaining steady-state room.
            for (int pass = 0; pass < 3 && pick == null; pass++) {
                for (ResourceKey<Level> world : ORDER) {
                    if (generating(world) || server.m_129880_(world) == null) {
                        continue;
                    }
                    int have = data.count(world);
                    // Backoff applies only to passes 1 and 2, so a dimension that is wanted and
                    // empty is still picked in pass 0 while backed off.
                    if (pass > 0 && BACKOFF.getOrDefault(world, Long.MIN_VALUE) > now) {
                        continue;
                    }
                    boolean wanted = DEMAND.getOrDefault(world, Long.MIN_VALUE) >= now;
                    boolean eligible = pass == 0
                            ? wanted && have == 0
                            : pass == 1 ? have == 0 : have < want(world);
                    if (eligible) {
                        pick = world;
                        break;
                    }
                }
            }
        }
        if (pick == null) {
            return;
        }
        ServerLevel level = server.m_129880_(pick);
        if (level == null) {
            return;
        }
        for (int tries = 0; tries < SCREEN_TRIES; tries++) {
            // merge returns the incremented count, so n is the value before it and a dimension's
            // first candidate is 0. The counter is marked dirty even if the candidate is then
            // rejected, so each try moves to a fresh center.
            int n = data.seq.merge(pick, 1, Integer::sum) - 1;
            data.m_77762_();
            ChunkPos center = candidate(level, n);
            // A null candidate means a corner lies outside the world border. Both that and a
            // failed screen use up one of the two tries; if both fail, the slot stays empty until
            // the next call.
            if (center == null || !screen(level, center)) {
                continue;
            }
            Job job = new Job(level, center, n, now);
            JOBS[slot] = job;
            job.add();
            plan(job);
            RealmGateLog.info("landing_start", "world=" + pick.m_135782_()
                    + " chunk=" + center.f_45578_ + "," + center.f_45579_ + " seq=" + n
                    + " slot=" + (slot == 0 ? "background" : "demand")
                    + " chunks=" + job.chunks.size()
                    + " prerequisites=" + job.prerequisites.size());
            return;
        }
    }

    private static void step(MinecraftServer server, int slot, long now) {
        Job job = JOBS[slot];
        // If the server now returns a different instance or none for this dimension, the tickets
        // are dropped and the slot freed without counting a failure.
        if (server.m_129880_(job.world()) != job.level) {
            job.release();
            JOBS[slot] = null;
            return;
        }
        // Paused: ride out the player's presence without aging toward abandonment.
        if (job.paused) {
            job.pausedTicks++;
            job.lastProgress = now;
            return;
        }
        // Active ticks leave out pause time, so RENEW, the 20-tick progress check and AGE_LIMIT
        // all run on unpaused time; born at 1000 with 300 paused ticks, tick 1500 gives 200 active
        // ticks.
        long active = now - job.born - job.pausedTicks;
        if (active % RENEW == 0L) {
            job.add();
        }
        if (active % 20L == 0L) {
            long signature = job.progress();
            if (signature != job.signature) {
                job.signature = signature;
                job.lastProgress = now;
            }
        }
        // Idle time counts real ticks since lastProgress, while age counts active ticks; either
        // limit ends the job as a failure.
        if (now - job.lastProgress > IDLE_LIMIT || active > AGE_LIMIT) {
            RealmGateLog.info("landing_abandoned", "world=" + job.world().m_135782_() + " chunk="
                    + job.center.f_45578_ + "," + job.center.f_45579_ + " age=" + active + "t idle="
                    + (now - job.lastProgress) + "t");
            failed(job.world(), now);
            job.release();
            JOBS[slot] = null;
            return;
        }
        // Until all 25 chunks are resident, only renewal and the limits above apply.
        if (!job.resident()) {
            return;
        }
        // Each job validates once. A found spot joins the back of the ready queue and clears the
        // failure count, while no spot counts a failure; both paths then release the tickets and
        // free the slot.
        ChunkPos site = validate(job.level, job.center);
        long ms = (System.nanoTime() - job.bornNanos) / 1_000_000L;
        if (site != null) {
            RealmGateLandings data = get(server);
            data.ready.computeIfAbsent(job.world(), unused -> new ArrayDeque<>()).addLast(site);
            data.m_77762_();
            FAILURES.remove(job.world());
            RealmGateLog.info("landing_ready", "world=" + job.world().m_135782_() + " chunk="
                    + site.f_45578_ + "," + site.f_45579_ + " seq=" + job.index
                    + " after=" + ms + "ms (" + active + "t) ready=" + data.count(job.world()));
        } else {
            RealmGateLog.info("landing_rejected", "world=" + job.world().m_135782_() + " chunk="
                    + job.center.f_45578_ + "," + job.center.f_45579_ + " seq=" + job.index
                    + " after=" + ms + "ms reason=no_flat_dry_spot");
            failed(job.world(), now);
        }
        job.release();
        JOBS[slot] = null;
    }

    /** True while generation should yield to players waiting on terrain. */
    public static boolean yieldToPlayerTerrain(MinecraftServer server) {
        // Always false while YIELDS is off, whatever players are doing.
        return YIELDS && playersNeedTerrain(server);
    }

    /** Deliberately uncached: player positions change without an event to invalidate on. */
    static boolean playersNeedTerrain(MinecraftServer server) {
        // r is the smaller of YIELD_RADIUS and a value read from the player list; at r = 6 each
        // player's check covers 13 x 13 chunks around their chunk.
        int r = Math.min(YIELD_RADIUS, server.m_6846_().m_11312_());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ServerLevel level = player.m_284548_();
            ChunkPos at = player.m_146902_();
            // Returns true at the first non-resident chunk near any player; with no players online
            // the result is false.
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (!ChunkResidency.isResident(level, at.f_45578_ + dx, at.f_45579_ + dz)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void failed(ResourceKey<Level> world, long now) {
        // Backoff starts at 4, 8, 12 failures and so on, each time for 24000 ticks; the count
        // resets only when step records a ready site for this dimension.
        int count = FAILURES.merge(world, 1, Integer::sum);
        if (count % BACKOFF_EVERY == 0) {
            BACKOFF.put(world, now + BACKOFF_TICKS);
            RealmGateLog.info("landing_backoff", "world=" + world.m_135782_() + " failures=" + count
                    + " until=+" + BACKOFF_TICKS + "t");
        }
    }

    static ChunkPos candidate(ServerLevel level, int n) {
        // Mixes the world seed, the hash of the dimension id and the sequence number, so the same
        // level and n always give the same center.
        long h = RealmGateRuinPlan.mix(level.m_7328_()
                ^ level.m_46472_().m_135782_().toString().hashCode() * 0x9E3779B97F4A7C15L
                ^ (n + 1L) * 0xD1B54A32D192ED03L);
        // Both coordinates fall between -256 and 255 chunks, with z taken from higher bits of the
        // same hash.
        ChunkPos center = new ChunkPos((int) Math.floorMod(h, 512L) - 256,
                (int) Math.floorMod(h >>> 20, 512L) - 256);
        // Checks the four corner chunks of the 5 x 5 square against the world border at height 64;
        // the center is used only if all four pass.
        for (int dx : new int[] {-HALF, HALF}) {
            for (int dz : new int[] {-HALF, HALF}) {
                if (!level.m_6857_().m_61937_(new ChunkPos(center.f_45578_ + dx,
                        center.f_45579_ + dz).m_151394_(64))) {
                    return null;
                }
            }
        }
        return center;
    }

    /** Cheap five-column sample before any terrain becomes resident. */
    private static boolean screen(ServerLevel level, ChunkPos center) {
        // Dimensions whose type has this flag set skip screening, and validate returns their
        // center unchanged on the same flag.
        if (level.m_6042_().f_63856_()) {
            return true;
        }
        var generator = level.m_7726_().m_8481_();
        var random = level.m_7726_().m_214994_();
        var source = generator.m_62218_();
        var sampler = random.m_224579_();
        // All five biome samples use one height, converted to quart coordinates just like x and z.
        int y = QuartPos.m_175400_(Math.max(level.m_141937_(), level.m_5736_()));
        int x = center.m_151390_();
        int z = center.m_151393_();
        // The center column, plus four columns 24 blocks away along each axis.
        int[][] points = {{0, 0}, {24, 0}, {-24, 0}, {0, 24}, {0, -24}};
        for (int i = 0; i < points.length; i++) {
            var biome = source.m_203407_(QuartPos.m_175400_(x + points[i][0]), y,
                    QuartPos.m_175400_(z + points[i][1]), sampler);
            // A sample in any of these four biome tags rejects the site.
            if (biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207602_)
                    || biome.m_203656_(BiomeTags.f_207605_) || biome.m_203656_(BiomeTags.f_207604_)) {
                return false;
            }
            // These three tags reject the site only when found at the center sample.
            if (i == 0 && (biome.m_203656_(BiomeTags.f_207611_) || biome.m_203656_(BiomeTags.f_207610_)
                    || biome.m_203656_(BiomeTags.f_207609_))) {
                return false;
            }
        }
        int high = Integer.MIN_VALUE;
        int low = Integer.MAX_VALUE;
        for (int[] point : points) {
            // Generator heights need no loaded chunks. A column at or below the level value
            // compared here fails, and the spread must be at most 10; heights 70, 74, 78, 72 and
            // 71 give 8 and pass.
            int height = generator.m_214096_(x + point[0], z + point[1],
                    Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            if (height <= level.m_5736_()) {
                return false;
            }
            high = Math.max(high, height);
            low = Math.min(low, height);
        }
        return high - low <= SCREEN_RELIEF;
    }

    private static void plan(Job job) {
        // The four corner chunks lie 14 chunks diagonally from the center, outside the 5 x 5
        // square the job loads.
        int r = GENERATION_RADIUS + 2;
        ChunkPos center = job.center;
        for (ChunkPos chunk : List.of(center,
                new ChunkPos(center.f_45578_ - r, center.f_45579_ - r),
                new ChunkPos(center.f_45578_ - r, center.f_45579_ + r),
                new ChunkPos(center.f_45578_ + r, center.f_45579_ - r),
                new ChunkPos(center.f_45578_ + r, center.f_45579_ + r))) {
            try {
                // exceptionally turns a failed future into a completed null, so it still counts as
                // done in progress instead of stalling the job.
                job.prerequisites.add(QingqiuGenerationGate.prepare(job.level, chunk,
                                ChunkStatus.f_62315_)
                        .exceptionally(failure -> null));
                job.prerequisites.add(CanyonCities.prepare(job.level, chunk, ChunkStatus.f_62315_)
                        .exceptionally(failure -> null));
                job.prerequisites.add(CityFeature.prepare(job.level, chunk, ChunkStatus.f_62315_)
                        .exceptionally(failure -> null));
            } catch (RuntimeException failure) {
                // Pre-planning is best effort.
                LogUtils.getLogger().debug("Realm gate landing pre-planning skipped", failure);
            }
        }
    }

    static ChunkPos validate(ServerLevel level, ChunkPos center) {
        if (level.m_6042_().f_63856_()) {
            return center;
        }
        // Tries the center chunk and its three neighbours toward negative x and z, each at nine
        // points using offsets 0, -8 and 8. The first passing point returns its chunk, so at most
        // 36 spots are tested.
        int[][] chunks = {{0, 0}, {-1, 0}, {0, -1}, {-1, -1}};
        for (int[] delta : chunks) {
            ChunkPos chunk = new ChunkPos(center.f_45578_ + delta[0], center.f_45579_ + delta[1]);
            for (int ox : new int[] {0, -8, 8}) {
                for (int oz : new int[] {0, -8, 8}) {
                    if (spot(level, chunk.m_151390_() + ox, chunk.m_151393_() + oz)) {
                        return chunk;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tests whether the ruin's footprint, placed at x and z, sits on firm, level ground with free
     * space above it. Every column needs a resident chunk inside the border, and a ground block
     * below its surface that passes the fluid check, is in neither block tag, and is not a Mojie
     * log or cap.
     */
    static boolean spot(ServerLevel level, int x, int z) {
        BoundingBox box = nominal();
        int high = Integer.MIN_VALUE;
        int low = Integer.MAX_VALUE;
        int w = box.m_162399_() - box.m_162395_() + 1;
        int d = box.m_162401_() - box.m_162398_() + 1;
        // Surface heights are kept so that the clearance pass below can reuse them, indexed as x
        // offset times d plus z offset.
        int[] heights = new int[w * d];
        for (int ax = box.m_162395_(); ax <= box.m_162399_(); ax++) {
            for (int az = box.m_162398_(); az <= box.m_162401_(); az++) {
                int px = x + ax;
                int pz = z + az;
                if (!ChunkResidency.isResident(level, px >> 4, pz >> 4)
                        || !level.m_6857_().m_61937_(new BlockPos(px, 64, pz))) {
                    return false;
                }
                int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
                BlockState ground = level.m_8055_(new BlockPos(px, h - 1, pz));
                if (!ground.m_60819_().m_76178_() || ground.m_204336_(BlockTags.f_13106_)
                        || ground.m_204336_(BlockTags.f_13035_)
                        || ground.m_60713_(MojieContent.LOG.get())
                        || ground.m_60713_(MojieContent.CAP.get())) {
                    return false;
                }
                heights[(ax - box.m_162395_()) * d + (az - box.m_162398_())] = h;
                high = Math.max(high, h);
                low = Math.min(low, h);
            }
        }
        // The lowest column must be more than 2 above the level's minimum height, and the
        // footprint's relief may be at most 6 blocks, tighter than screen's 10, so heights from 70
        // to 77 fail.
        if (low <= level.m_141937_() + 2 || high - low > SCREEN_RELIEF - 4) {
            return false;
        }
        // Adds the box's vertical span to the highest ground, so the space checked reaches the
        // ruin's top even over the lowest column.
        int top = high - box.m_162396_() + box.m_162400_();
        if (top >= level.m_151558_() - 1) {
            return false;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int ax = box.m_162395_(); ax <= box.m_162399_(); ax++) {
            for (int az = box.m_162398_(); az <= box.m_162401_(); az++) {
                int h = heights[(ax - box.m_162395_()) * d + (az - box.m_162398_())];
                // Every block from each column's surface up to top must pass the state check, hold
                // no fluid and have no block entity.
                for (int y = h; y <= top; y++) {
                    cursor.m_122178_(x + ax, y, z + az);
                    BlockState state = level.m_8055_(cursor);
                    if (!state.m_247087_() || !state.m_60819_().m_76178_()
                            || level.m_7702_(cursor) != null) {
                        return false;
                    }
                }
            }
        }
        // The protection check uses the highest ground height at the spot's own x and z.
        return !SectTerritoryProtection.protectedAt(level, new BlockPos(x, high, z));
    }

    /**
     * Computed once and cached; it is synchronized so that concurrent first callers share one box.
     * It covers the blocks of plan variants 0 to 2, relative to their core, in all four rotations,
     * and it always contains the origin because the bounds start at zero.
     */
    static synchronized BoundingBox nominal() {
        if (nominal != null) {
            return nominal;
        }
        int minX = 0;
        int minY = 0;
        int minZ = 0;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        for (int v = 0; v < 3; v++) {
            RealmGateRuinPlan plan = new RealmGateRuinPlan(v, 0L);
            BlockPos core = plan.core();
            for (BlockPos pos : plan.blocks().keySet()) {
                for (int turn = 0; turn < 4; turn++) {
                    BlockPos r = RealmGateRuinPlan.rotate(pos.m_121996_(core), turn);
                    minX = Math.min(minX, r.m_123341_());
                    minY = Math.min(minY, r.m_123342_());
                    minZ = Math.min(minZ, r.m_123343_());
                    maxX = Math.max(maxX, r.m_123341_());
                    maxY = Math.max(maxY, r.m_123342_());
                    maxZ = Math.max(maxZ, r.m_123343_());
                }
            }
        }
        return nominal = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Releases both slots' tickets while the levels still exist.
        for (int i = 0; i < JOBS.length; i++) {
            if (JOBS[i] != null) {
                JOBS[i].release();
                JOBS[i] = null;
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static fields outlive a server in the same JVM, so demand marks, failures, backoff,
        // yielding and both slots are reset for the next server.
        DEMAND.clear();
        FAILURES.clear();
        BACKOFF.clear();
        yielding = false;
        calm = 0;
        for (int i = 0; i < JOBS.length; i++) {
            JOBS[i] = null;
        }
    }

    private static RealmGateLandings load(CompoundTag tag) {
        RealmGateLandings data = new RealmGateLandings();
        // Rows with an unparsable world id are skipped; each other row restores its sequence
        // counter and its ready queue from packed longs.
        for (Tag item : tag.m_128437_("Worlds", 10)) {
            CompoundTag row = (CompoundTag) item;
            ResourceLocation id = ResourceLocation.m_135820_(row.m_128461_("World"));
            if (id == null) {
                continue;
            }
            ResourceKey<Level> world = ResourceKey.m_135785_(Registries.f_256858_, id);
            data.seq.put(world, row.m_128451_("Seq"));
            ArrayDeque<ChunkPos> queue = new ArrayDeque<>();
            for (long packed : row.m_128467_("Ready")) {
                queue.add(new ChunkPos(packed));
            }
            data.ready.put(world, queue);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes one row per dimension found in either map, holding its counter and its queue
        // packed to longs in queue order, so load restores the same order.
        ListTag rows = new ListTag();
        LinkedHashSet<ResourceKey<Level>> worlds = new LinkedHashSet<>();
        worlds.addAll(seq.keySet());
        worlds.addAll(ready.keySet());
        for (ResourceKey<Level> world : worlds) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("World", world.m_135782_().toString());
            row.m_128405_("Seq", seq.getOrDefault(world, 0));
            ArrayDeque<ChunkPos> queue = ready.get(world);
            row.m_128388_("Ready", queue == null ? new long[0]
                    : queue.stream().mapToLong(ChunkPos::m_45588_).toArray());
            rows.add(row);
        }
        tag.m_128405_("Version", 1);
        tag.m_128365_("Worlds", rows);
        return tag;
    }

    public void m_77757_(File file) {
        // Writes nothing unless the data is flagged, and clears the flag only after the write
        // succeeds, so a failed write is tried again on the next save.
        if (!m_77764_()) {
            return;
        }
        try {
            AtomicSavedDataFile.write(this, file);
            m_77760_(false);
        } catch (IOException exception) {
            LogUtils.getLogger().error("Unable to save realm gate landing sites", exception);
        }
    }
}
