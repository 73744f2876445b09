/*
 * Turns a list of tempest primitives into triangles and returns the triangle count. render sorts
 * primitives back to front by distance from the camera and sends cloud primitives to
 * BaisheTempestCloudRenderer first. It then makes two passes over the rest, drawing non-overbright
 * kinds into the WATER buffer and overbright kinds into GLOW. Each pass uses its own instance,
 * whose item field is set before every primitive so that vertex can pack that primitive's kind,
 * alpha, seed and age into the colour and overlay channels. Sheets, spheres, planes, fish and
 * tubes are tessellated into grids of P pairs and emitted through quad as two triangles per cell.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.effect.BaisheTempestEffect.Point;
import com.teldavo.cultivation.client.effect.BaisheTempestEffect.Primitive;
import com.teldavo.cultivation.client.effect.BaisheTempestEffect.V;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

public final class BaisheTempestRenderer {
    private final PoseStack pose; private final VertexConsumer consumer;
    private final V facing, aim;
    /**
     * item is the primitive being emitted and must be set before any shape method runs. vertices
     * counts what this pass has emitted.
     */
    private Primitive item; private int vertices;

    private BaisheTempestRenderer(PoseStack pose, VertexConsumer consumer, V facing, V aim) {
        // Both directions are normalised once here, so plane and fish can use facing and aim as
        // unit directions.
        this.pose = pose; this.consumer = consumer; this.facing = facing.norm(); this.aim = aim.norm();
    }

    public static int render(List<Primitive> items, PoseStack pose, MultiBufferSource buffers,
            V cameraPosition, V cameraFacing, V launch, V target) {
        // Nothing is drawn and 0 is returned until every shader has loaded.
        if (!BaisheTempestMaterial.ready()) return 0;
        if (items.size() > 4000) throw new IllegalArgumentException("Aqua primitive budget");
        List<Primitive> sorted = new ArrayList<>(items);
        // Farthest primitives come first, so translucent layers are drawn back to front. A
        // primitive without a center is ranked by its middle point, for example index 2 of five
        // points.
        sorted.sort(Comparator.comparingDouble((Primitive p) ->
            center(p).sub(cameraPosition).len()).reversed());
        int vertices = 0;
        // The cloud renderer needs a flushable BufferSource, so any other MultiBufferSource is
        // refused here, before any cloud is drawn.
        if (!(buffers instanceof MultiBufferSource.BufferSource immediate)) {
            throw new IllegalArgumentException("Cloud pass needs a flushable dedicated BufferSource");
        }
        for (Primitive p : sorted) if (p.type().equals("cloud")) {
            // The cloud renderer's return is multiplied by three so it adds to the total in the
            // same vertex units as the later passes. It is given the reversed camera facing.
            vertices += BaisheTempestCloudRenderer.render(p, pose, immediate,
                cameraPosition, cameraFacing.mul(-1), false) * 3;
        }
        // Clouds are removed after their pass, so the switch below never meets type "cloud", which
        // would throw.
        sorted.removeIf(p -> p.type().equals("cloud"));
        for (int pass = 0; pass < 2; pass++) {
            var renderer = new BaisheTempestRenderer(pose, buffers.m_6299_(pass == 0 ?
                BaisheTempestMaterial.WATER : BaisheTempestMaterial.GLOW),
                cameraFacing, target.sub(launch));
            for (Primitive p : sorted) {
                // && binds tighter than ||, so overbright means kind 31 or more, or a kind below
                // 20 other than 0, 10 and 12 to 19. That sends kinds 1 to 9 and 11 to GLOW, and
                // kinds 0, 10 and 12 to 30 to WATER.
                boolean overbright = p.kind() >= 31 || p.kind() < 20 && p.kind() != 0 && p.kind() != 10
                    && p.kind() != 12 && p.kind() != 13 && p.kind() != 14 && p.kind() != 15
                    && p.kind() != 16 && p.kind() != 17 && p.kind() != 18 && p.kind() != 19;
                // Each primitive is drawn in exactly one pass: pass 0 takes the non-overbright
                // ones and pass 1 the overbright ones.
                if (overbright != (pass == 1)) continue;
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
        // The 90,000-vertex limit, 30,000 triangles, is checked after both passes have already
        // emitted their vertices.
        if (vertices > 90000) throw new IllegalArgumentException("Aqua triangle budget");
        return vertices / 3;
    }

    private static V center(Primitive p) {
        return p.center() != null ? p.center() : p.points().get(p.points().size() / 2).p();
    }

    /**
     * Emits one vertex and counts it. The colour slot carries per-primitive data: red is the kind,
     * green is alpha*255 and blue is seed*255. Age in milliseconds is split across the two overlay
     * values as the remainder and quotient of 32768; age 40.0 gives 40000, which becomes 7232 and
     * 1. Positions are scaled by 1/16 before the pose matrix applies, and the normal goes through
     * the pose's normal matrix.
     */
    private void vertex(V p, V n, double u, double v) {
        consumer.m_252986_(pose.m_85850_().m_252922_(),
                (float) p.x() / 16.0F, (float) p.y() / 16.0F, (float) p.z() / 16.0F)
            .m_6122_(item.kind(), (int) Math.round(item.alpha() * 255),
                (int) Math.round(item.seed() * 255), 255)
            .m_7421_((float) u, (float) v)
            .m_7122_((int) Math.round(item.age() * 1000) % 32768,
                (int) Math.round(item.age() * 1000) / 32768)
            .m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(),
                (float) n.x(), (float) n.y(), (float) n.z()).m_5752_();
        vertices++;
    }

    /**
     * Pairs a surface position with the normal that vertex sends alongside it.
     */
    private record P(V p, V n) {}

    /**
     * Splits the quad into triangles a-b-c and a-c-d, six vertices in TRIANGLES mode. It maps a to
     * (u0,v0), b to (u1,v0), c to (u1,v1) and d to (u0,v1).
     */
    private void quad(P a, P b, P c, P d, double u0, double v0, double u1, double v1) {
        vertex(a.p, a.n, u0, v0); vertex(b.p, b.n, u1, v0); vertex(c.p, c.n, u1, v1);
        vertex(a.p, a.n, u0, v0); vertex(c.p, c.n, u1, v1); vertex(d.p, d.n, u0, v1);
    }

    private V sheetPos(Primitive p, int i, int j) {
        // Sheet points are stored row by row with width+1 points per row, so width and height
        // count cells. With width 4, point (2,1) is index 1*5+2 = 7.
        return p.points().get(j * ((int) p.width() + 1) + i).p();
    }

    private P sheetPoint(Primitive p, int i, int j) {
        int nx = (int) p.width(), ny = (int) p.height();
        // The normal comes from central differences across neighbouring points, crossed as du with
        // dv. At the edges the indices clamp, so the differences become one-sided.
        V du = sheetPos(p, Math.min(nx, i + 1), j).sub(sheetPos(p, Math.max(0, i - 1), j));
        V dv = sheetPos(p, i, Math.min(ny, j + 1)).sub(sheetPos(p, i, Math.max(0, j - 1)));
        return new P(sheetPos(p, i, j), du.cross(dv).norm());
    }

    private void sheet(Primitive p) {
        // The quality stride skips grid points, and the last cell clamps to nx and ny so the edge
        // is still reached. For example, nx 5 with step 2 gives cells 0–2, 2–4 and 4–5.
        int nx = (int) p.width(), ny = (int) p.height(), step = BaisheEffectQuality.stride();
        for (int j = 0; j < ny; j += step) for (int i = 0; i < nx; i += step) {
            int x = Math.min(nx, i + step), y = Math.min(ny, j + step);
            // Kind 19 shifts u by rotation and squeezes it to a sixth, so u runs from rotation to
            // rotation+1/6 across the sheet.
            quad(sheetPoint(p, i, j), sheetPoint(p, x, j), sheetPoint(p, x, y), sheetPoint(p, i, y),
                p.kind() == 19 ? p.rotation() + i / (double) nx / 6 : i / (double) nx, j / (double) ny,
                p.kind() == 19 ? p.rotation() + x / (double) nx / 6 : x / (double) nx, y / (double) ny);
        }
    }

    private P spherePoint(Primitive p, int i, int j, int lon, int lat) {
        // a sweeps a full turn of longitude and b runs 0 to π of latitude, so j = 0 is the +y pole
        // and j = lat is the −y pole.
        double a = i / (double) lon * Math.PI * 2, b = j / (double) lat * Math.PI;
        V n = new V(Math.cos(a) * Math.sin(b), Math.cos(b), Math.sin(a) * Math.sin(b));
        // Every kind but 4 wobbles the radius by at most 2.4%, with a pattern that moves as age
        // grows.
        double wave = p.kind() == 4 ? 1.0 :
            1 + .024 * Math.sin(a * 5 + p.age() * 4) * Math.sin(b * 4 - p.age() * 3);
        // For kind 13 and above, the direction is rotated before it is used for both the position
        // and the normal.
        if (p.kind() >= 13) n = BaisheTempestEffect.rotate(n, p.rotation());
        return new P(p.center().add(n.mul(p.radius() * wave)), n);
    }

    private void sphere(Primitive p) {
        // A width or height of zero or less falls back to 18 longitude by 10 latitude segments
        // before quality scaling.
        int lon = p.width() > 0 ? (int) p.width() : 18,
            lat = p.height() > 0 ? (int) p.height() : 10;
        lon = BaisheEffectQuality.segments(lon, 8); lat = BaisheEffectQuality.segments(lat, 5);
        // The extra column lets the seam at i = lon have its own vertices with u = 1. At 18 by 10
        // segments the sphere emits 1080 vertices.
        P[][] grid = new P[lat + 1][lon + 1];
        for (int j = 0; j <= lat; j++) for (int i = 0; i <= lon; i++)
            grid[j][i] = spherePoint(p, i, j, lon, lat);
        for (int j = 0; j < lat; j++) for (int i = 0; i < lon; i++)
            quad(grid[j][i], grid[j][i + 1], grid[j + 1][i + 1], grid[j + 1][i],
                i / (double) lon, j / (double) lat, (i + 1) / (double) lon, (j + 1) / (double) lat);
    }

    private P planePoint(Primitive p, V r, V u, V n, double x, double y) {
        // x and y in −1..1 span the full width and height around the center.
        return new P(p.center().add(r.mul(x * p.width() * .5)).add(u.mul(y * p.height() * .5)), n);
    }

    private void plane(Primitive p) {
        // Kind 5 planes are drawn as a fish mesh instead of a flat quad.
        if (p.kind() == 5) { fish(p); return; }
        // Mode "aim" faces against the aim direction; every other mode faces along the camera
        // facing.
        V n = p.mode().equals("aim") ? aim.mul(-1) : facing;
        // Mode "fish" takes right as aim with its component along n removed. Otherwise right is
        // world up crossed with n, which vanishes when n is vertical, hence the (1,0,0) fallback
        // below.
        V right = p.mode().equals("fish") ? aim.add(n.mul(-aim.dot(n)))
            : new V(0, 1, 0).cross(n);
        if (right.len() * right.len() < .001) right = new V(1, 0, 0);
        right = right.norm(); V up = n.cross(right).norm();
        // r and u are right and up, rotated within the plane by rotation radians.
        V r = right.mul(Math.cos(p.rotation())).add(up.mul(Math.sin(p.rotation())));
        V u = up.mul(Math.cos(p.rotation())).add(right.mul(-Math.sin(p.rotation())));
        quad(planePoint(p, r, u, n, -1, -1), planePoint(p, r, u, n, 1, -1),
            planePoint(p, r, u, n, 1, 1), planePoint(p, r, u, n, -1, 1), 0, 0, 1, 1);
    }

    private V fishPos(Primitive p, V f, V up, V side, double x, double y, double z) {
        // The sideways swim offset has amplitude w*0.035*(0.5 − x/w). Over the body's x range of
        // −0.4w to 0.4w this falls from 0.9 to 0.1 of that scale, so it is largest at the end
        // opposite aim. The phase advances with age and is offset by seed.
        double w = p.width(), phase = p.age() * 14 + p.seed() * 12;
        return p.center().add(f.mul(x)).add(up.mul(y))
            .add(side.mul(z + Math.sin(phase + x / w * 8) * w * .035 * (.5 - x / w)));
    }

    private P fishPoint(Primitive p, V f, V up, V side, int i, int j) {
        // u runs 0 to 1 along the body and a goes once around it. The profile sin(πu)^0.7 is zero
        // at both ends, tapering the body to points, and the cross-section is 0.3h tall by 0.12h
        // wide.
        double u = i / 10.0, a = j / 8.0 * Math.PI * 2;
        double profile = Math.pow(Math.sin(u * Math.PI), 0.7);
        V n = up.mul(Math.sin(a)).add(side.mul(Math.cos(a))).norm();
        return new P(fishPos(p, f, up, side, (u - .5) * p.width() * .8,
            Math.sin(a) * p.height() * .3 * profile, Math.cos(a) * p.height() * .12 * profile), n);
    }

    private void fish(Primitive p) {
        // The body points along aim, or along (0,0,−1) when aim is near zero. side falls back to
        // (1,0,0) when aim is vertical.
        V f = aim; if (f.len() * f.len() < .001) f = new V(0, 0, -1);
        V side = f.cross(new V(0, 1, 0)); if (side.len() * side.len() < .001) side = new V(1, 0, 0);
        side = side.norm(); V up = side.cross(f).norm();
        // The 10 by 8 body quads give 480 vertices, and the four fin triangles below add 12.
        for (int i = 0; i < 10; i++) for (int j = 0; j < 8; j++) quad(
            fishPoint(p, f, up, side, i, j), fishPoint(p, f, up, side, i + 1, j),
            fishPoint(p, f, up, side, i + 1, j + 1), fishPoint(p, f, up, side, i, j + 1),
            i / 10.0, j / 8.0, (i + 1) / 10.0, (j + 1) / 8.0);
        double w = p.width(), h = p.height();
        double[][][] fins = {
            {{-.32 * w,0,0},{-.62 * w,.42 * h,0},{-.51 * w,0,0}},
            {{-.32 * w,0,0},{-.51 * w,0,0},{-.62 * w,-.42 * h,0}},
            {{-.18 * w,.20 * h,0},{.12 * w,.20 * h,0},{-.12 * w,.47 * h,0}},
            {{-.18 * w,-.20 * h,0},{-.12 * w,-.38 * h,0},{.12 * w,-.20 * h,0}}
        };
        // Fin corners have z = 0, so they lie in the plane of aim and up and all use side as their
        // normal. They pass through fishPos, so they sway with the body.
        for (double[][] tri : fins) for (int j = 0; j < 3; j++) {
            double[] v = tri[j];
            vertex(fishPos(p, f, up, side, v[0], v[1], v[2]), side,
                j == 0 ? 0 : (j == 1 ? 1 : .5), j == 2 ? 1 : 0);
        }
    }

    private void tube(Primitive p) {
        // Kinds 31 and up pass true to the path helper and, like kind 28, get a base of 4 radial
        // segments. Kind 7 gets 5 and every other kind 8, before quality scaling.
        List<Point> pts = BaisheEffectQuality.path(p.points(), p.kind() >= 31);
        int radial = BaisheEffectQuality.segments(p.kind() >= 31 || p.kind() == 28 ? 4 : (p.kind() == 7 ? 5 : 8), 4);
        P[][] rings = new P[pts.size()][radial + 1];
        for (int i = 0; i < pts.size(); i++) {
            // The tangent is a central difference, one-sided at the first and last points.
            V d = pts.get(Math.min(i + 1, pts.size() - 1)).p().sub(pts.get(Math.max(0, i - 1)).p()).norm();
            // Each ring's frame is built from world up crossed with the tangent, falling back to
            // (1,0,0) for a vertical tangent. Rings are therefore framed independently of their
            // neighbours.
            V side = new V(0, 1, 0).cross(d); if (side.len() * side.len() < .001) side = new V(1, 0, 0); side = side.norm();
            V up = d.cross(side);
            for (int j = 0; j <= radial; j++) {
                double a = j / (double) radial * Math.PI * 2; V n = side.mul(Math.cos(a)).add(up.mul(Math.sin(a)));
                // Ring points sit at the path point's own radius r, with radial+1 entries so the
                // seam repeats for u continuity.
                rings[i][j] = new P(pts.get(i).p().add(n.mul(pts.get(i).r())), n);
            }
        }
        // A path of n points gives (n−1)*radial quads, and a single point gives none.
        for (int i = 0; i < rings.length - 1; i++) for (int j = 0; j < radial; j++)
            quad(rings[i][j], rings[i + 1][j], rings[i + 1][j + 1], rings[i][j + 1],
                i / (double) (rings.length - 1), j / (double) radial,
                (i + 1) / (double) (rings.length - 1), (j + 1) / (double) radial);
    }
}
