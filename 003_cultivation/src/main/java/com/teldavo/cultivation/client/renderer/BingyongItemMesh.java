/*
 * Captures a QingqiuRig's idle pose once, at construction, by drawing it into a recording
 * VertexConsumer. render later replays those vertices into a real consumer using the current pose
 * matrices, white color and the caller's light and overlay. Because of this, the rig's geometry is
 * walked only once, however often the mesh is drawn.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Snapshot of a rig's idle pose as flat vertex data, replayed into a vertex consumer. */
final class BingyongItemMesh {
    /**
     * Stores 8 floats per vertex in the order x, y, z, u, v, nx, ny, nz.
     */
    private final float[] vertices;

    BingyongItemMesh(QingqiuRig rig) {
        // The pose must be set before capture, because the captured geometry is frozen afterwards.
        rig.pose("idle", 0F, 0);
        Collector collector = new Collector();
        // A fresh PoseStack is used, so positions are stored in the rig's own space and the
        // caller's matrix is applied only at replay.
        rig.m_7695_(new PoseStack(), collector, 0, 0, 1F, 1F, 1F, 1F);
        vertices = new float[collector.rows.size() * 8];
        for (int i = 0; i < collector.rows.size(); i++) {
            System.arraycopy(collector.rows.get(i), 0, vertices, i * 8, 8);
        }
    }

    void render(PoseStack pose, VertexConsumer out, int light, int overlay) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Normals are transformed with the current normal matrix on each replay, not when they are
        // captured.
        Matrix3f normal = pose.m_85850_().m_252943_();
        for (int i = 0; i < vertices.length; i += 8) {
            out.m_252986_(matrix, vertices[i], vertices[i + 1], vertices[i + 2])
                    .m_85950_(1F, 1F, 1F, 1F)
                    .m_7421_(vertices[i + 3], vertices[i + 4])
                    .m_86008_(overlay).m_85969_(light)
                    .m_252939_(normal, vertices[i + 5], vertices[i + 6], vertices[i + 7])
                    .m_5752_();
        }
    }

    private static final class Collector implements VertexConsumer {
        final List<float[]> rows = new ArrayList<>();
        /**
         * These fields hold the vertex being built. Each row copies them as they stand, so a value
         * not set since the previous row carries over.
         */
        float x, y, z, u, v, nx, ny, nz;

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float)x; this.y = (float)y; this.z = (float)z; return this;
        }
        /**
         * Color, overlay and light inputs are dropped; render supplies them at replay.
         */
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { this.u = u; this.v = v; return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            this.nx = x; this.ny = y; this.nz = z; return this;
        }
        @Override public void m_5752_() {
            rows.add(new float[]{x, y, z, u, v, nx, ny, nz});
        }
        @Override public void m_7404_(int r, int g, int b, int a) {}
        @Override public void m_141991_() {}
    }
}
