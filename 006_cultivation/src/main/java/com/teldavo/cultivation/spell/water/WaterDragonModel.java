/*
 * Loads a bone hierarchy, mesh data and two keyframe animation clips from a bundled binary
 * resource once, at class initialization, into the shared INSTANCE. load reads a header of counts,
 * per-bone parent indices and rest values, the clips' tracks, then per-vertex data and indices.
 * pose samples the tracks through sample at a given time and builds a 3x4 transform for each bone,
 * composing it with its parent's result.
 */
package com.teldavo.cultivation.spell.water;

import java.io.DataInputStream;
import java.io.IOException;

public final class WaterDragonModel {
    public static final WaterDragonModel INSTANCE = load();

    public int bones, mouth;
    public int[] parents, vertexBones, indices;
    public double[][] rest, vertices;
    /**
     * Indexed as clip, bone, channel, keyframe, then time plus three values; pose uses channel 0
     * as position, 1 as rotation in degrees and 2 as scale.
     */
    public double[][][][][] tracks;
    public double[] lengths;

    private static WaterDragonModel load() {
        try (DataInputStream in = new DataInputStream(WaterDragonModel.class.getResourceAsStream(
                "/assets/teldavo_cultivation/water_dragon/full_water_dragon.bin"))) {
            // Any failure here, including this header mismatch or a short stream, becomes
            // ExceptionInInitializerError, so the class itself fails to initialize.
            if (in.readInt() != 0x57445231) {
                throw new IOException("model version");
            }

            WaterDragonModel m = new WaterDragonModel();
            m.bones = in.readInt();
            m.mouth = in.readInt();
            int nv = in.readInt();
            int ni = in.readInt();
            m.parents = new int[m.bones];
            // Per bone, values 0 to 2 are a rest translation and 3 to 5 rest angles in degrees, as
            // pose uses them; floats are widened to double.
            m.rest = new double[m.bones][6];
            for (int i = 0; i < m.bones; i++) {
                m.parents[i] = in.readInt();
                for (int j = 0; j < 6; j++) {
                    m.rest[i][j] = in.readFloat();
                }
            }

            m.lengths = new double[2];
            // Exactly two clips are read, each preceded by its length, and every channel starts
            // with its own keyframe count.
            m.tracks = new double[2][m.bones][3][][];
            for (int c = 0; c < 2; c++) {
                m.lengths[c] = in.readFloat();
                for (int b = 0; b < m.bones; b++) {
                    for (int ch = 0; ch < 3; ch++) {
                        int n = in.readInt();
                        m.tracks[c][b][ch] = new double[n][4];
                        for (int k = 0; k < n; k++) {
                            for (int q = 0; q < 4; q++) {
                                m.tracks[c][b][ch][k][q] = in.readFloat();
                            }
                        }
                    }
                }
            }

            m.vertexBones = new int[nv];
            m.vertices = new double[nv][10];
            for (int i = 0; i < nv; i++) {
                m.vertexBones[i] = in.readInt();
                for (int j = 0; j < 10; j++) {
                    m.vertices[i][j] = in.readFloat();
                }
            }
            m.indices = new int[ni];
            for (int i = 0; i < ni; i++) {
                m.indices[i] = in.readInt();
            }
            return m;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Linear interpolation over keyframes sorted by ascending time: the scan stops at the first
     * key whose time is not below t, or at the last key, and blends it with the key before.
     * Outside the key range the nearest key's values are returned; with no keys every component is
     * def. Example: keys at times 0 and 10 with x of 0 and 2, t 5 gives b 1, a 0, u 0.5 and x 1.
     */
    static double[] sample(double[][] keys, double t, double def) {
        double[] out = new double[]{def, def, def};
        if (keys.length == 0) {
            return out;
        }
        int b = 0;
        while (b < keys.length - 1 && keys[b][0] < t) {
            b++;
        }
        int a = Math.max(0, b - 1);
        double u = b == a ? 0.0D : Math.max(0.0D, Math.min(1.0D, (t - keys[a][0]) / (keys[b][0] - keys[a][0])));
        for (int j = 0; j < 3; j++) {
            out[j] = keys[a][j + 1] * (1.0D - u) + keys[b][j + 1] * u;
        }
        return out;
    }

    public double[][] pose(double time) {
        double[][] result = new double[bones][12];
        for (int b = 0; b < bones; b++) {
            // Each clip wraps time by its own length; Java's remainder keeps the sign, so a
            // negative time gives a negative t that sample clamps to the first key.
            double t = time % lengths[0];
            double w = time % lengths[1];
            double[] p = sample(tracks[0][b][0], t, 0);
            double[] r = sample(tracks[0][b][1], t, 0);
            double[] s = sample(tracks[0][b][2], t, 1);
            // Clip 1 contributes only its rotation channel, added to the rest angles and clip 0's
            // rotation.
            double[] wind = sample(tracks[1][b][1], w, 0);
            double x = Math.toRadians(rest[b][3] + r[0] + wind[0]);
            double y = Math.toRadians(rest[b][4] + r[1] + wind[1]);
            double z = Math.toRadians(rest[b][5] + r[2] + wind[2]);
            double cx = Math.cos(x);
            double sx = Math.sin(x);
            double cy = Math.cos(y);
            double sy = Math.sin(y);
            double cz = Math.cos(z);
            double sz = Math.sin(z);
            // Row-major 3x4 matrix: rotation Z times Y times X with each column scaled by the
            // matching scale value, translation in the last column. Zero angles and unit scale
            // give the identity rotation plus rest and sampled position.
            double[] m = {
                    cz * cy * s[0], (cz * sy * sx - sz * cx) * s[1], (cz * sy * cx + sz * sx) * s[2], rest[b][0] + p[0],
                    sz * cy * s[0], (sz * sy * sx + cz * cx) * s[1], (sz * sy * cx - cz * sx) * s[2], rest[b][1] + p[1],
                    -sy * s[0], cy * sx * s[1], cy * cx * s[2], rest[b][2] + p[2]
            };
            // Composes as affine transforms with an implicit bottom row of 0 0 0 1: the parent's
            // translation seeds the last column and its 3x3 part multiplies every column. A parent
            // must come before its child, since a later parent's row is still all zeros when read;
            // a negative parent marks a root.
            if (parents[b] >= 0) {
                double[] a = result[parents[b]];
                double[] o = new double[12];
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 4; col++) {
                        o[row * 4 + col] = col == 3 ? a[row * 4 + 3] : 0.0D;
                        for (int k = 0; k < 3; k++) {
                            o[row * 4 + col] += a[row * 4 + k] * m[k * 4 + col];
                        }
                    }
                }
                m = o;
            }
            result[b] = m;
        }
        return result;
    }
}
