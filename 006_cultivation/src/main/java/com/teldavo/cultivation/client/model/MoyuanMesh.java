/*
 * Emits vertices for Moyuan's rig meshes and for the sword. draw multiplies the pose stack's
 * matrix by each mesh's bone matrix. sword and descentHeat share one vertex list, baked lazily
 * from the sword rig's idle clip at time 0, so each call only applies the pose-stack transform.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanDescentGeometry;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws Moyuan rig meshes through their bone matrices, and the sword from geometry baked once from its idle clip.
 */
public final class MoyuanMesh {
    private MoyuanMesh() {}

    /**
     * Holder class: VERTICES is computed when this class is first initialised, on the first sword
     * or descentHeat call, not when MoyuanMesh loads.
     */
    private static final class SwordBake {
        static final List<MoyuanPose.Vertex> VERTICES = bakeSword();
    }

    private static List<MoyuanPose.Vertex> bakeSword() {
        MoyuanPose.Rig rig = MoyuanPose.sword();
        Matrix4f[] frames = MoyuanPose.sample(rig, "idle", 0F);
        ArrayList<MoyuanPose.Vertex> result = new ArrayList<>();
        for (MoyuanPose.Mesh mesh : rig.meshes()) {
            Matrix4f m = frames[mesh.bone()];
            // Normals use the inverse-transpose of the matrix's 3x3 part so non-uniform scale
            // keeps them perpendicular to the surface; they are not renormalised.
            Matrix3f normal = new Matrix3f(m).invert().transpose();
            for (MoyuanPose.Vertex v : mesh.vertices()) {
                Vector3f p = m.transformPosition(new Vector3f(v.x(), v.y(), v.z()));
                Vector3f n = normal.transform(new Vector3f(v.nx(), v.ny(), v.nz()));
                result.add(new MoyuanPose.Vertex(p.x, p.y, p.z, v.u(), v.v(), n.x, n.y, n.z));
            }
        }
        return List.copyOf(result);
    }

    public static void sword(PoseStack pose, VertexConsumer out, int light, int overlay, float alpha) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        List<MoyuanPose.Vertex> vertices = SwordBake.VERTICES;
        // Vertices are read as quads of four, and the first corner's normal shades the whole face.
        // A count not divisible by four ends in IndexOutOfBoundsException.
        for (int face = 0; face < vertices.size(); face += 4) {
            MoyuanPose.Vertex v = vertices.get(face);
            float nx = normal.m00() * v.nx() + normal.m10() * v.ny() + normal.m20() * v.nz();
            float ny = normal.m01() * v.nx() + normal.m11() * v.ny() + normal.m21() * v.nz();
            float nz = normal.m02() * v.nx() + normal.m12() * v.ny() + normal.m22() * v.nz();
            for (int corner = 0; corner < 4; corner++) {
                MoyuanPose.Vertex p = vertices.get(face + corner);
                float x = p.x();
                float y = p.y();
                float z = p.z();
                // The position is m times (x, y, z, 1), written out with JOML's column-major
                // accessors; e.g. the x result sums m00·x, m10·y, m20·z and the translation m30.
                out.m_5954_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                        m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                        m.m02() * x + m.m12() * y + m.m22() * z + m.m32(), 1F, 1F, 1F, alpha,
                        p.u(), p.v(), overlay, light, nx, ny, nz);
            }
        }
    }

    public static void descentHeat(PoseStack pose, VertexConsumer out, float alpha, float heat) {
        // Near-zero heat or alpha draws nothing.
        if (heat <= .001F || alpha <= .001F) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        for (MoyuanPose.Vertex p : SwordBake.VERTICES) {
            // Map the vertex height along the blade onto the descent geometry's vertical extent.
            float height = (2.0315626F - p.y()) * 192F;
            float u = height / (float) MoyuanDescentGeometry.bounds().f_82292_;
            out.m_252986_(m, p.x(), p.y(), p.z())
                    .m_7421_(p.u(), u)
                    .m_85950_(0F, alpha, .047058824F, heat)
                    .m_5752_();
        }
    }

    public static void draw(MoyuanPose.Rig rig, Matrix4f[] bones, PoseStack pose,
                            VertexConsumer out, int light, int overlay, float alpha) {
        // World and normal matrices are cached per bone index, so meshes sharing a bone build them
        // once; the pose matrix is on the left, so the bone matrix applies first.
        Matrix4f[] world = new Matrix4f[bones.length];
        Matrix3f[] normals = new Matrix3f[bones.length];
        for (MoyuanPose.Mesh mesh : rig.meshes()) {
            int bone = mesh.bone();
            if (world[bone] == null) {
                // A bone with determinant under 1e-9 (e.g. scaled to zero) has no inverse for its
                // normal matrix, so its meshes are skipped. Its world entry stays null, so the
                // test repeats for each such mesh.
                if (Math.abs(bones[bone].determinant()) < 1e-9) continue;
                world[bone] = new Matrix4f(pose.m_85850_().m_252922_()).mul(bones[bone]);
                normals[bone] = new Matrix3f(world[bone]).invert().transpose();
            }
            for (MoyuanPose.Vertex v : mesh.vertices()) {
                out.m_252986_(world[bone], v.x(), v.y(), v.z())
                        .m_85950_(1F, 1F, 1F, alpha)
                        .m_7421_(v.u(), v.v())
                        .m_86008_(overlay)
                        .m_85969_(light)
                        .m_252939_(normals[bone], v.nx(), v.ny(), v.nz())
                        .m_5752_();
            }
        }
    }
}
