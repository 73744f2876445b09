package com.teldavo.cultivation.event;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Server-side diagnostics for entities that leave a level unexpectedly.
 *
 * <p>A {@link EntityLeaveLevelEvent} handler that logs a warning when a departure happens while
 * chunk-ticket processing is on this thread's stack (a Forge {@code ForgeChunkManager} frame, a
 * ticket API call on {@code ServerLevel}/{@code ServerChunkCache}/{@code DistanceManager}, or
 * nested {@code DistanceManager} frames), or when the same entity keeps leaving at the same
 * position. Each warning names the entity, its position and the mod frames found on the stack.</p>
 *
 * <p>A logged re-entrancy does not by itself prove that this mod caused the unload: vanilla also
 * unloads entities while processing tickets.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DifuUnloadDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Depth budget for the chunk-ticket frame scan. */
    private static final int STACK_SCAN_LIMIT = 160;
    /** Mod-frame scan depth for the culprit report. */
    private static final int CULPRIT_SCAN_LIMIT = 192;
    /** How many mod frames (from the top of the stack, innermost first) to name per warning. */
    private static final int MAX_NAMED_MOD_FRAMES = 3;
    /** Nested {@code DistanceManager} frames required to treat a departure as re-entrancy inside
     * chunk-ticket processing; a single such frame does not count. */
    private static final int NESTED_DISTANCE_MANAGER_FRAMES = 2;
    /** Minimum gap between two detailed warnings. */
    private static final long LOG_THROTTLE_MS = 1000L;
    /** Minimum gap between two warnings about re-entrant departures that carry no mod frame. */
    private static final long ANONYMOUS_REENTRANT_LOG_THROTTLE_MS = 5 * 60L * 1000L;
    /** A re-entrancy stack walk is done at most once per this many milliseconds. */
    private static final long STACK_SCAN_THROTTLE_MS = 1000L;
    /**
     * This matches every class under com.teldavo, not only this mod's package.
     */
    private static final String MOD_FRAME_PREFIX = "com.teldavo.";
    private static final String SELF_FRAME_PREFIX = "com.teldavo.cultivation.event.DifuUnloadDiagnostics";
    /** Frame markers for LambdaMetafactory / ASM generated event-handler bridges, which are never
     * blamed as culprits. */
    private static final String[] SYNTHETIC_FRAME_MARKERS = {"$$Lambda", "ASMEventHandler", "EventSubscriptionTransformer", "$$Bridge"};
    /** Simple-name prefix of {@code __EventClass_Declaring} event wrappers. A frame whose own simple
     * name starts with this is a marker, not a cause. */
    private static final String EVENT_WRAPPER_PREFIX = "__";
    /** Forge's chunk-ticket plumbing; any frame of this class counts as a ticket frame. */
    private static final String FORGE_CHUNK_MANAGER_SUFFIX = ".ForgeChunkManager";

    /** Shared walker for the frame scans. */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance();
    private static volatile long lastWarnMs = 0L;
    private static volatile long lastStackScanMs = 0L;
    private static volatile long lastAnonymousReentrantWarnMs = 0L;
    private static final AtomicLong ANONYMOUS_REENTRANT_HITS = new AtomicLong();

    /**
     * This class is a holder for static event handlers and is never instantiated.
     */
    private DifuUnloadDiagnostics() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Level level = event.getLevel();
        // This returns before any counting or stack walk when f_46443_ is set.
        if (level.f_46443_) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        Entity entity = event.getEntity();
        int repeats = countRepeatedDeparture(entity);
        boolean frozenSuspect = isFrozenSuspectCount(repeats);

        // Walk the stack at most once per STACK_SCAN_THROTTLE_MS; departures in between are not
        // checked for re-entrancy.
        boolean reentrant = false;
        // A clock that has stepped back (nowMs below lastStackScanMs) forces a scan instead of
        // blocking scans until the clock catches up. The volatile read and write are not atomic,
        // so two threads may both scan in the same window.
        if (lastStackScanMs <= 0L || nowMs < lastStackScanMs || nowMs - lastStackScanMs >= STACK_SCAN_THROTTLE_MS) {
            lastStackScanMs = nowMs;
            reentrant = isReentrantChunkFrame();
        }
        if (!reentrant && !frozenSuspect) {
            return;
        }
        // For a frozen suspect, modFrames never returns empty, so only the non-frozen path below
        // can take the anonymous branch.
        String culprits = frozenSuspect ? modFrames() : namedModFramesOrEmpty();
        if (reentrant && !frozenSuspect && culprits.isEmpty()) {
            // The counter grows even when the warning below is suppressed, so the next warning
            // reports every anonymous departure since startup.
            long anonymousHits = ANONYMOUS_REENTRANT_HITS.incrementAndGet();
            // A clock that has gone backwards (nowMs below the last stamp) lets the warning
            // through rather than silencing it until the clock catches up.
            if (lastAnonymousReentrantWarnMs > 0L && nowMs >= lastAnonymousReentrantWarnMs
                    && nowMs - lastAnonymousReentrantWarnMs < ANONYMOUS_REENTRANT_LOG_THROTTLE_MS) {
                return;
            }
            lastAnonymousReentrantWarnMs = nowMs;
            LOGGER.warn("[DifuUnloadDiagnostics] {} chunk-downgrade re-entrancy departures so far carry"
                    + " no mod frame in the top {} \u2014 vanilla unload path, not this mod. Latest: entity {}"
                    + " ({}) in {} at {}.",
                    anonymousHits, CULPRIT_SCAN_LIMIT,
                    entity.m_6095_().m_204041_().m_205785_().m_135782_(),
                    entity.getClass().getSimpleName(), level.m_46472_().m_135782_(), entity.m_20183_());
            return;
        }
        // This is the shared one-second throttle for both detailed warning kinds. A frozen-suspect
        // report that falls inside it is dropped, not delayed.
        if (lastWarnMs > 0L && nowMs >= lastWarnMs && nowMs - lastWarnMs < LOG_THROTTLE_MS) {
            return;
        }
        lastWarnMs = nowMs;
        LOGGER.warn("[DifuUnloadDiagnostics] {} \u2014 entity {} ({}) left level {} at {}."
                        + " Same body+position departures: {}. Mod frames (innermost first): {}",
                reentrant
                        ? "chunk-downgrade re-entrancy inside a nested chunk-ticket frame"
                        : "frozen-entity suspect (body reloads and unloads without ever ticking)",
                entity.m_6095_().m_204041_().m_205785_().m_135782_(),
                entity.getClass().getSimpleName(), level.m_46472_().m_135782_(), entity.m_20183_(),
                repeats, culprits.isEmpty() ? "<none in top " + CULPRIT_SCAN_LIMIT + " frames>" : culprits);
    }

    /**
     * Counts departures of the same body at the same position. Only departures are counted, so a
     * body that spawns and dies normally never approaches the threshold.
     */
    private static int countRepeatedDeparture(Entity entity) {
        BlockPos pos = entity.m_20183_();
        // The key pairs the UUID from m_20148_ with the long from m_121878_. The same entity at
        // another block position gets its own count.
        DepartureKey key = new DepartureKey(entity.m_20148_(), pos.m_121878_());
        synchronized (DEPARTURE_COUNTS) {
            // The lock is needed because the map is access-ordered, so even a lookup reorders it.
            // merge returns the count after this departure, starting at 1.
            return DEPARTURE_COUNTS.merge(key, 1, Integer::sum);
        }
    }

    /**
     * Whether this many departures at the same spot should trigger a report. Fires exactly at the
     * threshold and then every {@link #FROZEN_REWARN_INTERVAL} departures after it, rather than on
     * every departure past the threshold.
     */
    public static boolean isFrozenSuspectCount(int repeats) {
        if (repeats < FROZEN_REPEAT_THRESHOLD) {
            return false;
        }
        // With threshold 5 and interval 60 this fires at 5, 65, 125 and so on, so a body stuck in
        // a reload loop is reported once a minute's worth of departures rather than on each one.
        return repeats == FROZEN_REPEAT_THRESHOLD || (repeats - FROZEN_REPEAT_THRESHOLD) % FROZEN_REWARN_INTERVAL == 0;
    }

    private static final int FROZEN_REPEAT_THRESHOLD = 5;
    private static final int FROZEN_REWARN_INTERVAL = 60;
    private static final int DEPARTURE_COUNT_CAPACITY = 256;

    /** LRU-bounded — one entry per (entity, spot) seen here, so it must not grow without end
     * over a long-running server. */
    private static final LinkedHashMap<DepartureKey, Integer> DEPARTURE_COUNTS = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<DepartureKey, Integer> eldest) {
            // Only the least recently touched key is evicted, once there are more than 256. An
            // evicted key that comes back starts again at 1, so its threshold is reached again
            // from scratch.
            return size() > DEPARTURE_COUNT_CAPACITY;
        }
    };

    /**
     * A record gives value equality and hashing on both fields, which the map lookup depends on.
     */
    private record DepartureKey(UUID entityId, long packedPos) {
    }

    private static boolean isReentrantChunkFrame() {
        // int[] so the lambda can count DistanceManager frames.
        final int[] distanceManagerFrames = {0};
        // anyMatch stops at the first hit. A DistanceManager frame whose method is a ticket method
        // returns through the first branch and is never counted. Example: two plain
        // DistanceManager frames within the top 160 give true, and one gives false.
        return STACK_WALKER.walk(frames -> frames.limit(STACK_SCAN_LIMIT)
                .anyMatch(frame -> {
                    String className = frame.getClassName();
                    // The class name alone decides for ForgeChunkManager. Other owners also need a
                    // matching method name.
                    if (isChunkTicketApiFrame(className, frame.getMethodName())) {
                        return true;
                    }
                    // A single DistanceManager frame is routine; only a nested one counts.
                    return isDistanceManagerFrame(className) && ++distanceManagerFrames[0] >= NESTED_DISTANCE_MANAGER_FRAMES;
                }));
    }

    public static boolean isDistanceManagerFrame(String className) {
        return className != null && className.endsWith(DISTANCE_MANAGER_SUFFIX);
    }

    private static final String DISTANCE_MANAGER_SUFFIX = ".DistanceManager";

    /**
     * Name-matched check for the vanilla/Forge chunk-ticket API surface: any
     * {@code ForgeChunkManager} frame, or a ticket method on a ticket-owning class.
     */
    public static boolean isChunkTicketApiFrame(String className, String methodName) {
        // A null class name is never a ticket frame. A null method name still matches a
        // ForgeChunkManager class.
        if (className == null) {
            return false;
        }
        if (className.endsWith(FORGE_CHUNK_MANAGER_SUFFIX)) {
            return true;
        }
        if (methodName == null) {
            return false;
        }
        // Narrow to ticket APIs, not the whole ServerLevel — ServerLevel frames appear on ordinary
        // per-tick paths and would make every departure look like a ticket edge.
        boolean ticketOwner = false;
        for (String suffix : TICKET_OWNER_SUFFIXES) {
            if (className.endsWith(suffix)) {
                ticketOwner = true;
                break;
            }
        }
        if (!ticketOwner) {
            return false;
        }
        for (String name : TICKET_METHOD_NAMES) {
            if (name.equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    private static final String[] TICKET_OWNER_SUFFIXES = {
            ".ServerLevel", ".ServerChunkCache", ".DistanceManager"
    };

    private static final String[] TICKET_METHOD_NAMES = {
            "forceChunk", "setChunkForced", "updateChunkForced",
            "addRegionTicket", "removeRegionTicket", "addTicket", "removeTicket"
    };

    private static String modFrames() {
        String named = namedModFramesOrEmpty();
        return named.isEmpty() ? "<none in top " + CULPRIT_SCAN_LIMIT + " frames>" : named;
    }

    /** Empty when nothing mod-authored is in scope, so callers can distinguish "a mod is on this
     * stack" from "no mod is on this stack" without re-walking. */
    private static String namedModFramesOrEmpty() {
        return STACK_WALKER.walk(frames -> frames.limit(CULPRIT_SCAN_LIMIT)
                .filter(frame -> isSubstantiveModFrame(frame.getClassName()))
                .limit(MAX_NAMED_MOD_FRAMES)
                .map(frame -> frame.getClassName() + "#" + frame.getMethodName() + ":" + frame.getLineNumber())
                .collect(Collectors.joining(" <- ")));
    }

    /**
     * Whether a frame of this mod can be blamed for anything. Excluded are:
     *
     * <ul>
     *   <li>this class and its nested classes — a diagnostic is never its own evidence;</li>
     *   <li>LambdaMetafactory classes ({@code com.teldavo.X$$Lambda$1/0x...});</li>
     *   <li>ASM-generated event-handler shells and other synthetic bridges;</li>
     *   <li>{@code __EventClass_Declaring} event wrappers, which are markers, not causes.</li>
     * </ul>
     */
    public static boolean isSubstantiveModFrame(String className) {
        if (className == null || !className.startsWith(MOD_FRAME_PREFIX)) {
            return false;
        }
        for (String marker : SYNTHETIC_FRAME_MARKERS) {
            if (className.contains(marker)) {
                return false;
            }
        }
        // This uses the full name, including any '$' part, so "__A_B$1" is also rejected here.
        if (simpleNameOf(className).startsWith(EVENT_WRAPPER_PREFIX)) {
            return false;
        }
        // Compare the top-level declaring class so nested classes of this one are excluded too.
        return !SELF_FRAME_PREFIX.equals(declaringClassOf(className));
    }

    /** Top-level declaring class of a frame, with synthetic/lambda and event-wrapper suffixes
     * trimmed off. */
    private static String declaringClassOf(String className) {
        int synthetic = className.indexOf("$$");
        // Example: "a.B$$Lambda$3/0x1" is cut at "$$", then at '/', then at the first '$', and
        // becomes "a.B".
        String owner = synthetic >= 0 ? className.substring(0, synthetic) : className;
        int slash = owner.indexOf('/');
        if (slash >= 0) {
            owner = owner.substring(0, slash);
        }
        int nested = owner.indexOf('$');
        if (nested >= 0) {
            owner = owner.substring(0, nested);
        }
        // __EventClass_Declaring — resolve to the declaring class it wraps.
        return unwrapEventWrapper(owner);
    }

    /**
     * Resolves {@code com.pkg.__Declaring_Rest} to {@code com.pkg.Declaring}; other names are
     * returned unchanged.
     */
    private static String unwrapEventWrapper(String className) {
        int lastDot = className.lastIndexOf('.');
        String simple = lastDot >= 0 ? className.substring(lastDot + 1) : className;
        if (!simple.startsWith(EVENT_WRAPPER_PREFIX)) {
            return className;
        }
        String body = simple.substring(EVENT_WRAPPER_PREFIX.length());
        int firstUnderscore = body.indexOf('_');
        // Example: "com.pkg.__Foo_Bar" gives "Foo". A bare "__" leaves declaring empty, and the
        // name is returned unchanged.
        String declaring = firstUnderscore > 0 ? body.substring(0, firstUnderscore) : body;
        if (declaring.isEmpty()) {
            return className;
        }
        return lastDot >= 0 ? className.substring(0, lastDot + 1) + declaring : declaring;
    }

    private static String simpleNameOf(String className) {
        int lastDot = className.lastIndexOf('.');
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }
}
