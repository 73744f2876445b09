/*
 * Loads skeletal rigs from JSON on the classpath and samples bone matrices from their clips. The
 * body and sword rigs load lazily on first access; the outfit parts reuse the body's bones and
 * clips with filtered mesh lists, one rig per armor slot plus a weapon rig. sample turns a tick
 * count into clip time, reads each bone's curves, lets an optional Adjustment edit the values,
 * then chains each bone onto its parent's matrix. Loading enforces the invariants sampling depends
 * on: parents precede children and every clip has one track per bone.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Skeletal rigs, animation clips and pose sampling for Moyuan models. */
public final class MoyuanPose {
    public record Bone(String name, int parent, Vector3f position, Vector3f rotation) {}
    public record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {}
    public record Mesh(int bone, String name, List<Vertex> vertices) {}
    public record Curve(float[] time, Vector3f[] values) {
        /**
         * Piecewise-linear lookup on strictly increasing keys: an empty curve returns the
         * fallback, an exact key returns its value, and times before the first or after the last
         * key hold the end value. Example: keys 0 and 2 with values 0 and 4 at t = 0.5 give
         * insertion point 1 and 0 + 4 * 0.25 = 1. Results are always fresh vectors, so callers may
         * mutate them.
         */
        Vector3f at(float t, Vector3f fallback) {
            if (time.length == 0) return new Vector3f(fallback);
            int i = Arrays.binarySearch(time, t);
            if (i >= 0) return new Vector3f(values[i]);
            i = -i - 1;
            if (i == 0) return new Vector3f(values[0]);
            if (i == time.length) return new Vector3f(values[i - 1]);
            return new Vector3f(values[i - 1]).lerp(values[i], (t - time[i - 1]) / (time[i] - time[i - 1]));
        }
    }
    public record Track(Curve position, Curve rotation, Curve scale) {}
    public record Clip(float seconds, boolean loop, List<Track> tracks) {}
    public record Rig(List<Bone> bones, Map<String, Clip> clips, List<Mesh> meshes) {}
    /**
     * Holder classes defer loading until body() or sword() is first called; a load failure then
     * surfaces as an initialization error.
     */
    private static final class Body { static final Rig VALUE = MoyuanPose.load("body"); }
    private static final class Sword { static final Rig VALUE = MoyuanPose.load("sword"); }
    public static Rig body() { return Body.VALUE; }
    public static Rig sword() { return Sword.VALUE; }

    // Outfit parts split from the body rig, built once on first use.
    private static final class Outfit { static final Map<EquipmentSlot, Rig> PARTS = new EnumMap<>(EquipmentSlot.class);
        static final Rig WEAPON = subset(m -> m.name().startsWith("weapon_"));
        static { for (var slot : new EquipmentSlot[]{EquipmentSlot.HEAD,EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET}) PARTS.put(slot, subset(m -> outfitSlot(m) == slot)); }
        static Rig subset(Predicate<Mesh> filter) { Rig rig = body(); return new Rig(rig.bones(), rig.clips(), rig.meshes().stream().filter(filter).toList()); }
        /**
         * Checks run in order and the first match wins: a crown_ mesh is HEAD even if its bone is
         * hair. null means the mesh belongs to no armor part; weapon_ meshes land there but still
         * form WEAPON. Anything unmatched defaults to CHEST.
         */
        static EquipmentSlot outfitSlot(Mesh mesh) {
            String t = mesh.name(), b = body().bones().get(mesh.bone()).name();
            if (t.startsWith("crown_")) return EquipmentSlot.HEAD;
            if (t.startsWith("boot_")) return EquipmentSlot.FEET;
            if (t.contains("trouser") || t.contains("robe_panel") || t.contains("robe_fold")
                    || t.contains("front_fold") || t.equals("inner_lower_robe")
                    || t.equals("front_apron") || t.startsWith("hanging_sash") || t.startsWith("sash_silver"))
                return EquipmentSlot.LEGS;
            if (t.startsWith("weapon_") || t.startsWith("hair_") || t.startsWith("fringe_") || t.contains("skin") || t.equals("face")
                    || t.startsWith("ear_") || t.startsWith("visible_neck") || t.equals("hand_l") || t.equals("hand_r") || t.startsWith("thumb_")
                    || b.contains("hair") || b.equals("finger_seal")) return null;
            return EquipmentSlot.CHEST;
        }
    }

    /**
     * Called once per bone with position already divided by 16 and rotation already in radians;
     * edits to the vectors change that bone and, through the parent chain, its descendants.
     */
    public interface Adjustment { void apply(String bone, Vector3f position, Vector3f rotation); }

    public static Rig armor(EquipmentSlot slot) { return Outfit.PARTS.get(slot); }
    public static Rig heldSword() { return Outfit.WEAPON; }

    private MoyuanPose() {}

    public static Matrix4f[] sample(Rig rig, String name, float ticks) {
        return sample(rig, name, ticks, null);
    }

    public static Matrix4f[] sample(Rig rig, String name, float ticks, Adjustment adjustment) {
        // Unknown clip names fall back to the idle clip.
        Clip clip = rig.clips().getOrDefault(name, rig.clips().get("idle"));
        // Ticks convert at 20 per second; non-finite input becomes 0 and negatives clamp to 0.
        // Looping clips wrap and others stop at their end: 50 ticks in a looping 2 s clip samples
        // 0.5 s.
        float t = Float.isFinite(ticks) ? Math.max(0, ticks / 20f) : 0f;
        t = clip.loop() ? t % clip.seconds() : Math.min(t, clip.seconds());
        Matrix4f[] result = new Matrix4f[rig.bones().size()];
        Vector3f zero = new Vector3f(), one = new Vector3f(1);
        for (int i = 0; i < result.length; i++) {
            Bone b = rig.bones().get(i);
            Track tr = clip.tracks().get(i);
            Vector3f p = tr.position().at(t, zero).add(b.position()).div(16f);
            Vector3f r = tr.rotation().at(t, zero).add(b.rotation()).mul((float) Math.PI / 180f);
            if (adjustment != null) adjustment.apply(b.name(), p, r);
            Vector3f s = tr.scale().at(t, one);
            // The parent's matrix is already filled because load only accepts parents with smaller
            // indices; the local transform is translate, then rotateZYX with the z, y, x angles,
            // then scale.
            result[i] = (b.parent() < 0 ? new Matrix4f() : new Matrix4f(result[b.parent()]))
                    .translate(p).rotateZYX(r.z, r.y, r.x).scale(s);
        }
        return result;
    }

    private static Rig load(String name) {
        return loadResource("/assets/teldavo_cultivation/moyuan/" + name + ".json");
    }

    /** Loads and validates a skeletal rig from a classpath resource. */
    public static Rig loadResource(String name) {
        // Every failure, including a missing resource or malformed JSON, is rethrown as
        // IllegalStateException naming the resource.
        try (var stream = MoyuanPose.class.getResourceAsStream(name)) {
            if (stream == null) throw new IllegalStateException("Missing Moyuan rig " + name);
            var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Bone> bones = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("bones")) {
                JsonObject b = e.getAsJsonObject();
                int parent = b.get("parent").getAsInt();
                // A parent must be -1 for a root or an already-read bone, which keeps sample's
                // parent lookup valid.
                if (parent >= bones.size() || parent < -1) throw new IllegalArgumentException("Moyuan topology");
                bones.add(new Bone(b.get("name").getAsString(), parent, vector(b.getAsJsonArray("position")),
                        vector(b.getAsJsonArray("rotation"))));
            }
            Map<String, Clip> clips = new LinkedHashMap<>();
            for (JsonElement e : root.getAsJsonArray("clips")) {
                JsonObject c = e.getAsJsonObject();
                List<Track> tracks = new ArrayList<>();
                for (JsonElement ce : c.getAsJsonArray("tracks")) {
                    JsonObject tr = ce.getAsJsonObject();
                    tracks.add(new Track(curve(tr, "position"), curve(tr, "rotation"), curve(tr, "scale")));
                }
                // Tracks are matched to bones by index, so each clip needs exactly one per bone.
                if (tracks.size() != bones.size()) throw new IllegalArgumentException("Moyuan track count");
                String key = c.get("name").getAsString();
                if (clips.put(key, new Clip(c.get("seconds").getAsFloat(), c.get("loop").getAsBoolean(),
                        List.copyOf(tracks))) != null) throw new IllegalArgumentException("Duplicate Moyuan clip " + key);
            }
            List<Mesh> meshes = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("mesh")) {
                JsonObject m = e.getAsJsonObject();
                List<Vertex> vertices = new ArrayList<>();
                for (JsonElement ve : m.getAsJsonArray("vertices")) {
                    JsonArray v = ve.getAsJsonArray();
                    float[] a = new float[8];
                    for (int i = 0; i < a.length; i++) { a[i] = v.get(i).getAsFloat(); if (!Float.isFinite(a[i])) throw new IllegalArgumentException("Moyuan nonfinite mesh"); }
                    vertices.add(new Vertex(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7]));
                }
                meshes.add(new Mesh(m.get("bone").getAsInt(), m.get("name").getAsString(), List.copyOf(vertices)));
            }
            return new Rig(List.copyOf(bones), Map.copyOf(clips), List.copyOf(meshes));
        } catch (Exception e) { throw new IllegalStateException("Invalid Moyuan " + name, e); }
    }

    private static Vector3f vector(JsonArray a) { return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()); }
    private static Curve curve(JsonObject tr, String key) {
        // A missing key yields an empty curve, so sampling returns the fallback: zero for position
        // and rotation, one for scale.
        JsonArray array = tr.has(key) ? tr.getAsJsonArray(key) : new JsonArray();
        float[] times = new float[array.size()];
        Vector3f[] values = new Vector3f[array.size()];
        for (int i = 0; i < times.length; i++) {
            JsonArray a = array.get(i).getAsJsonArray();
            times[i] = a.get(0).getAsFloat();
            values[i] = new Vector3f(a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat());
            // Keys must be finite and strictly increasing, which the binary search in at relies
            // on.
            if (!Float.isFinite(times[i]) || i > 0 && times[i] <= times[i - 1]) throw new IllegalArgumentException("Moyuan nonmonotonic curve");
        }
        return new Curve(times, values);
    }
}
