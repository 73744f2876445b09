/*
 * Emits the grabdash rig's leg meshes directly as vertices, each moved by its bone's frame, for
 * the skin or pants layer of a classic or slim player. Callers pair it with Visibility, which
 * clears a flag on four model parts and restores the saved values on close, as the afterimage
 * renderer does around its model draw.
 */
package com.teldavo.cultivation.client.animation.grabdash;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Emits the bent grabdash leg meshes in place of the model's hidden rigid legs.
 */
public final class GrabdashBentLegs {
    private GrabdashBentLegs() {
    }

    public static void emit(
        PoseStack modelPose,
        VertexConsumer out,
        Matrix4f[] frames,
        boolean slim,
        boolean pantsPass,
        boolean rightPants,
        boolean leftPants,
        int light,
        int overlay
    ) {
        // This is the untinted form: white at full alpha.
        emitTinted(
            modelPose, out, frames, slim, pantsPass, rightPants, leftPants,
            light, overlay, 1.0F, 1.0F, 1.0F, 1.0F
        );
    }

    public static void emitTinted(
        PoseStack modelPose,
        VertexConsumer out,
        Matrix4f[] frames,
        boolean slim,
        boolean pantsPass,
        boolean rightPants,
        boolean leftPants,
        int light,
        int overlay,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        String fit = slim ? "_slim" : "_classic";
        String layer = pantsPass ? "_pants" : "_skin";
        for (MoyuanPose.Mesh mesh : GrabdashPlayerPose.rig().meshes()) {
            // Only meshes whose name ends with the fit and layer suffixes are kept; for example,
            // slim pants matches "_slim_pants".
            if (!mesh.name().endsWith(fit + layer)) {
                continue;
            }
            // In the pants pass, a side whose flag is false is skipped; the skin pass ignores both
            // flags.
            if (pantsPass && ((mesh.name().startsWith("right") && !rightPants)
                || (mesh.name().startsWith("left") && !leftPants))) {
                continue;
            }
            Matrix4f frame = frames[mesh.bone()];
            for (MoyuanPose.Vertex v : mesh.vertices()) {
                // Vertices are in pixels, so dividing by 16 puts them in the frame's block units;
                // mesh.bone() must index into frames.
                Vector3f p = frame.transformPosition(new Vector3f(v.x() / 16f, v.y() / 16f, v.z() / 16f));
                // Shifts right meshes by +0.1 pixel and all others by −0.1 pixel, the same offset
                // applyFrames adds to the rigid legs' x.
                p.x += (mesh.name().startsWith("right") ? 0.100F : -0.100F) / 16F;
                Vector3f n = frame.transformDirection(new Vector3f(v.nx(), v.ny(), v.nz())).normalize();
                // Converts to model space: y is flipped about 1.5 blocks, which is 24 pixels and
                // matches orient, and z is negated. The normal's y and z are negated to match.
                out.m_252986_(modelPose.m_85850_().m_252922_(), p.x, 1.5f - p.y, -p.z)
                    .m_85950_(red, green, blue, alpha)
                    .m_7421_(v.u(), v.v())
                    .m_86008_(overlay)
                    .m_85969_(light)
                    .m_252939_(modelPose.m_85850_().m_252943_(), n.x, -n.y, -n.z)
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

        private Visibility(PlayerModel<?> model) {
            this.parts = new ModelPart[]{model.f_102813_, model.f_102814_, model.f_103377_, model.f_103376_};
            this.previous = new boolean[parts.length];
            for (int i = 0; i < parts.length; i++) {
                previous[i] = parts[i].f_104207_;
                parts[i].f_104207_ = false;
            }
        }

        @Override
        public void close() {
            for (int i = 0; i < parts.length; i++) {
                parts[i].f_104207_ = previous[i];
            }
        }
    }
}
