/*
 * Turns a list of effect primitives into triangles on two vertex consumers, one for a water
 * material and one for a glow material. render sorts the primitives far-to-near from the camera,
 * then makes two passes, each with a new instance bound to that pass's consumer. Each primitive is
 * drawn in exactly one pass, chosen by its kind, and is meshed by the builder that its type string
 * names. Every builder ends in quad or vertex, which read the shared item field for per-primitive
 * vertex data and count vertices so render can report triangles and check its budget.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

public final class BaisheVortexRenderer {
    /**
     * Mesh corner: position p and the normal n written with it.
     */
    private record P(BaisheVortexEffect.V p, BaisheVortexEffect.V n) {}

    private final PoseStack pose;
    private final VertexConsumer consumer;
    /**
     * Normalized facing vector, used as the normal of planes whose mode is not "aim".
     */
    private final BaisheVortexEffect.V facing;
    /**
     * Normalized launch-to-target direction; it sets aim-plane normals, the fish-mode plane axis
     * and the fish's heading.
     */
    private final BaisheVortexEffect.V aim;
    /**
     * Primitive currently being meshed; vertex reads its kind, alpha, seed and age, so render must
     * assign it before calling a builder.
     */
    private BaisheVortexEffect.Primitive item;
    /**
     * Vertices emitted through this instance; there is one instance per pass, and render sums
     * them.
     */
    private int vertices;
    private BaisheVortexRenderer(PoseStack pose, VertexConsumer consumer, BaisheVortexEffect.V facing,
            BaisheVortexEffect.V aim) {
        this.pose = pose;
        this.consumer = consumer;
        this.facing = facing.norm();
        this.aim = aim.norm();
    }

    /**
     * Returns 0 without drawing when the material is not ready. More than 256 primitives throws
     * before anything is drawn, but an unknown type or the triangle check can throw after vertices
     * are already sent. The result is vertices / 3, which is exact because quads add 6 vertices
     * and fin triangles add 3.
     */
    public static int render(List<BaisheVortexEffect.Primitive> items, PoseStack pose, MultiBufferSource source,
            BaisheVortexEffect.V camera, BaisheVortexEffect.V facing, BaisheVortexEffect.V launch,
            BaisheVortexEffect.V target) {
        if (!BaisheVortexMaterial.ready()) {
            return 0;
        }
        if (items.size() > 256) {
            throw new IllegalArgumentException("Aqua primitive budget");
        }
        // Back-to-front order for translucent blending.
        ArrayList<BaisheVortexEffect.Primitive> sorted = new ArrayList<>(items);
        // Sorts a copy so the caller's list is left unchanged; distance is measured to center(),
        // and reversed() puts the farthest primitive first.
        sorted.sort(Comparator.comparingDouble((BaisheVortexEffect.Primitive item) ->
                center(item).sub(camera).len()).reversed());
        int emitted = 0;
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 writes to the WATER consumer and pass 1 to GLOW; the aim passed in is target
            // minus launch, which the constructor normalizes.
            BaisheVortexRenderer renderer = new BaisheVortexRenderer(pose, source.m_6299_(
                    pass == 0 ? BaisheVortexMaterial.WATER : BaisheVortexMaterial.GLOW), facing, target.sub(launch));
            for (BaisheVortexEffect.Primitive item : sorted) {
                // Water kinds go through the first pass, everything else through the glow pass.
                boolean veil = item.kind() == 0 || item.kind() == 10 || item.kind() == 12 || item.kind() == 13
                        || item.kind() == 14 || item.kind() == 15 || item.kind() == 16 || item.kind() == 17
                        || item.kind() == 18 || item.kind() == 19 || item.kind() == 20;
                // Skips primitives that belong to the other pass, so each is drawn once.
                if (veil != (pass == 0)) {
                    continue;
                }
                renderer.item = item;
                switch (item.type()) {
                    case "sphere" -> renderer.sphere(item);
                    case "plane" -> renderer.plane(item);
                    case "tube" -> renderer.tube(item);
                    case "sheet" -> renderer.sheet(item);
                    default -> throw new IllegalArgumentException(item.type());
                }
            }
            emitted += renderer.vertices;
        }
        // 40,000 triangles is 120,000 vertices across both passes combined.
        if (emitted > 40000 * 3) {
            throw new IllegalArgumentException("Aqua triangle budget");
        }
        return emitted / 3;
    }

    /**
     * Sort key: the primitive's own center, or, when it has none, the middle entry of points
     * (index 2 of 5 points); a null center with empty points throws.
     */
    private static BaisheVortexEffect.V center(BaisheVortexEffect.Primitive item) {
        return item.center() != null ? item.center() : item.points().get(item.points().size() / 2).p();
    }

    /**
     * Packs per-primitive data into each vertex: the position is divided by 16, the kind goes into
     * the first int slot, alpha and seed (0..1) are scaled to 0..255, the uv is passed through,
     * and age is multiplied by 1000 and rounded.
     */
    private void vertex(BaisheVortexEffect.V p, BaisheVortexEffect.V n, double u, double v) {
        consumer.m_252986_(pose.m_85850_().m_252922_(),
                        (float) p.x() / 16.0F, (float) p.y() / 16.0F, (float) p.z() / 16.0F)
                .m_6122_(item.kind(), (int) Math.round(item.alpha() * 255.0),
                        (int) Math.round(item.seed() * 255.0), 255)
                .m_7421_((float) u, (float) v)
                .m_7122_((int) Math.round(item.age() * 1000.0), 0)
                .m_85969_(15728880)
                .m_252939_(pose.m_85850_().m_252943_(), (float) n.x(), (float) n.y(), (float) n.z())
                .m_5752_();
        vertices++;
    }

    /**
     * Emits triangles a-b-c and a-c-d with corner uvs a=(u0,v0), b=(u1,v0), c=(u1,v1), d=(u0,v1).
     */
    private void quad(P a, P b, P c, P d, double u0, double v0, double u1, double v1) {
        vertex(a.p, a.n, u0, v0);
        vertex(b.p, b.n, u1, v0);
        vertex(c.p, c.n, u1, v1);
        vertex(a.p, a.n, u0, v0);
        vertex(c.p, c.n, u1, v1);
        vertex(d.p, d.n, u0, v1);
    }

    private BaisheVortexEffect.V sheetPos(BaisheVortexEffect.Primitive item, int i, int j) {
        // Points are laid out row by row with width+1 entries per row, where width and height are
        // cell counts; with width 6, cell (i=2, j=1) is index 1*7+2 = 9.
        return item.points().get(j * ((int) item.width() + 1) + i).p();
    }

    /**
     * The normal is the cross product of central differences across u and v, clamped to one-sided
     * differences at the borders, so its sign follows the grid's winding.
     */
    private P sheetPoint(BaisheVortexEffect.Primitive item, int i, int j) {
        int nx = (int) item.width();
        int ny = (int) item.height();
        BaisheVortexEffect.V du = sheetPos(item, Math.min(nx, i + 1), j)
                .sub(sheetPos(item, Math.max(0, i - 1), j));
        BaisheVortexEffect.V dv = sheetPos(item, i, Math.min(ny, j + 1))
                .sub(sheetPos(item, i, Math.max(0, j - 1)));
        return new P(sheetPos(item, i, j), du.cross(dv).norm());
    }

    private void sheet(BaisheVortexEffect.Primitive item) {
        int nx = (int) item.width();
        int ny = (int) item.height();
        int step = BaisheEffectQuality.stride();
        // Steps cells by the quality stride and clamps the far edge so the border is always
        // reached; with nx=8 and step=3, columns run 0-3, 3-6 and 6-8.
        for (int j = 0; j < ny; j += step) {
            for (int i = 0; i < nx; i += step) {
                int x = Math.min(nx, i + step);
                int y = Math.min(ny, j + step);
                quad(sheetPoint(item, i, j), sheetPoint(item, x, j), sheetPoint(item, x, y), sheetPoint(item, i, y),
                        item.kind() == 19 ? item.rotation() + (double) i / nx / 6.0 : (double) i / nx, (double) j / ny,
                        item.kind() == 19 ? item.rotation() + (double) x / nx / 6.0 : (double) x / nx, (double) y / ny);
            }
        }
    }

    /**
     * a sweeps longitude over 0..2π and b sweeps colatitude over 0..π, so j=0 is the top pole
     * (y=1). i=lon repeats the i=0 point, which closes the seam at u=1.
     */
    private P spherePoint(BaisheVortexEffect.Primitive item, int i, int j, int lon, int lat) {
        double a = (double) i / lon * Math.PI * 2.0;
        double b = (double) j / lat * Math.PI;
        BaisheVortexEffect.V n = new BaisheVortexEffect.V(
                Math.cos(a) * Math.sin(b), Math.cos(b), Math.sin(a) * Math.sin(b));
        // Kind 4 stays a true sphere; other kinds ripple the radius by up to ±2.4%, animated by
        // age.
        double wave = item.kind() == 4 ? 1.0 :
                1.0 + 0.024 * Math.sin(a * 5.0 + item.age() * 4.0) *
                        Math.sin(b * 4.0 - item.age() * 3.0);
        // The rotation is applied after the ripple, so the ripple pattern turns together with the
        // surface.
        if (item.kind() >= 13) {
            n = BaisheVortexEffect.rotate(n, item.rotation());
        }
        return new P(item.center().add(n.mul(item.radius() * wave)), n);
    }

    private void sphere(BaisheVortexEffect.Primitive item) {
        // Kind 4 starts from a coarse 10×6 grid and other kinds from 40×22, before the quality
        // adjustment; each cell costs 6 vertices.
        int lon = item.kind() == 4 ? 10 : 40;
        int lat = item.kind() == 4 ? 6 : 22;
        lon = BaisheEffectQuality.segments(lon, 8);
        lat = BaisheEffectQuality.segments(lat, 5);
        for (int j = 0; j < lat; j++) {
            for (int i = 0; i < lon; i++) {
                quad(spherePoint(item, i, j, lon, lat), spherePoint(item, i + 1, j, lon, lat),
                        spherePoint(item, i + 1, j + 1, lon, lat), spherePoint(item, i, j + 1, lon, lat),
                        (double) i / lon, (double) j / lat, (double) (i + 1) / lon, (double) (j + 1) / lat);
            }
        }
    }

    private P planePoint(BaisheVortexEffect.Primitive item,
            BaisheVortexEffect.V r, BaisheVortexEffect.V u, BaisheVortexEffect.V n, double x, double y) {
        // x and y are ±1, so width and height are full extents centered on center.
        return new P(item.center().add(r.mul(x * item.width() * 0.5)).add(u.mul(y * item.height() * 0.5)), n);
    }

    private void plane(BaisheVortexEffect.Primitive item) {
        // Kind 5 is meshed as a fish whatever its mode is.
        if (item.kind() == 5) {
            fish(item);
            return;
        }
        BaisheVortexEffect.V n = item.mode().equals("aim") ? aim.mul(-1.0) : facing;
        // In "fish" mode the plane's right axis is aim with its component along n removed;
        // otherwise it is world-up × n.
        BaisheVortexEffect.V right = item.mode().equals("fish")
                ? aim.add(n.mul(-aim.dot(n))) : new BaisheVortexEffect.V(0.0, 1.0, 0.0).cross(n);
        // Falls back to the X axis when the chosen axis is nearly zero, for example when n is
        // vertical.
        if (right.len() * right.len() < 0.001) {
            right = new BaisheVortexEffect.V(1.0, 0.0, 0.0);
        }
        right = right.norm();
        BaisheVortexEffect.V up = n.cross(right).norm();
        // Turns the in-plane axes by rotation; at π/2, r becomes up and u becomes −right.
        BaisheVortexEffect.V r = right.mul(Math.cos(item.rotation())).add(up.mul(Math.sin(item.rotation())));
        BaisheVortexEffect.V u = up.mul(Math.cos(item.rotation())).add(right.mul(-Math.sin(item.rotation())));
        quad(planePoint(item, r, u, n, -1.0, -1.0), planePoint(item, r, u, n, 1.0, -1.0),
                planePoint(item, r, u, n, 1.0, 1.0), planePoint(item, r, u, n, -1.0, 1.0),
                0.0, 0.0, 1.0, 1.0);
    }

    private BaisheVortexEffect.V fishPos(BaisheVortexEffect.Primitive item, BaisheVortexEffect.V f,
            BaisheVortexEffect.V up, BaisheVortexEffect.V side, double x, double y, double z) {
        double w = item.width();
        double phase = item.age() * 14.0 + item.seed() * 12.0;
        // x, y and z are body-local along f, up and side; the sideways sway scales with (0.5 −
        // x/w), so at x = −0.4w (tail) it is 9× as strong as at x = +0.4w (head).
        return item.center().add(f.mul(x)).add(up.mul(y)).add(side.mul(
                z + Math.sin(phase + x / w * 8.0) * w * 0.035 * (0.5 - x / w)));
    }

    private P fishPoint(BaisheVortexEffect.Primitive item, BaisheVortexEffect.V f,
            BaisheVortexEffect.V up, BaisheVortexEffect.V side, int i, int j) {
        double u = i / 10.0;
        double a = j / 8.0 * Math.PI * 2.0;
        // profile is 0 at both ends of the 10 length steps, so the body pinches to points at nose
        // and tail.
        double profile = Math.pow(Math.sin(u * Math.PI), 0.7);
        // The normal is the round direction around the body axis; it ignores the elliptical
        // scaling (0.3h tall, 0.12h wide) and the sway.
        BaisheVortexEffect.V n = up.mul(Math.sin(a)).add(side.mul(Math.cos(a))).norm();
        return new P(fishPos(item, f, up, side,
                (u - 0.5) * item.width() * 0.8,
                Math.sin(a) * item.height() * 0.3 * profile,
                Math.cos(a) * item.height() * 0.12 * profile), n);
    }

    private void fish(BaisheVortexEffect.Primitive item) {
        BaisheVortexEffect.V f = aim;
        // A zero aim falls back to −Z, and a vertical heading falls back to side = X.
        if (f.len() * f.len() < 0.001) {
            f = new BaisheVortexEffect.V(0.0, 0.0, -1.0);
        }
        BaisheVortexEffect.V side = f.cross(new BaisheVortexEffect.V(0.0, 1.0, 0.0));
        if (side.len() * side.len() < 0.001) {
            side = new BaisheVortexEffect.V(1.0, 0.0, 0.0);
        }
        side = side.norm();
        BaisheVortexEffect.V up = side.cross(f).norm();
        // 10 × 8 body quads give 480 vertices; the four fins add 12, for 492 per fish.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 8; j++) {
                quad(fishPoint(item, f, up, side, i, j), fishPoint(item, f, up, side, i + 1, j),
                        fishPoint(item, f, up, side, i + 1, j + 1), fishPoint(item, f, up, side, i, j + 1),
                        i / 10.0, j / 8.0, (i + 1) / 10.0, (j + 1) / 8.0);
            }
        }
        double w = item.width();
        double h = item.height();
        // Four flat triangles in the f-up plane (z = 0): two tail lobes and a top and a bottom
        // fin. They go through fishPos, so they sway with the body.
        double[][][] fins = {
                {{-0.32 * w, 0.0, 0.0}, {-0.62 * w, 0.42 * h, 0.0}, {-0.51 * w, 0.0, 0.0}},
                {{-0.32 * w, 0.0, 0.0}, {-0.51 * w, 0.0, 0.0}, {-0.62 * w, -0.42 * h, 0.0}},
                {{-0.18 * w, 0.2 * h, 0.0}, {0.12 * w, 0.2 * h, 0.0}, {-0.12 * w, 0.47 * h, 0.0}},
                {{-0.18 * w, -0.2 * h, 0.0}, {-0.12 * w, -0.38 * h, 0.0}, {0.12 * w, -0.2 * h, 0.0}}
        };
        for (double[][] tri : fins) {
            for (int j = 0; j < 3; j++) {
                double[] v = tri[j];
                // Fin normals are the side axis, and the uvs are (0,0), (1,0) and (0.5,1).
                vertex(fishPos(item, f, up, side, v[0], v[1], v[2]), side,
                        j == 0 ? 0.0 : j == 1 ? 1.0 : 0.5, j == 2 ? 1.0 : 0.0);
            }
        }
    }

    private void tube(BaisheVortexEffect.Primitive item) {
        List<BaisheVortexEffect.Point> pts = BaisheEffectQuality.path(
                item.points(), item.kind() >= 31);
        // Kind 7 starts from 5 sides and other kinds from 10, before the quality adjustment.
        int radial = BaisheEffectQuality.segments(item.kind() == 7 ? 5 : 10, 4);
        P[][] rings = new P[pts.size()][radial + 1];
        for (int i = 0; i < pts.size(); i++) {
            // The tangent is a central difference between neighboring points, one-sided at the
            // ends.
            BaisheVortexEffect.V d = pts.get(Math.min(i + 1, pts.size() - 1)).p()
                    .sub(pts.get(Math.max(0, i - 1)).p()).norm();
            // The ring frame is built from world up at each point; a vertical tangent falls back
            // to side = X.
            BaisheVortexEffect.V side = new BaisheVortexEffect.V(0.0, 1.0, 0.0).cross(d);
            if (side.len() * side.len() < 0.001) {
                side = new BaisheVortexEffect.V(1.0, 0.0, 0.0);
            }
            side = side.norm();
            BaisheVortexEffect.V up = d.cross(side);
            // radial+1 vertices per ring: the last repeats the first at 2π so v reaches 1 without
            // wrapping.
            for (int j = 0; j <= radial; j++) {
                double a = (double) j / radial * Math.PI * 2.0;
                BaisheVortexEffect.V n = side.mul(Math.cos(a)).add(up.mul(Math.sin(a)));
                rings[i][j] = new P(pts.get(i).p().add(n.mul(pts.get(i).r())), n);
            }
        }
        // Quads join consecutive rings; a path with fewer than two points emits nothing.
        for (int i = 0; i < rings.length - 1; i++) {
            for (int j = 0; j < radial; j++) {
                quad(rings[i][j], rings[i + 1][j], rings[i + 1][j + 1], rings[i][j + 1],
                        (double) i / (rings.length - 1), (double) j / radial,
                        (double) (i + 1) / (rings.length - 1), (double) (j + 1) / radial);
            }
        }
    }
}
