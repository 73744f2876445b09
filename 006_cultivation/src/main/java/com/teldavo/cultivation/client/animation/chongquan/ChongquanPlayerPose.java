/*
 * Poses humanoid models for the chongquan punch, using a rig that is loaded once and cached. apply
 * first undoes any earlier posing, then stores each part's pose plus the attack time and crouch
 * flag in a weak map keyed by model. It then writes sampled animation matrices into the parts as
 * pixel positions and Euler angles. reset restores the stored state, and clear does this for every
 * stored model and drops the rig. The impact methods sample the tick-8.4 arm matrix to give the
 * fist's contact point and direction, either in animation space or through a caller's render
 * matrix.
 */
package com.teldavo.cultivation.client.animation.chongquan;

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

/** Applies the chongquan punch pose to humanoid models and restores their previous pose. */
public final class ChongquanPlayerPose {
    /**
     * apply leaves the model unposed at or beyond this age.
     */
    public static final float DURATION_TICKS = 32f;
    public static final float IMPACT_TICKS = 8.4f;

    private static MoyuanPose.Rig rig;
    private record Saved(ModelPart[] parts, PartPose[] poses, float attackTime, boolean crouching) {}
    /**
     * Weak keys mean a model that is no longer used elsewhere does not stay held by this map.
     */
    private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();
    private ChongquanPlayerPose() {}

    public static MoyuanPose.Rig rig() {
        if (rig == null) rig = MoyuanPose.loadResource(
                "/assets/teldavo_cultivation/player_animations/chongquan.json");
        return rig;
    }

    /** Samples the punch animation; slim models get their arms lowered slightly. */
    public static Matrix4f[] frame(float ageTicks, boolean slim) {
        // apply filters non-finite ages itself, so this throw only reaches direct callers.
        if (!Float.isFinite(ageTicks)) throw new IllegalArgumentException("Non-finite punch age");
        // Negative ages sample tick 0. 0.03125 units equals half a pixel once orient multiplies by
        // 16.
        return MoyuanPose.sample(rig(), "chongquan", Math.max(0f, ageTicks), (name, position, rotation) -> {
            if (slim && (name.equals("right_arm") || name.equals("left_arm"))) position.y -= 0.03125f;
        });
    }

    public static void reset(HumanoidModel<?> model) {
        // Removing the entry makes a second reset do nothing.
        Saved saved = SAVED.remove(model);
        if (saved == null) return;
        for (int i = 0; i < saved.parts.length; i++) saved.parts[i].m_171322_(saved.poses[i]);
        model.f_102608_ = saved.attackTime;
        model.f_102817_ = saved.crouching;
    }

    public static void apply(HumanoidModel<?> model, float ageTicks, boolean slim) {
        // Resetting first means the stored pose is the unposed one, not the one from the previous
        // frame.
        reset(model);
        if (!Float.isFinite(ageTicks) || ageTicks < 0f || ageTicks >= DURATION_TICKS) return;
        List<ModelPart> all = new ArrayList<>(List.of(model.f_102810_, model.f_102808_,
                model.f_102809_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_));
        if (model instanceof PlayerModel<?> player) all.addAll(List.of(player.f_103378_, player.f_103375_,
                player.f_103374_, player.f_103377_, player.f_103376_));
        ModelPart[] parts = all.toArray(ModelPart[]::new);
        PartPose[] previous = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) previous[i] = parts[i].m_171308_();
        SAVED.put(model, new Saved(parts, previous, model.f_102608_, model.f_102817_));

        // Indices 1 to 6 feed the six parts below.
        Matrix4f[] f = frame(ageTicks, slim);
        // Shifted 0.75 along its own y before conversion; with no rotation, this moves the part's
        // pivot 12 pixels lower.
        orient(model.f_102810_, new Matrix4f(f[1]).translate(0f, 0.75f, 0f));
        orient(model.f_102808_, f[2]);
        orient(model.f_102811_, f[3]);
        orient(model.f_102812_, f[4]);
        orient(model.f_102813_, f[5]);
        orient(model.f_102814_, f[6]);

        // Nudge the legs along x.
        model.f_102813_.f_104200_ += 0.1f;
        // Moves the two legs 0.1 pixels apart in opposite directions along x.
        model.f_102814_.f_104200_ -= 0.1f;

        // Hat follows the head; attack swing and crouch are cleared while posed.
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_102608_ = 0f;
        model.f_102817_ = false;
        if (model instanceof PlayerModel<?> player) {
            player.f_103378_.m_104315_(model.f_102810_);
            player.f_103375_.m_104315_(model.f_102811_);
            player.f_103374_.m_104315_(model.f_102812_);
            player.f_103377_.m_104315_(model.f_102813_);
            player.f_103376_.m_104315_(model.f_102814_);
        }
    }

    /** Writes a top-left model-local matrix as Minecraft's bottom-left origin/ZYX Euler pose. */
    private static void orient(ModelPart part, Matrix4f frame) {
        Vector3f p = frame.getTranslation(new Vector3f());
        // Flips y and z into pixels, so a translation of (0, 1.5, 0) becomes (0, 0, 0).
        part.m_104227_(16f * p.x, 24f - 16f * p.y, -16f * p.z);
        float x = (float) Math.atan2(frame.m12(), frame.m22());
        // Clamped because rounding can push m02 just outside [-1, 1], which would make asin return
        // NaN.
        float y = (float) Math.asin(Math.max(-1f, Math.min(1f, frame.m02())));
        float z = (float) Math.atan2(-frame.m01(), frame.m00());
        part.m_171327_(x, y, z);
    }

    /** Fist contact point at the impact tick, in model units. */
    public static Vector3f impactOrigin(boolean slim) {
        // The contact point is 1 pixel (0.5 for slim arms) across and 9 pixels down the arm in its
        // own space.
        Matrix4f arm = frame(IMPACT_TICKS, slim)[3];
        Vector3f p = arm.transformPosition(new Vector3f((slim ? -0.5f : -1f) / 16f, -9f / 16f, 0f));
        // Push the origin slightly out along the punch direction.
        return p.add(impactNormal(slim).mul(0.06875f));
    }

    public static Vector3f impactNormal(boolean slim) {
        // Uses the arm's local -y axis, which runs down the arm.
        return frame(IMPACT_TICKS, slim)[3].transformDirection(new Vector3f(0, -1, 0)).normalize();
    }

    /** Converts the impact origin to Minecraft's bottom-left units and applies the render matrix. */
    public static Vector3f impactOriginFromRenderPose(Matrix4f modelToWorld, boolean slim) {
        Vector3f p = impactOrigin(slim);
        // Mirrors y around 1.5 and negates z, the same flip that orient applies.
        return modelToWorld.transformPosition(new Vector3f(p.x, 1.5f - p.y, -p.z));
    }

    public static Vector3f impactNormalFromRenderPose(Matrix4f modelToWorld, boolean slim) {
        Vector3f n = impactNormal(slim);
        // Directions have no origin, so only the signs flip.
        return modelToWorld.transformDirection(new Vector3f(n.x, -n.y, -n.z)).normalize();
    }

    public static void clear() {
        // Copies the keys first because reset removes entries while the loop runs.
        for (HumanoidModel<?> model : new ArrayList<>(SAVED.keySet())) reset(model);
        rig = null;
    }
}
