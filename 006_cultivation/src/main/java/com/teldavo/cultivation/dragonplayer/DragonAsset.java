/*
 * Loads a binary skeletal model and builds per-bone transforms from its animation clips. read
 * consumes a fixed sequence: a header int, the element counts, each bone's name, parent and rest
 * values, every clip's per-bone keyframe tracks, per-vertex bone and attribute data, triangle
 * indices and emissive indices. Any leftover byte fails the load. pose takes the timers and action
 * in a DragonControl, samples a base clip, and layers a fly/glide crossfade, an action clip, wind
 * rotation and head look onto it. It then turns each bone's values into a 3x4 matrix joined to its
 * parent's.
 */
package com.teldavo.cultivation.dragonplayer;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Parses skeletal clips and a skinned mesh from the binary model asset. */
public final class DragonAsset {
    /**
     * One animation clip. tracks is indexed [bone][channel][key], where channel 0 is translation,
     * 1 is rotation in degrees and 2 is scale, and each key is {time, x, y, z}; pose tests loop
     * against 1 and 2.
     */
    public static final class Clip {
        public double length;
        public int loop;
        public double[][][][] tracks; // bone, T/R/S, keys[t,x,y,z]
    }

    public int bones;
    public String[] names;
    /**
     * Parent bone index per bone; pose composes only when it is non-negative, and reads
     * out[parents[b]], so a parent must come before its children.
     */
    public int[] parents;
    /**
     * The first three values are added to the sampled translation and the last three to the
     * sampled rotation angles.
     */
    public double[][] rest; // x,y,z,degrees rx,ry,rz
    public final Map<String, Clip> clips = new LinkedHashMap<>();
    /**
     * emissive holds at most as many entries as indices, enforced by read.
     */
    public int[] vertexBones, indices, emissive;
    public double[][] vertices; // x,y,z,nx,ny,nz, then three passthrough attributes

    /**
     * Reads a big-endian int byte length, limited to 0..256, followed by that many UTF-8 bytes.
     */
    private static String str(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 256) throw new IOException("name size");
        return new String(in.readNBytes(n), StandardCharsets.UTF_8);
    }

    public static DragonAsset read(InputStream stream) throws IOException {
        // A null stream, as from a resource lookup that found nothing, is reported as a missing
        // file.
        if (stream == null) throw new FileNotFoundException("model.bin");
        try (DataInputStream in = new DataInputStream(stream)) {
            if (in.readInt() != 1145524273) throw new IOException("asset format");
            DragonAsset a = new DragonAsset();
            a.bones = in.readInt(); int v = in.readInt(), i = in.readInt(), e = in.readInt(), c = in.readInt();
            // Only one exact model size is accepted: bone, vertex, index and clip counts must all
            // match these constants.
            if (a.bones != 106 || v != 10416 || i != 15624 || c != 22 || e < 0 || e > i) throw new IOException("asset budget");
            a.names = new String[a.bones]; a.parents = new int[a.bones]; a.rest = new double[a.bones][6];
            for (int b = 0; b < a.bones; b++) {
                a.names[b] = str(in); a.parents[b] = in.readInt();
                for (int j = 0; j < 6; j++) a.rest[b][j] = in.readFloat();
            }
            // Each clip stores its name, length and loop flag, then three tracks per bone, each
            // with 0..4096 keys. A repeated name replaces the earlier clip but keeps its first
            // insertion position.
            for (int ci = 0; ci < c; ci++) {
                Clip cl = new Clip(); String n = str(in); cl.length = in.readFloat(); cl.loop = in.readInt();
                cl.tracks = new double[a.bones][3][][];
                for (int b = 0; b < a.bones; b++) for (int ch = 0; ch < 3; ch++) {
                    int n2 = in.readInt(); if (n2 < 0 || n2 > 4096) throw new IOException("keys");
                    cl.tracks[b][ch] = new double[n2][4];
                    for (int k = 0; k < n2; k++) for (int j = 0; j < 4; j++) cl.tracks[b][ch][k][j] = in.readFloat();
                }
                a.clips.put(n, cl);
            }
            // Each vertex is one bone index followed by nine floats.
            a.vertexBones = new int[v]; a.vertices = new double[v][9];
            for (int j = 0; j < v; j++) {
                a.vertexBones[j] = in.readInt();
                for (int k = 0; k < 9; k++) a.vertices[j][k] = in.readFloat();
            }
            a.indices = new int[i]; for (int j = 0; j < i; j++) a.indices[j] = in.readInt();
            a.emissive = new int[e]; for (int j = 0; j < e; j++) a.emissive[j] = in.readInt();
            // The stream must end right after the emissive indices.
            if (in.read() != -1) throw new IOException("trailing asset bytes");
            return a;
        }
    }

    /**
     * Linear key interpolation. n is the first key whose time is not below t, capped at the last
     * key, and p is the key before it. With key times 0, 1, 2 and x values 0, 10, 20, t=1.5 gives
     * n=2, p=1, u=0.5, x=15. Before the first key p equals n, so u is 0; past the last key u
     * clamps to 1. Both ends hold the edge key. No keys returns def on every axis.
     */
    static double[] sample(double[][] keys, double t, double def) {
        double[] out = {def, def, def}; if (keys.length == 0) return out;
        int n = 0; while (n < keys.length - 1 && keys[n][0] < t) n++;
        int p = Math.max(0, n - 1);
        double u = p == n ? 0 : DragonControl.clamp((t - keys[p][0]) / (keys[n][0] - keys[p][0]), 0, 1);
        for (int j = 0; j < 3; j++) out[j] = keys[p][j + 1] * (1 - u) + keys[n][j + 1] * u;
        return out;
    }

    /** Returns one 3x4 transform per bone, each composed with its parent's. */
    public double[][] pose(DragonControl st, String name) {
        // While resting or dead, ground locomotion names fall back to ground_idle and all other
        // names to idle. The chosen clip must exist.
        Clip cl = clips.get(Set.of("rest", "death").contains(st.action) ? (Set.of("ground_idle", "walk", "run").contains(name) ? "ground_idle" : "idle") : name);
        Clip action = clips.get(st.action), idle = clips.get("idle"), wind = clips.get("wind_idle");
        // Walk and run are timed by the gait phase fraction; other clips wrap st.time by their own
        // length.
        double t = name.equals("walk") || name.equals("run") ? st.phase % 1.0 : st.time % cl.length;
        double at = action != null && action.loop == 1 && st.action.equals("rest") ? st.actionTime % action.length : st.actionTime;
        // The action weight ramps in over the first 0.12 s of action time. It ramps out over the
        // clip's final 0.2 s, unless loop is 2 or the action is rest.
        double aw = action == null ? 0 : DragonControl.smooth(0, 0.12, st.actionTime) * (action.loop == 2 || st.action.equals("rest") ? 1 : 1 - DragonControl.smooth(action.length - 0.2, action.length, at));
        // Rest and death freeze the base clip at its first frame.
        if (Set.of("rest", "death").contains(st.action)) t = 0;
        double[][] out = new double[bones][12];
        for (int b = 0; b < bones; b++) {
            double[][] v = {sample(cl.tracks[b][0], t, 0), sample(cl.tracks[b][1], t, 0), sample(cl.tracks[b][2], t, 1)};
            // Only for fly or glide with a weight strictly between 0 and 1. Either way the result
            // is fly times nativeFlyWeight plus glide times the rest, so 0.25 gives 25% fly and
            // 75% glide.
            if (Double.isFinite(st.nativeFlyWeight) && st.nativeFlyWeight > 0 && st.nativeFlyWeight < 1 && (name.equals("fly") || name.equals("glide")) && !Set.of("rest", "death").contains(st.action)) {
                Clip other = clips.get(name.equals("fly") ? "glide" : "fly"); double weight = name.equals("fly") ? 1 - st.nativeFlyWeight : st.nativeFlyWeight;
                for (int ch = 0; ch < 3; ch++) {
                    double[] alt = sample(other.tracks[b][ch], st.time % other.length, ch == 2 ? 1 : 0);
                    for (int j = 0; j < 3; j++) v[ch][j] += weight * (alt[j] - v[ch][j]);
                }
            }
            // Outside rest and death, the action is additive: its offset from idle's first frame
            // is added. During rest and death it blends toward the action's absolute values.
            if (action != null && aw > 0) for (int ch = 0; ch < 3; ch++) {
                double[] value = sample(action.tracks[b][ch], at, ch == 2 ? 1 : 0), base = sample(idle.tracks[b][ch], 0, ch == 2 ? 1 : 0);
                // Takeoff and land leave the root translation to the base clip.
                double w = aw; if (names[b].equals("root") && ch == 0 && Set.of("takeoff", "land").contains(st.action)) w = 0;
                // Hind-leg bones keep 35% of the attack weight unless the dragon is in ground
                // idle.
                if (names[b].startsWith("hind_") && !name.equals("ground_idle") && Set.of("claw_strike", "claw_strike_right", "bite", "tidal_breath", "ocean_vortex").contains(st.action)) w *= 0.35;
                for (int j = 0; j < 3; j++) if (names[b].equals("root") && ch == 0 && j == 1 && Set.of("ground_idle", "walk", "run").contains(name) && Set.of("rest", "death").contains(st.action)) {
                    // Root height on the ground while resting or dead; death never
                    // lifts the body above the locomotion pose.
                    v[ch][j] += w * ((st.action.equals("death") ? Math.min(v[ch][j], value[j]) : value[j]) - v[ch][j]);
                }
                else if (Set.of("rest", "death").contains(st.action)) v[ch][j] += w * (value[j] - v[ch][j]);
                else v[ch][j] += w * (value[j] - base[j]);
            }
            // The wind_idle rotation repeats on a 6.4 s cycle and is added at full strength;
            // during death it fades out over 1.2 s of action time.
            double[] wr = sample(wind.tracks[b][1], st.time % 6.4, 0); double ww = st.action.equals("death") ? 1 - DragonControl.smooth(0, 1.2, at) : 1;
            for (int j = 0; j < 3; j++) v[1][j] += wr[j] * ww;
            // Turn the head, and a little of the first spine bone, toward the look
            // target relative to the body heading.
            double dx=st.nodes[1][0]-st.nodes[0][0], dz=st.nodes[1][2]-st.nodes[0][2];
            // Heading is the horizontal direction from node 0 to node 1. It falls back to yaw when
            // those nodes coincide.
            double heading=Math.hypot(dx,dz)<1.0e-6?st.yaw:Math.atan2(dx,dz);
            // The look yaw relative to the heading is limited to ±1.05 rad before conversion to
            // degrees. The head takes 80% of it and spine_00 takes 20%.
            double head=Math.toDegrees(DragonControl.clamp(DragonControl.wrap(st.lookYaw-heading),-1.05,1.05));
            if (names[b].equals("head")) { v[1][1] += head*0.8; v[1][0] += Math.toDegrees(st.lookPitch)*0.35; }
            if (names[b].equals("spine_00")) v[1][1] += head*0.2;
            // Each bone's rotation is its sampled angles plus its rest angles. The matrix below is
            // Rz·Ry·Rx, with each column scaled by the matching scale component.
            double x = Math.toRadians(v[1][0] + rest[b][3]), y = Math.toRadians(v[1][1] + rest[b][4]), z = Math.toRadians(v[1][2] + rest[b][5]);
            double cx = Math.cos(x), sx = Math.sin(x), cy = Math.cos(y), sy = Math.sin(y), cz = Math.cos(z), sz = Math.sin(z);
            double[] s = v[2]; double[] p = DragonControl.add(v[0], rest[b]);
            // Juvenile dragons get an enlarged head.
            if (st.juvenile && names[b].equals("head")) s = DragonControl.mul(s, 1.18);
            double[] m = {cz*cy*s[0], (cz*sy*sx-sz*cx)*s[1], (cz*sy*cx+sz*sx)*s[2], p[0], sz*cy*s[0], (sz*sy*sx+cz*cx)*s[1], (sz*sy*cx-cz*sx)*s[2], p[1], -sy*s[0], cy*sx*s[1], cy*cx*s[2], p[2]};
            if (parents[b] >= 0) {
                double[] a = out[parents[b]], o = new double[12]; // compose with the parent's final transform
                // Affine product parent·child with an implied bottom row of 0 0 0 1. The
                // translation column is the parent's translation plus the parent's linear part
                // applied to the child translation.
                for (int r = 0; r < 3; r++) for (int c = 0; c < 4; c++) { o[r * 4 + c] = c == 3 ? a[r * 4 + 3] : 0; for (int k = 0; k < 3; k++) o[r * 4 + c] += a[r * 4 + k] * m[k * 4 + c]; }
                m = o;
            }
            out[b] = m;
        }
        return out;
    }
}
