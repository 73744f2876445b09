/*
 * Loads the Meng Po rig and its animation clips once, from a JSON resource on the classpath, into
 * an immutable snapshot that the static accessors return. The parser validates as it reads. Bones
 * must be listed parent-first, each clip must hold one track per bone, key times must rise
 * strictly inside their clip, and every vector must be finite. Each clip stores position, rotation
 * and scale curves for every bone. These curves are sampled by time, with a fallback that the
 * caller supplies for an empty channel.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class MengPoPoseData {
    public record Bone(String name, int parent, Vec3 position, Vec3 rotation) {
    }
    /**
     * One bone's three channels within a clip. A Tracks entry sits at the same list index as the
     * bone it animates, because readClips requires exactly one entry per bone.
     */
    record Tracks(Curve position, Curve rotation, Curve scale) {
    }
    record Clip(String name, double seconds, boolean loop, List<Tracks> tracks) {
    }
    /**
     * Everything parsed from the resource. staff and bowl are bone indices that load has checked
     * to name the bones "staff" and "bowl".
     */
    private record Data(List<Bone> bones, List<Clip> clips, int staff, int bowl,
            Vec3 staffTip, Vec3 staffGroundTip, Vec3 bowlMin, Vec3 bowlMax) {
    }
    /**
     * Built during class initialization, so a load failure shows up as a failed initialization of
     * this class on first use, not as an exception from an accessor.
     */
    private static final Data DATA = load();
    private MengPoPoseData() {
    }
    public static List<Bone> bones() {
        return DATA.bones;
    }
    /**
     * The action number indexes the clip list directly, so after the size check in load the valid
     * values are 0 to 14. Any other value makes List.get throw IndexOutOfBoundsException.
     */
    static Clip clip(int action) {
        return DATA.clips.get(action);
    }
    static int staff() {
        return DATA.staff;
    }
    static int bowl() {
        return DATA.bowl;
    }
    static Vec3 staffTip() {
        return DATA.staffTip;
    }
    static Vec3 staffGroundTip() {
        return DATA.staffGroundTip;
    }
    static Vec3 bowlMin() {
        return DATA.bowlMin;
    }
    static Vec3 bowlMax() {
        return DATA.bowlMax;
    }
    private static Data load() {
        String resource = "/assets/teldavo_cultivation/mengpo/pose.json";
        try (InputStream stream = MengPoPoseData.class.getResourceAsStream(resource)) {
            // getResourceAsStream returns null instead of throwing when the path is absent, so
            // this check turns a missing file into an explicit error.
            if (stream == null) {
                throw new IllegalStateException("Missing Meng Po authored pose data");
            }
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Bone> bones = readBones(json.getAsJsonArray("bones"));
            List<Clip> clips = readClips(json.getAsJsonArray("clips"), bones.size());
            // Requires exactly 30 bones and 15 clips. This runs after readClips has already
            // matched each clip's track count to the bone count.
            if (bones.size() != 30 || clips.size() != 15) {
                throw new IllegalArgumentException("Meng Po rig size");
            }
            int staff = json.get("staffBone").getAsInt();
            int bowl = json.get("bowlBone").getAsInt();
            // An out-of-range socket index throws from List.get here, and the catch below wraps it
            // like any other parse error.
            if (!bones.get(staff).name.equals("staff") || !bones.get(bowl).name.equals("bowl")) {
                throw new IllegalArgumentException("Meng Po socket bone identity");
            }
            return new Data(bones, clips, staff, bowl,
                    vector(json.getAsJsonArray("staffTip")),
                    vector(json.getAsJsonArray("staffGroundTip")),
                    vector(json.getAsJsonArray("bowlMin")),
                    vector(json.getAsJsonArray("bowlMax")));
        } catch (IOException | RuntimeException error) {
            // Catching RuntimeException too folds Gson errors from missing keys or wrong JSON
            // types into this single failure, alongside the validation errors thrown above.
            throw new IllegalStateException("Cannot load Meng Po v15 pose data", error);
        }
    }
    private static List<Bone> readBones(JsonArray json) {
        List<Bone> result = new ArrayList<>();
        for (JsonElement element : json) {
            JsonObject bone = element.getAsJsonObject();
            // Example: parents [-1, 0, 1, 1] pass. A list starting with 0 fails, since there is no
            // earlier bone to point at. A later -1 also fails.
            int parent = bone.get("parent").getAsInt();
            // Parents must precede their children; only the first bone may be the root.
            if (parent < -1 || parent >= result.size() || parent == -1 && !result.isEmpty()) {
                throw new IllegalArgumentException("Meng Po bone topology");
            }
            result.add(new Bone(bone.get("name").getAsString(), parent,
                    vector(bone.getAsJsonArray("position")), vector(bone.getAsJsonArray("rotation"))));
        }
        return List.copyOf(result);
    }
    private static List<Clip> readClips(JsonArray json, int boneCount) {
        List<Clip> result = new ArrayList<>();
        for (JsonElement element : json) {
            JsonObject clip = element.getAsJsonObject();
            List<Tracks> tracks = new ArrayList<>();
            double seconds = clip.get("seconds").getAsDouble();
            // Zero, negative, NaN and infinite durations are rejected before any curve is read,
            // because curve uses seconds as the upper bound for key times.
            if (!Double.isFinite(seconds) || seconds <= 0.0) {
                throw new IllegalArgumentException("Meng Po clip duration");
            }
            for (JsonElement item : clip.getAsJsonArray("tracks")) {
                JsonObject channels = item.getAsJsonObject();
                tracks.add(new Tracks(
                        curve(channels, "position", seconds),
                        curve(channels, "rotation", seconds),
                        curve(channels, "scale", seconds)));
            }
            // Requiring one track per bone guarantees that track i always pairs with bone i.
            if (tracks.size() != boneCount) throw new IllegalArgumentException("Meng Po clip bone count");
            result.add(new Clip(clip.get("name").getAsString(), seconds,
                    clip.get("loop").getAsBoolean(), List.copyOf(tracks)));
        }
        return List.copyOf(result);
    }
    /**
     * Reads one channel as parallel arrays of times and vectors, where each key is a four-number
     * array [time, x, y, z]. An absent channel gives an empty curve, and sample answers that with
     * its fallback.
     */
    private static Curve curve(JsonObject channels, String name, double duration) {
        JsonArray frames = channels.has(name) ? channels.getAsJsonArray(name) : new JsonArray();
        double[] times = new double[frames.size()];
        Vec3[] values = new Vec3[frames.size()];
        for (int i = 0; i < frames.size(); ++i) {
            JsonArray frame = frames.get(i).getAsJsonArray();
            if (frame.size() != 4) throw new IllegalArgumentException("Meng Po key shape");
            times[i] = frame.get(0).getAsDouble();
            // Key times must lie in [0, duration], with a 1e-6 tolerance at the end, and must rise
            // strictly. For a 2.0 s clip, keys at 0, 1 and 2.0000005 pass, while a repeated 1 or a
            // key at 2.1 is rejected.
            if (!Double.isFinite(times[i]) || times[i] < 0.0 || times[i] > duration + 1.0e-6
                    || i > 0 && times[i] <= times[i - 1]) {
                throw new IllegalArgumentException("Meng Po key time");
            }
            values[i] = checked(frame.get(1).getAsDouble(), frame.get(2).getAsDouble(),
                    frame.get(3).getAsDouble());
        }
        return new Curve(times, values);
    }
    private static Vec3 vector(JsonArray array) {
        if (array.size() != 3) throw new IllegalArgumentException("Meng Po vector shape");
        return checked(array.get(0).getAsDouble(), array.get(1).getAsDouble(),
                array.get(2).getAsDouble());
    }
    /**
     * Shared finiteness check for key values and standalone vectors alike.
     */
    private static Vec3 checked(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Meng Po nonfinite vector");
        }
        return new Vec3(x, y, z);
    }
    /**
     * times are strictly ascending, as curve enforces, and the binary search in sample depends on
     * that order.
     */
    record Curve(double[] times, Vec3[] values) {
        Vec3 sample(double seconds, Vec3 fallback) {
            // Before the first key or after the last, sample holds the end value and does not
            // extrapolate.
            if (times.length == 0) return fallback;
            if (seconds <= times[0]) return values[0];
            int last = times.length - 1;
            if (seconds >= times[last]) return values[last];
            int low = 0;
            int high = last;
            // Narrows low and high to adjacent keys while keeping times[low] <= seconds <
            // times[high].
            while (high - low > 1) {
                int middle = (low + high) >>> 1;
                if (times[middle] <= seconds) low = middle;
                else high = middle;
            }
            // Example: times [0, 1, 2] at 1.5 s ends with low 1 and high 2, so values[1] and
            // values[2] go to m_165921_ with fraction (1.5 - 1) / (2 - 1) = 0.5. The divisor is
            // never zero because times rise strictly.
            return values[low].m_165921_(values[high],
                    (seconds - times[low]) / (times[high] - times[low]));
        }
    }
}
