/*
 * Draws arm meshes from the shared guard rig in place of the model's rigid arm parts, and exposes
 * a palm frame. emit picks the rig meshes that match the arm width and the skin or sleeve layer.
 * It moves each vertex by its bone's frame and writes it into the consumer. Visibility clears a
 * flag on four model parts while that happens and puts the old values back on close. palm derives
 * a hand-relative matrix from the same frames.
 */
package com.teldavo.cultivation.client.animation.gedang;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class GedangBentArms {
    private GedangBentArms() {}

    public static void emit(PoseStack pose, VertexConsumer out, Matrix4f[] frames, boolean slim,
                            boolean overlay, boolean rightSleeve, boolean leftSleeve, int light, int overlayColor) {
        String armSuffix = slim ? "_slim" : "_classic";
        String layerSuffix = overlay ? "_sleeve" : "_skin";
        for (MoyuanPose.Mesh mesh : GedangPlayerPose.rig().meshes()) {
            // Skips any mesh whose name lacks the wanted suffix; for example, slim plus overlay
            // needs "_slim_sleeve". Because && binds tighter than ||, the side test applies only
            // in overlay mode, where a right or left mesh is also skipped when that side's flag is
            // false.
            if (!mesh.name().endsWith(armSuffix + layerSuffix)
                    || overlay && (mesh.name().startsWith("right") && !rightSleeve
                    || mesh.name().startsWith("left") && !leftSleeve)) continue;
            Matrix4f matrix = frames[mesh.bone()];
            for (MoyuanPose.Vertex vertex : mesh.vertices()) {
                // Vertex positions are stored in sixteenths, so they are divided by 16 before the
                // bone frame moves them.
                Vector3f p = matrix.transformPosition(new Vector3f(vertex.x() / 16f, vertex.y() / 16f, vertex.z() / 16f));
                Vector3f n = matrix.transformDirection(new Vector3f(vertex.nx(), vertex.ny(), vertex.nz())).normalize();
                // Rig axes are mapped into pose space by writing y as 1.5 minus y and negating z.
                // The normal gets y and z negated to match.
                out.m_252986_(pose.m_85850_().m_252922_(), p.x, 1.5F - p.y, -p.z)
                        .m_6122_(255, 255, 255, 255).m_7421_(vertex.u(), vertex.v()).m_86008_(overlayColor)
                        .m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), n.x, -n.y, -n.z).m_5752_();
            }
        }
    }

    /**
     * Meant for try-with-resources. The constructor records and clears f_104207_ on the four
     * parts, and close writes the recorded values back.
     */
    public static final class Visibility implements AutoCloseable {
        private final ModelPart[] parts;
        private final boolean[] previous;
        private Visibility(PlayerModel<?> model) {
            parts = new ModelPart[]{model.f_102811_, model.f_102812_, model.f_103375_, model.f_103374_};
            previous = new boolean[parts.length];
            for (int i = 0; i < parts.length; i++) {
                previous[i] = parts[i].f_104207_;
                parts[i].f_104207_ = false;
            }
        }
        @Override public void close() {
            for (int i = 0; i < parts.length; i++) parts[i].f_104207_ = previous[i];
        }
    }

    public static Visibility hideRigidArms(PlayerModel<?> model) {
        return new Visibility(model);
    }

    /**
     * Copies frame 7 for the right side or frame 8 for the left, so the caller's array is
     * untouched. It then offsets the copy in its own space: x is -1/16 for right or +1/16 for
     * left, and y is -0.375 for both.
     */
    public static Matrix4f palm(Matrix4f[] frames, boolean right) {
        return new Matrix4f(frames[right ? 7 : 8]).translate((right ? -1 : 1) / 16f, -0.375F, 0f);
    }
}
