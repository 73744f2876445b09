package com.teldavo.cultivation.event;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Diagnostics: warns when an entity leaves a server level while the current
 * stack is inside {@code DistanceManager}, which points to chunk-downgrade
 * re-entrancy (see {@link ReincarnationManager}'s grace tickets).
 * <p>
 * Log only and rate-limited; it never affects transfer logic. Registered at
 * HIGHEST priority on {@link EntityLeaveLevelEvent}.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DifuUnloadDiagnostics {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Frames examined for a DistanceManager caller. */
    private static final int STACK_SCAN_LIMIT = 48;
    /** Frames examined when searching for the first mod frame. */
    private static final int CULPRIT_SCAN_LIMIT = 128;

    /**
     * Minimum gap between warnings.
     */
    private static final long LOG_THROTTLE_MS = 1000L;
    /**
     * Minimum gap between stack walks. It bounds the cost on busy unload ticks.
     */
    private static final long STACK_SCAN_THROTTLE_MS = 1000L;

    private static final String MOD_FRAME_PREFIX = "com.teldavo.";
    /** This class only reports the finding; it must never be named as the culprit. */
    private static final String SELF_FRAME_PREFIX =
            "com.teldavo.cultivation.event.DifuUnloadDiagnostics";
    /**
     * Class-name fragments of generated lambda, bridge and event-dispatch
     * classes, which are skipped when looking for the first mod frame.
     */
    private static final String[] SYNTHETIC_FRAME_MARKERS = {
            "$$Lambda",
            "ASMEventHandler",
            "EventSubscriptionTransformer",
            "$$Bridge"
    };

    private static final StackWalker STACK_WALKER = StackWalker.getInstance();

    private static volatile long lastWarnMs = 0L;
    private static volatile long lastStackScanMs = 0L;

    private DifuUnloadDiagnostics() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Level level = event.getLevel();
        if (level.f_46443_) {
            return; // Client levels are not diagnosed.
        }

        // Throttle before the stack walk. A clock that went backwards counts
        // as a miss rather than suppressing the scan.
        long now = System.currentTimeMillis();
        if (lastStackScanMs > 0L && now >= lastStackScanMs
                && (now - lastStackScanMs) < STACK_SCAN_THROTTLE_MS) {
            return;
        }
        // Set before the walk, so scans that find nothing also count toward the throttle.
        lastStackScanMs = now;

        if (!isUnloadingWithinDistanceManager()) {
            return; // Not inside DistanceManager; nothing to flag.
        }
        // A separate throttle keeps warnings at most one per second even when scans match.
        if (lastWarnMs > 0L && now >= lastWarnMs
                && (now - lastWarnMs) < LOG_THROTTLE_MS) {
            return;
        }
        lastWarnMs = now;

        Entity entity = event.getEntity();
        LOGGER.warn("[DifuUnloadDiagnostics] Entity {} ({}) left level {} from within "
                        + "a DistanceManager frame at {} \u2014 potential chunk-downgrade "
                        + "re-entrancy (see ReincarnationManager grace tickets). "
                        + "First mod frame: {}",
                entity.m_6095_().m_204041_().m_205785_().m_135782_(),
                entity.getClass().getSimpleName(),
                level.m_46472_().m_135782_(), entity.m_20183_(), firstModFrame());
    }

    private static boolean isUnloadingWithinDistanceManager() {
        // True when a DistanceManager frame is among the top stack frames.
        return STACK_WALKER.walk(frames ->
                frames.limit(STACK_SCAN_LIMIT)
                        .anyMatch(frame -> frame.getClassName().endsWith(".DistanceManager")));
    }

    private static String firstModFrame() {
        // Walks the stack again, because this frame's own and event-bus frames are skipped by the
        // filter.
        return STACK_WALKER.walk(frames -> frames
                .limit(CULPRIT_SCAN_LIMIT)
                .filter(frame -> isSubstantiveModFrame(frame.getClassName()))
                .findFirst()
                .map(frame -> frame.getClassName() + "#" + frame.getMethodName()
                        + ":" + frame.getLineNumber())
                .orElse("<none in top " + CULPRIT_SCAN_LIMIT + " frames>"));
    }

    /**
     * A frame in our mod that is neither this diagnostic nor generated
     * lambda, bridge or event-dispatch plumbing.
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
        // Compares the declaring class, so nested, lambda and hidden classes of this diagnostic
        // are excluded as well.
        return !SELF_FRAME_PREFIX.equals(declaringClassOf(className));
    }

    /**
     * Top-level class of a frame's class name: cut at the first {@code $$},
     * then at {@code /} (hidden classes), then at the first {@code $}
     * (nested classes).
     */
    private static String declaringClassOf(String className) {
        // Example: "a.B$C/1" becomes "a.B$C" at the slash and "a.B" at the first $.
        int synthetic = className.indexOf("$$");
        String owner = synthetic >= 0 ? className.substring(0, synthetic) : className;
        int slash = owner.indexOf('/');
        if (slash >= 0) {
            owner = owner.substring(0, slash);
        }
        int nested = owner.indexOf('$');
        return nested >= 0 ? owner.substring(0, nested) : owner;
    }
}
