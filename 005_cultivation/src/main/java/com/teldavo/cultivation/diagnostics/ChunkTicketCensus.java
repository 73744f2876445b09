package com.teldavo.cultivation.diagnostics;

import com.mojang.datafixers.util.Either;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.SortedArraySet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * READ-ONLY census of the vanilla chunk ticket table (server-thread only).
 *
 * One pass over the {@link DistanceManager} ticket table yields per-{@link TicketType} totals,
 * a per-level histogram, recent-add counts, ticket level spans and {@code isForceTicks}
 * counts, plus holder statuses read from {@code ChunkMap.getChunks}.
 *
 * {@link #census} must be called from the server thread; it checks
 * {@code isSameThread()} and throws otherwise. Snapshots are cached per level so that
 * other threads (e.g. a watchdog) can read the latest cached snapshot instead of the
 * live tables.
 *
 * Every reflected member is independently degradable: a lookup miss leaves that family
 * unavailable with the reason recorded, never throws.
 */
public final class ChunkTicketCensus {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Hard cap on tickets enumerated per level. Exceeding it sets {@code truncated}. */
    public static final int HARD_CAP = 200_000;
    /** Recent-add windows in ticket ticks (short, long). */
    public static final int RECENT_SHORT_TICKS = 100;
    public static final int RECENT_LONG_TICKS = 1200;
    /** Top-N ticket types in the one-line describe (everything starting with "teldavo" also included). */
    public static final int TOP_TYPES = 10;
    public static final String MOD_TICKET_PREFIX = "teldavo";
    /** Number of ticket-level histogram buckets; higher levels are clamped into the last one. */
    private static final int LEVEL_BUCKETS = 48;

    // ---- Reflection (resolved once at class load; degradable — no throws) ----
    @Nullable private static final Field DM_TICKETS;
    @Nullable private static final Field DM_TICKET_TICK_COUNTER;
    @Nullable private static final Field TICKET_CREATED_TICK;
    @Nullable private static final Method CHUNK_MAP_GET_CHUNKS;
    private static final String UNAVAILABLE_REASON;

    static {
        Field tickets = null;
        Field counter = null;
        Field created = null;
        Method getChunks = null;
        StringBuilder reason = new StringBuilder();
        // Each lookup has its own try so one miss leaves the other three usable; every failure is
        // appended to the reason string and none propagates.
        try { tickets = ObfuscationReflectionHelper.findField(DistanceManager.class, "f_140761_"); }
        catch (Throwable t) { reason.append("DistanceManager.tickets(f_140761_): ").append(t).append("; "); }
        try { counter = ObfuscationReflectionHelper.findField(DistanceManager.class, "f_140771_"); }
        catch (Throwable t) { reason.append("DistanceManager.ticketTickCounter(f_140771_): ").append(t).append("; "); }
        try { created = ObfuscationReflectionHelper.findField(Ticket.class, "f_9423_"); }
        catch (Throwable t) { reason.append("Ticket.createdTick(f_9423_): ").append(t).append("; "); }
        try { getChunks = ObfuscationReflectionHelper.findMethod(ChunkMap.class, "m_140416_"); }
        catch (Throwable t) { reason.append("ChunkMap.getChunks(m_140416_): ").append(t).append("; "); }
        DM_TICKETS = tickets;
        DM_TICKET_TICK_COUNTER = counter;
        TICKET_CREATED_TICK = created;
        CHUNK_MAP_GET_CHUNKS = getChunks;
        UNAVAILABLE_REASON = reason.toString();
        if (!reason.isEmpty()) {
            LOGGER.warn("[DIAG] chunk ticket census partially unavailable: {}", reason);
        }
    }

    private static final Map<String, Snapshot> LATEST = new ConcurrentHashMap<>();

    private ChunkTicketCensus() {}

    public static boolean available() {
        // True only when all four members resolved; census still runs with fewer, with the
        // affected counts left at zero or marked unavailable.
        return DM_TICKETS != null && DM_TICKET_TICK_COUNTER != null
                && TICKET_CREATED_TICK != null && CHUNK_MAP_GET_CHUNKS != null;
    }

    public static String unavailableReason() {
        return UNAVAILABLE_REASON;
    }

    // ---- Data model ----

    /** Per-{@link TicketType}: total tickets, recent adds (see window caps in {@link ChunkTicketCensus}), level span. */
    public record TypeCount(String type, int count, int recentShort, int recentLong, int minLevel, int maxLevel) { }

    /**
     * One level sample: ticket totals + ticket families + holder counts.
     * {@code ticketsAvailable} / {@code recentAvailable} per {@link #available()} /
     * {@link #unavailableReason()}.
     */
    public record Snapshot(
            String dimensionKey,
            String dimension,
            long gameTime,
            long nanoTime,
            int holders,              // ChunkHolder count (≈ loaded column count)
            int promisedFull,         // status promises FULL gen
            int genRing,              // status below FULL
            int fullNow,              // FULL and the full LevelChunk is present
            int tickingNow,           // block-tick wrapper present
            int entityTickingNow,     // entity-tick wrapper completed
            int pendingFull,          // FULL-status holders not yet promoted
            int promoted,             // cumulative count reported by the chunk map
            int ticketPositions,      // Long2ObjectMap keys (chunk positions holding tickets)
            int ticketTotal,          // ticket instances (capped at HARD_CAP)
            int forceTicks,           // tickets with forceTicks=true
            boolean truncated,        // enumeration stopped at HARD_CAP
            boolean ticketsAvailable,
            boolean recentAvailable,
            List<TypeCount> byType,   // count desc
            int[] byLevel             // index = ticket level (0..LEVEL_BUCKETS-1)
    ) {
        /** ms since capture (monotonic). */
        public long ageMillis() {
            // Integer division truncates, so 1,999,999 ns reads as 1 ms; the result is clamped so
            // it is never negative.
            return Math.max(0L, (System.nanoTime() - nanoTime) / 1_000_000L);
        }

        /** type count, or null when absent. */
        @Nullable
        public TypeCount typeCount(String type) {
            // A null type yields null rather than failing in equals; lookup is a linear scan of
            // byType.
            if (type == null) {
                return null;
            }
            for (TypeCount entry : byType) {
                if (entry.type().equals(type)) {
                    return entry;
                }
            }
            return null;
        }
    }

    // ---- Census pass ----

    /**
     * One O(chunks + tickets) pass. SERVER-THREAD ONLY (throws otherwise). Caches the
     * result per dimension; other threads read {@link #latest} instead of calling us.
     */
    public static Snapshot census(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level");
        }
        // Throws here, before any table is read, because the fastutil maps and holder futures
        // below are not synchronized; other threads should use latest.
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("ChunkTicketCensus.census must run on the server thread");
        }
        ChunkMap chunkMap = level.m_7726_().f_8325_;

        // 1) Holder pass: status counts (ChunkMap.getChunks, private).
        int holders = chunkMap.m_140394_();
        int promisedFull = 0;
        int genRing = 0;
        int fullNow = 0;
        int tickingNow = 0;
        int entityTickingNow = 0;
        int pendingFull = 0;
        // Null when getChunks could not be resolved or invoked; all holder status counts then stay
        // zero while holders still comes from the direct call.
        Iterable<ChunkHolder> chunks = holdersOf(chunkMap);
        if (chunks != null) {
            int fullLevel = ChunkLevel.m_287154_(FullChunkStatus.FULL);
            for (ChunkHolder holder : chunks) {
                // Holders at or below the FULL level count as promised FULL, the rest as genRing,
                // so promisedFull + genRing equals the holders iterated.
                if (holder.m_140093_() <= fullLevel) {
                    promisedFull++;
                    // Every promised-FULL holder lands in exactly one of fullNow or pendingFull.
                    if (holder.m_212234_() != null) {
                        fullNow++;
                    } else {
                        pendingFull++;
                    }
                } else {
                    genRing++;
                }
                if (holder.m_140085_() != null) {
                    tickingNow++;
                }
                // getNow(null) never blocks: an incomplete future counts as not entity-ticking,
                // and so does a completed failure on the right side.
                Either<LevelChunk, ChunkHolder.ChunkLoadingFailure> entityTick = holder.m_140073_().getNow(null);
                if (entityTick != null && entityTick.left().isPresent()) {
                    entityTickingNow++;
                }
            }
        }

        // 2) Ticket pass: totals by type / level histogram / recency / force-ticks.
        int ticketPositions = 0;
        int ticketTotal = 0;
        int forceTicks = 0;
        boolean truncated = false;
        boolean ticketsAvailable = false;
        Map<TicketType<?>, int[]> byType = new HashMap<>();
        int[] byLevel = new int[LEVEL_BUCKETS];
        DistanceManager dm = chunkMap.m_143145_();
        Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> ticketsMap = ticketsOf(dm);
        long counter = tickCounterOf(dm);
        // tickCounterOf returns -1 on any miss, so recent counts need both a readable counter and
        // the created-tick field.
        boolean recentAvailable = counter >= 0L && TICKET_CREATED_TICK != null;
        if (ticketsMap != null) {
            ticketsAvailable = true;
            // fastIterator may reuse one entry object, so e must not be kept past its iteration.
            ObjectIterator<Long2ObjectMap.Entry<SortedArraySet<Ticket<?>>>> iterator = ticketsMap.long2ObjectEntrySet().fastIterator();
            scan:
            while (iterator.hasNext()) {
                Long2ObjectMap.Entry<SortedArraySet<Ticket<?>>> e = iterator.next();
                ticketPositions++;
                for (Ticket<?> ticket : e.getValue()) {
                    // The cap is checked before incrementing, so ticketTotal never exceeds
                    // HARD_CAP and truncated is set only when a further ticket exists; the
                    // labelled break leaves both loops.
                    if (ticketTotal >= HARD_CAP) {
                        truncated = true;
                        break scan;
                    }
                    ticketTotal++;
                    int tLevel = ticket.m_9433_();
                    // Out-of-range levels are clamped: a negative level goes to bucket 0, level 50
                    // goes to bucket 47.
                    byLevel[Math.max(0, Math.min(LEVEL_BUCKETS - 1, tLevel))]++;
                    if (ticket.isForceTicks()) {
                        forceTicks++;
                    }
                    // index: 0 total, 1 recentShort, 2 recentLong, 3 minLevel, 4 maxLevel
                    int[] agg = byType.computeIfAbsent(ticket.m_9428_(), t -> new int[]{0, 0, 0, Integer.MAX_VALUE, Integer.MIN_VALUE});
                    agg[0]++;
                    if (recentAvailable) {
                        long created = createdTickOf(ticket);
                        // A failed read of the created tick gives -1 and the ticket is left out of
                        // both recent counts.
                        if (created >= 0L) {
                            // Windows are inclusive and nested: with counter 5000, a ticket
                            // created at 4900 counts in both, one created at 4899 only in the long
                            // window.
                            if (counter - created <= RECENT_SHORT_TICKS) {
                                agg[1]++;
                            }
                            if (counter - created <= RECENT_LONG_TICKS) {
                                agg[2]++;
                            }
                        }
                    }
                    if (tLevel < agg[3]) {
                        agg[3] = tLevel;
                    }
                    if (tLevel > agg[4]) {
                        agg[4] = tLevel;
                    }
                }
            }
        }

        List<TypeCount> typeCounts = new ArrayList<>(byType.size());
        for (Map.Entry<TicketType<?>, int[]> entry : byType.entrySet()) {
            int[] agg = entry.getValue();
            typeCounts.add(new TypeCount(
                    String.valueOf(entry.getKey()),
                    agg[0],
                    recentAvailable ? agg[1] : -1,
                    recentAvailable ? agg[2] : -1,
                    agg[3],
                    agg[4]));
        }
        // Count descending, ties broken by type name, so output order is deterministic; describe
        // depends on this order.
        typeCounts.sort(Comparator.comparingInt(TypeCount::count).reversed()
                .thenComparing(TypeCount::type));

        Snapshot snapshot = new Snapshot(
                level.m_46472_().m_135782_().toString(),
                level.m_46472_().m_135782_().m_135815_(),
                level.m_46467_(),
                System.nanoTime(),
                holders,
                promisedFull,
                genRing,
                fullNow,
                tickingNow,
                entityTickingNow,
                pendingFull,
                chunkMap.m_140368_(),
                ticketPositions,
                ticketTotal,
                forceTicks,
                truncated,
                ticketsAvailable,
                recentAvailable,
                List.copyOf(typeCounts),
                byLevel);
        // Replaces the previous snapshot for this dimension; the concurrent map lets other threads
        // read it without touching live tables.
        LATEST.put(snapshot.dimensionKey(), snapshot);
        // An unknown-dominated snapshot arms the caller trace sampler (gated internally).
        ChunkTicketSourceSampler.observeCensus(snapshot);
        return snapshot;
    }

    /**
     * Latest cached snapshot for a dimension key, or for any dimension whose path
     * matches (for callers passing the path without namespace).
     * Null when no matching snapshot is cached.
     */
    @Nullable
    public static Snapshot latest(String dimensionKey) {
        if (dimensionKey == null) {
            return null;
        }
        // Exact full key first; the path fallback returns the first match in map iteration order
        // when several namespaces share a path.
        Snapshot exact = LATEST.get(dimensionKey);
        if (exact != null) {
            return exact;
        }
        for (Snapshot snapshot : LATEST.values()) {
            if (snapshot.dimension().equals(dimensionKey)) {
                return snapshot;
            }
        }
        return null;
    }

    /** Latest cached snapshot for a level, or null when none is cached. */
    @Nullable
    public static Snapshot latest(ServerLevel level) {
        // Exact key only; unlike the String overload there is no path fallback.
        return level == null ? null : LATEST.get(level.m_46472_().m_135782_().toString());
    }

    public static void clear() {
        LATEST.clear();
        // Also resets the sampler, so no trace window survives a cleared cache.
        ChunkTicketSourceSampler.clear();
    }

    // ---- Rendering ----

    /** One-line describe: top types (teldavo* always included) with recent rates + top-TOP_TYPES + truncation marker. */
    public static String describe(Snapshot snapshot) {
        StringBuilder out = new StringBuilder(320);
        out.append("tickets=").append(snapshot.ticketTotal())
                .append("@").append(snapshot.ticketPositions()).append("pos")
                .append(" force=").append(snapshot.forceTicks());
        if (!snapshot.ticketsAvailable()) {
            out.append(" (ticket table unavailable)");
        }
        if (!snapshot.recentAvailable()) {
            out.append(" (recent adds unavailable)");
        }
        if (snapshot.truncated()) {
            out.append(" (truncated at ").append(HARD_CAP).append(')');
        }
        // byType is count-desc: print every mod type (teldavo*) plus the top non-mod rows.
        out.append(" top=[");
        int printed = 0;
        int elided = 0;
        boolean first = true;
        for (TypeCount type : snapshot.byType()) {
            // Mod rows always print, but they also count towards printed: with 10 mod rows ahead
            // in the list, no non-mod row is printed.
            boolean mod = type.type().startsWith(MOD_TICKET_PREFIX);
            if (mod || printed < TOP_TYPES) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                printed++;
                out.append(type.type()).append(':').append(type.count());
                if (snapshot.recentAvailable()) {
                    out.append("/r").append(RECENT_SHORT_TICKS).append('=').append(type.recentShort())
                            .append("/r").append(RECENT_LONG_TICKS).append('=').append(type.recentLong());
                }
                out.append("/lvl").append(type.minLevel());
                // A single level prints as lvlN; a span prints as lvlN-M.
                if (type.maxLevel() != type.minLevel()) {
                    out.append('-').append(type.maxLevel());
                }
            } else {
                elided++;
            }
        }
        // Rows past the cap are summarised as "+N more" rather than dropped silently.
        if (elided > 0) {
            if (!first) {
                out.append(',');
            }
            out.append('+').append(elided).append(" more");
        }
        out.append(']');
        return out.toString();
    }

    /** Multi-line render of every cached snapshot + coverage state; safe for the watchdog thread. */
    public static String render() {
        StringBuilder out = new StringBuilder(2048);
        out.append("--- chunk ticket census (latest server-thread snapshot per level) ---").append('\n');
        // Reads only cached snapshots and constants, never the live tables, which is what lets a
        // non-server thread call it.
        if (!available()) {
            out.append("partially unavailable: ").append(UNAVAILABLE_REASON).append('\n');
        }
        if (LATEST.isEmpty()) {
            out.append("(no census taken yet)").append('\n').append('\n');
            return out.toString();
        }
        List<Snapshot> snapshots = new ArrayList<>(LATEST.values());
        // Sorted by dimension key for stable output across calls.
        snapshots.sort(Comparator.comparing(Snapshot::dimensionKey));
        for (Snapshot snapshot : snapshots) {
            out.append('[').append(snapshot.dimensionKey()).append("] age=").append(snapshot.ageMillis())
                    .append("ms (pre-stall state if the server thread is currently frozen) gameTime=").append(snapshot.gameTime()).append('\n');
            out.append("  holders=").append(snapshot.holders())
                    .append(" promisedFull=").append(snapshot.promisedFull())
                    .append(" genRing=").append(snapshot.genRing())
                    .append(" full=").append(snapshot.fullNow())
                    .append(" ticking=").append(snapshot.tickingNow())
                    .append(" entityTicking=").append(snapshot.entityTickingNow())
                    .append(" pendingFull=").append(snapshot.pendingFull())
                    .append(" promotedCumulative=").append(snapshot.promoted())
                    .append('\n');
            out.append("  ").append(describe(snapshot)).append('\n');
            out.append("  byLevel:");
            // Only non-zero buckets print; the last bucket also holds every clamped higher level.
            for (int level = 0; level < snapshot.byLevel().length; level++) {
                int levelCount = snapshot.byLevel()[level];
                if (levelCount > 0) {
                    out.append(' ').append(level).append(':').append(levelCount);
                }
            }
            out.append('\n');
        }
        out.append('\n');
        return out.toString();
    }

    // ---- Reflection plumbing (all nullable-safe) ----

    @Nullable
    @SuppressWarnings("unchecked")
    private static Iterable<ChunkHolder> holdersOf(ChunkMap chunkMap) {
        if (CHUNK_MAP_GET_CHUNKS == null) {
            return null;
        }
        try {
            // Any invoke or cast failure yields null, which census treats as holder data
            // unavailable.
            return (Iterable<ChunkHolder>) CHUNK_MAP_GET_CHUNKS.invoke(chunkMap);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> ticketsOf(DistanceManager dm) {
        if (DM_TICKETS == null) {
            return null;
        }
        try {
            return (Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>>) DM_TICKETS.get(dm);
        } catch (Throwable t) {
            return null;
        }
    }

    private static long tickCounterOf(DistanceManager dm) {
        if (DM_TICKET_TICK_COUNTER == null) {
            // -1 is the unavailable sentinel that census tests with counter >= 0.
            return -1L;
        }
        try {
            return DM_TICKET_TICK_COUNTER.getLong(dm);
        } catch (Throwable t) {
            return -1L;
        }
    }

    private static long createdTickOf(Ticket<?> ticket) {
        if (TICKET_CREATED_TICK == null) {
            return -1L;
        }
        try {
            return TICKET_CREATED_TICK.getLong(ticket);
        } catch (Throwable t) {
            return -1L;
        }
    }
}
