/*
 * Draws a sword directly into a vertex buffer from hard-coded box extents, with no baked model.
 * render reads the pose matrices and alpha once, then calls box for each piece. box expands the
 * extents into six shaded quads, and vertex writes each corner with a flat colour, a fixed UV and
 * full brightness. The blade runs along +z from the crossguard at z 0 to the tip at 1.5625, while
 * the grip, pommel and tassel extend down to z -0.875.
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
 * Procedural sword mesh built from thin axis-aligned, vertex-coloured boxes.
 */
public final class YuJianSwordModel {

    /**
     * Every vertex samples this texture at UV (0, 0), so the drawn colour comes from the vertex
     * colour.
     */
    private static final ResourceLocation WHITE = ResourceLocation.m_135820_("teldavo_cultivation:textures/entity/spell_solid_white.png");
    private static final RenderType RENDER_TYPE = RenderType.m_234338_(WHITE);

    /**
     * Colours are 0xRRGGBB with no alpha byte; alpha is passed separately to each box.
     */
    private static final int STEEL = 0xC8D0D8;
    private static final int STEEL_EDGE = 0x6E7480;
    private static final int STEEL_TIP = 0xECF0F8;
    private static final int GOLD = 0xD2A840;
    private static final int GOLD_DARK = 0x846828;
    private static final int HANDLE = 0x5C3624;
    private static final int HANDLE_WRAP = 0x3E261C;
    private static final int TASSEL = 0xA01C1C;
    private static final int TASSEL_DARK = 0x600C10;

    private YuJianSwordModel() {}

    public static void render(PoseStack pose, MultiBufferSource buffers, float alpha) {
        RenderSystem.enableBlend();
        VertexConsumer vc = buffers.m_6299_(RENDER_TYPE);
        PoseStack.Pose last = pose.m_85850_();
        Matrix4f m = last.m_252922_();
        Matrix3f n = last.m_252943_();
        // Alpha is scaled to a byte and clamped, so 0.5 gives 127. At 0 or below nothing is drawn.
        int a = Mth.m_14045_((int)(alpha * 255), 0, 255);
        if (a <= 0) return;

        // Blade, tip and inlaid centre line.
        box(vc, m, n, -0.0625f, -0.03125f, 0.0f, 0.0625f, 0.03125f, 1.375f, STEEL, a);
        box(vc, m, n, -0.03125f, -0.03125f, 1.375f, 0.03125f, 0.03125f, 1.5625f, STEEL_TIP, a);
        // The inlay's alpha is scaled to 92%, so a full 255 becomes 234.
        box(vc, m, n, -0.0125f, -0.0125f, 0.125f, 0.0125f, 0.0125f, 1.25f, GOLD, (int) (a * 0.92f));

        // Crossguard.
        box(vc, m, n, -0.25f, -0.03125f, -0.03125f, 0.25f, 0.03125f, 0.03125f, GOLD, a);

        // Grip and pommel.
        box(vc, m, n, -0.0625f, -0.0625f, -0.4375f, 0.0625f, 0.0625f, -0.0625f, HANDLE, a);
        // The pommel is wider than the grip and overlaps the grip's end at z -0.4375, capping it.
        box(vc, m, n, -0.09375f, -0.09375f, -0.5f, 0.09375f, 0.09375f, -0.375f, GOLD_DARK, a);
        // Tassel with a darker inner core.
        box(vc, m, n, -0.03125f, -0.03125f, -0.875f, 0.03125f, 0.03125f, -0.5f, TASSEL, (int) (a * 0.95f));
        // The core uses 80% alpha and stops at z -0.62, short of the outer tassel's top at -0.5.
        box(vc, m, n, -0.018f, -0.018f, -0.875f, 0.018f, 0.018f, -0.62f, TASSEL_DARK, (int) (a * 0.8f));
        // Grip wraps.
        box(vc, m, n, -0.07f, -0.07f, -0.3f, 0.07f, 0.07f, -0.26f, HANDLE_WRAP, a);
        box(vc, m, n, -0.07f, -0.07f, -0.18f, 0.07f, 0.07f, -0.14f, HANDLE_WRAP, a);

        // Blade edges along both sides.
        box(vc, m, n, -0.07f, -0.018f, 0.0f, -0.058f, 0.018f, 1.375f, STEEL_EDGE, a);
        // Mirrors the left edge: each strip spans 0.058 to 0.07 from the centre, overlapping the
        // blade face at 0.0625 and standing 0.0075 beyond it.
        box(vc, m, n,  0.058f, -0.018f, 0.0f, 0.07f, 0.018f, 1.375f, STEEL_EDGE, a);
    }

    /**
     * Corners are named by min (n) or max (p) on x, y and z, in that order. Each face passes its
     * outward unit normal and a shade factor, from 1.18 on top (brightest) to 0.66 underneath
     * (darkest).
     */
    private static void box(VertexConsumer vc, Matrix4f m, Matrix3f n,
                            float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ,
                            int color, int a) {
        Vec3 nnn = new Vec3(minX, minY, minZ);
        Vec3 nnp = new Vec3(minX, minY, maxZ);
        Vec3 npn = new Vec3(minX, maxY, minZ);
        Vec3 npp = new Vec3(minX, maxY, maxZ);
        Vec3 pnn = new Vec3(maxX, minY, minZ);
        Vec3 pnp = new Vec3(maxX, minY, maxZ);
        Vec3 ppn = new Vec3(maxX, maxY, minZ);
        Vec3 ppp = new Vec3(maxX, maxY, maxZ);

        // Each face lists its corners counter-clockwise as seen from outside along its normal.
        quad(vc, m, n, nnp, pnp, ppp, npp, shade(color, 1.10f), a, 0f, 0f, 1f);
        quad(vc, m, n, pnn, nnn, npn, ppn, shade(color, 0.72f), a, 0f, 0f, -1f);
        quad(vc, m, n, pnp, pnn, ppn, ppp, shade(color, 0.95f), a, 1f, 0f, 0f);
        quad(vc, m, n, nnn, nnp, npp, npn, shade(color, 0.86f), a, -1f, 0f, 0f);
        quad(vc, m, n, npn, npp, ppp, ppn, shade(color, 1.18f), a, 0f, 1f, 0f);
        quad(vc, m, n, nnn, pnn, pnp, nnp, shade(color, 0.66f), a, 0f, -1f, 0f);
    }

    /** Per-face brightness so the flat-coloured boxes keep some relief. */
    private static int shade(int color, float factor) {
        // The factor is clamped to 0..1.45 and each channel to 0..255, so brightening saturates;
        // for example, STEEL_TIP red 236 × 1.18 ≈ 278 becomes 255.
        float f = Mth.m_14036_(factor, 0f, 1.45f);
        int r = Mth.m_14045_((int) (((color >> 16) & 0xFF) * f), 0, 255);
        int g = Mth.m_14045_((int) (((color >> 8) & 0xFF) * f), 0, 255);
        int b = Mth.m_14045_((int) ((color & 0xFF) * f), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n,
                             Vec3 c1, Vec3 c2, Vec3 c3, Vec3 c4,
                             int color, int a, float nx, float ny, float nz) {
        vertex(vc, m, n, c1, color, a, nx, ny, nz);
        vertex(vc, m, n, c2, color, a, nx, ny, nz);
        vertex(vc, m, n, c3, color, a, nx, ny, nz);
        vertex(vc, m, n, c4, color, a, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, Vec3 v,
                               int color, int a, float nx, float ny, float nz) {
        // The position goes through the pose matrix and the normal through the normal matrix, so
        // shading follows the sword's rotation. Alpha is clamped again because callers of box pass
        // scaled values.
        vc.m_252986_(m, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(a, 0, 255))
                .m_7421_(0f, 0f)
                .m_86008_(OverlayTexture.f_118083_)
                // Full brightness.
                .m_85969_(15728880)
                .m_252939_(n, nx, ny, nz)
                .m_5752_();
    }
}
