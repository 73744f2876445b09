/*
 * Draws the water-dragon breath beam from baked frames that are loaded once when the renderer is
 * built. Each render call samples every vertex's position, colour, alpha and texture coordinates
 * at the given time through WaterBreathFrames. It stretches the beam part by radius and length,
 * and places the impact part at the beam's far end, turned to face a given normal.
 */
package com.teldavo.cultivation.client.spell;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Animates the water-dragon breath from baked per-vertex frames. */
public final class DragonWaterBreathRenderer {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", path);
    }

    private static final ResourceLocation DATA =
            id("dragon_water_breath/water_breath.bin.gz");
    private static final ResourceLocation WHITE =
            id("textures/effect/dragon_water_white.png");
    private static final ResourceLocation FLOW =
            id("textures/effect/dragon_water_flow.png");
    // Each triangle is emitted as a quad whose last corner repeats the third vertex.
    private static final int[] TRIANGLE_QUAD = {0, 1, 2, 2};
    private final WaterBreathFrames frames;

    /**
     * Reads and parses the gzipped payload from the client resources; any read or format failure
     * surfaces as an IOException, so no renderer exists without valid frames.
     */
    public DragonWaterBreathRenderer() throws IOException {
        this.frames = new WaterBreathFrames(Minecraft.m_91087_().m_91098_()
                .m_215593_(DATA).m_215507_());
    }

    public void render(PoseStack origin, MultiBufferSource source, float seconds, float radius,
            float length, boolean hasImpact) {
        render(origin, source, seconds, radius, length, hasImpact,
                new Vector3f(0.0F, 0.0F, -1.0F));
    }

    public void render(PoseStack origin, MultiBufferSource source, float seconds, float radius,
            float length, boolean hasImpact, Vector3f impactWorldNormal) {
        // Draws nothing outside the visibility window or when either size is zero or negative.
        if (!WaterBreathFrames.visible(seconds) || length <= 0.0F || radius <= 0.0F) return;
        Vector3f normal = new Vector3f(impactWorldNormal);
        // A normal of near-zero length falls back to -Z; any other normal is made unit length
        // before it is used for the rotation.
        if (normal.lengthSquared() < 1.0E-8F) normal.set(0.0F, 0.0F, -1.0F);
        else normal.normalize();
        // Impact geometry is stored facing +Z, so this rotation turns local +Z onto the chosen
        // normal.
        Quaternionf alignImpact = new Quaternionf().rotationTo(
                new Vector3f(0.0F, 0.0F, 1.0F), normal);
        Vector3f world = new Vector3f();
        PoseStack.Pose pose = origin.m_85850_();
        // Pass 0 draws vertices [0, texturedEnd) with the flow texture and sampled UVs; pass 1
        // draws [texturedEnd, vertices) with the white texture at a fixed UV of 0.5, 0.5.
        for (int pass = 0; pass < 2; pass++) {
            VertexConsumer out = source.m_6299_(RenderType.m_234338_(pass == 0 ? FLOW : WHITE));
            int begin = pass == 0 ? 0 : frames.texturedEnd;
            int end = pass == 0 ? frames.texturedEnd : frames.vertices;
            // Steps one triangle at a time; with TRIANGLE_QUAD, base 6 emits vertices 6, 7, 8, 8.
            for (int base = begin; base < end; base += 3) for (int vertex : TRIANGLE_QUAD) {
                int index = base + vertex;
                float alpha = frames.value(seconds, index, 6);
                boolean impactVertex = frames.impactVertex(index);
                // Impact vertices are still emitted when there is no impact, only fully
                // transparent.
                if (impactVertex && !hasImpact) alpha = 0.0F;
                // Channels 0-2 hold a unit-scaled position: x and y scale by radius, and z scales
                // by length for the beam but by radius for impact vertices. With radius 2 and
                // length 10, a beam vertex (0.5, 0, 0.8) lands at (1, 0, 8).
                world.set(frames.value(seconds, index, 0) * radius,
                        frames.value(seconds, index, 1) * radius,
                        frames.value(seconds, index, 2) * (impactVertex ? radius : length));
                // Impact vertices are turned toward the normal first, then moved to the beam's far
                // end at z = length.
                if (impactVertex) { world.rotate(alignImpact); world.z += length; }
                // Channels 3-6 give colour and alpha; in pass 0 channels 7 and 8 give UV, with V
                // flipped as 1 minus channel 8.
                out.m_252986_(pose.m_252922_(), world.x, world.y, world.z)
                        .m_85950_(frames.value(seconds, index, 3), frames.value(seconds, index, 4),
                                frames.value(seconds, index, 5), alpha)
                        .m_7421_(pass == 0 ? frames.value(seconds, index, 7) : 0.5F,
                                pass == 0 ? 1.0F - frames.value(seconds, index, 8) : 0.5F)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880)
                        .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                        .m_5752_();
            }
        }
    }
}
