/*
 * Parses the groundslam impact JSON once and caches it in a static field that the camera impulse
 * also reads; clear drops the cache so the next data() call parses it again. emit writes debris
 * cubes and camera-facing dust quads for one age into a vertex consumer, and emitRing writes the
 * flat ring for the same effect. The debris paths and the dust positions, velocities and sizes are
 * in pixels and are divided by 16 to get blocks. Each debris block and dust mote has its own delay
 * and life window inside the effect's overall duration.
 */
package com.teldavo.cultivation.client.animation.groundslam;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public final class GroundslamImpactMesh {
    private static final ResourceLocation ATLAS = new ResourceLocation(
        "teldavo_cultivation",
        "textures/particle/groundslam/impact_atlas.png");
    /**
     * Null until the first successful load and again after clear.
     */
    private static JsonObject data;

    public static RenderType renderType() {
        return RenderType.m_110473_(ATLAS);
    }

    /**
     * A failed load throws IllegalStateException and leaves the cache null, so a later call tries
     * again.
     */
    public static JsonObject data() {
        if (data != null) return data;
        try (InputStream input = GroundslamImpactMesh.class.getResourceAsStream(
            "/assets/teldavo_cultivation/player_animations/groundslam_impact.json")) {
            // This exception is caught below and wrapped, so callers see "Invalid groundslam data"
            // with this one as the cause.
            if (input == null) throw new IllegalStateException("Missing groundslam data");
            data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                .getAsJsonObject();
            return data;
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid groundslam data", exception);
        }
    }

    public static void clear() {
        data = null;
    }

    /**
     * Reads only the first three array elements, and any further elements are ignored.
     */
    private static Vector3f vec(JsonObject object, String name) {
        JsonArray values = object.getAsJsonArray(name);
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(),
            values.get(2).getAsFloat());
    }

    private static float f(JsonObject object, String name) {
        return object.get(name).getAsFloat();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Bits 0, 1 and 2 of each corner index choose +half on x, y and z. Each row lines up with the
     * same row of NORMALS: row 0, {1,3,7,5}, has bit 0 set everywhere, which is the +x face.
     */
    private static final int[][] FACES = {
        {1, 3, 7, 5}, {4, 6, 2, 0}, {2, 6, 7, 3},
        {4, 0, 1, 5}, {5, 7, 6, 4}, {0, 2, 3, 1}
    };
    private static final float[][] NORMALS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0},
        {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Same as the full overload with debris drawn.
     */
    public static void emit(PoseStack pose, VertexConsumer out, float age, int light,
                            Vector3f cameraRight, Vector3f cameraUp, boolean sand) {
        emit(pose, out, age, light, cameraRight, cameraUp, sand, true);
    }

    public static void emit(PoseStack pose, VertexConsumer out, float age, int light,
                            Vector3f cameraRight, Vector3f cameraUp, boolean sand,
                            boolean previewDebris) {
        // Nothing is drawn outside [0, duration), and each element below is also skipped outside
        // its own delay-to-life window.
        if (!Float.isFinite(age) || age < 0f || age >= f(data(), "duration")) return;
        if (previewDebris) for (JsonElement element : data().getAsJsonArray("debris")) {
            JsonObject block = element.getAsJsonObject();
            float local = age - f(block, "delay");
            float life = f(block, "life");
            if (local < 0f || local >= life) continue;
            float size = f(block, "size");
            // Fades linearly over the last 0.2 s. The result scales the cube size, not the vertex
            // alpha, so with 0.1 s left a block is drawn at half size.
            float alpha = clamp((life - local) / 0.2f);
            JsonArray path = block.getAsJsonArray("trajectory");
            // The trajectory holds 20 samples per second. The index is capped at size-2 so index+1
            // stays valid, and blend is capped at 1, so late ages hold the last point. At local
            // 0.37, index is 7 and blend is 0.4.
            int index = Math.min(path.size() - 2, (int) (local * 20f));
            float blend = Math.min(1f, local * 20f - index);
            Vector3f center = arrayVec(path.get(index).getAsJsonArray())
                .lerp(arrayVec(path.get(index + 1).getAsJsonArray()), blend);
            pose.m_85836_();
            pose.m_252880_(center.x / 16f, center.y / 16f, center.z / 16f);
            // Size is in pixels, so size/32 is half the edge length in blocks.
            float half = size * alpha / 32f;
            for (int face = 0; face < 6; face++) {
                for (int corner = 0; corner < 4; corner++) {
                    int cube = FACES[face][corner];
                    // Atlas column: sand uses column 4 on every face; otherwise the +y face uses
                    // 2, the -y face uses 1 and the sides use 3.
                    int source = sand ? 4 : face == 2 ? 2 : face == 3 ? 1 : 3;
                    // Columns are 16 px wide in a 128 px atlas, with u inset by half a pixel. For
                    // column 3, corner 1 gives (48 + 15.5) / 128 ≈ 0.496.
                    float u = (source * 16 + (corner == 1 || corner == 2 ? 15.5f : 0.5f)) / 128f;
                    float v = 1f - (corner < 2 ? 0.5f : 15.5f) / 64f;
                    vertex(pose, out, new Vector3f(
                            (cube & 1) == 0 ? -half : half,
                            (cube & 2) == 0 ? -half : half,
                            (cube & 4) == 0 ? -half : half),
                        u, v, 255, light, new Vector3f(NORMALS[face]));
                }
            }
            pose.m_85849_();
        }
        // Dust is drawn whether or not previewDebris is set.
        for (JsonElement element : data().getAsJsonArray("dust")) {
            JsonObject mote = element.getAsJsonObject();
            float local = age - f(mote, "delay");
            float life = f(mote, "life");
            if (local < 0f || local >= life) continue;
            Vector3f position = vec(mote, "position");
            Vector3f velocity = vec(mote, "velocity");
            // This is the integral of a velocity that decays at rate 1.8, so motion slows and
            // tends toward velocity/1.8; at t = 1 it is about 0.464. Lift decays at the slower
            // rate of 1.1.
            float outward = (float) (1.0 - Math.exp(-local * 1.8)) / 1.8f;
            float lift = (float) (1.0 - Math.exp(-local * 1.1)) / 1.1f;
            // The curl sway ramps in over the first 0.5 s.
            float drift = f(mote, "curl") * Math.min(1f, local * 2f);
            float phase = f(mote, "phase");
            // The start position and all offsets are summed in pixels, then the whole result is
            // divided by 16.
            position.add(velocity.x * outward + (float) Math.sin(local * 2.3 + phase) * drift,
                velocity.y * lift + (float) Math.sin(local * 3f + phase) * drift * 0.35f,
                velocity.z * outward + (float) Math.cos(local * 1.9 + phase) * drift)
                .div(16f);
            JsonArray scale = mote.getAsJsonArray("stretch");
            // The radius grows from 0.5 to 1.8 times size over about 1.73 s, and the division by
            // 32 gives a half-extent in blocks.
            float radius = f(mote, "size")
                * (0.5f + Math.min(1.3f, local * 0.75f)) / 32f;
            float width = radius * scale.get(0).getAsFloat();
            float height = radius * scale.get(1).getAsFloat();
            // Fades in over 0.07 s and out over the last 0.8 s, scaled by opacity. With opacity
            // 0.5 at local 0.035, alpha is 64.
            int alpha = Math.round(255f * f(mote, "opacity")
                * clamp(local / 0.07f) * clamp((life - local) / 0.8f));
            // The corners are offset along the camera's right and up vectors, so the quad faces
            // the camera. It uses the u 0–0.25 and v 0–0.5 region of the texture.
            for (int corner = 0; corner < 4; corner++) {
                float u = corner == 0 || corner == 3 ? 0f : 0.25f;
                float v = corner < 2 ? 0.5f : 0f;
                float x = corner == 0 || corner == 3 ? -width : width;
                float y = corner < 2 ? height : -height;
                vertex(pose, out, new Vector3f(position).fma(x, cameraRight).fma(y, cameraUp),
                    u, v, alpha, light, new Vector3f(0, 0, 1));
            }
        }
    }

    public static RenderType ringRenderType() {
        return RenderType.m_110502_();
    }

    private static Vector3f arrayVec(JsonArray values) {
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(),
            values.get(2).getAsFloat());
    }

    public static void emitRing(PoseStack pose, VertexConsumer out, float age) {
        JsonObject ring = data().getAsJsonObject("ring");
        if (!Float.isFinite(age) || age < 0f || age >= f(ring, "life")) return;
        JsonArray frames = ring.getAsJsonArray("frames");
        // Frames are stepped at 120 per second, and later ages hold the last frame. Age 0.1 picks
        // frame 12.
        JsonObject frame = frames.get(Math.min(frames.size() - 1,
            (int) (age * 120f))).getAsJsonObject();
        float y = ring.get("height_pixels").getAsFloat() / 16f;
        int alpha = Math.round(f(frame, "alpha") * 255f);
        // Each rect is [x0, z0, x1, z1] in pixels and becomes a horizontal quad at height_pixels.
        for (JsonElement element : frame.getAsJsonArray("rects")) {
            JsonArray values = element.getAsJsonArray();
            float x0 = values.get(0).getAsFloat() / 16f;
            float z0 = values.get(1).getAsFloat() / 16f;
            float x1 = values.get(2).getAsFloat() / 16f;
            float z1 = values.get(3).getAsFloat() / 16f;
            Vector3f[] corners = {
                new Vector3f(x0, y, z0), new Vector3f(x1, y, z0),
                new Vector3f(x1, y, z1), new Vector3f(x0, y, z1)
            };
            // The second pass writes the corners in reverse order, which gives the opposite
            // winding for the same quad.
            for (int side = 0; side < 2; side++) for (int corner = 0; corner < 4; corner++) {
                Vector3f point = corners[side == 0 ? corner : 3 - corner];
                // Writes only position and a fixed colour per vertex, with no texture, light or
                // normal.
                out.m_252986_(pose.m_85850_().m_252922_(), point.x, point.y, point.z)
                    .m_6122_(240, 250, 255, alpha).m_5752_();
            }
        }
    }

    /**
     * Position and normal both go through the current pose entry, and the colour is white with the
     * given alpha.
     */
    private static void vertex(PoseStack pose, VertexConsumer out, Vector3f position,
                               float textureU, float textureV, int alpha, int light,
                               Vector3f normal) {
        out.m_252986_(pose.m_85850_().m_252922_(), position.x, position.y, position.z)
            .m_6122_(255, 255, 255, alpha).m_7421_(textureU, textureV)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
            .m_252939_(pose.m_85850_().m_252943_(), normal.x, normal.y, normal.z).m_5752_();
    }

    /**
     * Loads the data first if it is not yet cached.
     */
    public static int debrisCount() {
        return data().getAsJsonArray("debris").size();
    }
}
