/*
 * Draws a faceted, translucent ice shard into a vertex buffer from hard-coded geometry, without a
 * model file. render turns an alpha into a 0–255 opacity, takes the current pose matrices and one
 * buffer, then emits four layers in order: the outer blade, a smaller inner core, thin ribbons
 * along the blade's edges, and two crossed tail quads behind it. Every layer is built from
 * triangle and quad, which both end in vertex, so all faces share one vertex format. A seed and an
 * age drive small hashed variations in size, brightness and tail bend.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class FrostMirrorShardModel {

    private static final ResourceLocation SHARD_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                    "textures/entity/frost_mirror_shard.png");
    private static final RenderType RENDER_TYPE = RenderType.m_234338_(SHARD_TEXTURE);

    /**
     * Colours are packed as 0xRRGGBB and the top byte is never read, because alpha always comes
     * separately from an opacity value.
     */
    private static final int ICE_EDGE = 0x00DCF6FF;
    private static final int ICE_BODY = 0x008EDBFF;
    private static final int ICE_DEEP = 0x003E8FD6;
    private static final int ICE_CORE = 0x00F7FEFF;

    private FrostMirrorShardModel() {
    }

    /**
     * The caller must have positioned the pose stack first. Geometry is given in the shard's own
     * space, with the tip toward +z and the tail toward -z.
     */
    public static void render(PoseStack pose, MultiBufferSource buffers, float activeAge, int visualSeed,
                              float alpha) {
        int opacity = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        // Any alpha that rounds to zero or below skips the whole draw, so no buffer is requested.
        if (opacity <= 0) {
            return;
        }

        PoseStack.Pose last = pose.m_85850_();
        VertexConsumer consumer = buffers.m_6299_(RENDER_TYPE);
        Matrix4f matrix = last.m_252922_();
        Matrix3f normal = last.m_252943_();
        // The seed's hash lies in [0,1]. Multiplying it by 6.2831855 (2π) shifts the phase, so
        // shards with different seeds pulse out of step while sharing the same age.
        float pulse = 0.94F + Mth.m_14031_(activeAge * 0.34F + hash01(visualSeed) * 6.2831855F) * 0.06F;

        // Each later layer gets a fixed share of the opacity. For alpha 0.5 the opacity is 128,
        // the core gets round(79.36)=79 and the edges get round(117.76)=118.
        emitBlade(consumer, matrix, normal, opacity, pulse);
        emitCore(consumer, matrix, normal, Math.round(opacity * 0.62F));
        emitEdges(consumer, matrix, normal, Math.round(opacity * 0.92F));
        emitTail(consumer, matrix, normal, activeAge, visualSeed, opacity);
    }

    public static RenderType renderType() {
        return RENDER_TYPE;
    }

    /**
     * Forms a double pyramid: a four-point ring at z=-0.02, joined to a front tip and a rear
     * point. The ring's size scales with pulse.
     */
    private static void emitBlade(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                  int opacity, float pulse) {
        Vec3 rear = new Vec3(0.0D, 0.0D, -0.46D);
        Vec3 front = new Vec3(0.0D, 0.0D, 0.72D);
        Vec3 top = new Vec3(0.0D, 0.190D * pulse, -0.020D);
        Vec3 right = new Vec3(0.115D * pulse, 0.0D, -0.020D);
        Vec3 bottom = new Vec3(0.0D, -0.190D * pulse, -0.020D);
        Vec3 left = new Vec3(-0.115D * pulse, 0.0D, -0.020D);

        // With opacity 128 the facets are drawn at round(115.2)=115.
        int facetAlpha = Math.round(opacity * 0.90F);
        triangle(consumer, matrix, normal, top, right, front, ICE_EDGE, facetAlpha);
        triangle(consumer, matrix, normal, right, bottom, front, ICE_BODY, facetAlpha);
        triangle(consumer, matrix, normal, bottom, left, front, ICE_DEEP, facetAlpha);
        triangle(consumer, matrix, normal, left, top, front, ICE_BODY, facetAlpha);

        // Rear faces list the ring points in the opposite order to the front faces, so their
        // winding and computed normal face backward. They are also darkened by 16–24%.
        triangle(consumer, matrix, normal, right, top, rear, shade(ICE_EDGE, 0.80F), facetAlpha);
        triangle(consumer, matrix, normal, bottom, right, rear, shade(ICE_BODY, 0.76F), facetAlpha);
        triangle(consumer, matrix, normal, left, bottom, rear, shade(ICE_DEEP, 0.78F), facetAlpha);
        triangle(consumer, matrix, normal, top, left, rear, shade(ICE_BODY, 0.84F), facetAlpha);
    }

    /**
     * Uses the same shape as the blade, smaller and with fixed size, so it sits inside the blade.
     * Its front faces use ICE_CORE and its rear faces ICE_EDGE, all at one opacity.
     */
    private static void emitCore(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int opacity) {
        Vec3 rear = new Vec3(0.0D, 0.0D, -0.31D);
        Vec3 front = new Vec3(0.0D, 0.0D, 0.54D);
        Vec3 top = new Vec3(0.0D, 0.072D, -0.010D);
        Vec3 right = new Vec3(0.038D, 0.0D, -0.010D);
        Vec3 bottom = new Vec3(0.0D, -0.072D, -0.010D);
        Vec3 left = new Vec3(-0.038D, 0.0D, -0.010D);

        triangle(consumer, matrix, normal, top, right, front, ICE_CORE, opacity);
        triangle(consumer, matrix, normal, right, bottom, front, ICE_CORE, opacity);
        triangle(consumer, matrix, normal, bottom, left, front, ICE_CORE, opacity);
        triangle(consumer, matrix, normal, left, top, front, ICE_CORE, opacity);
        triangle(consumer, matrix, normal, right, top, rear, ICE_EDGE, opacity);
        triangle(consumer, matrix, normal, bottom, right, rear, ICE_EDGE, opacity);
        triangle(consumer, matrix, normal, left, bottom, rear, ICE_EDGE, opacity);
        triangle(consumer, matrix, normal, top, left, rear, ICE_EDGE, opacity);
    }

    /**
     * The ribbons run from each unpulsed ring point to the front tip. Top and bottom ribbons are
     * widened along x and side ribbons along y, so each lies across its own edge.
     */
    private static void emitEdges(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int opacity) {
        edge(consumer, matrix, normal, new Vec3(0.0D, 0.190D, -0.020D), new Vec3(0.0D, 0.0D, 0.72D),
                new Vec3(0.018D, 0.0D, 0.0D), opacity);
        edge(consumer, matrix, normal, new Vec3(0.0D, -0.190D, -0.020D), new Vec3(0.0D, 0.0D, 0.72D),
                new Vec3(0.018D, 0.0D, 0.0D), opacity);
        edge(consumer, matrix, normal, new Vec3(0.115D, 0.0D, -0.020D), new Vec3(0.0D, 0.0D, 0.72D),
                new Vec3(0.0D, 0.018D, 0.0D), opacity);
        edge(consumer, matrix, normal, new Vec3(-0.115D, 0.0D, -0.020D), new Vec3(0.0D, 0.0D, 0.72D),
                new Vec3(0.0D, 0.018D, 0.0D), opacity);
    }

    private static void emitTail(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                 float age, int seed, int opacity) {
        // The shimmer uses a differently mixed seed, so it does not move in step with the blade's
        // pulse.
        float shimmer = 0.76F + Mth.m_14031_(age * 0.48F + hash01(seed ^ 0x51D7348D) * 6.2831855F) * 0.16F;
        int tailAlpha = Math.round(opacity * 0.30F * shimmer);
        // The integer taken from age / 2 changes only in whole steps, so the bend jumps to a new
        // hashed value rather than gliding. Its size stays within ±0.055.
        float bend = signedHash(seed ^ Mth.m_14143_(age / 2.0F)) * 0.055F;

        // The far corners take bend with opposite signs, so the tail twists rather than shifts.
        quad(consumer, matrix, normal,
                new Vec3(-0.22D, bend, -1.17D),
                new Vec3(-0.055D, 0.0D, -0.39D),
                new Vec3(0.055D, 0.0D, -0.39D),
                new Vec3(0.22D, -bend, -1.17D),
                ICE_BODY, tailAlpha);
        quad(consumer, matrix, normal,
                new Vec3(bend, -0.17D, -1.02D),
                new Vec3(0.0D, -0.04D, -0.38D),
                new Vec3(0.0D, 0.04D, -0.38D),
                new Vec3(-bend, 0.17D, -1.02D),
                ICE_CORE, Math.round(tailAlpha * 0.72F));
    }

    /**
     * Offsets both ends of the segment by halfWidth one way and the other, making a flat strip
     * that is always drawn in ICE_CORE.
     */
    private static void edge(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                             Vec3 from, Vec3 to, Vec3 halfWidth, int opacity) {
        quad(consumer, matrix, normal,
                from.m_82549_(halfWidth), from.m_82546_(halfWidth), to.m_82546_(halfWidth), to.m_82549_(halfWidth),
                ICE_CORE, opacity);
    }

    private static void triangle(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                 Vec3 a, Vec3 b, Vec3 c, int color, int opacity) {
        // The normal comes from the two edges leaving a. If the test value is below 1.0E-8, as it
        // is for collapsed points, the normal falls back to (0,1,0) instead of normalizing a
        // near-zero vector.
        Vec3 faceNormal = b.m_82546_(a).m_82537_(c.m_82546_(a));
        if (faceNormal.m_82556_() < 1.0E-8D) {
            faceNormal = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            faceNormal = faceNormal.m_82541_();
        }
        vertex(consumer, matrix, normal, a, color, opacity, faceNormal);
        vertex(consumer, matrix, normal, b, color, opacity, faceNormal);
        vertex(consumer, matrix, normal, c, color, opacity, faceNormal);
        // Repeat the last vertex so the quad-based render type draws this as a triangle.
        vertex(consumer, matrix, normal, c, color, opacity, faceNormal);
    }

    /**
     * The normal is taken from a, b and c only, so d should lie close to their plane for the
     * lighting to look right.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int opacity) {
        Vec3 faceNormal = b.m_82546_(a).m_82537_(c.m_82546_(a));
        if (faceNormal.m_82556_() < 1.0E-8D) {
            faceNormal = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            faceNormal = faceNormal.m_82541_();
        }
        vertex(consumer, matrix, normal, a, color, opacity, faceNormal);
        vertex(consumer, matrix, normal, b, color, opacity, faceNormal);
        vertex(consumer, matrix, normal, c, color, opacity, faceNormal);
        vertex(consumer, matrix, normal, d, color, opacity, faceNormal);
    }

    /**
     * Texture coordinates are derived from position, not stored. At the front tip (0,0,0.72), u's
     * argument is 0.5256+0.5=1.0256, and fractional keeps what remains after subtracting the
     * integer part.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 point,
                               int color, int opacity, Vec3 faceNormal) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(opacity, 0, 255))
                .m_7421_(fractional((float) point.f_82479_ * 1.91F + (float) point.f_82481_ * 0.73F + 0.5F),
                        fractional((float) point.f_82480_ * 1.43F - (float) point.f_82481_ * 0.37F + 0.5F))
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_,
                        (float) faceNormal.f_82481_)
                .m_5752_();
    }

    /**
     * Scales each channel separately. For example, a channel of 200 with factor 0.8 becomes 160.
     * Results are held within 0–255, so factors above 1 cannot spill into the next channel.
     */
    private static int shade(int color, float factor) {
        int red = Mth.m_14045_(Math.round(((color >> 16) & 0xFF) * factor), 0, 255);
        int green = Mth.m_14045_(Math.round(((color >> 8) & 0xFF) * factor), 0, 255);
        int blue = Mth.m_14045_(Math.round((color & 0xFF) * factor), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    private static float fractional(float value) {
        return value - Mth.m_14143_(value);
    }

    /**
     * Shifts and multiplies spread each input bit across the whole word. With an input of 0 every
     * step gives 0, so seed 0 produces a phase of 0.
     */
    private static int mix32(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        return value;
    }

    /**
     * Takes the low 16 bits over 65535, so the result spans 0 to 1 inclusive.
     */
    private static float hash01(int value) {
        return (mix32(value) & 0xFFFF) / 65535.0F;
    }

    /**
     * Maps the [0,1] hash onto [-1,1], so bends go either way with equal spread.
     */
    private static float signedHash(int value) {
        return hash01(value) * 2.0F - 1.0F;
    }
}
