package com.teldavo.cultivation.event;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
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
 * Read-only diagnostics for entity departures. When an entity leaves a server level, this listener logs a
 * rate-limited WARN if the departure happens inside a nested chunk-ticket frame (chunk-downgrade
 * re-entrancy), or if the same entity keeps leaving from the same block position (frozen-entity suspect).
 * The WARN names the innermost substantive frames of our mod on the departing thread's stack.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DifuUnloadDiagnostics {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How many frames the re-entrancy scan inspects. */
    private static final int STACK_SCAN_LIMIT = 160;

    /** How many frames are searched for mod frames to name. */
    private static final int CULPRIT_SCAN_LIMIT = 192;

    /** How many distinct substantive frames to name, innermost first. */
    private static final int MAX_NAMED_MOD_FRAMES = 3;

    /** {@code DistanceManager} frames needed in the scanned window before it counts as nested. */
    private static final int NESTED_DISTANCE_MANAGER_FRAMES = 2;

    private static final long LOG_THROTTLE_MS = 1000L;
    private static final long STACK_SCAN_THROTTLE_MS = 1000L;

    /** Our own frames. Synthetic ones never count — see {@link #isSubstantiveModFrame}. */
    private static final String MOD_FRAME_PREFIX = "com.teldavo.";

    /** This class's own frames — never the reported cause. */
    private static final String SELF_FRAME_PREFIX = "com.teldavo.cultivation.event.DifuUnloadDiagnostics";

    /** Class-name tokens that mark a synthetic (non-actionable) frame — lambdas, ASM-generated handler/bridge code. */
    private static final String[] SYNTHETIC_FRAME_MARKERS = {"$$Lambda", "ASMEventHandler", "EventSubscriptionTransformer", "$$Bridge"};

    // ── 区块降级重入检测 ─────────────────────────────────────────────────────────────────────────────
    /** Simple-name prefix of generated event wrapper classes. */
    private static final String EVENT_WRAPPER_PREFIX = "__";
    /** The Forge chunk-ticket API class; any of its frames counts as a chunk-ticket frame. */
    private static final String FORGE_CHUNK_MANAGER_SUFFIX = ".ForgeChunkManager";
    /** Classes whose ticket methods (see {@link #TICKET_METHOD_NAMES}) count as chunk-ticket frames. */
    private static final String[] TICKET_OWNER_SUFFIXES = {
            ".ServerLevel",
            ".ServerChunkCache",
            ".DistanceManager"
    };
    private static final String[] TICKET_METHOD_NAMES = {
            "forceChunk",
            "setChunkForced",
            "updateChunkForced",
            "addRegionTicket",
            "removeRegionTicket",
            "addTicket",
            "removeTicket"
    };

    /**
     * Frames of the per-chunk ticket owner. At least {@link #NESTED_DISTANCE_MANAGER_FRAMES} such frames,
     * anywhere in the scanned window, count as a nested chunk-ticket frame; a single one stays quiet.
     */
    private static final String DISTANCE_MANAGER_SUFFIX = ".DistanceManager";
    /** Departures of the same body at the same position before the first frozen-entity WARN. */
    private static final int FROZEN_REPEAT_THRESHOLD = 5;
    /** After the first WARN, warn again on every this-many further repeats. */
    private static final int FROZEN_REWARN_INTERVAL = 60;
    /** Bound on {@link #DEPARTURE_COUNTS}; beyond it the least recently accessed entry is evicted. */
    private static final int DEPARTURE_COUNT_CAPACITY = 256;

    /**
     * Per body+position departure counts, access-ordered and bounded so a long session touching many bodies
     * cannot grow it without limit. Touched only from {@link #countRepeatedDeparture}, under its own lock.
     */
    private static final LinkedHashMap<DepartureKey, Integer> DEPARTURE_COUNTS =
            new LinkedHashMap<DepartureKey, Integer>(32, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<DepartureKey, Integer> eldest) {
                    // Runs after each insert. An evicted pair loses its count, so a body that
                    // comes back later restarts at 1 and must reach the threshold again.
                    return size() > DEPARTURE_COUNT_CAPACITY;
                }
            };

    private static final StackWalker STACK_WALKER = StackWalker.getInstance();

    /**
     * Time of the last WARN; zero means none yet. Two concurrent departures can both pass the check and log
     * once each, which is harmless (the throttle is a cost bound, not a dedupe).
     */
    private static volatile long lastWarnMs = 0L;

    /** Time of the last stack scan; while it is recent the whole handler is skipped. */
    private static volatile long lastStackScanMs = 0L;

    private DifuUnloadDiagnostics() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Level level = event.getLevel();
        if (level.f_46443_) return;

        long now = System.currentTimeMillis();
        // Skip all work while the stack-scan throttle is active.
        if (lastStackScanMs > 0L && now >= lastStackScanMs && (now - lastStackScanMs) < STACK_SCAN_THROTTLE_MS) {
            return;
        }

        Entity entity = event.getEntity();

        // ── 冻帧检测：统计同一实体在同一方块位置的离开次数 ──────────────────────────────────
        int repeatedDepartures = countRepeatedDeparture(entity);
        // The count advances on every departure that passes the throttle, whether or not a warning
        // follows.
        boolean frozenFrameReentrance = isFrozenSuspectCount(repeatedDepartures);

        boolean reentrantChunkDowngrade = false;
        // The stamp is written before the walk, so departures on other threads during the scan
        // return at the first check instead of starting a second walk.
        if (lastStackScanMs <= 0L || now < lastStackScanMs || (now - lastStackScanMs) >= STACK_SCAN_THROTTLE_MS) {
            lastStackScanMs = now;
            reentrantChunkDowngrade = isReentrantChunkFrame();
        }

        if (!reentrantChunkDowngrade && !frozenFrameReentrance) return;

        // A clock that moved backwards (now < lastWarnMs) reopens the warning rather than
        // silencing it until the clock catches up.
        if (lastWarnMs > 0L && now >= lastWarnMs && (now - lastWarnMs) < LOG_THROTTLE_MS) return;
        lastWarnMs = now;

        String suspectReason;
        // When both conditions hold, the chunk reason is reported; the repeat count still appears
        // in the message.
        if (reentrantChunkDowngrade) {
            suspectReason = "chunk-downgrade re-entrancy inside a nested chunk-ticket frame";
        } else {
            suspectReason = "frozen-entity suspect (body reloads and unloads without ever ticking)";
        }

        LOGGER.warn(
                "[DifuUnloadDiagnostics] {} — entity {} ({}) left level {} at {}. "
                        + "Same body+position departures: {}. Mod frames (innermost first): {}",
                suspectReason,
                entity.m_6095_().m_204041_().m_205785_().m_135782_(),
                entity.getClass().getSimpleName(),
                level.m_46472_().m_135782_(),
                entity.m_20183_(),
                repeatedDepartures,
                modFrames()
        );
    }

    /**
     * Count this departure against the entry for the entity's UUID and current block position and return the
     * running total for that pair.
     */
    private static int countRepeatedDeparture(Entity entity) {
        BlockPos pos = entity.m_20183_();
        DepartureKey key = new DepartureKey(entity.m_20148_(), pos.m_121878_());
        synchronized (DEPARTURE_COUNTS) {
            // merge returns the stored total, so the first departure of a pair yields 1.
            return DEPARTURE_COUNTS.merge(key, 1, Integer::sum);
        }
    }

    /**
     * True on the {@link #FROZEN_REPEAT_THRESHOLD}-th departure of a body from the same position, and then
     * on every {@link #FROZEN_REWARN_INTERVAL}-th further one. Pure, so it is testable without a level.
     *
     * @param repeats the departure count for this body+position
     */
    public static boolean isFrozenSuspectCount(int repeats) {
        if (repeats < FROZEN_REPEAT_THRESHOLD) return false;
        // With threshold 5 and interval 60, counts 5, 65 and 125 return true; 6 to 64 return
        // false.
        return repeats == FROZEN_REPEAT_THRESHOLD || (repeats - FROZEN_REPEAT_THRESHOLD) % FROZEN_REWARN_INTERVAL == 0;
    }

    /** Map key for the repeat count: the entity's UUID and its packed block position. */
    private record DepartureKey(UUID entityId, long packedPos) {}

    /**
     * True when the departing thread's scanned window contains a chunk-ticket API frame, or at least
     * {@link #NESTED_DISTANCE_MANAGER_FRAMES} {@code DistanceManager} frames.
     */
    private static boolean isReentrantChunkFrame() {
        // A one-element array lets the lambda increment a counter. It is fresh for each walk, so
        // frames are never counted across departures.
        int[] distanceManagerFrames = {0};
        // The walk starts at this method, so this class's own frames use part of the 160-frame
        // budget. anyMatch stops at the first qualifying frame.
        return STACK_WALKER.walk(frames -> frames.limit(STACK_SCAN_LIMIT).anyMatch(frame -> {
            String className = frame.getClassName();
            if (isChunkTicketApiFrame(className, frame.getMethodName())) {
                return true;
            }
            if (isDistanceManagerFrame(className)) {
                // A DistanceManager ticket method has already returned true above; only its other
                // frames reach this count. One frame stays quiet, and the second triggers.
                return ++distanceManagerFrames[0] >= NESTED_DISTANCE_MANAGER_FRAMES;
            }
            return false;
        }));
    }

    /** True for a {@code DistanceManager} frame. */
    public static boolean isDistanceManagerFrame(String className) {
        return className != null && className.endsWith(DISTANCE_MANAGER_SUFFIX);
    }

    /**
     * True if the given frame belongs to the chunk-ticket API: any {@code ForgeChunkManager},
     * or a ticket method on {@code ServerLevel}/{@code ServerChunkCache}/{@code DistanceManager}.
     */
    public static boolean isChunkTicketApiFrame(String className, String methodName) {
        if (className == null) return false;
        // Any ForgeChunkManager frame matches whatever its method, so this test comes before the
        // method-name null check.
        if (className.endsWith(FORGE_CHUNK_MANAGER_SUFFIX)) return true;
        if (methodName == null) return false;
        boolean ownerMatch = false;
        for (String suffix : TICKET_OWNER_SUFFIXES) {
            if (className.endsWith(suffix)) {
                ownerMatch = true;
                break;
            }
        }
        if (!ownerMatch) return false;
        for (String m : TICKET_METHOD_NAMES) {
            if (m.equals(methodName)) return true;
        }
        return false;
    }

    /**
     * The first (innermost) frames belonging to our mod but not synthetic, as {@code Class#method:line}
     * tokens joined by {@code " <- "}, searched within the first {@value #CULPRIT_SCAN_LIMIT} frames;
     * a fallback label when there are none.
     */
    private static String modFrames() {
        String named = STACK_WALKER.walk(frames -> frames
                .limit(CULPRIT_SCAN_LIMIT)
                .filter(frame -> isSubstantiveModFrame(frame.getClassName()))
                .limit(MAX_NAMED_MOD_FRAMES)
                .map(frame -> frame.getClassName() + "#" + frame.getMethodName() + ":" + frame.getLineNumber())
                .collect(Collectors.joining(" <- ")));
        // An empty join means no substantive mod frame within the window; the label says so
        // instead of logging a blank.
        return named.isEmpty() ? "<none in top " + CULPRIT_SCAN_LIMIT + " frames>" : named;
    }

    /**
     * True only for a <em>substantive</em> mod frame: lambdas, ASM listener invokers, generated bridges and
     * event wrappers are not actionable, nor is this class's own code.
     */
    public static boolean isSubstantiveModFrame(String className) {
        if (className == null || !className.startsWith(MOD_FRAME_PREFIX)) return false;
        for (String marker : SYNTHETIC_FRAME_MARKERS) {
            if (className.contains(marker)) return false;
        }
        // Generated wrapper classes are excluded by simple name even though declaringClassOf could
        // resolve them.
        if (simpleNameOf(className).startsWith(EVENT_WRAPPER_PREFIX)) return false;
        // This is an exact comparison on the resolved declaring class, so nested and wrapper
        // classes of this class are excluded, but a separate class sharing its name as a prefix is
        // not.
        return !SELF_FRAME_PREFIX.equals(declaringClassOf(className));
    }

    /**
     * The declaring class a frame belongs to: strips the {@code $$...} tail, a {@code /hidden} class suffix,
     * and any {@code $}-nesting, then unwraps an event wrapper (e.g.
     * {@code com.teldavo....DifuUnloadDiagnostics$1} → {@code com.teldavo....DifuUnloadDiagnostics}).
     */
    private static String declaringClassOf(String className) {
        // The $$ tail is cut first so that the single-$ cut below cannot stop partway through it.
        // For example, a.b.C$Inner becomes a.b.C.
        int synthetic = className.indexOf("$$");
        String owner = synthetic >= 0 ? className.substring(0, synthetic) : className;
        int slash = owner.indexOf('/');
        if (slash >= 0) owner = owner.substring(0, slash);
        int nested = owner.indexOf('$');
        if (nested >= 0) owner = owner.substring(0, nested);
        return unwrapEventWrapper(owner);
    }

    /**
     * For a generated {@code __<Declaring>_<sig>} wrapper class, the class named by the token between the
     * prefix and the first {@code _}, in the same package. Ordinary class names are returned unchanged.
     */
    private static String unwrapEventWrapper(String className) {
        int lastDot = className.lastIndexOf('.');
        String simple = lastDot >= 0 ? className.substring(lastDot + 1) : className;
        if (!simple.startsWith(EVENT_WRAPPER_PREFIX)) return className;
        String body = simple.substring(EVENT_WRAPPER_PREFIX.length());
        int firstUnderscore = body.indexOf('_');
        // If the body starts with "_" (index 0), the whole body is taken as the name. For example,
        // __Foo_onTick gives Foo.
        String declaring = firstUnderscore > 0 ? body.substring(0, firstUnderscore) : body;
        // A bare "__" simple name leaves an empty token, and the input is returned unchanged.
        if (declaring.isEmpty()) return className;
        return lastDot >= 0 ? className.substring(0, lastDot + 1) + declaring : declaring;
    }

    /** The binary name's final segment (after the last {@code .}). */
    private static String simpleNameOf(String className) {
        int lastDot = className.lastIndexOf('.');
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }
}
