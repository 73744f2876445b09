/*
 * Draws the legs as skinned meshes from the kick rig in place of the model's rigid leg boxes. emit
 * and emitTinted pick the meshes that match the skin width and layer. They place each vertex by
 * its bone's matrix from a frame array, such as KickPlayerPose.frame returns, and write it to the
 * consumer. hideRigidLegs hides the four model parts the meshes replace; the caller keeps the
 * returned handle open while drawing and closes it afterwards so their earlier visibility comes
 * back.
 */
package com.teldavo.cultivation.client.animation.kick;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class KickBentLegs {
    private KickBentLegs() {
    }

    public static void emit(PoseStack modelPose, VertexConsumer output, Matrix4f[] frames, boolean slim, boolean pants, boolean rightPants, boolean leftPants, int light, int overlay) {
        // Opaque white leaves the texture's own colors unchanged.
        emitTinted(modelPose, output, frames, slim, pants, rightPants, leftPants, light, overlay, 1F, 1F, 1F, 1F);
    }

    /** Same as emit, but every vertex carries the given color and alpha. */
    public static void emitTinted(PoseStack modelPose, VertexConsumer output, Matrix4f[] frames, boolean slim, boolean pants, boolean rightPants, boolean leftPants, int light, int overlay, float red, float green, float blue, float alpha) {
        // Meshes are matched on the end of their name; for example, a slim skin pass keeps only
        // names ending in "_slim_skin".
        String width = slim ? "_slim" : "_classic", layer = pants ? "_pants" : "_skin";
        for (MoyuanPose.Mesh mesh : KickPlayerPose.rig().meshes()) {
            // Because && binds tighter than ||, a mesh is skipped if its suffix differs, or, on
            // the pants layer only, if its side's pants flag is false. Skin meshes ignore the side
            // flags.
            if (!mesh.name().endsWith(width + layer)
                    || pants && mesh.name().startsWith("right") && !rightPants
                    || pants && mesh.name().startsWith("left") && !leftPants) continue;
            // mesh.bone() indexes the frame array, so the array needs one matrix per rig bone.
            Matrix4f bone = frames[mesh.bone()];
            for (MoyuanPose.Vertex v : mesh.vertices()) {
                // Mesh coordinates are in pixels, so dividing by 16 turns them into blocks before
                // the bone matrix places them.
                Vector3f p = bone.transformPosition(new Vector3f(v.x() / 16F, v.y() / 16F, v.z() / 16F));
                // Moves each leg 0.1 pixel outward, right to +x and left to -x.
                p.x += (mesh.name().startsWith("right") ? 0.10F : -0.10F) / 16F;
                // The normal is renormalized after the bone transform so that any scale in the
                // matrix does not change its length.
                Vector3f n = bone.transformDirection(new Vector3f(v.nx(), v.ny(), v.nz())).normalize();
                // 1.5 - y and -z turn rig space into model space, the same flip that orient in
                // KickPlayerPose applies to rigid parts. The normal's y and z are negated to
                // match.
                output.m_252986_(modelPose.m_85850_().m_252922_(), p.x, 1.5F - p.y, -p.z)
                        .m_85950_(red, green, blue, alpha).m_7421_(v.u(), v.v()).m_86008_(overlay).m_85969_(light)
                        .m_252939_(modelPose.m_85850_().m_252943_(), n.x, -n.y, -n.z).m_5752_();
            }
        }
    }

    /**
     * Hides the vanilla leg and pants parts; closing the returned handle restores their previous visibility.
     */
    public static Visibility hideRigidLegs(PlayerModel<?> model) {
        return new Visibility(model);
    }

    /**
     * close writes back each part's saved flag instead of forcing it visible, so a part that was
     * already hidden stays hidden.
     */
    public static final class Visibility implements AutoCloseable {
        private final ModelPart[] parts;
        private final boolean[] previous;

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
