/*
 * Poses a humanoid model from the lazily loaded "groundslam" rig. apply always restores any saved
 * state first. For ages in [0, 60) ticks it then saves the current part poses, attack time and
 * crouch flag per model, samples bone matrices, and writes them onto the parts. reset puts the
 * saved values back and forgets them, and clear does this for every model and drops the rig. The
 * impact helpers map a model-space origin and normal into world space through a render matrix.
 */
package com.teldavo.cultivation.client.animation.groundslam;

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

public final class GroundslamPlayerPose {
    public static final float DURATION_TICKS = 60f;
    public static final float IMPACT_TICKS = 12f;
    private static MoyuanPose.Rig rig;
    /**
     * Weak keys let discarded models drop out. Each model has at most one entry, because apply
     * resets before it saves.
     */
    private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();

    private GroundslamPlayerPose() {
    }

    private record Saved(ModelPart[] parts, PartPose[] poses, float attackTime, boolean crouching) {
    }

    public static MoyuanPose.Rig rig() {
        if (rig == null) {
            rig = MoyuanPose.loadResource(
                "/assets/teldavo_cultivation/player_animations/groundslam.json");
        }
        return rig;
    }

    public static Matrix4f[] frame(float ageTicks, boolean slim) {
        if (!Float.isFinite(ageTicks)) throw new IllegalArgumentException("Non-finite punch age");
        // Negative ages clamp to 0. For slim models the two arm pivots drop by 1/32.
        return MoyuanPose.sample(rig(), "groundslam", Math.max(0f, ageTicks), (bone, pivot, angles) -> {
            if (slim && (bone.equals("right_arm") || bone.equals("left_arm"))) {
                pivot.y -= 0.03125f;
            }
        });
    }

    /**
     * While diving the pose advances from tick 5 and holds at 10.5; afterwards it plays on
     * from the impact tick.
     */
    public static void applyState(
            HumanoidModel<?> model, boolean diving, float phaseAgeTicks, boolean slim) {
        // While diving, a phase age of 8 gives 13, which is capped to 10.5. After landing, a phase
        // age of 3 gives tick 15.
        if (diving) apply(model, Math.min(10.5f, 5f + Math.max(0f, phaseAgeTicks)), slim);
        else apply(model, IMPACT_TICKS + Math.max(0f, phaseAgeTicks), slim);
    }

    public static void reset(HumanoidModel<?> model) {
        Saved saved = SAVED.remove(model);
        if (saved == null) return;
        // Restores the poses captured by apply, in the same part order.
        for (int i = 0; i < saved.parts.length; i++) saved.parts[i].m_171322_(saved.poses[i]);
        model.f_102608_ = saved.attackTime;
        model.f_102817_ = saved.crouching;
    }

    public static void apply(HumanoidModel<?> model, float ageTicks, boolean slim) {
        reset(model);
        // The reset comes before the range check, so an out-of-range age leaves the model as it
        // was before posing.
        if (!Float.isFinite(ageTicks) || ageTicks < 0f || ageTicks >= DURATION_TICKS) return;
        // Seven humanoid parts, plus five more when the model is a PlayerModel. The same order is
        // used for saving and restoring.
        List<ModelPart> all = new ArrayList<>(List.of(
            model.f_102810_, model.f_102808_, model.f_102809_,
            model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_));
        if (model instanceof PlayerModel<?> player) {
            all.addAll(List.of(player.f_103378_, player.f_103375_, player.f_103374_,
                player.f_103377_, player.f_103376_));
        }
        ModelPart[] parts = all.toArray(ModelPart[]::new);
        PartPose[] previous = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) previous[i] = parts[i].m_171308_();
        SAVED.put(model, new Saved(parts, previous, model.f_102608_, model.f_102817_));

        Matrix4f[] f = frame(ageTicks, slim);
        // The body matrix is raised by 0.75 before it is converted.
        orient(model.f_102810_, new Matrix4f(f[1]).translate(0, 0.75f, 0));
        orient(model.f_102808_, f[2]);
        orient(model.f_102811_, f[3]);
        orient(model.f_102812_, f[4]);
        orient(model.f_102813_, f[5]);
        orient(model.f_102814_, f[6]);
        model.f_102813_.f_104200_ += 0.1f;
        model.f_102814_.f_104200_ -= 0.1f;
        model.f_102809_.m_104315_(model.f_102808_);
        // Attack time and crouching are forced off while posed; reset restores the saved values.
        model.f_102608_ = 0f;
        model.f_102817_ = false;
        if (model instanceof PlayerModel<?> player) {
            // Each of the five extra PlayerModel parts takes its pose from its matching base part.
            player.f_103378_.m_104315_(model.f_102810_);
            player.f_103375_.m_104315_(model.f_102811_);
            player.f_103374_.m_104315_(model.f_102812_);
            player.f_103377_.m_104315_(model.f_102813_);
            player.f_103376_.m_104315_(model.f_102814_);
        }
    }

    private static void orient(ModelPart part, Matrix4f frame) {
        Vector3f p = frame.getTranslation(new Vector3f());
        // Block units become pixels, with y flipped around 24 and z negated, so p = (0, 1.5, 0)
        // gives (0, 0, 0).
        part.m_104227_(16f * p.x, 24f - 16f * p.y, -16f * p.z);
        // Euler angles are taken from the matrix elements. The asin input is clamped to [-1, 1] to
        // absorb rounding.
        part.m_171327_((float) Math.atan2(frame.m12(), frame.m22()),
            (float) Math.asin(Math.max(-1f, Math.min(1f, frame.m02()))),
            (float) Math.atan2(-frame.m01(), frame.m00()));
    }

    /** Model-space impact origin and direction. */
    public static Vector3f impactOrigin(boolean slim) {
        return new Vector3f();
    }

    public static Vector3f impactNormal(boolean slim) {
        return new Vector3f(0f, 1f, 0f);
    }

    public static Vector3f impactOriginFromRenderPose(Matrix4f modelToWorld, boolean slim) {
        Vector3f p = impactOrigin(slim);
        // Undoes the orient flip, with y becoming 1.5 - y and z negated, before applying
        // modelToWorld. The zero origin becomes (0, 1.5, 0).
        return modelToWorld.transformPosition(new Vector3f(p.x, 1.5f - p.y, -p.z));
    }

    public static Vector3f impactNormalFromRenderPose(Matrix4f modelToWorld, boolean slim) {
        Vector3f n = impactNormal(slim);
        // y and z are negated to match the flip above, and normalize removes any scale from the
        // matrix.
        return modelToWorld.transformDirection(new Vector3f(n.x, -n.y, -n.z)).normalize();
    }

    public static void clear() {
        // Iterates over a copy, because reset removes entries from SAVED.
        for (HumanoidModel<?> model : new ArrayList<>(SAVED.keySet())) reset(model);
        rig = null;
    }
}
