/*
 * Poses a humanoid model from the flashdash rig and later undoes it. applyFrames saves the current
 * pose of each touched part, plus two model fields, in a weak map keyed by model, then writes new
 * positions and rotations. reset restores that entry and removes it. Every apply path resets
 * first, so the saved state is the model's own pose and never an earlier flashdash one. The rig is
 * loaded lazily and shared until clear.
 */
package com.teldavo.cultivation.client.animation.flashdash;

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
 * Temporarily applies the flashdash rig pose to a humanoid model. The previous
 * part poses are saved so that {@link #reset} can restore them.
 */
public final class FlashdashPlayerPose {
    public static final float DURATION_TICKS = 24.0f;
    private static MoyuanPose.Rig rig;
    private record Saved(ModelPart[] parts, PartPose[] poses, float attackTime, boolean crouching) {}
    /**
     * Weak keys let a discarded model be collected even if reset was never called for it.
     */
    private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();

    private FlashdashPlayerPose() {}

    public static MoyuanPose.Rig rig() {
        // The rig is loaded on first use and cached; clear drops it so the next call reloads the
        // resource.
        if (rig == null) {
            rig = MoyuanPose.loadResource("/assets/teldavo_cultivation/player_animations/flashdash.json");
        }
        return rig;
    }

    public static Matrix4f[] frame(String clip, float ageTicks, boolean slim) {
        if (!Float.isFinite(ageTicks)) throw new IllegalArgumentException("Non-finite flashdash age");
        if (!rig().clips().containsKey(clip)) throw new IllegalArgumentException("Unknown flashdash clip");
        // Ages below 0 are clamped to 0. For slim skins both arm bones are lowered by 0.03125,
        // half a pixel in block units.
        return MoyuanPose.sample(rig(), clip, Math.max(0f, ageTicks), (name, pos, rot) -> {
            if (slim && (name.equals("right_arm") || name.equals("left_arm"))) pos.y -= 0.03125f;
        });
    }

    public static void reset(HumanoidModel<?> model) {
        Saved saved = SAVED.remove(model);
        // With no saved entry the model is not posed, so reset does nothing and is safe to call
        // repeatedly.
        if (saved == null) return;
        for (int i=0;i<saved.parts.length;i++) saved.parts[i].m_171322_(saved.poses[i]);
        model.f_102608_ = saved.attackTime;
        model.f_102817_ = saved.crouching;
    }

    public static void apply(HumanoidModel<?> model, String clip, float ageTicks, boolean slim) {
        reset(model);
        // Invalid or negative ages leave the model in its restored pose instead of throwing as
        // frame would.
        if (!Float.isFinite(ageTicks) || ageTicks < 0f) return;
        applyFrames(model, frame(clip, ageTicks, slim));
    }

    public static void applyFrames(HumanoidModel<?> model, Matrix4f[] frames) {
        // Any earlier pose is restored first, so the snapshot taken below records the original
        // state.
        reset(model);
        List<ModelPart> all = new ArrayList<>(List.of(
                model.f_102810_, model.f_102808_, model.f_102809_, model.f_102811_, model.f_102812_,
                model.f_102813_, model.f_102814_));
        if (model instanceof PlayerModel<?> p) all.addAll(List.of(p.f_103378_, p.f_103375_, p.f_103374_, p.f_103377_, p.f_103376_));
        ModelPart[] parts = all.toArray(ModelPart[]::new);
        PartPose[] previous = new PartPose[parts.length];
        for (int i=0;i<parts.length;i++) previous[i] = parts[i].m_171308_();
        SAVED.put(model, new Saved(parts, previous, model.f_102608_, model.f_102817_));

        // Indices 1 to 6 are read, so frames needs at least seven entries. Offsets are in block
        // units before orient scales by 16: 0.75 becomes 12 pixels and 0.0625 becomes one.
        orient(model.f_102810_, new Matrix4f(frames[1]).translate(0f, 0.75f, 0f));
        orient(model.f_102808_, frames[2]);
        orient(model.f_102811_, new Matrix4f(frames[3]).translate(0.0625f, -0.125f, 0f));
        orient(model.f_102812_, new Matrix4f(frames[4]).translate(-0.0625f, -0.125f, 0f));
        orient(model.f_102813_, frames[5]);
        orient(model.f_102814_, frames[6]);
        // The legs are split by 0.1 pixel, with the same signs as the sideways shift in
        // FlashdashBentLegs.
        model.f_102813_.f_104200_ += 0.1f;
        model.f_102814_.f_104200_ -= 0.1f;
        model.f_102809_.m_104315_(model.f_102808_);
        // Zeroing these two fields stops later setup code that reads them from adding its own
        // motion over the posed parts.
        model.f_102608_ = 0f;
        model.f_102817_ = false;
        if (model instanceof PlayerModel<?> p) {
            // Keep every layer locked to the manually posed base parts.
            p.f_103378_.m_104315_(model.f_102810_); p.f_103375_.m_104315_(model.f_102811_); p.f_103374_.m_104315_(model.f_102812_);
            p.f_103377_.m_104315_(model.f_102813_); p.f_103376_.m_104315_(model.f_102814_);
        }
    }

    private static void orient(ModelPart part, Matrix4f frame) {
        Vector3f p = frame.getTranslation(new Vector3f());
        // Block units become pixel coordinates, with y measured down from 24 and z negated; a
        // translation of (0, 0.75, 0) becomes (0, 12, 0).
        part.m_104227_(16f * p.x, 24f - 16f * p.y, -16f * p.z);
        float x = (float)Math.atan2(frame.m12(), frame.m22());
        // Euler angles are taken from the rotation part, and the clamp keeps asin from returning
        // NaN when rounding pushes m02 past one.
        float y = (float)Math.asin(Math.max(-1f, Math.min(1f, frame.m02())));
        float z = (float)Math.atan2(-frame.m01(), frame.m00());
        part.m_171327_(x, y, z);
    }

    /**
     * The keys are copied before iterating because reset removes entries from SAVED.
     */
    public static void clear() { for (HumanoidModel<?> model : new ArrayList<>(SAVED.keySet())) reset(model); rig = null; }
}
