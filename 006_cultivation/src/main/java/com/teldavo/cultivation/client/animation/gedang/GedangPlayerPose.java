/*
 * Samples the guard animation rig and poses a HumanoidModel from it, saving the model's previous
 * part poses so they can be put back. frame validates the clip and age and returns one matrix per
 * bone. applyFrames records the current poses and two model fields in SAVED, then writes the
 * frames into the parts. reset restores that record and forgets it. Both posing methods reset
 * first, so SAVED holds the model's unposed state, and clear restores every saved model and drops
 * the cached rig.
 */
package com.teldavo.cultivation.client.animation.gedang;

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

public final class GedangPlayerPose {
    /**
     * 6.4 ticks is 0.32 at the ×20 scale GedangState applies, which matches its enter window.
     */
    public static final float ENTER_TICKS = 6.4F;
    private static MoyuanPose.Rig rig;
    private record Saved(ModelPart[] parts, PartPose[] poses, float attackTime, boolean crouching) {}
    private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();

    private GedangPlayerPose() {}

    public static MoyuanPose.Rig rig() {
        // The rig is loaded on first use and cached until clear sets it back to null.
        if (rig == null) {
            rig = MoyuanPose.loadResource("/assets/teldavo_cultivation/player_animations/gedang.json");
        }
        return rig;
    }

    public static Matrix4f[] frame(String clip, float age, boolean slim) {
        // Rejects NaN or infinite ages and unknown clip names with IllegalArgumentException.
        // Negative ages are clamped to 0.
        if (!Float.isFinite(age)) {
            throw new IllegalArgumentException("Non-finite guard age");
        }
        if (!rig().clips().containsKey(clip)) throw new IllegalArgumentException("Unknown guard clip");
        return MoyuanPose.sample(rig(), clip, Math.max(0f, age), (bone, position, rotation) -> {
            // Every bone whose name contains "arm" has its y reduced by 1/32 when slim.
            if (slim && bone.contains("arm")) position.y -= 0.03125f;
        });
    }

    public static void reset(HumanoidModel<?> model) {
        Saved saved = SAVED.remove(model);
        // Nothing saved means the model was never posed here or was already reset, so it is left
        // alone.
        if (saved == null) return;
        for (int i = 0; i < saved.parts().length; i++) saved.parts()[i].m_171322_(saved.poses()[i]);
        model.f_102608_ = saved.attackTime();
        model.f_102817_ = saved.crouching();
    }

    public static void apply(HumanoidModel<?> model, String clip, float age, boolean slim) {
        reset(model);
        // Invalid or negative ages leave the model in its restored pose, where frame would throw
        // on a non-finite age.
        if (!Float.isFinite(age) || age < 0) return;
        applyFrames(model, frame(clip, age, slim));
    }

    public static void applyFrames(HumanoidModel<?> model, Matrix4f[] frames) {
        // Resetting before the capture makes the saved poses the model's own rather than an
        // earlier guard pose.
        reset(model);
        List<ModelPart> candidates = new ArrayList<>(List.of(model.f_102810_, model.f_102808_,
                model.f_102809_, model.f_102811_, model.f_102812_,
                model.f_102813_, model.f_102814_));
        // A PlayerModel adds five parts, giving 12 saved parts instead of 7.
        if (model instanceof PlayerModel<?> player) {
            candidates.addAll(List.of(player.f_103378_, player.f_103375_, player.f_103374_,
                    player.f_103377_, player.f_103376_));
        }
        ModelPart[] parts = candidates.toArray(ModelPart[]::new);
        PartPose[] previous = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) previous[i] = parts[i].m_171308_();
        SAVED.put(model, new Saved(parts, previous, model.f_102608_, model.f_102817_));
        // Frames 1 to 6 drive six parts in order, and the first is shifted by 0.75 on y before
        // conversion. Frame 0 is not used here, while frames 7 and 8 serve palm in GedangBentArms.
        orient(model.f_102810_, new Matrix4f(frames[1]).translate(0, 0.75F, 0));
        orient(model.f_102808_, frames[2]); orient(model.f_102811_, frames[3]);
        orient(model.f_102812_, frames[4]); orient(model.f_102813_, frames[5]);
        orient(model.f_102814_, frames[6]);
        // After orienting, two parts are nudged by 0.1 in opposite directions, so they do not sit
        // exactly at their frame values.
        model.f_102813_.f_104200_ += 0.1F; model.f_102814_.f_104200_ -= 0.1F;
        // The remaining parts take their values from their paired parts through m_104315_. The two
        // saved model fields are set to 0 and false until reset puts them back.
        model.f_102809_.m_104315_(model.f_102808_); model.f_102608_ = 0; model.f_102817_ = false;
        if (model instanceof PlayerModel<?> player) {
            player.f_103378_.m_104315_(model.f_102810_); player.f_103375_.m_104315_(model.f_102811_);
            player.f_103374_.m_104315_(model.f_102812_); player.f_103377_.m_104315_(model.f_102813_);
            player.f_103376_.m_104315_(model.f_102814_);
        }
    }

    // Converts a rig bone frame into model-space position and Euler angles for the part.
    private static void orient(ModelPart part, Matrix4f frame) {
        Vector3f p = frame.getTranslation(new Vector3f());
        // Rig translations are in blocks with y and z opposite to the part's, so they become
        // sixteenths with y measured down from 24. For example, a bone at (0, 1.5, 0) lands at (0,
        // 0, 0).
        part.m_104227_(16 * p.x, 24 - 16 * p.y, -16 * p.z);
        Matrix4f rot = new Matrix4f(frame);
        // Normalizing each basis column strips scale, so the angle formulas below see a pure
        // rotation.
        Vector3f c0 = new Vector3f(frame.m00(), frame.m01(), frame.m02()).normalize();
        Vector3f c1 = new Vector3f(frame.m10(), frame.m11(), frame.m12()).normalize();
        Vector3f c2 = new Vector3f(frame.m20(), frame.m21(), frame.m22()).normalize();
        rot.m00(c0.x).m01(c0.y).m02(c0.z).m10(c1.x).m11(c1.y).m12(c1.z)
                .m20(c2.x).m21(c2.y).m22(c2.z);
        frame = rot;
        float x = (float) Math.atan2(frame.m12(), frame.m22());
        // The clamp keeps asin defined when rounding pushes the term slightly past ±1.
        float y = (float) Math.asin(Math.max(-1, Math.min(1, frame.m02())));
        float z = (float) Math.atan2(-frame.m01(), frame.m00());
        part.m_171327_(x, y, z);
    }

    public static void clear() {
        // Iterates a copy of the keys because reset removes entries from SAVED.
        for (HumanoidModel<?> model : new ArrayList<>(SAVED.keySet())) reset(model);
        rig = null;
    }
}
