/*
 * Computes the world-space origin of the Qinglong water breath for a given cast tick. A Qinglong
 * in beast form uses its mouth socket, and other beast forms delegate to their cast geometry.
 * Human bodies sample head and body keyframe tracks from a JSON pose at the breath pose time. A
 * fixed head-local point is then rotated, corrected for torso bend, scaled from sixteenths to
 * blocks and turned by body yaw.
 */
package com.teldavo.cultivation.qinglong;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Breath origin for the Qinglong water breath in human and beast bodies. */
public final class QinglongSpellSockets {
    private QinglongSpellSockets() {}
    private static final class Human {
        static final JsonObject tracks = load();
        /**
         * This is parsed on the first human-form cast; a missing resource fails at requireNonNull.
         */
        private static JsonObject load() { InputStream stream = QinglongSpellSockets.class.getResourceAsStream(
            "/assets/teldavo_cultivation/dragon_water_breath/human_host_pose.json");
            try (var reader = new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("bones");
            } catch (IOException error) { throw new IllegalStateException("Reading human breath pose", error); }
        }
    }

    /**
     * Linear interpolation by time: a missing or empty channel gives 0, and past the last keyframe
     * the last value holds. Example: keyframes (0, 10) and (1, 20) at time 0.25 give 12.5. Before
     * the first key, previous equals next, so progress is 0.
     */
    private static double value(JsonObject track, String channel, int axis, double time) {
        JsonArray frames = track.getAsJsonArray(channel);
        if (frames == null || frames.isEmpty()) return 0;
        JsonObject previous = frames.get(0).getAsJsonObject();
        for (JsonElement element : frames) { JsonObject next = element.getAsJsonObject();
            double end = next.get("time").getAsDouble();
            if (time <= end) { double start = previous.get("time").getAsDouble(), from = previous.getAsJsonArray("value").get(axis).getAsDouble();
                double progress = end <= start ? 0 : Math.max(0, (time - start) / (end - start));
                return from + (next.getAsJsonArray("value").get(axis).getAsDouble() - from) * progress; }
            previous = next; }
        return previous.getAsJsonArray("value").get(axis).getAsDouble();
    }

    /** Returns the breath origin in world coordinates for the given cast tick. */
    public static Vec3 breath(LivingEntity owner, int ticks) {
        if (QinglongPose.beast(owner)) return QinglongPose.mouth(owner);
        // Other beast forms cast from their own geometry.
        if (BeastCastGeometry.inBeastForm(owner)) return BeastCastGeometry.castOrigin(owner, Spell.QINGLONG_WATER_BREATH);
        double seconds = QinglongSpells.breathPoseTicks(ticks) / 20.0;
        JsonObject head = Human.tracks.getAsJsonObject("head"), body = Human.tracks.getAsJsonObject("body");
        double torso = Math.toRadians(value(body, "rotation", 0, seconds));
        Vector3d point = new Vector3d(0, -1.9, -7);
        point.rotateX(Math.toRadians(value(head, "rotation", 0, seconds)));
        point.rotateY(-Math.toRadians(value(head, "rotation", 1, seconds)));
        point.rotateZ(-Math.toRadians(value(head, "rotation", 2, seconds)));
        point.add(value(head, "position", 0, seconds), -value(head, "position", 1, seconds),
            -value(head, "position", 2, seconds));
        // Offset for the torso bend around its pivot.
        point.add(0, 12.0 * (1.0 - Math.cos(torso)) + 2.0 * Math.abs(Math.sin(torso)), -12.0 * Math.sin(torso));
        double compensation = owner.getEyeHeight() - 1.62;
        // Pixel units become blocks by dividing by 16, with x and y negated. The eye-height
        // difference from 1.62 shifts the base of 1.501, and the result is rotated by 180 minus
        // the body yaw.
        Vec3 model = new Vec3(-point.x / 16.0, 1.501 - point.y / 16.0 + compensation, point.z / 16.0)
            .yRot((float) Math.toRadians(180.0F - owner.yBodyRot));
        return owner.position().add(model);
    }
}
