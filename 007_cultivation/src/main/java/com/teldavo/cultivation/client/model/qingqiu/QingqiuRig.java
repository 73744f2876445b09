/*
 * Builds an animated entity model from a baked part tree, using its child "root" as the skeleton,
 * and loads keyframe clips from a JSON resource at construction. parse turns each clip object into
 * an AnimationDefinition stored by name. pose resets every part, applies a clip at a tick time,
 * then layers QingqiuTailMotion and hides tails by bitmask, in that order. Two texture ids render
 * through a QingqiuAuthoredMesh; all others render the part tree.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

public class QingqiuRig extends HierarchicalModel<LivingEntity> {
    private final ModelPart root;
    private final Map<String, AnimationDefinition> clips = new HashMap<>();
    private final Vector3f scratch = new Vector3f();
    private final ResourceLocation texture;
    private final QingqiuTailMotion tailMotion;
    private final QingqiuAuthoredMesh authoredMesh;

    public QingqiuRig(ModelPart baked, String id) {
        this(baked, "qingqiu/" + id, "qingqiu/" + id);
    }

    public QingqiuRig(ModelPart baked, String textureId, String animationId) {
        this.root = baked.m_171324_("root");
        this.texture = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "textures/entity/" + textureId + ".png");
        ResourceLocation animationFile = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "native_animations/" + animationId + ".json");
        // Each top-level JSON key is a clip name; any read or parse failure, including an unknown
        // channel, is rethrown as IllegalStateException naming the animation id.
        try (InputStreamReader reader = new InputStreamReader(
                Minecraft.m_91087_().m_91098_().m_215593_(animationFile).m_215507_(), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(clip -> clips.put(clip.getKey(), parse(clip.getValue().getAsJsonObject())));
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Cannot load native rig " + animationId, error);
        }
        this.tailMotion = new QingqiuTailMotion(this, animationId);
        // Only the mistress and daughter textures get an authored mesh; every other rig renders
        // its bones directly.
        this.authoredMesh = (textureId.equals("qingqiu/mistress")
                || textureId.equals("qingqiu/daughter"))
                ? new QingqiuAuthoredMesh(root, textureId) : null;
    }

    private static AnimationDefinition parse(JsonObject source) {
        // Expects an animation_length number, a bones object mapping bone names to channels, and
        // an optional loop flag.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(source.get("animation_length").getAsFloat());
        if (source.has("loop") && source.get("loop").getAsBoolean()) builder.m_232274_();
        for (var bone : source.getAsJsonObject("bones").entrySet()) {
            for (var channel : bone.getValue().getAsJsonObject().entrySet()) {
                // Any channel key other than position, rotation or scale aborts the whole file
                // load.
                AnimationChannel.Target target = switch (channel.getKey()) {
                    case "position" -> AnimationChannel.Targets.f_232250_;
                    case "rotation" -> AnimationChannel.Targets.f_232251_;
                    case "scale" -> AnimationChannel.Targets.f_232252_;
                    default -> throw new IllegalArgumentException(channel.getKey());
                };
                List<Keyframe> frames = new ArrayList<>();
                List<Map.Entry<String, com.google.gson.JsonElement>> entries = new ArrayList<>(channel.getValue().getAsJsonObject().entrySet());
                // Frame times are string keys, sorted numerically so "2" comes before "10"; a
                // non-numeric key throws NumberFormatException.
                entries.sort(Comparator.comparingDouble(e -> Double.parseDouble(e.getKey())));
                for (var frame : entries) {
                    JsonArray v = frame.getValue().getAsJsonArray();
                    // Each frame must be an array of at least three numbers, converted by the
                    // KeyframeAnimations helper for its channel.
                    float x = v.get(0).getAsFloat(), y = v.get(1).getAsFloat(), z = v.get(2).getAsFloat();
                    Vector3f value = switch (channel.getKey()) {
                        case "position" -> KeyframeAnimations.m_253126_(x, y, z);
                        case "rotation" -> KeyframeAnimations.m_253186_(x, y, z);
                        default -> KeyframeAnimations.m_253004_(x, y, z);
                    };
                    frames.add(new Keyframe(Float.parseFloat(frame.getKey()), value, AnimationChannel.Interpolations.f_232229_));
                }
                // Channels with no keyframes are left out of the clip.
                if (!frames.isEmpty()) builder.m_232279_(bone.getKey(), new AnimationChannel(target, frames.toArray(Keyframe[]::new)));
            }
        }
        return builder.m_232282_();
    }

    public ResourceLocation texture() { return texture; }
    /**
     * Unknown names fall back to idle, and if the file has no idle clip this returns null.
     */
    public AnimationDefinition clip(String name) { return clips.getOrDefault(name, clips.get("idle")); }
    /**
     * Throws NoSuchElementException when no part matches the name.
     */
    public ModelPart part(String name) { return m_233393_(name).orElseThrow(); }

    /**
     * Applies root's transform and then each named child's in order, so the names must form a
     * parent-to-child chain starting under root.
     */
    public void transformPath(PoseStack pose, String... names) {
        ModelPart part = root;
        part.m_104299_(pose);
        for (String name : names) {
            part = part.m_171324_(name);
            part.m_104299_(pose);
        }
    }

    public void pose(String clip, float ticks, int tailMask) {
        pose(clip, ticks, tailMask, ticks);
    }

    public void pose(String clip, float ticks, int tailMask, float authoredTailTicks) {
        // Every part gets m_233569_ and is made visible first, so a previous tail mask never
        // carries over into this pose.
        root.m_171331_().forEach(part -> { part.m_233569_(); part.f_104207_ = true; });
        // 50 ms per tick
        KeyframeAnimations.m_232319_(this, clip(clip), (long) (Math.max(0f, ticks) * 50f), 1.0f, scratch);
        // Runs after the keyframes so it layers on top, with its own tick time, which can differ
        // from the clip's.
        tailMotion.apply(clip, authoredTailTicks);
        // Bit index − 1 of tailMask shows tail_0N_1: 0x1FF shows all nine, 0b101 only tails 1 and
        // 3. Tails missing from the model are skipped.
        for (int index = 1; index <= 9; index++) {
            boolean visible = (tailMask & (1 << index - 1)) != 0;
            m_233393_(String.format(Locale.ROOT, "tail_%02d_1", index)).ifPresent(part -> part.f_104207_ = visible);
        }
    }

    @Override public ModelPart m_142109_() { return root; }

    @Override
    public void m_6973_(LivingEntity entity, float limbSwing, float limbSwingAmount, float age, float headYaw, float headPitch) {
        // Picks walk above 0.1 limb swing amount and idle otherwise, shows all nine tails and uses
        // the entity age as the time.
        pose(limbSwingAmount > 0.1f ? "walk" : "idle", age, 0x1FF);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
        if (authoredMesh != null) authoredMesh.render(pose, buffer, light, overlay, red, green, blue, alpha);
        else root.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
    }
}
