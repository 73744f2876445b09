package com.teldavo.cultivation.client.animation.dodge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Bounded history of frozen dodge poses used to draw after-images.
 */
public final class DodgeAfterimages {
    /**
     * A sample is visible for this span after born, in the same units as now. visible() drops it
     * once now - born reaches this value.
     */
    public static final double LIFE = 0.25;
    // Capture points, concentrated in the early part of the dodge.
    public static final double[] CAPTURE_TIMES = {0.13, 0.18, 0.23, 0.28, 0.33, 0.38, 0.43};

    public static final class Snapshot {
        public final double x, y, z;
        public final double born;
        public final float yaw;
        public final boolean slim;
        public final ResourceLocation skin;
        private final Matrix4f[] frames;

        private Snapshot(double x, double y, double z, float yaw, double born,
                         boolean slim, ResourceLocation skin, Matrix4f[] frames) {
            this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.born = born;
            this.slim = slim; this.skin = skin;
            this.frames = copy(frames);
        }

        /** Returns a defensive deep copy so captured history cannot be mutated by callers. */
        public Matrix4f[] frames() { return copy(frames); }

        /**
         * Worked values: alpha is 0.25 at born, about 0.088 at LIFE/2 (0.25 * 0.5^1.5), and 0 at
         * LIFE. A now before born is clamped to the full 0.25.
         */
        public float alpha(double now) {
            // Fades from 0.25 to zero over LIFE with an eased curve.
            double x = Math.max(0.0, 1.0 - Math.max(0.0, now - born) / LIFE);
            return (float) (0.25 * Math.pow(x, 1.5));
        }
    }
    /**
     * Capacity matches the number of capture points, because capture never keeps more samples than
     * that.
     */
    private final List<Snapshot> samples = new ArrayList<>(CAPTURE_TIMES.length);

    private static Matrix4f[] copy(Matrix4f[] frames) {
        Matrix4f[] copy = new Matrix4f[frames.length];
        for (int i = 0; i < frames.length; i++) copy[i] = new Matrix4f(frames[i]);
        return copy;
    }

    /** Captures a deep copy of the frames; non-finite positions, times or yaws are ignored. */
    public void capture(double x, double y, double z, float yaw, double now,
                        boolean slim, ResourceLocation skin, Matrix4f[] frames) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(now) || !Float.isFinite(yaw)) return;
        // The oldest sample is evicted first, so history never holds more than
        // CAPTURE_TIMES.length (7) samples.
        if (samples.size() == CAPTURE_TIMES.length) samples.remove(0);
        samples.add(new Snapshot(x, y, z, yaw, now, slim, skin, frames));
    }

    /** Drops expired and future-clock samples and returns an immutable copy of the rest. */
    public List<Snapshot> visible(double now) {
        // A sample born after now is discarded outright, not kept until the clock catches up.
        samples.removeIf(s -> now - s.born >= LIFE || now < s.born);
        return List.copyOf(samples);
    }

    public void clear() { samples.clear(); }
}
