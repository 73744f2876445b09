/*
 * Draws a blooming lotus of flat cards around a small glowing core straight into vertex buffers,
 * without any model parts. render turns the entity's bloom, dissipate and hit-shake fractions into
 * one alpha and a petal scale, may jitter the pose, then emits a two-box core, eight two-sided
 * petal cards and, under strong shake, two spark boxes. Boxes go through emitBox and colorQuad
 * with fixed per-face normals, petals through emitPetalCard and texturedQuad with computed
 * normals, and each vertex is written by texVertex or colorVertex.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.FireLotusShieldEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class FireLotusShieldModel {
    public static final ResourceLocation PETAL_TEXTURE = new ResourceLocation("teldavo_cultivation", "textures/entity/fire_lotus_petal.png");
    private static final ResourceLocation WHITE = ResourceLocation.m_135820_("teldavo_cultivation:textures/entity/spell_solid_white.png");
    private static final RenderType PETAL_TYPE = RenderType.m_234338_(PETAL_TEXTURE);
    private static final RenderType CORE_TYPE = RenderType.m_234338_(WHITE);
    private static final int CORE = 0xFFE070;
    private static final int CORE_HOT = 0xFFF6C8;
    private static final int PETAL_TIP = 0xFFC050;

    private FireLotusShieldModel() {
    }

    public static void render(final PoseStack pose, final MultiBufferSource buffers, final FireLotusShieldEntity entity, final float partialTick) {
        final float bloom = entity.bloom01();
        final float dissipate = entity.dissipate01();
        final float shake = entity.hitShake01(partialTick);
        final float age = entity.ageTicks() + partialTick;
        // Alpha rises from 0.5 to 1.0 with bloom and falls to zero as dissipate reaches 1; bloom 1
        // with dissipate 0.5 gives 0.5, and bloom 0 with dissipate 0.96 gives 0.02, which the next
        // line skips before anything is pushed.
        final float alpha = (0.5F + 0.5F * bloom) * (1.0F - dissipate);
        if (alpha <= 0.02F) return;
        // With the bloom term scaled by 0.0F, openRad is half pi at any bloom, so its sine is 1
        // and outwardOff below comes to 0.24.
        final float openRad = (float) Math.toRadians(90.0F + 0.0F * bloom);
        // Petal scale runs from 0.20 at bloom 0 to 0.66 at full bloom and shrinks to zero with
        // dissipate.
        final float pscale = (0.20F + 0.46F * bloom) * (1.0F - dissipate);

        pose.m_85836_();
        if (shake > 0.0F) {
            // Sines and cosines at unrelated rates keep the three offsets out of step; at shake 1
            // they swing up to 0.045 on x, 0.032 on y and 0.018 on z.
            pose.m_252880_(Mth.m_14031_(age * 1.7F) * 0.045F * shake, Mth.m_14089_(age * 2.1F) * 0.032F * shake, Mth.m_14031_(age * 1.35F) * 0.018F * shake);
            pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(age * 2.4F) * 7.0F * shake));
            pose.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14089_(age * 1.9F) * 4.0F * shake));
        }
        pose.m_252880_(0.0F, -0.06F * dissipate, 0.0F);
        RenderSystem.enableBlend();

        // Alpha 1.0 gives 255 here, and the hot inner box then gets 234 from its 0.92 factor.
        final int alphaInt = Mth.m_14045_((int) (alpha * 255.0F), 0, 255);
        PoseStack.Pose last = pose.m_85850_();
        VertexConsumer core = buffers.m_6299_(CORE_TYPE);
        // The hot box is narrower but reaches to z 0.110, past the outer box's 0.070, so it shows
        // through the front.
        emitBox(core, last.m_252922_(), last.m_252943_(), -0.045F, -0.045F, -0.030F, 0.045F, 0.045F, 0.070F, CORE, alphaInt);
        emitBox(core, last.m_252922_(), last.m_252943_(), -0.022F, -0.022F, -0.010F, 0.022F, 0.022F, 0.110F, CORE_HOT, (int) (alphaInt * 0.92F));

        VertexConsumer petals = buffers.m_6299_(PETAL_TYPE);
        last = pose.m_85850_();
        final Vec3 axis = new Vec3(0.0D, 0.0D, 1.0D);
        // At full bloom pscale 0.66 gives width 0.264 and height 0.4752; emitPetalCard applies
        // width on each side of the centre.
        final float width = 0.20F * pscale * 2.0F;
        final float height = 0.36F * pscale * 2.0F;
        final float outwardOff = 0.070F + 0.170F * Mth.m_14031_(openRad);
        // eight petals spaced a quarter of PI apart, with a slight sway
        for (int i = 0; i < 8; i++) {
            // Eight steps of 0.7853982 cover the full circle, and adding i to the sway phase keeps
            // each petal's sway of up to 0.05 out of step with its neighbours.
            final float ang = i * 0.7853982F + 0.05F * Mth.m_14031_(age * 0.13F + i);
            final Vec3 outward = new Vec3(Mth.m_14089_(ang), Mth.m_14031_(ang), 0.0D);
            emitPetalCard(petals, last.m_252922_(), last.m_252943_(), axis, outward, openRad, outwardOff, width, height, alphaInt);
        }

        // Sparks only appear above shake 0.15 and fade with it; at shake 1 spark is 0.18, so one
        // box spans x 0.18 to 0.22 and the other -0.23 to -0.18.
        if (shake > 0.15F) {
            VertexConsumer sparks = buffers.m_6299_(CORE_TYPE);
            last = pose.m_85850_();
            final float spark = shake * 0.18F;
            emitBox(sparks, last.m_252922_(), last.m_252943_(), spark, 0.030F, 0.020F, spark + 0.040F, 0.080F, 0.060F, PETAL_TIP, (int) (alphaInt * shake));
            emitBox(sparks, last.m_252922_(), last.m_252943_(), -spark - 0.050F, -0.020F, 0.030F, -spark, 0.030F, 0.070F, CORE_HOT, (int) (alphaInt * shake));
        }
        pose.m_85849_();
    }

    private static void emitPetalCard(final VertexConsumer vc, final Matrix4f matrix, final Matrix3f normal, final Vec3 axis, final Vec3 outward, final float openRad, final float outwardOff, final float width, final float height, final int alpha) {
        Vec3 tip = axis.m_82490_(Mth.m_14089_(openRad)).m_82549_(outward.m_82490_(Mth.m_14031_(openRad)));
        if (tip.m_82556_() < 1.0e-8D) return;
        tip = tip.m_82541_();
        // With axis z and outward (cos a, sin a, 0) this cross product is (-sin a, cos a, 0); the
        // x fallback only covers parallel or zero inputs.
        Vec3 right = axis.m_82537_(outward);
        if (right.m_82556_() < 1.0e-8D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }
        // The card base sits outwardOff along outward, lifted 12 percent of height along tip; r is
        // a half-width, so the card is twice width across and height tall.
        final Vec3 c = outward.m_82490_(outwardOff).m_82549_(tip.m_82490_(height * 0.12F));
        final Vec3 r = right.m_82490_(width);
        final Vec3 u = tip.m_82490_(height);
        final Vec3 p0 = c.m_82546_(r);
        final Vec3 p1 = c.m_82549_(r);
        final Vec3 p2 = c.m_82549_(r).m_82549_(u);
        final Vec3 p3 = c.m_82546_(r).m_82549_(u);
        texturedQuad(vc, matrix, normal, p0, p1, p2, p3, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, alpha);
        // The back face lists the corners in reverse order, which flips the computed normal, while
        // each corner keeps its UV so the texture lines up; the back is drawn at 88 percent alpha.
        texturedQuad(vc, matrix, normal, p0, p3, p2, p1, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, (int) (alpha * 0.88F));
    }

    private static void emitBox(final VertexConsumer vc, final Matrix4f matrix, final Matrix3f normal, final float minX, final float minY, final float minZ, final float maxX, final float maxY, final float maxZ, final int color, final int alpha) {
        // The int casts in render can yield zero here, in which case nothing is emitted.
        if (alpha <= 0) return;
        final Vec3 nnn = new Vec3(minX, minY, minZ);
        final Vec3 nnp = new Vec3(minX, minY, maxZ);
        final Vec3 npn = new Vec3(minX, maxY, minZ);
        final Vec3 npp = new Vec3(minX, maxY, maxZ);
        final Vec3 pnn = new Vec3(maxX, minY, minZ);
        final Vec3 pnp = new Vec3(maxX, minY, maxZ);
        final Vec3 ppn = new Vec3(maxX, maxY, minZ);
        final Vec3 ppp = new Vec3(maxX, maxY, maxZ);
        // Each face has a fixed axis normal and its own brightness: +y 1.18, +z 1.10, +x 0.95, -x
        // 0.86, -z 0.72, -y 0.66.
        colorQuad(vc, matrix, normal, nnp, pnp, ppp, npp, shade(color, 1.10F), alpha, 0.0F, 0.0F, 1.0F);
        colorQuad(vc, matrix, normal, pnn, nnn, npn, ppn, shade(color, 0.72F), alpha, 0.0F, 0.0F, -1.0F);
        colorQuad(vc, matrix, normal, pnp, pnn, ppn, ppp, shade(color, 0.95F), alpha, 1.0F, 0.0F, 0.0F);
        colorQuad(vc, matrix, normal, nnn, nnp, npp, npn, shade(color, 0.86F), alpha, -1.0F, 0.0F, 0.0F);
        colorQuad(vc, matrix, normal, npn, npp, ppp, ppn, shade(color, 1.18F), alpha, 0.0F, 1.0F, 0.0F);
        colorQuad(vc, matrix, normal, nnn, pnn, pnp, nnp, shade(color, 0.66F), alpha, 0.0F, -1.0F, 0.0F);
    }

    private static int shade(final int color, final float factor) {
        // Both the factor and each channel are clamped; CORE 0xFFE070 at 1.18 gives red 300 to
        // 255, green 264 to 255 and blue 132, so 0xFFFF84.
        final float f = Mth.m_14036_(factor, 0.0F, 1.45F);
        final int r = Mth.m_14045_((int) (((color >> 16) & 0xFF) * f), 0, 255);
        final int g = Mth.m_14045_((int) (((color >> 8) & 0xFF) * f), 0, 255);
        final int b = Mth.m_14045_((int) ((color & 0xFF) * f), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    private static void texturedQuad(final VertexConsumer vc, final Matrix4f matrix, final Matrix3f normal, final Vec3 pointA, final Vec3 pointB, final Vec3 pointC, final Vec3 pointD, final float uA, final float vA, final float uB, final float vB, final float uC, final float vC, final float uD, final float vD, final int alpha) {
        Vec3 n = pointB.m_82546_(pointA).m_82537_(pointD.m_82546_(pointA));
        if (n.m_82556_() > 1.0e-8D) n = n.m_82541_();
        final float nx = (float) n.f_82479_;
        final float ny = (float) n.f_82480_;
        final float nz = (float) n.f_82481_;
        // Corner tints are fixed constants, so every petal card gets the same gradient across its
        // four corners.
        texVertex(vc, matrix, normal, pointA, 0xFF, 0xD2, 0x5A, alpha, uA, vA, nx, ny, nz);
        texVertex(vc, matrix, normal, pointB, 0xFF, 0x78, 0x28, alpha, uB, vB, nx, ny, nz);
        texVertex(vc, matrix, normal, pointC, 0xFF, 0x50, 0x18, alpha, uC, vC, nx, ny, nz);
        texVertex(vc, matrix, normal, pointD, 0xFF, 0x96, 0x32, alpha, uD, vD, nx, ny, nz);
    }

    private static void colorQuad(final VertexConsumer vc, final Matrix4f matrix, final Matrix3f normal, final Vec3 a, final Vec3 b, final Vec3 c, final Vec3 d, final int color, final int alpha, final float nx, final float ny, final float nz) {
        colorVertex(vc, matrix, normal, a, color, alpha, nx, ny, nz);
        colorVertex(vc, matrix, normal, b, color, alpha, nx, ny, nz);
        colorVertex(vc, matrix, normal, c, color, alpha, nx, ny, nz);
        colorVertex(vc, matrix, normal, d, color, alpha, nx, ny, nz);
    }

    private static void texVertex(final VertexConsumer vc, final Matrix4f matrix, final Matrix3f normal, final Vec3 pos, final int r, final int g, final int b, final int alpha, final float u, final float v, final float nx, final float ny, final float nz) {
        // Alpha is clamped again, and the default overlay and fixed packed light 0xF000F0 are
        // used, since render takes no light value from the caller.
        vc.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(r, g, b, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    private static void colorVertex(final VertexConsumer vc, final Matrix4f matrix, final Matrix3f normal, final Vec3 pos, final int color, final int alpha, final float nx, final float ny, final float nz) {
        // UV is pinned at 0,0, so every box vertex samples one point of the bound texture.
        vc.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }
}
