/*
 * Poses vanilla humanoid models and places held items and the banner mesh from bone matrices
 * sampled from the body rig. apply runs before drawing and reset after it: apply stores both arm
 * poses in SAVED and the prior visibility of the parts it hides in VISIBILITY, keyed by model, and
 * reset writes them back and drops them. frame picks a clip and time from the entity's active
 * cast, or from walk speed when there is none. outfitFrame mirrors its arm bones, and bannerFrame
 * re-expresses it relative to the banner bone. held draws from these frames, and the weak maps let
 * entries for discarded models be collected.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Poses vanilla humanoid models and held items from the Tianku rig. */
public final class TiankuPlayerPose {
    /**
     * Index 0 holds f_102812_'s pose and index 1 f_102811_'s, the same order reset restores them
     * in.
     */
    private static final Map<HumanoidModel<?>, PartPose[]> SAVED = new WeakHashMap<>();
    /**
     * Per model, the visibility each hidden part had before clothing cleared it; an
     * IdentityHashMap so parts compare by reference.
     */
    private static final Map<HumanoidModel<?>, Map<ModelPart, Boolean>> VISIBILITY = new WeakHashMap<>();

    public static void reset(HumanoidModel<?> m, LivingEntity owner) {
        // remove rather than get, so a model is restored once and a later frame where apply made
        // no change is not rolled back to stale poses.
        PartPose[] old = SAVED.remove(m);
        if (old != null) {
            m.f_102812_.m_171322_(old[0]);
            m.f_102811_.m_171322_(old[1]);
        }
        Map<ModelPart, Boolean> flags = VISIBILITY.remove(m);
        // The stored flags are dropped in every case but written back only when owner.m_5833_() is
        // false, the same condition under which apply hides parts.
        if (flags != null && !owner.m_5833_()) flags.forEach((p, v) -> p.f_104207_ = v);
    }

    public static Matrix4f[] frame(LivingEntity e) {
        TiankuCast cast = TiankuClient.animation(e);
        // With a cast the clock is the cast's age; otherwise the entity's own f_19797_ counter.
        // Both get the same client-side offset added.
        float t = cast == null ? e.f_19797_ + Minecraft.m_91087_().m_91296_() : cast.age() + Minecraft.m_91087_().m_91296_();
        // Without a cast, a f_267362_.m_267731_() value of 0.05 selects "walk", while exactly 0.03
        // still selects "idle". With a cast, TiankuRules.clip maps the spell to its clip.
        return MoyuanPose.sample(TiankuRig.body(), cast == null
                ? (e.f_267362_.m_267731_() > 0.03f ? "walk" : "idle") : TiankuRules.clip(cast.originatingSpell()), t);
    }

    /** Players are drawn slightly enlarged. */
    public static float appearanceScale(LivingEntity e) {
        // 1.0666667 is 16/15, so players come out about 6.7 % larger.
        return e instanceof Player ? 1.0666667f : 1.0f;
    }

    /** Whether the slot holds a Tianku armor piece. */
    private static boolean wearing(LivingEntity e, net.minecraft.world.entity.EquipmentSlot slot) {
        return e.m_6844_(slot).m_41720_() instanceof TiankuArmorItem;
    }

    private static HumanoidArm bannerSide(LivingEntity e) {
        // heldSide is true only when the banner is in the m_21206_ stack and not the m_21205_ one.
        // In that case the side flips through m_20828_, the call apply uses for the off hand. A
        // banner in both stacks or in neither keeps the m_5737_ side.
        boolean heldSide = e.m_21206_().m_150930_(TiankuContent.BANNER.get())
                && !e.m_21205_().m_150930_(TiankuContent.BANNER.get());
        return heldSide ? e.m_5737_().m_20828_() : e.m_5737_();
    }

    /** True when the banner sits on the right side, so the arm bones are mirrored. */
    public static boolean mirrorsArms(LivingEntity e) {
        return bannerSide(e) == HumanoidArm.RIGHT;
    }

    /** The frame with the arm bones mirrored in X when the arms are mirrored. */
    public static Matrix4f[] outfitFrame(LivingEntity e) {
        Matrix4f[] f = frame(e);
        if (mirrorsArms(e)) {
            for (int i = 0; i < f.length; i++) {
                // descendant walks parent links, so the arm bones themselves and every bone
                // anywhere below them are mirrored.
                if (TiankuRig.descendant(i, "arm_l") || TiankuRig.descendant(i, "arm_r")) {
                    // Left-multiplying by scaling(-1, 1, 1) negates X of the bone's transform: a
                    // bone at (0.3, 1.2, 0) ends up at (-0.3, 1.2, 0).
                    f[i] = new Matrix4f().scaling(-1, 1, 1).mul(f[i]);
                }
            }
        }
        return f;
    }

    private static void clothing(HumanoidModel<?> m, LivingEntity e) {
        // Each worn Tianku piece adds the vanilla parts it replaces; PlayerModel contributes its
        // extra parts for the chest and legs slots.
        java.util.ArrayList<ModelPart> hidden = new java.util.ArrayList<>();
        if (wearing(e, net.minecraft.world.entity.EquipmentSlot.HEAD)) {
            java.util.Collections.addAll(hidden, m.f_102808_, m.f_102809_);
        }
        if (wearing(e, net.minecraft.world.entity.EquipmentSlot.CHEST)) {
            java.util.Collections.addAll(hidden, m.f_102810_, m.f_102812_, m.f_102811_);
        }
        if (wearing(e, net.minecraft.world.entity.EquipmentSlot.LEGS)) {
            java.util.Collections.addAll(hidden, m.f_102814_, m.f_102813_);
        }
        if (m instanceof PlayerModel<?> p) {
            if (wearing(e, net.minecraft.world.entity.EquipmentSlot.CHEST)) {
                java.util.Collections.addAll(hidden, p.f_103378_, p.f_103374_, p.f_103375_);
            }
            if (wearing(e, net.minecraft.world.entity.EquipmentSlot.LEGS)) {
                java.util.Collections.addAll(hidden, p.f_103376_, p.f_103377_);
            }
        }
        // With no piece worn nothing is recorded, so reset finds no flags and leaves visibility
        // alone.
        if (!hidden.isEmpty()) {
            java.util.IdentityHashMap<ModelPart, Boolean> flags = new java.util.IdentityHashMap<>();
            for (ModelPart p : hidden) {
                // Read before clearing so reset writes back the prior value, which may already
                // have been false.
                flags.put(p, p.f_104207_);
                // Restored in reset.
                p.f_104207_ = false;
            }
            // Replaces any earlier entry for this model, so only the latest frame's flags are
            // restored.
            VISIBILITY.put(m, flags);
        }
    }

    public static void apply(HumanoidModel<?> m, LivingEntity e) {
        // Returns before hiding or posing anything, which matches reset skipping the visibility
        // restore in the same case.
        if (e.m_5833_()) return;
        clothing(m, e);
        boolean morph = e instanceof Player || e instanceof TiankuEntity;
        // Only players and TiankuEntity are posed, and only while BannerSouls.held(e) fails its
        // m_41619_ check or a cast animation is running.
        if (morph && (!BannerSouls.held(e).m_41619_() || TiankuClient.animation(e) != null)) {
            // Snapshot taken before any angle changes so reset can undo both rig and banner
            // adjustments.
            SAVED.put(m, new PartPose[]{m.f_102812_.m_171308_(), m.f_102811_.m_171308_()});

            // Arm angles come from the rig only during a cast; holding alone keeps the vanilla arm
            // angles until the banner override below.
            if (TiankuClient.animation(e) != null) {
                Matrix4f[] f = frame(e);
                arm(m.f_102812_, f[TiankuRig.bone("arm_l")], f[TiankuRig.bone("hand_l")]);
                arm(m.f_102811_, f[TiankuRig.bone("arm_r")], f[TiankuRig.bone("hand_r")]);
            }
            // Runs after the rig angles, so a banner hand's fixed pose wins over them. Example: a
            // banner in the off hand with the main arm on the right sets the left arm's Z to
            // -0.65.
            for (InteractionHand hand : InteractionHand.values()) {
                if (e.m_21120_(hand).m_150930_(TiankuContent.BANNER.get())) {
                    HumanoidArm side = hand == InteractionHand.MAIN_HAND ? e.m_5737_() : e.m_5737_().m_20828_();
                    ModelPart part = side == HumanoidArm.RIGHT ? m.f_102811_ : m.f_102812_;
                    part.f_104203_ = -0.3f;
                    part.f_104204_ = 0f;
                    part.f_104205_ = side == HumanoidArm.RIGHT ? 0.65f : -0.65f;
                }
            }
            // Suppress the attack swing while posed.
            m.f_102608_ = 0f;
        }
    }

    /** Player model-space arm angles recovered from rig-space shoulder->hand directions. */
    private static void arm(ModelPart part, Matrix4f shoulder, Matrix4f hand) {
        // Only the two translations matter: the arm is aimed along the unit direction from
        // shoulder to hand, and bone rotation is ignored.
        Vector3f d = hand.getTranslation(new Vector3f()).sub(shoulder.getTranslation(new Vector3f())).normalize();
        float x = -d.x, y = -d.y, z = d.z;
        // A direction of (0, -1, 0) gives y = 1, z = 0, so X is atan2(0, 1) = 0 and Z is 0, the
        // rest pose; (0, 0, 1) gives X = atan2(1, 0) = π/2 and Z = 0.
        part.f_104203_ = (float) Math.atan2(z, y);
        part.f_104204_ = 0f;
        part.f_104205_ = (float) Math.atan2(-x, Math.sqrt(y * y + z * z));
    }

    /** Draws a held item or banner from the rig pose; false leaves it to vanilla rendering. */
    public static boolean held(LivingEntity e, ItemStack s, HumanoidArm side, PoseStack p, MultiBufferSource out, int light) {
        // Non-players without the chest piece are left to vanilla rendering.
        if (!(e instanceof Player) && !wearing(e, net.minecraft.world.entity.EquipmentSlot.CHEST)) return false;
        if (!s.m_150930_(TiankuContent.BANNER.get())) {
            // Other held items follow the rig's hand bone while the chest piece is worn.
            if (!wearing(e, net.minecraft.world.entity.EquipmentSlot.CHEST) || s.m_41619_()) return false;
            boolean mirrored = bannerSide(e) == HumanoidArm.RIGHT;
            // The XOR swaps bones when the arms are mirrored: a RIGHT side with mirroring gives
            // false ^ true, which selects "hand_l".
            String hand = (side == HumanoidArm.LEFT) ^ mirrored ? "hand_l" : "hand_r";
            p.m_85836_();
            // The 1.501 offset and the (-size, -size, size) scale set up the same flipped origin
            // the banner branch uses before the bone matrix is applied.
            p.m_85837_(0, 1.501, 0);
            float size = appearanceScale(e);
            p.m_85841_(-size, -size, size);
            // outfitFrame rather than frame, so the item tracks the same mirrored arm bones the
            // outfit is drawn with.
            p.m_252931_(outfitFrame(e)[TiankuRig.bone(hand)]);
            p.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-90f));
            Minecraft.m_91087_().m_91291_().m_269128_(s,
                    side == HumanoidArm.RIGHT ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                            : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    light, OverlayTexture.f_118083_, p, out, e.m_9236_(), e.m_19879_());
            // Every path that pushes pops before returning true; both false returns happen before
            // any push.
            p.m_85849_();
            return true;
        }
        EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(e);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> living) || !(living.m_7200_() instanceof HumanoidModel<?> model)) return false;
        p.m_85836_();
        float scale = appearanceScale(e);
        if (wearing(e, net.minecraft.world.entity.EquipmentSlot.CHEST)) {
            // Anchor at the rig's banner bone, mirrored in X for the right hand.
            Vector3f tk = frame(e)[TiankuRig.bone("banner")].getTranslation(new Vector3f());
            if (side == HumanoidArm.RIGHT) tk.x = -tk.x;
            p.m_85837_(-tk.x * scale, 1.501 - tk.y * scale, tk.z * scale);
        } else {
        // Otherwise anchor at the hand end of the vanilla arm.
        ModelPart arm = side == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        // A fresh PoseStack isolates the arm's own transform, so the point (0, 0.625, 0) is taken
        // through that arm alone before being lowered by 0.55 times the scale.
        PoseStack arm_pose = new PoseStack(); arm.m_104299_(arm_pose);
        Vector3f hand = arm_pose.m_85850_().m_252922_().transformPosition(new Vector3f(0, 0.625f, 0));
        p.m_252880_(hand.x, hand.y - 0.55f * scale, hand.z);
        }
        p.m_85841_(-scale, -scale, scale);
        // bannerFrame puts the banner bone at identity, so the mesh hangs from the anchor chosen
        // above.
        MoyuanMesh.draw(TiankuRig.banner(), bannerFrame(e), p,
                out.m_6299_(net.minecraft.client.renderer.RenderType.m_110458_(TiankuClient.BODY)),
                light, OverlayTexture.f_118083_, 1f);
        p.m_85849_();
        return true;
    }

    /** The body frame expressed relative to the banner bone. */
    public static Matrix4f[] bannerFrame(LivingEntity e) {
        Matrix4f[] f = frame(e);
        // Copied before invert because JOML's invert changes the matrix it is called on, which
        // would otherwise overwrite the frame's banner bone.
        Matrix4f inv = new Matrix4f(f[TiankuRig.bone("banner")]).invert();
        // Each product starts from a copy because mul also works in place, and inv must stay
        // unchanged for the next bone; afterwards the banner bone's entry is identity.
        for (int i = 0; i < f.length; i++) f[i] = new Matrix4f(inv).mul(f[i]);
        return f;
    }
}
