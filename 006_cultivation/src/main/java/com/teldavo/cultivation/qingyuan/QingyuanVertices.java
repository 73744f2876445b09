/*
 * The batch is a single shared instance. begin hands it out only when batching is enabled, native
 * byte order is little-endian, the consumer is exactly a BufferBuilder and no batch is already
 * open; otherwise begin returns the caller's own consumer. Callers must pass whatever begin
 * returned to end, which flushes the rest and frees the batch. Vertices may only be written
 * through the one all-in-one m_5954_ call.
 */
package com.teldavo.cultivation.qingyuan;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferVertexConsumer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

/** Batches whole vertices in native memory and hands them to a BufferBuilder as bulk data. */
final class QingyuanVertices implements VertexConsumer {
    /**
     * Batching is off until this is set.
     */
    static boolean enabled;
    private static final QingyuanVertices BATCH = new QingyuanVertices();
    /**
     * Room for 4096 vertices of 36 bytes each, laid out in the platform's byte order.
     */
    private final ByteBuffer bytes = ByteBuffer.allocateDirect(4096 * 36).order(ByteOrder.nativeOrder());
    private final long address = MemoryUtil.memAddress(bytes);
    private int count;
    /**
     * Non-null while a batch is open, so a nested begin gets its original consumer back instead of
     * the shared buffer.
     */
    private BufferBuilder target;

    private QingyuanVertices() {
    }

    static VertexConsumer begin(VertexConsumer out) {
        // The exact class check excludes subclasses; the little-endian check matters because
        // colours and normals are written as packed ints whose low byte comes first in memory.
        if (enabled && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                && out.getClass() == BufferBuilder.class && BATCH.target == null) {
            BATCH.target = (BufferBuilder) out;
            BATCH.count = 0;
            BATCH.bytes.clear();
            return BATCH;
        }
        return out;
    }

    static void end(VertexConsumer out) {
        if (out == BATCH) {
            try {
                BATCH.flush();
            } finally {
                BATCH.target = null;
                BATCH.count = 0;
            }
        }
    }

    private void flush() {
        if (count == 0) return;
        // Exposes only the bytes written, 36 per vertex.
        bytes.position(0).limit(count * 36);
        target.putBulkData(bytes);
        bytes.clear();
        count = 0;
    }

    @Override
    public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                        int overlay, int light, float nx, float ny, float nz) {
        // A full buffer is sent before the 4097th vertex is written, so long batches arrive in
        // chunks of 4096.
        if (count == 4096) flush();
        long ptr = address + count++ * 36L;
        MemoryUtil.memPutFloat(ptr, x);
        MemoryUtil.memPutFloat(ptr + 4, y);
        MemoryUtil.memPutFloat(ptr + 8, z);
        // Each channel is scaled to 0–255 and masked to one byte, red lowest; for example, r=1 and
        // g=0.5 give 255 | 127<<8.
        MemoryUtil.memPutInt(ptr + 12, ((int) (r * 255) & 255) | ((int) (g * 255) & 255) << 8
                | ((int) (b * 255) & 255) << 16 | ((int) (a * 255) & 255) << 24);
        MemoryUtil.memPutFloat(ptr + 16, u);
        MemoryUtil.memPutFloat(ptr + 20, v);
        MemoryUtil.memPutInt(ptr + 24, overlay);
        MemoryUtil.memPutInt(ptr + 28, light);
        // The three normal components are packed into the low three bytes, and the top byte stays
        // zero.
        MemoryUtil.memPutInt(ptr + 32, BufferVertexConsumer.m_85774_(nx) & 255
                | (BufferVertexConsumer.m_85774_(ny) & 255) << 8 | (BufferVertexConsumer.m_85774_(nz) & 255) << 16);
    }

    /**
     * Every piecewise vertex method throws, since the batch only records whole vertices.
     */
    @Override public VertexConsumer m_5483_(double x, double y, double z) { throw new UnsupportedOperationException(); }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { throw new UnsupportedOperationException(); }
    @Override public VertexConsumer m_7421_(float u, float v) { throw new UnsupportedOperationException(); }
    @Override public VertexConsumer m_7122_(int u, int v) { throw new UnsupportedOperationException(); }
    @Override public VertexConsumer m_7120_(int u, int v) { throw new UnsupportedOperationException(); }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { throw new UnsupportedOperationException(); }
    @Override public void m_5752_() { throw new UnsupportedOperationException(); }
    @Override public void m_7404_(int r, int g, int b, int a) { throw new UnsupportedOperationException(); }
    @Override public void m_141991_() { throw new UnsupportedOperationException(); }
}
