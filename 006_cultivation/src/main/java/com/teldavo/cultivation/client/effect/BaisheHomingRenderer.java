/*
 * Turns one frame of homing-orb primitives into triangles in two material passes. render copies
 * the list, sorts it far to near from the camera, and builds one renderer per pass holding the
 * pose, that pass's vertex consumer, the camera facing and the launch-to-target aim. It sets item
 * before dispatching each primitive by its type string to sphere, plane, tube or sheet. Every
 * shape ends in vertex, which counts what it writes; render sums the counts and returns triangles.
 */
package com.teldavo.cultivation.client.effect;

import static com.teldavo.cultivation.client.effect.BaisheHomingEffect.rotate;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.effect.BaisheHomingEffect.V;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

public final class BaisheHomingRenderer {
    private final PoseStack pose;
    private final VertexConsumer consumer;
    private final V facing, aim;
    /**
     * Set by render before each shape call; vertex reads its kind, alpha, seed and age.
     */
    private BaisheHomingEffect.Primitive item;
    private int vertices;
    private BaisheHomingRenderer(PoseStack pose, VertexConsumer consumer, V facing, V aim) {
        this.pose = pose;
        this.consumer = consumer;
        this.facing = facing.norm();
        this.aim = aim.norm();
    }

    public static int render(List<BaisheHomingEffect.Primitive> items, PoseStack pose, MultiBufferSource buffers,
            V cameraPosition, V cameraFacing, V launch, V target) {
        if (!BaisheHomingMaterial.ready()) return 0;
        if (items.size() > 1200) throw new IllegalArgumentException("Aqua primitive budget");
        ArrayList<BaisheHomingEffect.Primitive> sorted = new ArrayList<>(items);
        // Farthest center first, so nearer shapes are written after farther ones.
        sorted.sort(Comparator.comparingDouble((BaisheHomingEffect.Primitive p) -> (center(p).sub(cameraPosition)).len()).reversed());
        int vertices = 0;
        for (int pass = 0; pass < 2; pass++) {
            BaisheHomingRenderer renderer = new BaisheHomingRenderer(
                    pose, buffers.m_6299_(pass == 0 ? BaisheHomingMaterial.WATER : BaisheHomingMaterial.GLOW),
                    cameraFacing, target.sub(launch));
            for (BaisheHomingEffect.Primitive p : sorted) {
                // Kinds 0 and 10 to 20 except 11 are water, drawn in pass 0 with WATER; all others
                // go to pass 1 with GLOW.
                boolean water = p.kind() == 0 || p.kind() == 10 || p.kind() == 12 || p.kind() == 13
                        || p.kind() == 14 || p.kind() == 15 || p.kind() == 16 || p.kind() == 17 || p.kind() == 18
                        || p.kind() == 19 || p.kind() == 20;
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
        // Checked after both passes. Every shape writes whole triangles, six vertices per quad and
        // three per fin, so dividing by three gives the exact triangle count.
        if (vertices > 360_000) throw new IllegalArgumentException("Aqua triangle budget");
        return vertices / 3;
    }

    private static V center(BaisheHomingEffect.Primitive p) {
        // Without a center the middle point stands in, index size/2, e.g. index 2 of 4 or of 5
        // points.
        return p.center() != null ? p.center() : p.points().get(p.points().size() / 2).p();
    }

    /**
     * Positions are in sixteenths of a block and are divided by 16. The four-int slot packs kind,
     * alpha × 255, seed × 255 and 255; the following pair holds age in rounded milliseconds, e.g.
     * 1.2345 s gives 1235.
     */
    private void vertex(V p, V n, double u, double v) {
        consumer.m_252986_(pose.m_85850_().m_252922_(), (float) p.x() / 16, (float) p.y() / 16, (float) p.z() / 16)
                .m_6122_(item.kind(), (int) Math.round(item.alpha() * 255), (int) Math.round(item.seed() * 255), 255)
                .m_7421_((float) u, (float) v).m_7122_((int) Math.round(item.age() * 1000), 0)
                .m_85969_(0xF000F0).m_252939_(pose.m_85850_().m_252943_(), (float) n.x(), (float) n.y(), (float) n.z())
                .m_5752_();
        vertices++;
    }

    private record P(V p, V n) {}
    /**
     * Two triangles a-b-c and a-c-d share the a-c diagonal; a gets (u0,v0), b (u1,v0), c (u1,v1),
     * d (u0,v1).
     */
    private void quad(P a, P b, P c, P d, double u0, double v0, double u1, double v1) {
        vertex(a.p, a.n, u0, v0);
        vertex(b.p, b.n, u1, v0);
        vertex(c.p, c.n, u1, v1);
        vertex(a.p, a.n, u0, v0);
        vertex(c.p, c.n, u1, v1);
        vertex(d.p, d.n, u0, v1);
    }

    private V sheetPos(BaisheHomingEffect.Primitive p, int i, int j) {
        // Row-major grid of width+1 columns, so with width 4 point (2, 1) is index 1*5+2 = 7;
        // points needs (width+1)(height+1) entries.
        return p.points().get(j * ((int) p.width() + 1) + i).p();
    }
    private P sheetPoint(BaisheHomingEffect.Primitive p, int i, int j) {
        int nx = (int) p.width(), ny = (int) p.height();
        // Central differences, one-sided at the edges, give two tangents whose cross product is
        // the normal.
        V du = sheetPos(p, Math.min(nx, i + 1), j).sub(sheetPos(p, Math.max(0, i - 1), j));
        V dv = sheetPos(p, i, Math.min(ny, j + 1)).sub(sheetPos(p, i, Math.max(0, j - 1)));
        return new P(sheetPos(p, i, j), du.cross(dv).norm());
    }

    private void sheet(BaisheHomingEffect.Primitive p) {
        int nx = (int) p.width(), ny = (int) p.height(), step = BaisheEffectQuality.stride();
        // The last cell in each direction is clamped to the edge, so nx 5 with step 2 gives cells
        // 0-2, 2-4 and 4-5.
        for (int j = 0; j < ny; j += step) for (int i = 0; i < nx; i += step) {
            int x = Math.min(nx, i + step), y = Math.min(ny, j + step);
            // Kind 19 offsets u by rotation and squeezes the sheet into a sixth of the u range;
            // other kinds span 0..1.
            quad(sheetPoint(p, i, j), sheetPoint(p, x, j), sheetPoint(p, x, y), sheetPoint(p, i, y),
                    p.kind() == 19 ? p.rotation() + i / (double) nx / 6.0 : i / (double) nx, j / (double) ny,
                    p.kind() == 19 ? p.rotation() + x / (double) nx / 6.0 : x / (double) nx, y / (double) ny);
        }
    }

    private P spherePoint(BaisheHomingEffect.Primitive p, int i, int j, int lon, int lat) {
        // a goes around the y axis over 0..2π; b runs from the top pole at j 0 (y 1) to the bottom
        // (y -1).
        double a = i / (double) lon * Math.PI * 2, b = j / (double) lat * Math.PI;
        V n = new V(Math.cos(a) * Math.sin(b), Math.cos(b), Math.sin(a) * Math.sin(b));
        // All kinds but 4 ripple by up to 2.4% of the radius; the normal keeps the unrippled
        // direction.
        double wave = p.kind() == 4 ? 1.0 : 1.0 + 0.024 * Math.sin(a * 5 + p.age() * 4) * Math.sin(b * 4 - p.age() * 3);
        if (p.kind() >= 13) n = rotate(n, p.rotation());
        return new P(p.center().add(n.mul(p.radius() * wave)), n);
    }
    private void sphere(BaisheHomingEffect.Primitive p) {
        int lon = p.width() > 0 ? (int) p.width() : 18, lat = p.height() > 0 ? (int) p.height() : 10;
        lon = BaisheEffectQuality.segments(lon, 8);
        lat = BaisheEffectQuality.segments(lat, 5);
        P[][] grid = new P[lat + 1][lon + 1];
        for (int j = 0; j <= lat; j++) for (int i = 0; i <= lon; i++) grid[j][i] = spherePoint(p, i, j, lon, lat);
        for (int j = 0; j < lat; j++) for (int i = 0; i < lon; i++)
            quad(grid[j][i], grid[j][i + 1], grid[j + 1][i + 1], grid[j + 1][i],
                    i / (double) lon, j / (double) lat, (i + 1) / (double) lon, (j + 1) / (double) lat);
    }

    private P planePoint(BaisheHomingEffect.Primitive p, V r, V u, V n, double x, double y) {
        return new P(p.center().add(r.mul(x * p.width() * 0.5)).add(u.mul(y * p.height() * 0.5)), n);
    }
    private void plane(BaisheHomingEffect.Primitive p) {
        if (p.kind() == 5) { fish(p); return; }
        V n = p.mode().equals("aim") ? aim.mul(-1) : facing;
        // Mode fish takes right from aim projected into the plane; other modes use world up
        // crossed with the normal.
        V right = p.mode().equals("fish") ? aim.add(n.mul(-aim.dot(n))) : new V(0, 1, 0).cross(n);
        if ((right.len() * right.len()) < 1.0e-3) right = new V(1, 0, 0);
        right = right.norm();
        V up = n.cross(right).norm();
        // Both axes turn by rotation in the plane; rotation π/2 gives r = up and u = -right.
        V r = right.mul(Math.cos(p.rotation())).add(up.mul(Math.sin(p.rotation())));
        V u = up.mul(Math.cos(p.rotation())).add(right.mul(-Math.sin(p.rotation())));
        quad(planePoint(p, r, u, n, -1, -1), planePoint(p, r, u, n, 1, -1),
                planePoint(p, r, u, n, 1, 1), planePoint(p, r, u, n, -1, 1), 0, 0, 1, 1);
    }

    private V fishPos(BaisheHomingEffect.Primitive p, V f, V up, V side, double x, double y, double z) {
        double w = p.width(), phase = p.age() * 14 + p.seed() * 12;
        // Sway scales with 0.5 - x/w, strongest toward negative x: at x = -0.4w it is 0.9 ×
        // 0.035w, at 0.4w only 0.1 × 0.035w; phase advances with age and shifts with seed.
        return p.center().add(f.mul(x)).add(up.mul(y)).add(side.mul(z + Math.sin(phase + x / w * 8) * w * 0.035 * (0.5 - x / w)));
    }
    private P fishPoint(BaisheHomingEffect.Primitive p, V f, V up, V side, int i, int j) {
        // profile falls to zero at u 0 and 1, closing both ends of the body to a point.
        double u = i / 10.0, a = j / 8.0 * Math.PI * 2, profile = Math.pow(Math.sin(u * Math.PI), 0.7);
        V n = up.mul(Math.sin(a)).add(side.mul(Math.cos(a))).norm();
        // The body spans ±0.4w along f and is 0.6h tall and 0.24h thick; the normal is the
        // unflattened ring direction.
        return new P(fishPos(p, f, up, side, (u - 0.5) * p.width() * 0.8,
                Math.sin(a) * p.height() * 0.3 * profile, Math.cos(a) * p.height() * 0.12 * profile), n);
    }
    private void fish(BaisheHomingEffect.Primitive p) {
        V f = aim;
        if (f.len() * f.len() < 1.0e-3) f = new V(0, 0, -1);
        V side = f.cross(new V(0, 1, 0));
        if (side.len() * side.len() < 1.0e-3) side = new V(1, 0, 0);
        side = side.norm();
        V up = side.cross(f).norm();
        for (int i = 0; i < 10; i++) for (int j = 0; j < 8; j++)
            quad(fishPoint(p, f, up, side, i, j), fishPoint(p, f, up, side, i + 1, j),
                    fishPoint(p, f, up, side, i + 1, j + 1), fishPoint(p, f, up, side, i, j + 1),
                    i / 10.0, j / 8.0, (i + 1) / 10.0, (j + 1) / 8.0);
        double w = p.width(), h = p.height();
        double[][][] fins = {
                {{-0.32 * w, 0, 0}, {-0.62 * w, 0.42 * h, 0}, {-0.51 * w, 0, 0}},
                {{-0.32 * w, 0, 0}, {-0.51 * w, 0, 0}, {-0.62 * w, -0.42 * h, 0}},
                {{-0.18 * w, 0.20 * h, 0}, {0.12 * w, 0.20 * h, 0}, {-0.12 * w, 0.47 * h, 0}},
                {{-0.18 * w, -0.20 * h, 0}, {-0.12 * w, -0.38 * h, 0}, {0.12 * w, -0.20 * h, 0}}
        };
        for (double[][] tri : fins) for (int j = 0; j < 3; j++) {
            double[] v = tri[j];
            // Fin corners take u, v (0,0), (1,0), (0.5,1) and the side normal, and sway through
            // fishPos like the body.
            vertex(fishPos(p, f, up, side, v[0], v[1], v[2]), side, j == 0 ? 0 : j == 1 ? 1 : 0.5, j == 2 ? 1 : 0);
        }
    }

    private void tube(BaisheHomingEffect.Primitive p) {
        List<BaisheHomingEffect.Point> pts = BaisheEffectQuality.path(p.points(), p.kind() >= 31);
        int radial = BaisheEffectQuality.segments(p.kind() == 7 ? 5 : 8, 4);
        P[][] rings = new P[pts.size()][radial + 1];
        for (int i = 0; i < pts.size(); i++) {
            V d = pts.get(Math.min(i + 1, pts.size() - 1)).p().sub(pts.get(Math.max(0, i - 1)).p()).norm();
            V side = new V(0, 1, 0).cross(d);
            if (side.len() * side.len() < 1.0e-3) side = new V(1, 0, 0);
            side = side.norm();
            V up = d.cross(side);
            for (int j = 0; j <= radial; j++) {
                double a = j / (double) radial * Math.PI * 2;
                V n = side.mul(Math.cos(a)).add(up.mul(Math.sin(a)));
                // Radius is per point, so tubes can taper; entry radial repeats entry 0 to close
                // the seam.
                rings[i][j] = new P(pts.get(i).p().add(n.mul(pts.get(i).r())), n);
            }
        }
        // u runs along the path and v around it; a one-point path yields no quads.
        for (int i = 0; i < rings.length - 1; i++) for (int j = 0; j < radial; j++)
            quad(rings[i][j], rings[i + 1][j], rings[i + 1][j + 1], rings[i][j + 1],
                    i / (double) (rings.length - 1), j / (double) radial,
                    (i + 1) / (double) (rings.length - 1), (j + 1) / (double) radial);
    }
}
