/*
 * Writes ice-lance primitives, each a flat list of triangle corners, in two passes: kind 4 goes to
 * GLOW, every other kind to ICE. Within a pass primitives are drawn farthest first, and each
 * triangle gets one flat normal.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.effect.BaisheIceLanceEffect.Point;
import com.teldavo.cultivation.client.effect.BaisheIceLanceEffect.Primitive;
import com.teldavo.cultivation.client.effect.BaisheIceLanceEffect.V;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public final class BaisheIceLanceRenderer {
    public static int render(PoseStack pose, MultiBufferSource buffers, List<Primitive> items, V camera) {
        // Returns zero with nothing drawn until both shaders are loaded.
        if (!BaisheIceLanceMaterial.ready()) return 0;
        int count = 0;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (boolean glow : new boolean[]{false, true}) {
            List<Primitive> pass = new ArrayList<>();
            for (Primitive p : items) if ((p.kind() == 4) == glow) pass.add(p);
            // Squared distance of the first point gives the same order as true distance.
            pass.sort(Comparator.comparingDouble((Primitive p) -> distance(p.points().get(0).p(), camera)).reversed());
            VertexConsumer out = buffers.m_6299_(glow ? BaisheIceLanceMaterial.GLOW : BaisheIceLanceMaterial.ICE);
            for (Primitive p : pass) {
                int ms = (int) Math.round(p.age() * 1000);
                // Points must come in groups of three; a leftover corner would index past the
                // list.
                for (int i = 0; i < p.points().size(); i += 3) {
                    V a = p.points().get(i).p(), b = p.points().get(i + 1).p(), c = p.points().get(i + 2).p();
                    // Cross product of the two edges from a, shared by all three corners.
                    V n = b.sub(a).cross(c.sub(a)).norm();
                    // Counts vertices, not triangles. It throws before a triangle that would pass
                    // vertex 8000, so no part of that triangle is written.
                    if ((count += 3) > 8000) throw new IllegalArgumentException("Frost vertex budget");
                    for (int j = 0; j < 3; j++) {
                        Point point = p.points().get(i + j);
                        V v = point.p();
                        // Age in milliseconds is split into ms mod 32768 and ms / 32768, e.g. 40 s
                        // gives 7232 and 1.
                        out.m_252986_(matrix, (float) v.x() / 16F, (float) v.y() / 16F, (float) v.z() / 16F)
                                .m_6122_(p.kind(), (int) Math.round(p.alpha() * 255), (int) Math.round(p.seed() * 255), 255)
                                .m_7421_((float) point.u(), (float) point.v())
                                .m_7122_(ms % 32768, ms / 32768)
                                .m_85969_(0xF000F0)
                                .m_252939_(pose.m_85850_().m_252943_(), (float) n.x(), (float) n.y(), (float) n.z())
                                .m_5752_();
                    }
                }
            }
        }
        // The total counts vertices across both passes.
        return count;
    }
    private static double distance(V a, V b) { V d = a.sub(b); return d.x() * d.x() + d.y() * d.y() + d.z() * d.z(); }
}
