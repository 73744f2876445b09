/*
 * Caches siege machine rigs by name and, per rig, a bounded set of sampled poses, then draws a
 * blend of two poses into a vertex consumer. model loads a rig once and classifies its meshes and
 * clips. pose samples a clip at a tick, with overrides for the yaw and pitch bones, and stores the
 * bone matrices together with vertices and normals already moved into rig space. draw interpolates
 * two such poses vertex by vertex and applies the pose stack's matrix itself. Each model keeps at
 * most 64 poses and evicts the least recently used.
 */
package com.teldavo.cultivation.client.siege;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.siege.SiegeAnimation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SiegeRenderCache {
    public static final int ANIMATION_DISTANCE = 48, EMISSIVE_DISTANCE = 96;
    private static final int POSES_PER_MODEL = 64;
    private static final Map<String, Model> MODELS = new HashMap<>();

    private SiegeRenderCache() {}

    public static Model model(String name) { return MODELS.computeIfAbsent(name, Model::new); }
    /**
     * Linear interpolation; mix(2, 6, 0.25) gives 3.
     */
    public static float mix(float a, float b, float alpha) { return a + (b - a) * alpha; }

    public static final class Model {
        public final MoyuanPose.Rig rig;
        /**
         * Index of the last bone named projectile, or -1 when the rig has none.
         */
        public final int payloadBone;
        private final boolean[] payload;
        private final Set<String> stationary = new HashSet<>();
        /**
         * Access order plus this override makes the map evict the least recently used pose once a
         * 65th entry is added.
         */
        private final Map<Key, Pose> poses = new LinkedHashMap<>(16, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Key, Pose> eldest) {
                return size() > POSES_PER_MODEL;
            }
        };

        private Model(String id) {
            rig = SiegeAnimation.rig(id); int found = -1;
            for (int bone = 0; bone < rig.bones().size(); bone++) if (rig.bones().get(bone).name().equals("projectile")) found = bone;
            payloadBone = found; payload = new boolean[rig.meshes().size()];
            for (int mesh = 0; mesh < payload.length; mesh++) {
                String name = rig.bones().get(rig.meshes().get(mesh).bone()).name();
                // Meshes on projectile or arrow bones are the payload that draw leaves out when
                // hidePayload is set.
                payload[mesh] = name.equals("projectile") || name.equals("arrow");
            }
            // A clip counts as stationary when every track's position, rotation and scale curves
            // each hold a single value, so all its ticks share one cached pose.
            rig.clips().forEach((name, clip) -> {
                if (clip.tracks().stream().allMatch(track ->
                    constant(track.position()) && constant(track.rotation()) && constant(track.scale()))) stationary.add(name);
            });
        }

        private static boolean constant(MoyuanPose.Curve curve) {
            Vector3f[] values = curve.values();
            // A curve with zero or one value counts as constant.
            for (int i = 1; i < values.length; i++) if (!values[0].equals(values[i])) return false;
            return true;
        }

        public boolean stationary(String clip) { return stationary.contains(clip); }

        public Pose pose(String clip, float tick, float yaw, float pitch) {
            // An unknown clip name samples idle, but the stationary test and the cache key still
            // use the requested name.
            MoyuanPose.Clip source = rig.clips().getOrDefault(clip, rig.clips().get("idle"));
            if (stationary(clip)) tick = 0;
            else {
                // A looping 2-second clip lasts 40 ticks, so tick 95 wraps to 15; a clip that does
                // not loop holds at 40. Partial ticks make distinct keys, and eviction is what
                // bounds them.
                float duration = source.seconds() * 20; tick = source.loop() ? tick % duration : Math.min(tick, duration);
            }
            // Zero checks fold -0.0 into 0.0 so both hit the same cache entry.
            Key key = new Key(clip, tick, yaw == 0 ? 0 : yaw, pitch == 0 ? 0 : pitch);
            // The override reads yaw and pitch from the key rather than from the arguments, so a
            // cached pose always matches its key; both angles are negated and converted from
            // degrees.
            return poses.computeIfAbsent(key, value -> new Pose(rig, MoyuanPose.sample(rig, value.clip, value.tick, (name, translation, radians) -> {
                if (name.equals("yaw")) radians.y = (float)Math.toRadians(-value.yaw);
                if (name.equals("pitch")) radians.x = (float)Math.toRadians(-value.pitch);
            })));
        }

        public void draw(Pose previous, Pose current, float alpha, boolean hidePayload, PoseStack poseStack, VertexConsumer buffer, int light, int overlay) {
            // The inverse transpose keeps normals perpendicular to surfaces even when the view
            // matrix scales axes unevenly.
            Matrix4f view = poseStack.m_85850_().m_252922_(); Matrix3f viewNormal = new Matrix3f(view).invert().transpose();
            for (int mesh = 0; mesh < payload.length; mesh++) {
                // A mesh is skipped only when it is hidden in both poses; if it is visible in one,
                // it is drawn interpolating toward the collapsed vertices of the other.
                if (hidePayload && payload[mesh] || !previous.visible[mesh] && !current.visible[mesh]) continue;
                float[] a = previous.vertices[mesh], b = current.vertices[mesh];
                for (int vertex = 0; vertex < a.length; vertex += 8) {
                    float x = mix(a[vertex], b[vertex], alpha), y = mix(a[vertex + 1], b[vertex + 1], alpha), z = mix(a[vertex + 2], b[vertex + 2], alpha);
                    float nx = mix(a[vertex + 5], b[vertex + 5], alpha), ny = mix(a[vertex + 6], b[vertex + 6], alpha), nz = mix(a[vertex + 7], b[vertex + 7], alpha);
                    // Position and normal are multiplied by the column-major view and normal
                    // matrices here, the color components are all 1, and UV comes from the
                    // previous pose.
                    buffer.m_5954_(view.m00() * x + view.m10() * y + view.m20() * z + view.m30(),
                        view.m01() * x + view.m11() * y + view.m21() * z + view.m31(), view.m02() * x + view.m12() * y + view.m22() * z + view.m32(),
                        1, 1, 1, 1, a[vertex + 3], a[vertex + 4], overlay, light, viewNormal.m00() * nx + viewNormal.m10() * ny + viewNormal.m20() * nz,
                        viewNormal.m01() * nx + viewNormal.m11() * ny + viewNormal.m21() * nz, viewNormal.m02() * nx + viewNormal.m12() * ny + viewNormal.m22() * nz);
                }
            }
        }
    }

    public static final class Pose {
        /**
         * Vertices and visibility are indexed by mesh, in the same order as the rig's mesh list.
         */
        public final Matrix4f[] bones; private final float[][] vertices; private final boolean[] visible;

        private Pose(MoyuanPose.Rig rig, Matrix4f[] bones) {
            this.bones = bones; vertices = new float[rig.meshes().size()][]; visible = new boolean[vertices.length];
            Matrix3f[] normalMatrices = new Matrix3f[bones.length];
            for (int mesh = 0; mesh < vertices.length; mesh++) {
                var source = rig.meshes().get(mesh); Matrix4f matrix = bones[source.bone()];
                // A bone scaled nearly to zero hides its meshes; uniform scale 0.001 gives a
                // determinant of 1e-9, below the 1e-8 threshold.
                visible[mesh] = Math.abs(matrix.determinant()) > 1.0E-8F;
                Matrix3f normal = normalMatrices[source.bone()];
                // The normal matrix is built once per bone for this pose; a degenerate bone gets a
                // zero matrix instead of an inversion of a singular matrix, which leaves its
                // normals at zero.
                if (normal == null) normalMatrices[source.bone()] = normal = visible[mesh] ? new Matrix3f(matrix).invert().transpose() : new Matrix3f().zero();
                // Each vertex packs x, y, z, u, v, nx, ny, nz.
                float[] packed = vertices[mesh] = new float[source.vertices().size() * 8]; int out = 0;
                for (var vertex : source.vertices()) {
                    Vector3f position = matrix.transformPosition(new Vector3f(vertex.x(), vertex.y(), vertex.z()));
                    Vector3f direction = normal.transform(new Vector3f(vertex.nx(), vertex.ny(), vertex.nz()));
                    packed[out++] = position.x; packed[out++] = position.y; packed[out++] = position.z;
                    packed[out++] = vertex.u(); packed[out++] = vertex.v(); packed[out++] = direction.x;
                    packed[out++] = direction.y; packed[out++] = direction.z;
                }
            }
        }
    }

    /**
     * Record equality compares float components with Float.compare, which tells -0.0 from 0.0;
     * this is why pose folds zero angles before building a key.
     */
    private record Key(String clip, float tick, float yaw, float pitch) {}
}
