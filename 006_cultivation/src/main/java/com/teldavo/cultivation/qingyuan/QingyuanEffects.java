/*
 * Draws the client-side visuals of each qingyuan cast. draw builds a Frame from the cast's visual
 * age in seconds and the render targets, then dispatches on the cast's originating spell to a
 * routine that composes a few stroke primitives. ribbon and glow emit untextured quads into FLOW;
 * puff and sheet emit textured quads from a 2x2 atlas through texVertex; swords, puppets and wings
 * are drawn from rig meshes. Positions are handled as Vec3 values and written relative to the
 * cast's m_20182_ vector, so the pose stack must already be anchored at the cast. Two pairs of
 * WeakHashMaps keep per-cast position histories for the puppet and thunder trails, each advanced
 * at most once per cast age.
 */
package com.teldavo.cultivation.qingyuan;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side visuals for the qingyuan spells: swords, puppets, fields, wings
 * and the ribbon, puff and sheet strokes they are built from.
 */
public final class QingyuanEffects {
    private QingyuanEffects() {}

    /**
     * One full turn in radians, used for ring placement and for spacing swords evenly.
     */
    private static final double TAU = Math.PI * 2;

    /**
     * PUPPET_GLOW shares the puppet rig but keeps only the eye and heart-jade
     * meshes, which are drawn a second time with an emissive material.
     */
    private static final class Models {
        static final MoyuanPose.Rig SWORD = rig("flying_sword");
        static final MoyuanPose.Rig PUPPET = rig("puppet");
        /**
         * Relies on PUPPET being initialised first, which Java's textual order of static
         * initialisers guarantees; the filter keeps meshes whose name ends in "_eye" or is exactly
         * "heart_jade".
         */
        static final MoyuanPose.Rig PUPPET_GLOW = new MoyuanPose.Rig(PUPPET.bones(), PUPPET.clips(),
                PUPPET.meshes().stream().filter(m -> m.name().endsWith("_eye") || m.name().equals("heart_jade")).toList());

        /**
         * Sampled once from frame 0 of the "idle" clip and reused for every sword, so all swords
         * share one static pose.
         */
        static final Matrix4f[] SWORD_BIND = MoyuanPose.sample(SWORD, "idle", 0);
    }

    private static MoyuanPose.Rig rig(String file) {
        // For example "puppet" resolves to /assets/teldavo_cultivation/qingyuan/puppet.json on the
        // classpath.
        return MoyuanPose.loadResource("/assets/teldavo_cultivation/qingyuan/" + file + ".json");
    }

    /**
     * Pass extends RenderType so that FLOW can be built from RenderType's inherited factory and
     * state fields; the private constructor only exists because a subclass needs one.
     */
    private static final class Pass extends RenderType {
        private Pass() {
            super("unused", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {});
        }

        /**
         * The quad-mode render type behind every ribbon and glow vertex, with a 262144-byte buffer
         * so many strokes fit in one batch.
         */
        static final RenderType FLOW = m_173215_("qingyuan_flow", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 262144, false, true, RenderType.CompositeState.m_110628_().m_173292_(Pass.f_173091_)
                        .m_110685_(Pass.f_110136_).m_110661_(Pass.f_110110_).m_110687_(Pass.f_110115_).m_110675_(Pass.f_110123_).m_110691_(false));
    }

    /**
     * Per-draw bundle passed to every routine; t is the cast's visual age in seconds (visual ticks
     * divided by 20) and light is the packed light handed in by the caller.
     */
    private record Frame(QingyuanCast cast, double t, PoseStack pose, MultiBufferSource buffers, int light, VertexConsumer flow) {
        /**
         * Maps an offset in the cast's own frame, through cast.local, onto the cast's m_20182_
         * vector; callers usually pass model-space values times 16, as with shield centres and
         * bone positions.
         */
        Vec3 author(double x, double y, double z) {
            return cast.m_20182_().m_82549_(cast.local(x, y, z));
        }

        Vec3 author(Vec3 p) {
            return author(p.f_82479_, p.f_82480_, p.f_82481_);
        }
    }

    /**
     * Reading static fields of Models makes the JVM run its initialiser now, so the rig files are
     * loaded and the bind pose sampled before the first frame instead of during it; the hashCode
     * results are discarded.
     */
    static void preload() {
        Models.SWORD_BIND.hashCode();
        Models.PUPPET_GLOW.hashCode();
    }

    /**
     * Limits x to the range 0 to 1, for example 1.3 becomes 1 and -0.2 becomes 0.
     */
    private static double clamp(double x) {
        return Math.max(0, Math.min(1, x));
    }

    /**
     * Smoothstep of the clamped input, with zero slope at both ends: 0.25 gives 0.15625, 0.5 gives
     * 0.5 and anything at or beyond 1 gives 1.
     */
    private static double smooth(double x) {
        x = clamp(x);
        return x * x * (3 - 2 * x);
    }

    /**
     * Needs b greater than a and d greater than c. Example env(0.75, 0.55, 0.95, 3.4, 4.0): the
     * rise is smooth(0.5) = 0.5 and the fall term is smooth of a negative number, i.e. 0, so the
     * result is 0.5.
     */
    private static double env(double t, double a, double b, double c, double d) {
        // Rises from a to b, holds, then falls from c to d.
        return smooth((t - a) / (b - a)) * (1 - smooth((t - c) / (d - c)));
    }

    /**
     * Returns the fixed vector (0, 0, 1) when m_82556_ is below 1e-12, so equal points or a zero
     * tangent still give callers a usable direction.
     */
    private static Vec3 unit(Vec3 p) {
        return p.m_82556_() < 1e-12 ? new Vec3(0, 0, 1) : p.m_82541_();
    }

    /**
     * Subtracting the cast's m_20182_ vector puts the vertex in the space the pose matrix expects;
     * alpha is clamped here, so callers can pass envelope products outside 0 to 1. The FLOW buffer
     * is looked up from buffers on every call.
     */
    private static void vertex(Frame f, Vec3 p, float r, float g, float b, float alpha) {
        Vec3 q = p.m_82546_(f.cast.m_20182_());
        f.buffers.m_6299_(Pass.FLOW).m_252986_(f.pose.m_85850_().m_252922_(), (float) q.f_82479_, (float) q.f_82480_,
                (float) q.f_82481_).m_85950_(r, g, b, Math.max(0, Math.min(1, alpha))).m_5752_();
    }

    /**
     * Emits the corners in argument order, so winding is set by the caller; ribbon passes left,
     * right, right, left for each segment.
     */
    private static void quad(Frame f, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float r, float g, float blue, float alpha) {
        vertex(f, a, r, g, blue, alpha);
        vertex(f, b, r, g, blue, alpha);
        vertex(f, c, r, g, blue, alpha);
        vertex(f, d, r, g, blue, alpha);
    }

    /** Flat untextured strip along the points, tapering towards both ends. */
    private static void ribbon(Frame f, List<Vec3> points, double width, float r, float g, float b, double alpha) {
        // Below 0.002 nothing is drawn; at least two points are needed because the taper divides
        // by size minus 1 and each quad spans two points.
        if (alpha < 0.002 || points.size() < 2) {
            return;
        }
        Vec3[] left = new Vec3[points.size()], right = new Vec3[points.size()];
        for (int i = 0; i < points.size(); i++) {
            // The tangent is the next point minus the previous one, with indices clamped at the
            // ends, so the first and last points still get a direction from their single
            // neighbour.
            Vec3 tangent = points.get(Math.min(points.size() - 1, i + 1)).m_82546_(points.get(Math.max(0, i - 1)));
            // The reference vector is tilted slightly off vertical so a straight up or down
            // tangent is less likely to line up with it; if it does, unit falls back to its fixed
            // vector.
            Vec3 side = unit(tangent.m_82537_(new Vec3(0.03, 1 , 0.07)));
            // Taper is 0.1 at both ends and 1 in the middle; the 0.6 power widens the plateau.
            // With five points: i = 0 gives 0.1, i = 1 gives 0.1 + 0.9 * 0.707^0.6 ≈ 0.831, i = 2
            // gives 1.0.
            double taper = 0.1 + 0.9 * Math.pow(Math.max(0, Math.sin(Math.PI * i / (points.size() - 1))), 0.6);
            left[i] = points.get(i).m_82549_(side.m_82490_(width * taper));
            right[i] = points.get(i).m_82546_(side.m_82490_(width * taper));
        }
        // n points give n - 1 quads, each joining consecutive edge pairs.
        for (int i = 1; i < points.size(); i++) {
            quad(f, left[i - 1], right[i - 1], right[i], left[i], r, g, b, (float) alpha);
        }
    }

    /** A faint ribbon three times as wide under a brighter core ribbon. */
    private static void glow(Frame f, List<Vec3> points, double width, float r, float g, float b, double alpha) {
        // With alpha 1 the halo gets 0.1 and the core 0.7. Because ribbon drops strokes under
        // 0.002, the halo vanishes below alpha 0.02 while the core stays until about 0.00286.
        ribbon(f, points, width * 3, r, g, b, alpha * 0.1);
        ribbon(f, points, width, r, g, b, alpha * 0.7);
    }

    // Emits one vertex into a 2x2 atlas; tile picks the quadrant and u/v are inset slightly from its edges.
    private static void texVertex(Frame f, Vec3 p, float r, float g, float b, double alpha, double u, double v, int tile) {
        Vec3 q = p.m_82546_(f.cast.m_20182_());
        // Tiles 2 and 3 request QingyuanFxMaterial's variant with a true second argument, tiles 0
        // and 1 the false one, so tile choice also selects the material.
        VertexConsumer out = f.buffers.m_6299_(QingyuanFxMaterial.of("flow_atlas.png", tile == 2 || tile == 3));
        // tile % 2 picks the column and integer tile / 2 the row. For tile 3, u = 0 maps to (1 +
        // 0.008) / 2 = 0.504 and u = 1 to (1 + 0.008 + 0.984) / 2 = 0.996, keeping samples just
        // inside the quadrant.
        out.m_252986_(f.pose.m_85850_().m_252922_(), (float) q.f_82479_, (float) q.f_82480_, (float) q.f_82481_)
                .m_85950_(r, g, b, (float) clamp(alpha))
                .m_7421_((float) ((tile % 2 + 0.008 + u * 0.984) / 2), (float) ((tile / 2 + 0.008 + v * 0.984) / 2))
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(f.pose.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
    }

    /** Three crossed textured quads around one point, rotated by phase. */
    private static void puff(Frame f, Vec3 p, double w, double h, float r, float g, float b, double alpha,
            double phase, int tile) {
        // Same visibility cut-off as ribbon.
        if (alpha < 0.002) {
            return;
        }
        for (int k = 0; k < 3; k++) {
            // Adding 2.094 per plane spaces the three quads roughly a third of a turn apart, and
            // phase spins the whole set.
            double a = phase + k * 2.094;
            // The tilt swings between -0.4 and 0.4 over time, so the planes wobble instead of
            // staying level.
            double tilt = 0.4 * Math.sin(phase * 0.7 + k);
            Vec3 u = unit(new Vec3(Math.cos(a), Math.sin(a) * Math.sin(tilt), Math.sin(a) * Math.cos(tilt)));
            Vec3 v = unit(u.m_82537_(new Vec3(0.15, 1 , 0.07)));
            // Corners lie at p plus or minus u * w and v * h, so w and h are half-extents; the UV
            // corners (0,1), (1,1), (1,0), (0,0) follow the same order.
            texVertex(f, p.m_82546_(u.m_82490_(w)).m_82546_(v.m_82490_(h)), r, g, b, alpha, 0, 1, tile);
            texVertex(f, p.m_82549_(u.m_82490_(w)).m_82546_(v.m_82490_(h)), r, g, b, alpha, 1, 1, tile);
            texVertex(f, p.m_82549_(u.m_82490_(w)).m_82549_(v.m_82490_(h)), r, g, b, alpha, 1, 0, tile);
            texVertex(f, p.m_82546_(u.m_82490_(w)).m_82549_(v.m_82490_(h)), r, g, b, alpha, 0, 0, tile);
        }
    }

    /**
     * Textured strip along the points, four cells across, whose cross-section is
     * turned by roll; alpha feathers out towards the edges and both ends.
     */
    private static void sheet(Frame f, List<Vec3> points, double[] widths, float r, float g, float b,
            double alpha, double roll, int tile) {
        // widths needs at least one entry per point; with a single point the row loop draws
        // nothing.
        if (alpha < 0.002) {
            return;
        }
        // Four cells across means five sample positions per row.
        final int U = 4;
        Vec3[][] rows = new Vec3[points.size()][U + 1];
        for (int j = 0; j < points.size(); j++) {
            // Direction uses the same clamped neighbour difference as ribbon, so end rows are
            // oriented too.
            Vec3 d = unit(points.get(Math.min(points.size() - 1, j + 1)).m_82546_(points.get(Math.max(0, j - 1))));
            Vec3 x = unit(new Vec3(0, 1.0, 0.001).m_82537_(d));
            Vec3 y = d.m_82537_(x);
            // roll turns the cross-section between x and y: roll 0 lays it along x, roll of a
            // quarter turn along y.
            Vec3 side = x.m_82490_(Math.cos(roll)).m_82549_(y.m_82490_(Math.sin(roll)));
            for (int k = 0; k <= U; k++) {
                // The factor k / 4 * 2 - 1 runs -1, -0.5, 0, 0.5, 1, so each row spans from
                // -widths[j] to +widths[j] around the point.
                rows[j][k] = points.get(j).m_82549_(side.m_82490_((k / (double) U * 2 - 1) * widths[j]));
            }
        }
        for (int j = 1; j < points.size(); j++) {
            for (int k = 1; k <= U; k++) {
                for (int corner = 0; corner < 4; corner++) {
                    // Corners 0 and 1 take row j - 1 and corners 2 and 3 row j; corners 0 and 3
                    // take column k - 1 and 1 and 2 column k, giving the order (j-1,k-1), (j-1,k),
                    // (j,k), (j,k-1).
                    int a = corner < 2 ? j - 1 : j;
                    int c = corner == 0 || corner == 3 ? k - 1 : k;
                    double u = (double) a / (points.size() - 1);
                    double v = c / (double) U;
                    // The across term is 0 at both edges and 1 at the centre, e.g. v = 0.25 gives
                    // 1 - 0.25 = 0.75; the along term has no floor, unlike ribbon's taper, so the
                    // first and last rows are fully transparent.
                    double feather = (1 - Math.pow(2 * v - 1, 2)) * Math.pow(Math.max(0, Math.sin(Math.PI * u)), 0.6);
                    texVertex(f, rows[a][c], r, g, b, alpha * feather, u, v, tile);
                }
            }
        }
    }

    private static void sword(Frame f, Vec3 p, Vec3 direction, Vec3 plane, double sx, double sy, double sz, double alpha) {
        // The higher 0.01 cut-off skips the model draw for almost invisible swords; flying passes
        // 0 after a hit, which lands here.
        if (alpha < 0.01) {
            return;
        }
        // z follows direction, x comes from plane and z, and y from z and x; plane only has to
        // differ from the direction.
        Vec3 z = unit(direction), x = unit(plane.m_82537_(z)), y = z.m_82537_(x);
        Vec3 q = p.m_82546_(f.cast.m_20182_());
        Matrix4f mat = new Matrix4f().translation((float) q.f_82479_, (float) q.f_82480_, (float) q.f_82481_);
        // JOML setters name column then row, so x, y and z fill the first three columns and the
        // model's own X, Y and Z axes map onto them.
        Matrix4f rot = new Matrix4f().m00((float) x.f_82479_).m01((float) x.f_82480_).m02((float) x.f_82481_)
                .m10((float) y.f_82479_).m11((float) y.f_82480_).m12((float) y.f_82481_).m20((float) z.f_82479_)
                .m21((float) z.f_82480_).m22((float) z.f_82481_);

        f.pose.m_85836_();
        // The product applies scale first, then rotation, then translation, so sx, sy and sz
        // stretch the model along its own axes; flying uses 2.2 along z to lengthen the blade.
        f.pose.m_252931_(mat.mul(rot).scale((float) sx, (float) sy, (float) sz));
        QingyuanMesh.draw(Models.SWORD, Models.SWORD_BIND, f.pose, f.buffers.m_6299_(RenderType.m_110473_(QingyuanClient.asset("flying_sword.png"))),
                15728880, OverlayTexture.f_118083_, (float) alpha);
        f.pose.m_85849_();
    }

    /** Jagged glowing line from one point to another, its shape driven by seed and time. */
    private static void bolt(Frame f, Vec3 from, Vec3 to, int seed, double alpha) {
        // The basis here uses the same near-vertical reference as sheet, so bolts running straight
        // up fall back to unit's fixed vector.
        Vec3 z = unit(to.m_82546_(from));
        Vec3 x = unit(new Vec3(0, 1.0, 0.001).m_82537_(z));
        Vec3 y = z.m_82537_(x);
        List<Vec3> pts = new ArrayList<>();
        for (int j = 0; j < 25; j++) {
            // 25 points from u = 0 to 1; fade is sin(pi u)^0.55, which is 0 at both ends so the
            // bolt stays pinned to from and to.
            double u = j / 24.0, fade = Math.pow(Math.sin(Math.PI * u), 0.55);
            // Each axis sums two sines of different frequency whose phases shift with seed and
            // time, so bolts with different seeds differ and every bolt flickers; the x offset
            // reaches at most 0.14 * 1.32 ≈ 0.185.
            double nx = Math.sin(u * 13 + seed * 17 + f.t * 7) + 0.32 * Math.sin(u * 39 + seed * 5 - f.t * 11);
            double ny = Math.sin(u * 17 - seed * 13 - f.t * 6) + 0.28 * Math.sin(u * 47 + seed * 7 + f.t * 13);
            pts.add(from.m_165921_(to, u).m_82549_(x.m_82490_(nx * 0.14 * fade)).m_82549_(y.m_82490_(ny * 0.14 * fade)));
        }
        glow(f, pts, 0.0125f, 1.0f, 0.77f, 0.26f, alpha);
    }

    public static void draw(QingyuanCast cast, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Dividing visual ticks by 20 gives seconds, e.g. 33 ticks is 1.65 s, the hand-off point
        // used in flying.
        Frame f = new Frame(cast, cast.visualAge(partial) / 20.0f, pose, buffers, light, buffers.m_6299_(Pass.FLOW));

        // Spells not listed fall to the default branch and draw nothing.
        switch (cast.originatingSpell()) {
            case QINGYUAN_SWORD -> flying(f);
            case QINGYUAN_PUPPETS -> puppets(f);
            case QINGYUAN_WARD -> field(f, "ward_cast");
            case QINGYUAN_ESCAPE -> {
                // Wings are only drawn here when the owner's wing spell is not already active.
                boolean existing = cast.owner() != null
                        && QingyuanCombat.active(cast.owner(), Spell.QINGYUAN_WINGS);
                field(f, "wingescape_cast");
                if (!existing) {
                    wings(f);
                }
            }
            case QINGYUAN_WINGS -> wings(f);
            case QINGYUAN_THUNDER -> thunder(f);
            // The twin ward draws its field and then the impact rings over it.
            case QINGYUAN_TWIN_WARD -> {
                field(f, "twin_cast");
                shieldImpact(f);
            }
            case QINGYUAN_WHEEL -> wheel(f);
            default -> {
            }
        }
    }

    /** Two expanding rings on whichever of the two shields lies nearer the impact point. */
    private static void shieldImpact(Frame f) {
        // Seconds since the last recorded impact; a negative value means lastImpact is after the
        // current age, and both that case and anything past 1.4 s draw nothing.
        double age = (f.cast.age() - f.cast.lastImpact()) / 20.0;
        if (age < 0 || age > 1.4) {
            return;
        }
        // Both shields are sampled at the same tick time; -1 and 1 select the two sides.
        var left = QingyuanPose.shield((float) (f.t * 20), -1);
        var right = QingyuanPose.shield((float) (f.t * 20), 1);
        var ll = left.center();
        var lr = right.center();
        var anchor = f.author(ll.x * 16, ll.y * 16, ll.z * 16).m_82557_(f.cast.impactPoint())
                < f.author(lr.x * 16, lr.y * 16, lr.z * 16).m_82557_(f.cast.impactPoint()) ? left : right;
        var c = anchor.center();
        var au = anchor.u();
        var av = anchor.v();
        var an = anchor.normal();
        Vec3 center = f.author(c.x * 16, c.y * 16, c.z * 16);
        // The shield axes are scaled by 16 here and ring offsets are divided by 16 below, so radii
        // are counted in sixteenths of the shield's units.
        Vec3 u = f.cast.local(au.x, au.y, au.z).m_82490_(16);
        Vec3 v = f.cast.local(av.x, av.y, av.z).m_82490_(16);
        Vec3 n = f.cast.local(an.x, an.y, an.z).m_82490_(16);

        for (int ring = 0; ring < 2; ring++) {
            // Radius grows 20 per second and the second ring trails by 3. At age 0.5 s ring 0 has
            // radius 10 and opacity (1 - 10 / 29) * 0.55 ≈ 0.36, ring 1 radius 7.
            double radius = Math.max(0.01, age * 20 - ring * 3);
            double opacity = Math.max(0, 1 - radius / 29.0) * 0.55;
            List<Vec3> pts = new ArrayList<>();
            for (int j = 0; j <= 64; j++) {
                // Drawn radius is capped at 23.5 while opacity keeps falling with the uncapped
                // radius, reaching 0 at 29.
                double a = j * TAU / 64, r = Math.min(23.5, radius);
                pts.add(center.m_82549_(u.m_82490_(Math.cos(a) * r / 16))
                        .m_82549_(v.m_82490_(Math.sin(a) * r / 16)).m_82549_(n.m_82490_(0.1)));
            }
            glow(f, pts, 0.006875, 0.23f, 0.48f, 0.76f, opacity);
        }
    }

    private static void field(Frame f, String file) {
        // The pose is rotated by 180 minus the cast's m_146908_ value in degrees, then popped so
        // later draws keep the unrotated pose.
        f.pose.m_85836_();
        f.pose.m_252781_(Axis.f_252436_.m_252977_(180 - f.cast.m_146908_()));
        QingyuanFields.draw(file, (float) (f.t * 20), 1, f.pose, f.buffers);
        f.pose.m_85849_();
    }

    private static void flying(Frame f) {
        double hitAge = (f.cast.age() - f.cast.lastImpact()) / 20.0;
        boolean hit = f.cast.finished(0);
        // After a hit the strength fades linearly over 0.7 s, e.g. 0.35 s after impact gives 0.5;
        // before it, the envelope rises between 0.55 and 0.95 s and falls between 3.4 and 4.0 s.
        double active = hit ? Math.max(0, 1 - hitAge / 0.7) : env(f.t, 0.55, 0.95, 3.4, 4.0);
        // After a hit the flight time is derived from lastImpact instead of the current time.
        double flightTicks = hit ? QingyuanRules.swordVisualTicks(f.cast.lastImpact()) : f.t * 20;
        // Up to 1.65 s the sword is held and placed by heldSword; afterwards it follows
        // shotPosition at the flight time.
        Vec3 p = f.t < 1.65 ? f.cast.heldSword((float)(f.t * 20)) : f.cast.shotPosition(0, QingyuanRules.swordRealTicks((float)flightTicks));
        // In flight the direction is the position 0.1 ticks ahead minus the current one, a finite
        // difference along the path.
        Vec3 d = f.t < 1.65 ? f.cast.local(0, 0, -1) : f.cast.shotPosition(0, QingyuanRules.swordRealTicks((float)flightTicks + 0.1f)).m_82546_(p);
        sword(f, p, d, new Vec3(0, 1.0, 0), 1, 1, 2.2, hit ? 0 : active);

        Vec3 forward = unit(d), axis = unit(new Vec3(0, 1.0, 0.001).m_82537_(forward)), up = forward.m_82537_(axis);
        if (active > 0.001) {
            // Nine spiral strands run forward of the sword from 1/16 to 13/16; each lane gets its
            // own starting angle, twist and spin rate.
            for (int lane = 0; lane < 9; lane++) {
                List<Vec3> pts = new ArrayList<>();
                for (int j = 0; j < 14; j++) {
                    double u = j / 13.0, a = lane * 2.399 + u * (2.7 + 0.16 * lane) - f.t * (3 + lane * 0.07);
                    // Radius bulges mid-strand through sin(u pi) and breathes with time, staying
                    // between 0.385 and 1.1 sixteenths at the middle point.
                    double r = (0.55 + 0.55 * Math.sin(u * Math.PI)) * (0.7 + 0.3 * Math.sin(f.t * 11 + lane + u * 8));
                    pts.add(p.m_82549_(forward.m_82490_((1 + u * 12) / 16)).m_82549_(axis.m_82490_(Math.cos(a) * r / 16))
                            .m_82549_(up.m_82490_(Math.sin(a) * r / 16)));
                }
                glow(f, pts, 0.015 * 0.5, 0.38f, 0.94f, 0.39f, active * 0.12);
            }
            // Three puffs with atlas tile 2 sit near 6.8/16 ahead, each slightly larger and
            // fainter than the last.
            for (int k = 0; k < 3; k++) puff(f, p.m_82549_(forward.m_82490_((6.8 - k * 0.2) / 16)), (1.0 + k * 0.1) / 16,
                    (5.7 + k * 0.2) / 16, 0.26f, 0.86f, 0.3f, active * (0.18 - k * 0.035), f.t + k * 0.37, 2);
        }
        // While the sword is still held, or once faded, the trailing streams are skipped, but
        // impact still runs.
        if (f.t <= 1.65 || active <= 0.002) {
            impact(f);
            return;
        }

        // Trailing streams and smoke sampled from the sword's earlier flight positions.
        for (int lane = 0; lane < 11; lane++) {
            List<Vec3> pts = new ArrayList<>();
            double[] widths = new double[28];
            for (int j = 0; j < 28; j++) {
                // Lane 0 is the core: its spread is scaled by 0.12 and its width base is 5.5,
                // while the other lanes swirl wider and thinner.
                double u = j / 27.0, ph = lane * 2.399, spread = (0.5 + u * 5.0) * (lane == 0 ? 0.12 : 1);
                double dx = Math.sin(u * (5.1 + lane * 0.17) - f.t * (2.4 + lane * 0.23) + ph) + 0.36 * Math.sin(u * 17 + f.t * 3 + ph * 2);
                double dy = Math.cos(u * (4.2 + lane * 0.21) - f.t * (2.1 + lane * 0.17) + ph) + 0.3 * Math.sin(u * 13 - f.t * 4 + ph);
                // Each sample looks back along the flight by j * 0.66 ticks, floored at 33 ticks
                // so the trail never reaches back before launch.
                Vec3 q = f.cast.shotPosition(0, QingyuanRules.swordRealTicks((float) Math.max(33, flightTicks - j * 0.66)));
                pts.add(q.m_82549_(axis.m_82490_(dx * spread / 16)).m_82549_(up.m_82490_(dy * spread / 16)).m_82546_(forward.m_82490_((6.0 + lane * 0.12) / 16)));
                // Example lane 0, j = 0: 5.5 * 1 * (0.75 to 1) * 0.22 / 16 gives a root width
                // between about 0.057 and 0.076; the smooth term widens it over the first quarter
                // of the trail.
                widths[j] = (lane == 0 ? 5.5 : 2.1 + lane % 4 * 0.7) * (1 - u * 0.72) * (0.75 + 0.25 * Math.pow(Math.sin(j * 0.4 + lane + f.t * 5), 2)) * (0.22 + 0.78 * smooth(u / 0.25)) / 16;
            }
            // Colours vary slightly by lane mod 4 and mod 3; the roll drifts with time so the
            // sheets twist slowly.
            sheet(f, pts, widths, 0.012f, (float)(0.39 + 0.035 * (lane % 4)), (float)(0.1 + 0.02 * (lane % 3)),
                    active * (lane == 0 ? 0.8 : 0.64), lane * 1.31 + f.t * 0.17, 1);
        }
        for (int k = 0; k < 30; k++) {
            // Thirty smoke puffs cover 0 to 0.98 s of past flight; older puffs drift further
            // sideways and grow larger.
            double age = k / 29.0 * 0.98;
            double ph = k * 2.399 + f.t * 0.3;
            Vec3 q = f.cast.shotPosition(0, QingyuanRules.swordRealTicks((float) Math.max(33, flightTicks - age * 20)))
                    .m_82549_(axis.m_82490_(Math.sin(ph + f.t * 1.1) * age * 7 / 16))
                    .m_82549_(up.m_82490_(Math.cos(ph * 0.7 - f.t) * age * 5 / 16))
                    .m_82546_(forward.m_82490_((6 + age * 2) / 16));
            // Alpha falls with k and flickers through the squared sine, so the oldest puffs are
            // faintest.
            puff(f, q, (2.8 + age * 3.5) / 16, (2.0 + age * 2.5) / 16, 0.014f, 0.34f, 0.095f,
                    active * 0.28 * (1 - k / 31.0) * (0.55 + 0.45 * Math.pow(Math.sin(k * 1.7 + f.t * 6), 2)), ph, 0);
        }
        impact(f);
    }

    private static void impact(Frame f) {
        // Bursts last 0.7 s after the impact.
        double age = (f.cast.age() - f.cast.lastImpact()) / 20.0;
        if (age < 0 || age > 0.7) {
            return;
        }
        Vec3 center = f.cast.impactPoint();
        // Puppet casts get gold colours; only the sword's burst is directed.
        boolean gold = f.cast.originatingSpell() == Spell.QINGYUAN_PUPPETS;
        boolean spear = f.cast.originatingSpell() == Spell.QINGYUAN_SWORD;
        // The sword's burst fans out forward along the cast direction instead of in all directions.
        Vec3 forward = unit(f.cast.aim().m_82546_(f.cast.origin()));
        Vec3 x = unit(new Vec3(0, 1, 0.001).m_82537_(forward));
        Vec3 y = forward.m_82537_(x);
        // 24 particles; k * 2.399 steps the angle so neighbouring particles spread around the
        // circle.
        for (int k = 0; k < 24; k++) {
            double a = k * 2.399;
            Vec3 direction = unit(new Vec3(Math.cos(a), Math.sin(k * 1.7), Math.sin(a)));
            // Forward plus a sideways offset between 0.25 and 0.55 keeps every sword particle
            // inside a cone around the aim.
            if (spear) direction = unit(forward.m_82549_(x.m_82490_(Math.cos(a) * (0.25 + k % 4 * 0.1)))
                    .m_82549_(y.m_82490_(Math.sin(a) * (0.25 + k % 3 * 0.1))));
            // Distance grows with age at a per-particle speed, e.g. k = 0 at 0.35 s lies 0.35 * 24
            // / 16 = 0.525 out.
            Vec3 p = center.m_82549_(direction.m_82490_(age * (24 + k % 7 * 5) / 16));
            // Each particle is a two-point streak 0.25 long whose alpha falls linearly to 0 at 0.7
            // s.
            glow(f, List.of(p, p.m_82549_(direction.m_82490_(0.25))), 0.018, gold ? 1 : 0.16f, gold ? 0.68f : 0.67f, gold ? 0.14f : 0.24f, 1 - age / 0.7);
            puff(f, p, (1.2 + age * 8) / 16, (1.0 + age * 6) / 16, gold ? 1 : 0.025f, gold ? 0.72f : 0.48f, gold ? 0.25f : 0.15f, (1 - age / 0.7) * 0.21, a + f.t, 0);
        }
    }

    // Recent puppet positions per cast, recorded at most once per cast age so
    // repeated draws within the same tick do not advance the trail.
    private static final Map<QingyuanCast, List<Vec3>[]> HISTORY = new WeakHashMap<>();
    /**
     * Keys are weak, so both maps drop a cast's entries once the cast is otherwise unreachable; -1
     * as the default makes the first call record.
     */
    private static final Map<QingyuanCast, Integer> HISTORY_TICK = new WeakHashMap<>();

    /**
     * Newest position goes to index 0 and each of the eight slots keeps at most 14 entries, the
     * oldest being dropped.
     */
    private static void recordPuppets(QingyuanCast cast) {
        if (HISTORY_TICK.getOrDefault(cast, -1) == cast.age()) {
            return;
        }
        HISTORY_TICK.put(cast, cast.age());
        // The slot array is created on first use, one list per puppet index 0 to 7.
        List<Vec3>[] history = HISTORY.computeIfAbsent(cast, c -> {
            List<Vec3>[] slots = new List[8];
            for (int slot = 0; slot < 8; slot++) {
                slots[slot] = new ArrayList<>();
            }
            return slots;
        });
        for (int i = 0; i < 8; i++) {
            history[i].add(0, cast.puppet(i));
            if (history[i].size() > 14) {
                history[i].remove(14);
            }
        }
    }

    private static void puppets(Frame f) {
        // Must run before the loop, which reads HISTORY.get(f.cast) and expects the entry to
        // exist.
        recordPuppets(f.cast);
        // Puppets fade in between 1.3 and 2.1 s; at 1.7 s alpha is 0.5.
        double alpha = smooth((f.t - 1.3) / 0.8);
        palmGlow(f, 1);
        for (int i = 0; i < 8; i++) {
            Vec3 p = f.cast.puppet(i);
            Vec3 delta = p.m_82546_(f.cast.m_20182_());
            f.pose.m_85836_();
            // The model is lowered by 1.125 from the puppet position.
            f.pose.m_85837_(delta.f_82479_, delta.f_82480_ - 1.125, delta.f_82481_);
            Vector3f actor = f.cast.puppetPose(i);
            // actor.x and actor.y are the same angles used below to build direction.
            f.pose.m_252781_(Axis.f_252436_.m_252961_(actor.x));
            f.pose.m_252781_(Axis.f_252529_.m_252961_(actor.y));
            // actor.z is the lunge progress; while it is zero the puppet hovers.
            String clip = actor.z > 0 ? "claw_lunge" : "hover";
            // Hover plays at tick time, while the lunge clip is driven by actor.z * 9.6, so
            // progress 0 to 1 maps to clip time 0 to 9.6.
            QingyuanMesh.draw(Models.PUPPET, MoyuanPose.sample(Models.PUPPET, clip, clip.equals("hover") ? (float)(f.t * 20) : actor.z * 9.6f), f.pose, f.buffers.m_6299_(
                    RenderType.m_110473_(QingyuanClient.asset("puppet.png"))), f.light, OverlayTexture.f_118083_, (float) alpha);
            // The glow pass reuses the same clip time on PUPPET_GLOW's meshes, with the emissive
            // material and 80% of the alpha.
            QingyuanMesh.draw(Models.PUPPET_GLOW, MoyuanPose.sample(Models.PUPPET, clip, clip.equals("hover") ? (float)(f.t * 20) : actor.z * 9.6f), f.pose, f.buffers.m_6299_(QingyuanFxMaterial.of("puppet.png", true)),
                    15728880, OverlayTexture.f_118083_, (float) (alpha * 0.8));
            f.pose.m_85849_();

            // With both angles 0 the direction is (0, 0, -1).
            Vec3 direction = new Vec3(-Math.sin(actor.x) * Math.cos(actor.y), Math.sin(actor.y), -Math.cos(actor.x) * Math.cos(actor.y));
            Vec3 axis = unit(new Vec3(0, 1.0, 0.001).m_82537_(direction)), up = direction.m_82537_(axis);
            // Each puppet's birth is staggered by 0.025 s; spawn smoke and the flash are timed
            // from it.
            double birth = 1.3 + i * 0.025;
            double spawn = env(f.t, birth, birth + 0.13, birth + 0.36, birth + 1.05);
            double flash = env(f.t, birth, birth + 0.08, birth + 0.15, birth + 0.42);
            for (int k = 0; k < 8; k++) {
                double ph = k * 2.399 + i, age = Math.max(0, f.t - birth);
                // Eight smoke puffs orbit the puppet and spread out as age grows, scaled by 0.65 +
                // age * 0.55.
                Vec3 q = p.m_82549_(f.cast.local(Math.sin(ph + age) * 7, Math.cos(ph * 0.8) * 13, Math.cos(ph - age * 0.7) * 6).m_82490_(0.65 + age * 0.55));
                puff(f, q, (6 + age * 2) / 16, (7 + age * 3) / 16, 0.012f, 0.43f, 0.21f, spawn * 0.36, ph + age * 0.7, k % 2);
            }
            for (int k = 0; k < 3; k++) {
                // Three flash puffs stacked at -7/16, 0 and +7/16 in height.
                puff(f, p.m_82520_(0, (k - 1) * 7 / 16.0, 0), 5.0 / 16, 11.0 / 16, 1, 0.61f, 0.12f, flash * 0.55, k + f.t, 0);
            }

            // Lunge streaks drawn along the puppet's recorded positions.
            List<Vec3> history = HISTORY.get(f.cast)[i];
            if (actor.z > 0.01 && history.size() > 1) for (int lane = 0; lane < 9; lane++) {
                List<Vec3> pts = new ArrayList<>();
                double[] widths = new double[24];
                for (int j = 0; j < 24; j++) {
                    double u = j / 23.0;
                    double a = lane * 2.399 + u * 5.2 + f.t * (lane % 2 == 1 ? 1.7 : -1.5);
                    double spread = (1.1 + 2.8 * u) * Math.sin(Math.PI * (0.12 + 0.8 * u)) / 16;
                    // int(u * 11) picks history entries 0 to 11, clamped to the list size; the
                    // offset along direction runs from +20/16 at u = 0 to -12/16 at u = 1.
                    Vec3 q = history.get(Math.min(history.size() - 1, (int) (u * 11))).m_82549_(direction.m_82490_((20 * (1 - u) - u * 12) / 16));
                    pts.add(q.m_82549_(axis.m_82490_(Math.cos(a) * spread)).m_82549_(up.m_82490_(Math.sin(a) * spread)));
                    // Lanes 0 to 2 use width 2.9, 3 and 4 use 0.5, 5 and 6 use 2.2, 7 and 8 use
                    // 4.2, all narrowing towards the tail.
                    widths[j] = ((lane < 3 ? 2.9 : lane < 5 ? 0.5 : lane < 7 ? 2.2 : 4.2) * Math.pow(1 - u, 0.65) + 0.025) / 16;
                }
                // Red is 1 for lanes below 7; lanes 3 and 4 use atlas tile 3, the rest tile 1;
                // alpha follows lunge progress.
                sheet(f, pts, widths, lane < 7 ? 1 : 0.015f, lane < 3 ? 0.64f : lane < 5 ? 0.83f : lane < 7 ? 0.48f : 0.52f,
                        lane < 3 ? 0.15f : lane < 5 ? 0.3f : lane < 7 ? 0.065f : 0.24f,
                        actor.z * (lane < 3 ? 0.55 : lane < 5 ? 0.7 : lane < 7 ? 0.42 : 0.4),
                        lane * 0.83 + f.t * 0.2, (lane >= 3 && lane < 5) ? 3 : 1);
            }

            for (int k = 0; k < 7; k++) {
                // along runs from -13.5 to +13.5 sixteenths, so seven puffs line the lunge axis.
                double angle = k * 2.399 + f.t * 2, along = (k / 6.0 - 0.5) * 27;
                Vec3 q = p.m_82549_(direction.m_82490_(along / 16))
                        .m_82549_(axis.m_82490_(Math.cos(angle) * 5 / 16)).m_82549_(up.m_82490_(Math.sin(angle) * 4 / 16));
                puff(f, q, 4.7 / 16, 7.2 / 16, 0.016f, 0.42f, 0.17f, actor.z * 0.19, angle, k % 2);
            }
            for (int k = 0; k < 4; k++) {
                List<Vec3> pts = new ArrayList<>();
                for (int j = 0; j < 16; j++) {
                    // Four spirals rise from 0.6 below to 0.3 above the puppet, widening from
                    // radius 0.1 to 0.3.
                    double u = j / 15.0, a = k * 1.57 + u * 4 + f.t * 3;
                    pts.add(p.m_82520_(Math.cos(a) * (0.1 + u * 0.2), -0.6 + u * 0.9, Math.sin(a) * (0.1 + u * 0.2)));
                }
                glow(f, pts, 0.018, 1, 0.65f, 0.1f, alpha * 0.65);
            }
        }
        // Runs once after all eight puppets, drawing the gold burst.
        impact(f);
    }

    /** Wisps rising from the caster's right palm in the given pose. */
    private static void palmGlow(Frame f, int index) {
        // The bone transform places a fixed offset in the right arm's space; author then scales by
        // 16 and anchors it at the cast.
        Vector3f a = QingyuanPose.bone(index, (float)(f.t * 20), "rightArm").transformPosition(new Vector3f(0.0625f, -0.625f, -0.0625f));
        Vec3 p = f.author(a.x * 16, a.y * 16, a.z * 16);
        // Wisps rise between 0.15 and 0.6 s and fade between 2.25 and 2.9 s.
        double alpha = env(f.t, 0.15, 0.6, 2.25, 2.9);
        for (int k = 0; k < 5; k++) {
            List<Vec3> pts = new ArrayList<>();
            for (int j = 0; j < 13; j++) {
                double u = j / 12.0;
                // Each of five wisps climbs 3.7 units in local height while swaying sideways.
                pts.add(p.m_82549_(f.cast.local(Math.sin(u * 9 + k + f.t * 4) * 0.45, u * 3.7, Math.cos(u * 7 + k + f.t * 3) * 0.4)));
            }
            glow(f, pts, 0.008125, 0.04f, 0.83f, 0.29f, alpha * 0.65);
        }
    }

    /**
     * Same weak-keyed scheme as the puppet history, with 18 slots, one per thunder sword.
     */
    private static final Map<QingyuanCast, List<Vec3>[]> THUNDER_HISTORY = new WeakHashMap<>();
    private static final Map<QingyuanCast, Integer> THUNDER_TICK = new WeakHashMap<>();

    private static void thunder(Frame f) {
        palmGlow(f, 5);
        List<Vec3>[] history = THUNDER_HISTORY.computeIfAbsent(f.cast, c -> {
            List<Vec3>[] slots = new List[18];
            for (int slot = 0; slot < 18; slot++) {
                slots[slot] = new ArrayList<>();
            }
            return slots;
        });
        // record is decided once per draw and gates the history appends for all 18 swords, so
        // trails only advance when the cast age changes.
        boolean record = THUNDER_TICK.getOrDefault(f.cast, -1) != f.cast.age();
        if (record) {
            THUNDER_TICK.put(f.cast, f.cast.age());
        }

        // Lightning strength rises between 2.47 and 3.04 s and falls between 5.43 and 6.03 s.
        double active = env(f.t, 2.47, 3.04, 5.43, 6.03);
        Vec3 target = f.cast.aim();
        Vec3[] swords = new Vec3[18];
        for (int i = 0; i < 18; i++) {
            double a = i * 2.399963 + 0.18 * Math.sin(i * 3.7) + 0.27 * (f.t - 2.6), yy = 0.68 * Math.sin(i * 1.73 + 0.12 * f.t);
            // With yy within ±0.68, rr = sqrt(1 - yy²) keeps (rr cos a, yy, rr sin a) a unit
            // vector before the 51, 38, 44 scaling puts it on an oval shell.
            double rr = Math.sqrt(1 - yy * yy);
            Vec3 end = target.m_82549_(f.cast.local(rr * Math.cos(a) * 51, yy * 38, rr * Math.sin(a) * 44));
            // Each sword follows a quadratic Bezier from a ring behind the caster, through a bend, to the target shell.
            double startAngle = i * TAU / 18 + f.t * 0.5;
            // Sword 0 flies from 1.1 to 2.42 s; sword 17 starts at 1.508 s and takes 1.218 s,
            // arriving at about 2.726 s.
            double q = smooth((f.t - 1.1 - i * 0.024) / (1.32 - i * 0.006));
            Vec3 start = f.author(Math.cos(startAngle) * 25, 29 + Math.sin(startAngle) * 18, 8 + Math.sin(startAngle * 2) * 5);
            Vec3 bend = f.author(Math.cos(i * 2.399) * 51, 22 + Math.sin(i * 1.7) * 15, -58);
            Vec3 p = start.m_82490_((1 - q) * (1 - q)).m_82549_(bend.m_82490_(2 * (1 - q) * q)).m_82549_(end.m_82490_(q * q));
            // Near the end the swords are recalled to a resting ring, arcing upwards on the way.
            double recall = smooth((f.t - 5.75 - i * 0.009) / (1.05 - i * 0.006));
            Vec3 resting = f.author(Math.cos(i * TAU / 18) * 20, 28 + Math.sin(i * TAU / 18) * 16, 8);
            // The upward arc peaks at 14/16 = 0.875 when recall is 0.5 and is zero at both ends.
            p = p.m_165921_(resting, recall).m_82520_(0, 14 * Math.sin(recall * Math.PI) / 16.0, 0);
            swords[i] = p;
            // Orient along the curve's tangent, turning towards the target near arrival.
            Vec3 travel = unit(bend.m_82546_(start).m_82490_(2 * (1 - q)).m_82549_(end.m_82546_(bend).m_82490_(2 * q)));
            Vec3 inward = unit(target.m_82546_(p));
            // The blade turns from the travel direction to face the target over the last 26% of q,
            // then towards the resting ring's outward direction as recall grows.
            Vec3 dir = unit(travel.m_165921_(inward, smooth((q - 0.74) / 0.26)))
                    .m_165921_(unit(resting.m_82546_(target)), recall);
            // Each sword fades in and out on its own slightly staggered envelope.
            sword(f, p, dir, new Vec3(0, 1, 0.001), 0.8, 0.86, 1.6,
                    env(f.t, 0.12 + i * 0.018, 0.48 + i * 0.018, 6.67 + i * 0.006, 7.12 + i * 0.003));
            Vec3 axis = unit(new Vec3(0, 1.0, 0.001).m_82537_(dir)), up = dir.m_82537_(axis);
            if (record) {
                // Stores a point half a unit behind the sword, keeping the nine newest.
                history[i].add(0, p.m_82546_(dir.m_82490_(0.5)));
                if (history[i].size() > 9) {
                    history[i].remove(9);
                }
            }
            // Two trail lanes offset ±0.35/16 sideways.
            for (int lane = 0; lane < 2; lane++) {
                List<Vec3> pts = new ArrayList<>();
                for (Vec3 old : history[i]) {
                    pts.add(old.m_82549_(axis.m_82490_((lane - 0.5) * 0.7 / 16)));
                }
                glow(f, pts, 0.03875, 0.09f, 0.95f, 0.3f, env(f.t, 0.28, 0.8, 5.8, 6.95) * 0.7);
            }
            for (int k = 0; k < 3; k++) {
                List<Vec3> sheath = new ArrayList<>();
                for (int j = 0; j < 23; j++) {
                    double u = j / 22.0, phase = k * TAU / 3 + u * 2.2 + f.t * 2.1;
                    // Three helices wrap the blade from 5/16 behind to 24/16 ahead of the sword
                    // position.
                    sheath.add(p.m_82549_(dir.m_82490_((-5 + u * 29) / 16)).m_82549_(axis.m_82490_(Math.cos(phase) * (1.1 + 0.5 * Math.sin(Math.PI * u)) / 16))
                            .m_82549_(up.m_82490_(Math.sin(phase) * 0.9 / 16)));
                }
                glow(f, sheath, 0.01375, 0.12f, 0.95f, 0.38f, env(f.t, 0.28, 0.8, 5.8, 6.95) * 0.66);
            }
            // This blade bolt keeps 15% strength even when active is 0, rising to 73% at full
            // strength.
            bolt(f, p.m_82546_(dir.m_82490_(5.0 / 16)), p.m_82549_(dir.m_82490_(23.0 / 16)), i + 30, env(f.t, 0.28, 0.8, 5.8, 6.95) * (0.15 + 0.58 * active));
            double theta = i * 2.399 + f.t * 0.4;
            Vec3 endpoint = target.m_82549_(f.cast.local(Math.cos(theta) * 7, Math.sin(i * 2.1 + f.t) * 19, Math.sin(theta) * 6));
            // pulse stays between 0.25 and 1, and the cube makes bright flashes short.
            double pulse = 0.25 + 0.75 * Math.pow(0.5 + 0.5 * Math.sin(f.t * 10.3 + i * 2.31), 3);
            bolt(f, p.m_82549_(dir.m_82490_(23.0 / 16)), endpoint, i, active * pulse);
            for (int k = 0; k < 2; k++) {
                // Branches start 28% and 52% of the way towards the endpoint and reach a short
                // distance past, with a per-sword sideways offset.
                Vec3 branch = p.m_165921_(endpoint, 0.28 + k * 0.24);
                bolt(f, branch, branch.m_82549_(endpoint.m_82546_(p).m_82490_(0.22 + k * 0.06)).m_82549_(f.cast.local(Math.sin(i * 8 + k) * 10, Math.cos(i * 5 + k) * 9, Math.sin(i + k) * 7)), i * 3 + k + 81, active * pulse * 0.3);
            }
        }
        thunderAir(f, target, active);
        // Arcs jumping between swords.
        for (int i = 0; i < 12; i++) {
            // Links sword i with sword i + 5 for the first 12; the fifth power keeps each arc
            // visible only briefly.
            bolt(f, swords[i], swords[(i + 5) % 18], i + 147, active * Math.pow(0.5 + 0.5 * Math.sin(f.t * 8.7 + i * 2.3), 5) * 0.68);
        }
    }

    private static void thunderAir(Frame f, Vec3 target, double active) {
        for (int k = 0; k < 9; k++) {
            List<Vec3> pts = new ArrayList<>();
            for (int j = 0; j < 29; j++) {
                // Nine streams circle the target at roughly 47 by 44 local units, slowly rotating.
                double u = j / 28.0, a = k * 2.399 + u * 2.1 + f.t * 0.5;
                pts.add(target.m_82549_(f.cast.local(Math.cos(a) * (47 + 3 * Math.sin(u * 5 + k)), Math.sin(a * 0.9 + k) * 27, Math.sin(a) * 44)));
            }
            glow(f, pts, 0.0040625, 0.1f, 0.55f, 0.23f, active * 0.32);
        }
        // Sparks flying outwards from the target, each looping over a one-second cycle.
        double residue = env(f.t, 2.58, 3.1, 5.78, 6.7);
        for (int k = 0; k < 64; k++) {
            // age advances 1.3 per second of f.t and wraps at 1, so each spark restarts about
            // every 0.77 s; k * 0.618 staggers the sparks.
            double age = (f.t * 1.3 + k * 0.618) % 1, theta = k * 2.399;
            Vec3 d = unit(new Vec3(Math.cos(theta), Math.sin(k * 1.7) * 0.7, Math.sin(theta)));
            // Distance from the target grows from 9 to 9 + (33 + k % 7 * 2) units over one cycle,
            // with a fixed per-spark height offset.
            Vec3 p = target.m_82549_(f.cast.local(d.f_82479_ * (9 + age * (33 + k % 7 * 2)), d.f_82480_ * (9 + age * (33 + k % 7 * 2)) + Math.sin(k * 3.1) * 17, d.f_82481_ * (9 + age * (33 + k % 7 * 2))));
            Vec3 v = f.cast.local(d.f_82479_, d.f_82480_, d.f_82481_).m_82490_(0.8 + age * 2);
            // Each spark is a streak from p - v to p + 0.3v, lengthening as it ages and fading
            // with 1 - age.
            glow(f, List.of(p.m_82546_(v), p, p.m_82549_(v.m_82490_(0.3))), 0.015 * 0.5, 1, 0.51f, 0.08f, residue * (1 - age) * 0.85);
        }
        for (int k = 0; k < 12; k++) {
            // The eighth power makes each target flare a brief spike.
            double a = k * 2.399, pulse = Math.pow(0.5 + 0.5 * Math.sin(f.t * 13 + k * 4), 8);
            Vec3 p = target.m_82549_(f.cast.local(Math.cos(a) * 9, Math.sin(k * 2.3) * 19, Math.sin(a) * 7));
            puff(f, p, 1.0 / 8, 1.0 / 8, 1, 0.53f, 0.12f, active * pulse * 0.23, f.t + k, 3);
        }
    }

    private static void wheel(Frame f) {
        field(f, "wheel_full");
        impact(f);
    }

    /** Draws the wing model's meshes, each vertex and normal transformed by its bone's frame. */
    private static void drawWingMesh(Matrix4f[] frames, PoseStack pose, VertexConsumer out, int light, int overlay, float alpha) {
        // try/finally pairs every begin with end even if drawing throws.
        out = QingyuanVertices.begin(out); try {
        for (MoyuanPose.Mesh mesh : QingyuanWingMotion.model().meshes()) {
            // frames is indexed by each mesh's bone, so it must cover every bone index the model
            // uses.
            Matrix4f bone = frames[mesh.bone()];
            // Bones scaled to nothing are hidden.
            if (Math.abs(bone.determinant()) < 1.0e-9) {
                continue;
            }
            Matrix4f m = new Matrix4f(pose.m_85850_().m_252922_()).mul(bone);
            // The inverse-transpose keeps normals perpendicular to surfaces when the bone frames
            // scale unevenly.
            Matrix3f n = new Matrix3f(m).invert().transpose();
            for (MoyuanPose.Vertex v : mesh.vertices()) {
                float x = v.x(), y = v.y(), z = v.z();
                float nx = v.nx(), ny = v.ny(), nz = v.nz();
                // JOML's mCR names column C, row R, so each line is one row of matrix times point;
                // colour is white with the given alpha.
                out.m_5954_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                        m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                        m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                        1, 1, 1, alpha, v.u(), v.v(), overlay, light,
                        n.m00() * nx + n.m10() * ny + n.m20() * nz,
                        n.m01() * nx + n.m11() * ny + n.m21() * nz,
                        n.m02() * nx + n.m12() * ny + n.m22() * nz);
            }
        }
        } finally { QingyuanVertices.end(out); }
    }

    /** Wings on the owner's back, their state fields, and the trails. */
    private static void wings(Frame f) {
        if (!QingyuanWingMotion.modelReady()) {
            return;
        }
        // The owner's heading orients the wings; without an owner the cast's heading is used.
        LivingEntity owner = f.cast.owner();
        // Animation time in ticks, shared by the weights, frames, visibility and fields below.
        float ticks = (float) (f.t * 20);
        QingyuanCast escape = QingyuanWingMotion.escape(f.cast);
        float[] weights = QingyuanWingMotion.weights(f.cast, ticks);
        // Weights 1 and 2 tilt the wings; for example full hover gives -4 degrees and full sprint
        // -22.
        float tilt = -4 * weights[1] - 22 * weights[2];
        f.pose.m_85836_();
        f.pose.m_252781_(Axis.f_252436_.m_252977_(180 - (owner != null ? owner.m_146908_() : f.cast.m_146908_())));
        // Order matters: the yaw is applied first, then a raise of 1.5, then the tilt around the
        // raised pivot.
        f.pose.m_85837_(0, 1.5, 0);
        f.pose.m_252781_(Axis.f_252529_.m_252977_(tilt));

        Matrix4f[] frames = QingyuanWingMotion.frames(f.cast, ticks, escape, weights);
        float visible = QingyuanWingMotion.visibility(f.cast, ticks, escape);
        // Two passes share the frames: the base texture with the scene light, then the emissive
        // texture with fixed light 15728880.
        drawWingMesh(frames, f.pose, f.buffers.m_6299_(RenderType.m_110473_(QingyuanClient.asset("wings.png"))),
                f.light, OverlayTexture.f_118083_, visible);
        drawWingMesh(frames, f.pose, f.buffers.m_6299_(RenderType.m_110488_(QingyuanClient.asset("wings_emissive.png"))),
                15728880, OverlayTexture.f_118083_, visible);
        f.pose.m_85849_();

        // One field per movement state, each faded by that state's weight.
        if (f.cast.age() >= 18 && escape == null) {
            String[] states = {"ground", "hover", "sprint"};
            for (int i = 0; i < 3; i++) {
                if (weights[i] > 0.002f) {
                    f.pose.m_85836_();
                    f.pose.m_252781_(Axis.f_252436_.m_252977_(180 - f.cast.m_146908_()));
                    // Field time wraps every 48 ticks, so these fields loop.
                    QingyuanFields.draw("wings_" + states[i], (float)(f.t * 20 % 48), weights[i], f.pose, f.buffers);
                    f.pose.m_85849_();
                }
            }
        }
        // The time argument is the visual tick age minus cast.age(); tilt is passed so the trails
        // can follow the same lean as the wings.
        QingyuanTrails.draw(f.cast, (float)(f.t * 20 - f.cast.age()), f.pose, f.buffers, frames, tilt);
    }

    /**
     * Same as the two-argument field but with an explicit tick time instead of f.t * 20.
     */
    private static void field(Frame f, String file, float ticks) {
        f.pose.m_85836_();
        f.pose.m_252781_(Axis.f_252436_.m_252977_(180 - f.cast.m_146908_()));
        QingyuanFields.draw(file, ticks, 1, f.pose, f.buffers);
        f.pose.m_85849_();
    }
}
