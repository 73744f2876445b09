package com.teldavo.cultivation.diagnostics;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuChunkMapAccess;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * The ticket census can see a large {@code unknown} ticket bucket, but the type name
 * alone cannot identify the entry point. This sampler captures a cheap caller
 * trace only when the full ticket-table census shows the unknown bucket is abnormal.
 * {@code -Dxiaoxiang.ticketTrace=true} arms the same budget periodically for a
 * proactive short sample.
 */
public final class ChunkTicketSourceSampler {
    /**
     * Read once at class load; changing the property later has no effect.
     */
    private static final boolean FORCED = Boolean.getBoolean("teldavo.ticketTrace");
    private static final long WINDOW_NANOS = 30L * 1_000_000_000L;
    /** Minimum gap between census-triggered arms. */
    private static final long MIN_GAP_NANOS = 120L * 1_000_000_000L;
    /** Minimum gap between arms when tracing is forced. */
    private static final long FORCED_GAP_NANOS = 60L * 1_000_000_000L;
    private static final int BUDGET = 16;
    /** Sample an otherwise unresolved/frequent high-volume request path without
     * flooding the log. Power-of-two so the hot path is a single mask test. */
    private static final int UNKNOWN_SAMPLE_STRIDE = 1 << 10;

    private static long lastArmed;
    private static long until;
    private static int remaining;
    private static int requests;

    private ChunkTicketSourceSampler() {}

    public static void observeCensus(ChunkTicketCensus.Snapshot snapshot) {
        ChunkTicketCensus.TypeCount unknown = snapshot.typeCount("unknown");
        long now = System.nanoTime();
        // Arms only when the unknown bucket holds at least 1024 tickets and 120 s have passed
        // since the last arm.
        if (unknown != null && unknown.count() >= 1024
                && now - lastArmed >= MIN_GAP_NANOS) {
            arm(now);
        }
    }

    private static void arm(long now) {
        lastArmed = now;
        until = now + WINDOW_NANOS;
        // Each arm opens a 30 s window with 16 traces and restarts the request count.
        remaining = BUDGET;
        requests = 0;
    }

    public static void request(ServerChunkCache cache, int x, int z,
                               ChunkStatus status) {
        // Fast exit for the common unarmed, unforced case, before reading the clock.
        if (!FORCED && remaining <= 0) {
            return;
        }
        long now = System.nanoTime();
        // Forced mode re-arms every 60 s regardless of census results.
        if (FORCED && now - lastArmed >= FORCED_GAP_NANOS) {
            arm(now);
        }
        if (remaining <= 0) {
            return;
        }
        // Window expiry zeroes remaining so later calls take the fast exit.
        if (now >= until) {
            remaining = 0;
            return;
        }
        // Logs only every 1024th request: the 1024th, 2048th and so on, so 16 traces need 16,384
        // requests within the window.
        if ((++requests & (UNKNOWN_SAMPLE_STRIDE - 1)) != 0) {
            return;
        }
        remaining--;

        ServerLevel level = QingqiuChunkMapAccess.level(cache.f_8325_);
        boolean resident = cache.m_7131_(x, z) != null;
        StringBuilder stack = new StringBuilder();
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        // Starts at index 2 to skip getStackTrace and this method, and keeps at most 20 frames
        // (indices 2 to 21).
        for (int i = 2; i < Math.min(frames.length, 22); i++) {
            if (i > 2) {
                stack.append(" <- ");
            }
            stack.append(frames[i].getClassName()).append('.')
                    .append(frames[i].getMethodName());
        }
        LogUtils.getLogger().info(
                "[CAP-TICKET-SOURCE] type=unknown level={} status={} "
                        + "dimension={} chunk={},{} fullResident={} "
                        + "sampledEvery={} remaining={} stack={}",
                ChunkLevel.m_287141_(status), status,
                level.m_46472_().m_135782_(), x, z, resident,
                UNKNOWN_SAMPLE_STRIDE, remaining, stack);
    }

    public static void clear() {
        lastArmed = 0L;
        until = 0L;
        remaining = 0;
        requests = 0;
    }
}
