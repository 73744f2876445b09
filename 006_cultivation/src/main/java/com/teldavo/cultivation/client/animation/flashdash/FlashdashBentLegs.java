/*
 * Draws the rig's bent leg meshes vertex by vertex, so legs can bend in ways the player model's
 * rigid leg parts cannot. Meshes are chosen by name for the skin fit and layer, and the pants
 * layer can be dropped per side. Each vertex is moved by its bone's frame into the model's
 * coordinate space. Visibility hides the model's own leg parts while these meshes are drawn and
 * restores them afterwards.
 */
package com.teldavo.cultivation.client.animation.flashdash;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws the bent leg meshes of the flashdash rig. */
public final class FlashdashBentLegs {
    private FlashdashBentLegs() {}

    /**
     * This untinted variant passes a white colour and full alpha.
     */
    public static void emit(PoseStack modelPose, VertexConsumer out, Matrix4f[] frames, boolean slim,
                            boolean pantsPass, boolean rightPants, boolean leftPants, int light, int overlay) {
        emitTinted(modelPose, out, frames, slim, pantsPass, rightPants, leftPants, light, overlay, 1f, 1f, 1f, 1f);
    }

    public static void emitTinted(PoseStack modelPose, VertexConsumer out, Matrix4f[] frames, boolean slim,
                                  boolean pantsPass, boolean rightPants, boolean leftPants, int light, int overlay,
                                  float red, float green, float blue, float alpha) {
        // Meshes are selected by name suffix; slim with pantsPass matches only names ending in
        // _slim_pants.
        String fit = slim ? "_slim" : "_classic", layer = pantsPass ? "_pants" : "_skin";
        for (MoyuanPose.Mesh mesh : FlashdashPlayerPose.rig().meshes()) {
            if (!mesh.name().endsWith(fit + layer)) continue;
            // In the pants pass a side whose flag is false is skipped; the skin pass ignores both
            // flags.
            if (pantsPass && ((mesh.name().startsWith("right") && !rightPants)
                    || (mesh.name().startsWith("left") && !leftPants))) continue;
            // frames must hold an entry for every bone index used by the rig's meshes.
            Matrix4f frame = frames[mesh.bone()];
            for (MoyuanPose.Vertex v : mesh.vertices()) {
                // Vertex data is in pixels, and dividing by 16 gives the block units that the
                // frames use.
                Vector3f p = frame.transformPosition(new Vector3f(v.x()/16f, v.y()/16f, v.z()/16f));
                // Shift each leg sideways by 0.1 pixel, right outwards to +X and left to -X.
                p.x += (mesh.name().startsWith("right") ? 0.1f : -0.1f) / 16f;
                Vector3f n = frame.transformDirection(new Vector3f(v.nx(), v.ny(), v.nz())).normalize();
                // The position is flipped around y 1.5 and z is negated to reach model space. The
                // normal gets the same y and z sign flips so lighting stays consistent.
                out.m_252986_(modelPose.m_85850_().m_252922_(), p.x, 1.5f - p.y, -p.z)
                        .m_85950_(red, green, blue, alpha).m_7421_(v.u(), v.v()).m_86008_(overlay)
                        .m_85969_(light).m_252939_(modelPose.m_85850_().m_252943_(), n.x, -n.y, -n.z).m_5752_();
            }
        }
    }

    /**
     * Meant for try-with-resources: the four flags are cleared now and restored on close.
     */
    public static Visibility hideRigidLegs(PlayerModel<?> model) { return new Visibility(model); }

    public static final class Visibility implements AutoCloseable {
        private final ModelPart[] parts;
        private final boolean[] previous;
        private Visibility(PlayerModel<?> model) {
            parts = new ModelPart[]{model.f_102813_, model.f_102814_, model.f_103377_, model.f_103376_};
            previous = new boolean[parts.length];
            for (int i=0;i<parts.length;i++) { previous[i]=parts[i].f_104207_; parts[i].f_104207_=false; }
        }
        @Override public void close() { for (int i=0;i<parts.length;i++) parts[i].f_104207_=previous[i]; }
    }
}
