/*
 * Keeps a bounded buffer of afterimage snapshots. Each snapshot holds a position, yaw, skin and a
 * private copy of the bone frames at its birth time. capture appends a snapshot and evicts the
 * oldest when the buffer is full. visible prunes expired entries and returns an unmodifiable copy,
 * and Snapshot.alpha gives the fade used when drawing.
 */
package com.teldavo.cultivation.client.animation.grabdash;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Holds the grabdash afterimage snapshots; storage is fixed-size. */
public final class GrabdashAfterimages {
    public static final double LIFE = 0.65;
    public static final double[] CAPTURE_TIMES = {0.65};

    public static final class Snapshot {
        public final double x;
        public final double y;
        public final double z;
        public final double born;
        public final float yaw;
        public final boolean slim;
        public final ResourceLocation skin;
        /**
         * The frames are deep-copied on the way in and on the way out, so callers never share
         * matrices with a stored snapshot.
         */
        private final Matrix4f[] frames;

        private Snapshot(
            double x,
            double y,
            double z,
            float yaw,
            double born,
            boolean slim,
            ResourceLocation skin,
            Matrix4f[] frames
        ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.born = born;
            this.slim = slim;
            this.skin = skin;
            this.frames = copy(frames);
        }

        public Matrix4f[] frames() {
            return copy(frames);
        }

        /**
         * Starts at 0.5 and falls to 0 over LIFE: an age of 0.325 gives 0.5 × 0.5^1.25 ≈ 0.21. A
         * now before born counts as age 0.
         */
        public float alpha(double now) {
            return (float) (0.50 * Math.pow(Math.max(0.0, 1.0 - Math.max(0.0, now - born) / LIFE), 1.25));
        }
    }

    /**
     * Capacity is CAPTURE_TIMES.length, which is one, so each capture replaces the previous
     * snapshot.
     */
    private final List<Snapshot> samples = new ArrayList<>(CAPTURE_TIMES.length);

    private static Matrix4f[] copy(Matrix4f[] frames) {
        Matrix4f[] result = new Matrix4f[frames.length];
        for (int i = 0; i < frames.length; i++) {
            result[i] = new Matrix4f(frames[i]);
        }
        return result;
    }

    public void capture(
        double x,
        double y,
        double z,
        float yaw,
        double now,
        boolean slim,
        ResourceLocation skin,
        Matrix4f[] frames
    ) {
        // Non-finite input is dropped silently and leaves the stored snapshots untouched. A null
        // frames array throws in copy.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
            || !Double.isFinite(now) || !Float.isFinite(yaw)) {
            return;
        }
        if (samples.size() == CAPTURE_TIMES.length) {
            samples.remove(0);
        }
        samples.add(new Snapshot(x, y, z, yaw, now, slim, skin, frames));
    }

    public List<Snapshot> visible(double now) {
        // Removes snapshots aged LIFE or more, and any whose birth time is later than now.
        samples.removeIf(sample -> now - sample.born >= LIFE || now < sample.born);
        return List.copyOf(samples);
    }

    public void clear() {
        samples.clear();
    }
}
