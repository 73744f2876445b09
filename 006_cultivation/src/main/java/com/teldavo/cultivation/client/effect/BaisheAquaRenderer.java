/*
 * Builds water-effect meshes from a list of primitives and writes them as triangles into two
 * render buffers. render sorts the primitives from far to near, then makes two passes, one per
 * material, each with a fresh instance. The item field is set before each shape builder runs so
 * that vertex can read that primitive's data. Spheres, planes, fish and tubes all become quads of
 * two triangles, and most segment counts follow the thread's current BaisheEffectQuality level.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.effect.BaisheAquaEffect.V;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

public final class BaisheAquaRenderer {
    private final PoseStack pose;
    private final VertexConsumer consumer;
    private final V facing;
    private final V aim;
    /**
     * Primitive being emitted; vertex reads its kind, alpha, seed and age, so it must be set
     * before any shape method is called.
     */
    private BaisheAquaEffect.Primitive item;
    /**
     * Vertices written by this instance, which covers one pass; render adds up both passes.
     */
    private int vertices;

    private BaisheAquaRenderer(PoseStack pose, VertexConsumer consumer, V facing, V aim) {
        this.pose = pose;
        this.consumer = consumer;
        // Normalizing once here lets plane project onto these directions and lets fish build its
        // frame from aim directly.
        this.facing = facing.norm();
        this.aim = aim.norm();
    }

    public static int render(List<BaisheAquaEffect.Primitive> items, PoseStack pose, MultiBufferSource buffers,
                             V cameraPosition, V cameraFacing, V launch, V target) {
        // Until the material reports ready, nothing is written and zero is returned.
        if (!BaisheAquaMaterial.ready()) {
            return 0;
        }
        if (items.size() > 128) {
            throw new IllegalArgumentException("Aqua primitive budget");
        }
        var sorted = new ArrayList<>(items);
        // Sorted by center() distance with the farthest first, so within each pass nearer
        // translucent surfaces are drawn after farther ones.
        sorted.sort(Comparator.<BaisheAquaEffect.Primitive>comparingDouble(
                item -> center(item).sub(cameraPosition).len()).reversed());
        int vertices = 0;
        // Pass 0 takes kind-0 primitives into the WATER buffer and pass 1 takes every other kind
        // into GLOW.
        for (int pass = 0; pass < 2; pass++) {
            var renderer = new BaisheAquaRenderer(pose, buffers.m_6299_(
                            pass == 0 ? BaisheAquaMaterial.WATER : BaisheAquaMaterial.GLOW),
                    cameraFacing, target.sub(launch));
            for (var item : sorted) {
                if ((item.kind() == 0 ? 0 : 1) != pass) {
                    continue;
                }
                renderer.item = item;
                switch (item.type()) {
                    case "sphere" -> renderer.sphere(item);
                    case "plane" -> renderer.plane(item);
                    case "tube" -> renderer.tube(item);
                    default -> throw new IllegalArgumentException(item.type());
                }
            }
            vertices += renderer.vertices;
        }
        // The limit of 48,000 vertices (16,000 triangles) is checked after both passes. For scale,
        // one full-quality rippled sphere costs 40×22 quads × 6 = 5,280 vertices.
        if (vertices > 48_000) {
            throw new IllegalArgumentException("Aqua triangle budget");
        }
        // Three vertices per triangle, so the triangle count is returned.
        return vertices / 3;
    }

    private static V center(BaisheAquaEffect.Primitive item) {
        // Without a center, the middle path point is used, e.g. index 2 of 5 points.
        return item.center() != null ? item.center()
                : item.points().get(item.points().size() / 2).p();
    }

    private void vertex(V p, V n, double u, double v) {
        // Positions are divided by 16 on output; kind, alpha and seed scaled to 0–255, and age in
        // thousandths, travel with every vertex.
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

    private record P(V p, V n) {
    }

    /**
     * Emits triangles a-b-c and a-c-d, six vertices per quad, with a at (u0,v0), b at (u1,v0), c
     * at (u1,v1) and d at (u0,v1).
     */
    private void quad(P a, P b, P c, P d, double u0, double v0, double u1, double v1) {
        vertex(a.p, a.n, u0, v0);
        vertex(b.p, b.n, u1, v0);
        vertex(c.p, c.n, u1, v1);
        vertex(a.p, a.n, u0, v0);
        vertex(c.p, c.n, u1, v1);
        vertex(d.p, d.n, u0, v1);
    }

    private P spherePoint(BaisheAquaEffect.Primitive p, int i, int j, int lon, int lat) {
        double a = i / (double) lon * Math.PI * 2.0;
        double b = j / (double) lat * Math.PI;
        // Longitude a runs from 0 to 2π and latitude b from 0 to π, with b=0 at +y, so row j=0 is
        // the top pole; the normal is the unrippled direction.
        V n = new V(Math.cos(a) * Math.sin(b), Math.cos(b), Math.sin(a) * Math.sin(b));
        // Kind 4 stays smooth, while other kinds ripple the radius by up to 2.4%, animated by age.
        double wave = p.kind() == 4 ? 1.0
                : 1.0 + 0.024 * Math.sin(a * 5.0 + p.age() * 4.0) * Math.sin(b * 4.0 - p.age() * 3.0);
        return new P(p.center().add(n.mul(p.radius() * wave)), n);
    }

    private void sphere(BaisheAquaEffect.Primitive p) {
        // At level 1 the 40×22 grid becomes 20×11 and at level 2 it becomes 14×8; kind 4's 10×6
        // grid drops to its 8×5 floor at both levels.
        int lon = p.kind() == 4 ? 10 : 40;
        int lat = p.kind() == 4 ? 6 : 22;
        lon = BaisheEffectQuality.segments(lon, 8);
        lat = BaisheEffectQuality.segments(lat, 5);
        // Index i+1 reaches lon, where a = 2π lands on the a = 0 seam, so the ring closes without
        // wrapping indices.
        for (int j = 0; j < lat; j++) {
            for (int i = 0; i < lon; i++) {
                quad(spherePoint(p, i, j, lon, lat), spherePoint(p, i + 1, j, lon, lat),
                        spherePoint(p, i + 1, j + 1, lon, lat), spherePoint(p, i, j + 1, lon, lat),
                        i / (double) lon, j / (double) lat, (i + 1) / (double) lon, (j + 1) / (double) lat);
            }
        }
    }

    private P planePoint(BaisheAquaEffect.Primitive p, V r, V u, V n, double x, double y) {
        // Corner offsets of ±1 are scaled by half the width and height, so the quad spans width ×
        // height.
        return new P(p.center().add(r.mul(x * p.width() * 0.5)).add(u.mul(y * p.height() * 0.5)), n);
    }

    private void plane(BaisheAquaEffect.Primitive p) {
        // Kind 5 draws a fish mesh instead of a flat quad.
        if (p.kind() == 5) {
            fish(p);
            return;
        }
        // In aim mode the normal points against the launch-to-target direction; other modes use
        // the camera facing.
        V n = p.mode().equals("aim") ? aim.mul(-1.0) : facing;
        // Fish mode aligns the width with aim projected into the plane; otherwise world up × n
        // gives a horizontal right axis.
        V right = p.mode().equals("fish") ? aim.add(n.mul(-aim.dot(n)))
                : new V(0.0, 1.0, 0.0).cross(n);
        // When the projection or cross product nearly vanishes (squared length below 0.001), +x is
        // used instead.
        if (right.len() * right.len() < 0.001) {
            right = new V(1.0, 0.0, 0.0);
        }
        right = right.norm();
        V up = n.cross(right).norm();
        // Rotates both in-plane axes by the rotation angle in radians.
        V r = right.mul(Math.cos(p.rotation())).add(up.mul(Math.sin(p.rotation())));
        V u = up.mul(Math.cos(p.rotation())).add(right.mul(-Math.sin(p.rotation())));
        quad(planePoint(p, r, u, n, -1.0, -1.0), planePoint(p, r, u, n, 1.0, -1.0),
                planePoint(p, r, u, n, 1.0, 1.0), planePoint(p, r, u, n, -1.0, 1.0), 0.0, 0.0, 1.0, 1.0);
    }

    private V fishPos(BaisheAquaEffect.Primitive p, V f, V up, V side, double x, double y, double z) {
        double w = p.width();
        double phase = p.age() * 14.0 + p.seed() * 12.0;
        // Side-to-side sway varies along the body: amplitude is 0.035w at the tail (x = −0.5w) and
        // zero at the head (x = +0.5w), and the phase advances with age and seed.
        return p.center().add(f.mul(x)).add(up.mul(y))
                .add(side.mul(z + Math.sin(phase + x / w * 8.0) * w * 0.035 * (0.5 - x / w)));
    }

    private P fishPoint(BaisheAquaEffect.Primitive p, V f, V up, V side, int i, int j) {
        double u = i / 10.0;
        double a = j / 8.0 * Math.PI * 2.0;
        // The profile is 0 at both ends, so the body tapers to points along −0.4w..0.4w with an
        // elliptical section of half-height 0.3h and half-thickness 0.12h.
        double profile = Math.pow(Math.sin(u * Math.PI), 0.7);
        V n = up.mul(Math.sin(a)).add(side.mul(Math.cos(a))).norm();
        return new P(fishPos(p, f, up, side, (u - 0.5) * p.width() * 0.8,
                Math.sin(a) * p.height() * 0.3 * profile,
                Math.cos(a) * p.height() * 0.12 * profile), n);
    }

    private void fish(BaisheAquaEffect.Primitive p) {
        V f = aim;
        if (f.len() * f.len() < 0.001) {
            f = new V(0.0, 0.0, -1.0);
        }
        V side = f.cross(new V(0.0, 1.0, 0.0));
        if (side.len() * side.len() < 0.001) {
            side = new V(1.0, 0.0, 0.0);
        }
        side = side.norm();
        V up = side.cross(f).norm();
        // This grid ignores quality: 80 quads give 480 vertices, and the fins add 12, for 492 per
        // fish.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 8; j++) {
                quad(fishPoint(p, f, up, side, i, j), fishPoint(p, f, up, side, i + 1, j),
                        fishPoint(p, f, up, side, i + 1, j + 1), fishPoint(p, f, up, side, i, j + 1),
                        i / 10.0, j / 8.0, (i + 1) / 10.0, (j + 1) / 8.0);
            }
        }
        double w = p.width();
        double h = p.height();
        // The fins lie flat at z=0 in the forward-up plane: two tail lobes behind the body's −0.4w
        // end, one dorsal and one ventral. Each is one triangle with normal side and UVs (0,0),
        // (1,0), (0.5,1), swaying through fishPos.
        double[][][] fins = {
                {{-0.32 * w, 0, 0}, {-0.62 * w, 0.42 * h, 0}, {-0.51 * w, 0, 0}},
                {{-0.32 * w, 0, 0}, {-0.51 * w, 0, 0}, {-0.62 * w, -0.42 * h, 0}},
                {{-0.18 * w, 0.2 * h, 0}, {0.12 * w, 0.2 * h, 0}, {-0.12 * w, 0.47 * h, 0}},
                {{-0.18 * w, -0.2 * h, 0}, {-0.12 * w, -0.38 * h, 0}, {0.12 * w, -0.2 * h, 0}}
        };
        for (double[][] tri : fins) {
            for (int j = 0; j < 3; j++) {
                double[] v = tri[j];
                vertex(fishPos(p, f, up, side, v[0], v[1], v[2]), side,
                        j == 0 ? 0.0 : j == 1 ? 1.0 : 0.5, j == 2 ? 1.0 : 0.0);
            }
        }
    }

    private void tube(BaisheAquaEffect.Primitive p) {
        // Kinds 31 and above keep every path point; lower kinds are thinned by the quality stride.
        var pts = BaisheEffectQuality.path(p.points(), p.kind() >= 31);
        int radial = BaisheEffectQuality.segments(p.kind() == 7 ? 5 : 10, 4);
        // The radial+1 columns repeat the 0 angle at 2π, so texture u reaches 1 across the seam.
        var rings = new P[pts.size()][radial + 1];
        for (int i = 0; i < pts.size(); i++) {
            // Direction is a central difference of neighbours; the end points fall back to
            // one-sided differences.
            V d = pts.get(Math.min(i + 1, pts.size() - 1)).p()
                    .sub(pts.get(Math.max(0, i - 1)).p()).norm();
            V side = new V(0.0, 1.0, 0.0).cross(d);
            if (side.len() * side.len() < 0.001) {
                side = new V(1.0, 0.0, 0.0);
            }
            side = side.norm();
            // Side is unit and perpendicular to the unit d, so up is also unit and needs no
            // normalizing.
            V up = d.cross(side);
            for (int j = 0; j <= radial; j++) {
                double a = j / (double) radial * Math.PI * 2.0;
                V n = side.mul(Math.cos(a)).add(up.mul(Math.sin(a)));
                rings[i][j] = new P(pts.get(i).p().add(n.mul(pts.get(i).r())), n);
            }
        }
        // With fewer than two rings no quads are emitted; v runs 0 to 1 along the path.
        for (int i = 0; i < rings.length - 1; i++) {
            for (int j = 0; j < radial; j++) {
                quad(rings[i][j], rings[i + 1][j], rings[i + 1][j + 1], rings[i][j + 1],
                        i / (double) (rings.length - 1), j / (double) radial,
                        (i + 1) / (double) (rings.length - 1), (j + 1) / (double) radial);
            }
        }
    }
}
