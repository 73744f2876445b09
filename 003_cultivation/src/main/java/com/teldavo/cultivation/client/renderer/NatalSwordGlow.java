/*
 * Builds translucent glow geometry for a sword effect as coloured quads in the GLOW render type:
 * ribbons, discs, rings, a tapered blade silhouette and a layered fading trail. Callers pass a
 * VertexConsumer, normally from live or NOOP to draw nothing, plus a matrix. Every shape goes
 * through quad, which writes each face in both windings, and vertex, which transforms and colours
 * one corner. Colours come from the clamped tier tables and the tail tables. The camera-facing
 * shapes take their orientation from the vector to the origin, so they face the viewer when
 * positions are camera-relative.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class NatalSwordGlow extends RenderType {

    private NatalSwordGlow(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                           boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /**
     * Vertices written here carry only a position and a colour, matching the format given. QUADS
     * mode turns each run of four vertices into one face, so every emitter writes vertices in
     * multiples of four.
     */
    public static final RenderType GLOW = m_173215_("teldavo_natal_glow", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173091_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110685_(RenderStateShard.f_110136_)
                    .m_110663_(RenderStateShard.f_110113_)
                    .m_110675_(RenderStateShard.f_110125_)
                    .m_110691_(false));

    /**
     * Each forwarding method returns the delegate's own result. In a chain like
     * vertex(...).color(...), only the first call goes through the lookup, and the rest run on the
     * consumer it returned.
     */
    public static VertexConsumer live(net.minecraft.client.renderer.MultiBufferSource buffers) {
        return new Live(buffers);
    }

    // Looks up the glow buffer again on every call instead of holding one consumer.
    private record Live(net.minecraft.client.renderer.MultiBufferSource buffers) implements VertexConsumer {
        private VertexConsumer now() { return buffers.m_6299_(NatalSwordGlow.GLOW); }

        @Override public VertexConsumer m_5483_(double x, double y, double z) { return now().m_5483_(x, y, z); }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return now().m_6122_(r, g, b, a); }
        @Override public VertexConsumer m_7421_(float u, float v) { return now().m_7421_(u, v); }
        @Override public VertexConsumer m_7122_(int u, int v) { return now().m_7122_(u, v); }
        @Override public VertexConsumer m_7120_(int u, int v) { return now().m_7120_(u, v); }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return now().m_5601_(x, y, z); }
        @Override public void m_5752_() { now().m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { now().m_7404_(r, g, b, a); }
        @Override public void m_141991_() { now().m_141991_(); }
    }

    /**
     * Drops every vertex and returns itself, so a whole chain of drawing calls runs without
     * writing anything.
     */
    public static final VertexConsumer NOOP = new VertexConsumer() {
        @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() { }
        @Override public void m_7404_(int r, int g, int b, int a) { }
        @Override public void m_141991_() { }
    };

    /**
     * Five RGB rows, read through mainColor with the tier clamped to 0..4. A row has no alpha
     * entry, so it cannot be passed to quad directly.
     */
    public static final float[][] TIER_MAIN = {
            {0.86f, 0.90f, 0.96f},
            {1.00f, 1.00f, 0.98f},
            {1.00f, 0.86f, 0.40f},
            {1.00f, 0.80f, 0.45f},
            {1.00f, 0.98f, 0.90f},
    };

    /**
     * Paired row for row with TIER_MAIN and read through haloColor with the same clamp.
     */
    public static final float[][] TIER_HALO = {
            {0.60f, 0.70f, 0.85f},
            {0.80f, 0.90f, 1.00f},
            {1.00f, 0.72f, 0.25f},
            {0.75f, 0.45f, 1.00f},
            {1.00f, 0.92f, 0.60f},
    };

    /**
     * Indexed by trail layer: 0 is the halo, 1 the main colour and 2 the core. The widest layer is
     * the faintest, and the narrowest is fully opaque.
     */
    public static final float[] TAIL_WIDTHS  = {0.24f, 0.092f, 0.026f};
    public static final float[] TAIL_ALPHAS  = {0.55f, 0.92f, 1.00f};

    /**
     * Out-of-range tiers clamp to the nearest end, so -3 reads row 0 and 9 reads row 4. The table
     * row itself is returned, so writing into it changes the table.
     */
    public static float[] mainColor(int div) {
        return TIER_MAIN[Mth.m_14045_(div, 0, 4)];
    }

    public static float[] haloColor(int div) {
        return TIER_HALO[Mth.m_14045_(div, 0, 4)];
    }

    /**
     * The double coordinates are narrowed to float before the matrix is applied.
     */
    public static void vertex(VertexConsumer c, Matrix4f m, Vec3 p, float r, float g, float b, float a) {
        c.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, a).m_5752_();
    }

    // Emits the quad in both windings so it is visible from either side.
    public static void quad(VertexConsumer c, Matrix4f m, Vec3 a, float[] ca, Vec3 b, float[] cb,
                            Vec3 cc, float[] ccc, Vec3 d, float[] cd) {
        // Each colour array needs at least four entries with alpha at index 3. The second four
        // vertices repeat the first four in reverse.
        vertex(c, m, a, ca[0], ca[1], ca[2], ca[3]);
        vertex(c, m, b, cb[0], cb[1], cb[2], cb[3]);
        vertex(c, m, cc, ccc[0], ccc[1], ccc[2], ccc[3]);
        vertex(c, m, d, cd[0], cd[1], cd[2], cd[3]);
        vertex(c, m, d, cd[0], cd[1], cd[2], cd[3]);
        vertex(c, m, cc, ccc[0], ccc[1], ccc[2], ccc[3]);
        vertex(c, m, b, cb[0], cb[1], cb[2], cb[3]);
        vertex(c, m, a, ca[0], ca[1], ca[2], ca[3]);
    }

    public static void line(VertexConsumer c, Matrix4f m, Vec3 a, Vec3 b, float width,
                            float[] colorA, float[] colorB) {
        Vec3 seg = b.m_82546_(a);
        // A zero-length segment has no direction, so nothing is drawn.
        if (seg.m_82556_() < 1.0E-8) return;
        Vec3 mid = a.m_82549_(b).m_82490_(0.5);
        // The segment crossed with its midpoint is perpendicular to the line of sight. For
        // example, a=(0,0,-5) and b=(1,0,-5) give seg=(1,0,0) and mid=(0.5,0,-5), so side=(0,5,0),
        // which width 0.2 turns into (0,0.1,0).
        Vec3 side = seg.m_82537_(mid);
        // These fallbacks cover a segment aimed at the origin: first cross with world up, then use
        // the X axis if the segment is also vertical.
        if (side.m_82556_() < 1.0E-8) side = seg.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0E-8) side = new Vec3(1, 0, 0);
        // Half the width is applied on each side, so the strip's full width equals width.
        side = side.m_82541_().m_82490_(width * 0.5);

        quad(c, m,
                a.m_82549_(side), colorA,
                b.m_82549_(side), colorB,
                b.m_82546_(side), colorB,
                a.m_82546_(side), colorA);
    }

    public static void disc(VertexConsumer c, Matrix4f m, Vec3 center, float radius,
                            float[] rgb, float centerAlpha, int segments) {
        // A non-positive segment count also draws nothing, because the loop never runs.
        if (radius <= 0.001F || centerAlpha <= 0.001F) return;
        // The disc lies in the plane facing the origin. A centre at the origin falls back to +Z.
        Vec3 view = center.m_82556_() < 1.0E-8 ? new Vec3(0, 0, 1) : center.m_82541_();
        // up must not be nearly parallel to view, or the cross product collapses. u and v then
        // span the disc's plane as a unit pair.
        Vec3 up = Math.abs(view.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = up.m_82537_(view).m_82541_();
        Vec3 v = view.m_82537_(u).m_82541_();

        float[] cc = {rgb[0], rgb[1], rgb[2], centerAlpha};
        float[] rim = {rgb[0], rgb[1], rgb[2], 0.0F};
        for (int i = 0; i < segments; i++) {
            double t0 = Math.PI * 2 * i / segments;
            double t1 = Math.PI * 2 * (i + 1) / segments;
            Vec3 r0 = center.m_82549_(u.m_82490_(Math.cos(t0) * radius)).m_82549_(v.m_82490_(Math.sin(t0) * radius));
            Vec3 r1 = center.m_82549_(u.m_82490_(Math.cos(t1) * radius)).m_82549_(v.m_82490_(Math.sin(t1) * radius));
            // Passing r1 twice turns the quad into a triangle from the centre to two rim points.
            // Alpha fades from centerAlpha at the centre to 0 at the rim.
            quad(c, m, center, cc, r0, rim, r1, rim, r1, rim);
        }
    }

    public static void ring(VertexConsumer c, Matrix4f m, Vec3 center, Vec3 n, float inner, float outer,
                            float[] rgb, float alpha, int segments, double phaseRad) {
        // Same basis as disc but around n, with a zero normal treated as +Y.
        Vec3 normal = n.m_82556_() < 1.0E-8 ? new Vec3(0, 1, 0) : n.m_82541_();
        Vec3 up = Math.abs(normal.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = up.m_82537_(normal).m_82541_();
        Vec3 v = normal.m_82537_(u).m_82541_();

        float[] col = {rgb[0], rgb[1], rgb[2], alpha};
        // The outer edge keeps 35% of the alpha. For example, alpha 0.8 gives 0.28 outside while
        // the inner edge stays at 0.8.
        float[] soft = {rgb[0], rgb[1], rgb[2], alpha * 0.35f};
        for (int i = 0; i < segments; i++) {
            double t0 = phaseRad + Math.PI * 2 * i / segments;
            double t1 = phaseRad + Math.PI * 2 * (i + 1) / segments;
            Vec3 a  = center.m_82549_(u.m_82490_(Math.cos(t0) * inner)).m_82549_(v.m_82490_(Math.sin(t0) * inner));
            Vec3 b  = center.m_82549_(u.m_82490_(Math.cos(t1) * inner)).m_82549_(v.m_82490_(Math.sin(t1) * inner));
            Vec3 cc = center.m_82549_(u.m_82490_(Math.cos(t1) * outer)).m_82549_(v.m_82490_(Math.sin(t1) * outer));
            Vec3 d  = center.m_82549_(u.m_82490_(Math.cos(t0) * outer)).m_82549_(v.m_82490_(Math.sin(t0) * outer));
            quad(c, m, a, col, b, col, cc, soft, d, soft);
        }
    }

    // Pairs of {position along the blade in [-1, 1], half-width relative to halfLen}.
    private static final double[][] BLADE_PROFILE = {
            {-1.00, 0.050},
            {-0.64, 0.045},
            {-0.60, 0.240},
            {-0.52, 0.240},
            {-0.48, 0.100},
            { 0.66, 0.085},
            { 1.00, 0.000},
    };

    /**
     * Removes toCam's component along the blade and normalises the rest. For example,
     * centerRel=(0,0,-4) and dir=(1,0,0) give toCam=(0,0,4), dot 0, result (0,0,1).
     */
    public static Vec3 faceTowardCamera(Vec3 centerRel, Vec3 dir) {
        Vec3 d = dir.m_82556_() < 1.0E-8 ? new Vec3(0, 1, 0) : dir.m_82541_();
        Vec3 toCam = centerRel.m_82490_(-1);
        Vec3 n = toCam.m_82546_(d.m_82490_(toCam.m_82526_(d)));
        // When the camera looks straight along the blade, nothing remains after projection, so a
        // fixed perpendicular is used instead.
        if (n.m_82556_() < 1.0E-6) {
            n = d.m_82537_(new Vec3(0, 1, 0));
            if (n.m_82556_() < 1.0E-6) n = new Vec3(1, 0, 0);
        }
        return n.m_82541_();
    }

    public static void bladeAura(VertexConsumer c, Matrix4f m, Vec3 center, Vec3 dir, Vec3 face,
                                 double halfLen, float[] mainRgb, float[] haloRgb, float alphaScale,
                                 boolean surge) {
        Vec3 a = dir.m_82556_() < 1.0E-8 ? new Vec3(0, 1, 0) : dir.m_82541_();
        // w is the blade's width direction. A face parallel to the blade gives no width, and
        // nothing is drawn.
        Vec3 w = face.m_82537_(a);
        if (w.m_82556_() < 1.0E-8) return;
        w = w.m_82541_();

        // surge widens both layers by 12%, including the halo's constant pad, and multiplies halo
        // alpha by 1.4. With alphaScale 1, the halo alpha becomes 0.28 instead of 0.20, and the
        // main layer stays at 0.34.
        double s = surge ? 1.12 : 1.0;
        profileLayer(c, m, center, a, w, halfLen * 1.12, 2.4 * s, 0.10 * s, haloRgb, 0.20f * alphaScale * (surge ? 1.4f : 1.0f));
        profileLayer(c, m, center, a, w, halfLen * 1.04, 1.35 * s, 0.03, mainRgb, 0.34f * alphaScale);
    }

    /**
     * Walks the 6 spans between adjacent profile rows. Each span gets one quad toward +w and one
     * toward -w, opaque on the spine and transparent at the edge.
     */
    private static void profileLayer(VertexConsumer c, Matrix4f m, Vec3 center, Vec3 a, Vec3 w,
                                     double halfLen, double widthMul, double widthAdd,
                                     float[] rgb, float alpha) {
        float[] spine = {rgb[0], rgb[1], rgb[2], alpha};
        float[] edge = {rgb[0], rgb[1], rgb[2], 0.0f};
        for (int i = 0; i + 1 < BLADE_PROFILE.length; i++) {
            double u0 = BLADE_PROFILE[i][0];
            double u1 = BLADE_PROFILE[i + 1][0];
            // For example, a main layer with halfLen 1 arrives here as 1.04, and the wide rows get
            // 0.24×1.04×1.35+0.03 ≈ 0.367.
            double h0 = BLADE_PROFILE[i][1] * halfLen * widthMul + widthAdd;
            // At the tip row only 30% of the pad remains, so the main layer's tip is 0.009 wide
            // instead of 0.03.
            double h1 = BLADE_PROFILE[i + 1][1] * halfLen * widthMul + widthAdd * (u1 >= 0.99 ? 0.3 : 1.0);
            Vec3 s0 = center.m_82549_(a.m_82490_(u0 * halfLen));
            Vec3 s1 = center.m_82549_(a.m_82490_(u1 * halfLen));
            quad(c, m, s0, spine, s1, spine, s1.m_82549_(w.m_82490_(h1)), edge, s0.m_82549_(w.m_82490_(h0)), edge);
            quad(c, m, s0, spine, s1, spine, s1.m_82546_(w.m_82490_(h1)), edge, s0.m_82546_(w.m_82490_(h0)), edge);
        }
    }

    public static void bladeShell(VertexConsumer c, Matrix4f m, Vec3 center, Vec3 dir, Vec3 face,
                                  double halfLen, float[] rgb, float alphaScale) {
        Vec3 a = dir.m_82556_() < 1.0E-8 ? new Vec3(0, 1, 0) : dir.m_82541_();
        Vec3 w = face.m_82537_(a);
        // Also skipped when the shell would be nearly invisible.
        if (w.m_82556_() < 1.0E-8 || alphaScale <= 0.004f) return;
        w = w.m_82541_();
        profileLayer(c, m, center, a, w, halfLen * 1.03, 1.30, 0.04, rgb, 0.34f * alphaScale);
    }

    /**
     * ageAlpha needs an entry for every point. The layers are drawn as halo, then main, then a
     * near-white core.
     */
    public static void trail(VertexConsumer c, Matrix4f m, List<Vec3> points, List<Float> ageAlpha,
                             float[] mainRgb, float[] haloRgb,
                             float widthScale, double nearFadeStart, double nearFadeEnd) {
        int n = points.size();
        if (n < 2) return;
        for (int layer = 0; layer < 3; layer++) {
            float width = TAIL_WIDTHS[layer] * widthScale;
            float[] rgb = layer == 0 ? haloRgb
                    : layer == 1 ? mainRgb : new float[]{1.0f, 1.0f, 0.97f};
            float baseAlpha = TAIL_ALPHAS[layer];
            for (int i = 0; i + 1 < n; i++) {
                Vec3 a = points.get(i);
                Vec3 b = points.get(i + 1);
                // t runs from 0 at the first point to 1 at the last, so the first point is the
                // widest and brightest.
                float ta = (float) i / (n - 1);
                float tb = (float) (i + 1) / (n - 1);
                // Width tapers to 18% and alpha falls with (1-t)². For example, with 5 points,
                // point 2 has t=0.5, a width factor of 0.59 and an alpha factor of 0.25.
                float wa = width * (0.18f + 0.82f * (1.0f - ta));
                float wb = width * (0.18f + 0.82f * (1.0f - tb));
                float fa = nearFade(a, nearFadeStart, nearFadeEnd) * ageAlpha.get(i);
                float fb = nearFade(b, nearFadeStart, nearFadeEnd) * ageAlpha.get(i + 1);
                float[] ca = {rgb[0], rgb[1], rgb[2], baseAlpha * (1.0f - ta) * (1.0f - ta) * fa};
                float[] cb = {rgb[0], rgb[1], rgb[2], baseAlpha * (1.0f - tb) * (1.0f - tb) * fb};
                // Skipped when both ends are nearly transparent.
                if (ca[3] <= 0.004f && cb[3] <= 0.004f) continue;
                Vec3 seg = b.m_82546_(a);
                if (seg.m_82556_() < 1.0E-8) continue;
                Vec3 mid = a.m_82549_(b).m_82490_(0.5);
                Vec3 side = seg.m_82537_(mid);
                if (side.m_82556_() < 1.0E-8) side = seg.m_82537_(new Vec3(0, 1, 0));
                // Unlike line, there is no X-axis fallback, so a vertical segment aimed at the
                // origin is skipped.
                if (side.m_82556_() < 1.0E-8) continue;
                // side is scaled by the full wa, so each ribbon is 2·wa wide.
                side = side.m_82541_();
                quad(c, m,
                        a.m_82549_(side.m_82490_(wa)), ca, b.m_82549_(side.m_82490_(wb)), cb,
                        b.m_82546_(side.m_82490_(wb)), cb, a.m_82546_(side.m_82490_(wa)), ca);
                // Layers 1 and 2 add a second ribbon turned 90° about the segment, 70% as wide and
                // at 60% alpha. This keeps the strip visible when the first ribbon is edge-on.
                if (layer > 0) {
                    Vec3 cross = seg.m_82541_().m_82537_(side).m_82541_();
                    float[] cca = {ca[0], ca[1], ca[2], ca[3] * 0.6f};
                    float[] ccb = {cb[0], cb[1], cb[2], cb[3] * 0.6f};
                    quad(c, m,
                            a.m_82549_(cross.m_82490_(wa * 0.7f)), cca, b.m_82549_(cross.m_82490_(wb * 0.7f)), ccb,
                            b.m_82546_(cross.m_82490_(wb * 0.7f)), ccb, a.m_82546_(cross.m_82490_(wa * 0.7f)), cca);
                }
            }
        }
    }

    /**
     * Returns 0 within start of the origin and 1 beyond end, linear between. For example, start 1,
     * end 3 and distance 2 give 0.5. If end is not greater than start, the fade is off.
     */
    public static float nearFade(Vec3 cameraRelative, double start, double end) {
        double d = cameraRelative.m_82553_();
        if (end <= start) return 1.0f;
        return (float) Mth.m_14008_((d - start) / (end - start), 0.0, 1.0);
    }
}
