/*
 * Bakes the sword rig's idle pose once into one axis-aligned box per mesh, scaled by
 * MoyuanDescent.SCALE, for collision tests against the descent. Each vertex is transformed by its
 * mesh's bone, then y is flipped around a fixed offset and z negated before the min/max bounds are
 * taken. BOUNDS is the union of all parts, and touches() tests a given box against each part.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public final class MoyuanDescentGeometry {

    private static final List<AABB> PARTS = bake();
    /**
     * Needs PARTS initialized first; orElseThrow fails class initialization if the rig has no
     * meshes.
     */
    private static final AABB BOUNDS = PARTS.stream().reduce(AABB::m_82367_).orElseThrow();

    public static AABB bounds() {
        return BOUNDS;
    }

    public static List<AABB> parts() {
        return PARTS;
    }

    private MoyuanDescentGeometry() { }

    private static List<AABB> bake() {
        MoyuanPose.Rig rig = MoyuanPose.sword();
        var pose = MoyuanPose.sample(rig, "idle", 0.0F);
        ArrayList<AABB> boxes = new ArrayList<>();
        for (MoyuanPose.Mesh mesh : rig.meshes()) {
            // Extremes start at ±1e9 so the first vertex sets both bounds; a mesh with no vertices
            // would leave an inverted box.
            double x0 = 1.0E9, y0 = 1.0E9, z0 = 1.0E9;
            double x1 = -1.0E9, y1 = -1.0E9, z1 = -1.0E9;
            for (MoyuanPose.Vertex vertex : mesh.vertices()) {
                Vector3f p = pose[mesh.bone()].transformPosition(
                        new Vector3f(vertex.x(), vertex.y(), vertex.z()));
                double scale = MoyuanDescent.SCALE;
                double x = p.x * scale, y = (2.0315625 - p.y) * scale, z = -p.z * scale;
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
                z0 = Math.min(z0, z);
                z1 = Math.max(z1, z);
            }
            boxes.add(new AABB(x0, y0, z0, x1, y1, z1));
        }
        // An unmodifiable copy, so callers of parts() cannot change the shared collision data.
        return List.copyOf(boxes);
    }

    public static boolean touches(AABB relative) {
        for (AABB part : PARTS) {
            if (part.m_82381_(relative)) {
                return true;
            }
        }
        return false;
    }
}
