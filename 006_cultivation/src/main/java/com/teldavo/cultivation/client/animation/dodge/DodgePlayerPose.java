package com.teldavo.cultivation.client.animation.dodge;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Loads the dodge rig, samples its clips into bone frames and applies them to humanoid model
 * parts, saving the previous pose so it can be restored by {@link #reset}.
 */
public final class DodgePlayerPose {
    public static final float DURATION_TICKS = 16.4f;
    private static MoyuanPose.Rig rig;

    private DodgePlayerPose() {}

    public static MoyuanPose.Rig rig() {
        // The rig is loaded on first use and cached until clear() drops it.
        if (rig == null) rig = MoyuanPose.loadResource("/assets/teldavo_cultivation/player_animations/dodge.json");
        return rig;
    }

    public static Matrix4f[] frame(String clip, float tick, boolean slim) {
        if (!Float.isFinite(tick)) throw new IllegalArgumentException("Non-finite dodge age");
        if (!rig().clips().containsKey(clip)) throw new IllegalArgumentException("Unknown dodge clip");
        // Slim arms are lowered by half a pixel.
        return MoyuanPose.sample(rig(), clip, Math.max(0f, tick), (name, pos, rot) -> {
            if (slim && (name.equals("right_arm") || name.equals("left_arm"))) pos.y -= 1f / 32f;
        });
    }

    private record Saved(ModelPart[] parts, PartPose[] poses, float attackTime, boolean crouching) {}
    /**
     * Weak keys mean a saved pose never keeps a discarded model alive.
     */
    private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();

    public static void reset(HumanoidModel<?> model) {
        // The entry is removed, so a second reset with nothing applied in between does nothing.
        Saved saved = SAVED.remove(model);
        if (saved == null) return;
        for (int i = 0; i < saved.parts.length; i++) saved.parts[i].m_171322_(saved.poses[i]);
        model.f_102608_ = saved.attackTime;
        model.f_102817_ = saved.crouching;
    }

    public static void apply(HumanoidModel<?> model, String clip, float tick, boolean slim) {
        // The model is reset first, so a negative or non-finite tick leaves it in its restored
        // pose rather than a stale dodge pose.
        reset(model);
        if (!Float.isFinite(tick) || tick < 0f) return;
        applyFrames(model, frame(clip, tick, slim));
    }

    /**
     * Applies already-sampled frames to the model, used both for the live dodge and for
     * after-images.
     */
    public static void applyFrames(HumanoidModel<?> model, Matrix4f[] m) {
        // The model must be reset before saving. Otherwise a second call would save the dodge
        // pose, and reset could never return to the original.
        reset(model);
        // Frames 1 to 6 are read below, so m needs at least 7 entries.
        List<ModelPart> all = new ArrayList<>(List.of(model.f_102810_, model.f_102808_, model.f_102809_, model.f_102811_,
                model.f_102812_, model.f_102813_, model.f_102814_));
        if (model instanceof PlayerModel<?> pm) all.addAll(List.of(pm.f_103378_, pm.f_103375_, pm.f_103374_,
                pm.f_103377_, pm.f_103376_));
        ModelPart[] parts = all.toArray(ModelPart[]::new);
        PartPose[] previous = new PartPose[parts.length];
        // parts and previous share indices, and reset restores them by index.
        for (int i = 0; i < parts.length; i++) previous[i] = parts[i].m_171308_();
        // Remember the current pose so reset can restore it.
        SAVED.put(model, new Saved(parts, previous, model.f_102608_, model.f_102817_));

        // Map rig bones onto the body, head, arms and legs, with small per-part offsets.
        orient(model.f_102810_, new Matrix4f(m[1]).translate(0f, 12f/16f, 0f));
        orient(model.f_102808_, m[2]);
        orient(model.f_102811_, new Matrix4f(m[3]).translate(1f/16f, -2f/16f, 0f));
        orient(model.f_102812_, new Matrix4f(m[4]).translate(-1f/16f, -2f/16f, 0f));
        orient(model.f_102813_, m[5]);
        orient(model.f_102814_, m[6]);
        // Spread the legs apart slightly.
        model.f_102813_.f_104200_ += 0.1f;
        model.f_102814_.f_104200_ -= 0.1f;
        // The hat follows the head.
        model.f_102809_.m_104315_(model.f_102808_);

        // Neutralise attack swing and crouching while posed.
        model.f_102608_ = 0f;
        model.f_102817_ = false;
        if (model instanceof PlayerModel<?> pm) {
            // Overlay layers follow their base parts.
            pm.f_103378_.m_104315_(model.f_102810_); pm.f_103375_.m_104315_(model.f_102811_);
            pm.f_103374_.m_104315_(model.f_102812_); pm.f_103377_.m_104315_(model.f_102813_);
            pm.f_103376_.m_104315_(model.f_102814_);
        }
    }

    private static void orient(ModelPart part, Matrix4f frame) {
        Vector3f t = frame.getTranslation(new Vector3f());
        // Convert the block-space translation to model pixels; Y and Z point the other way.
        part.m_104227_(16f * t.x, 24f - 16f * t.y, -16f * t.z);
        float x = (float) Math.atan2(frame.m12(), frame.m22());
        // The clamp keeps asin from returning NaN when rounding pushes m02 just past ±1.
        float y = (float) Math.asin(Math.max(-1, Math.min(1, frame.m02())));
        float z = (float) Math.atan2(-frame.m01(), frame.m00());
        part.m_171327_(x, y, z);
    }

    /** Restores every saved pose and drops the cached rig. */
    public static void clear() {
        // The keys are copied because reset removes entries from SAVED while the loop runs.
        for (HumanoidModel<?> m : new ArrayList<>(SAVED.keySet())) reset(m);
        rig = null;
    }
}
