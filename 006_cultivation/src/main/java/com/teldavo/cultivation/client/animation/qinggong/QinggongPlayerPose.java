/*
 * Applies qinggong rig frames to the vanilla humanoid model. The rig is loaded once and cached,
 * and frame samples a clip into one matrix per bone. applyFrames records the current part poses,
 * attack time and crouching per model in SAVED, then overwrites the parts with those matrices.
 * reset restores and removes the record, and both apply and applyFrames begin with it. clear
 * resets every recorded model and drops the rig, so the next call reloads it.
 */
package com.teldavo.cultivation.client.animation.qinggong;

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

public final class QinggongPlayerPose {
    public static final float ENTER_TICKS = 6.4F;
    private static MoyuanPose.Rig rig;

    private record Saved(ModelPart[] parts, PartPose[] poses, float attackTime, boolean crouching) {
    }

    /**
     * Weak keys let a discarded model and its record be collected.
     */
    private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();

    private QinggongPlayerPose() {
    }

    public static MoyuanPose.Rig rig() {
        if (rig == null) rig = MoyuanPose.loadResource("/assets/teldavo_cultivation/player_animations/qinggong.json");
        return rig;
    }

    public static Matrix4f[] frame(String clip, float ageTicks, boolean slim) {
        // Unknown clip names and non-finite ages throw; negative ages are clamped to 0 below.
        if (!Float.isFinite(ageTicks)) throw new IllegalArgumentException("Non-finite qinggong age");
        if (!rig().clips().containsKey(clip)) throw new IllegalArgumentException("Unknown qinggong clip");
        return MoyuanPose.sample(rig(), clip, Math.max(0F, ageTicks), (bone, offset, rotation) -> {
            // Slim arm bones are moved half a pixel down in their offset.
            if (slim && (bone.equals("right_arm") || bone.equals("left_arm"))) offset.y -= 0.5F / 16F;
        });
    }

    public static void reset(HumanoidModel<?> model) {
        Saved saved = SAVED.remove(model);
        if (saved == null) return;
        for (int i = 0; i < saved.parts.length; i++) saved.parts[i].m_171322_(saved.poses[i]);
        model.f_102608_ = saved.attackTime;
        model.f_102817_ = saved.crouching;
    }

    public static void apply(HumanoidModel<?> model, String clip, float ageTicks, boolean slim) {
        reset(model);
        // A negative or non-finite age leaves the model in the pose just restored.
        if (!Float.isFinite(ageTicks) || ageTicks < 0) return;
        applyFrames(model, frame(clip, ageTicks, slim));
    }

    public static void applyFrames(HumanoidModel<?> model, Matrix4f[] f) {
        // Resetting first makes the record hold the model's own pose, not a frame still applied
        // from before.
        reset(model);
        List<ModelPart> all = new ArrayList<>(List.of(model.f_102810_, model.f_102808_,
                model.f_102809_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_));
        if (model instanceof PlayerModel<?> player) all.addAll(List.of(player.f_103378_,
                player.f_103375_, player.f_103374_, player.f_103377_, player.f_103376_));
        ModelPart[] parts = all.toArray(ModelPart[]::new);
        PartPose[] previous = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) previous[i] = parts[i].m_171308_();
        SAVED.put(model, new Saved(parts, previous, model.f_102608_, model.f_102817_));
        // Frames 1 to 6 go to the six main parts. Translations on a copy move along the bone's own
        // axes; for example, each arm shifts 1 pixel sideways and 2 pixels down (0.0625 and -0.125
        // blocks).
        orient(model.f_102810_, new Matrix4f(f[1]).translate(0F, 0.75F, 0F));
        orient(model.f_102808_, f[2]);
        orient(model.f_102811_, new Matrix4f(f[3]).translate(0.0625F, -0.125F, 0F));
        orient(model.f_102812_, new Matrix4f(f[4]).translate(-0.0625F, -0.125F, 0F));
        orient(model.f_102813_, f[5]);
        orient(model.f_102814_, f[6]);
        // Pushes the legs 0.1 pixel apart, the same spread QinggongBentLegs gives its meshes.
        model.f_102813_.f_104200_ += 0.1F;
        model.f_102814_.f_104200_ -= 0.1F;
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_102608_ = 0F;
        model.f_102817_ = false;
        if (model instanceof PlayerModel<?> player) {
            // Each overlay part copies its base part's pose so the two stay aligned.
            player.f_103378_.m_104315_(model.f_102810_);
            player.f_103375_.m_104315_(model.f_102811_);
            player.f_103374_.m_104315_(model.f_102812_);
            player.f_103377_.m_104315_(model.f_102813_);
            player.f_103376_.m_104315_(model.f_102814_);
        }
    }

    private static void orient(ModelPart part, Matrix4f frame) {
        Vector3f p = frame.getTranslation(new Vector3f());
        // y counts down from 24 pixels and z is negated, so a bone 1.5 blocks up sits at 0.
        part.m_104227_(16F * p.x, 24F - 16F * p.y, -16F * p.z);
        float x = (float) Math.atan2(frame.m12(), frame.m22());
        // The clamp keeps asin defined when m02 drifts slightly outside [-1, 1]. An unrotated
        // frame gives zero for all three angles.
        float y = (float) Math.asin(Math.max(-1F, Math.min(1F, frame.m02())));
        float z = (float) Math.atan2(-frame.m01(), frame.m00());
        part.m_171327_(x, y, z);
    }

    public static void clear() {
        // Iterates over a copy of the keys because reset removes them.
        for (HumanoidModel<?> model : new ArrayList<>(SAVED.keySet())) reset(model);
        rig = null;
    }
}
