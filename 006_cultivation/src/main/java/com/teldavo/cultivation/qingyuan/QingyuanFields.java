/*
 * Loads packed field animations from resources on a background pool, decodes single frames lazily
 * on one decoder thread, and draws them by blending two neighbouring frames. preload or the first
 * draw of a file starts read through TRACKS. draw uses the track only once that future has
 * finished, asks frame for the two frames around the tick plus one ahead, and returns without
 * drawing while either of the pair is missing. FRAMES holds decoded frames in access order up to
 * 64, and FAILED stops further work on a file after a load or decode error.
 */
package com.teldavo.cultivation.qingyuan;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.util.ModThreads;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class QingyuanFields {
    private QingyuanFields() { }
    /**
     * quads holds four indices per quad, each local to the group and below vertices.
     */
    private record Group(int vertices, int[] quads, String texture) { }

    /**
     * One field animation: its quad groups and one zlib blob per frame. Each blob inflates to nine
     * floats per vertex (position, RGBA, UV).
     */
    private record Track(Group[] groups, byte[][] frames, int floats, float[] scratch) { }

    /**
     * As a record it compares by file and frame, so it serves as the FRAMES key.
     */
    private record Key(String file, int frame) { }

    /*
     * Frames are inflated on a dedicated background thread; at most 64 decoded frames are cached.
     */
    private static final Map<String, CompletableFuture<Track>> TRACKS = new ConcurrentHashMap<>();
    /**
     * Access order: get moves an entry to the end, so iteration starts from the least recently
     * used frame.
     */
    private static final Map<Key, CompletableFuture<float[]>> FRAMES = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Nothing removes a name, so one failure stops that file for as long as the class is loaded.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    private static final ExecutorService DECODER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(64), ModThreads.factory("qingyuan-frames"));

    public static void preload() {
        QingyuanWingMotion.modelReady();
        for (String file : new String[]{"wheel_full", "ward_cast", "twin_cast", "escape_cast", "wingescape_cast", "core_cast", "wings_ground", "wings_hover", "wings_sprint"}) {
            // computeIfAbsent keeps one load per file, so a later preload or draw starts no second
            // read.
            TRACKS.computeIfAbsent(file, k -> CompletableFuture.supplyAsync(() -> read(k), ModThreads.BACKGROUND));
        }
    }

    /**
     * Frames are kept compressed for decode to inflate later. Any failed check, short read or
     * missing resource (requireNonNull turns that into an exception) ends in the catch.
     */
    private static Track read(String file) {
        try (InputStream raw = QingyuanFields.class.getResourceAsStream("/assets/teldavo_cultivation/qingyuan/" + file + ".qym"); DataInputStream in = new DataInputStream(new BufferedInputStream(Objects.requireNonNull(raw)))) {
            if (in.readInt() != 0x51594D32) throw new IOException("QYM header");
            int frames = in.readInt(), fps = in.readInt(), groups = in.readInt();
            if (frames < 1 || frames > 160 || fps != 20 || groups < 1 || groups > 8) throw new IOException("QYM budget");
            Group[] group = new Group[groups];
            int floats = 0;
            for (int g = 0; g < groups; g++) {
                int n = in.readInt(), indices = in.readInt(); String tex = in.readUTF();
                // The count must be a multiple of four because each quad takes four indices.
                if (n < 0 || n > 40_000 || indices < 0 || indices > 240_000 || indices % 4 != 0) throw new IOException("QYM geometry budget");
                int[] faces = new int[indices];
                for (int i = 0; i < indices; i++) {
                    faces[i] = in.readInt(); if (faces[i] < 0 || faces[i] >= n) throw new IOException("QYM index");
                }
                group[g] = new Group(n, faces, tex);
                // Groups sit one after another at nine floats per vertex: groups of 100 and 50
                // vertices give 1350 floats, and the second group starts at float 900.
                floats += n * 9;
            }
            int[] sizes = new int[frames];
            for (int i = 0; i < frames; i++) { sizes[i] = in.readInt(); if (sizes[i] < 1 || sizes[i] > 8_000_000) throw new IOException("QYM packed size"); }
            byte[][] data = new byte[frames][];
            for (int i = 0; i < frames; i++) {
                data[i] = in.readNBytes(sizes[i]);
                if (data[i].length != sizes[i]) throw new EOFException();
            }
            // scratch matches the frame size and is reused by each draw of this track for the
            // blended vertices.
            return new Track(group, data, floats, new float[floats]);
        } catch (IOException | RuntimeException e) {
            // The future still completes, with null, so draw keeps returning early for this file.
            FAILED.add(file);
            LogUtils.getLogger().warn("Cannot load Qingyuan field {}", file, e);
            return null;
        }
    }

    /**
     * Returns the decoded frame, or null while it is still being inflated on the decoder thread
     * or cannot be decoded.
     */
    private static float[] frame(String file, Track track, int i) {
        if (FAILED.contains(file)) return null;
        Key key = new Key(file, i);
        // A present entry, done or still decoding, is never submitted again; getNow gives null
        // until the decoder finishes.
        CompletableFuture<float[]> cached = FRAMES.get(key);
        if (cached != null) return cached.getNow(null);
        /*
         * Only finished entries are evicted, least recently used first; if every entry is still
         * in flight, this frame waits for a slot.
         */
        if (FRAMES.size() >= 64) {
            Iterator<Map.Entry<Key, CompletableFuture<float[]>>> entries = FRAMES.entrySet().iterator();
            boolean removed = false;
            while (entries.hasNext()) {
                if (entries.next().getValue().isDone()) { entries.remove(); removed = true; break; }
            }
            // Every entry is still in flight, so nothing is requested now; a later draw asks
            // again.
            if (!removed) return null;
        }
        CompletableFuture<float[]> job = new CompletableFuture<>();
        // The entry is stored before the task runs, so calls in the meantime find it and queue no
        // duplicate.
        FRAMES.put(key, job);
        DECODER.execute(() -> {
            try {
                job.complete(decode(track, i));
            } catch (IOException | RuntimeException e) {
                FAILED.add(file);
                job.complete(null);
                LogUtils.getLogger().warn("Cannot decode Qingyuan field {}", file, e);
            }
        });
        return null;
    }

    /** Runs only on the decoder thread. */
    private static float[] decode(Track track, int i) throws IOException {
        // Each vertex takes 14 inflated bytes: three signed shorts, four unsigned bytes and two
        // unsigned shorts.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(new ByteArrayInputStream(track.frames[i]))))) {
            float[] values = new float[track.floats];
            for (int k = 0; k < values.length; k += 9) {
                // Shorts are divided by 1024, so 2048 reads as 2.0 and positions span about -32 to
                // 32; colour bytes and UV shorts map onto 0 to 1.
                for (int j = 0; j < 3; j++) values[k + j] = in.readShort() / 1024.0f;
                for (int j = 3; j < 7; j++) values[k + j] = in.readUnsignedByte() / 255.0f;
                for (int j = 7; j < 9; j++) values[k + j] = in.readUnsignedShort() / 65535.0f;
            }
            return values;
        }
    }

    public static void draw(String file, float ticks, float alpha, PoseStack pose, MultiBufferSource buffers) {
        // A file that was not preloaded starts loading here; getNow gives null until read
        // finishes.
        Track track = TRACKS.computeIfAbsent(file, k -> CompletableFuture.supplyAsync(() -> read(k), ModThreads.BACKGROUND)).getNow(null);
        if (track == null || FAILED.contains(file)) return;
        // NaN or infinity becomes 0. With 40 frames, 12.25 gives first 12, second 13 and fraction
        // 0.25, while 50 clamps to 39 with both frames 39.
        ticks = Float.isFinite(ticks) ? Math.max(0, Math.min(track.frames.length - 1, ticks)) : 0;
        int first = (int) ticks, second = Math.min(first + 1, track.frames.length - 1);
        float fraction = ticks - first;
        float[] firstValues = frame(file, track, first), secondValues = frame(file, track, second);
        // Requests the frame after the pair, wrapping to 0, so its decode can start before it is
        // needed; the result is ignored.
        frame(file, track, (second + 1) % track.frames.length);
        if (firstValues == null || secondValues == null) return;
        int offset = 0;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        float[] world = track.scratch;
        for (int v = 0; v < firstValues.length; v += 9) {
            float x = firstValues[v] + (secondValues[v] - firstValues[v]) * fraction, y = firstValues[v + 1] + (secondValues[v + 1] - firstValues[v + 1]) * fraction, z = firstValues[v + 2] + (secondValues[v + 2] - firstValues[v + 2]) * fraction;
            // Applies the 4x4 matrix to the point with w of 1, with no perspective divide.
            world[v] = org.joml.Math.fma(matrix.m00(), x, org.joml.Math.fma(matrix.m10(), y, org.joml.Math.fma(matrix.m20(), z, matrix.m30())));
            world[v + 1] = org.joml.Math.fma(matrix.m01(), x, org.joml.Math.fma(matrix.m11(), y, org.joml.Math.fma(matrix.m21(), z, matrix.m31())));
            world[v + 2] = org.joml.Math.fma(matrix.m02(), x, org.joml.Math.fma(matrix.m12(), y, org.joml.Math.fma(matrix.m22(), z, matrix.m32())));
            /* Colour and UV are interpolated between the two frames; the field alpha scales vertex alpha. */
            for (int j = 3; j < 9; j++) world[v + j] = firstValues[v + j] + (secondValues[v + j] - firstValues[v + j]) * fraction;
            world[v + 6] *= alpha;
        }
        int groupIndex = 0;
        for (Group group : track.groups) {
            // groupIndex++ counts from 0, so only the first group of ward_cast uses ward_jade.png
            // instead of its own texture.
            VertexConsumer out = buffers.m_6299_(QingyuanFxMaterial.of(file.equals("ward_cast") && groupIndex == 0 ? "ward_jade.png" : group.texture, QingyuanFxMaterial.additive(file, groupIndex++)));
            out = QingyuanVertices.begin(out);
            try {
                for (int index : group.quads) {
                    // Indices are local to the group, so offset adds the group's first float.
                    int v = offset + index * 9;
                    out.m_5954_(world[v], world[v + 1], world[v + 2], world[v + 3], world[v + 4], world[v + 5], world[v + 6], world[v + 7], world[v + 8], OverlayTexture.f_118083_, 0xF000F0, normal.m10(), normal.m11(), normal.m12());
                }
            } finally { QingyuanVertices.end(out); }
            offset += group.vertices * 9;
        }
    }
}
