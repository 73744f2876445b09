/*
 * Draws a crescent-shaped blade as raw quads, with no model parts. A static initializer samples
 * twenty-one stations along a circular arc from 125 to 235 degrees in the Y-Z plane and stores
 * four points around each one, giving a diamond cross-section that shrinks toward both tips.
 * render scales the pose, gets one buffer and emits four quads per arc segment. Each quad has a
 * fixed normal, a shade of one body colour and a constant light value.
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
 * 风刃术 wind blade: one glowing crescent (月牙) ribbon, tapered at both ends and built from
 * {@link #SEGMENTS} precomputed stations.
 */
public final class FengRenShuBladeModel {
	private static final ResourceLocation WHITE = ResourceLocation
            .m_135820_("teldavo_cultivation:textures/entity/spell_solid_white.png");
    private static final RenderType RENDER_TYPE = RenderType.m_110473_(WHITE);

    /**
     * Number of arc segments; each point array holds SEGMENTS + 1 stations, both ends included.
     */
    public static final int SEGMENTS = 20;
    public static final float DRAW_SCALE = 1.18F;
    public static final float ARC_RADIUS = 0.80F;
    public static final float ARC_WIDTH = 0.20F;
    public static final float ARC_THICK = 0.11F;
    /**
     * The arc's circle is centred at y = CY, z = -CZ before DRAW_SCALE is applied.
     */
    public static final float CY = 0.04F;
    public static final float CZ = 0.50F;
    public static final float THETA0 = (float) Math.toRadians(125.0F);
    public static final float THETA1 = (float) Math.toRadians(235.0F);

    // FX colour
    public static final int BODY_R = 70;
    public static final int BODY_G = 198;
    public static final int BODY_B = 92;
    public static final int ALPHA = 168;

    /**
     * These arrays must stay declared above the static block, because static initializers run in
     * textual order and the block writes into them.
     */
    private static final Vec3[] OUTER = new Vec3[SEGMENTS + 1];
    private static final Vec3[] INNER = new Vec3[SEGMENTS + 1];
    private static final Vec3[] PLUS = new Vec3[SEGMENTS + 1];
    private static final Vec3[] MINUS = new Vec3[SEGMENTS + 1];

    static {
        precompute();
    }

    private FengRenShuBladeModel() {
    }

    public static float taper(int i) {
        // A sine profile with a floor: station 10 gets 1.0, while stations 0 and 20 get 0.025
        // instead of zero, so the tips keep a sliver of width.
        float t = i / (float) SEGMENTS;
        return Math.max(0.025F, (float) Math.sin(t * Math.PI));
    }

    /**
     * Writes into caller-supplied arrays instead of allocating. Example: station 10 has theta =
     * 180 degrees, giving centre (0, 0.04, 0.30) and unit radial (0, 0, 1), so the crescent's
     * midpoint bulges toward +Z.
     */
    public static void sampleRing(int i, float[] center, float[] radial) {
        float t = i / (float) SEGMENTS;
        float theta = THETA0 + t * (THETA1 - THETA0);
        float s = (float) Math.sin(theta);
        float c = (float) Math.cos(theta);
        center[0] = 0.0F;
        center[1] = CY + ARC_RADIUS * s;
        center[2] = -(CZ + ARC_RADIUS * c);
        radial[0] = 0.0F;
        radial[1] = s;
        radial[2] = -c;
    }

    private static void precompute() {
        float[] c = new float[3];
        float[] r = new float[3];
        for (int i = 0; i <= SEGMENTS; i++) {
            sampleRing(i, c, r);
            float tap = taper(i);
            // Half width runs along the radial direction and half thickness along X, so OUTER,
            // INNER, PLUS and MINUS are the four corners of a diamond around the centre; at
            // station 10 the full width is 0.20 and the thickness 0.11.
            float hw = 0.5F * ARC_WIDTH * tap;
            float ht = 0.5F * ARC_THICK * tap;
            Vec3 mid = new Vec3(c[0], c[1], c[2]);
            Vec3 rad = new Vec3(r[0], r[1], r[2]);
            OUTER[i] = mid.m_82549_(rad.m_82490_(hw));
            INNER[i] = mid.m_82546_(rad.m_82490_(hw));
            PLUS[i] = mid.m_82520_(ht, 0, 0);
            MINUS[i] = mid.m_82520_(-ht, 0, 0);
        }
    }

    /**
     * Draw the ribbon in the given pose, scaled by {@link #DRAW_SCALE}. Alpha scales the ribbon's opacity;
     * nothing is drawn when it rounds down to zero.
     */
    public static void render(PoseStack pose, MultiBufferSource bufferSource, float alpha) {
        // Example: alpha 1.0 gives 168 and 0.5 gives 84; alpha below about 0.006 truncates to 0
        // and skips drawing, and anything above about 1.52 clamps at 255.
        int a = Mth.m_14045_((int) (ALPHA * alpha), 0, 255);
        if (a <= 0) {
            return;
        }
        RenderSystem.enableBlend();
        VertexConsumer vc = bufferSource.m_6299_(RENDER_TYPE);
        // The scale is applied inside a push/pop pair, so the caller's pose is unchanged on
        // return.
        pose.m_85836_();
		pose.m_85841_(DRAW_SCALE, DRAW_SCALE, DRAW_SCALE);
        emitRibbon(vc, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), a);
        pose.m_85849_();
    }

    private static void emitRibbon(VertexConsumer vc, Matrix4f m, Matrix3f n, int a) {
        // Shade factors darken the body colour per face: the face quad keeps it unchanged, the
        // sides use 0.84 (58, 166, 77) and the back uses 0.70.
        int face = pack(1.00F);
        int side = pack(0.84F);
        int back = pack(0.70F);
        for (int i = 0; i < SEGMENTS; i++) {
            // Each iteration joins station i to i+1 around the diamond: outer to plus, plus to
            // inner, inner to minus, minus to outer. The normals are constants rather than
            // computed from the points.
            strip(vc, m, n, OUTER[i], PLUS[i], PLUS[i + 1], OUTER[i + 1], face, a, 0.20F, 0.30F, 0.70F);
            strip(vc, m, n, PLUS[i], INNER[i], INNER[i + 1], PLUS[i + 1], side, a, 0.50F, 0.20F, 0.30F);
            strip(vc, m, n, INNER[i], MINUS[i], MINUS[i + 1], INNER[i + 1], back, a, -0.20F, -0.30F, -0.70F);
            strip(vc, m, n, MINUS[i], OUTER[i], OUTER[i + 1], MINUS[i + 1], side, a, -0.50F, -0.20F, 0.30F);
        }
    }

    private static void strip(VertexConsumer vc, Matrix4f m, Matrix3f n, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha,
                      float nx, float ny, float nz) {
        vert(vc, m, n, a, color, alpha, nx, ny, nz);
        vert(vc, m, n, b, color, alpha, nx, ny, nz);
        vert(vc, m, n, c, color, alpha, nx, ny, nz);
        vert(vc, m, n, d, color, alpha, nx, ny, nz);
    }

    /**
     * Packs clamped 8-bit channels as 0xRRGGBB; vert unpacks the same layout, so the two must
     * change together.
     */
    private static int pack(float shade) {
        int r = Mth.m_14045_((int) (BODY_R * shade), 0, 255);
        int g = Mth.m_14045_((int) (BODY_G * shade), 0, 255);
        int b = Mth.m_14045_((int) (BODY_B * shade), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    private static void vert(VertexConsumer vc, Matrix4f m, Matrix3f n, Vec3 p, int color, int alpha,
                     float nx, float ny, float nz) {
        // Every vertex uses texture coordinate (0, 0) of a solid white texture, the default
        // overlay and one fixed packed light, so the visible colour comes from the vertex colour
        // alone and does not follow world lighting.
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .m_7421_(0, 0)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(n, nx, ny, nz)
                .m_5752_();
    }
}
