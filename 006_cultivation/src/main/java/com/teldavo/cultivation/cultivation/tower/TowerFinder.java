/*
 * Finds the nearest tower placement on the server when a player uses the seeking eye, and runs the
 * same search in the background for players who carry one. A request lists candidate chunks
 * nearest first, and tick() then advances the job on each server tick. Each pass polls
 * TowerEyeResolver per candidate and accepts a tower only once every nearer candidate has been
 * decided. A tower sighted earlier can be reported provisionally and later replaced by a nearer
 * one. Player jobs sit in JOBS and prewarm jobs in PREWARMS, both keyed by player UUID and shared
 * by tick(), prewarm(), cancel() and clear(); the counters feed describe().
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.realmgate.RealmGateLandings;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.tower.DemonTowerStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * The subscription registers the static changedDimension handler with Forge's event bus, so
 * dimension changes reach ENTERED without any manual registration.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TowerFinder {
    /** Search radius in blocks. */
    public static final int RADIUS = 24_000;
    /** Item cooldown in ticks after a request. */
    static final int COOLDOWN = 20;
    /**
     * Ticks a player job may stay pending before the "searching" action-bar hint is shown, unless
     * a provisional answer went out first.
     */
    static final int ANNOUNCE_AFTER = 10;
    /**
     * Age in ticks after which a player job is dropped as timed out (1_200 ticks).
     */
    static final int LIFETIME = 1_200;
    /**
     * Cap on concurrent player jobs; request() refuses with a "busy" message once JOBS reaches it.
     */
    static final int MAX_JOBS = 64;
    /** Undecided candidates a player search may wait on per pass. */
    static final int WINDOW = 64;
    /** Ticks after which a sighted tower is reported provisionally. */
    static final int PROVISIONAL_AFTER = 40;

    /**
     * Return codes of advance() and step(): PENDING keeps the job alive, and DONE lets step()
     * remove or finish it.
     */
    private static final int PENDING = 0;
    private static final int DONE = 1;
    /** Ticks between periodic prewarm checks. */
    static final int PREWARM_EVERY = 100;
    /**
     * Horizontal distance in blocks a player must move from the last prewarm spot before a new
     * prewarm starts in the same level.
     */
    static final int PREWARM_MOVE = 512;
    /** Maximum number of concurrent prewarm jobs. */
    static final int PREWARM_JOBS = 4;
    /** Undecided candidates a prewarm job may wait on per pass. */
    static final int PREWARM_WINDOW = 8;
    /**
     * Age in ticks after which a prewarm job is dropped even if it is unfinished.
     */
    static final int PREWARM_LIFETIME = 12_000;
    /** Keine zusaetzliche Arbeit in einen ohnehin heissen Server. */
    static final float PREWARM_MAX_MSPT = 45.0f;

    /**
     * Insertion-ordered, so tick() drives player jobs in the order they were requested.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * Prewarm jobs, at most PREWARM_JOBS at once, keyed the same way as JOBS.
     */
    private static final Map<UUID, Job> PREWARMS = new LinkedHashMap<>();
    /**
     * Cached result of the terrain-loading check, refreshed only on ticks divisible by 20 and
     * reused in between.
     */
    private static boolean prewarmYield;
    /**
     * Level and position of a player's last prewarm, used to skip rewarming until the player moves
     * or changes level.
     */
    private record Warmed(ServerLevel level, BlockPos at) {}
    private static final Map<UUID, Warmed> WARMED = new HashMap<>();
    /** Test seam: when set on a gametest server, replaces the candidate enumeration
     *  of every search, player and prewarm alike. */
    static List<Seed> candidatesForGameTest;

    /** Timing diagnostics: the worst tick spent driving searches, and the worst
     *  single request and candidate enumeration. */
    private static long maxTickNanos;
    /** Summed over busy ticks for the average tick time. */
    private static long totalTickNanos;
    /**
     * Peak wall time of one request() call, including candidate enumeration and its first step.
     */
    private static long maxRequestNanos;
    /**
     * Peak wall time of one candidates() call.
     */
    private static long maxEnumerateNanos;

    /**
     * Number of ticks that had search work and were timed; it is the divisor of the average in
     * describe().
     */
    private static int busyTicks;
    /**
     * Outcome counters: delivered counts both provisional and final reveals, while nones,
     * interrupted, timeouts and missing each count one ending.
     */
    private static int delivered;
    private static int nones;
    private static int interrupted;
    private static int timeouts;
    private static int missing;

    /** Gametest candidate: structure id and chunk. */
    record Seed(ResourceLocation id, ChunkPos chunk) {}

    /**
     * Ticks until the player got the first answer message, or -1 before any.
     */
    private static int lastTicks = -1;
    /**
     * Candidate count of the last finished player job.
     */
    private static int lastCandidates;

    /** Counters for provisional answers and later nearer corrections. */
    private static int provisionals;
    /**
     * Counts finished jobs whose final answer differed from the provisional point.
     */
    private static int nearerUpdates;

    /**
     * Ticks until a player job finished, including the confirmation after a provisional; -1 until
     * one finishes.
     */
    private static int lastFinalTicks = -1;
    // Players who carried an eye last check, and players who just changed
    // dimension; gaining an eye or arriving triggers an immediate prewarm.
    private static final Set<UUID> HAD_EYE = new HashSet<>();
    /**
     * Filled by changedDimension and drained in prewarm(), where an entry makes the next check
     * start a prewarm at once.
     */
    private static final Set<UUID> ENTERED = new HashSet<>();

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private TowerFinder() {}

    /**
     * One search, by a player or a prewarm, over a fixed candidate list sorted nearest first; it
     * is mutated only on the server thread, by advance(), provisional() and finish().
     */
    private static final class Job {
        final UUID id;
        final ServerPlayer actor;
        final ServerLevel level;
        final BlockPos origin;
        final List<TowerEyeResolver.Candidate> candidates;
        /** Server tick count at start; ages and timeouts are measured in ticks. */
        final int born;
        /** Prewarm job: no message, no consumption. */
        final boolean prewarm;
        /** The stack that started the search; consumed first if still carried. */
        final ItemStack held;
        /**
         * Index of the first candidate not yet known to be decided; everything before it is
         * settled and never polled again.
         */
        int frontier;
        /**
         * Set once the "searching" hint has been shown, so it is sent at most once per job.
         */
        boolean announced;
        /**
         * The accepted tower, set only when every nearer candidate was decided; null means no
         * tower yet, or none at all once the job is DONE.
         */
        TowerEyeResolver.Answer answer;
        /**
         * Squared-distance bound used after a prewarm finds its answer; it stays at Long.MAX_VALUE
         * until then, so no candidate is cut off.
         */
        long limitSq = Long.MAX_VALUE;
        /** Nearest tower answer seen in the latest pass; may be reported provisionally. */
        TowerEyeResolver.Answer seen;
        /**
         * The sighting that was already revealed; finish() compares it with the final answer to
         * choose between "confirmed" and "nearer".
         */
        TowerEyeResolver.Answer provisional;
        /**
         * Ticks to the provisional message, or -1 when none was sent; the log then falls back to
         * the final tick count.
         */
        int firstTicks = -1;

        /**
         * Captures the player's UUID, level and position at creation, so later moves or level
         * changes are measured against this origin.
         */
        Job(ServerPlayer p, ItemStack held, List<TowerEyeResolver.Candidate> candidates,
            int born, boolean prewarm) {
            this.id = p.m_20148_();
            this.actor = p;
            this.level = p.m_284548_();
            this.origin = p.m_20183_();
            this.candidates = candidates;
            this.born = born;
            this.prewarm = prewarm;
            this.held = held;
        }
    }

    /** Server-thread request; the answer is reported when the search completes. */
    public static boolean request(ServerPlayer p, InteractionHand hand) {
        // Rejects the request outright when either of the two player checks fails; no job,
        // cooldown or message follows.
        if (!p.m_6084_() || p.m_5833_()) {
            return false;
        }
        if (!TowerRuntime.towerWorld(p.m_9236_())) {
            TowerRuntime.message(p, "eye_world");
            return false;
        }
        // One player job per player: a second use while searching only repeats the action-bar hint
        // and returns false.
        if (JOBS.containsKey(p.m_20148_())) {
            bar(p, "eye_searching");
            return false;
        }
        if (JOBS.size() >= MAX_JOBS) {
            TowerRuntime.message(p, "busy");
            return false;
        }
        // The finally block records the elapsed time on every exit path, including early returns.
        long started = System.nanoTime();
        int now = p.f_8924_.m_129921_();
        try {
            // Gametest with seeded candidates: the structure generation check
            // is skipped.
            boolean seam = candidatesForGameTest != null && ForgeGameTestHooks.isGametestServer();
            // When the world's structure-generation setting is off, the player gets the "none"
            // message at once; the gametest seam skips this check.
            if (!seam && !p.f_8924_.m_129910_().m_246337_().m_247749_()) {
                none(p);
                return false;
            }
            // The hand's stack is kept by identity, so consume() can prefer that exact stack
            // later.
            Job job = new Job(p, p.m_21120_(hand),
                    candidates(p.m_284548_(), p.m_20183_()), now, false);
            // The cooldown applies only once a job really starts; refusals above leave the item
            // usable.
            p.m_36335_().m_41524_(ModItems.DEMON_SEEKING_EYE.get(), COOLDOWN);
            JOBS.put(job.id, job);
            // A first step runs right away, so an answer that is already known is delivered in the
            // same tick and the job leaves JOBS before returning.
            step(job, now);
            return true;
        } finally {
            maxRequestNanos = Math.max(maxRequestNanos, System.nanoTime() - started);
        }
    }

    /** Enumerates tower placement chunks within RADIUS, nearest first. */
    static List<TowerEyeResolver.Candidate> candidates(ServerLevel level, BlockPos origin) {
        long started = System.nanoTime();
        int rx = origin.m_123341_();
        int rz = origin.m_123343_();
        // Squared radius in a long: 24_000² is 576_000_000, and squaring distances as longs keeps
        // larger offsets from overflowing.
        long r2 = (long) RADIUS * RADIUS;
        var registry = level.m_9598_().m_175515_(Registries.f_256944_);
        List<TowerEyeResolver.Candidate> out = new ArrayList<>();
        // Candidates sharing a key are listed once, even when two placements or tower ids give the
        // same one.
        Set<TowerEyeResolver.Key> seen = new HashSet<>();
        List<Seed> seeds = candidatesForGameTest;
        if (seeds != null && ForgeGameTestHooks.isGametestServer()) {
            // Seeded candidates, gametest server only.
            Structure fallback = registry.m_7745_(DemonTowerStructure.ID);
            for (Seed s : seeds) {
                // A seed whose id does not resolve to a DemonTowerStructure falls back to the
                // registered DemonTowerStructure.ID entry.
                Structure structure = registry.m_7745_(s.id()) instanceof DemonTowerStructure tower
                        ? tower : fallback;
                long dx = s.chunk().m_151390_() - rx;
                long dz = s.chunk().m_151393_() - rz;
                var c = new TowerEyeResolver.Candidate(s.id(), structure, null, s.chunk(), dx * dx + dz * dz);
                if (seen.add(c.key())) {
                    out.add(c);
                }
            }
        } else {
            ChunkGeneratorStructureState state = level.m_7726_().m_255415_();
            long seed = state.m_254887_();
            var border = level.m_6857_();
            // Block bounds shifted right by 4 become chunk bounds, rounding toward negative
            // infinity; e.g. rx=100 gives (100-24000)>>4 = -1494 and (100+24000)>>4 = 1506.
            int minCx = (rx - RADIUS) >> 4;
            int maxCx = (rx + RADIUS) >> 4;
            int minCz = (rz - RADIUS) >> 4;
            int maxCz = (rz + RADIUS) >> 4;
            for (ResourceLocation id : TowerEyeResolver.towerIds(level)) {
                // Tower ids with no registry entry in this level are skipped.
                var holder = registry.m_203636_(net.minecraft.resources.ResourceKey.m_135785_(Registries.f_256944_, id)).orElse(null);
                if (holder == null) {
                    continue;
                }
                for (StructurePlacement placement : state.m_255260_(holder)) {
                    // Only random-spread placements are enumerated; any other placement kind gives
                    // no candidates.
                    if (!(placement instanceof RandomSpreadStructurePlacement spread)) {
                        continue;
                    }
                    int spacing = spread.m_205003_();
                    // Walks spacing-sized regions covering the chunk bounds; floorDiv keeps
                    // negatives right, e.g. floorDiv(-1494, 32) = -47, so the region containing
                    // the lowest chunk is included.
                    for (int sx = Math.floorDiv(minCx, spacing); sx <= Math.floorDiv(maxCx, spacing); sx++) {
                        for (int sz = Math.floorDiv(minCz, spacing); sz <= Math.floorDiv(maxCz, spacing); sz++) {
                            // The placement maps the world seed and the region's corner chunk to
                            // one chunk per region; its distance is measured from the origin
                            // block.
                            net.minecraft.world.level.ChunkPos pos = spread.m_227008_(seed, sx * spacing, sz * spacing);
                            long dx = pos.m_151390_() - rx;
                            long dz = pos.m_151393_() - rz;
                            long d2 = dx * dx + dz * dz;
                            // Skip chunks outside the radius, the world limit or the world border.
                            if (d2 <= r2 && Math.abs(pos.m_151390_()) < 29_999 * 1000
                                    && Math.abs(pos.m_151393_()) < 29_999 * 1000
                                    && border.m_61927_(pos)) {
                                var c = new TowerEyeResolver.Candidate(id, holder.m_203334_(), spread, pos, d2);
                                if (seen.add(c.key())) {
                                    out.add(c);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Nearest first, with ties broken by id and then by chunk, so that the same inputs always
        // give the same order and answer.
        out.sort(java.util.Comparator.comparingLong(TowerEyeResolver.Candidate::distSq)
                .thenComparing(TowerEyeResolver.Candidate::id)
                .thenComparingLong(c -> c.chunk().m_45588_()));
        maxEnumerateNanos = Math.max(maxEnumerateNanos, System.nanoTime() - started);
        return out;
    }

    /** Prueft Kandidaten ab der Frontier. Sehen darf vorlaeufig, beantworten nur
     *  eine ungebrochene Reihenfolge. Liefert 0 fuer pending, 1 fuer fertig. */
    private static int advance(Job j, int now) {
        // Prewarm jobs poll with priority 2 and a smaller window, while player jobs use 0 and
        // WINDOW.
        int priority = j.prewarm ? 2 : 0;
        int window = j.prewarm ? PREWARM_WINDOW : WINDOW;
        int undecided = 0;
        boolean prefix = true; // noch keine Luecke vor der aktuellen Grenze
        boolean seenThisPass = false;
        // Each pass restarts at the frontier, so decided candidates are not polled again.
        for (int i = j.frontier; i < j.candidates.size(); i++) {
            // Nach einer Antwort zaehlen nur Kandidaten innerhalb der Grenze.
            TowerEyeResolver.Candidate c = j.candidates.get(i);
            // Once an answer exists, only candidates within limitSq are still visited; farther
            // ones end the pass.
            if (j.answer != null && c.distSq() > j.limitSq) {
                break;
            }
            // The last argument tells the resolver whether this pass may still wait on more
            // undecided candidates.
            TowerEyeResolver.Answer a = TowerEyeResolver.poll(
                    j.level, c, priority, undecided < window, now);
            if (a == null) {
                // The first undecided candidate breaks the prefix: from here on nothing can be
                // accepted or move the frontier, and the pass gives up after window undecided
                // ones.
                prefix = false;
                if (++undecided >= window) {
                    break;
                }
                continue;
            }
            // Records only the first tower met in this pass, the nearest one the pass saw, as the
            // candidate for a provisional report.
            if (a.outcome() == TowerEyeResolver.Outcome.TOWER && !seenThisPass) {
                j.seen = a;
                seenThisPass = true;
            }
            if (a.outcome() == TowerEyeResolver.Outcome.TOWER && j.answer == null) {
                // A tower past a gap might be beaten by a nearer undecided candidate, so the pass
                // stops without accepting it. Example: A undecided, B tower gives seen=B and
                // PENDING; if A later turns out to be a tower, A becomes the answer.
                if (!prefix) {
                    break;
                }
                j.answer = a;
                if (j.prewarm) {
                    // Prewarm keeps warming candidates up to 1024 blocks
                    // beyond the first answer.
                    double reach = Math.sqrt(c.distSq()) + 1024.0;
                    j.limitSq = (long) (reach * reach);
                } else {
                    // Player requests stop at the first answer.
                    j.frontier = i + 1;
                    return DONE;
                }
            }
            // The frontier moves only across an unbroken decided run, so every candidate before it
            // is settled.
            if (prefix) {
                j.frontier = i + 1;
            }
        }
        // DONE means the pass ended with no gap: either every candidate was decided, or it was cut
        // at limitSq after an answer.
        return prefix ? DONE : PENDING;
    }

    /**
     * Removes a finished prewarm or hands a finished player job to finish(); callers use the
     * returned status to decide on provisional and announce messages.
     */
    private static int step(Job j, int now) {
        int status = advance(j, now);
        if (status == DONE) {
            if (j.prewarm) {
                PREWARMS.remove(j.id, j);
            } else {
                finish(j, j.actor);
            }
        }
        return status;
    }

    /**
     * Sends the final message, counts the outcome and writes one log line; the two-argument remove
     * leaves any newer job under the same UUID in place.
     */
    private static void finish(Job j, ServerPlayer p) {
        JOBS.remove(j.id, j);
        int ticks = p.f_8924_.m_129921_() - j.born;
        lastFinalTicks = ticks;
        lastCandidates = j.candidates.size();
        final String outcome;
        // After a provisional reveal the eye was already consumed, so only a differing point
        // causes a second message; no answer or the same point is logged as "confirmed".
        if (j.provisional != null) {
            // An answer at a different point than the provisional one is a nearer tower.
            if (j.answer == null
                    || j.answer.point().equals(j.provisional.point())) {
                outcome = "confirmed";
            } else {
                nearer(p, j.answer);
                nearerUpdates++;
                outcome = "nearer";
            }
        } else if (j.answer == null) {
            none(p);
            nones++;
            outcome = "none";
            lastTicks = ticks;
        } else if (!consume(p, j.held)) {
            TowerRuntime.message(p, "eye_missing");
            missing++;
            outcome = "missing";
            lastTicks = ticks;
        } else {
            reveal(p, j.answer, false);
            delivered++;
            outcome = j.answer.predicted() ? "predicted" : "found";
            lastTicks = ticks;
        }
        // firstTicks = Ticks bis zur ersten Meldung, ticks = bis zur finalen Antwort.
        TeldavoCultivationMod.LOGGER.info(
                "[EYE377] player={} dim={} outcome={} firstTicks={} ticks={} candidates={} decided={} at={}",
                p.m_36316_().getName(),
                j.level.m_46472_().m_135782_(),
                outcome,
                j.firstTicks < 0 ? ticks : j.firstTicks,
                ticks,
                j.candidates.size(),
                j.frontier,
                j.answer == null ? "-" : j.answer.point().m_123344_());
    }

    /** Reports the first sighting before all nearer candidates are decided,
     *  consuming the eye; a nearer answer may follow. */
    private static void provisional(Job j, ServerPlayer p, int now) {
        // Consumes before revealing: with no eye left the job ends at once as missing, and no
        // location is shown.
        int ticks = now - j.born;
        if (!consume(p, j.held)) {
            // No eye left to consume; the search stops.
            JOBS.remove(j.id, j);
            TowerRuntime.message(p, "eye_missing");
            missing++;
            lastTicks = ticks;
            TeldavoCultivationMod.LOGGER.info(
                    "[EYE377] player={} outcome=missing ticks={} (provisional)",
                    p.m_36316_().getName(), ticks);
            return;
        }
        // The provisional reveal consumes the eye, but the job stays in JOBS so that finish() can
        // later confirm it or report a nearer tower.
        j.provisional = j.seen;
        j.firstTicks = ticks;
        lastTicks = ticks;
        provisionals++;
        delivered++;
        reveal(p, j.seen, true);
        TeldavoCultivationMod.LOGGER.info(
                "[EYE377] player={} dim={} outcome=provisional ticks={} decided={} at={}",
                p.m_36316_().getName(), j.level.m_46472_().m_135782_(), ticks, j.frontier,
                j.seen.point().m_123344_());
    }

    /**
     * Returns true when an eye was taken or when the flag read first from the player means no eye
     * is spent. The starting stack is used only while that same instance is in the cursor slot or
     * one of the two inventory lists; otherwise the first matching stack of the first list is
     * used, then of the second.
     */
    private static boolean consume(ServerPlayer p, ItemStack held) {
        if (p.m_150110_().f_35937_) {
            return true;
        }
        Item eye = ModItems.DEMON_SEEKING_EYE.get();
        var inventory = p.m_150109_();
        if (!held.m_41619_() && held.m_150930_(eye)) {
            // Identity comparison: an equal but different stack does not count as the one that
            // started the search.
            boolean carried = p.f_36096_.m_142621_() == held;
            // Prefer the stack that started the search if it is still carried.
            for (ItemStack s : inventory.f_35974_) {
                if (s == held) {
                    carried = true;
                    break;
                }
            }
            for (ItemStack s : inventory.f_35976_) {
                if (s == held) {
                    carried = true;
                    break;
                }
            }
            if (carried) {
                held.m_41774_(1);
                return true;
            }
        }
        for (ItemStack s : inventory.f_35974_) {
            if (!s.m_41619_() && s.m_150930_(eye)) {
                s.m_41774_(1);
                return true;
            }
        }
        for (ItemStack s : inventory.f_35976_) {
            if (!s.m_41619_() && s.m_150930_(eye)) {
                s.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the same two inventory lists that consume() searches, but not the cursor slot.
     */
    private static boolean carriesEye(ServerPlayer p) {
        Item eye = ModItems.DEMON_SEEKING_EYE.get();
        for (ItemStack s : p.m_150109_().f_35974_) {
            if (s.m_150930_(eye)) {
                return true;
            }
        }
        for (ItemStack s : p.m_150109_().f_35976_) {
            if (s.m_150930_(eye)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the "predicted" or "found" key according to the answer, fills in coordinates and
     * rounded distance, and adds the pending note only for provisional reveals.
     */
    private static void reveal(ServerPlayer p, TowerEyeResolver.Answer answer, boolean nearerPending) {
        BlockPos at = answer.point();
        var text = Component.m_237110_(
                "tower.teldavo_cultivation." + (answer.predicted() ? "eye_predicted" : "eye_found"),
                at.m_123341_(), at.m_123342_(), at.m_123343_(), distance(p, at));
        if (nearerPending) {
            // A nearer tower may still be reported.
            text.m_7220_(Component.m_237115_("tower.teldavo_cultivation.eye_nearer_pending"));
        }
        p.m_5661_(text, false);
        point(p, at);
    }

    /**
     * Correction message after a provisional one, with the same coordinates and distance format
     * and the same particle trail.
     */
    private static void nearer(ServerPlayer p, TowerEyeResolver.Answer answer) {
        BlockPos at = answer.point();
        TowerRuntime.message(p, "eye_nearer", at.m_123341_(), at.m_123342_(), at.m_123343_(), distance(p, at));
        point(p, at);
    }

    /**
     * Horizontal distance to the block's center, rounded; e.g. target x=10,z=0 from a player at
     * 0.5,0.5 gives sqrt(10²+0²) = 10.
     */
    private static long distance(ServerPlayer p, BlockPos at) {
        return Math.round(Math.sqrt(Math.pow(at.m_123341_() + 0.5 - p.m_20185_(), 2)
                + Math.pow(at.m_123343_() + 0.5 - p.m_20189_(), 2)));
    }

    private static void point(ServerPlayer p, BlockPos at) {
        var level = p.m_284548_();
        Vec3 from = p.m_146892_();
        // Unit vector from the start point toward the target, so that each step below advances
        // exactly one block.
        Vec3 direction = Vec3.m_82512_(at).m_82546_(from).m_82541_();
        // Particle trail from the eyes toward the target.
        for (int n = 1; n <= 16; n++) {
            Vec3 v = from.m_82549_(direction.m_82490_(n));
            level.m_8767_(ParticleTypes.f_123810_, v.f_82479_, v.f_82480_, v.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11898_, SoundSource.PLAYERS, 0.8f, 0.9f);
    }

    private static void none(ServerPlayer p) {
        // RADIUS / 1000 gives 24, the radius in thousands of blocks shown in the message.
        TowerRuntime.message(p, "eye_none", RADIUS / 1000);
    }

    private static void bar(ServerPlayer p, String key) {
        // The true flag sends the text to the action bar instead of chat.
        p.m_5661_(Component.m_237115_("tower.teldavo_cultivation." + key), true);
    }

    /**
     * Called once per server tick. It pumps the resolver, checks every player job for a missing
     * player, an interruption or a timeout, steps the rest, then runs prewarm().
     */
    public static void tick(MinecraftServer server) {
        long started = System.nanoTime();
        int now = server.m_129921_();
        // Only ticks with search work count toward the timing stats.
        boolean work = !JOBS.isEmpty() || !PREWARMS.isEmpty()
                || TowerEyeResolver.headersInFlight() > 0
                || TowerEyeResolver.flightsInFlight() > 0;
        TowerEyeResolver.pump(now);
        if (!JOBS.isEmpty()) {
            // Iterates a copy, because step() and finish() remove entries from JOBS during the
            // loop.
            for (Job j : new ArrayList<>(JOBS.values())) {
                ServerPlayer p = server.m_6846_().m_11259_(j.id);
                // A player who is no longer listed loses the job silently and is not counted.
                if (p == null) {
                    JOBS.remove(j.id, j);
                    continue;
                }
                // A different player instance for the same UUID, failed liveness or another level
                // counts as interrupted; the message is skipped when a provisional answer was
                // already shown.
                if (p != j.actor || !p.m_6084_() || p.m_284548_() != j.level) {
                    JOBS.remove(j.id, j);
                    interrupted++;
                    if (j.provisional == null) {
                        TowerRuntime.message(p, "eye_interrupted");
                    }
                    TeldavoCultivationMod.LOGGER.info(
                            "[EYE377] player={} outcome=interrupted ticks={}",
                            p.m_36316_().getName(), now - j.born);
                    continue;
                }
                // Timeouts are checked before stepping, so a job older than LIFETIME is never
                // advanced again.
                if (now - j.born > LIFETIME) {
                    JOBS.remove(j.id, j);
                    timeouts++;
                    if (j.provisional == null) {
                        TowerRuntime.message(p, "eye_timeout");
                    }
                    TeldavoCultivationMod.LOGGER.warn(
                            "[EYE377] search timed out: player={} dim={} candidates={} decided={} "
                            + "resident={} headerReads={} headerFacts={} absent={} predictions={} "
                            + "tower={} none={} unknown={} headersInFlight={} flights={} queued={}",
                            p.m_36316_().getName(), j.level.m_46472_().m_135782_(),
                            j.candidates.size(), j.frontier,
                            TowerEyeResolver.residentFacts,
                            TowerEyeResolver.headerReads,
                            TowerEyeResolver.headerFacts,
                            TowerEyeResolver.headerAbsent,
                            TowerEyeResolver.predictionsStarted,
                            TowerEyeResolver.predictionsTower,
                            TowerEyeResolver.predictionsNone,
                            TowerEyeResolver.unknowns,
                            TowerEyeResolver.headersInFlight(),
                            TowerEyeResolver.flightsInFlight(),
                            TowerEyeResolver.queued());
                } else if (step(j, now) == PENDING) {
                    // The provisional report wins over the announce hint: both need a pending job
                    // without a provisional, and the provisional needs a sighting and at least 40
                    // ticks.
                    if (j.provisional == null && j.seen != null
                            && now - j.born >= PROVISIONAL_AFTER) {
                        provisional(j, p, now);
                    } else if (!j.announced && j.provisional == null
                            && now - j.born >= ANNOUNCE_AFTER) {
                        j.announced = true;
                        bar(p, "eye_searching");
                    }
                }
            }
        }
        prewarm(server, now);
        if (work) {
            long spent = System.nanoTime() - started;
            busyTicks++;
            totalTickNanos += spent;
            maxTickNanos = Math.max(maxTickNanos, spent);
        }
    }

    /** The system property decides if set; otherwise enabled except on gametest servers. */
    public static boolean prewarmEnabled() {
        String flag = System.getProperty("teldavo.towerEye.prewarm");
        if (flag != null) {
            return Boolean.parseBoolean(flag);
        }
        return !ForgeGameTestHooks.isGametestServer();
    }

    private static void prewarm(MinecraftServer server, int now) {
        // When disabled, running prewarm jobs are dropped at once instead of being left to expire.
        if (!prewarmEnabled()) {
            PREWARMS.clear();
            return;
        }
        // Skips all prewarm work, starting as well as stepping, while the server's tick time is
        // above 45 ms.
        if (server.m_129903_() > PREWARM_MAX_MSPT) {
            return; // der Server ist ohnehin heiss
        }
        // Yield to player terrain loading; rechecked once per second.
        if (now % 20 == 0) {
            prewarmYield = RealmGateLandings.yieldToPlayerTerrain(server);
        }
        if (prewarmYield) {
            return;
        }
        if (!PREWARMS.isEmpty()) {
            // Advance running prewarm jobs; drop those whose player left,
            // died, changed level or that outlived PREWARM_LIFETIME.
            for (Job j : new ArrayList<>(PREWARMS.values())) {
                ServerPlayer p = server.m_6846_().m_11259_(j.id);
                // p is null when the player left; that case fails the first comparison, so the
                // later checks never read from null.
                if (p != j.actor || !p.m_6084_() || p.m_284548_() != j.level || now - j.born > PREWARM_LIFETIME) {
                    PREWARMS.remove(j.id, j);
                    continue;
                }
                // The status is ignored here: step() itself removes a prewarm that reaches DONE.
                step(j, now);
            }
        }
        // Without structure generation there is nothing to find.
        if (!server.m_129910_().m_246337_().m_247749_()) {
            return;
        }
        // Start prewarms periodically, or at once when a player gains an eye
        // or changes dimension.
        boolean periodic = now % PREWARM_EVERY == 0;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            UUID id = p.m_20148_();
            boolean has = carriesEye(p);
            // The non-short-circuit | makes sure both sets are updated: the player is recorded in
            // HAD_EYE and the ENTERED mark is consumed together, and fresh is true if either was
            // new. Without an eye neither call runs.
            boolean fresh = has && HAD_EYE.add(id) | ENTERED.remove(id);
            if (!has) {
                HAD_EYE.remove(id);
                ENTERED.remove(id);
            }
            // The PREWARM_JOBS cap is rechecked per player, since prewarms started earlier in this
            // loop already count.
            if ((periodic || fresh) && PREWARMS.size() < PREWARM_JOBS
                    && p.m_6084_() && !p.m_5833_() && TowerRuntime.towerWorld(p.m_9236_())
                    && !JOBS.containsKey(id) && !PREWARMS.containsKey(id) && has) {
                Warmed w = WARMED.get(id);
                BlockPos at = p.m_20183_();
                // Only rewarm after a level change or a horizontal move of more
                // than PREWARM_MOVE blocks since the last prewarm.
                int moved = PREWARM_MOVE;
                // Example with PREWARM_MOVE 512, whose square is 262_144: moving from (0,0) to
                // (300,300) gives 180_000 and no rewarm, while (400,400) gives 320_000 and starts
                // one.
                if (w == null || w.level() != p.m_284548_()
                        || horizontalSq(w.at(), at) > (long) moved * moved) {
                    // The spot is recorded when the job starts, not when it finishes, so a dropped
                    // prewarm does not cause an instant retry from the same place.
                    WARMED.put(id, new Warmed(p.m_284548_(), at));
                    // Prewarm jobs never reach finish() or provisional(), so the stack passed here
                    // is never consumed.
                    PREWARMS.put(id, new Job(p, ItemStack.f_41583_,
                            candidates(p.m_284548_(), at), now, true));
                }
            }
        }
    }

    /** Marks a dimension change so the next prewarm check starts at once. */
    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Only server-side player entities are marked; other entities from the event are ignored.
        if (e.getEntity() instanceof ServerPlayer p) {
            ENTERED.add(p.m_20148_());
        }
    }

    /** Squared horizontal distance; height is ignored. */
    private static long horizontalSq(BlockPos a, BlockPos b) {
        long dx = a.m_123341_() - b.m_123341_();
        long dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    record Prediction(java.util.Optional<BlockPos> point, boolean onServerThread) {
    }

    static java.util.concurrent.CompletableFuture<Prediction> predict(
            MinecraftServer server, Structure structure, Structure.GenerationContext context) {
        // Delegates to TowerEyeResolver.predictForClaim unchanged.
        return TowerEyeResolver.predictForClaim(server, structure, context);
    }

    /**
     * Drops a player's jobs and prewarm markers without any message or counter; an eye already
     * consumed by a provisional reveal is not returned.
     */
    public static void cancel(UUID actor) {
        JOBS.remove(actor);
        PREWARMS.remove(actor);
        WARMED.remove(actor);
        HAD_EYE.remove(actor);
        ENTERED.remove(actor);
    }

    /**
     * Full reset of jobs, prewarm state, the gametest seam, the resolver and every counter;
     * lastTicks and lastFinalTicks return to -1.
     */
    public static void clear() {
        JOBS.clear();
        PREWARMS.clear();
        WARMED.clear();
        HAD_EYE.clear();
        ENTERED.clear();
        prewarmYield = false;
        candidatesForGameTest = null;
        TowerEyeResolver.clear();
        maxEnumerateNanos = 0L;
        maxRequestNanos = 0L;
        totalTickNanos = 0L;
        maxTickNanos = 0L;
        nearerUpdates = 0;
        provisionals = 0;
        missing = timeouts = interrupted = nones = delivered = busyTicks = 0;
        lastTicks = lastFinalTicks = -1;
        lastCandidates = 0;
    }

    /**
     * Counts only player searches, not prewarm jobs.
     */
    public static int pending() {
        return JOBS.size();
    }

    /** Live prewarm jobs, for QA and inspector output. */
    public static int prewarming() {
        return PREWARMS.size();
    }

    /**
     * Ticks until the last first message: a provisional reveal, or a final one when none preceded
     * it.
     */
    public static int lastTicks() {
        return lastTicks;
    }

    /** Ticks of the last completed player search, including the confirmation
     *  that follows a provisional answer. */
    public static int lastFinalTicks() {
        return lastFinalTicks;
    }

    /**
     * One-line diagnostic report. The average tick time is totalTickNanos/1e6/busyTicks, e.g.
     * 3_000_000 ns over 4 busy ticks gives 0.75 ms, and it is 0.0 when no busy tick was recorded,
     * so there is no division by zero.
     */
    public static String describe() {
        return String.format(
                java.util.Locale.ROOT,
                "jobs=%d prewarms=%d delivered=%d provisional=%d nearer=%d none=%d missing=%d interrupted=%d timeouts=%d "
                + "lastTicks=%d lastFinalTicks=%d lastCandidates=%d busyTicks=%d maxTickMs=%.3f avgTickMs=%.4f "
                + "maxRequestMs=%.3f maxEnumerateMs=%.3f resident=%d headerReads=%d "
                + "headerFacts=%d absent=%d predictions=%d tower=%d none=%d unknown=%d "
                + "gateCandidates=%d gateCalls=%d threads=%d",
                JOBS.size(), PREWARMS.size(), delivered, provisionals,
                nearerUpdates, nones, missing, interrupted, timeouts, lastTicks, lastFinalTicks, lastCandidates,
                busyTicks, maxTickNanos / 1_000_000.0,
                busyTicks == 0 ? 0.0 : totalTickNanos / 1_000_000.0 / busyTicks,
                maxRequestNanos / 1_000_000.0, maxEnumerateNanos / 1_000_000.0,
                TowerEyeResolver.residentFacts, TowerEyeResolver.headerReads,
                TowerEyeResolver.headerFacts, TowerEyeResolver.headerAbsent,
                TowerEyeResolver.predictionsStarted, TowerEyeResolver.predictionsTower,
                TowerEyeResolver.predictionsNone, TowerEyeResolver.unknowns,
                TowerEyeResolver.gateCandidates, TowerEyeResolver.gateCalls,
                TowerEyeResolver.THREADS);
    }

    /** Resets timing counters (not the flight/job state) for clean measurement runs. */
    public static void resetTimingForQa() {
        // Resets only the timing peaks, sums and busy-tick count; outcome counters and the
        // last-ticks values remain.
        maxEnumerateNanos = maxRequestNanos = totalTickNanos = maxTickNanos = 0L;
        busyTicks = 0;
    }
}
