/*
 * Draws a gold spell-array effect for a ZhenYueJinZhangEntity. render reads the entity's appear,
 * spread and fade progress and its field radius at the partial tick. It then emits a flat textured
 * square, a five-stroke glyph above it, two counter-spinning segmented rings once appear passes
 * 0.2, and a ground band plus a double-sided sphere shell while the field radius exceeds 0.1.
 * Every shape is broken into quads that reach texVertex through emitTexturedQuad or emitUvQuad.
 * Colours come from shade, pulsed by one glow factor shared by every shape in the call.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.ZhenYueJinZhangEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds no state: every method is static and the private constructor blocks instances.
 */
public final class ZhenYueJinZhangModel {
    public static final ResourceLocation ARRAY_TEXTURE = new ResourceLocation("teldavo_cultivation", "textures/entity/gold_mountain_array.png");
    public static final ResourceLocation BRUSH_TEXTURE = new ResourceLocation("teldavo_cultivation", "textures/entity/gold_seal_brush.png");
    public static final ResourceLocation FIELD_TEXTURE = new ResourceLocation("teldavo_cultivation", "textures/entity/gold_field_shell.png");
    private static final RenderType ARRAY_TYPE = RenderType.m_234338_(ARRAY_TEXTURE);
    private static final RenderType BRUSH_TYPE = RenderType.m_234338_(BRUSH_TEXTURE);
    private static final RenderType FIELD_TYPE = RenderType.m_234338_(FIELD_TEXTURE);
    /**
     * Both colours are packed as red in bits 16-23, green in 8-15 and blue in 0-7, the layout that
     * shade and texVertex unpack.
     */
    private static final int GOLD = 15254610;
    private static final int GOLD_HOT = 16774056;
    private static final float ARRAY_SPAN = 1.95F;
    /**
     * The sphere loops run to these counts but divide by literal 28 and 56, so the constants and
     * the literals must stay equal for the bands to cover exactly 0..π and 0..2π.
     */
    private static final int SPHERE_LAT = 28;
    private static final int SPHERE_LON = 56;

    private ZhenYueJinZhangModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, ZhenYueJinZhangEntity entity, float partialTick) {
        float appear = entity.appear01(partialTick);
        float spread = entity.spread01(partialTick);
        float fade = entity.fade01(partialTick);
        // Alpha rises with appear and falls with fade; for example appear 1 and fade 0.5 give 0.5,
        // and anything at or below 0.02 draws nothing.
        float alpha = appear * (1.0F - fade);
        if (alpha <= 0.02F) {
            return;
        }
        // Sine of age keeps glow between 0.85 and 1.15, repeating about every 35 ticks (2π /
        // 0.18).
        float glow = 1.0F + 0.15F * Mth.m_14031_((entity.ageTicks() + partialTick) * 0.18F);
        int strokeA = Mth.m_14045_((int)(alpha * 255.0F), 0, 255);
        float fieldR = entity.fieldRadius(partialTick);
        RenderSystem.enableBlend();
        PoseStack.Pose last = pose.m_85850_();
        VertexConsumer array = buffers.m_6299_(ARRAY_TYPE);
        // Half-width grows with appear, from 1.95 × 0.55 ≈ 1.07 at appear 0 to 1.95 at appear 1.
        float span = ARRAY_SPAN * (0.55F + 0.45F * appear);
        emitTexturedQuad(array, last.m_252922_(), last.m_252943_(), new Vec3(-span, 0.03, -span), new Vec3(span, 0.03, -span), new Vec3(span, 0.03, span), new Vec3(-span, 0.03, span), shade(GOLD, glow), shade(GOLD_HOT, glow), strokeA, 1.0F);
        VertexConsumer brush = buffers.m_6299_(BRUSH_TYPE);
        last = pose.m_85850_();
        // The glyph sits at y 0.045, just above the square at 0.03, so the two layers do not share
        // a plane.
        emitMountainGlyph(brush, last.m_252922_(), last.m_252943_(), strokeA, glow);
        if (appear > 0.2F) {
            // Inner ring: radius 0.98 at height 0.52 with band half-width 0.085, spinning forward.
            // Outer ring: radius 1.12 at height 1.12, spinning backward at 0.028 per tick.
            emitJadeRing(brush, last.m_252922_(), last.m_252943_(), 0.98F, 0.52F, 0.085F, (entity.ageTicks() + partialTick) * 0.035F, 8, 0.07F, strokeA, glow);
            emitJadeRing(brush, last.m_252922_(), last.m_252943_(), 1.12F, 1.12F, 0.075F, -(entity.ageTicks() + partialTick) * 0.028F, 8, 0.07F, strokeA, glow);
        }
        if (fieldR > 0.1F) {
            // Band alpha goes from 40% of alpha at spread 0 to the full alpha at spread 1.
            int fieldA = Mth.m_14045_((int)(alpha * (0.4F + 0.6F * spread) * 255.0F), 0, 255);
            // With gap 0, the 48 segments join into a continuous flat band from fieldR − 0.1 to
            // fieldR + 0.1 at y 0, turning slowly at 0.004 rad per tick.
            emitJadeBi(brush, last.m_252922_(), last.m_252943_(), fieldR, 0.0F, 0.1F, (entity.ageTicks() + partialTick) * 0.004F, 48, 0.0F, fieldA, glow);
            VertexConsumer shell = buffers.m_6299_(FIELD_TYPE);
            last = pose.m_85850_();
            // The shell is kept faint, at 24% to 32% of alpha depending on spread.
            emitSphere(shell, last.m_252922_(), last.m_252943_(), fieldR, Mth.m_14045_((int)(alpha * (0.24F + 0.08F * spread) * 255.0F), 0, 255), glow);
        }
    }

    /**
     * Five flat strokes at y 0.045: a top bar at z 0.62, a centre stem down to z 0.12, two slants
     * from the bar's ends inward to z 0.22, and a short crossbar at z 0.34.
     */
    private static void emitMountainGlyph(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, int alpha, float glow) {
        emitStroke(vc, matrix, normal, -0.38F, 0.045F, 0.62F, 0.38F, 0.045F, 0.62F, 0.045F, alpha, glow);
        emitStroke(vc, matrix, normal, 0.0F, 0.045F, 0.62F, 0.0F, 0.045F, 0.12F, 0.042F, alpha, glow);
        emitStroke(vc, matrix, normal, -0.34F, 0.045F, 0.62F, -0.16F, 0.045F, 0.22F, 0.036F, alpha, glow);
        emitStroke(vc, matrix, normal, 0.34F, 0.045F, 0.62F, 0.16F, 0.045F, 0.22F, 0.036F, alpha, glow);
        emitStroke(vc, matrix, normal, -0.16F, 0.045F, 0.34F, 0.16F, 0.045F, 0.34F, 0.028F, alpha, glow);
    }

    /**
     * Builds a flat annulus at height y from segment quads. Each segment covers 2π / segments
     * radians, shrunk by gap at both ends and rotated by spin.
     */
    private static void emitJadeBi(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, float radius, float y, float halfWidth, float spin, int segments, float gap, int alpha, float glow) {
        // The inner radius never drops below 0.04, so a small radius still gives a ring and never
        // crosses the centre.
        float r0 = Math.max(0.04F, radius - halfWidth);
        float r1 = radius + halfWidth;
        for (int i = 0; i < segments; ++i) {
            float a0 = spin + (float)i * 6.2831855F / (float)segments + gap;
            float a1 = spin + (float)(i + 1) * 6.2831855F / (float)segments - gap;
            // When 2 × gap reaches the step angle, for example 4 segments with gap 0.8, the
            // segment would be empty or inverted and is skipped.
            if (a1 <= a0) continue;
            emitTexturedQuad(vc, matrix, normal, new Vec3(Mth.m_14089_(a0) * r0, y, Mth.m_14031_(a0) * r0), new Vec3(Mth.m_14089_(a1) * r0, y, Mth.m_14031_(a1) * r0), new Vec3(Mth.m_14089_(a1) * r1, y, Mth.m_14031_(a1) * r1), new Vec3(Mth.m_14089_(a0) * r1, y, Mth.m_14031_(a0) * r1), shade(GOLD, glow), shade(GOLD_HOT, glow), alpha, 1.0F);
        }
    }

    private static void emitJadeRing(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, float radius, float y, float width, float spin, int segments, float gap, int alpha, float glow) {
        // The flat band always gets at least 16 segments, while the upright tabs below use
        // segments as given. With 8, that means 16 band pieces but 8 tabs.
        emitJadeBi(vc, matrix, normal, radius, y, width, spin, Math.max(segments, 16), gap, alpha, glow);
        for (int i = 0; i < segments; ++i) {
            float a0 = spin + (float)i * 6.2831855F / (float)segments + gap;
            float a1 = spin + (float)(i + 1) * 6.2831855F / (float)segments - gap;
            float mid = (a0 + a1) * 0.5F;
            float bx = Mth.m_14089_(mid) * radius;
            float bz = Mth.m_14031_(mid) * radius;
            float tx = -Mth.m_14031_(mid) * 0.07F;
            float tz = Mth.m_14089_(mid) * 0.07F;
            // Each tab stands at the mid angle of its segment, 0.14 wide along the tangent and 2 ×
            // width tall. The hot colour is at the top, and alpha gets a 5% boost clamped to 255.
            emitTexturedQuad(vc, matrix, normal, new Vec3(bx - tx, y + width, bz - tz), new Vec3(bx + tx, y + width, bz + tz), new Vec3(bx + tx, y - width, bz + tz), new Vec3(bx - tx, y - width, bz - tz), shade(GOLD_HOT, glow), shade(GOLD, glow), Mth.m_14045_((int)((float)alpha * 1.05F), 0, 255), 1.0F);
        }
    }

    /**
     * Emits a latitude-longitude grid of 28 × 56 cells, two quads per cell, so 3136 quads per
     * sphere; the inside copy uses 54% of the outer alpha.
     */
    private static void emitSphere(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, float radius, int alpha, float glow) {
        int outer = alpha;
        int inner = Mth.m_14045_((int)((float)alpha * 0.54F), 0, 255);
        for (int lat = 0; lat < SPHERE_LAT; ++lat) {
            float t0 = (float)Math.PI * (float)lat / 28.0F;
            float t1 = (float)Math.PI * (float)(lat + 1) / 28.0F;
            for (int lon = 0; lon < SPHERE_LON; ++lon) {
                float phi0 = ((float)Math.PI * 2) * (float)lon / 56.0F;
                float phi1 = ((float)Math.PI * 2) * (float)(lon + 1) / 56.0F;
                Vec3 a = spherePoint(radius, t0, phi0);
                Vec3 b = spherePoint(radius, t0, phi1);
                Vec3 c = spherePoint(radius, t1, phi1);
                Vec3 d = spherePoint(radius, t1, phi0);
                // ny is 0 at the equator and approaches 1 at the poles, so shadeAmt runs from 0.82
                // to 1.0 and the equator bands come out dimmer.
                float ny = (float)Math.abs((a.f_82480_ + c.f_82480_) * 0.5 / (double)radius);
                float shadeAmt = 0.82F + 0.18F * ny;
                int col = shade(GOLD, glow * shadeAmt);
                int colHot = shade(GOLD_HOT, glow * shadeAmt);
                // outer face, then the same quad wound the other way for the inside
                ZhenYueJinZhangModel.emitUvQuad(vc, matrix, normal, a, b, c, d, col, colHot, outer, radius);
                ZhenYueJinZhangModel.emitUvQuad(vc, matrix, normal, a, d, c, b, col, colHot, inner, radius);
            }
        }
    }

    /**
     * θ measures from the +y pole (θ 0 gives y = radius) and φ turns in the x-z plane.
     */
    private static Vec3 spherePoint(float radius, float theta, float phi) {
        float st = Mth.m_14031_(theta);
        return new Vec3((double)(radius * st * Mth.m_14089_(phi)), (double)(radius * Mth.m_14089_(theta)), (double)(radius * st * Mth.m_14031_(phi)));
    }

    /**
     * Builds a flat ribbon between two points, width on each side, offset along the direction
     * perpendicular to the segment in the x-z plane.
     */
    private static void emitStroke(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, float x0, float y0, float z0, float x1, float y1, float z1, float width, int alpha, float glow) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float len = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // Near-zero length is dropped before dividing by len.
        if (len < 1.0E-4F) {
            return;
        }
        // dy counts toward len but not toward the offset, so a sloped stroke comes out slightly
        // narrower than width.
        float sx = -dz / len * width;
        float sz = dx / len * width;
        // u stretches with length: the top bar has len 0.76, so u runs to 1.824. Strokes of about
        // 0.33 or shorter keep the 0.8 minimum.
        emitTexturedQuad(vc, matrix, normal, new Vec3(x0 - sx, y0, z0 - sz), new Vec3(x0 + sx, y0, z0 + sz), new Vec3(x1 + sx, y1, z1 + sz), new Vec3(x1 - sx, y1, z1 - sz), shade(GOLD, glow), shade(GOLD_HOT, glow), alpha, Math.max(0.8F, len * 2.4F));
    }

    private static int shade(int color, float glow) {
        // Scale is clamped to 0.7..2.2 and each channel capped at 255; for example a channel of
        // 200 at glow 1.15 becomes 230.
        float scale = Mth.m_14036_(glow, 0.7f, 2.2f);
        int r = Mth.m_14045_((int)((float)(color >> 16 & 0xFF) * scale), 0, 255);
        int g = Mth.m_14045_((int)((float)(color >> 8 & 0xFF) * scale), 0, 255);
        int b = Mth.m_14045_((int)((float)(color & 0xFF) * scale), 0, 255);
        return r << 16 | g << 8 | b;
    }

    /**
     * The colour changes between the a-b edge and the c-d edge, and UVs come from each corner's
     * own x-z position instead of fixed corners.
     */
    private static void emitUvQuad(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int colorA, int colorB, int alpha, float radius) {
        ZhenYueJinZhangModel.texVertex(vc, matrix, normal, a, colorA, alpha, ZhenYueJinZhangModel.planarU(a, radius), ZhenYueJinZhangModel.planarV(a, radius));
        ZhenYueJinZhangModel.texVertex(vc, matrix, normal, b, colorA, alpha, ZhenYueJinZhangModel.planarU(b, radius), ZhenYueJinZhangModel.planarV(b, radius));
        ZhenYueJinZhangModel.texVertex(vc, matrix, normal, c, colorB, alpha, ZhenYueJinZhangModel.planarU(c, radius), ZhenYueJinZhangModel.planarV(c, radius));
        ZhenYueJinZhangModel.texVertex(vc, matrix, normal, d, colorB, alpha, ZhenYueJinZhangModel.planarU(d, radius), ZhenYueJinZhangModel.planarV(d, radius));
    }

    private static float planarU(Vec3 p, float radius) {
        // Projects onto the texture from above: x from −radius to radius maps to u from 0 to 1.
        // The upper and lower hemispheres share texels, because y is ignored.
        return 0.5F + (float)p.f_82479_ / (2.0F * radius);
    }

    private static float planarV(Vec3 p, float radius) {
        // v is flipped, so z = radius gives v 0 and z = −radius gives v 1.
        return 0.5F - (float)p.f_82481_ / (2.0F * radius);
    }

    /**
     * Corners a and b take colorA with u 0, c and d take colorB with u equal to uvScale; v is 1 on
     * a and d and 0 on b and c.
     */
    private static void emitTexturedQuad(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int colorA, int colorB, int alpha, float uvScale) {
        ZhenYueJinZhangModel.texVertex(vc, matrix, normal, a, colorA, alpha, 0.0F, 1.0F);
        ZhenYueJinZhangModel.texVertex(vc, matrix, normal, b, colorA, alpha, 0.0F, 0.0F);
        ZhenYueJinZhangModel.texVertex(vc, matrix, normal, c, colorB, alpha, uvScale, 0.0F);
        ZhenYueJinZhangModel.texVertex(vc, matrix, normal, d, colorB, alpha, uvScale, 1.0F);
    }

    private static void texVertex(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, Vec3 pos, int color, int alpha, float u, float v) {
        // Every vertex gets the same upward normal (0, 1, 0) through the normal matrix, including
        // sphere and tab quads, plus a fixed packed light value. Alpha is clamped again here.
        vc.m_252986_(matrix, (float)pos.f_82479_, (float)pos.f_82480_, (float)pos.f_82481_).m_6122_(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, Mth.m_14045_(alpha, 0, 255)).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
    }
}
