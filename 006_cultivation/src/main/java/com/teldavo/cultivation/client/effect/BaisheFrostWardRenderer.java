/*
 * Turns frost-ward primitives into vertices for the two frost-ward render types and returns how
 * many vertices it wrote. Primitives are split by kind into a body pass and a glow pass. Each pass
 * is drawn farthest first, ranked by the squared distance of the primitive's first point from the
 * camera. Every run of three points forms one triangle with a single flat normal.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/** Emits the ice and glow frost passes, each sorted back to front from the camera. */
public final class BaisheFrostWardRenderer {
    public static int render(PoseStack pose, MultiBufferSource buffers,
                             List<BaisheFrostWardEffect.Primitive> items,
                             BaisheFrostWardEffect.V camera) {
        // Without both shaders nothing is emitted and the count is 0.
        if (!BaisheFrostWardMaterial.ready()) {
            return 0;
        }
        int count = 0;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (boolean glow : new boolean[]{false, true}) {
            List<BaisheFrostWardEffect.Primitive> pass = new ArrayList<>();
            for (BaisheFrostWardEffect.Primitive primitive : items) {
                // Only kind 4 goes to the glow pass; every other kind goes to the body pass.
                if ((primitive.kind() == 4) == glow) {
                    pass.add(primitive);
                }
            }
            // Reversed, so the largest distance comes first. Squared distance gives the same order
            // as true distance.
            pass.sort(Comparator.comparingDouble((BaisheFrostWardEffect.Primitive primitive) ->
                    distance(primitive.points().get(0).p(), camera)).reversed());
            VertexConsumer out = buffers.m_6299_(glow
                    ? BaisheFrostWardMaterial.GLOW : BaisheFrostWardMaterial.ICE);
            for (BaisheFrostWardEffect.Primitive primitive : pass) {
                // Age in seconds becomes whole milliseconds, later sent as the remainder and
                // quotient by 32768. For example, 40 s gives 40000 ms, sent as 7232 and 1.
                int ms = (int) Math.round(primitive.age() * 1000.0);
                // The points list must hold a multiple of three entries, or a get below runs past
                // its end.
                for (int i = 0; i < primitive.points().size(); i += 3) {
                    var a = primitive.points().get(i).p();
                    var b = primitive.points().get(i + 1).p();
                    var c = primitive.points().get(i + 2).p();
                    // One normal per triangle, from (b - a) × (c - a), shared by all three of its
                    // vertices.
                    var n = b.sub(a).cross(c.sub(a)).norm();
                    for (int j = 0; j < 3; j++) {
                        // The count spans both passes, so the 8001st vertex overall throws.
                        if (++count > 8000) {
                            throw new IllegalArgumentException("Frost vertex budget");
                        }
                        BaisheFrostWardEffect.Point point = primitive.points().get(i + j);
                        var v = point.p();
                        // Effect units are divided by 16 before the pose matrix is applied.
                        out.m_252986_(matrix, (float) v.x() / 16f, (float) v.y() / 16f, (float) v.z() / 16f)
                                .m_6122_(primitive.kind(), (int) Math.round(primitive.alpha() * 255.0),
                                        (int) Math.round(primitive.seed() * 255.0), 255)
                                .m_7421_((float) point.u(), (float) point.v()).m_7122_(ms % 32768, ms / 32768)
                                .m_85969_(0xf000f0)
                                .m_252939_(pose.m_85850_().m_252943_(), (float) n.x(), (float) n.y(), (float) n.z())
                                .m_5752_();
                    }
                }
            }
        }
        return count;
    }

    private static double distance(BaisheFrostWardEffect.V a, BaisheFrostWardEffect.V b) {
        var d = a.sub(b);
        return d.x() * d.x() + d.y() * d.y() + d.z() * d.z();
    }
}
