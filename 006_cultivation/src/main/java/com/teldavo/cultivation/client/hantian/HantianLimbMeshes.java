/*
 * Takes over a humanoid model's render while HantianPose holds a nine-frame binding for it, hiding
 * either both arms (for GUARD) or both legs and drawing posed replacements. Player models get skin
 * and outer-layer meshes from the action's HantianSockets rig, filtered by slim or classic fit;
 * other models hand each previously visible limb to HantianArmorMeshes. render returns true only
 * when it drew this way; false means nothing was drawn here.
 */
package com.teldavo.cultivation.client.hantian;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.hantian.HantianAction;
import com.teldavo.cultivation.hantian.HantianSockets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Replaces vanilla's arm or leg parts with posed limb meshes. */
public final class HantianLimbMeshes
{
    private HantianLimbMeshes() {}
    /**
     * Set while the model renders itself, so a nested call returns false instead of taking over
     * again.
     */
    private static boolean drawing;

    public static boolean render(HumanoidModel<?> model, PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float alpha)
    {
        HantianPose.Binding binding = HantianPose.binding(model);
        // A missing binding, a frame count other than nine or a set f_102610_ leaves the model to
        // render as usual.
        if (drawing || binding == null || binding.frames().length != 9 || model.f_102610_) return false;
        boolean arms = binding.action() == HantianAction.GUARD;
        // Hide the vanilla limbs and their outer layers while the model renders.
        List<ModelPart> parts = new ArrayList<>(arms ? List.of(model.f_102811_, model.f_102812_) : List.of(model.f_102813_, model.f_102814_));
        if (model instanceof PlayerModel<?> player) parts.addAll(arms ? List.of(player.f_103375_, player.f_103374_) : List.of(player.f_103377_, player.f_103376_));
        boolean[] previous = new boolean[parts.size()];
        // Remembers each part's visibility, so only parts that were shown get replacements.
        for (int i = 0; i < parts.size(); i++) { previous[i] = parts.get(i).f_104207_; parts.get(i).f_104207_ = false; }
        drawing = true;
        try
        {
            // Renders the rest of the model with the chosen limbs hidden.
            model.m_7695_(pose, out, light, overlay, r, g, b, alpha);
            if (model instanceof PlayerModel)
            {
                skin(binding, pose, out, previous, light, overlay, r, g, b, alpha, arms);
            }
            else
            {
                // Only the two main limbs are passed on; i == 0 marks the first of the pair.
                for (int i = 0; i < 2; i++) if (previous[i]) HantianArmorMeshes.emit(parts.get(i), binding, arms, i == 0, pose, out, light, overlay, r, g, b, alpha);
            }
        }
        finally
        {
            // Runs even if rendering throws, so visibility is restored and the flag cleared.
            for (int i = 0; i < parts.size(); i++) parts.get(i).f_104207_ = previous[i];
            drawing = false;
        }
        return true;
    }

    private static void skin(HantianPose.Binding binding, PoseStack pose, VertexConsumer out, boolean[] visible, int light, int overlay, float r, float g, float b, float alpha, boolean arms)
    {
        String fit = binding.slim() ? "_slim" : "_classic";
        for (MoyuanPose.Mesh mesh : HantianSockets.rig(binding.action()).meshes())
        {
            boolean right = mesh.name().startsWith("right"), outer = mesh.name().endsWith(arms ? "_sleeve" : "_pants");
            // A mesh must match the player's fit and be either skin or the outer layer type, and
            // its part must have been visible before; a right outer-layer mesh checks visible[2].
            if (!(mesh.name().endsWith(fit + "_skin") || mesh.name().endsWith(fit + (arms ? "_sleeve" : "_pants")))
                || !visible[(right ? 0 : 1) + (outer ? 2 : 0)]) continue;
            // The mesh's bone selects one of the nine bound frames.
            Matrix4f frame = binding.frames()[mesh.bone()];
            for (MoyuanPose.Vertex v : mesh.vertices())
            {
                // Rig vertices are in pixels and are scaled to blocks before the bone transform.
                Vector3f p = frame.transformPosition(new Vector3f(v.x() / 16.0F, v.y() / 16.0F, v.z() / 16.0F));
                // Legs are nudged outward by a tenth of a pixel; arms stay in place.
                if (!arms) p.x += (right ? 0.1F : -0.1F) / 16.0F;
                // Normals take only the frame's direction transform and are renormalized; they
                // receive the same Y and Z flip as positions below.
                Vector3f n = frame.transformDirection(new Vector3f(v.nx(), v.ny(), v.nz())).normalize();
                // Flip into model space: Y is mirrored about 1.5 blocks and Z is negated.
                out.m_252986_(pose.m_85850_().m_252922_(), p.x, 1.5F - p.y, -p.z).m_85950_(r, g, b, alpha).m_7421_(v.u(), v.v())
                    .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), n.x, -n.y, -n.z).m_5752_();
            }
        }
    }
}
