/*
 * Turns waterspout primitives into triangles for two buffers. render sorts the primitives from
 * farthest to nearest, then makes two passes: first the water render type, then the glow render
 * type, each with a new renderer instance bound to that buffer. In each pass, every primitive
 * whose kind belongs there is dispatched by its type string to a builder: sphere, plane (or fish),
 * tube or sheet. Builders emit whole triangles through quad and vertex. The instance state is
 * shared: vertex reads colour data from the current item and increments the vertex counter.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.effect.BaisheWaterspoutEffect.Point;
import com.teldavo.cultivation.client.effect.BaisheWaterspoutEffect.Primitive;
import com.teldavo.cultivation.client.effect.BaisheWaterspoutEffect.V;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

/** Tessellates waterspout primitives into triangles for the water and glow render types. */
public final class BaisheWaterspoutRenderer {

    /**
     * item must be assigned before any builder runs, because vertex reads its kind, alpha, seed
     * and age. vertices counts what this instance has emitted in its pass.
     */
    private final PoseStack pose; private final VertexConsumer consumer; private final V facing; private final V aim; private Primitive item; private int vertices;

    /**
     * Normalizing once here lets plane and fish build their orthonormal frames directly from
     * facing and aim.
     */
    private BaisheWaterspoutRenderer(PoseStack pose, VertexConsumer consumer, V facing, V aim) { this.pose = pose; this.consumer = consumer; this.facing = facing.norm(); this.aim = aim.norm(); }

    /** Renders primitives back to front into the water and glow buffers; returns the triangle count. Throws above 400 primitives or 60 000 vertices. */
    public static int render(List<Primitive> items, PoseStack pose, MultiBufferSource buffers, V cameraPosition, V cameraFacing, V launch, V target) {
        if (!BaisheWaterspoutMaterial.ready()) return 0;
        if (items.size() > 400) throw new IllegalArgumentException("Aqua primitive budget");
        ArrayList<Primitive> sorted = new ArrayList<>(items);
        // Sorted by descending distance from the camera to each primitive's centre; for example, a
        // primitive at distance 7 is drawn before one at distance 3.
        sorted.sort(Comparator.comparingDouble((Primitive p) -> center(p).sub(cameraPosition).len()).reversed());
        int vertices = 0;
        for (int pass = 0; pass < 2; pass++) {
            // aim is the launch-to-target direction. Each pass starts its own counter at zero and
            // adds it to the total after the loop.
            BaisheWaterspoutRenderer renderer = new BaisheWaterspoutRenderer(pose, buffers.m_6299_(pass == 0 ? BaisheWaterspoutMaterial.WATER : BaisheWaterspoutMaterial.GLOW), cameraFacing, target.sub(launch));
            for (Primitive p : sorted) {
                // kinds outside this list are drawn in the glow pass
                boolean glow = p.kind() != 0 && p.kind() != 10 && p.kind() != 12 && p.kind() != 13 && p.kind() != 14 && p.kind() != 15 && p.kind() != 16 && p.kind() != 17 && p.kind() != 18 && p.kind() != 19 && p.kind() != 20 && p.kind() != 21 && p.kind() != 22;
                // Every primitive is drawn in exactly one pass: non-glow kinds in pass 0 and glow
                // kinds in pass 1.
                if (glow != (pass == 1)) continue;
                renderer.item = p;
                switch (p.type()) {
                    case "sphere" -> renderer.sphere(p); case "plane" -> renderer.plane(p); case "tube" -> renderer.tube(p); case "sheet" -> renderer.sheet(p); default -> throw new IllegalArgumentException(p.type());
                }
            }
            vertices += renderer.vertices;
        }
        // The budget is checked only after both passes, so the buffers already hold the geometry
        // when this throws. Dividing by 3 is exact because every builder emits whole triangles:
        // for example, 6 000 vertices gives 2 000.
        if (vertices > 60_000) throw new IllegalArgumentException("Aqua triangle budget");
        return vertices / 3;
    }

    /**
     * Without a centre, the middle point of the path is used; with 5 points, that is index 2.
     */
    private static V center(Primitive p) { return p.center() != null ? p.center() : p.points().get(p.points().size() / 2).p(); }
    /**
     * Positions are scaled down by 16. The colour channels carry kind, alpha×255 and seed×255, so
     * alpha 0.5 rounds to 128. Age in thousandths goes into the following integer pair.
     */
    private void vertex(V p, V n, double u, double v) {
        consumer.m_252986_(pose.m_85850_().m_252922_(), (float) p.x() / 16.0F, (float) p.y() / 16.0F, (float) p.z() / 16.0F)
                .m_6122_(item.kind(), (int) Math.round(item.alpha() * 255.0), (int) Math.round(item.seed() * 255.0), 255)
                .m_7421_((float) u, (float) v).m_7122_((int) Math.round(item.age() * 1000.0), 0).m_85969_(0xF000F0)
                .m_252939_(pose.m_85850_().m_252943_(), (float) n.x(), (float) n.y(), (float) n.z()).m_5752_();
        vertices++;
    }
    private record P(V p, V n) {}
    /**
     * The quad is split into triangles a-b-c and a-c-d, with a at (u0,v0) and c at (u1,v1).
     */
    private void quad(P a, P b, P c, P d, double u0, double v0, double u1, double v1) {
        vertex(a.p, a.n, u0, v0); vertex(b.p, b.n, u1, v0); vertex(c.p, c.n, u1, v1); vertex(a.p, a.n, u0, v0); vertex(c.p, c.n, u1, v1); vertex(d.p, d.n, u0, v1);
    }

    private V sheetPos(Primitive p, int i, int j) {
        // Points are stored row by row with width+1 entries per row; with width 4, point (2,1) is
        // index 7.
        return p.points().get(j * ((int) p.width() + 1) + i).p();
    }

    private P sheetPoint(Primitive p, int i, int j) {
        int nx = (int) p.width();
        int ny = (int) p.height();
        // Tangents use central differences that are clamped at the edges, and the normal is du ×
        // dv.
        V du = sheetPos(p, Math.min(nx, i + 1), j).sub(sheetPos(p, Math.max(0, i - 1), j));
        V dv = sheetPos(p, i, Math.min(ny, j + 1)).sub(sheetPos(p, i, Math.max(0, j - 1)));
        return new P(sheetPos(p, i, j), du.cross(dv).norm());
    }

    private void sheet(Primitive p) {
        int nx = (int) p.width();
        int ny = (int) p.height();
        // A quality stride skips grid lines, and the last cell is clamped by Math.min; for
        // example, nx 5 with step 2 gives columns 0–2, 2–4 and 4–5.
        int step = BaisheEffectQuality.stride();
        for (int j = 0; j < ny; j += step)
            for (int i = 0; i < nx; i += step) {
                int x = Math.min(nx, i + step);
                int y = Math.min(ny, j + step);
                // For kind 19, u is offset by rotation and compressed to a sixth of its range.
                quad(sheetPoint(p, i, j), sheetPoint(p, x, j), sheetPoint(p, x, y), sheetPoint(p, i, y),
                        p.kind() == 19 ? p.rotation() + (double) i / nx / 6.0 : (double) i / nx, (double) j / ny,
                        p.kind() == 19 ? p.rotation() + (double) x / nx / 6.0 : (double) x / nx, (double) y / ny);
            }
    }

    private P spherePoint(Primitive p, int i, int j, int lon, int lat) {
        double a = (double) i / lon * Math.PI * 2.0; double b = (double) j / lat * Math.PI;
        V n = new V(Math.cos(a) * Math.sin(b), Math.cos(b), Math.sin(a) * Math.sin(b));
        // Kind 4 stays a true sphere; other kinds ripple by up to ±2.4% of the radius, animated by
        // age.
        double wave = p.kind() == 4 ? 1.0 : 1.0 + 0.024 * Math.sin(a * 5.0 + p.age() * 4.0) * Math.sin(b * 4.0 - p.age() * 3.0);
        // The rotation is applied after the ripple is computed, so the ripple follows the
        // unrotated angles. n serves as both the offset direction and the normal.
        if (p.kind() >= 13) n = BaisheWaterspoutEffect.rotate(n, p.rotation());
        return new P(p.center().add(n.mul(p.radius() * wave)), n);
    }

    private void sphere(Primitive p) {
        // Width and height give the segment counts, defaulting to 18 and 10 when not positive. The
        // extra grid column at i = lon repeats angle 2π, which closes the seam with its own UV.
        int lon = p.width() > 0.0 ? (int) p.width() : 18;
        int lat = p.height() > 0.0 ? (int) p.height() : 10;
        lon = BaisheEffectQuality.segments(lon, 8);
        lat = BaisheEffectQuality.segments(lat, 5);
        P[][] grid = new P[lat + 1][lon + 1];
        for (int j = 0; j <= lat; j++) for (int i = 0; i <= lon; i++) grid[j][i] = spherePoint(p, i, j, lon, lat);
        for (int j = 0; j < lat; j++) for (int i = 0; i < lon; i++) quad(grid[j][i], grid[j][i + 1], grid[j + 1][i + 1], grid[j + 1][i], (double) i / lon, (double) j / lat, (double) (i + 1) / lon, (double) (j + 1) / lat);
    }

    /**
     * x and y lie in [-1,1], so the quad spans exactly width × height around the centre.
     */
    private P planePoint(Primitive p, V r, V u, V n, double x, double y) { return new P(p.center().add(r.mul(x * p.width() * 0.5)).add(u.mul(y * p.height() * 0.5)), n); }

    private void plane(Primitive p) {
        if (p.kind() == 5) { fish(p); return; }
        // In "aim" mode the plane faces against the aim; otherwise it faces the camera. In "fish"
        // mode, right is the aim with its component along n removed; otherwise it is world up × n.
        V n = p.mode().equals("aim") ? aim.mul(-1.0) : facing; V right = p.mode().equals("fish") ? aim.add(n.mul(-aim.dot(n))) : new V(0.0, 1.0, 0.0).cross(n);
        // This fallback covers a degenerate right vector, such as when n is vertical and the cross
        // product vanishes.
        if (right.len() * right.len() < 0.001) right = new V(1.0, 0.0, 0.0); right = right.norm(); V up = n.cross(right).norm();
        // Rotating both axes by the same angle keeps r and u perpendicular within the plane.
        V r = right.mul(Math.cos(p.rotation())).add(up.mul(Math.sin(p.rotation()))); V u = up.mul(Math.cos(p.rotation())).add(right.mul(-Math.sin(p.rotation())));
        quad(planePoint(p, r, u, n, -1, -1), planePoint(p, r, u, n, 1, -1), planePoint(p, r, u, n, 1, 1), planePoint(p, r, u, n, -1, 1), 0, 0, 1, 1);
    }

    private V fishPos(Primitive p, V f, V up, V side, double x, double y, double z) {
        double w = p.width(); double phase = p.age() * 14.0 + p.seed() * 12.0;
        // x/w ranges over ±0.4, so the sway factor (0.5 − x/w) runs from 0.9 at x = −0.4w down to
        // 0.1 at +0.4w. The phase advances with age and is offset by seed.
        return p.center().add(f.mul(x)).add(up.mul(y)).add(side.mul(z + Math.sin(phase + x / w * 8.0) * w * 0.035 * (0.5 - x / w)));
    }

    private P fishPoint(Primitive p, V f, V up, V side, int i, int j) {
        // u runs along the body and a around it. The exponent-0.7 sine profile is zero at u = 0
        // and u = 1, which pinches both ends. The cross-section is an ellipse with half-axes 0.3h
        // and 0.12h.
        double u = i / 10.0; double a = j / 8.0 * Math.PI * 2.0; double profile = Math.pow(Math.sin(u * Math.PI), 0.7);
        V n = up.mul(Math.sin(a)).add(side.mul(Math.cos(a))).norm();
        return new P(fishPos(p, f, up, side, (u - 0.5) * p.width() * 0.8, Math.sin(a) * p.height() * 0.3 * profile, Math.cos(a) * p.height() * 0.12 * profile), n);
    }

    private void fish(Primitive p) {
        // Falls back to −z when aim is effectively zero.
        V f = aim; if (f.len() * f.len() < 0.001) f = new V(0.0, 0.0, -1.0);
        V side = f.cross(new V(0.0, 1.0, 0.0)); if (side.len() * side.len() < 0.001) side = new V(1.0, 0.0, 0.0); side = side.norm();
        V up = side.cross(f).norm();
        // 10 × 8 quads, giving 480 vertices.
        for (int i = 0; i < 10; i++) for (int j = 0; j < 8; j++) quad(fishPoint(p, f, up, side, i, j), fishPoint(p, f, up, side, i + 1, j), fishPoint(p, f, up, side, i + 1, j + 1), fishPoint(p, f, up, side, i, j + 1), i / 10.0, j / 8.0, (i + 1) / 10.0, (j + 1) / 8.0);
        // Four fin triangles are given in body-local coordinates: x along f, y along up, z along
        // side. They are scaled by w and h and pass through fishPos, so they sway with the body.
        double w = p.width(); double h = p.height(); double[][][] fins = {{{-0.32 * w, 0, 0}, {-0.62 * w, 0.42 * h, 0}, {-0.51 * w, 0, 0}}, {{-0.32 * w, 0, 0}, {-0.51 * w, 0, 0}, {-0.62 * w, -0.42 * h, 0}}, {{-0.18 * w, 0.2 * h, 0}, {0.12 * w, 0.2 * h, 0}, {-0.12 * w, 0.47 * h, 0}}, {{-0.18 * w, -0.2 * h, 0}, {-0.12 * w, -0.38 * h, 0}, {0.12 * w, -0.2 * h, 0}}};
        for (double[][] tri : fins) for (int j = 0; j < 3; j++) { double[] v = tri[j]; vertex(fishPos(p, f, up, side, v[0], v[1], v[2]), side, j == 0 ? 0 : (j == 1 ? 1 : 0.5), j == 2 ? 1 : 0); }
    }

    private void tube(Primitive p) {
        // BaisheEffectQuality.path adapts the point list, with a flag set for kinds 31 and above.
        List<Point> pts = BaisheEffectQuality.path(p.points(), p.kind() >= 31);
        // Kind 7 starts from 5 radial segments and other kinds from 8, before the quality
        // adjustment.
        int radial = BaisheEffectQuality.segments(p.kind() == 7 ? 5 : 8, 4);
        P[][] rings = new P[pts.size()][radial + 1];
        for (int i = 0; i < pts.size(); i++) {
            // The tangent is a central difference that is clamped at both ends of the path.
            V d = pts.get(Math.min(i + 1, pts.size() - 1)).p().sub(pts.get(Math.max(0, i - 1)).p()).norm();
            // The ring frame is built from world up, with a fallback to the x axis when the
            // tangent is vertical.
            V side = new V(0.0, 1.0, 0.0).cross(d); if (side.len() * side.len() < 0.001) side = new V(1.0, 0.0, 0.0); side = side.norm(); V up = d.cross(side);
            // Each ring uses its point's own radius r. j = radial repeats the angle 2π so the UV
            // seam closes.
            for (int j = 0; j <= radial; j++) { double a = (double) j / radial * Math.PI * 2.0; V n = side.mul(Math.cos(a)).add(up.mul(Math.sin(a))); rings[i][j] = new P(pts.get(i).p().add(n.mul(pts.get(i).r())), n); }
        }
        for (int i = 0; i < rings.length - 1; i++) for (int j = 0; j < radial; j++) quad(rings[i][j], rings[i + 1][j], rings[i + 1][j + 1], rings[i][j + 1], (double) i / (rings.length - 1), (double) j / radial, (double) (i + 1) / (rings.length - 1), (double) (j + 1) / radial);
    }
}
