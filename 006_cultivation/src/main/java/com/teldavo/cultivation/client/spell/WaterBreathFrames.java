/*
 * Decodes a gzipped payload made of a 32-byte little-endian header of eight ints followed by count
 * × vertices × stride floats, stored frame by frame. It samples any vertex channel with linear
 * blending between neighbouring frames. Static helpers give the time windows for emission and
 * visibility.
 */
package com.teldavo.cultivation.client.spell;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.zip.GZIPInputStream;

/** Playback of baked per-vertex water-breath frames. */
public final class WaterBreathFrames {
    public final int count;
    public final int vertices;
    public final int fps;
    public final int stride;
    public final int texturedEnd;
    public final int impactStart;
    public final int impactTexturedStart;
    private final FloatBuffer values;

    public WaterBreathFrames(InputStream gzipped) throws IOException {
        byte[] raw;
        try (GZIPInputStream in = new GZIPInputStream(gzipped)) {
            // Reads at most one byte past the 24 MiB limit, so an oversized payload fails the
            // length check.
            raw = in.readNBytes((1024 * 1024 * 24) + 1);
        }
        if (raw.length < 32 || raw.length > 1024 * 1024 * 24) {
            throw new IOException("Water payload budget exceeded");
        }
        ByteBuffer input = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        if (input.getInt() != 0x57425433) throw new IOException("Invalid WBT3 header");
        this.count = input.getInt();
        this.vertices = input.getInt();
        this.fps = input.getInt();
        this.stride = input.getInt();
        this.texturedEnd = input.getInt();
        this.impactStart = input.getInt();
        this.impactTexturedStart = input.getInt();
        // Accepts only 97 frames at 20 fps with 9 channels, whole triangles, at most 7200
        // vertices, and the order impactTexturedStart < texturedEnd <= impactStart < vertices. The
        // size must also be exact: 3000 vertices need 32 + 97 × 3000 × 9 × 4 = 10,476,032 bytes.
        if (count != 97 || vertices <= 0 || vertices > 3600 * 2 || vertices % 3 != 0
                || fps != 20 || stride != 9 || texturedEnd <= 0 || texturedEnd % 3 != 0
                || impactStart % 3 != 0 || impactStart < texturedEnd || impactStart >= vertices
                || impactTexturedStart <= 0 || impactTexturedStart >= texturedEnd
                || impactTexturedStart % 3 != 0
                || raw.length != 32 + count * vertices * stride * Float.BYTES) {
            throw new IOException("Unexpected water payload");
        }
        values = input.slice().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().asReadOnlyBuffer();
    }

    /**
     * The frame is seconds × fps clamped to 0..96, so 1.23 s gives 24.6 and blends frames 24 and
     * 25 with weights 0.4 and 0.6. Floats are indexed as frame × vertices × stride + vertex ×
     * stride + channel, and the last frame blends with itself.
     */
    public float value(float seconds, int vertex, int channel) {
        float frame = Math.max(0.0F, Math.min(count - 1, seconds * fps));
        int first = (int) frame;
        int second = Math.min(count - 1, first + 1);
        float alpha = frame - first;
        int offset = vertex * stride + channel;
        return values.get(first * this.vertices * stride + offset) * (1F - alpha)
                + values.get(second * this.vertices * stride + offset) * alpha;
    }

    /**
     * Impact vertices are the textured range [impactTexturedStart, texturedEnd) plus every vertex
     * from impactStart onward.
     */
    public boolean impactVertex(int vertex) {
        return vertex >= impactTexturedStart && vertex < texturedEnd
                || vertex >= impactStart;
    }

    public static boolean emitting(float seconds) {
        return seconds >= 0.90F && seconds < 3.10F;
    }

    /**
     * Starts just after 0.90 s, which emitting includes, and ends at 3.85 s rather than 3.10 s.
     */
    public static boolean visible(float seconds) {
        // Keep the finished body visible while it dissipates after emission stops.
        return seconds > 0.90F && seconds < 3.85F;
    }
}
