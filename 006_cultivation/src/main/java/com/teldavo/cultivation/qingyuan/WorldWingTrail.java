/*
 * Records two emitter positions as short-lived trail samples and turns them into a ribbon vertex
 * buffer. update is called once per frame with time moving forward. It drops expired samples,
 * detects breaks in motion, and resamples the emitters onto a fixed 40 Hz grid by linear
 * interpolation while the owner spins and moves fast enough. Samples carry a serial number, and
 * neighbours with different serials belong to separate segments. geometry reads the stored samples
 * at a given time, lifts and sways them by age, and writes a fixed grid of five vertices per slot
 * per stream.
 */
package com.teldavo.cultivation.qingyuan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class WorldWingTrail {
    public static final int STREAMS = 2;
    public static final double LIFE = 0.8;
    public static final int HZ = 40;
    /**
     * Per-row cap: update drops the oldest sample once a row exceeds it, and geometry writes
     * exactly this many sections per stream.
     */
    public static final int CAPACITY = 34;
    public static final int COLS = 5;
    /**
     * 2 × 34 × 5 = 340 vertices, each taking seven floats (position, colour, alpha).
     */
    public static final int VERTICES = STREAMS * CAPACITY * COLS;
    /**
     * power is already clamped to [0, 1] by update; serial groups samples into segments.
     */
    public record Sample(double[] p, double born, int serial, double power) {}
    private final List<List<Sample>> rows = new ArrayList<>();
    /**
     * NaN until the first update, and again after clear.
     */
    private double previousTime = Double.NaN;
    /**
     * Time of the next grid tick at which samples are emitted.
     */
    private double next;
    private double[] previousOwner;
    /**
     * Copies of the previous frame's emitters, used as the start of each interpolation.
     */
    private double[][] previousPoints;
    /**
     * Bumped whenever a segment starts or ends, so samples on either side of a break get different
     * serials.
     */
    private int serial;
    private boolean emitting;

    public WorldWingTrail() {
        for (int i = 0; i < STREAMS; i++) rows.add(new ArrayList<>());
    }

    public void clear() {
        rows.forEach(List::clear);
        previousTime = Double.NaN;
        previousOwner = null;
        previousPoints = null;
        serial = 0;
        emitting = false;
        next = 0;
    }

    static double[] copy(double[] value) {
        return value.clone();
    }

    static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < 3; i++) sum += (a[i] - b[i]) * (a[i] - b[i]);
        return Math.sqrt(sum);
    }

    static double[] lerp(double[] a, double[] b, double t) {
        return new double[]{
            a[0] + (b[0] - a[0]) * t,
            a[1] + (b[1] - a[1]) * t,
            a[2] + (b[2] - a[2]) * t
        };
    }

    private void remember(double t, double[] owner, double[][] points) {
        previousTime = t;
        previousOwner = copy(owner);
        previousPoints = Arrays.stream(points).map(value -> value.clone()).toArray(double[][]::new);
    }

    /**
     * Validates every coordinate, then advances the trail to t. A repeat of the previous t returns
     * without changing anything.
     */
    public void update(double t, double[] owner, double[][] points, boolean spinning, double power) {
        if (!Double.isFinite(t) || owner.length != 3 || points.length != STREAMS) {
            throw new IllegalArgumentException("world sample");
        }
        for (double value : owner) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("owner");
        }
        for (double[] point : points) {
            if (point.length != 3) throw new IllegalArgumentException("emitter");
            for (double value : point) {
                if (!Double.isFinite(value)) throw new IllegalArgumentException("emitter");
            }
        }
        // Time going backwards restarts the trail.
        if (!Double.isNaN(previousTime) && t < previousTime) clear();
        if (t == previousTime) return;

        // Samples are appended in time order, so expired ones are always at the front of each row.
        for (List<Sample> sequence : rows) {
            while (!sequence.isEmpty() && t - sequence.get(0).born() >= LIFE) sequence.remove(0);
        }
        // First update after construction or clear only records state, since there is nothing to
        // interpolate from yet.
        if (Double.isNaN(previousTime)) {
            remember(t, owner, points);
            next = t;
            return;
        }
        double delta = t - previousTime;
        // Owner displacement since the last frame, not a rate; it is divided by delta below.
        double speed = distance(owner, previousOwner);
        // A teleport or a long frame gap breaks the trail into a new segment.
        boolean cut = speed > 96 || delta > 0.3;
        // The speed test needs more than 4 units per second, e.g. 0.2 units over 0.025 s gives 8.
        boolean emit = spinning && !cut && speed / delta > 4;
        if (cut) {
            serial++;
            next = t;
        }
        if (emit) {
            if (!emitting) {
                serial++;
                // First grid tick strictly after previousTime: with previousTime 1.0, floor(40 +
                // 1e-7) + 1 = 41 and 41 / 40 = 1.025.
                next = (Math.floor(previousTime * HZ + 1.0E-7) + 1) / HZ;
            }
            // Emit samples on a fixed HZ grid, interpolated between the last and current emitter positions.
            while (next <= t + 1.0E-8) {
                // The clamp keeps ticks admitted by the 1e-8 tolerance from extrapolating past the
                // current points.
                double ratio = clamp((next - previousTime) / delta);
                for (int i = 0; i < STREAMS; i++) {
                    List<Sample> sequence = rows.get(i);
                    sequence.add(new Sample(lerp(previousPoints[i], points[i], ratio), next, serial, clamp(power)));
                    if (sequence.size() > CAPACITY) sequence.remove(0);
                }
                next += 1.0 / HZ;
            }
        } else {
            // Ending emission bumps the serial so the next burst stays apart from this one.
            if (emitting) serial++;
            next = t;
        }
        emitting = emit;
        remember(t, owner, points);
    }

    /**
     * Rises by 0.9 × age² and sways with a phase from birth time and row; age 0.5 gives drift 0.25
     * and a lift of 0.225.
     */
    static double[] aged(Sample sample, double t, int row) {
        double age = Math.max(0, t - sample.born());
        double drift = age * age;
        return new double[]{
            sample.p()[0] + drift * 0.55 * Math.sin(sample.born() * 3.1 + row),
            sample.p()[1] + drift * 0.9,
            sample.p()[2] + drift * 0.35 * Math.cos(sample.born() * 2.3 + row)
        };
    }

    /**
     * Vertices are laid out row by row, then section, then column, with 7 floats each, so out must
     * hold exactly 2380 floats.
     */
    public void geometry(double t, float[] out) {
        if (out.length != VERTICES * 7) throw new IllegalArgumentException("buffer");
        Arrays.fill(out, 0f);
        for (int row = 0; row < STREAMS; row++) {
            List<Sample> sequence = rows.get(row);
            if (sequence.isEmpty()) continue;
            for (int section = 0; section < CAPACITY; section++) {
                // Slots beyond the stored samples reuse the last sample, so padding collapses onto
                // the trail end; real gives those slots zero alpha.
                Sample current = sequence.get(Math.min(section, sequence.size() - 1));
                boolean real = section < sequence.size();
                double age = Math.min(1, Math.max(0, t - current.born()) / LIFE);
                double[] middle = aged(current, t, row);
                // Neighbour indices are clamped, so the end sections use a one-sided tangent.
                double[] start = aged(sequence.get(Math.max(0, Math.min(section - 1, sequence.size() - 1))), t, row);
                double[] end = aged(sequence.get(Math.min(section + 1, sequence.size() - 1)), t, row);
                double dx = end[0] - start[0], dy = end[1] - start[1], dz = end[2] - start[2];
                // Sideways direction across the ribbon, derived from the local tangent.
                double bx = dy * 0.23 - dz, by = -dx * 0.23, bz = dx;
                // The sideways vector is the tangent crossed with (0, 1, 0.23).
                double length = Math.sqrt(bx * bx + by * by + bz * bz);
                // A zero tangent, as in a row with one sample, falls back to the x axis.
                if (length < 1.0e-7) { bx = 1; by = bz = 0; length = 1; }
                bx /= length; by /= length; bz /= length;
                // Sections next to a segment boundary are hidden so separate segments don't join.
                boolean seamed = (section > 0 && section - 1 < sequence.size()
                    && sequence.get(section - 1).serial() != current.serial())
                    || (section < sequence.size() - 1 && sequence.get(section + 1).serial() != current.serial());
                // Fades as (1 − age)^1.7 and ramps in over the first three sections, so section 0
                // is always invisible; at age 0.5 the fade is about 0.31.
                double line = real && !seamed ? Math.pow(1 - age, 1.7) * Math.min(1, section / 3.0) : 0;
                // Grows up to 2.15 times with age and wobbles by up to 25% per sample.
                double width = 0.80 * (1 + age * 1.15) * (1 + 0.25 * Math.sin(current.born() * 19 + row));
                double fray = age * (1.10 * Math.sin(current.born() * 22 + row * 2.4) + 0.40 * Math.sin(current.born() * 47 + row));
                for (int col = 0; col < COLS; col++) {
                    // Columns 0..4 map to -1, -0.5, 0, 0.5, 1 across the ribbon.
                    double cross = 2.0 * col / 4.0 - 1.0;
                    // E.g. row 1, section 0, column 2 starts at ((34 + 0) × 5 + 2) × 7 = 1204.
                    int base = ((row * CAPACITY + section) * COLS + col) * 7;
                    double tear = clamp(0.50
                        + 0.48 * Math.sin(current.born() * 27 + row * 2.2 + age * 5.0)
                        + 0.25 * Math.sin(current.born() * 49 - row * 1.3 - cross * 3.0));
                    // Edge columns (cross ±1) get zero opacity and the centre column gets full
                    // opacity.
                    double transverse = Math.pow(Math.max(0, 1 - Math.abs(cross)), 0.85);
                    double alpha = line * transverse * tear * 0.72 * current.power();
                    out[base] = (float) (middle[0] + bx * (cross * width + fray));
                    out[base + 1] = (float) (middle[1] + by * (cross * width + fray));
                    out[base + 2] = (float) (middle[2] + bz * (cross * width + fray));
                    // The centre column gets a different colour from the other four.
                    out[base + 3] = col == 2 ? 0.090f : 0.012f;
                    out[base + 4] = col == 2 ? 0.650f : 0.350f;
                    out[base + 5] = col == 2 ? 0.960f : 0.690f;
                    out[base + 6] = (float) alpha;
                }
            }
        }
    }
}
