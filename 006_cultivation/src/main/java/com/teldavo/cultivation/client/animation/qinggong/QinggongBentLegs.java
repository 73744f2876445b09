/*
 * Draws skinned leg meshes from the qinggong rig in place of the rigid legs. Each mesh is filtered
 * by skin width and layer, and each vertex is placed by its bone matrix from a frame such as
 * QinggongPoseState.frame returns, always in opaque white. hideRigidLegs hides the four replaced
 * parts until its handle is closed.
 */
package com.teldavo.cultivation.client.animation.qinggong;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class QinggongBentLegs {
    private QinggongBentLegs() {
    }

    public static void emit(PoseStack modelPose, VertexConsumer output, Matrix4f[] frames,
            boolean slim, boolean pants, boolean rightPants, boolean leftPants, int light, int overlay) {
        String width = slim ? "_slim" : "_classic", layer = pants ? "_pants" : "_skin";
        for (MoyuanPose.Mesh mesh : QinggongPlayerPose.rig().meshes()) {
            // The side test applies only on the pants layer: there, a side whose pants flag is
            // false is left out.
            if (!mesh.name().endsWith(width + layer)
                    || pants && mesh.name().startsWith("right") && !rightPants
                    || pants && mesh.name().startsWith("left") && !leftPants) continue;
            // mesh.bone() indexes the frame array, so the array must hold one matrix per rig bone.
            Matrix4f bone = frames[mesh.bone()];
            for (MoyuanPose.Vertex v : mesh.vertices()) {
                Vector3f p = bone.transformPosition(new Vector3f(v.x() / 16F, v.y() / 16F, v.z() / 16F));
                // Shifts each leg 0.1 pixel outward, right to +x and left to -x.
                p.x += (mesh.name().startsWith("right") ? 0.10F : -0.10F) / 16F;
                Vector3f n = bone.transformDirection(new Vector3f(v.nx(), v.ny(), v.nz())).normalize();
                // 1.5 - y and -z flip rig space into model space, and the normal's y and z flip
                // with it.
                output.m_252986_(modelPose.m_85850_().m_252922_(), p.x, 1.5F - p.y, -p.z)
                        .m_6122_(255, 255, 255, 255).m_7421_(v.u(), v.v()).m_86008_(overlay)
                        .m_85969_(light).m_252939_(modelPose.m_85850_().m_252943_(), n.x, -n.y, -n.z)
                        .m_5752_();
            }
        }
    }

    public static Visibility hideRigidLegs(PlayerModel<?> model) {
        return new Visibility(model);
    }

    public static final class Visibility implements AutoCloseable {
        private final ModelPart[] parts;
        private final boolean[] previous;

        /**
         * Saves each part's visibility flag before hiding it. close writes the saved flags back,
         * so a part that was already hidden stays hidden.
         */
        private Visibility(PlayerModel<?> model) {
            parts = new ModelPart[]{model.f_102813_, model.f_102814_,
                    model.f_103377_, model.f_103376_};
            previous = new boolean[parts.length];
            for (int i = 0; i < parts.length; i++) {
                previous[i] = parts[i].f_104207_;
                parts[i].f_104207_ = false;
            }
        }

        @Override
        public void close() {
            for (int i = 0; i < parts.length; i++) parts[i].f_104207_ = previous[i];
        }
    }
}
