/*
 * Writes frost primitives into the frame's buffers in two passes: all kinds except 4 through ICE,
 * then kind 4 through GLOW. Each pass is sorted farthest first from the camera, and each triangle
 * gets a flat normal. Nothing is written while the material's shaders are not ready.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public final class BaisheFrostRenderer {
    /** 分冰体、辉光两遍由远及近提交图元，返回写入的顶点数；超出顶点预算时抛出。 */
    public static int render(PoseStack pose, MultiBufferSource buffers, List<BaisheFrostEffect.Primitive> items,
                             BaisheFrostEffect.V camera) {
        if (!BaisheFrostMaterial.ready()) return 0;
        int count = 0;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // count spans both passes.
        for (boolean glow : new boolean[]{false, true}) {
            var pass = new ArrayList<BaisheFrostEffect.Primitive>();
            for (var p : items) if ((p.kind() == 4) == glow) pass.add(p);
            // Sorts on the squared distance of each primitive's first point, which gives the same
            // order without a square root; camera must be in the same space as the points.
            pass.sort(Comparator.comparingDouble((BaisheFrostEffect.Primitive p) ->
                    distance(p.points().get(0).p(), camera)).reversed());
            VertexConsumer out = buffers.m_6299_(glow ? BaisheFrostMaterial.GLOW : BaisheFrostMaterial.ICE);
            for (var p : pass) {
                // Age in milliseconds is written as two ints: 40.5 s gives 40500, written as 7732
                // and 1.
                int ms = (int) Math.round(p.age() * 1000.0);
                for (int i = 0; i < p.points().size(); i += 3) {
                    var a = p.points().get(i).p();
                    var b = p.points().get(i + 1).p();
                    var c = p.points().get(i + 2).p();
                    // The three vertices of each triangle share the normal (b-a)×(c-a).
                    var n = b.sub(a).cross(c.sub(a)).norm();
                    for (int j = 0; j < 3; j++) {
                        // Passing 36000 vertices throws, after part of the geometry has already
                        // been written.
                        if (++count > 36000) throw new IllegalArgumentException("Frost vertex budget");
                        var point = p.points().get(i + j);
                        var v = point.p();
                        // Positions are divided by 16; kind, alpha × 255, seed × 255 and 255 go
                        // out as four ints.
                        out.m_252986_(matrix, (float) v.x() / 16f, (float) v.y() / 16f, (float) v.z() / 16f)
                                .m_6122_(p.kind(), (int) Math.round(p.alpha() * 255), (int) Math.round(p.seed() * 255), 255)
                                .m_7421_((float) point.u(), (float) point.v())
                                .m_7122_(ms % 32768, ms / 32768).m_85969_(0x00F000F0)
                                .m_252939_(pose.m_85850_().m_252943_(), (float) n.x(), (float) n.y(), (float) n.z())
                                .m_5752_();
                    }
                }
            }
        }
        return count;
    }
    private static double distance(BaisheFrostEffect.V a, BaisheFrostEffect.V b) {
        var d = a.sub(b); return d.x()*d.x()+d.y()*d.y()+d.z()*d.z();
    }
}
