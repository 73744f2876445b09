/*
 * Poses a humanoid model whose entity rides a siege seat so it follows the machine's operator
 * animation. apply samples the operator rig at the current partial tick, maps each named bone's
 * transform, taken relative to the first bone, onto a model part's position and rotation, and
 * first saves the parts' old poses in a weak map keyed by model. reset puts those saved poses back
 * and removes the entry. Because the model is changed in place, reset is what keeps the operator
 * pose from staying on the model after apply has run.
 */
package com.teldavo.cultivation.client.siege;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.siege.SiegeAnimation;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.siege.SiegeKind;
import com.teldavo.cultivation.siege.SiegeSeatEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SiegeOperatorPose {
    /**
     * Weak keys let a model that is no longer referenced drop out of the map together with its
     * saved poses.
     */
    private static final Map<HumanoidModel<?>, PartPose[]> SAVED = new WeakHashMap<>();

    /**
     * This order is the index shared by the saved pose arrays and the bone-name table in apply, so
     * changing it means changing both.
     */
    private static ModelPart[] parts(HumanoidModel<?> m) {
        return new ModelPart[]{m.f_102810_, m.f_102808_, m.f_102809_, m.f_102811_, m.f_102812_, m.f_102813_, m.f_102814_};
    }

    public static void reset(HumanoidModel<?> model) {
        // If apply saved nothing for this model, the method returns without touching any part.
        PartPose[] old = SAVED.remove(model); if (old == null) return;
        ModelPart[] parts = parts(model); for (int i = 0; i < parts.length; i++) parts[i].m_171322_(old[i]);
    }

    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        // Only entities seated on a seat that has a machine are posed, and machines whose kind is
        // marked spirit are skipped.
        if (!(entity.m_20202_() instanceof SiegeSeatEntity seat) || seat.machine() == null) return;
        SiegeBlockEntity blockEntity = seat.machine(); if (blockEntity.kind().spirit) return;
        var rig = SiegeAnimation.rig(blockEntity.kind().id + "_operator"); var frame = SiegeAnimation.frame(blockEntity, Minecraft.m_91087_().m_91296_());
        // Inverting the first bone's matrix expresses every bone relative to the rig root, so the
        // machine's own placement does not leak into the part offsets.
        var pose = MoyuanPose.sample(rig, frame.clip(), frame.ticks()); var root = new Matrix4f(pose[0]).invert();
        ModelPart[] parts = parts(model); PartPose[] old = new PartPose[parts.length]; for (int i = 0; i < parts.length; i++) old[i] = parts[i].m_171308_(); SAVED.put(model, old);
        // Bone names per model part; the rig is mirrored on x, so its left limbs drive the model's right parts.
        String[] names = {"body", "head", "head", "left_arm", "right_arm", "left_leg", "right_leg"};
        // Each part takes the first bone with its name; a part with no matching bone keeps the
        // pose it already had.
        for (int i = 0; i < parts.length; i++) for (int j = 0; j < rig.bones().size(); j++) {
            if (!rig.bones().get(j).name().equals(names[i])) continue; Matrix4f m = new Matrix4f(root).mul(pose[j]);
            if (i == 0) m.translate(0, 0.75F, 0);
            // Rig units become model pixels (times 16), with x and y flipped and y measured down
            // from 24. For example, a bone at y 0.75 lands at 24 - 12 = 12.
            Vector3f p = m.getTranslation(new Vector3f()); parts[i].m_104227_(-p.x * 16, 24 - p.y * 16, p.z * 16);
            // Negating x and y expresses the rotation in that same frame, the rig frame turned
            // half a turn about z as in the position mapping.
            Quaternionf q = m.getNormalizedRotation(new Quaternionf()); q.set(-q.x, -q.y, q.z, q.w);
            Vector3f r = q.getEulerAnglesZYX(new Vector3f()); parts[i].m_171327_(r.x, r.y, r.z); break;
        }
        if (blockEntity.kind() != SiegeKind.TREBUCHET) {
            // Machines other than the trebuchet raise both arms by 65 percent of the machine pitch
            // plus 8 degrees; pitch 12 gives 20 degrees, about 0.349 radians, so about 0.227
            // radians are added.
            float seated = (float)Math.toRadians(blockEntity.pitch + 8); model.f_102812_.f_104203_ += seated * 0.65F; model.f_102811_.f_104203_ += seated * 0.65F;
        }
        // For a player model, the five extra parts copy the body, arm and leg poses just set, so
        // they move with those parts.
        model.f_102608_ = 0; model.f_102817_ = false; if (model instanceof PlayerModel<?> player) {
            player.f_103378_.m_104315_(model.f_102810_); player.f_103374_.m_104315_(model.f_102812_); player.f_103375_.m_104315_(model.f_102811_);
            player.f_103376_.m_104315_(model.f_102814_); player.f_103377_.m_104315_(model.f_102813_);
        }
    }
}
