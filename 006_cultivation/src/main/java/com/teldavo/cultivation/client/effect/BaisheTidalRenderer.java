/*
 * Draws tidal-effect primitives (spheres, camera- or aim-facing planes, fish, swept tubes and grid
 * sheets) as triangles into two buffers, a water pass and a glow pass. The static render method
 * sorts the primitives far to near, then builds one renderer per pass. Each shape method turns its
 * primitive into corner points with normals and hands them to quad, which splits them into two
 * triangles through vertex. The current primitive in item and the vertex counter tie these calls
 * together, so item must be set before any shape method runs.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.MultiBufferSource;

public final class BaisheTidalRenderer {
    private final PoseStack pose;
    private final VertexConsumer consumer;
    /**
     * Both facing and aim are stored normalized; aim is the launch-to-target direction used by aim
     * planes, fish-mode planes and fish.
     */
    private final BaisheTidalEffect.V facing;
    private final BaisheTidalEffect.V aim;
    /**
     * Primitive being drawn; vertex copies its kind, alpha, seed and age into every vertex.
     */
    private BaisheTidalEffect.Primitive item;
    /**
     * Vertices emitted by this instance; render sums it across both passes.
     */
    private int vertices;
    /**
     * Per-corner filter; quad drops the whole quad if any corner fails it.
     */
    private Predicate<BaisheTidalEffect.V> visible = point -> true;

    private BaisheTidalRenderer(
            PoseStack pose, VertexConsumer consumer, BaisheTidalEffect.V facing, BaisheTidalEffect.V aim) {
        this.pose = pose;
        this.consumer = consumer;
        this.facing = facing.norm();
        this.aim = aim.norm();
    }

    public static int render(
            List<BaisheTidalEffect.Primitive> primitives, PoseStack pose, MultiBufferSource buffers,
            BaisheTidalEffect.V cameraPosition, BaisheTidalEffect.V cameraFacing, BaisheTidalEffect.V launch,
            BaisheTidalEffect.V target) {
        // Treats every point as visible.
        return render(primitives, pose, buffers, cameraPosition, cameraFacing, launch, target, p -> true);
    }

    public static int render(
            List<BaisheTidalEffect.Primitive> primitives, PoseStack pose, MultiBufferSource buffers,
            BaisheTidalEffect.V cameraPosition, BaisheTidalEffect.V cameraFacing, BaisheTidalEffect.V launch,
            BaisheTidalEffect.V target, Predicate<BaisheTidalEffect.V> visible) {
        // Draws nothing and reports zero triangles until the material is ready.
        if (!BaisheTidalMaterial.ready()) return 0;
        if (primitives.size() > 256) throw new IllegalArgumentException("Aqua primitive budget");
        ArrayList<BaisheTidalEffect.Primitive> sorted = new ArrayList<>(primitives);
        // Orders primitives by distance from the camera to their center, farthest first, so nearer
        // shapes are drawn after farther ones.
        sorted.sort(Comparator.comparingDouble((BaisheTidalEffect.Primitive p) ->
                center(p).sub(cameraPosition).len()).reversed());
        int vertices = 0;
        for (int pass = 0; pass < 2; pass++) {
            // Each pass gets a fresh renderer: pass 0 writes to the WATER buffer and pass 1 to
            // GLOW, both keeping the sorted order.
            BaisheTidalRenderer renderer = new BaisheTidalRenderer(pose,
                    buffers.m_6299_(pass == 0 ? BaisheTidalMaterial.WATER : BaisheTidalMaterial.GLOW),
                    cameraFacing, target.sub(launch));
            renderer.visible = visible;
            for (BaisheTidalEffect.Primitive p : sorted) {
                // Kinds 0, 10 and 12 go to the water pass, all others to the glow pass.
                boolean water = p.kind() == 0 || p.kind() == 10 || p.kind() == 12;
                if (water != (pass == 0)) continue;
                renderer.item = p;
                switch (p.type()) {
                    case "sphere" -> renderer.sphere(p);
                    case "plane" -> renderer.plane(p);
                    case "tube" -> renderer.tube(p);
                    case "sheet" -> renderer.sheet(p);
                    default -> throw new IllegalArgumentException(p.type());
                }
            }
            vertices += renderer.vertices;
        }
        // The budget is checked against the total across both passes, after drawing.
        if (vertices > 120_000) {
            throw new IllegalArgumentException("Aqua triangle budget");
        }
        // Every quad emits six vertices, so this is the triangle count; e.g. one 4x2 sheet at
        // stride 1 gives 8 quads, 48 vertices and 16 triangles.
        return vertices / 3;
    }

    private static BaisheTidalEffect.V center(BaisheTidalEffect.Primitive p) {
        // Without an explicit center, the middle point of the list is used; e.g. five points give
        // index 2.
        return p.center() != null ? p.center() : p.points().get(p.points().size() / 2).p();
    }

    private void vertex(BaisheTidalEffect.V position, BaisheTidalEffect.V normal, double u, double v) {
        // Positions are scaled down by 16 before the pose matrix applies; kind, alpha×255,
        // seed×255 and age×1000 go into the per-vertex integer slots.
        consumer.m_252986_(pose.m_85850_().m_252922_(), (float) position.x() / 16.0F,
                (float) position.y() / 16.0F, (float) position.z() / 16.0F)
                .m_6122_(item.kind(), (int) Math.round(item.alpha() * 255.0),
                        (int) Math.round(item.seed() * 255.0), 255)
                .m_7421_((float) u, (float) v)
                .m_7122_((int) Math.round(item.age() * 1000.0), 0)
                .m_85969_(0xF000F0)
                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.x(),
                        (float) normal.y(), (float) normal.z())
                .m_5752_();
        vertices++;
    }

    private record P(BaisheTidalEffect.V p, BaisheTidalEffect.V n) {}

    /**
     * Emits triangles a-b-c and a-c-d, six vertices in all, mapping a to (u0,v0) and c to (u1,v1).
     */
    private void quad(P a, P b, P c, P d, double u0, double v0, double u1, double v1) {
        if (!visible.test(a.p) || !visible.test(b.p)
                || !visible.test(c.p) || !visible.test(d.p)) return;
        vertex(a.p, a.n, u0, v0); vertex(b.p, b.n, u1, v0); vertex(c.p, c.n, u1, v1);
        vertex(a.p, a.n, u0, v0); vertex(c.p, c.n, u1, v1); vertex(d.p, d.n, u0, v1);
    }

    private BaisheTidalEffect.V sheetPos(BaisheTidalEffect.Primitive p, int i, int j) {
        // Points are stored row-major with width+1 per row; e.g. width 4, i=2, j=1 gives index
        // 1*5+2 = 7, so a sheet needs (width+1)*(height+1) points.
        return p.points().get(j * ((int) p.width() + 1) + i).p();
    }

    private P sheetPoint(BaisheTidalEffect.Primitive p, int i, int j) {
        int nx = (int) p.width();
        int ny = (int) p.height();
        // The normal comes from central differences across neighbours; clamped indices turn these
        // into one-sided differences at the edges.
        BaisheTidalEffect.V du = sheetPos(p, Math.min(nx, i + 1), j).sub(sheetPos(p, Math.max(0, i - 1), j));
        BaisheTidalEffect.V dv = sheetPos(p, i, Math.min(ny, j + 1)).sub(sheetPos(p, i, Math.max(0, j - 1)));
        return new P(sheetPos(p, i, j), du.cross(dv).norm());
    }

    private void sheet(BaisheTidalEffect.Primitive p) {
        int nx = (int) p.width();
        int ny = (int) p.height();
        int step = BaisheEffectQuality.stride();
        // Cells advance by the quality stride and the far edge clamps to nx; e.g. nx=10 with step
        // 4 gives cells 0-4, 4-8 and 8-10.
        for (int j = 0; j < ny; j += step) for (int i = 0; i < nx; i += step) {
            int x = Math.min(nx, i + step);
            int y = Math.min(ny, j + step);
            // Kind 19 offsets u by rotation and squeezes it to a sixth of its usual span.
            quad(sheetPoint(p, i, j), sheetPoint(p, x, j), sheetPoint(p, x, y), sheetPoint(p, i, y),
                    p.kind() == 19 ? p.rotation() + (double) i / nx / 6.0 : (double) i / nx, (double) j / ny,
                    p.kind() == 19 ? p.rotation() + (double) x / nx / 6.0 : (double) x / nx, (double) y / ny);
        }
    }

    private P spherePoint(BaisheTidalEffect.Primitive p, int i, int j, int lon, int lat) {
        // a sweeps longitude over 0..2π and b runs from pole (b=0, normal +y) to pole (b=π); i=lon
        // lands back on i=0, so the seam closes.
        double a = (double) i / lon * Math.PI * 2.0;
        double b = (double) j / lat * Math.PI;
        BaisheTidalEffect.V n = new BaisheTidalEffect.V(
                Math.cos(a) * Math.sin(b), Math.cos(b), Math.sin(a) * Math.sin(b));
        // Spheres other than kind 4 ripple their radius by up to ±2.4%, animated by age.
        double wave = p.kind() == 4 ? 1.0
                : 1.0 + 0.024 * Math.sin(a * 5.0 + p.age() * 4.0)
                * Math.sin(b * 4.0 - p.age() * 3.0);
        return new P(p.center().add(n.mul(p.radius() * wave)), n);
    }

    private void sphere(BaisheTidalEffect.Primitive p) {
        // Kind 4 starts from a coarse 10x6 grid and other kinds from 40x22, before quality
        // scaling.
        int lon = p.kind() == 4 ? 10 : 40;
        int lat = p.kind() == 4 ? 6 : 22;
        lon = BaisheEffectQuality.segments(lon, 8);
        lat = BaisheEffectQuality.segments(lat, 5);
        for (int j = 0; j < lat; j++) for (int i = 0; i < lon; i++) quad(
                spherePoint(p, i, j, lon, lat), spherePoint(p, i + 1, j, lon, lat),
                spherePoint(p, i + 1, j + 1, lon, lat), spherePoint(p, i, j + 1, lon, lat),
                (double) i / lon, (double) j / lat, (double) (i + 1) / lon, (double) (j + 1) / lat);
    }

    private P planePoint(BaisheTidalEffect.Primitive p, BaisheTidalEffect.V r, BaisheTidalEffect.V u,
            BaisheTidalEffect.V n, double x, double y) {
        return new P(p.center().add(r.mul(x * p.width() * 0.5)).add(u.mul(y * p.height() * 0.5)), n);
    }

    private void plane(BaisheTidalEffect.Primitive p) {
        // Kind 5 planes are drawn as a fish instead of a flat quad.
        if (p.kind() == 5) {
            fish(p);
            return;
        }
        // Aim mode faces against the launch direction; other modes use the camera facing.
        BaisheTidalEffect.V n = p.mode().equals("aim") ? aim.mul(-1.0) : facing;
        // Fish mode aligns right with aim after removing its normal component, while other modes
        // derive it from world up. A near-zero result (squared length under 1e-3, e.g. a normal
        // pointing straight up) falls back to +x.
        BaisheTidalEffect.V right = p.mode().equals("fish")
                ? aim.add(n.mul(-aim.dot(n)))
                : new BaisheTidalEffect.V(0, 1, 0).cross(n);
        if (right.len() * right.len() < 1.0e-3) right = new BaisheTidalEffect.V(1, 0, 0);
        right = right.norm();
        BaisheTidalEffect.V up = n.cross(right).norm();
        // Rotates the right/up pair by rotation radians within the plane.
        BaisheTidalEffect.V r = right.mul(Math.cos(p.rotation())).add(up.mul(Math.sin(p.rotation())));
        BaisheTidalEffect.V u = up.mul(Math.cos(p.rotation())).add(right.mul(-Math.sin(p.rotation())));
        // Corners sit at ±half width along r and ±half height along u.
        quad(planePoint(p, r, u, n, -1, -1), planePoint(p, r, u, n, 1, -1),
                planePoint(p, r, u, n, 1, 1), planePoint(p, r, u, n, -1, 1), 0, 0, 1, 1);
    }

    private BaisheTidalEffect.V fishPos(BaisheTidalEffect.Primitive p, BaisheTidalEffect.V f,
            BaisheTidalEffect.V up, BaisheTidalEffect.V side, double x, double y, double z) {
        double w = p.width();
        // The sway phase advances with age and is offset per primitive by seed.
        double phase = p.age() * 14.0 + p.seed() * 12.0;
        // The sideways sway scales with (0.5 - x/w), so over the body span x = -0.4w to 0.4w it
        // falls from 0.9 to 0.1 of full amplitude, and the negative end swings most.
        return p.center().add(f.mul(x)).add(up.mul(y))
                .add(side.mul(z + Math.sin(phase + x / w * 8.0) * w * 0.035 * (0.5 - x / w)));
    }

    private P fishPoint(BaisheTidalEffect.Primitive p, BaisheTidalEffect.V f,
            BaisheTidalEffect.V up, BaisheTidalEffect.V side, int i, int j) {
        double u = i / 10.0;
        double a = j / 8.0 * Math.PI * 2.0;
        // The profile is zero at u=0 and u=1, so the body closes to a point at both ends; the
        // cross-section is 0.3h tall by 0.12h wide.
        double profile = Math.pow(Math.sin(u * Math.PI), 0.7);
        BaisheTidalEffect.V n = up.mul(Math.sin(a)).add(side.mul(Math.cos(a))).norm();
        return new P(fishPos(p, f, up, side, (u - 0.5) * p.width() * 0.8,
                Math.sin(a) * p.height() * 0.3 * profile,
                Math.cos(a) * p.height() * 0.12 * profile), n);
    }

    private void fish(BaisheTidalEffect.Primitive p) {
        // The body axis is aim, or -z when aim is near zero; side and up complete the frame, and
        // side falls back to +x when the axis is vertical.
        BaisheTidalEffect.V f = aim;
        if (f.len() * f.len() < 1.0e-3) f = new BaisheTidalEffect.V(0, 0, -1);
        BaisheTidalEffect.V side = f.cross(new BaisheTidalEffect.V(0, 1, 0));
        if (side.len() * side.len() < 1.0e-3) side = new BaisheTidalEffect.V(1, 0, 0);
        side = side.norm();
        BaisheTidalEffect.V up = side.cross(f).norm();
        // The body uses 10 segments along its length and 8 around, 80 quads in all.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 8; j++) {
                quad(fishPoint(p, f, up, side, i, j), fishPoint(p, f, up, side, i + 1, j),
                        fishPoint(p, f, up, side, i + 1, j + 1), fishPoint(p, f, up, side, i, j + 1),
                        i / 10.0, j / 8.0, (i + 1) / 10.0, (j + 1) / 8.0);
            }
        }
        double w = p.width(), h = p.height();
        // Four fin triangles are given in body coordinates (along, up, sideways) scaled by width
        // and height: two at the negative end, one above and one below.
        double[][][] fins = {
            {{-0.32 * w, 0, 0}, {-0.62 * w, 0.42 * h, 0}, {-0.51 * w, 0, 0}},
            {{-0.32 * w, 0, 0}, {-0.51 * w, 0, 0}, {-0.62 * w, -0.42 * h, 0}},
            {{-0.18 * w, 0.20 * h, 0}, {0.12 * w, 0.20 * h, 0}, {-0.12 * w, 0.47 * h, 0}},
            {{-0.18 * w, -0.20 * h, 0}, {-0.12 * w, -0.38 * h, 0}, {0.12 * w, -0.20 * h, 0}}
        };
        // Fins go straight to vertex as three vertices each, with the side axis as normal.
        for (double[][] tri : fins) for (int j = 0; j < 3; j++) {
            double[] v = tri[j];
            vertex(fishPos(p, f, up, side, v[0], v[1], v[2]), side,
                    j == 0 ? 0.0 : j == 1 ? 1.0 : 0.5, j == 2 ? 1.0 : 0.0);
        }
    }

    private void tube(BaisheTidalEffect.Primitive p) {
        // The path is resampled by the quality settings, with true passed for kinds 31 and up.
        List<BaisheTidalEffect.Point> pts = BaisheEffectQuality.path(p.points(), p.kind() >= 31);
        // Kind 7 tubes start from 5 radial segments and other kinds from 10.
        int radial = BaisheEffectQuality.segments(p.kind() == 7 ? 5 : 10, 4);
        // Each ring holds radial+1 points; the last repeats the first position so v can reach 1 at
        // the seam.
        P[][] rings = new P[pts.size()][radial + 1];
        for (int i = 0; i < pts.size(); i++) {
            // The tangent comes from a central difference clamped at both ends; side falls back to
            // +x on vertical segments.
            BaisheTidalEffect.V d = pts.get(Math.min(i + 1, pts.size() - 1)).p()
                    .sub(pts.get(Math.max(0, i - 1)).p()).norm();
            BaisheTidalEffect.V side = new BaisheTidalEffect.V(0, 1, 0).cross(d);
            if (side.len() * side.len() < 1.0e-3) side = new BaisheTidalEffect.V(1, 0, 0);
            side = side.norm(); BaisheTidalEffect.V up = d.cross(side);
            for (int j = 0; j <= radial; j++) {
                double a = (double) j / radial * Math.PI * 2.0;
                BaisheTidalEffect.V n = side.mul(Math.cos(a)).add(up.mul(Math.sin(a)));
                // Each ring uses its own path point's radius r.
                rings[i][j] = new P(pts.get(i).p().add(n.mul(pts.get(i).r())), n);
            }
        }
        // Joins consecutive rings, with u along the tube and v around it; fewer than two points
        // draw nothing.
        for (int i = 0; i < rings.length - 1; i++) for (int j = 0; j < radial; j++) quad(
                rings[i][j], rings[i + 1][j], rings[i + 1][j + 1], rings[i][j + 1],
                (double) i / (rings.length - 1), (double) j / radial,
                (double) (i + 1) / (rings.length - 1), (double) (j + 1) / radial);
    }
}
