/*
 * Loads a bundle of named keyframe clips from a JSON animation resource and samples one clip onto
 * the baked part tree. Procedural tail sway is then layered on top, and a bitmask hides individual
 * tails. Construction fixes the texture path, the clip map, the tail driver and an optional
 * authored mesh. Each frame, pose is called either directly or through m_6973_, and it has to run
 * before rendering so that the parts hold that frame's values. Rendering goes through the authored
 * mesh when there is one and through the part tree otherwise.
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

/**
 * 青丘骨骼模型：从动画 JSON 读取各动作片段的关键帧，并叠加尾部摆动。
 */
public class QingqiuRig extends HierarchicalModel<LivingEntity> {
    private final ModelPart root;
    /**
     * Keyed by the bundle's top-level JSON keys, such as "idle" or "walk", and filled once in the
     * constructor.
     */
    private final Map<String, AnimationDefinition> clips = new HashMap<>();
    private final Vector3f scratch = new Vector3f();
    private final ResourceLocation texture;
    private final QingqiuTailMotion tailMotion;
    /**
     * Null unless the texture id is one of the two authored variants, and m_7695_ branches on that
     * null.
     */
    private final QingqiuAuthoredMesh authoredMesh;

    public QingqiuRig(ModelPart baked, String id) {
        // Uses one id for both texture and animation under the "qingqiu/" folder, so id "beast_3"
        // becomes "qingqiu/beast_3" for both.
        this(baked, "qingqiu/" + id, "qingqiu/" + id);
    }

    public QingqiuRig(ModelPart baked, String textureId, String animationId) {
        this.root = baked.m_171324_("root");
        this.texture = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "textures/entity/" + textureId + ".png");
        ResourceLocation animFile = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "animations/" + animationId + ".json");
        // A read or parse failure of any kind is rewrapped so that construction fails rather than
        // leaving a partial clip map. This includes a malformed clip or an unknown channel key
        // thrown from parse.
        try (var reader = new InputStreamReader(
                Minecraft.m_91087_().m_91098_().m_215593_(animFile).m_215507_(), StandardCharsets.UTF_8)) {
            JsonObject bundle = JsonParser.parseReader(reader).getAsJsonObject();
            bundle.entrySet().forEach(entry -> clips.put(entry.getKey(),
                    parse(entry.getValue().getAsJsonObject())));
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Cannot load native rig " + animationId, error);
        }
        // Built after root and clips are assigned because the tail driver looks parts up through
        // this rig.
        this.tailMotion = new QingqiuTailMotion(this, animationId);
        this.authoredMesh = textureId.equals("qingqiu/mistress") || textureId.equals("qingqiu/daughter")
                ? new QingqiuAuthoredMesh(root, textureId) : null;
    }

    private static AnimationDefinition parse(JsonObject clip) {
        var builder = AnimationDefinition.Builder.m_232275_(clip.get("animation_length").getAsFloat());
        // m_232274_ is applied only when "loop" is present and true, so a missing key means the
        // clip does not loop.
        if (clip.has("loop") && clip.get("loop").getAsBoolean()) builder.m_232274_();
        JsonObject bones = clip.getAsJsonObject("bones");
        for (var bone : bones.entrySet()) {
            JsonObject channels = bone.getValue().getAsJsonObject();
            for (var ch : channels.entrySet()) {
                // Only rotation, position and scale channels are accepted, and any other key
                // aborts the whole load through the constructor's catch.
                AnimationChannel.Target target = switch (ch.getKey()) {
                    case "rotation" -> AnimationChannel.Targets.f_232251_;
                    case "position" -> AnimationChannel.Targets.f_232250_;
                    case "scale" -> AnimationChannel.Targets.f_232252_;
                    default -> throw new IllegalArgumentException(ch.getKey());
                };
                List<Keyframe> keys = new ArrayList<>();
                List<Map.Entry<String, JsonElement>> sorted = new ArrayList<>(ch.getValue().getAsJsonObject().entrySet());
                // Keyframe times arrive as JSON keys, which are strings, so they are sorted by
                // numeric value. For example, "0.5", "0.25", "1" becomes 0.25, 0.5, 1.
                sorted.sort(Comparator.comparingDouble(e -> Double.parseDouble(e.getKey())));
                for (var kf : sorted) {
                    JsonArray v = kf.getValue().getAsJsonArray();
                    // Each keyframe value must be an array of at least three numbers, and any
                    // extra entries are ignored.
                    float x = v.get(0).getAsFloat(), y = v.get(1).getAsFloat(), z = v.get(2).getAsFloat();
                    Vector3f value = switch (ch.getKey()) {
                        case "rotation" -> KeyframeAnimations.m_253186_(x, y, z);
                        case "position" -> KeyframeAnimations.m_253126_(x, y, z);
                        default -> KeyframeAnimations.m_253004_(x, y, z);
                    };
                    keys.add(new Keyframe(Float.parseFloat(kf.getKey()), value, AnimationChannel.Interpolations.f_232229_));
                }
                // A channel whose time map is empty adds nothing for that bone.
                if (!keys.isEmpty()) builder.m_232279_(bone.getKey(), new AnimationChannel(target, keys.toArray(Keyframe[]::new)));
            }
        }
        return builder.m_232282_();
    }

    public ResourceLocation texture() { return texture; }
    /**
     * An unknown clip name falls back to "idle", and if the bundle has no "idle" either, the
     * result is null.
     */
    public AnimationDefinition clip(String name) { return clips.getOrDefault(name, clips.get("idle")); }
    public ModelPart part(String name) { return m_233393_(name).orElseThrow(); }

    /** 沿父链把模型空间矩阵摆到指定骨骼。 */
    public void transformPath(PoseStack pose, String... path) {
        // m_104299_ is applied on root first and then on each part reached by name, in order. The
        // path therefore has to list names from the root down the chain.
        ModelPart current = root;
        current.m_104299_(pose);
        for (String name : path) {
            current = current.m_171324_(name);
            current.m_104299_(pose);
        }
    }

    /** mask bit0=尾1…bit8=尾9。 */
    public void pose(String clip, float ticks, int visibilityMask) {
        pose(clip, ticks, visibilityMask, ticks);
    }

    /** ticks 采样动画曲线；motionAge 单独推进尾部摆动。 */
    public void pose(String clip, float ticks, int visibilityMask, float motionAge) {
        // 关键：没任何通道能覆盖的骨必须还原 rest pose，否则上一状态的旋转会残留。
        root.m_171331_().forEach(part -> {
            part.m_233569_();
            // Every part starts visible again, and only the nine tail roots are then set from the
            // mask below.
            part.f_104207_ = true;
        });
        AnimationDefinition definition = clip(clip);
        // Ticks become milliseconds at 50 ms each, with negatives clamped to zero, so 40.5 ticks
        // gives 2025 ms.
        long ms = (long) (Math.max(0F, ticks) * 50F);
        KeyframeAnimations.m_232319_(this, definition, ms, 1.0f, scratch);
        // Tail sway is added after keyframe sampling so that it builds on the sampled values.
        // motionAge can advance separately from ticks.
        tailMotion.apply(clip, motionAge);
        for (int i = 1; i <= 9; i++) {
            // Bit i-1 controls tail_0i_1, so mask 0b000000101 shows tails 1 and 3 and hides the
            // rest. Tails the model lacks are skipped.
            final boolean visible = (visibilityMask & (1 << (i - 1))) != 0;
            m_233393_(String.format(Locale.ROOT, "tail_%02d_1", i))
                    .ifPresent(part -> part.f_104207_ = visible);
        }
    }

    @Override
    public ModelPart m_142109_() { return root; }

    @Override
    public void m_6973_(LivingEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float headYaw, float headPitch) {
        // Any limb swing amount above 0.1 picks walk, so 0.05 stays idle, and the mask shows all
        // nine tails.
        String clip = limbSwingAmount > 0.1F ? "walk" : "idle";
        pose(clip, ageInTicks, 0b1_1111_1111);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        if (authoredMesh != null) {
            authoredMesh.render(pose, consumer, light, overlay, red, green, blue, alpha);
        } else {
            root.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
        }
    }
}
