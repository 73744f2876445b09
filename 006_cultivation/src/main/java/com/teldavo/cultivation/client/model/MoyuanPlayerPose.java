/*
 * Drives vanilla humanoid models of players and wandering cultivators from the Moyuan body rig.
 * state samples a bone frame once per entity per render time and caches it, choosing a clip from
 * the controlling cast or the held DuanchenItem. apply then hides parts covered by Moyuan armor,
 * saves the poses it changes and writes the bone frames onto the vanilla parts; reset must run
 * afterwards on the same model to put visibility and poses back. outfitFrame works the other way,
 * rebuilding rig frames from the vanilla parts when nothing animates, and held draws the sword
 * against the current frame.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;
import com.teldavo.cultivation.item.weapon.DuanchenItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Selects and applies the Moyuan player rig. */
public final class MoyuanPlayerPose {
    /**
     * active is true when a body-controlling cast exists or a DuanchenItem is returned by
     * m_21205_; only then does apply move the vanilla parts.
     */
    private record Frame(float time, Matrix4f[] bones, boolean active) {}

    /**
     * Keyed weakly by entity so entries go away with the entity; CACHE holds the last sampled
     * frame, and MOTION holds each entity's MoyuanMotion across frames.
     */
    private static final Map<LivingEntity, Frame> CACHE = new WeakHashMap<>();
    private static final Map<LivingEntity, MoyuanMotion> MOTION = new WeakHashMap<>();
    /**
     * The idle clip at tick 0 serves as the rest pose: it is both the inactive frame and the base
     * that outfitFrame rotates.
     */
    private static final Matrix4f[] BIND = MoyuanPose.sample(MoyuanPose.body(), "idle", 0);
    public static final float NECK_HEIGHT = 0;
    /**
     * Highest y of any vertex in the chest armor's collar_ meshes; orElseThrow makes class
     * initialization fail if there are none.
     */
    public static final float COLLAR_TOP =
            (float) MoyuanPose.armor(EquipmentSlot.CHEST).meshes().stream()
                    .filter(m -> m.name().startsWith("collar_")).flatMap(m -> m.vertices().stream())
                    .mapToDouble(MoyuanPose.Vertex::y).max().orElseThrow();
    /**
     * Distinct bone indices used by the head armor meshes, moved together with the head in
     * attachHead.
     */
    private static final int[] CROWN_BONES = MoyuanPose.armor(EquipmentSlot.HEAD).meshes().stream()
            .mapToInt(MoyuanPose.Mesh::bone).distinct().toArray();
    /**
     * Keyed by model instance; apply fills both maps and reset removes the entries, so each apply
     * needs a matching reset on the same model.
     */
    private static final Map<HumanoidModel<?>, PartPose[]> RESTORE = new WeakHashMap<>();
    private static final Map<HumanoidModel<?>, Map<ModelPart, Boolean>> VISIBILITY = new WeakHashMap<>();

    /** Restores all model transforms mutated by apply. */
    public static void reset(HumanoidModel<?> model, LivingEntity owner) {
        // Entries are removed whether or not they are restored; flags are written back only when
        // m_5833_ is false.
        Map<ModelPart, Boolean> flags = VISIBILITY.remove(model);
        if (flags != null && !owner.m_5833_()) {
            flags.forEach((part, value) -> part.f_104207_ = value);
        }
        PartPose[] saved = RESTORE.remove(model);
        if (saved == null) {
            return;
        }
        ModelPart[] parts = parts(model);
        // saved is in parts() order, so index i refers back to the same part.
        for (int i = 0; i < parts.length; i++) {
            parts[i].m_171322_(saved[i]);
        }
    }

    private static ModelPart[] parts(HumanoidModel<?> m) {
        return new ModelPart[]{m.f_102810_, m.f_102808_, m.f_102809_, m.f_102812_,
                m.f_102811_, m.f_102814_, m.f_102813_};
    }

    /** Returns the owned body-control cast; non-innate casts come first, then the most recently clicked innate one. */
    public static MoyuanCastEntity animation(LivingEntity owner) {
        // Non-innate casts get key -1. An innate cast's key is ticks since its last click, so at
        // age 100 one clicked at 95 (key 5) wins over one clicked at 90 (key 10).
        return MoyuanCombat.owned(owner).stream().filter(MoyuanCastEntity::controlsBody)
                .min(Comparator.comparingDouble(c -> c.innate()
                        ? c.age() - c.lastClick() : -1)).orElse(null);
    }

    public static Matrix4f[] frame(LivingEntity owner) {
        return state(owner).bones;
    }

    private static Frame state(LivingEntity owner) {
        float partial = Minecraft.m_91087_().m_91296_();
        float time = owner.f_19797_ + partial;
        Frame cached = CACHE.get(owner);
        // An exact match on tick count plus partial tick lets the several calls made in one render
        // frame (apply, outfitFrame, held) share a single sample.
        if (cached != null && cached.time == time) {
            return cached;
        }
        MoyuanCastEntity cast = animation(owner);
        boolean held = owner.m_21205_().m_41720_() instanceof DuanchenItem;
        if (cast == null && !held) {
            // Reuses the static BIND array rather than sampling a new one.
            Frame idle = new Frame(time, BIND, false);
            CACHE.put(owner, idle);
            return idle;
        }
        // m_20096_ selects between ground and airborne variants: idle versus calm_flight without a
        // cast, or the flag passed to cast.animation.
        String clip = cast == null
                ? (owner.m_20096_() ? "idle" : "calm_flight")
                : cast.animation(!owner.m_20096_());
        // A cast plays from its own animationTicks; without one, the clip runs on the entity's
        // time.
        float ticks = cast == null ? time : cast.animationTicks() + partial;
        MoyuanMotion motion = MOTION.computeIfAbsent(owner, k -> new MoyuanMotion());
        motion.update(owner, partial);
        Matrix4f[] bones = MoyuanPose.sample(MoyuanPose.body(), clip, ticks,
                (n, p, r) -> motion.apply(n, p, r, cast == null && owner.m_20096_()));
        Frame result = new Frame(time, bones, cast != null || held);
        CACHE.put(owner, result);
        return result;
    }

    public static void apply(HumanoidModel<?> model, LivingEntity owner) {
        if (!(owner instanceof Player) && !(owner instanceof WanderingCultivatorEntity)) {
            return;
        }
        if (owner.m_5833_() || !owner.m_9236_().f_46443_) {
            return;
        }
        // Hiding happens before the early return below, so armored parts stay hidden even when the
        // pose is untouched; reset still restores them.
        clothing(model, owner);
        Frame state = state(owner);
        Matrix4f[] bones = state.bones;
        boolean robed = owner.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof MoyuanArmorItem;
        if (!state.active && !robed) {
            return;
        }
        ModelPart[] parts = parts(model);
        // Poses are saved before any change so that reset can undo orient, limb and the head move.
        PartPose[] saved = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) {
            saved[i] = parts[i].m_171308_();
        }
        RESTORE.put(model, saved);
        if (state.active) {
            // Bone indices are fixed positions in the body rig: 2 drives the body part, raised by
            // 0.3 rig units, 4 drives the head, and each limb takes a start bone and an end bone.
            orient(model.f_102810_, new Matrix4f(bones[2]).translate(0, .3f, 0));
            orient(model.f_102808_, bones[4]);
            limb(model.f_102812_, bones[12], bones[14], 9f);
            limb(model.f_102811_, bones[21], bones[23], 9f);
            limb(model.f_102814_, bones[15], bones[17], 10.5f);
            limb(model.f_102813_, bones[24], bones[26], 10.5f);
            model.f_102608_ = 0;
        }
        if (robed) {
            // Without an animation, the chest frame comes from outfitFrame, which rebuilds it from
            // the vanilla body part.
            Matrix4f chest = state.active ? bones[2] : outfitFrame(owner, model)[2];
            Vector3f seam = chest.transformPosition(new Vector3f(0, COLLAR_TOP + NECK_HEIGHT, 0));
            // Rig units map to model pixels as x to -16x, y to 24-16y and z to 16z; a seam at y
            // 1.5 puts the head pivot at 0, so the head sits on the robe collar.
            model.f_102808_.m_104227_(-16 * seam.x, 24 - 16 * seam.y, 16 * seam.z);
        }
        // f_102809_ copies the final head pose, including the collar offset.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    private static void clothing(HumanoidModel<?> m, LivingEntity owner) {
        ArrayList<ModelPart> hidden = new ArrayList<>();
        boolean robe = owner.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof MoyuanArmorItem;
        boolean legs = owner.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof MoyuanArmorItem;
        // The robe hides the body and both arms, and the leggings hide both legs; the PlayerModel
        // branch below hides the matching extra parts.
        if (robe) {
            java.util.Collections.addAll(hidden, m.f_102810_, m.f_102812_, m.f_102811_);
        }
        if (legs) {
            java.util.Collections.addAll(hidden, m.f_102814_, m.f_102813_);
        }
        if (m instanceof PlayerModel<?> p) {
            if (robe) {
                java.util.Collections.addAll(hidden, p.f_103378_, p.f_103374_, p.f_103375_);
            }
            if (legs) {
                java.util.Collections.addAll(hidden, p.f_103376_, p.f_103377_);
            }
        }
        if (hidden.isEmpty()) {
            return;
        }
        // Keys by part instance and keeps the original f_104207_, so reset restores the earlier
        // value rather than forcing parts visible.
        IdentityHashMap<ModelPart, Boolean> flags = new IdentityHashMap<>();
        for (ModelPart part : hidden) {
            flags.put(part, part.f_104207_);
            part.f_104207_ = false;
        }
        VISIBILITY.put(m, flags);
    }

    private static void orient(ModelPart part, Matrix4f frame) {
        Vector3f p = frame.getTranslation(new Vector3f());
        part.m_104227_(-16 * p.x, 24 - 16 * p.y, 16 * p.z);
        Quaternionf q = frame.getNormalizedRotation(new Quaternionf());
        // Negating x and y matches the position mapping's flip of the X and Y axes, a half turn
        // about Z, before the ZYX Euler angles are extracted.
        q.set(-q.x, -q.y, q.z, q.w);
        Vector3f a = q.getEulerAnglesZYX(new Vector3f());
        part.m_171327_(a.x, a.y, a.z);
    }

    private static void limb(ModelPart part, Matrix4f shoulder, Matrix4f hand, float length) {
        Vector3f end = hand.getTranslation(new Vector3f());
        // Unit direction from shoulder to hand; x and y are then flipped into model axes.
        Vector3f d = new Vector3f(end).sub(shoulder.getTranslation(new Vector3f())).normalize();
        float x = -d.x, y = -d.y, z = d.z;
        // A limb pointing straight down gives x=0, y=1, z=0, so both angles are 0 and the part
        // keeps its hanging rest orientation.
        part.f_104203_ = (float) Math.atan2(z, y);
        part.f_104204_ = 0;
        part.f_104205_ = (float) Math.atan2(-x, Math.sqrt(y * y + z * z));
        // The pivot sits length pixels back from the hand along the limb, so the far end of the
        // part lands on the hand bone.
        part.m_104227_(-end.x * 16 - x * length,
                24 - end.y * 16 - y * length, end.z * 16 - z * length);
    }

    /**
     * Bone frames for geometry attached to the Moyuan player rig. An active animation supplies them
     * directly; otherwise each bone follows the vanilla part its limb root maps to, shifted when
     * crouching.
     */
    public static Matrix4f[] outfitFrame(LivingEntity owner, HumanoidModel<?> vanilla) {
        Frame state = state(owner);
        if (state.active) {
            return attachHead(state.bones, vanilla);
        }
        Matrix4f[] result = new Matrix4f[BIND.length];
        MoyuanPose.Rig rig = MoyuanPose.body();
        // Walks up parents until it reaches a bone named head, arm_l, arm_r, leg_l or leg_r, or
        // one whose parent index is 0 or less; that bone's name picks the vanilla part, and any
        // other name falls back to the body part.
        for (int i = 0; i < result.length; i++) {
            int ancestor = i;
            while (rig.bones().get(ancestor).parent() > 0) {
                String a = rig.bones().get(ancestor).name();
                if (a.equals("head") || a.equals("arm_l") || a.equals("arm_r")
                        || a.equals("leg_l") || a.equals("leg_r")) {
                    break;
                }
                ancestor = rig.bones().get(ancestor).parent();
            }
            String root = rig.bones().get(ancestor).name();
            ModelPart part = switch (root) {
                case "head" -> vanilla.f_102808_;
                case "arm_l" -> vanilla.f_102812_;
                case "arm_r" -> vanilla.f_102811_;
                case "leg_l" -> vanilla.f_102814_;
                case "leg_r" -> vanilla.f_102813_;
                default -> vanilla.f_102810_;
            };
            // The signs mirror orient's axis flip, turning the vanilla part's angles back into a
            // rig rotation.
            Matrix4f rotation = new Matrix4f().rotateZYX(part.f_104205_, -part.f_104204_, -part.f_104203_);
            Vector3f pivot = BIND[ancestor].getTranslation(new Vector3f());
            // Rotates the bind pose about the ancestor's bind pivot, so every bone under an arm
            // swings with the vanilla arm around its shoulder.
            result[i] = new Matrix4f().translate(pivot).mul(rotation)
                    .translate(new Vector3f(pivot).negate()).mul(BIND[i]);
            if (owner.m_6047_()) {
                // JOML translate post-multiplies, so the crouch shift is applied in each bone's
                // local frame.
                result[i].translate(0, -0.15f, 0.12f);
            }
        }
        return attachHead(result, vanilla);
    }

    /** Moves the rig's head bone and the crown bones to follow the vanilla host's head part. */
    private static Matrix4f[] attachHead(Matrix4f[] frames, HumanoidModel<?> host) {
        // Cloning keeps the cached frame's array from being overwritten; only entry 4 and the
        // crown bones are replaced, each with a new matrix.
        Matrix4f[] result = frames.clone();
        ModelPart h = host.f_102808_;
        // correction carries the rig head onto the vanilla head's pivot and rotation, so
        // correction times frames[4] reduces to exactly that host pose.
        Matrix4f correction = new Matrix4f()
                .translate(-h.f_104200_ / 16f, (24 - h.f_104201_) / 16f, h.f_104202_ / 16f)
                .rotateZYX(h.f_104205_, -h.f_104204_, -h.f_104203_)
                .mul(new Matrix4f(frames[4]).invert());
        result[4] = new Matrix4f(correction).mul(frames[4]);
        for (int bone : CROWN_BONES) {
            // Crown pieces take the same correction as the head so they move as one body.
            result[bone] = new Matrix4f(correction).mul(frames[bone]);
        }
        return result;
    }

    public static boolean held(LivingEntity owner, ItemStack stack, PoseStack pose,
                               MultiBufferSource out, int light) {
        // Returning false tells the caller that nothing was drawn here.
        if (!(owner instanceof Player) || !(stack.m_41720_() instanceof DuanchenItem)) {
            return false;
        }
        pose.m_85836_();
        // Move from the entity origin into the rig's flipped model space.
        pose.m_85837_(0, 1.5 + 0.001, 0);
        pose.m_85841_(-1, -1, 1);
        // The 1.5 offset equals the 24 pixels of the y mapping divided by 16, and the sword is
        // posed with frame(owner), the same cached sample the body uses this render frame.
        MoyuanMesh.draw(MoyuanPose.heldSword(), frame(owner), pose,
                out.m_6299_(RenderType.m_110458_(ResourceLocation.fromNamespaceAndPath(
                        "teldavo_cultivation", "moyuan/body.png"))), light,
                OverlayTexture.f_118083_, 1);
        pose.m_85849_();
        return true;
    }

}
