/*
 * Tracks the guard's enter, hold, hit and exit phases and turns them into per-bone frames.
 * setGuarding and hit record timestamps and snapshot the current frames before changing state.
 * frame then picks a clip and age from those timestamps, samples it at 20 times the age, and
 * blends from the snapshot over 0.09.
 */
package com.teldavo.cultivation.client.animation.gedang;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GedangState {
    private boolean guarding;
    private boolean initialized;
    private float start;
    private float release = Float.POSITIVE_INFINITY;
    private float hit = Float.NEGATIVE_INFINITY;
    private float blendStart;
    private Matrix4f[] previous;

    private static void finite(float t) { if (!Float.isFinite(t)) throw new IllegalArgumentException("Nonfinite time"); }
    public boolean guarding() { return guarding; }
    /**
     * The state stays visible for 0.3 after release so the exit clip can play.
     */
    public boolean visible(float now) { return initialized && (guarding || now < release + 0.3F); }

    public void setGuarding(boolean next, float now, boolean slim) {
        finite(now);
        // A repeated call with the same value keeps all timestamps, but the first call always
        // proceeds.
        if (initialized && next == guarding) return;
        // The snapshot must be taken before the fields change, since frame reads the old state.
        // The first call has nothing to blend from.
        previous = initialized ? frame(now, slim) : null;
        initialized = true;
        guarding = next;
        blendStart = now;
        if (next) { start = now; release = Float.POSITIVE_INFINITY; hit = Float.NEGATIVE_INFINITY; }
        else release = now;
    }

    public boolean hit(float now, boolean slim) {
        finite(now);
        if (!guarding) return false;
        // A new hit while another is playing restarts from the current blended pose.
        previous = frame(now, slim);
        blendStart = now;
        hit = now;
        return true;
    }

    public Matrix4f[] frame(float now, boolean slim) {
        finite(now);
        String clip;
        float age;
        if (!initialized) { clip = "guard_enter"; age = 0; }
        else if (!guarding) { clip = "guard_exit"; age = Math.max(0, now - release); }
        else if (now >= hit && now - hit < 0.28F) {
            clip = "guard_hit"; age = now - hit;
        } else if (now - start < 0.32F) {
            clip = "guard_enter"; age = Math.max(0, now - start);
        } else {
            clip = "guard_hold";
            // Hold time counts from whichever ended later, the entry or the last hit. With the
            // times above, now 1.5 gives age 1.5 − 1.28 = 0.22.
            age = Math.max(0, now - Math.max(start + 0.32F,
                    hit + 0.28F));
        }
        Matrix4f[] frames = GedangPlayerPose.frame(clip, age * 20, slim);
        if (previous != null && now - blendStart < 0.09F) {
            float u = Math.max(0, Math.min(1, (now - blendStart) / 0.09F));
            // Smoothstep: halfway through the window u is 0.5, and the curve is flat at both ends.
            u = u * u * (3 - 2 * u);
            for (int i = 0; i < frames.length; i++) {
                // Each matrix is decomposed so translation and scale are lerped and rotation is
                // slerped. This needs previous to hold at least as many bones as frames.
                Vector3f p = previous[i].getTranslation(new Vector3f())
                        .lerp(frames[i].getTranslation(new Vector3f()), u);
                Quaternionf q = previous[i].getUnnormalizedRotation(new Quaternionf())
                        .slerp(frames[i].getUnnormalizedRotation(new Quaternionf()), u);
                Vector3f s = previous[i].getScale(new Vector3f()).lerp(frames[i].getScale(new Vector3f()), u);
                frames[i] = new Matrix4f().translationRotate(p, q).scale(s);
            }
        }
        return frames;
    }

    /**
     * After clear, frame returns guard_enter at age 0, and the next setGuarding starts without
     * blending.
     */
    public void clear() { guarding = initialized = false; previous = null; release = Float.POSITIVE_INFINITY; hit = Float.NEGATIVE_INFINITY; }
}
