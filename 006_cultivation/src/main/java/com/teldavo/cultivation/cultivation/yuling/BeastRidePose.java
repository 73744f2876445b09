/*
 * Works out where a rider sits on an animated beast by replaying the beast's current animation on
 * a bone rig read from JSON. local picks an animation source, chooses a rig model and clip from
 * the stage and track, and derives a clip time. It then loads the rig once into a shared cache,
 * samples each bone's position, rotation and scale keys at that time, chains them into one matrix
 * and pushes the rig's anchor through it. The result is a mount-local offset that BeastRideSeats
 * later rotates into the world.
 */
package com.teldavo.cultivation.cultivation.yuling;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.MowuSpecies;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.event.BeastFormSyncHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Computes rider seats from the animated bone rigs stored under riding_seats. */
public final class BeastRidePose {
    /** Supplies an animation source for entities on the client. */
    public static Function<Entity,
            BeastAnimationSource> clientSource;

    /**
     * Keyframes for one channel, with times sorted ascending and values at matching indices; at()
     * relies on that order for its binary search and always returns a fresh copy the caller may
     * mutate.
     */
    private record Keys(float[] times, Vector3f[] values) {
        Vector3f at(float seconds, Vector3f identity) {
            // A channel with no keys yields the identity, such as a zero offset or unit scale.
            if (times.length == 0) {
                return new Vector3f(identity);
            }
            // An exact time hit returns that key; otherwise binarySearch gives -(insertion
            // point)-1, so with times [0, 1] and 0.25 the result -2 becomes index 1.
            int index = Arrays.binarySearch(times, seconds);
            if (index >= 0) {
                return new Vector3f(values[index]);
            }
            index = -index - 1;
            // Times before the first key or after the last hold the end value instead of
            // extrapolating.
            if (index == 0) {
                return new Vector3f(values[0]);
            }
            if (index >= times.length) {
                return new Vector3f(values[values.length - 1]);
            }
            // Linear blend between the neighbours: with y values 0 and 4 at times 0 and 1, 0.25
            // seconds gives amount 0.25 and y 1.
            float amount = (seconds - times[index - 1]) / (times[index] - times[index - 1]);
            return new Vector3f(values[index - 1]).lerp(values[index], amount);
        }
    }

    private record Bone(String name, Vector3f position, Vector3f rotation) {
    }

    /**
     * An animation: its length in seconds, whether it wraps, and for each bone name a map from
     * channel name (position, rotation, scale) to keys.
     */
    private record Clip(float seconds, boolean loop, Map<String, Map<String, Keys>> bones) {
    }

    /**
     * Rest-pose bones in chaining order, clips by id, and the seat anchor in the rig's pixel
     * units.
     */
    private record Rig(List<Bone> bones, Map<String, Clip> clips, Vector3f anchor) {
    }

    /**
     * Rigs by model name, filled lazily by local() and shared across threads.
     */
    private static final Map<String, Rig> RIGS = new ConcurrentHashMap<>();

    private static Vector3f vec(JsonArray array) {
        return new Vector3f(
                array.get(0).getAsFloat(),
                array.get(1).getAsFloat(),
                array.get(2).getAsFloat());
    }

    /**
     * Parses one riding_seats resource into a Rig. A missing resource fails in requireNonNull with
     * a NullPointerException carrying the model name; read errors become IllegalStateException.
     */
    private static Rig load(String model) {
        try (var input = BeastRidePose.class.getResourceAsStream(
                "/assets/teldavo_cultivation/riding_seats/" + model + ".json");
                var reader = new InputStreamReader(
                        Objects.requireNonNull(input, model),
                        StandardCharsets.UTF_8)) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            List<Bone> bones = new ArrayList<>();
            Map<String, Clip> clips = new HashMap<>();
            for (var element : root.getAsJsonArray("bones")) {
                var node = element.getAsJsonObject();
                bones.add(new Bone(
                        node.get("name").getAsString(),
                        vec(node.getAsJsonArray("position")),
                        vec(node.getAsJsonArray("rotation"))));
            }
            for (var entry : root.getAsJsonObject("clips").entrySet()) {
                var clip = entry.getValue().getAsJsonObject();
                Map<String, Map<String, Keys>> clipBones = new HashMap<>();
                for (var boneEntry : clip.getAsJsonObject("bones").entrySet()) {
                    Map<String, Keys> channels = new HashMap<>();
                    for (var channel : boneEntry.getValue().getAsJsonObject().entrySet()) {
                        // The TreeMap orders the string time keys numerically, giving Keys the
                        // ascending times it needs; two keys parsing to the same float keep the
                        // later value.
                        TreeMap<Float, Vector3f> keys = new TreeMap<>();
                        for (var key : channel.getValue().getAsJsonObject().entrySet()) {
                            keys.put(Float.parseFloat(key.getKey()), vec(key.getValue().getAsJsonArray()));
                        }
                        float[] times = new float[keys.size()];
                        Vector3f[] values = new Vector3f[times.length];
                        int i = 0;
                        for (var key : keys.entrySet()) {
                            times[i] = key.getKey();
                            values[i++] = key.getValue();
                        }
                        channels.put(channel.getKey(), new Keys(times, values));
                    }
                    clipBones.put(boneEntry.getKey(), channels);
                }
                clips.put(entry.getKey(), new Clip(
                        clip.get("seconds").getAsFloat(),
                        clip.get("loop").getAsBoolean(),
                        clipBones));
            }
            return new Rig(List.copyOf(bones), Map.copyOf(clips), vec(root.getAsJsonArray("anchor")));
        } catch (IOException error) {
            throw new IllegalStateException("Riding pose " + model, error);
        }
    }

    /**
     * A channel absent from the clip falls back to a copy of the fallback, so the caller can
     * mutate the result.
     */
    private static Vector3f channel(Map<String, Keys> channels, String name,
            float seconds, Vector3f fallback) {
        Keys keys = channels.get(name);
        return keys == null ? new Vector3f(fallback) : keys.at(seconds, fallback);
    }

    /** Rider offset taken from the animated rig's seat anchor, in the mount's local frame. */
    static Vec3 local(Entity pet, int stage) {
        // Source order: the pet itself, then on the client the registered clientSource, then an
        // anonymous source built from BeastFormSyncHandler state.
        BeastAnimationSource authored = pet instanceof BeastAnimationSource source ? source : null;
        if (authored == null && pet.m_9236_().f_46443_ && clientSource != null) {
            authored = clientSource.apply(pet);
        }
        if (authored == null) {
            authored = new BeastAnimationSource() {
                public Entity animationOwner() { return pet; }
                public AnimationState animationStateForNetworkId(int id) { return null; }
                public int animationTrackNetworkId() {
                    // The synced track is kept only while it is a non-looping track whose elapsed
                    // ticks fall inside its duration; otherwise the locomotion track for the
                    // current movement is used.
                    int track = BeastFormSyncHandler.currentAnimationTrack(pet.m_20148_());
                    BeastLineage lineage = ((CultivatorLike) pet)
                            .bloodline();
                    long elapsed = pet.m_9236_().m_46467_() - animationStartGameTime();
                    if (track >= 0 && !BeastFormAnimationRules.looping(lineage, track)
                            && elapsed >= 0
                            && elapsed < BeastFormAnimationRules.durationTicks(lineage, track)) {
                        return track;
                    }
                    return BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules
                            .locomotion(animationMoving(), pet.m_20142_(), pet.m_20072_()));
                }
                public int animationSequence() { return 0; }
                public long animationStartGameTime() {
                    return Math.max(0L, BeastFormSyncHandler.currentAnimationStart(pet.m_20148_()));
                }
            };
        }
        int track = authored.animationTrackNetworkId();
        // Non-negative stages pick a mowu_ rig by species id; any negative stage picks the phoenix
        // rig.
        String model = stage >= 0 ? "mowu_" + MowuSpecies.IDS[stage] : "phoenix";
        String clipId;
        float seconds;
        if (stage >= 0) {
            // Locomotion tracks follow the current movement state.
            if (track < 3) {
                // Tracks below 3 are rederived: 0 when still, 2 when sprinting, 1 otherwise; for
                // stages 2 and 7 off the ground, moving gives 2 and still gives 1.
                track = !authored.animationMoving() ? 0
                        : authored.animationSprinting() ? 2 : 1;
                if ((stage == 2 || stage == 7) && !pet.m_20096_()) {
                    track = authored.animationMoving() ? 2 : 1;
                }
            }
            clipId = MowuSpecies.clip(stage, track);
            // This value is in ticks until the division by 20 below: locomotion clips run on the
            // pet's tick count, others on ticks since the animation started, never negative.
            seconds = track < 3
                    ? pet.f_19797_
                    : Math.max(0L, pet.m_9236_().m_46467_() - authored.animationStartGameTime());
        } else {
            // A Jinyu Xuanhuang on track 0 moves to track 2 when off the ground, or to 1 when
            // moving on it.
            if (pet instanceof JinyuXuanhuangEntity
                    && track == 0) {
                if (!pet.m_20096_()) {
                    track = 2;
                } else if (authored.animationMoving()) {
                    track = 1;
                }
            }
            // The track is clamped to enum indices 0 to 11, and the constant's lowercased name is
            // the clip id.
            clipId = JinyuXuanhuangEntity.AnimationTrack.values()[Math.max(0,
                    Math.min(11, track))].name().toLowerCase(Locale.ROOT);
            seconds = Math.max(0L, pet.m_9236_().m_46467_() - authored.animationStartGameTime());
            // On the client a started AnimationState's accumulated milliseconds replace the
            // game-time count; dividing by 50 turns them into ticks.
            if (pet.m_9236_().f_46443_) {
                var animation = authored.animationStateForNetworkId(track);
                if (animation != null && animation.m_216984_()) {
                    seconds = animation.m_216981_() / 50.0F;
                }
            }
        }

        // Each model is parsed once; if loading throws, no entry is stored and the exception
        // reaches the caller.
        var rig = RIGS.computeIfAbsent(model, BeastRidePose::load);
        var clip = rig.clips().getOrDefault(clipId, rig.clips().get("idle"));
        float time = seconds / 20.0F;
        // Example: 50 ticks is 2.5 seconds, which a looping 2-second clip wraps to 0.5 and a
        // non-looping one clamps to 2.
        time = clip.loop() ? time % clip.seconds() : Math.min(time, clip.seconds());
        Matrix4f matrix = new Matrix4f();
        // Every bone's transform multiplies onto the same matrix in list order, so each bone is
        // posed relative to the one before it; bones absent from the clip keep their rest pose.
        for (var bone : rig.bones()) {
            var channels = clip.bones().getOrDefault(bone.name(), Map.of());
            Vector3f position = channel(channels, "position", time, new Vector3f());
            // Animated Y offsets are negated before the rest position is added, and dividing by 16
            // turns pixels into blocks.
            position.y = -position.y;
            position.add(bone.position()).div(16f);
            // Degrees become radians; rotation is applied Z, then Y, then X.
            Vector3f rotation = channel(channels, "rotation", time, new Vector3f()).add(bone.rotation())
                    .mul(0.017453292F);
            Vector3f scale = channel(channels, "scale", time, new Vector3f(1f));
            matrix.translate(position).rotateZYX(rotation.z, rotation.y, rotation.x).scale(scale);
        }
        // The anchor goes through the whole chain; the returned height is 1.501 minus the
        // transformed y.
        Vector3f seat = new Vector3f(rig.anchor()).div(16f);
        matrix.transformPosition(seat);
        // Mowu rigs mirror the X axis; the phoenix rig mirrors the Z axis.
        return stage >= 0 ? new Vec3(-seat.x, 1.501 - seat.y, seat.z)
                : new Vec3(seat.x, 1.501 - seat.y, -seat.z);
    }
}
