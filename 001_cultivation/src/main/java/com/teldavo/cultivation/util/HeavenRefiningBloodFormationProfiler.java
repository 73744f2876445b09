/*
 * Records per-stage durations in nanoseconds while enabled, and summarizes each stage as a count,
 * median and 95th percentile. All state is static: one list per Stage, created in the static
 * block, plus the enabled flag. beginForGameTest empties every list before enabling, so each run
 * starts fresh.
 */
package com.teldavo.cultivation.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Lightweight sample collection for Game Tests of the Heaven Refining Blood formation phases. */
public final class HeavenRefiningBloodFormationProfiler {
    public enum Stage { BOUNDARY, PULSE_QUERY, PULSE_STACK, GLYPH_RAIN, SYNC }

    private static final Map<Stage, List<Long>> SAMPLES = new EnumMap<>(Stage.class);
    private static boolean enabled;

    static {
        for (Stage stage : Stage.values()) SAMPLES.put(stage, new ArrayList<>());
    }

    private HeavenRefiningBloodFormationProfiler() {
    }

    public static void beginForGameTest() {
        for (List<Long> samples : SAMPLES.values()) samples.clear();
        enabled = true;
    }

    public static void endForGameTest() {
        enabled = false;
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void record(Stage stage, long elapsedNanos) {
        if (!enabled || stage == null) return;
        // Negative durations are stored as 0. The lookup always finds a list because the static
        // block registers every stage.
        SAMPLES.get(stage).add(Math.max(0L, elapsedNanos));
    }

    /** Returns a copy so the caller cannot retain mutable profiler state. */
    public static Snapshot snapshotForGameTest() {
        Map<Stage, Timing> timings = new EnumMap<>(Stage.class);
        for (Stage stage : Stage.values()) {
            List<Long> source = SAMPLES.get(stage);
            long[] sorted = new long[source.size()];
            for (int index = 0; index < source.size(); index++) sorted[index] = source.get(index);
            Arrays.sort(sorted);
            // Nearest-rank percentiles: with 10 samples, the median is index ceil(5) - 1 = 4 and
            // p95 is index ceil(9.5) - 1 = 9.
            long median = percentile(sorted, 0.50D);
            long p95 = percentile(sorted, 0.95D);
            timings.put(stage, new Timing(sorted.length, median, p95));
        }
        // Map.copyOf makes the stored map unmodifiable.
        return new Snapshot(Map.copyOf(timings));
    }

    private static long percentile(long[] sorted, double percentile) {
        // A stage with no samples reports 0 for both median and p95.
        if (sorted.length == 0) return 0L;
        int index = (int) Math.ceil(percentile * sorted.length) - 1;
        return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
    }

    public record Timing(int samples, long medianNanos, long p95Nanos) {
    }

    public record Snapshot(Map<Stage, Timing> timings) {
        public Timing timing(Stage stage) {
            // Snapshots built here contain every stage; the default only covers maps built
            // elsewhere.
            return timings.getOrDefault(stage, new Timing(0, 0L, 0L));
        }
    }
}
