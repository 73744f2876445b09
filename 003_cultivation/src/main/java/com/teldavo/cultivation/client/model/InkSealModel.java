/*
 * Draws a translucent, glowing seal around an entity from flat textured quads built each frame,
 * with no baked model. render reads the entity's write, break and flash progress and turns them
 * into alpha, glow and stroke width. It then draws the same strokes on six faces of a cube scaled
 * to the entity's current half-extent. The border strokes grow one after another as write rises,
 * and the inner stroke set appears only once write reaches 1. emitStroke turns each 2D segment
 * into a quad, emitTexturedQuad lays out its four vertices, and texVertex writes each vertex at
 * full-bright light.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.InkSealEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * 封印笔触：在立方体六个面上依次写出四道边框笔画，写满后再补上中央的封字笔画。全程程序化顶点。
 */
public final class InkSealModel {

    /**
     * Every stroke quad samples this texture, and its U coordinate repeats along long strokes.
     */
    public static final ResourceLocation BRUSH_TEXTURE = new ResourceLocation(
            "teldavo_cultivation", "textures/entity/ink_brush.png");

    private static final RenderType BRUSH_TYPE = RenderType.m_234338_(BRUSH_TEXTURE);
    /**
     * STROKE colours the start end of each stroke and STROKE_HOT the end being written, so each
     * quad shades from one to the other.
     */
    private static final int STROKE = 0x6EC8F0;
    private static final int STROKE_HOT = 0xB8ECFF;
    /**
     * The border inset is in face units: after scaling a face spans -1 to 1, so 0.62 puts the
     * border at 62 percent of the half-extent.
     */
    private static final float STROKE_SPAN = 0.62f;
    /**
     * Each row is x0, y0, x1, y1, tracing top, right, bottom and then left, so the square closes
     * where it began.
     */
    private static final float[][] STROKES = {
            {-STROKE_SPAN, STROKE_SPAN, STROKE_SPAN, STROKE_SPAN},
            {STROKE_SPAN, STROKE_SPAN, STROKE_SPAN, -STROKE_SPAN},
            {STROKE_SPAN, -STROKE_SPAN, -STROKE_SPAN, -STROKE_SPAN},
            {-STROKE_SPAN, -STROKE_SPAN, -STROKE_SPAN, STROKE_SPAN}
    };
    /**
     * Each row is x0, y0, x1, y1 plus a multiplier on the base width of 0.052.
     */
    private static final float[][] LOCK_STROKES = {
            {0.037f, 0.350f, -0.184f, 0.063f, 1.10f}, {-0.184f, 0.063f, -0.313f, -0.074f, 1.10f},
            {-0.276f, 0.101f, -0.028f, 0.156f, 0.92f}, {-0.258f, -0.009f, 0.000f, 0.037f, 0.90f},
            {-0.147f, 0.120f, -0.166f, -0.184f, 1.00f}, {-0.166f, -0.184f, 0.018f, -0.046f, 0.86f},
            {0.074f, 0.276f, 0.147f, 0.156f, 0.80f}, {0.221f, 0.350f, 0.221f, 0.156f, 0.86f},
            {0.294f, 0.276f, 0.386f, 0.147f, 0.80f}, {0.074f, 0.120f, 0.405f, 0.129f, 0.94f},
            {0.092f, 0.120f, 0.092f, -0.092f, 0.96f}, {0.386f, 0.129f, 0.386f, -0.074f, 0.96f},
            {0.092f, -0.092f, 0.386f, -0.074f, 0.90f}, {0.239f, 0.129f, 0.239f, -0.092f, 0.86f},
            {0.147f, -0.110f, 0.000f, -0.350f, 1.00f},
            {0.313f, -0.110f, 0.478f, -0.368f, 1.08f}
    };
    /**
     * Each row is a yaw and then a pitch in degrees: the four yaws give the side faces and the two
     * pitches give the top and bottom.
     */
    private static final float[][] FACE_ROT = {
            {0f, 0f}, {180f, 0f}, {-90f, 0f}, {90f, 0f}, {0f, -90f}, {0f, 90f}
    };

    private InkSealModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, InkSealEntity entity,
                              float partialTicks) {
        float write = entity.write01(partialTicks);
        float brk = entity.break01(partialTicks);
        float flash = entity.flash01(partialTicks);
        // At write 0 and break 0 alpha is 0.62, and at write 1 it is 1; break 1 drives it to 0
        // whatever write is.
        float alpha = (0.62f + 0.38f * write) * (1f - brk);
        // Nothing is drawn once the seal has nearly faded, for example once break passes about
        // 0.98 at full write.
        if (alpha <= 0.02f) {
            return;
        }
        float glow = 1f + 2.35f * flash;
        float widthMul = 1f + 0.22f * flash;
        // This is half the cube edge times faceExtent; the uniform scale below makes local
        // coordinate 1 land on a face.
        float half = entity.cubeSize() * 0.5f * entity.faceExtent(partialTicks);

        pose.m_85836_();
        pose.m_85841_(half, half, half);

        RenderSystem.enableBlend();
        // Alpha rises with flash and is then clamped: alpha 1 with flash 1 gives 395, which is
        // stored as 255.
        int strokeA = Mth.m_14045_((int) (alpha * 255f * (1f + 0.55f * flash)), 0, 255);
        // This is progress across the border strokes: write 0.6 gives 2.4, so strokes 0 and 1 are
        // full and stroke 2 is 40 percent drawn.
        float whole = write * STROKES.length;

        for (float[] rot : FACE_ROT) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(rot[0]));
            pose.m_252781_(Axis.f_252529_.m_252977_(rot[1]));
            // The rotation comes before the push out to z 1, so each face's strokes sit on the
            // cube surface and face outward from the centre.
            pose.m_252880_(0.0f, 0.0f, 1.0f);
            // These matrices are taken after this face's transforms, and both stroke loops reuse
            // them.
            PoseStack.Pose last = pose.m_85850_();
            VertexConsumer brush = buffers.m_6299_(BRUSH_TYPE);

            for (int i = 0; i < STROKES.length; i++) {
                float depth = Mth.m_14036_(whole - i, 0f, 1f);
                // Strokes not yet reached have depth near 0 and are skipped instead of being drawn
                // as empty quads.
                if (depth <= 0.02f) {
                    continue;
                }
                float[] s = STROKES[i];
                emitStroke(brush, last.m_252922_(), last.m_252943_(),
                        s[0], s[1], s[2], s[3], depth, 0.055f * widthMul, strokeA, glow);
            }
            // The inner strokes appear all at once, at full length.
            if (write >= 1f) {
                for (float[] s : LOCK_STROKES) {
                    emitStroke(brush, last.m_252922_(), last.m_252943_(), s[0], s[1], s[2], s[3], 1f,
                            0.052f * s[4] * widthMul, strokeA, glow);
                }
            }
            // Popping the per-face push means the next face starts again from the scaled pose
            // alone.
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * Each RGB channel is multiplied by glow clamped to 0.7..3.2, then clamped to 0..255. Glow 1
     * returns the colour unchanged, while glow 3.35 is cut to 3.2 and turns a channel of 110 into
     * 255.
     */
    private static int shade(int color, float glow) {
        float f = Mth.m_14036_(glow, 0.7f, 3.2f);
        int r = Mth.m_14045_((int) (((color >> 16) & 255) * f), 0, 255);
        int g = Mth.m_14045_((int) (((color >> 8) & 255) * f), 0, 255);
        int b = Mth.m_14045_((int) ((color & 255) * f), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    private static void emitStroke(VertexConsumer vc, Matrix4f matrix, Matrix3f normal,
                                   float x0, float y0, float x1, float y1, float reveal,
                                   float width, int alpha, float glow) {
        // The segment is cut at reveal: for stroke 0 with reveal 0.5, the end moves from (0.62,
        // 0.62) to (0, 0.62).
        float x = x0 + (x1 - x0) * reveal;
        float y = y0 + (y1 - y0) * reveal;
        float dx = x - x0;
        float dy = y - y0;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        // A zero-length segment has no direction, so it is dropped rather than divided by zero.
        if (len < 0.0001f) {
            return;
        }
        // (sx, sy) is the segment direction turned 90 degrees and scaled to width, which makes the
        // quad 2*width wide; for a horizontal stroke sx is 0 and sy is width.
        float sx = -dy / len * width;
        float sy = dx / len * width;
        // z 0.02 lifts the quad just off the face plane. The U range is len*4 with a floor of 0.8,
        // so a segment 0.62 long spans 2.48 texture widths.
        emitTexturedQuad(vc, matrix, normal,
                new Vec3(x0 - sx, y0 - sy, 0.02), new Vec3(x0 + sx, y0 + sy, 0.02),
                new Vec3(x + sx, y + sy, 0.02), new Vec3(x - sx, y - sy, 0.02),
                shade(STROKE, glow), shade(STROKE_HOT, glow), alpha, Math.max(0.8f, len * 4f));
    }

    private static void emitTexturedQuad(VertexConsumer vc, Matrix4f matrix, Matrix3f normal,
                                         Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                         int colorA, int colorB, int alpha, float uvScale) {
        // a and b carry the start colour at U 0, and c and d carry the end colour at U uvScale,
        // with V running across the width. The normal is +Z in face space and is turned by the
        // normal matrix.
        texVertex(vc, matrix, normal, a, colorA, alpha, 0f, 1f, 0f, 0f, 1f);
        texVertex(vc, matrix, normal, b, colorA, alpha, 0f, 0f, 0f, 0f, 1f);
        texVertex(vc, matrix, normal, c, colorB, alpha, uvScale, 0f, 0f, 0f, 1f);
        texVertex(vc, matrix, normal, d, colorB, alpha, uvScale, 1f, 0f, 0f, 1f);
    }

    private static void texVertex(VertexConsumer vc, Matrix4f matrix, Matrix3f normal,
                                  Vec3 pos, int color, int alpha, float u, float v,
                                  float nx, float ny, float nz) {
        // Packed light 15728880 is the full-bright value, so strokes ignore world lighting, and no
        // damage overlay is applied.
        vc.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                        Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }
}
