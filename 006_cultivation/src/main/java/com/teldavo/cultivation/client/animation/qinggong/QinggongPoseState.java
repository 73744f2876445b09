/*
 * Chooses which qinggong clip plays from movement flags and returns its blended bone frames.
 * observe takes the current time in seconds and switches clip when the state changes, first
 * snapshotting the frame shown at that moment. frame samples the current clip at 20 ticks per
 * second and, for 0.1 s after a switch, blends from that snapshot. clear returns everything to
 * idle with no blend.
 */
package com.teldavo.cultivation.client.animation.qinggong;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class QinggongPoseState {
    private String clip = "idle";
    /**
     * Both are in the same seconds as now: the start of the current clip and the start of its
     * blend.
     */
    private float began, blendStart;
    private boolean wasAir;
    private Matrix4f[] previous;

    public String clip() {
        return clip;
    }

    public void observe(boolean onGround, int jumpType, boolean glide, double verticalSpeed,
            float now, boolean slim) {
        // Treats the call as having no dash start and no lifted dash.
        observe(onGround, jumpType, glide, false, false, verticalSpeed, now, slim);
    }

    public void observe(boolean onGround, int jumpType, boolean glide, boolean dashStart,
            boolean dashLifted, double verticalSpeed, float now, boolean slim) {
        if (!Float.isFinite(now) || !Double.isFinite(verticalSpeed)) {
            throw new IllegalArgumentException("nonfinite pose state");
        }
        String next = clip;
        float age = now - began;
        // Being grounded wins over every other flag. "land" starts on the first grounded call
        // after air and holds for 0.46 s before "idle".
        if (onGround && jumpType == 0) {
            if (wasAir) next = "land";
            else if (!clip.equals("land") || age >= 0.46F) next = "idle";
        } else if (dashStart) {
            next = "air_dash";
        } else if (jumpType == 0 && clip.equals("air_dash")
                && (dashLifted || age < 1.04F)) {
            // Keep the air dash while it is still active or has not finished playing.
        } else if (jumpType == 2) next = "double_jump";
        else if (jumpType == 1) next = "takeoff";
        else if (clip.equals("takeoff") && age < 0.94F) next = "takeoff";
        else if (clip.equals("double_jump") && age < 0.9F) next = "double_jump";
        else if (glide) {
            // An ongoing glide stays "glide". Otherwise the clip goes to "glide_enter", which
            // becomes "glide" once it has played for 0.36 s.
            next = clip.equals("glide") ? "glide"
                    : clip.equals("glide_enter") && age < 0.36F
                            ? "glide_enter" : "glide_enter";
            if (clip.equals("glide_enter") && age >= 0.36F) next = "glide";
        } else next = verticalSpeed >= 0 ? "rise" : "fall";
        // The snapshot is taken before clip and began change, so it captures the old clip,
        // including any blend still running.
        if (!next.equals(clip) || dashStart) {
            // Snapshot the current frame so the new clip blends in from it.
            previous = frame(now, slim);
            blendStart = now;
            began = now;
            clip = next;
        }
        // Updated last so that the next call compares against this call's state.
        wasAir = !onGround || jumpType != 0;
    }

    public Matrix4f[] frame(float now, boolean slim) {
        Matrix4f[] f = QinggongPlayerPose.frame(clip, Math.max(0F, now - began) * 20F, slim);
        if (previous != null && now - blendStart < 0.1F) {
            float u = Math.max(0F, Math.min(1F, (now - blendStart) / 0.1F));
            // Smoothstep eases the blend; at 0.025 s, u is 0.25 and becomes 0.15625.
            u = u * u * (3F - 2F * u);
            Matrix4f[] mixed = new Matrix4f[f.length];
            for (int i = 0; i < f.length; i++) {
                // Frames are made parent-relative, mixed, then rebuilt down the chain. A bone's
                // parent must come earlier in bones() so that mixed[parent] is already set.
                int parent = QinggongPlayerPose.rig().bones().get(i).parent();
                Matrix4f before = parent < 0 ? new Matrix4f(previous[i])
                        : new Matrix4f(previous[parent]).invert().mul(previous[i]);
                Matrix4f after = parent < 0 ? new Matrix4f(f[i])
                        : new Matrix4f(f[parent]).invert().mul(f[i]);
                Vector3f p = before.getTranslation(new Vector3f()).lerp(after.getTranslation(
                        new Vector3f()), u);
                Quaternionf q = before.getNormalizedRotation(new Quaternionf())
                        .slerp(after.getNormalizedRotation(new Quaternionf()), u);
                // Only translation and rotation are kept, so any scale in the frames is lost
                // during the blend.
                Matrix4f local = new Matrix4f().translationRotate(p, q);
                mixed[i] = parent < 0 ? local : new Matrix4f(mixed[parent]).mul(local);
            }
            f = mixed;
        }
        return f;
    }

    public void clear() {
        clip = "idle";
        began = 0F;
        blendStart = 0F;
        previous = null;
        wasAir = false;
    }
}
