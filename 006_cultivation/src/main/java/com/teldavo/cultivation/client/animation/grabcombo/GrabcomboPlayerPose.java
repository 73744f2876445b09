/*
 * Poses a humanoid model from the grabcombo rig. rig loads the animation once and caches it until
 * clear, and frame samples a clip into per-bone matrices. applyFrames turns six of those matrices
 * into part positions and rotations. The model's earlier part poses and two model fields are kept
 * in a weak map keyed by model so reset can restore them. Callers must reset after drawing, or the
 * model stays posed.
 */
package com.teldavo.cultivation.client.animation.grabcombo;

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
 * Samples the grabcombo rig and applies its bone frames to the vanilla player model,
 * saving the previous part poses so they can be restored.
 */
public final class GrabcomboPlayerPose {
    public static final float DURATION_TICKS = 24.0F;
    private static MoyuanPose.Rig rig;

    private record Saved(
        ModelPart[] parts,
        PartPose[] poses,
        float attackTime,
        boolean crouching) {
    }

    private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();

    private GrabcomboPlayerPose() {}

    public static MoyuanPose.Rig rig() {
        if (rig == null) {
            rig = MoyuanPose.loadResource(
                "/assets/teldavo_cultivation/player_animations/grabcombo.json");
        }
        return rig;
    }

    public static Matrix4f[] frame(String clip, float ageTicks, boolean slim) {
        // A non-finite age or unknown clip name throws, while a negative age is clamped to the
        // first frame.
        if (!Float.isFinite(ageTicks)) throw new IllegalArgumentException("Non-finite grabcombo age");
        if (!rig().clips().containsKey(clip)) throw new IllegalArgumentException("Unknown grabcombo clip");
        // The slim adjustment lowers each arm pivot by 0.03125 blocks, which is half a pixel once
        // orient scales by 16.
        return MoyuanPose.sample(
            rig(),
            clip,
            Math.max(0.0F, ageTicks),
            (name, position, rotation) -> {
                // Slim skins get the arm pivots lowered slightly.
                if (slim && (name.equals("right_arm") || name.equals("left_arm"))) position.y -= 0.03125F;
            });
    }

    public static void reset(HumanoidModel<?> model) {
        // Removing the entry makes a second reset, or a reset of a never-posed model, do nothing.
        Saved saved = SAVED.remove(model);
        if (saved == null) return;
        for (int i = 0; i < saved.parts.length; i++) saved.parts[i].m_171322_(saved.poses[i]);
        model.f_102608_ = saved.attackTime;
        model.f_102817_ = saved.crouching;
    }

    public static void apply(HumanoidModel<?> model, String clip, float ageTicks, boolean slim) {
        reset(model);
        // Reset runs first, so an invalid age leaves the model in its restored pose rather than a
        // stale one.
        if (!Float.isFinite(ageTicks) || ageTicks < 0.0F) return;
        applyFrames(model, frame(clip, ageTicks, slim));
    }

    public static void applyFrames(HumanoidModel<?> model, Matrix4f[] frames) {
        // Resetting before saving keeps the stored poses from before the first application, not an
        // earlier grabcombo pose.
        reset(model);
        List<ModelPart> all = new ArrayList<>(List.of(
            model.f_102810_, model.f_102808_, model.f_102809_, model.f_102811_,
            model.f_102812_, model.f_102813_, model.f_102814_));
        if (model instanceof PlayerModel<?> player) {
            all.addAll(List.of(player.f_103378_, player.f_103375_, player.f_103374_,
                player.f_103377_, player.f_103376_));
        }
        ModelPart[] parts = all.toArray(ModelPart[]::new);
        PartPose[] previous = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) previous[i] = parts[i].m_171308_();
        SAVED.put(model, new Saved(parts, previous, model.f_102608_, model.f_102817_));

        // Frame 0 is not used here. Offsets apply in the frame's local block units before orient:
        // 0.75 along Y for the body, and ±0.0625 X (1 pixel) and -0.125 Y (2 pixels) for the arms.
        orient(model.f_102810_, new Matrix4f(frames[1]).translate(0.0F, 0.75F, 0.0F));
        orient(model.f_102808_, frames[2]);
        orient(model.f_102811_, new Matrix4f(frames[3]).translate(0.0625F, -0.125F, 0.0F));
        orient(model.f_102812_, new Matrix4f(frames[4]).translate(-0.0625F, -0.125F, 0.0F));
        orient(model.f_102813_, frames[5]);
        orient(model.f_102814_, frames[6]);
        model.f_102813_.f_104200_ += 0.10F;
        model.f_102814_.f_104200_ -= 0.10F;
        // These calls come after every orient, so the parts passed in already hold their new
        // poses.
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_102608_ = 0.0F;
        model.f_102817_ = false;
        if (model instanceof PlayerModel<?> player) {
            player.f_103378_.m_104315_(model.f_102810_);
            player.f_103375_.m_104315_(model.f_102811_);
            player.f_103374_.m_104315_(model.f_102812_);
            player.f_103377_.m_104315_(model.f_102813_);
            player.f_103376_.m_104315_(model.f_102814_);
        }
    }

    private static void orient(ModelPart part, Matrix4f frame) {
        Vector3f p = frame.getTranslation(new Vector3f());
        // Blocks become pixels, with Y mirrored about 24 and Z negated, so a translation of (0,
        // 1.5, 0) becomes (0, 0, 0).
        part.m_104227_(16.0F * p.x, 24.0F - 16.0F * p.y, -16.0F * p.z);
        // Decompose the frame's rotation into Minecraft's local X, Y, Z angles.
        float x = (float) Math.atan2(frame.m12(), frame.m22());
        // m02 is clamped because rounding can push it just past ±1, where asin returns NaN. An
        // identity frame gives three zero angles.
        float y = (float) Math.asin(Math.max(-1.0F, Math.min(1.0F, frame.m02())));
        float z = (float) Math.atan2(-frame.m01(), frame.m00());
        part.m_171327_(x, y, z);
    }

    public static void clear() {
        // Keys are copied first because reset removes entries from SAVED during the loop. Clearing
        // rig makes the next rig() call reload the resource.
        for (HumanoidModel<?> model : new ArrayList<>(SAVED.keySet())) reset(model);
        rig = null;
    }
}
