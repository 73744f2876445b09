/*
 * Builds one vertex and index buffer for the flying Water Dragon from a flat array of flight
 * controls and a time. The controls hold three streams of 17 points with four floats each, then 18
 * splash slots of 8 floats, 348 in all. The fourth float of each stream's first point serves as
 * that stream's alpha. Each stream bends a posed copy of WaterDragonModel along a Catmull-Rom
 * curve through its points, and each live splash adds a ring tube plus 12 icosahedron droplets.
 * The arrays of the caller's Workspace are filled in place and returned inside the Mesh.
 */
package com.teldavo.cultivation.spell.water;

import java.util.Objects;

public final class FlyingWaterDragonMesh {
    /**
     * Floats per vertex: position, normal, role, stream, seed, alpha, two texture values, and the
     * model-space x and z.
     */
    public static final int STRIDE = 14;
    public record Mesh(float[] vertices, int[] indices, int bodyIndices, int indexCount) {}
    public static final class Workspace {
        /**
         * 24 ring positions times 4 cross-section points give 96 vertices, and 12 droplets of 12
         * vertices give 144, for 240 in all.
         */
        private final int verticesPerSplash = 240;
        private final int bodyIndices = 3 * WaterDragonModel.INSTANCE.indices.length;
        private final float[] vertices = new float[(3 * WaterDragonModel.INSTANCE.vertices.length + 18 * verticesPerSplash) * STRIDE];
        /**
         * Each splash takes 24 * 4 quads of 6 indices (576), plus 12 droplets of IF.length indices
         * each.
         */
        private final int[] indices = new int[bodyIndices + 18 * (576 + 12 * IF.length)];
    }

    private static FlyingWaterDragonSpell.V vec(float[] data, int index) { return new FlyingWaterDragonSpell.V(data[index], data[index + 1], data[index + 2]); }
    private static FlyingWaterDragonSpell.V cat(FlyingWaterDragonSpell.V before, FlyingWaterDragonSpell.V start, FlyingWaterDragonSpell.V end, FlyingWaterDragonSpell.V after, double t) {
        // Uniform Catmull-Rom segment running from start at t = 0 to end at t = 1, with before and
        // after shaping the tangents.
        return start.mul(2).add(end.sub(before).mul(t)).add(before.mul(2).sub(start.mul(5)).add(end.mul(4)).sub(after).mul(t * t))
                .add(before.mul(-1).add(start.mul(3)).sub(end.mul(3)).add(after).mul(t * t * t)).mul(0.5);
    }
    public static final class Curve {
        final FlyingWaterDragonSpell.V[] p = new FlyingWaterDragonSpell.V[17];
        final FlyingWaterDragonSpell.V[] right = new FlyingWaterDragonSpell.V[17];
        final FlyingWaterDragonSpell.V[] back = new FlyingWaterDragonSpell.V[17];
        Curve(float[] controls, int stream) {
            for (int j = 0; j < 17; j++) p[j] = vec(controls, (stream * 17 + j) * 4);
            FlyingWaterDragonSpell.V r = new FlyingWaterDragonSpell.V(1, 0, 0);
            // Frames are built from the tail forward. Each right vector is the previous one with
            // its component along the local tangent removed, so it turns smoothly. If it nearly
            // vanishes, the z axis projected off the tangent is used instead.
            for (int j = 16; j >= 0; j--) {
                FlyingWaterDragonSpell.V f = p[Math.min(16, j + 1)].sub(p[Math.max(0, j - 1)]).unit();
                r = r.sub(f.mul(r.dot(f))); if (r.length() < 0.01) r = new FlyingWaterDragonSpell.V(0, 0, 1).sub(f.mul(f.z()));
                r = r.unit(); right[j] = r; back[j] = f;
            }
        }
        /**
         * Maps a model z to {center, right, up, tangent}, with control points 32 model units
         * apart. For example, modelZ 80 gives d = 2.5, segment j = 2 and t = 0.5.
         */
        FlyingWaterDragonSpell.V[] at(double modelZ) {
            double d = modelZ / 32.0;
            if (d < 0) return new FlyingWaterDragonSpell.V[] { p[0].add(back[0].mul(modelZ)), right[0], back[0].cross(right[0]).unit(), back[0] };
            int j = Math.min(15, (int) d); double t = Math.max(0, Math.min(1, d - j));
            FlyingWaterDragonSpell.V b = back[j].mix(back[j + 1], t).unit();
            FlyingWaterDragonSpell.V r = right[j].mix(right[j + 1], t); r = r.sub(b.mul(r.dot(b))).unit();
            FlyingWaterDragonSpell.V center = cat(p[Math.max(0, j - 1)], p[j], p[j + 1], p[Math.min(16, j + 2)], t);
            // Beyond the last point, the center continues straight along the tangent by modelZ -
            // 512.
            if (d > 16.0) center = p[16].add(b.mul((d - 17.0 + 1.0) * 16.0 * 2.0));
            return new FlyingWaterDragonSpell.V[] { center, r, b.cross(r).unit(), b };
        }
    }
    private static final double G = (1 + Math.sqrt(5)) / 2;
    private static final FlyingWaterDragonSpell.V[] ICO = { new FlyingWaterDragonSpell.V(-1, G, 0), new FlyingWaterDragonSpell.V(1, G, 0), new FlyingWaterDragonSpell.V(-1, -G, 0), new FlyingWaterDragonSpell.V(1, -G, 0), new FlyingWaterDragonSpell.V(0, -1, G), new FlyingWaterDragonSpell.V(0, 1, G), new FlyingWaterDragonSpell.V(0, -1, -G), new FlyingWaterDragonSpell.V(0, 1, -G), new FlyingWaterDragonSpell.V(G, 0, -1), new FlyingWaterDragonSpell.V(G, 0, 1), new FlyingWaterDragonSpell.V(-G, 0, -1), new FlyingWaterDragonSpell.V(-G, 0, 1) };
    /**
     * Twenty triangles of three indices each, over the ICO vertices.
     */
    private static final int[] IF = { 0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11, 1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8, 3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9, 4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1 };

    private static void put(float[] out, int i, FlyingWaterDragonSpell.V p, FlyingWaterDragonSpell.V n, double role, double stream, double seed, double alpha, double u, double v, double x, double z) {
        int k = i * STRIDE; out[k] = (float) p.x(); out[k + 1] = (float) p.y(); out[k + 2] = (float) p.z();
        out[k + 3] = (float) n.x(); out[k + 4] = (float) n.y(); out[k + 5] = (float) n.z(); out[k + 6] = (float) role;
        out[k + 7] = (float) stream; out[k + 8] = (float) seed; out[k + 9] = (float) alpha; out[k + 10] = (float) u; out[k + 11] = (float) v;
        out[k + 12] = (float) x; out[k + 13] = (float) z;
    }

    public static Mesh build(float[] controls, double time, Workspace workspace) {
        if (controls.length != 348) throw new IllegalArgumentException("flight controls");
        WaterDragonModel model = WaterDragonModel.INSTANCE; int nv = model.vertices.length;
        Objects.requireNonNull(workspace);
        int perSplash = workspace.verticesPerSplash; int body = workspace.bodyIndices; float[] out = workspace.vertices; int[] indices = workspace.indices; int ip = 0;
        for (int s = 0; s < 3; s++) {
            // Each stream's pose is offset by 0.47 in time, so the three copies do not move in
            // lockstep.
            Curve curve = new Curve(controls, s); double[][] pose = model.pose(time + s * 0.47);
            double[] mouth = pose[model.mouth]; double alpha = controls[s * 17 * 4 + 3];
            for (int i = 0; i < nv; i++) {
                double[] v = model.vertices[i]; double[] m = pose[model.vertexBones[i]];
                // Bone matrices are 3 by 4, row-major. Subtracting the mouth bone's translation
                // puts the mouth at the origin, so curve distance is measured from the mouth,
                // before the 1.25 scale.
                FlyingWaterDragonSpell.V q = new FlyingWaterDragonSpell.V(m[0] * v[0] + m[1] * v[1] + m[2] * v[2] + m[3] - mouth[3], m[4] * v[0] + m[5] * v[1] + m[6] * v[2] + m[7] - mouth[7], m[8] * v[0] + m[9] * v[1] + m[10] * v[2] + m[11] - mouth[11]).mul(1.25);
                FlyingWaterDragonSpell.V[] f = curve.at(q.z());
                FlyingWaterDragonSpell.V n = new FlyingWaterDragonSpell.V(m[0] * v[3] + m[1] * v[4] + m[2] * v[5], m[4] * v[3] + m[5] * v[4] + m[6] * v[5], m[8] * v[3] + m[9] * v[4] + m[10] * v[5]);
                // Model x and y become offsets along the curve's right and up vectors, and the
                // normal is carried into the same frame.
                FlyingWaterDragonSpell.V wp = f[0].add(f[1].mul(q.x())).add(f[2].mul(q.y())), wn = f[1].mul(n.x()).add(f[2].mul(n.y())).add(f[3].mul(n.z())).unit();
                put(out, s * nv + i, wp, wn, v[8], s, v[9], alpha, v[6], v[7], q.x(), q.z());
            }
            for (int n : model.indices) indices[ip++] = n + s * nv;
        }
        for (int slot = 0; slot < 18; slot++) {
            int offset = 204 + slot * 8, base = 3 * nv + slot * perSplash;
            // A slot is live for one time unit from the start time in its fourth float, while its
            // eighth float is nonzero. Skipped slots keep their vertex range but add no indices,
            // so ip counts only live splashes.
            double age = time - controls[offset + 3]; if (controls[offset + 7] == 0 || age < 0 || age >= 1) continue;
            double fade = Math.min(1, age), alpha = 1 - FlyingWaterDragonSpell.smooth(0.48, 1, fade);
            FlyingWaterDragonSpell.V center = vec(controls, offset), normal = vec(controls, offset + 4).unit(), right = normal.cross(new FlyingWaterDragonSpell.V(0, 1, 0));
            // A vertical normal makes the cross product vanish, so the x axis is used instead.
            if (right.length() < 0.01) right = new FlyingWaterDragonSpell.V(1, 0, 0); right = right.unit(); FlyingWaterDragonSpell.V up = normal.cross(right).unit();
            for (int j = 0; j < 24; j++) {
                double angle = j * Math.PI * 2 / 24; FlyingWaterDragonSpell.V radial = right.mul(Math.cos(angle)).add(up.mul(Math.sin(angle))); double r = 8 + 65 * fade, crest = 14 + 18 * Math.sin(j * 2.9 + slot);
                for (int k = 0; k < 4; k++) {
                    // k = 0 and 1 lie flat at 0.52r and 0.86r, and k = 2 and 3 are the outer and
                    // inner crest. For example, at fade 0.5, r is 40.5 and thick is 3.1.
                    double theta = k * Math.PI / 2, thick = (1 - fade) * 3.8 + 1.2, h = (10 + crest) * (0.4 + 0.6 * Math.max(0, Math.sin(j * 2.9 + slot))) * Math.sin(Math.min(1, fade * 1.5) * Math.PI), rr = k == 0 ? r * 0.52 : k == 1 ? r * 0.86 : k == 2 ? r + thick : r - thick, height = k < 2 ? 1 : h + 3;
                    FlyingWaterDragonSpell.V p = center.add(radial.mul(rr)).add(normal.mul(height)), n = radial.mul(Math.cos(theta)).add(normal.mul(Math.sin(theta))).unit(); put(out, base + j * 4 + k, p, n, 2.0, 0, slot * 0.053, alpha * (1 - FlyingWaterDragonSpell.smooth(0.3, 0.72, fade)), 0, 0, j, fade * 100);
                    // Neighbors wrap in both j and k, which closes the cross-section into a tube
                    // and the tube into a ring.
                    int j2 = (j + 1) % 24, k2 = (k + 1) % 4, a = base + j * 4 + k, b = base + j2 * 4 + k, c = base + j2 * 4 + k2, d = base + j * 4 + k2;
                    for (int idx : new int[] { a, b, c, a, c, d }) indices[ip++] = idx;
                }
            }
            for (int drop = 0; drop < 12; drop++) {
                double angle = drop * 2.39996 + slot; FlyingWaterDragonSpell.V radial = right.mul(Math.cos(angle)).add(up.mul(Math.sin(angle))), velocity = radial.mul(45 + drop % 4 * 14).add(normal.mul(30 + drop % 3 * 12));
                // Each droplet follows a ballistic path: its velocity times fade, minus 25 * fade
                // squared in y, shrinking as fade grows.
                FlyingWaterDragonSpell.V p = center.add(velocity.mul(fade)).add(new FlyingWaterDragonSpell.V(0, -25 * fade * fade, 0)); double size = (2.8 + drop % 3 * 0.8) * (1 - 0.65 * fade); int b = base + 24 * 4 + drop * 12;
                for (int j = 0; j < 12; j++) { FlyingWaterDragonSpell.V n = ICO[j].unit(); put(out, b + j, p.add(n.mul(size)), n, 2.0, 0, drop * 0.071, alpha, 0, 0, drop, fade * 100); }
                for (int i : IF) indices[ip++] = b + i;
            }
        }
        return new Mesh(out, indices, body, ip);
    }
}
