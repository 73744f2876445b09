/*
 * Submits frost tide primitives the same way BaisheFrostRenderer does: an ICE pass and then a
 * kind-4 GLOW pass, each drawn farthest first with one flat normal per triangle. It returns the
 * number of vertices written, or 0 while the tide shaders are not ready.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public final class BaisheFrostTideRenderer {
    public static int render(PoseStack pose, MultiBufferSource buffers, List<BaisheFrostTideEffect.Primitive> items, BaisheFrostTideEffect.V camera) {
        if (!BaisheFrostTideMaterial.ready()) return 0;
        int count = 0; Matrix4f matrix = pose.m_85850_().m_252922_();
        for (boolean glow : new boolean[]{false, true}) {
            var pass = new ArrayList<BaisheFrostTideEffect.Primitive>();
            for (var p : items) if ((p.kind() == 4) == glow) pass.add(p);
            // Squared distance from the first point orders the primitives back to front.
            pass.sort(Comparator.comparingDouble((BaisheFrostTideEffect.Primitive p) -> distance(p.points().get(0).p(), camera)).reversed());
            VertexConsumer out = buffers.m_6299_(glow ? BaisheFrostTideMaterial.GLOW : BaisheFrostTideMaterial.ICE);
            for (var p : pass) {
                // Written as ms % 32768 and ms / 32768; for example 70000 ms gives 4464 and 2.
                int ms = (int) Math.round(p.age() * 1000);
                for (int i = 0; i < p.points().size(); i += 3) {
                    var a = p.points().get(i).p(); var b = p.points().get(i+1).p(); var c = p.points().get(i+2).p();
                    var n = b.sub(a).cross(c.sub(a)).norm();
                    for (int j = 0; j < 3; j++) {
                        // The 36000-vertex cap counts both passes and throws partway through
                        // writing.
                        if (++count > 36000) throw new IllegalArgumentException("Frost vertex budget");
                        var point = p.points().get(i + j); var v = point.p();
                        // Positions are divided by 16, and alpha and seed are scaled to 0..255
                        // along with kind.
                        out.m_252986_(matrix, (float) v.x() / 16f, (float) v.y() / 16f, (float) v.z() / 16f).m_6122_(p.kind(), (int) Math.round(p.alpha()*255), (int) Math.round(p.seed()*255), 255)
                                .m_7421_((float) point.u(), (float) point.v()).m_7122_(ms % 32768, ms / 32768).m_85969_(0x00F000F0)
                                .m_252939_(pose.m_85850_().m_252943_(), (float) n.x(), (float) n.y(), (float) n.z()).m_5752_();
                    }
                }
            }
        }
        return count;
    }
    private static double distance(BaisheFrostTideEffect.V a, BaisheFrostTideEffect.V b) { var d = a.sub(b); return d.x()*d.x()+d.y()*d.y()+d.z()*d.z(); }
}
