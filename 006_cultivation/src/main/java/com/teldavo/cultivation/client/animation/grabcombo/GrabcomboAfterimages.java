/*
 * Keeps at most one afterimage snapshot. capture replaces any earlier sample, and visible drops
 * samples that have outlived LIFE or lie in the future before returning an unmodifiable copy.
 * Snapshots copy their bone matrices when created and again on each read, so neither the caller's
 * array nor a renderer posing with the result can change a stored sample.
 */
package com.teldavo.cultivation.client.animation.grabcombo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Holds the recent afterimage samples used by rendering. */
public final class GrabcomboAfterimages {

    public static final double LIFE = 0.65D;
    public static final double[] CAPTURE_TIMES = {LIFE};

    public static final class Snapshot {
        public final double x;
        public final double y;
        public final double z;
        public final double born;
        public final float yaw;
        public final boolean slim;
        public final ResourceLocation skin;
        private final Matrix4f[] frames;

        private Snapshot(
            double x, double y, double z, float yaw, double born, boolean slim,
            ResourceLocation skin, Matrix4f[] frames) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.born = born;
            this.slim = slim;
            this.skin = skin;
            this.frames = copy(frames);
        }

        public Matrix4f[] frames() { return copy(frames); }

        /**
         * Fades from 0.5 at birth to 0 at LIFE along 0.5 * t^1.25. For example, at age 0.325, t is
         * 0.5 and alpha is about 0.21. A time before born counts as age 0.
         */
        public float alpha(double now) {
            double age = Math.max(0.0D, now - born);
            double t = Math.max(0.0D, 1.0D - age / LIFE);
            return (float) (0.5D * Math.pow(t, 1.25D));
        }
    }

    private final List<Snapshot> samples = new ArrayList<>(1);

    private static Matrix4f[] copy(Matrix4f[] frames) {
        Matrix4f[] result = new Matrix4f[frames.length];
        for (int i = 0; i < frames.length; i++) result[i] = new Matrix4f(frames[i]);
        return result;
    }

    public void capture(
        double x, double y, double z, float yaw, double now, boolean slim,
        ResourceLocation skin, Matrix4f[] frames) {
        // Non-finite positions, yaw or times are ignored, and the current sample is kept.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
            || !Double.isFinite(now) || !Float.isFinite(yaw)) return;

        // Only the most recent sample is kept.
        if (samples.size() == 1) samples.remove(0);
        samples.add(new Snapshot(x, y, z, yaw, now, slim, skin, frames));
    }

    public List<Snapshot> visible(double now) {
        // A sample born at 1.0 is removed once now reaches 1.65. Pruning here mutates the stored
        // list.
        samples.removeIf(s -> now - s.born >= LIFE || now < s.born);
        return List.copyOf(samples);
    }

    public void clear() {
        samples.clear();
    }
}
