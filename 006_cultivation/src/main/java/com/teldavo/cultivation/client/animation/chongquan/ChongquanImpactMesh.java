/*
 * Draws the punch impact effect from a JSON file that is read on first use and kept in a static
 * field, with positions and sizes given in model pixels and divided by 16. For an age in seconds,
 * emit writes optional debris cubes that follow their own delays and fall, camera-facing dust
 * quads that grow and fade, and a star-shaped flash in the first 0.075 seconds. Each vertex goes
 * through one helper that fixes the colour to white and varies only alpha. Calling clear drops the
 * cached data, so the next use reads the file again.
 */
package com.teldavo.cultivation.client.animation.chongquan;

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

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Cubical matter fragments, dust planes and the one-frame flash. Data coordinates are model pixels. */
public final class ChongquanImpactMesh {

    /**
     * Null until the first data() call and again after clear().
     */
    private static JsonObject data;
    private static final ResourceLocation ATLAS = new ResourceLocation(
            "teldavo_cultivation", "textures/particle/chongquan/impact_atlas.png");

    public static RenderType renderType() {
        return RenderType.m_110473_(ATLAS);
    }

    /**
     * A missing resource throws inside the try, so it is wrapped by the catch just like a parse
     * error. In both cases the field stays null, so a later call tries the read again.
     */
    public static JsonObject data() {
        if (data == null) {
            try (InputStream in = ChongquanImpactMesh.class.getResourceAsStream(
                    "/assets/teldavo_cultivation/player_animations/chongquan_impact.json")) {
                if (in == null) throw new IllegalStateException("Missing impact data");
                data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("Invalid punch impact", e);
            }
        }
        return data;
    }

    public static void clear() { data = null; }

    /**
     * Takes the first three elements of the named array, so a shorter array throws.
     */
    private static Vector3f vec(JsonObject d, String key) {
        JsonArray a = d.getAsJsonArray(key);
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    public static int debrisCount() { return data().getAsJsonArray("debris").size(); }

    /**
     * Bits 0, 1 and 2 of a corner index pick +x, +y and +z (see the vertex call below). The faces
     * run +x, -x, +y, -y, +z, -z in the same order as NORMALS; for example, face 0 uses corners 1,
     * 3, 7 and 5, which all have bit 0 set.
     */
    private static final int[][] FACES = {{1,3,7,5},{4,6,2,0},{2,6,7,3},{4,0,1,5},{5,7,6,4},{0,2,3,1}};
    private static final float[][] NORMALS = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    /** Emits all particle geometry for one frame. */
    public static void emit(PoseStack pose, VertexConsumer out, float age, int light,
                            Vector3f cameraRight, Vector3f cameraUp) {
        emit(pose, out, age, light, cameraRight, cameraUp, true);
    }

    /** {@code previewDebris=false} skips the debris cubes. */
    public static void emit(PoseStack pose, VertexConsumer out, float age, int light,
                            Vector3f cameraRight, Vector3f cameraUp, boolean previewDebris) {
        // NaN, negative ages and ages of 1.18 or more draw nothing.
        if (!Float.isFinite(age) || age < 0f || age >= 1.18f) return;
        // Used as the floor: a fragment's y never drops below -originY plus 0.55 of its size.
        float originY = data().getAsJsonArray("origin_demo_pixels").get(1).getAsFloat();
        if (previewDebris) for (JsonElement element : data().getAsJsonArray("debris")) {
            JsonObject d = element.getAsJsonObject();
            float t = age - d.get("delay").getAsFloat();
            if (t < 0f) continue;
            float size = d.get("size").getAsFloat();
            // Shrinking depends on the global age, not on the fragment's own time: at age 1.07 the
            // factor is 0.11 / 0.22 = 0.5, and it never goes below 0.01.
            float fade = age > 0.96f ? Math.max(0.01f, (1.18f - age) / 0.22f) : 1f;
            Vector3f p = vec(d, "position").fma(t, vec(d, "velocity"));
            // Falls by 50·t² pixels, so at t = 0.4 the drop is 8 pixels, and it stops at the
            // floor.
            p.y = Math.max(-originY + size * 0.55f, p.y - 50f * t * t);
            // Rotation grows with t until 0.85 seconds, then stays at that angle.
            Vector3f spin = vec(d, "spin").mul(Math.min(t, 0.85f));
            pose.m_85836_();
            pose.m_252880_(p.x / 16f, p.y / 16f, p.z / 16f);
            pose.m_252781_(new Quaternionf().rotationXYZ(spin.x, spin.y, spin.z));
            // Half the edge in blocks: a 4-pixel fragment at full size gives 4 / 32 = 0.125.
            float half = size * fade / 32f;
            boolean ground = d.get("material").getAsString().equals("ground");
            for (int face = 0; face < 6; face++) for (int corner = 0; corner < 4; corner++) {
                int index = FACES[face][corner];
                // Ground fragments use tile 2 on the top face, tile 1 on the bottom and tile 3 on
                // the sides; every other material uses tile 0.
                int tile = ground ? (face == 2 ? 2 : face == 3 ? 1 : 3) : 0;
                // Each tile spans 16 of 128 pixels across, inset by 0.2 pixels at each edge.
                float u = (tile * 16 + (corner == 1 || corner == 2 ? 15.8f : 0.2f)) / 128f;
                float v = 1f - (corner >= 2 ? 15.8f : 0.2f) / 64f;
                vertex(pose, out, new Vector3f((index & 1) == 0 ? -half : half,
                        (index & 2) == 0 ? -half : half, (index & 4) == 0 ? -half : half),
                        u, v, 255, light, new Vector3f(NORMALS[face][0], NORMALS[face][1], NORMALS[face][2]));
            }
            pose.m_85849_();
        }
        for (JsonElement element : data().getAsJsonArray("dust")) {
            JsonObject d = element.getAsJsonObject();
            float t = age - d.get("delay").getAsFloat();
            if (t < 0f) continue;
            Vector3f p = vec(d, "position").fma(t, vec(d, "velocity")).div(16f);
            // The quad grows by 1.8 times its size per second, so at t = 0.5 it is 1.9 times as
            // large.
            float half = d.get("size").getAsFloat() * (1f + t * 1.8f) / 32f;
            // Alpha starts at 102 and reaches 0 at t = 1.05; at t = 0.525 it is 51.
            int alpha = Math.round(102f * Math.max(0f, 1f - t / 1.05f));
            for (int i = 0; i < 4; i++) {
                // Corners run top-left, top-right, bottom-right, bottom-left. They are built from
                // the camera axes, so the quad always faces the viewer.
                float x = i == 0 || i == 3 ? -half : half;
                float y = i < 2 ? half : -half;
                Vector3f point = new Vector3f(p).fma(x, cameraRight).fma(y, cameraUp);
                vertex(pose, out, point, i == 0 || i == 3 ? 0f : 0.25f,
                        i < 2 ? 0.5f : 0f, alpha, light, new Vector3f(0, 0, 1));
            }
        }
        if (age < 0.075f) {
            // p goes from 0 to 1 over the flash while alpha falls from 1 to 0.
            float p = age / 0.075f, alpha = 1f - p;
            // Sixteen fan triangles, each sent as a quad by repeating b.
            for (int i = 0; i < 16; i++) {
                Vector3f a = star(i, p), b = star(i + 1, p);
                Vector3f center = new Vector3f(0, 0, (0.1f + 4f * p) / 16f);
                // Flash is drawn at full brightness.
                for (Vector3f v : new Vector3f[]{center, a, b, b})
                    vertex(pose, out, v, 9f / 16f, 14f / 16f, (int) (242f * alpha),
                            15728880, new Vector3f(0, 0, 1));
            }
        }
    }

    /**
     * Star points lie at 22.5° steps and alternate between radius 7.5 and radius 2 pixels. Width
     * grows by 1 + 1.5p and height by 1 + p, and i = 16 lands on the angle of i = 0, which closes
     * the fan.
     */
    private static Vector3f star(int i, float p) {
        double a = i * Math.PI / 8.0;
        float r = i % 2 == 0 ? 7.5f : 2.0f;
        return new Vector3f((float) Math.cos(a) * r * (1f + 1.5f * p) / 16f,
                (float) Math.sin(a) * r * (1f + p) / 16f,
                (0.1f + 4f * p) / 16f);
    }

    private static void vertex(PoseStack p, VertexConsumer out, Vector3f v, float u, float w,
                               int alpha, int light, Vector3f n) {
        out.m_252986_(p.m_85850_().m_252922_(), v.x, v.y, v.z).m_6122_(255, 255, 255, alpha)
                .m_7421_(u, w).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(p.m_85850_().m_252943_(), n.x, n.y, n.z).m_5752_();
    }
}
