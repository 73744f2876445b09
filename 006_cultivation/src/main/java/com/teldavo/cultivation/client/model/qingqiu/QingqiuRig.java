/*
 * Drives a HierarchicalModel from keyframe clips read out of a JSON resource, and can hand drawing
 * to an authored mesh. The constructor loads every clip, fills the bone cache for each bone any
 * clip names, and looks up nine tail root parts. pose resets all parts and samples a clip at a
 * tick time. It then lets QingqiuTailMotion adjust the tails and finally applies the tail
 * visibility mask. The bones cache serves every m_233393_ call, so a name with no part is stored
 * as an empty Optional and is not looked up again.
 */
package com.teldavo.cultivation.client.model.qingqiu;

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
import java.util.Optional;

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
    /**
     * Cache of bone lookups by name; empty Optionals are kept too, so a missing name is resolved
     * only once.
     */
    private final Map<String, Optional<ModelPart>> bones = new HashMap<>();
    private final List<ModelPart> parts;
    /**
     * Slot i holds tail_0{i+1}_1, or null when the model has no such part; bit i of a pose mask
     * controls it.
     */
    private final ModelPart[] tailRoots = new ModelPart[9];
    private final Map<String, AnimationDefinition> clips = new HashMap<>();
    private final Vector3f scratch = new Vector3f();
    private final ResourceLocation texture;
    private final QingqiuTailMotion tailMotion;
    private final QingqiuAuthoredMesh authoredMesh;
    /**
     * Subtracted from the root's f_104201_ during the meditate clip: 1.5 for the qingqiu/daughter
     * texture, 0 for every other texture.
     */
    private final float meditationSoleLift;

    public QingqiuRig(ModelPart baked, String id) {
        // Uses one id for both texture and animation, each under qingqiu/.
        this(baked, "qingqiu/" + id, "qingqiu/" + id);
    }

    public QingqiuRig(ModelPart baked, String textureId, String animationId) {
        this(baked, textureId, animationId, "root");
    }

    public QingqiuRig(ModelPart baked, String textureId, String animationId, String rootName) {
        root = baked.m_171324_(rootName);
        bones.put(rootName, Optional.of(root));
        parts = root.m_171331_().toList();
        texture = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/" + textureId + ".png");
        meditationSoleLift = textureId.equals("qingqiu/daughter") ? 1.5F : 0F;
        var animation = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "native_animations/" + animationId + ".json");
        try (var reader = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(animation).m_215507_(), StandardCharsets.UTF_8)) {
            // Each top-level key is a clip name; a malformed clip, an unknown channel or an I/O
            // error becomes an IllegalStateException naming the animation id, so construction
            // fails instead of leaving a partial rig.
            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> clips.put(entry.getKey(), parse(entry.getValue().getAsJsonObject())));
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Cannot load native rig " + animationId, error);
        }
        // Runs after all clips are parsed, so every bone any clip animates is cached before the
        // first pose.
        for (var clip : clips.values()) for (var bone : clip.f_232257_().keySet()) m_233393_(bone);
        // Names are zero padded: i = 0 looks up tail_01_1 and i = 8 looks up tail_09_1.
        for (var i = 0; i < tailRoots.length; ++i) tailRoots[i] = m_233393_(String.format(Locale.ROOT, "tail_%02d_1", i + 1)).orElse(null);
        // Built after the tail roots, because it receives this rig.
        tailMotion = new QingqiuTailMotion(this, animationId);
        authoredMesh = textureId.equals("qingqiu/mistress") || textureId.equals("qingqiu/daughter") ? new QingqiuAuthoredMesh(root, textureId) : null;
    }

    /**
     * Converts one clip object: animation_length sets the duration and a loop flag set to true
     * makes it loop. bones maps each bone name to channels keyed rotation, position or scale, and
     * each channel maps a time string to a three-number array.
     */
    private static AnimationDefinition parse(JsonObject clip) {
        var builder = AnimationDefinition.Builder.m_232275_(clip.get("animation_length").getAsFloat());
        if (clip.has("loop") && clip.get("loop").getAsBoolean()) builder.m_232274_();
        for (var bone : clip.getAsJsonObject("bones").entrySet()) {
            for (var channel : bone.getValue().getAsJsonObject().entrySet()) {
                var target = switch (channel.getKey()) {
                    case "rotation" -> AnimationChannel.Targets.f_232251_;
                    case "position" -> AnimationChannel.Targets.f_232250_;
                    case "scale" -> AnimationChannel.Targets.f_232252_;
                    // Any other channel key aborts the whole load.
                    default -> throw new IllegalArgumentException(channel.getKey());
                };
                var keys = new ArrayList<Keyframe>();
                var entries = new ArrayList<>(channel.getValue().getAsJsonObject().entrySet());
                // Keyframes must be in time order; sorting by numeric value puts "2" before "10",
                // which string order would not.
                entries.sort(Comparator.comparingDouble(entry -> Double.parseDouble(entry.getKey())));
                for (var key : entries) {
                    var vector = key.getValue().getAsJsonArray();
                    var x = vector.get(0).getAsFloat();
                    var y = vector.get(1).getAsFloat();
                    var z = vector.get(2).getAsFloat();
                    var value = switch (channel.getKey()) {
                        case "rotation" -> KeyframeAnimations.m_253186_(x, y, z);
                        case "position" -> KeyframeAnimations.m_253126_(x, y, z);
                        default -> KeyframeAnimations.m_253004_(x, y, z);
                    };
                    // Every keyframe uses the same interpolation f_232229_; the time is the key
                    // string parsed as a float.
                    keys.add(new Keyframe(Float.parseFloat(key.getKey()), value, AnimationChannel.Interpolations.f_232229_));
                }
                // A channel with no keyframes is dropped rather than added empty.
                if (!keys.isEmpty()) {
                    builder.m_232279_(bone.getKey(), new AnimationChannel(target, keys.toArray(Keyframe[]::new)));
                }
            }
        }
        return builder.m_232282_();
    }

    public ResourceLocation texture() { return texture; }
    /**
     * computeIfAbsent stores the superclass result, empty or not, so repeated misses cost one map
     * lookup.
     */
    @Override public Optional<ModelPart> m_233393_(String name) { return bones.computeIfAbsent(name, boneName -> super.m_233393_(boneName)); }
    /**
     * Unknown names fall back to the idle clip; if there is no idle clip either, this returns
     * null.
     */
    public AnimationDefinition clip(String name) { return clips.getOrDefault(name, clips.get("idle")); }
    /**
     * Throws NoSuchElementException when the bone does not exist.
     */
    public ModelPart part(String name) { return m_233393_(name).orElseThrow(); }

    /**
     * Calls m_104299_ for the root and then for each named part in turn, each looked up under the
     * previous one, so the names must form a parent-to-child chain below the root.
     */
    public void transformPath(PoseStack pose, String... names) {
        var at = root;
        at.m_104299_(pose);
        for (var name : names) { at = at.m_171324_(name); at.m_104299_(pose); }
    }

    public void pose(String name, float ticks, int mask) {
        pose(name, ticks, mask, ticks);
    }

    public void pose(String name, float ticks, int mask, float motionAge) {
        // Every part is reset with m_233569_ and shown before sampling, so nothing from the
        // previous frame carries into this one.
        for (var part : parts) { part.m_233569_(); part.f_104207_ = true; }
        // Ticks become milliseconds at 50 per tick, with negatives clamped to 0: 30 ticks samples
        // the clip at 1500.
        KeyframeAnimations.m_232319_(this, clip(name), (long)(Math.max(0F, ticks) * 50F), 1F, scratch);
        if (name.equals("meditate")) root.f_104201_ -= meditationSoleLift;
        // Tail motion runs after the clip so its changes land on top of the keyframes; motionAge
        // may differ from the clip time.
        tailMotion.apply(name, motionAge);
        // Bit i of mask shows tail i + 1: mask 0b101 shows tails 1 and 3 and hides the rest, and
        // 0x1FF shows all nine.
        for (var i = 0; i < tailRoots.length; ++i)
            if (tailRoots[i] != null) tailRoots[i].f_104207_ = (mask & (1 << i)) != 0;
    }

    @Override public ModelPart m_142109_() { return root; }
    /**
     * Chooses walk when amount exceeds 0.1 and idle otherwise, with all tails shown.
     */
    @Override public void m_6973_(LivingEntity owner, float limb, float amount, float age, float yaw, float pitch) { pose(amount > 0.1F ? "walk" : "idle", age, 0x1FF); }
    /**
     * The mistress and daughter textures draw through their authored mesh instead of the part
     * tree.
     */
    @Override public void m_7695_(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a) {
        if (authoredMesh != null) authoredMesh.render(pose, vertices, light, overlay, r, g, b, a);
        else root.m_104306_(pose, vertices, light, overlay, r, g, b, a);
    }
}
