/*
 * Draws a glowing ice sword as untextured, coloured geometry into the buffer for one render type.
 * The sword points along +Z, with the handle, pommel and a frost tail behind it toward -Z.
 * `render` derives a 0–255 alpha and a pulse value from the age, then calls each part builder in
 * turn. Every builder breaks its shape into crystals (eight-sided double pyramids), boxes, quads
 * or triangles. Those all end in `vertex`, which writes one vertex with a flat colour, that alpha
 * and a per-face normal.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.systems.RenderSystem;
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

/**
 * Static-only geometry builder that holds no state between calls; the private constructor prevents
 * instances.
 */
public final class IceSwordProjectileModel {
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.m_135820_("minecraft:textures/misc/white.png");
    /**
     * One render type shared by every face, so all parts go into a single vertex consumer fetched
     * once per frame.
     */
    private static final RenderType RENDER_TYPE = RenderType.m_234338_(WHITE_TEXTURE);

    private static final int ICE_EDGE = 0xDCF6FF;
    private static final int ICE_BODY = 0x8EDBFF;
    private static final int ICE_DEEP = 0x3E8FD6;

    private static final int ICE_CORE = 0xF7FEFF;

    /**
     * Blade extent along Z: it starts at the rear point, is widest at the ring at `BLADE_WIDE_Z`
     * and narrows to the tip.
     */
    private static final float BLADE_REAR_Z = -0.30f;
    private static final float BLADE_WIDE_Z  =  0.40f;
    private static final float BLADE_TIP_Z   =  1.92f;

    /**
     * Half extents of the blade's widest ring: taller in Y than thick in X, giving a flat blade.
     */
    private static final float BLADE_HALF_H  = 0.27f;
    private static final float BLADE_HALF_W  = 0.09f;

    private IceSwordProjectileModel() {
    }

    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, float ageTicks, float alpha) {
        RenderSystem.enableBlend();
        VertexConsumer consumer = bufferSource.m_6299_(RENDER_TYPE);
        PoseStack.Pose last = poseStack.m_85850_();
        Matrix4f matrix = last.m_252922_();
        Matrix3f normal = last.m_252943_();
        // Alpha arrives as a fraction and is turned into a byte-range integer; each part later
        // scales this value by its own fraction.
        int a = Mth.m_14045_((int) (alpha * 255.0f), 0, 255);
        if (a <= 0) {
            return;
        }
        // Pulse is 0.94 plus 0.06 times a value taken from the age, so when that value is 1 the
        // pulse is exactly 1.0.
        float pulse = 0.94f + Mth.m_14031_(ageTicks * 0.26f) * 0.06f;

        // Each part is emitted into the same consumer with the same matrices, so the parts share
        // one transform and differ only in coordinates.
        emitBlade(consumer, matrix, normal, a, pulse);
        emitEdgeGlow(consumer, matrix, normal, a);
        emitGuard(consumer, matrix, normal, a, pulse);
        emitHandle(consumer, matrix, normal, a);
        emitPommel(consumer, matrix, normal, a);
        emitShards(consumer, matrix, normal, ageTicks, a);
        emitFrostTail(consumer, matrix, normal, ageTicks, a);
    }

    private static void emitBlade(VertexConsumer c, Matrix4f m, Matrix3f n, int a, float pulse) {
        // With a = 255 the outer blade gets 209 and the inner core below gets 127.
        int bodyA = (int) (a * 0.82f);
        int edge = shade(ICE_EDGE, pulse * 1.02f);
        // The body shade factor moves by the pulse's offset from 0.94, so the body brightens as
        // the pulse rises from its base.
        int body = shade(ICE_BODY, 0.90f + (pulse - 0.94f));
        int deep = shade(ICE_DEEP, 0.96f);
        int side = shade(ICE_BODY, 1.10f);
        emitCrystal(c, m, n, 0, 0,
                BLADE_WIDE_Z, BLADE_HALF_W, BLADE_HALF_H,
                BLADE_REAR_Z, BLADE_TIP_Z,
                edge, body, deep, side, bodyA);
        // A smaller, half-opaque core crystal sits inside the outer blade and stops short of both
        // its rear and its tip.
        int coreA = (int) (a * 0.50f);
        emitCrystal(c, m, n, 0, 0,
                BLADE_WIDE_Z, 0.045, 0.135,
                -0.16, 1.58,
                ICE_CORE, ICE_CORE, ICE_CORE, ICE_CORE, coreA);
    }

    /**
     * Ribbons trace the blade's outer ridges from the widest ring to the tip; the last two follow
     * the rear ridges at lower alpha.
     */
    private static void emitEdgeGlow(VertexConsumer c, Matrix4f m, Matrix3f n, int a) {
        int edgeA = (int) (a * 0.88f);
        int rearA = (int) (a * 0.58f);
        // Half thickness of each ribbon, so every ribbon is 0.04 wide.
        float h = 0.020f;
        edgeRibbonY(c, m, n,  BLADE_HALF_H, BLADE_WIDE_Z, 0, BLADE_TIP_Z, h, edgeA);
        edgeRibbonY(c, m, n, -BLADE_HALF_H, BLADE_WIDE_Z, 0, BLADE_TIP_Z, h, edgeA);
        edgeRibbonX(c, m, n,  BLADE_HALF_W, BLADE_WIDE_Z, 0, BLADE_TIP_Z, h, edgeA);
        edgeRibbonX(c, m, n, -BLADE_HALF_W, BLADE_WIDE_Z, 0, BLADE_TIP_Z, h, edgeA);
        edgeRibbonY(c, m, n,  BLADE_HALF_H, BLADE_WIDE_Z, 0, BLADE_REAR_Z, h, rearA);
        edgeRibbonY(c, m, n, -BLADE_HALF_H, BLADE_WIDE_Z, 0, BLADE_REAR_Z, h, rearA);
    }

    /**
     * A flat strip in the YZ plane runs from (y1, z1) to (y2, z2), `half` thick on each side in Y
     * and lit with an X-facing normal.
     */
    private static void edgeRibbonY(VertexConsumer c, Matrix4f m, Matrix3f n,
            float y1, float z1, float y2, float z2, float half, int a) {
        quad(c, m, n,
                new Vec3(0, y1 + half, z1), new Vec3(0, y1 - half, z1),
                new Vec3(0, y2 - half, z2), new Vec3(0, y2 + half, z2),
                ICE_CORE, a, 1.0f, 0.0f, 0.0f);
    }

    /**
     * The same strip lies in the XZ plane, offset in X and lit with a Y-facing normal.
     */
    private static void edgeRibbonX(VertexConsumer c, Matrix4f m, Matrix3f n,
            float x1, float z1, float x2, float z2, float half, int a) {
        quad(c, m, n,
                new Vec3(x1 + half, 0, z1), new Vec3(x1 - half, 0, z1),
                new Vec3(x2 - half, 0, z2), new Vec3(x2 + half, 0, z2),
                ICE_CORE, a, 0.0f, 1.0f, 0.0f);
    }

    /**
     * The cross-guard is a crystal wide in X (0.44) and thin in Y, spanning Z −0.40 to −0.13 just
     * behind the blade's rear.
     */
    private static void emitGuard(VertexConsumer c, Matrix4f m, Matrix3f n, int a, float pulse) {
        int gA = (int) (a * 0.90f);
        emitCrystal(c, m, n, 0, 0, -0.26, 0.44, 0.115, -0.40, -0.13,
                shade(ICE_EDGE, pulse), ICE_BODY, shade(ICE_DEEP, 1.02f), shade(ICE_BODY, 1.08f), gA);
    }

    /**
     * A thin box forms the grip from Z −0.72 to −0.32, and the two following boxes are slightly
     * wider bands wrapped around it.
     */
    private static void emitHandle(VertexConsumer c, Matrix4f m, Matrix3f n, int a) {
        emitBox(c, m, n, -0.048f, -0.048f, -0.72f, 0.048f, 0.048f, -0.32f,
                shade(ICE_BODY, 0.88f), (int) (a * 0.82f));
        emitBox(c, m, n, -0.062f, -0.062f, -0.46f, 0.062f, 0.062f, -0.42f,
                ICE_EDGE, (int) (a * 0.85f));
        emitBox(c, m, n, -0.062f, -0.062f, -0.58f, 0.062f, 0.062f, -0.54f,
                ICE_EDGE, (int) (a * 0.85f));
    }

    /**
     * The pommel crystal caps the grip's end, from Z −0.97 to −0.72.
     */
    private static void emitPommel(VertexConsumer c, Matrix4f m, Matrix3f n, int a) {
        int pA = (int) (a * 0.88f);
        emitCrystal(c, m, n, 0, 0, -0.84, 0.095, 0.095, -0.97, -0.72,
                ICE_EDGE, ICE_BODY, ICE_DEEP, shade(ICE_BODY, 1.06f), pA);
    }

    /**
     * Two small crystals float on either side of the guard and move with the age.
     */
    private static void emitShards(VertexConsumer c, Matrix4f m, Matrix3f n, float ageTicks, int a) {
        int sA = (int) (a * 0.70f);
        for (int i = 0; i < 2; i++) {
            float side = i == 0 ? 1.0f : -1.0f;
            // The second shard's 2.4 phase offset keeps the two shards from moving in step.
            float phase = i == 0 ? 0.0f : 2.4f;
            double bob = Mth.m_14031_(ageTicks * 0.21f + phase) * 0.05;
            double drift = Mth.m_14089_(ageTicks * 0.17f + phase) * 0.03;
            double cx = 0.36 * side;
            double cz = -0.04 + drift;
            // Each shard spans 0.13 ahead of and behind its drifting centre, so its length stays
            // 0.26.
            emitCrystal(c, m, n, cx, bob, cz, 0.050, 0.080, cz - 0.13, cz + 0.13,
                    ICE_CORE, ICE_EDGE, ICE_BODY, ICE_EDGE, sA);
        }
    }

    /**
     * Two crossed quads, one in the XZ plane and one in the YZ plane, taper from 0.52 wide at Z
     * −1.48 to 0.12 wide at Z −0.80.
     */
    private static void emitFrostTail(VertexConsumer c, Matrix4f m, Matrix3f n, float ageTicks, int a) {
        float flicker = 0.78f + Mth.m_14031_(ageTicks * 0.45f) * 0.12f;
        // With a = 255 and flicker 0.78 this gives 59, and the second quad then gets 42.
        int tA = (int) (a * 0.30f * flicker);
        quad(c, m, n,
                new Vec3(-0.26, 0, -1.48), new Vec3(-0.06, 0, -0.80),
                new Vec3(0.06, 0, -0.80), new Vec3(0.26, 0, -1.48),
                ICE_BODY, tA, 0.0f, 1.0f, 0.0f);
        quad(c, m, n,
                new Vec3(0, -0.26, -1.48), new Vec3(0, -0.06, -0.80),
                new Vec3(0, 0.06, -0.80), new Vec3(0, 0.26, -1.48),
                ICE_CORE, (int) (tA * 0.72f), 1.0f, 0.0f, 0.0f);
    }

    /**
     * Four ring vertices at `ringZ` join to a front apex and a back apex, giving eight triangles.
     * The four ring colours tint the faces.
     */
    private static void emitCrystal(VertexConsumer c, Matrix4f m, Matrix3f n,
            double cx, double cy, double ringZ,
            double halfWidthX, double halfWidthY,
            double backZ, double frontZ,
            int top, int right, int bottom, int left, int alpha) {
        Vec3 t = new Vec3(cx, cy + halfWidthY, ringZ);
        Vec3 r = new Vec3(cx + halfWidthX, cy, ringZ);
        Vec3 b = new Vec3(cx, cy - halfWidthY, ringZ);
        Vec3 l = new Vec3(cx - halfWidthX, cy, ringZ);
        Vec3 f = new Vec3(cx, cy, frontZ);
        Vec3 bk = new Vec3(cx, cy, backZ);

        // Front faces use the given colours, and their normals lean outward diagonally and
        // forward.
        triangle(c, m, n, t, r, f, top, alpha, 0.50f, 0.50f, 0.40f);
        triangle(c, m, n, r, b, f, right, alpha, 0.50f, -0.50f, 0.40f);
        triangle(c, m, n, b, l, f, bottom, alpha, -0.50f, -0.50f, 0.40f);
        triangle(c, m, n, l, t, f, left, alpha, -0.50f, 0.50f, 0.40f);
        // Back faces list their ring vertices in reverse order, use backward-leaning normals and
        // are darkened to 84%.
        triangle(c, m, n, r, t, bk, shade(top, 0.84f), alpha, 0.50f, 0.50f, -0.50f);
        triangle(c, m, n, b, r, bk, shade(right, 0.84f), alpha, 0.50f, -0.50f, -0.50f);
        triangle(c, m, n, l, b, bk, shade(bottom, 0.84f), alpha, -0.50f, -0.50f, -0.50f);
        triangle(c, m, n, t, l, bk, shade(left, 0.84f), alpha, -0.50f, 0.50f, -0.50f);
    }

    /**
     * Corner names encode min (n) or max (p) for X, Y and Z in that order.
     */
    private static void emitBox(VertexConsumer c, Matrix4f m, Matrix3f n,
            float minX, float minY, float minZ,
            float maxX, float maxY, float maxZ, int color, int alpha) {
        Vec3 nnn = new Vec3(minX, minY, minZ);
        Vec3 nnp = new Vec3(minX, minY, maxZ);
        Vec3 npn = new Vec3(minX, maxY, minZ);
        Vec3 npp = new Vec3(minX, maxY, maxZ);
        Vec3 pnn = new Vec3(maxX, minY, minZ);
        Vec3 pnp = new Vec3(maxX, minY, maxZ);
        Vec3 ppn = new Vec3(maxX, maxY, minZ);
        Vec3 ppp = new Vec3(maxX, maxY, maxZ);
        // Faces get fixed brightness factors, brightest on +Y (1.18) and darkest on −Y (0.66), so
        // the box reads as lit from above.
        quad(c, m, n, nnp, pnp, ppp, npp, shade(color, 1.10f), alpha, 0.0f, 0.0f, 1.0f);
        quad(c, m, n, pnn, nnn, npn, ppn, shade(color, 0.72f), alpha, 0.0f, 0.0f, -1.0f);
        quad(c, m, n, pnp, pnn, ppn, ppp, shade(color, 0.95f), alpha, 1.0f, 0.0f, 0.0f);
        quad(c, m, n, nnn, nnp, npp, npn, shade(color, 0.86f), alpha, -1.0f, 0.0f, 0.0f);
        quad(c, m, n, npn, npp, ppp, ppn, shade(color, 1.18f), alpha, 0.0f, 1.0f, 0.0f);
        quad(c, m, n, nnn, pnn, pnp, nnp, shade(color, 0.66f), alpha, 0.0f, -1.0f, 0.0f);
    }

    /**
     * Each 8-bit channel is scaled by the factor and truncated; for example, a channel of 200 at
     * 0.84 becomes 168.
     */
    private static int shade(int color, float factor) {
        float f = Mth.m_14036_(factor, 0.0f, 1.45f);
        int r = Mth.m_14045_((int) (((color >> 16) & 0xFF) * f), 0, 255);
        int g = Mth.m_14045_((int) (((color >> 8) & 0xFF) * f), 0, 255);
        int b = Mth.m_14045_((int) ((color & 0xFF) * f), 0, 255);
        // The result packs only RGB, and alpha is passed to `vertex` separately.
        return (r << 16) | (g << 8) | b;
    }

    // The render type takes quads, so a triangle is sent as a quad with its last vertex repeated.
    private static void triangle(VertexConsumer c, Matrix4f m, Matrix3f n,
            Vec3 a, Vec3 b, Vec3 d, int color, int alpha,
            float nx, float ny, float nz) {
        vertex(c, m, n, a, color, alpha, nx, ny, nz);
        vertex(c, m, n, b, color, alpha, nx, ny, nz);
        vertex(c, m, n, d, color, alpha, nx, ny, nz);
        vertex(c, m, n, d, color, alpha, nx, ny, nz);
    }

    /**
     * The four vertices are written in the order given, sharing one colour and one normal.
     */
    private static void quad(VertexConsumer c, Matrix4f m, Matrix3f n,
            Vec3 a, Vec3 b, Vec3 d, Vec3 e, int color, int alpha,
            float nx, float ny, float nz) {
        vertex(c, m, n, a, color, alpha, nx, ny, nz);
        vertex(c, m, n, b, color, alpha, nx, ny, nz);
        vertex(c, m, n, d, color, alpha, nx, ny, nz);
        vertex(c, m, n, e, color, alpha, nx, ny, nz);
    }

    /**
     * Every vertex uses texture coordinate (0, 0) of the white texture, so its visible colour
     * comes only from the vertex colour and alpha. The light value is the same constant for every
     * vertex.
     */
    private static void vertex(VertexConsumer c, Matrix4f m, Matrix3f n,
            Vec3 pos, int color, int alpha, float nx, float ny, float nz) {
        c.m_252986_(m, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(0.0f, 0.0f)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(n, nx, ny, nz)
                .m_5752_();
    }
}
