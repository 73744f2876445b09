/*
 * Loads a keyframed bone clip from a JSON resource once, then poses a HumanoidModel from it for
 * times in 0 to 7. beginFrame resets seven parts. apply samples rotation and optional position for
 * six bones, blends rotation toward the clip, and adds scaled position offsets. It then moves the
 * body, head and arm pivots to follow the body's pitch and copies the head onto f_102809_.
 * beginFrame must run before each apply, because apply reads and adds to the parts' current
 * values.
 */
package com.teldavo.cultivation.client.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

/** Samples the dragon-ocean pose clip and blends it onto a humanoid host. */
public final class DragonOceanVortexPose {
    /**
     * Holds the "bones" object. Each bone has a "rotation" array of keys with "time" and a
     * 3-element "value", plus an optional "position" array.
     */
    private final JsonObject tracks;

    /**
     * Reads the resource as UTF-8; IOException reaches the caller, and try-with-resources closes
     * the reader.
     */
    public DragonOceanVortexPose() throws IOException {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                "dragon_ocean_vortex/human_host_pose.json");
        try (var reader = new InputStreamReader(
                Minecraft.m_91087_().m_91098_().m_215593_(id).m_215507_(), StandardCharsets.UTF_8)) {
            tracks = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("bones");
        }
    }

    /**
     * Interpolates linearly and expects keys sorted by time; an empty array throws at get(0).
     * Before the first key, prev = next, so the first value is returned, and past the last key the
     * last value is returned. For example, keys (1.0, 10) and (2.0, 30) at time 1.25 give alpha
     * 0.25 and 15.
     */
    private static float[] sample(JsonArray keys, float time) {
        JsonObject prev = keys.get(0).getAsJsonObject(), next = prev;
        for (JsonElement key : keys) {
            next = key.getAsJsonObject();
            if (time <= next.get("time").getAsFloat()) break;
            prev = next;
        }
        float span = next.get("time").getAsFloat() - prev.get("time").getAsFloat();
        float alpha = span <= 0 ? 0 : Math.max(0, Math.min(1,
                (time - prev.get("time").getAsFloat()) / span));
        float[] out = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            float a = prev.getAsJsonArray("value").get(axis).getAsFloat();
            out[axis] = a + (next.getAsJsonArray("value").get(axis).getAsFloat() - a) * alpha;
        }
        return out;
    }

    /** Resets the host's bones to their initial pose before sampling. */
    public static void beginFrame(HumanoidModel<?> host) {
        for (ModelPart part : new ModelPart[] {host.f_102808_, host.f_102809_, host.f_102810_,
                host.f_102811_, host.f_102812_, host.f_102813_, host.f_102814_}) part.m_233569_();
    }

    /** Blends the host's bones toward the sampled pose by the given strength. */
    public void apply(HumanoidModel<?> host, float time, float strength) {
        strength = Math.max(0, Math.min(1, strength));
        // Outside the clip window, the model keeps whatever beginFrame left.
        if (time < 0 || time > 7.0F || strength == 0) return;
        // Names pair with parts by index, and each of the six names must exist with a rotation
        // track.
        String[] bones = {"head", "body", "rightArm", "leftArm", "rightLeg", "leftLeg"};
        ModelPart[] parts = {host.f_102808_, host.f_102810_, host.f_102811_, host.f_102812_,
                host.f_102813_, host.f_102814_};
        for (int i = 0; i < bones.length; i++) {
            JsonObject bone = tracks.getAsJsonObject(bones[i]);
            ModelPart part = parts[i];
            float[] rotation = sample(bone.getAsJsonArray("rotation"), time);
            // Converts degrees to radians, with Y and Z negated. Blending from the current value
            // at strength 0.5 toward 90° from 0 gives π/4.
            part.f_104203_ += (rotation[0] * 3.1415927F / 180.0F - part.f_104203_) * strength;
            part.f_104204_ += (-rotation[1] * 3.1415927F / 180.0F - part.f_104204_) * strength;
            part.f_104205_ += (-rotation[2] * 3.1415927F / 180.0F - part.f_104205_) * strength;
            if (bone.has("position")) {
                float[] p = sample(bone.getAsJsonArray("position"), time);
                // Positions are added rather than blended, so repeated calls without beginFrame
                // would accumulate.
                part.f_104200_ += p[0] * strength;
                part.f_104201_ -= p[1] * strength;
                part.f_104202_ -= p[2] * strength;
            }
        }
        float pitch = host.f_102810_.f_104203_, sin = (float)Math.sin(pitch), cos = (float)Math.cos(pitch);
        // With body pitch π/2, cos = 0 and sin = 1, so rootHeight is 14 and rootForward is -12.
        float rootHeight = 12.0F * (1 - cos) + 2.0F * Math.abs(sin), rootForward = -12.0F * sin;
        host.f_102810_.f_104201_ += rootHeight; host.f_102810_.f_104202_ += rootForward;
        host.f_102808_.f_104201_ += rootHeight; host.f_102808_.f_104202_ += rootForward;
        // Rotates each arm's pivot by the body pitch about X, then shifts it with the root. Pitch
        // 0 adds nothing.
        for (ModelPart arm : new ModelPart[] {host.f_102811_, host.f_102812_}) {
            float y = arm.f_104201_, z = arm.f_104202_; arm.f_104201_ = y * cos - z * sin + rootHeight;
            arm.f_104202_ = y * sin + z * cos + rootForward;
        }
        // This runs last, so f_102809_ receives the head's final pose.
        host.f_102809_.m_104315_(host.f_102808_);
    }
}
