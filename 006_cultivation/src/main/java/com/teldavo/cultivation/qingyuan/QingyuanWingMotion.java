/*
 * Drives the Qingyuan wing skeleton. The rig loads on a background thread when the class is first
 * used, so callers should check modelReady before frames, which joins the load. weights blends
 * three clips per cast according to the owner's movement state and keeps that blend between calls
 * in a weak per-cast map. When an escape cast exists, it takes over the timing in visibility and
 * frames.
 */
package com.teldavo.cultivation.qingyuan;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.ModThreads;

import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

public final class QingyuanWingMotion {
    private static final WeakHashMap<QingyuanCast, State> STATES = new WeakHashMap<>();
    private static final class State {
        float time;
        /**
         * The blend starts fully on the hold clip, and the three weights keep summing to 1.
         */
        float[] weights = {1, 0, 0};
    }
    private static final CompletableFuture<MoyuanPose.Rig> MODEL = CompletableFuture
            .supplyAsync(() -> MoyuanPose.loadResource("/assets/teldavo_cultivation/qingyuan/wings.json"), ModThreads.BACKGROUND);
    /**
     * False while loading and also when loading failed.
     */
    static boolean modelReady() { return MODEL.isDone() && !MODEL.isCompletedExceptionally(); }
    static MoyuanPose.Rig model() { return MODEL.join(); }
    private QingyuanWingMotion() {
    }

    public static QingyuanCast escape(QingyuanCast cast) {
        // A cast that is itself the escape is returned; otherwise the owner's first escape cast is
        // found, or null if there is none or no owner.
        if (cast.originatingSpell() == Spell.QINGYUAN_ESCAPE) return cast;
        LivingEntity owner = cast.owner();
        if (owner == null) return null;
        return QingyuanCombat.owned(owner).stream().filter(c -> c.originatingSpell() == Spell.QINGYUAN_ESCAPE)
                .findFirst().orElse(null);
    }

    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        // Clamps to 0..1 and applies 6x^5-15x^4+10x^3, which is 0 at 0, 0.5 at 0.5 and 1 at 1 with
        // flat ends.
        return x * x * x * (x * (x * 6 - 15) + 10);
    }

    static float visibility(QingyuanCast cast, float ticks, QingyuanCast e) {
        if (e == null) return 1;
        float t = (e.age() + ticks - cast.age()) / 20.0F;
        // Fully shown until 1.8 s into the escape and hidden by 1.93 s, then shown again between
        // 2.1 s and 2.27 s; at t=2.0 the result is 1-1+0 = 0.
        return 1 - smooth((t - 1.8F) / 0.13F) + smooth((t - 2.1F) / 0.17F);
    }

    public static float[] weights(QingyuanCast cast, float time) {
        State s = STATES.computeIfAbsent(cast, c -> new State());
        // Clamping to 0..7 stops a backwards clock or a long gap from over-shifting the blend.
        float delta = Math.max(0, Math.min(7, time - s.time));
        s.time = time;
        LivingEntity owner = cast.owner();
        // Clip 0 when there is no owner or m_20096_ is true, clip 2 when m_20142_ is true,
        // otherwise clip 1.
        int target = owner == null || owner.m_20096_() ? 0 : owner.m_20142_() ? 2 : 1;
        // The target gains delta/7 but never passes 1, and the other weights shrink by the same
        // total; from {1,0,0} with target 1 and delta 3.5, moved is 0.5 and the result is
        // {0.5,0.5,0}.
        float moved = Math.min(1 - s.weights[target], delta / 7);
        float oldOthers = 1 - s.weights[target];
        s.weights[target] += moved;
        // Skipped when the target already holds everything, which avoids dividing by zero.
        if (oldOthers > 0) for (int i = 0; i < 3; ++i) if (i != target) s.weights[i] *= (oldOthers - moved) / oldOthers;
        // A copy is returned so callers cannot change the stored blend.
        return s.weights.clone();
    }

    static Matrix4f[] frames(QingyuanCast cast, float ticks, QingyuanCast escape, float[] weights) {
        var rig = model();
        if (escape != null) {
            float t = (escape.age() + ticks - cast.age()) / 20.0F;
            // Fold rises between 1.42 s and 1.86 s and falls between 2.1 s and 2.56 s, blending
            // the hold pose toward the first frame of enter.
            float fold = smooth((t - 1.42F) / 0.44F) * (1 - smooth((t - 2.1F) / 0.46F));
            Matrix4f[] open = MoyuanPose.sample(rig, "hold", t * 20);
            if (fold > 0) {
                Matrix4f[] closed = MoyuanPose.sample(rig, "enter", 0);
                for (int i = 0; i < open.length; ++i) open[i].lerp(closed[i], fold);
            }
            return open;
        }
        // The first 18 ticks play the enter clip alone, whatever the weights.
        if (ticks < 18) return MoyuanPose.sample(rig, "enter", ticks);
        Matrix4f[] out = null;
        float total = 0;
        // Lerping by weight/total keeps a running weighted average; with weights 0.5 and 0.5 the
        // second pose is mixed in at 0.5/1. If every weight is zero, null is returned.
        for (int i = 0; i < weights.length; ++i) {
            if (weights[i] <= 0) continue;
            Matrix4f[] pose = MoyuanPose.sample(rig, CLIPS[i], ticks);
            total += weights[i];
            if (out == null) out = pose;
            else for (int bone = 0; bone < out.length; ++bone) out[bone].lerp(pose[bone], weights[i] / total);
        }
        return out;
    }

    /**
     * The clip order matches the weight indices used by weights.
     */
    private static final String[] CLIPS = {"hold", "hover", "fly"};
}
