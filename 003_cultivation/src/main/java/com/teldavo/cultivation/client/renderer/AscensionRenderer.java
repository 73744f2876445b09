/*
 * Draws one frame of the ascension effect by feeding AscensionMesh output into two render types.
 * The membrane mesh is textured with WHITE, and camera-facing mote quads with QI. The shorter
 * overloads default failed and firstPerson to false. Thresholds are recomputed from age with the
 * same 120 or 60 period, which selects interiorRelease for a first-person successful release and
 * failureParticles once a failure collapses. Every vertex gets the same fixed light, overlay and
 * up-facing normal.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public final class AscensionRenderer {
    private static final ResourceLocation QI =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/particle/qi.png");
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spell_solid_white.png");

    private AscensionRenderer() {}

    public static void draw(PoseStack pose, Camera camera, double age, int realm, boolean major,
                            long seed, int particleBudget, boolean inside) {
        draw(pose, camera, age, realm, major, seed, particleBudget, inside, false);
    }

    public static void draw(PoseStack pose, Camera camera, double age, int realm, boolean major,
                            long seed, int particleBudget, boolean inside, boolean failed) {
        draw(pose, camera, age, realm, major, seed, particleBudget, inside, failed, false);
    }

    public static void draw(PoseStack pose, Camera camera, double age, int realm, boolean major,
                            long seed, int particleBudget, boolean inside, boolean failed,
                            boolean firstPerson) {
        // Collapse begins at 80% of the period, age 96 of 120 for a major event, where
        // AscensionMesh switches to collapse and ash.
        boolean collapsed = failed && age >= (major ? 120 : 60) * 0.80;
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        RenderType membrane = RenderType.m_234338_(WHITE);
        VertexConsumer mesh = buffers.m_6299_(membrane);
        PoseStack.Pose matrix = pose.m_85850_();
        boolean interior = firstPerson && !failed && age >= (major ? 120 : 60) * 0.80;
        // 15728880 is the full-bright packed light value.
        AscensionMesh.Sink surface = (x, y, z, r, g, b, a) -> mesh.m_252986_(matrix.m_252922_(), (float) x, (float) y, (float) z)
                .m_6122_(r, g, b, inside && !interior ? a / 3 : a).m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(matrix.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
        // surface writes each vertex through the current pose. With inside set and no interior
        // release it divides alpha by three, so a peak of 72 becomes 24.
        if (interior) AscensionMesh.interiorRelease(surface, age, realm, major);
        else AscensionMesh.draw(surface, age, realm, major, failed);
        buffers.m_109912_(membrane);

        RenderType particles = RenderType.m_234338_(QI);
        VertexConsumer out = buffers.m_6299_(particles);
        // Camera-facing billboard axes.
        Vector3f right = new Vector3f(1, 0, 0).rotate(camera.m_253121_());
        // right and up are the unit x and y axes rotated by the quaternion from m_253121_, so
        // quads built from them face the camera.
        Vector3f up = new Vector3f(0, 1, 0).rotate(camera.m_253121_());
        AscensionMesh.ParticleSink sprite = (x, y, z, size, alpha) -> {
            // view is the mote centre after the pose matrix; a mote 0.4 from the camera keeps half
            // its alpha.
            Vector3f view = matrix.m_252922_().transformPosition(new Vector3f((float) x, (float) y, (float) z));
            // Fade sprites that come within 0.8 blocks of the camera.
            int opacity = (int) (alpha * Math.min(1.0, view.length() / 0.8));
            // Corners use texture u,v of (0,1), (1,1), (1,0) and (0,0), giving offsets of ±size on
            // right and up.
            for (int corner = 0; corner < 4; corner++) {
                float u = corner == 0 || corner == 3 ? 0.0F : 1.0F;
                float v = corner < 2 ? 1.0F : 0.0F;
                float dx = (float) ((u * 2.0F - 1.0F) * size);
                float dy = (float) ((1.0F - v * 2.0F) * size);
                // Collapsed ash is tinted near grey, 62, 60, 58, instead of the warm 255, 239,
                // 179.
                out.m_252986_(matrix.m_252922_(),
                        (float) x + right.x * dx + up.x * dy,
                        (float) y + right.y * dx + up.y * dy,
                        (float) z + right.z * dx + up.z * dy)
                        .m_6122_(collapsed ? 62 : 255, collapsed ? 60 : 239, collapsed ? 58 : 179, opacity).m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(matrix.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
            }
        };
        if (collapsed) AscensionMesh.failureParticles(sprite, age, realm, major, seed, particleBudget);
        else AscensionMesh.particles(sprite, age, realm, major, seed, particleBudget);
        buffers.m_109912_(particles);
    }
}
