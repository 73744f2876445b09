/*
 * Draws a ground-slam impact effect from a JSON asset that is parsed once and cached in a static
 * field until clear() drops it. emit takes an effect age and, while it lies within the asset's
 * duration, draws textured debris cubes that follow sampled trajectories and camera-facing dust
 * quads whose drift is computed in closed form from the age. emitRing separately draws a flat
 * shockwave from rectangles stored per frame. emit writes full textured, lit vertices through
 * vertex, while emitRing writes only position and color.
 */
package com.teldavo.cultivation.client.hantian;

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

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HantianGrabImpactMesh
{
    /**
     * Parsed asset, filled on demand by data(); null means it has not been loaded yet or was
     * cleared.
     */
    private static JsonObject data;
    private static final ResourceLocation ATLAS = new ResourceLocation("teldavo_cultivation", "textures/particle/groundslam/impact_atlas.png");

    public static RenderType renderType() { return RenderType.m_110473_(ATLAS); }
    public static JsonObject data()
    {
        // A missing resource throws inside the try, so the catch wraps it like a parse failure; in
        // both cases data stays null and the next call tries again.
        if (data == null)
        {
            try (InputStream in = HantianGrabImpactMesh.class.getResourceAsStream("/assets/teldavo_cultivation/effects/grabcombo_groundslam_particles.json"))
            {
                if (in == null) throw new IllegalStateException("Missing groundslam data");
                data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            catch (Exception e) { throw new IllegalStateException("Invalid groundslam data", e); }
        }
        return data;
    }

    /** Clears cached asset data. */
    public static void clear() { data = null; }

    /**
     * Reads the first three entries of a numeric array as x, y and z; a shorter array makes the
     * get calls fail.
     */
    private static Vector3f getVector(JsonObject object, String key)
    {
        JsonArray values = object.getAsJsonArray(key);
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }
    private static float getFloat(JsonObject object, String key) { return object.get(key).getAsFloat(); }
    /**
     * Limits a value to the range 0 to 1, used here for fade factors.
     */
    private static float clamp(float value) { return Math.max(0.0F, Math.min(1.0F, value)); }
    /** Returns the number of rigid debris cubes. */
    public static int debrisCount() { return data().getAsJsonArray("debris").size(); }

    /**
     * Each face lists four corner indices whose bits 0, 1 and 2 select +x, +y and +z; face 0 uses
     * 1, 3, 7 and 5, which all have bit 0 set, so it is the +x face, matching NORMALS[0].
     */
    private static final int[][] FACES = {{1, 3, 7, 5}, {4, 6, 2, 0}, {2, 6, 7, 3}, {4, 0, 1, 5}, {5, 7, 6, 4}, {0, 2, 3, 1}};
    private static final float[][] NORMALS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /**
     * Same as the full overload with the debris cubes drawn.
     */
    public static void emit(PoseStack pose, VertexConsumer out, float age, int light, Vector3f cameraRight, Vector3f cameraUp, boolean sand)
    {
        emit(pose, out, age, light, cameraRight, cameraUp, sand, true);
    }
    public static void emit(PoseStack pose, VertexConsumer out, float age, int light, Vector3f cameraRight, Vector3f cameraUp, boolean sand, boolean previewDebris)
    {
        // A NaN, infinite or negative age, or one at or past the asset duration, draws nothing.
        if (!Float.isFinite(age) || age < 0.0F || age >= getFloat(data(), "duration")) return;
        if (previewDebris) for (JsonElement element : data().getAsJsonArray("debris"))
        {
            JsonObject object = element.getAsJsonObject();
            float birth = getFloat(object, "delay");
            float life = getFloat(object, "life");
            // Each debris or dust element is active only from its delay up to delay plus life.
            float localAge = age - birth;
            if (localAge < 0.0F || localAge >= life) continue;
            float size = getFloat(object, "size");
            // Over the last 0.2 of its life the cube shrinks to nothing through h rather than
            // fading, since its vertex alpha stays 255.
            float alpha = clamp((life - localAge) / 0.2F);
            JsonArray trajectory = object.getAsJsonArray("trajectory");
            // The trajectory holds 20 samples per unit of age; frame is capped at size minus 2 so
            // frame plus 1 exists. For example, localAge 0.33 gives 6.6, so frame 6 and step 0.6;
            // with 5 samples and localAge 0.5, frame is capped at 3 and step at 1, holding the
            // last point. At least two samples are needed.
            int frame = Math.min(trajectory.size() - 2, (int)(localAge * 20.0F));
            float step = Math.min(1.0F, localAge * 20.0F - frame);
            Vector3f center = arrayToVector(trajectory.get(frame).getAsJsonArray()).lerp(arrayToVector(trajectory.get(frame + 1).getAsJsonArray()), step);
            // Saves the pose so the translation to this cube's center is undone after its faces
            // are written.
            pose.m_85836_();
            // Trajectory points are in pixels; dividing by 16 gives blocks.
            pose.m_252880_(center.x / 16.0F, center.y / 16.0F, center.z / 16.0F);
            // Half the edge length in blocks: size pixels halved and divided by 16.
            float h = size * alpha / 32.0F;
            for (int face = 0; face < 6; face++) for (int corner = 0; corner < 4; corner++)
            {
                int index = FACES[face][corner];
                Vector3f corner3 = new Vector3f((index & 1) == 0 ? -h : h, (index & 2) == 0 ? -h : h, (index & 4) == 0 ? -h : h);
                int column = sand ? 4 : face == 2 ? 2 : face == 3 ? 1 : 3; // sand, or top, bottom, sides
                // The atlas is addressed as 128 by 64 pixels. u spans the chosen 16-pixel column
                // inset by half a pixel, for example 32.5/128 to 47.5/128 for column 2, and v runs
                // from 63.5/64 to 48.5/64, the bottom 16-pixel row.
                float u = (column * 16 + (corner == 1 || corner == 2 ? 15.5F : 0.5F)) / 128.0F;
                float v = 1.0F - (corner < 2 ? 0.5F : 15.5F) / 64.0F;
                Vector3f normal = new Vector3f(NORMALS[face]);
                vertex(pose, out, corner3, u, v, 255, light, normal);
            }
            pose.m_85849_();
        }
        for (JsonElement element : data().getAsJsonArray("dust"))
        {
            JsonObject object = element.getAsJsonObject();
            float birth = getFloat(object, "delay");
            float life = getFloat(object, "life");
            float localAge = age - birth;
            if (localAge < 0.0F || localAge >= life) continue;
            Vector3f center = getVector(object, "position");
            Vector3f velocity = getVector(object, "velocity");
            // Drift saturates: (1 - e^(-kt))/k climbs toward 1/k, so at localAge 1 lateral is
            // about 0.464 times the velocity and it never passes about 0.556; vertical uses a
            // slower rate and keeps rising longer.
            float lateral = (float)(1.0 - Math.exp(-localAge * 1.8)) / 1.8F;
            float vertical = (float)(1.0 - Math.exp(-localAge * 1.1)) / 1.1F;
            // The curl wobble ramps in linearly over the first 0.5 of local age.
            float wander = getFloat(object, "curl") * Math.min(1.0F, localAge * 2.0F);
            float phase = getFloat(object, "phase");
            // Position, drift and wobble are all in pixels, so the whole center is divided by 16
            // after the offsets are added.
            center.add(velocity.x * lateral + (float)Math.sin(localAge * 2.3 + phase) * wander,
                velocity.y * vertical + (float)Math.sin(localAge * 3.0F + phase) * wander * 0.35F,
                velocity.z * lateral + (float)Math.cos(localAge * 1.9 + phase) * wander).div(16.0F);
            JsonArray scale = object.getAsJsonArray("stretch");
            // The quad grows from 0.5 times its size to 1.8 times, reached at a local age of about
            // 1.73.
            float h = getFloat(object, "size") * (0.5F + Math.min(1.3F, localAge * 0.75F)) / 32.0F;
            float right = h * scale.get(0).getAsFloat(), up = h * scale.get(1).getAsFloat();
            // Opacity is scaled by a fade-in over the first 0.07 and a fade-out over the last 0.8
            // of life.
            int alpha = Math.round(255.0F * getFloat(object, "opacity") * clamp(localAge / 0.07F) * clamp((life - localAge) / 0.8F));
            for (int corner = 0; corner < 4; corner++)
            {
                float x = (corner == 0 || corner == 3) ? -right : right;
                float y = corner < 2 ? up : -up;
                // Offsets along the camera's right and up vectors keep the quad facing the camera;
                // corners run top-left, top-right, bottom-right, bottom-left.
                Vector3f point = new Vector3f(center).fma(x, cameraRight).fma(y, cameraUp);
                Vector3f normal = new Vector3f(0, 0, 1);
                // Dust samples the atlas from u 0 to 0.25, with v 0.5 on the top edge and 0 on the
                // bottom.
                vertex(pose, out, point, (corner == 0 || corner == 3) ? 0.0F : 1.0F / 4.0F, corner < 2 ? 0.5F : 0.0F, alpha, light, normal);
            }
        }
    }
    public static RenderType ringRenderType() { return RenderType.m_110502_(); }

    private static Vector3f arrayToVector(JsonArray array)
    {
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    /** Emits the flat rect-list shockwave ring. */
    public static void emitRing(PoseStack pose, VertexConsumer out, float age)
    {
        JsonObject ring = data().getAsJsonObject("ring");
        // The ring has its own life, separate from the effect duration checked in emit.
        if (!Float.isFinite(age) || age < 0.0F || age >= getFloat(ring, "life")) return;
        JsonArray frames = ring.getAsJsonArray("frames");
        // Ring frames are stored at 120 per unit of age and the index is clamped to the last
        // frame; age 0.05 picks frame 6.
        JsonObject frame = frames.get(Math.min(frames.size() - 1, (int)(age * 120.0F))).getAsJsonObject();
        // Every rectangle lies in one horizontal plane at height_pixels divided by 16.
        float y = ring.get("height_pixels").getAsFloat() / 16.0F;
        int alpha = Math.round(getFloat(frame, "alpha") * 255.0F);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (JsonElement element : frame.getAsJsonArray("rects"))
        {
            JsonArray rectangle = element.getAsJsonArray();
            // Each rectangle is stored as minX, minZ, maxX, maxZ in pixels.
            float minX = rectangle.get(0).getAsFloat() / 16.0F,
                  minZ = rectangle.get(1).getAsFloat() / 16.0F,
                  maxX = rectangle.get(2).getAsFloat() / 16.0F,
                  maxZ = rectangle.get(3).getAsFloat() / 16.0F;
            Vector3f[] corners = {new Vector3f(minX, y, minZ), new Vector3f(maxX, y, minZ), new Vector3f(maxX, y, maxZ), new Vector3f(minX, y, maxZ)};
            // Emit each quad twice with opposite winding so it shows from both sides.
            for (int pass = 0; pass < 2; pass++) for (int i = 0; i < 4; i++)
            {
                Vector3f corner = corners[pass == 0 ? i : 3 - i];
                // A fixed pale color with the frame's alpha; no texture, light or normal is
                // written.
                out.m_252986_(matrix, corner.x, corner.y, corner.z).m_6122_(240, 250, 255, alpha).m_5752_();
            }
        }
    }

    /**
     * Writes one vertex in white with the given alpha, using the pose matrix for position and the
     * pose's normal matrix for the normal.
     */
    private static void vertex(PoseStack pose, VertexConsumer out, Vector3f position, float u, float v, int alpha, int light, Vector3f normal)
    {
        out.m_252986_(pose.m_85850_().m_252922_(), position.x, position.y, position.z)
            .m_6122_(255, 255, 255, alpha)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(pose.m_85850_().m_252943_(), normal.x, normal.y, normal.z)
            .m_5752_();
    }
}
