/*
 * Draws the dodge rig's leg meshes, posed by per-bone frames, in place of the model's own leg
 * parts. emitTinted picks the meshes for one body fit and one layer (skin or pants), moves each
 * vertex by its bone's frame and writes it to the consumer. emit is the same call with an
 * untinted, opaque colour. hideRigidLegs hides the model's leg parts until its handle is closed,
 * so callers open it in try-with-resources around the draw, as the after-image renderer does.
 */
package com.teldavo.cultivation.client.animation.dodge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Emits the rig's bent leg meshes in place of the rigid leg cuboids. */
public final class DodgeBentLegs {
    private DodgeBentLegs() {}

    public static void emit(PoseStack pose, VertexConsumer consumer, Matrix4f[] frames,
                            boolean slim, boolean pantsPass, boolean rightPants, boolean leftPants,
                            int light, int overlay) {
        emitTinted(pose, consumer, frames, slim, pantsPass, rightPants, leftPants, light, overlay,
                1f, 1f, 1f, 1f);
    }

    public static void emitTinted(PoseStack pose, VertexConsumer consumer, Matrix4f[] frames,
                                  boolean slim, boolean pantsPass, boolean rightPants, boolean leftPants,
                                  int light, int overlay, float red, float green, float blue,
                                  float alpha) {
        // A mesh is drawn only if its name ends with fit plus layer; on a slim pants pass the
        // suffix is "_slim_pants".
        String fit = slim ? "_slim" : "_classic";
        String layer = pantsPass ? "_pants" : "_skin";
        MoyuanPose.Rig rig = DodgePlayerPose.rig();
        for (MoyuanPose.Mesh mesh : rig.meshes()) {
            if (!mesh.name().endsWith(fit + layer)) continue;
            // Only the pants pass checks the per-side flags; a side whose flag is false is
            // skipped, and the skin pass draws both sides.
            if (pantsPass && ((mesh.name().startsWith("right") && !rightPants) || (mesh.name().startsWith("left") && !leftPants))) continue;
            // The mesh's bone number indexes frames, so frames must hold an entry for every bone a
            // matching mesh uses.
            Matrix4f frame = frames[mesh.bone()];
            for (MoyuanPose.Vertex vertex : mesh.vertices()) {
                // Rig coordinates are in pixels; dividing by 16 gives block units before the frame
                // is applied.
                Vector3f p = frame.transformPosition(new Vector3f(vertex.x() / 16f, vertex.y() / 16f, vertex.z() / 16f));
                // Separate left/right limbs slightly on the horizontal axis only.
                float side = mesh.name().startsWith("right") ? 0.1f : -0.1f;
                // The offset is a tenth of a pixel: right meshes move +0.00625 block on x, all
                // others move -0.00625.
                p.x += side / 16f;
                // transformDirection ignores the frame's translation, and normalize restores unit
                // length after any scaling.
                Vector3f n = frame.transformDirection(new Vector3f(vertex.nx(), vertex.ny(), vertex.nz())).normalize();
                // Y is flipped about 1.5 and Z negated to move from rig space into model space, so
                // rig y 1.5 maps to 0 and y 0 to 1.5; the normal's y and z are negated to match.
                consumer.m_252986_(pose.m_85850_().m_252922_(), p.x, 1.5f - p.y, -p.z)
                        .m_85950_(red, green, blue, alpha)
                        .m_7421_(vertex.u(), vertex.v())
                        .m_86008_(overlay).m_85969_(light)
                        .m_252939_(pose.m_85850_().m_252943_(), n.x, -n.y, -n.z)
                        .m_5752_();
            }
        }
    }

    /**
     * Temporarily hides the model's rigid leg and pants parts. The model object is shared, so the
     * previous visibility is restored when the returned handle is closed.
     */
    public static Visibility hideRigidLegs(PlayerModel<?> model) { return new Visibility(model); }

    public static final class Visibility implements AutoCloseable {
        private final ModelPart[] parts;
        private final boolean[] previous;
        private Visibility(PlayerModel<?> model) {
            parts = new ModelPart[] {
                    model.f_102813_, model.f_102814_, model.f_103377_, model.f_103376_};
            previous = new boolean[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // The visibility is saved before it is cleared, so close restores the earlier
                // state even when a part was already hidden.
                previous[i] = parts[i].f_104207_;
                parts[i].f_104207_ = false;
            }
        }
        @Override public void close() {
            for (int i = 0; i < parts.length; i++) parts[i].f_104207_ = previous[i];
        }
    }
}
