/*
 * Draws the rift entity as a flat, notched oval that opens and glows. A dark fill and an inner rim
 * are traced from 64 points, then red glow strips run along the same outline, with ten short
 * branches. The render override hands off to the public static draw, which needs only the entity,
 * the partial tick, a pose and a buffer source. Opacity and width are worked out from the entity's
 * age, its remaining() value and its ready() flag.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.NetherRiftEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class NetherRiftRenderer extends EntityRenderer<NetherRiftEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("teldavo_cultivation",
            "textures/entity/spell_solid_white.png");

    public NetherRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0f;
    }

    @Override
    public ResourceLocation m_5478_(NetherRiftEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(NetherRiftEntity entity, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        draw(entity, partial, pose, buffers);
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    public static void draw(NetherRiftEntity entity, float partial, PoseStack pose,
                            MultiBufferSource buffers) {
        pose.m_85836_();
        // The outline lies in the XY plane, so turning the pose by the negated entity angle turns
        // the whole rift with the entity.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        // Adding the partial tick to the tick count keeps every sine-driven animation smooth
        // between ticks.
        double age = entity.f_19797_ + partial;
        // Used as the alpha of every vertex: a fade-in over 12 ticks and a fade-out over the last
        // 18 of remaining(). For example, age 6 gives 0.5, and remaining 9 also gives 0.5.
        float openProgress = (float) Math.min(1.0, Math.min(age / 12.0, entity.remaining() / 18.0));
        // Until ready() the rift is a narrow slit whose half-width breathes between 0.20 and 0.28.
        // Once ready it opens to full width 1.0.
        double openHalfWidth = entity.ready() ? 1.0 : 0.24 + 0.04 * Math.sin(age * 0.15);
        PoseStack.Pose matrix = pose.m_85850_();
        Vec3 center = new Vec3(0.0, 1.65, 0.0);
        VertexConsumer black = buffers.m_6299_(RenderType.m_110473_(TEXTURE));
        // Indices 0 to 64 give 65 outline points, so segment 63 ends back at the starting angle
        // and the loop closes. The first quad repeats the center as its fourth vertex, so each
        // segment fills as a triangle fan from the center.
        for (int i = 0; i < 64; i++) {
            Vec3 first = edge(i, openHalfWidth, age);
            Vec3 second = edge(i + 1, openHalfWidth, age);
            float[] centerColor = new float[]{0.007f, 0.003f, 0.012f, openProgress};
            float[] edgeColor = new float[]{0.100f, 0.003f, 0.015f, openProgress};
            quad(black, matrix, center, centerColor, first, edgeColor, second, edgeColor, center, centerColor);
            // The inner rim copies each edge point 86% of the way from the center and pushes it
            // 0.20 along Z. This gives the dark fill a sunken lip.
            Vec3 innerFirst = first.m_82546_(center).m_82490_(0.86).m_82549_(center).m_82520_(0.0, 0.0, 0.20);
            Vec3 innerSecond = second.m_82546_(center).m_82490_(0.86).m_82549_(center).m_82520_(0.0, 0.0, 0.20);
            quad(black, matrix, first, edgeColor, innerFirst, centerColor, innerSecond, centerColor, second, edgeColor);
        }
        // The glow pass reuses the same consumer, so it is drawn with the same render type as the
        // dark fill.
        VertexConsumer additive = black;
        for (int i = 0; i < 64; i++) {
            Vec3 first = edge(i, openHalfWidth, age);
            Vec3 second = edge(i + 1, openHalfWidth, age);
            // Each segment gets a wide, faint halo (half-thickness 0.12, alpha 8% of openProgress)
            // and a thin core (0.025). The core's alpha flickers between about 0.77 and 0.93 of
            // openProgress, with the phase offset by the segment index.
            strip(additive, matrix, first, second, 0.120, new float[]{0.750f, 0.001f, 0.006f, openProgress * 0.08f});
            strip(additive, matrix, first, second, 0.025, new float[]{1.000f, 0.016f, 0.012f, openProgress * (0.85f + 0.08f * (float) Math.sin(age * 0.18 + i))});
            // Indices 0, 7, ... 63 give exactly ten branches. Each one reaches 0.13 to 0.33
            // outward from the edge, then splits a further 0.24 with a thinner, fainter strip.
            if (i % 7 == 0) {
                Vec3 outward = first.m_82546_(center).m_82541_();
                Vec3 branchTip = first.m_82549_(outward.m_82490_(0.23 + 0.10 * Math.sin(age * 0.08 + i))).m_82520_(0.08, 0.10, 0.025);
                Vec3 branchSplit = branchTip.m_82549_(outward.m_82490_(0.24)).m_82520_(-0.08, 0.03, 0.0);
                strip(additive, matrix, first, branchTip, 0.024, new float[]{1.0f, 0.020f, 0.025f, openProgress * 0.65f});
                strip(additive, matrix, branchTip, branchSplit, 0.012, new float[]{1.0f, 0.010f, 0.025f, openProgress * 0.35f});
            }
        }
        pose.m_85849_();
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, Vec3 a, float[] ca,
                             Vec3 b, float[] cb, Vec3 c, float[] cc, Vec3 d, float[] cd) {
        // The UV corners run (0,0), (0,1), (1,1), (1,0), so each quad maps the whole texture.
        vertex(consumer, pose, a, ca, 0.0f, 0.0f);
        vertex(consumer, pose, b, cb, 0.0f, 1.0f);
        vertex(consumer, pose, c, cc, 1.0f, 1.0f);
        vertex(consumer, pose, d, cd, 1.0f, 0.0f);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 position,
                               float[] color, float u, float v) {
        // Each vertex gets the same overlay, light value and +Z normal. The light argument passed
        // to the renderer never reaches here.
        consumer.m_252986_(pose.m_252922_(), (float) position.f_82479_,
                        (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(color[0], color[1], color[2], color[3])
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(pose.m_252943_(), 0.0f, 0.0f, 1.0f)
                .m_5752_();
    }

    private static Vec3 edge(int index, double openHalfWidth, double age) {
        // The t value steps π/32 per index, so 64 indices cover a full turn. cos(t) puts index 0
        // at the top (y 3.51) and index 32 at the bottom (y −0.21).
        double t = index * Math.PI / 32.0;
        double vertical = Math.cos(t);
        // A fixed 9-lobe ripple plus a slowly drifting 17-lobe ripple makes the ragged rim. At
        // index 16 and age 0, the notch is 1 + 0.16 + 0.07 = 1.23. The horizontal value is then
        // 1.23, so x is 1.23 × openHalfWidth at y 1.65.
        double notch = 1.0 + 0.16 * Math.sin(t * 9.0) + 0.07 * Math.sin(t * 17.0 + age * 0.04);
        double horizontal = Math.sin(t) * (0.66 + 0.34 * Math.abs(Math.sin(t))) * notch;
        // This sideways wobble shrinks to zero at the top and bottom points, so the tips stay
        // pointed.
        horizontal += 0.12 * Math.sin(vertical * 7.0) * (1.0 - Math.abs(vertical));
        return new Vec3(horizontal * openHalfWidth, 1.65 + vertical * 1.86, 0.0);
    }

    private static void strip(VertexConsumer consumer, PoseStack.Pose pose, Vec3 first,
                              Vec3 second, double thickness, float[] color) {
        // The offset is perpendicular to the segment within the XY plane, so the strip is 2 ×
        // thickness wide and lies flat in the rift's plane.
        Vec3 direction = second.m_82546_(first).m_82541_();
        Vec3 normal = new Vec3(-direction.f_82480_, direction.f_82479_, 0.0).m_82490_(thickness);
        quad(consumer, pose, first.m_82549_(normal), color, first.m_82546_(normal), color,
                second.m_82546_(normal), color, second.m_82549_(normal), color);
    }
}
