/*
 * Drives the player model through a keyframed shockwave punch. A rig is lazily loaded and sampled
 * into per-bone matrices, which are converted to part positions and Euler angles. apply saves the
 * model's current part poses, attack time and crouch flag before overwriting them, and reset
 * restores them. Every apply begins with a reset, so the saved state is always the pre-animation
 * pose. The impact helpers map a fixed model-space point and direction into world space for the
 * effects.
 */
package com.teldavo.cultivation.client.animation.shockwave;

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

public final class ShockwavePlayerPose {
    /**
     * Both values are in ticks: the whole animation lasts 60 ticks, and the impact lands at 10.6.
     */
    public static final float DURATION_TICKS = 60f, IMPACT_TICKS = 10.6f;
    private static MoyuanPose.Rig rig;
    private record Saved(ModelPart[] parts, PartPose[] poses, float attackTime, boolean crouching) {}
    /**
     * Weak keys let the saved state of a discarded model be collected without an explicit reset.
     */
    private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();
    private ShockwavePlayerPose() {}
    public static MoyuanPose.Rig rig() { if (rig == null) rig = MoyuanPose.loadResource("/assets/teldavo_cultivation/player_animations/shockwave.json"); return rig; }
    public static Matrix4f[] frame(float ageTicks, boolean slim) {
        if (!Float.isFinite(ageTicks)) throw new IllegalArgumentException("Non-finite punch age");
        return MoyuanPose.sample(rig(), "shockwave", Math.max(0f, ageTicks), (name, position, rotation) -> {
            // Slim arms are lowered by 1/32 block in every sampled frame.
            if (slim && (name.equals("right_arm") || name.equals("left_arm"))) position.y -= 1f / 32f;
        });
    }
    public static void reset(HumanoidModel<?> model) {
        Saved saved = SAVED.remove(model);
        if (saved == null) return;
        for (int i=0;i<saved.parts.length;i++) saved.parts[i].m_171322_(saved.poses[i]);
        model.f_102608_ = saved.attackTime;
        model.f_102817_ = saved.crouching;
    }
    public static void apply(HumanoidModel<?> model, float ageTicks, boolean slim) {
        // Outside 0 to 60 ticks, the model is left in its restored pose.
        reset(model); if (!Float.isFinite(ageTicks) || ageTicks < 0 || ageTicks >= DURATION_TICKS) return;
        // Parts shared by every humanoid model. Player models add five more, which are copied from
        // their matching parts at the end.
        List<ModelPart> all = new ArrayList<>(List.of(model.f_102810_, model.f_102808_, model.f_102809_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_));
        if (model instanceof PlayerModel<?> player) all.addAll(List.of(player.f_103378_, player.f_103375_, player.f_103374_, player.f_103377_, player.f_103376_));
        ModelPart[] parts = all.toArray(ModelPart[]::new); PartPose[] previous = new PartPose[parts.length];
        for (int i=0;i<parts.length;i++) previous[i] = parts[i].m_171308_();
        SAVED.put(model, new Saved(parts, previous, model.f_102608_, model.f_102817_));
        Matrix4f[] f = frame(ageTicks, slim);
        // Frame indices 1 through 6 feed the body, head, right arm, left arm, right leg and left
        // leg. The body matrix is raised 0.75 first.
        orient(model.f_102810_, new Matrix4f(f[1]).translate(0,.75f,0)); orient(model.f_102808_, f[2]);
        orient(model.f_102811_, f[3]); orient(model.f_102812_, f[4]); orient(model.f_102813_, f[5]); orient(model.f_102814_, f[6]);
        // The two leg parts are offset 0.1 in opposite directions, and the third listed part
        // copies the head.
        model.f_102813_.f_104200_ += .1f; model.f_102814_.f_104200_ -= .1f; model.f_102809_.m_104315_(model.f_102808_);
        model.f_102608_ = 0f; model.f_102817_ = false;
        if (model instanceof PlayerModel<?> p) { p.f_103378_.m_104315_(model.f_102810_); p.f_103375_.m_104315_(model.f_102811_); p.f_103374_.m_104315_(model.f_102812_); p.f_103377_.m_104315_(model.f_102813_); p.f_103376_.m_104315_(model.f_102814_); }
    }
    private static void orient(ModelPart part, Matrix4f frame) {
        // Converts block-space translation to model pixels, with y measured down from 24 and z
        // negated. The rotation is read as x-y-z Euler angles, and asin's input is clamped so
        // rounding past ±1 cannot yield NaN.
        Vector3f p = frame.getTranslation(new Vector3f()); part.m_104227_(16*p.x, 24-16*p.y, -16*p.z);
        float x = (float) Math.atan2(frame.m12(), frame.m22()) ;
        float y = (float) Math.asin(Math.max(-1, Math.min(1, frame.m02())));
        float z = (float) Math.atan2(-frame.m01(), frame.m00());
        part.m_171327_(x,y,z);
    }
    /**
     * The origin and normal are constants, so the slim flag does not change them.
     */
    public static Vector3f impactOrigin(boolean slim) { return new Vector3f(0f,1.42f,0f); }
    public static Vector3f impactNormal(boolean slim) { return new Vector3f(0f,0f,1f); }
    public static Vector3f impactOriginFromRenderPose(Matrix4f modelToWorld, boolean slim) {
        Vector3f p = impactOrigin(slim);
        // The model-space point is mirrored to render space (y about 1.5, z negated) before the
        // transform is applied.
        return modelToWorld.transformPosition(new Vector3f(p.x, 1.5f - p.y, -p.z));
    }
    public static Vector3f impactNormalFromRenderPose(Matrix4f modelToWorld, boolean slim) {
        Vector3f n = impactNormal(slim);
        return modelToWorld.transformDirection(new Vector3f(n.x, -n.y, -n.z)).normalize();
    }
    /**
     * Restores every model that still has saved state, iterating over a copy because reset removes
     * map entries, then drops the cached rig.
     */
    public static void clear() { for (HumanoidModel<?> model : new ArrayList<>(SAVED.keySet())) reset(model); rig = null; }
}
