/*
 * Loads a bone clip from JSON and blends it onto a HumanoidModel in the same way as
 * DragonOceanVortexPose, but over a 0 to 4.8 window. It adds two PoseStack helpers that place a
 * transform at the dragon's mouth. Per frame, call beginFrame before apply; mouth then builds on
 * the head part's final pose.
 */
package com.teldavo.cultivation.client.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

/** Samples the dragon-breath pose clip and blends it onto a humanoid host. */
public final class DragonWaterBreathPose {
    /**
     * Holds the "bones" object, where each bone has "rotation" keys ("time", 3-element "value")
     * and may have "position" keys.
     */
    private final JsonObject tracks;

    /**
     * Reads the resource as UTF-8 and closes the reader; an IOException is not caught.
     */
    public DragonWaterBreathPose() throws IOException {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                "dragon_water_breath/human_host_pose.json");
        try (var reader = new InputStreamReader(
                Minecraft.m_91087_().m_91098_().m_215593_(id).m_215507_(), StandardCharsets.UTF_8)) {
            tracks = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("bones");
        }
    }

    /**
     * Keys must be non-empty and sorted by time. A time before the first key or after the last key
     * returns that end key's value. For example, keys (0, 0) and (2, 40) at time 0.5 give alpha
     * 0.25 and 10.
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
        // Times outside 0 to 4.8, or a strength that clamps to 0, leave the reset pose untouched.
        if (time < 0 || time > 4.8F || strength == 0) return;
        String[] bones = {"head", "body", "rightArm", "leftArm", "rightLeg", "leftLeg"};
        ModelPart[] parts = {host.f_102808_, host.f_102810_, host.f_102811_, host.f_102812_,
                host.f_102813_, host.f_102814_};
        for (int i = 0; i < bones.length; i++) {
            // A missing bone name yields null and fails on the next line, so the clip must list
            // all six.
            JsonObject bone = tracks.getAsJsonObject(bones[i]);
            ModelPart part = parts[i];
            float[] rotation = sample(bone.getAsJsonArray("rotation"), time);
            // Rotation moves toward the clip by strength, with degrees turned into radians and Y
            // and Z sign-flipped.
            part.f_104203_ += (rotation[0] * 3.1415927F / 180.0F - part.f_104203_) * strength;
            part.f_104204_ += (-rotation[1] * 3.1415927F / 180.0F - part.f_104204_) * strength;
            part.f_104205_ += (-rotation[2] * 3.1415927F / 180.0F - part.f_104205_) * strength;
            if (bone.has("position")) {
                float[] p = sample(bone.getAsJsonArray("position"), time);
                // Position is an added offset scaled by strength, with Y and Z negated, which is
                // why beginFrame must reset first.
                part.f_104200_ += p[0] * strength;
                part.f_104201_ -= p[1] * strength;
                part.f_104202_ -= p[2] * strength;
            }
        }
        float pitch = host.f_102810_.f_104203_, sin = (float)Math.sin(pitch), cos = (float)Math.cos(pitch);
        // With a 30° pitch, sin is 0.5 and cos is about 0.866, so rootHeight is about 2.61 and
        // rootForward is -6.
        float rootHeight = 12.0F * (1 - cos) + 2.0F * Math.abs(sin), rootForward = -12.0F * sin;
        host.f_102810_.f_104201_ += rootHeight; host.f_102810_.f_104202_ += rootForward;
        host.f_102808_.f_104201_ += rootHeight; host.f_102808_.f_104202_ += rootForward;
        for (ModelPart arm : new ModelPart[] {host.f_102811_, host.f_102812_}) {
            // Rotates the arm pivot about X by the body pitch before adding the root shift.
            float y = arm.f_104201_, z = arm.f_104202_; arm.f_104201_ = y * cos - z * sin + rootHeight;
            arm.f_104202_ = y * sin + z * cos + rootForward;
        }
        // This copy runs after the head's root shift, so f_102809_ matches it.
        host.f_102809_.m_104315_(host.f_102808_);
    }

    /** Shifts the pose forward by 6/16 of a block along Z. */
    public static void forwardDragonOrigin(PoseStack normalizedMouth) {
        // Only translates, so the shift follows whatever Z axis the stack already has.
        normalizedMouth.m_85837_(0.0D, 0.0D, 6.0D / 16.0D);
    }

    /** Moves the pose from the host's head to the dragon's mouth position. */
    public static void mouth(PoseStack pose, HumanoidModel<?> host) {
        // The head transform goes first, so the offsets that follow are in head space. The 180°
        // turn sits between the two Z moves, so the final 0.171875 runs along the flipped axis.
        host.f_102808_.m_104299_(pose);
        pose.m_85837_(0.0D, -0.11875D, -0.265625D);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        pose.m_85837_(0.0D, 0.0D, 0.171875D);
    }
}
