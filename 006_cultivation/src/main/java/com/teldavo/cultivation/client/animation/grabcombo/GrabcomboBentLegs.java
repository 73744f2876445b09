/*
 * Draws the rig's own leg meshes in place of the player model's rigid legs. Each vertex is moved
 * by its bone's sampled frame and written straight to the vertex consumer with a tint; emit is the
 * white, opaque form. Visibility hides the four rigid leg parts while these draw, and its close
 * puts back their earlier flags, so it belongs in try-with-resources.
 */
package com.teldavo.cultivation.client.animation.grabcombo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Emits the rig's leg meshes transformed by the sampled bone frames. */
public final class GrabcomboBentLegs {

    private GrabcomboBentLegs() {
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
        int overlay) {
        emitTinted(
            modelPose,
            out,
            frames,
            slim,
            pantsPass,
            rightPants,
            leftPants,
            light,
            overlay,
            1.0F,
            1.0F,
            1.0F,
            1.0F);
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
        float alpha) {
        String fit = slim ? "_slim" : "_classic";
        String layer = pantsPass ? "_pants" : "_skin";
        // Meshes are picked by name. Only those ending in the fit and layer suffix, such as
        // "_slim_pants", are drawn. In the pants pass, a side whose flag is false is skipped by
        // its "right" or "left" prefix.
        for (MoyuanPose.Mesh mesh : GrabcomboPlayerPose.rig().meshes()) {
            if (!mesh.name().endsWith(fit + layer)) continue;
            if (pantsPass
                && (mesh.name().startsWith("right") && !rightPants
                    || mesh.name().startsWith("left") && !leftPants)) {
                continue;
            }
            // mesh.bone() indexes frames directly, so the array needs an entry for every bone the
            // leg meshes use.
            Matrix4f frame = frames[mesh.bone()];
            for (MoyuanPose.Vertex v : mesh.vertices()) {
                // Rig vertices are in pixels; dividing by 16 gives block units before the bone
                // frame moves them.
                Vector3f p = frame.transformPosition(new Vector3f(
                    v.x() / 16.0F,
                    v.y() / 16.0F,
                    v.z() / 16.0F));
                // Any mesh not named "right…" shifts the other way. The 0.10 pixel offset matches
                // the shift applyFrames gives the rigid leg parts.
                p.x += (mesh.name().startsWith("right") ? 0.10F : -0.10F) / 16.0F;
                Vector3f n = frame.transformDirection(new Vector3f(v.nx(), v.ny(), v.nz()))
                    .normalize();
                // Y is mirrored about 1.5 and Z negated, as orient does with 24 - 16y, so a point
                // at 1.5 blocks lands at 0. The normal gets the same Y and Z flips.
                out.m_252986_(
                        modelPose.m_85850_().m_252922_(),
                        p.x,
                        1.5F - p.y,
                        -p.z)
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

    /** Temporarily hides the rigid legs and their pants layers. */
    public static final class Visibility implements AutoCloseable {
        private final ModelPart[] parts;
        private final boolean[] previous;

        private Visibility(PlayerModel<?> model) {
            parts = new ModelPart[] {
                model.f_102813_,
                model.f_102814_,
                model.f_103377_,
                model.f_103376_
            };
            previous = new boolean[parts.length];
            // Each flag is saved before hiding, so close restores what was set rather than forcing
            // true.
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
