/*
 * Tracks a per-entity staff gesture on the client and turns it into arm poses, a held-item
 * rotation and a first-person offset. Server packets go into STATES, keyed by UUID, and each entry
 * records the local clock at the moment it arrived. An entry is dropped after 20 ticks without a
 * refresh, and the whole map is cleared when the client level object changes. Pressing attack
 * while holding the staff is swallowed here, and an attack packet goes to the server instead.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.network.MengPoStaffAttackPacket;
import com.teldavo.cultivation.network.MengPoStaffStatePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/** Client-side state and posing for the Meng Po staff gesture. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MengPoStaffMotion {
    /**
     * ground chooses which keyframe set is used. age is the gesture tick reported by the server,
     * and received is the value of clock when the packet arrived.
     */
    private record State(LivingEntity entity, boolean ground, int age, int received) {
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    private static ClientLevel world;
    /**
     * Counts client END ticks that ran while m_91104_() was false. It is reset to zero with the
     * map, so every received value is measured against the current level.
     */
    private static int clock;

    /**
     * The true flag marks this pose as two-handed, and pose() sets both arms.
     */
    public static final HumanoidModel.ArmPose POSE = HumanoidModel.ArmPose.create(
        "TELDAVO_MENGPO_STAFF", true, MengPoStaffMotion::pose);
    public static final HumanoidModel.ArmPose HOLD = HumanoidModel.ArmPose.create(
        "TELDAVO_MENGPO_HOLD", false, (model, entity, arm) -> {
            // Fixed angles for the arm holding the staff: the first field is -0.30 rad, the second
            // is zero and the third is mirrored, +0.65 on the right and -0.65 on the left.
            ModelPart part = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
            part.f_104203_ = -0.30F;
            part.f_104204_ = 0.0F;
            part.f_104205_ = arm == HumanoidArm.RIGHT ? 0.65F : -0.65F;
        });

    public static void grip(LivingEntity owner, ItemStack stack, HumanoidArm arm, PoseStack pose) {
        if (!(owner instanceof Player) || !stack.m_150930_(ModItems.MENG_PO_STAFF.get())) return;
        EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(owner);
        if (!(renderer instanceof LivingEntityRenderer<?,?> living)
            || !(living.m_7200_() instanceof HumanoidModel<?> model)) return;
        ModelPart held = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        // Gesture state is looked up only for the arm that matches owner.m_5737_(). The other arm
        // always gets an extension of zero.
        State s = arm == owner.m_5737_() ? state(owner) : null;
        float time = s == null ? 0.0F : age(s, Minecraft.m_91087_().m_91296_());
        // Eases in over ticks 29 to 37 and out over ticks 52 to 72, and stays zero for ground
        // gestures. At time 33 it is smooth(0.5) × (1 − 0) = 0.5, and at time 62 it is 1 × (1 −
        // smooth(0.5)) = 0.5.
        float extension = s == null || s.ground() ? 0.0F
            : smooth((time - 29.0F) / 8.0F) * (1.0F - smooth((time - 52.0F) / 20.0F));
        // Rebuilds the arm's rotation from its three angles plus a fixed −90° about X and 180°
        // about Y, then inverts it so the item no longer follows the arm. It then tilts the item
        // by extension × 90° about X and 180° about Z.
        var rotation = new Quaternionf()
            .rotateZ(held.f_104205_).rotateY(held.f_104204_).rotateX(held.f_104203_)
            .rotateX(-Mth.HALF_PI).rotateY(Mth.PI)
            .invert()
            .mul(new Quaternionf().rotateX(Mth.HALF_PI * extension).rotateZ(Mth.PI));
        pose.m_252781_(rotation);
        // The scale is 1/0.9375, about 1.067 on each axis.
        pose.m_85841_(1.0F / 0.9375F, 1.0F / 0.9375F, 1.0F / 0.9375F);
    }

    /**
     * Smoothstep: input is clamped to 0..1, so any value below 0 gives 0 and any value above 1
     * gives 1.
     */
    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private MengPoStaffMotion() {
    }

    public static void receive(MengPoStaffStatePacket p) {
        // Runs first so that state from an earlier level is cleared before this packet is judged.
        resetWorld();
        if (world == null || !world.m_46472_().m_135782_().equals(p.dimension())) return;
        // A negative age stops the gesture at once.
        if (p.age() < 0) {
            STATES.remove(p.uuid());
            return;
        }
        Entity e = world.m_6815_(p.entityId());
        // The id must resolve to a living entity with the same UUID, and ages of 72 or more are
        // ignored because the keyframes end at 72.
        if (e instanceof LivingEntity living && living.m_20148_().equals(p.uuid())
            && p.age() < 72)
            STATES.put(p.uuid(), new State(living, p.ground(), p.age(), clock));
    }

    private static void resetWorld() {
        ClientLevel w = Minecraft.m_91087_().f_91073_;
        // Compared by reference, so any new level object clears all state and restarts the clock.
        if (w != world) {
            STATES.clear();
            world = w;
            clock = 0;
        }
    }

    private static State state(LivingEntity e) {
        resetWorld();
        State s = STATES.get(e.m_20148_());
        // Returns null when the stored entity object differs from the one passed in, or on m_6084_
        // false, m_213877_ true, 20 or more ticks since receipt, or when the m_21205_ stack is not
        // the staff.
        return s == null || s.entity() != e || !e.m_6084_() || e.m_213877_()
            || clock - s.received() >= 20 || !e.m_21205_().m_150930_(ModItems.MENG_PO_STAFF.get()) ? null : s;
    }

    public static boolean active(LivingEntity e) {
        return state(e) != null;
    }

    private static float age(State s, float partial) {
        // Extrapolate from the last received age by at most five ticks.
        return s.age() + Math.min(5.0F, Math.max(0.0F, clock - s.received() + partial));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        resetWorld();
        if (Minecraft.m_91087_().m_91104_()) return;
        clock++;
        // Prunes with the same rules as state(), apart from the item check, so the map does not
        // keep dead entries.
        STATES.values().removeIf(s -> clock - s.received() >= 20 || s.entity().m_213877_()
            || !s.entity().m_6084_());
    }

    /**
     * Runs at HIGHEST priority so it can cancel the attack before lower-priority handlers see it,
     * and it acts only with no screen open (f_91080_ null).
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!e.isAttack() || mc.f_91074_ == null || mc.f_91080_ != null
            || !mc.f_91074_.m_21205_().m_150930_(ModItems.MENG_PO_STAFF.get())) return;
        e.setCanceled(true);
        e.setSwingHand(false);
        // No packet is sent while a gesture is already active or while m_41519_ reports the staff;
        // the input is still cancelled in those cases.
        if (!active(mc.f_91074_) && !mc.f_91074_.m_36335_().m_41519_(ModItems.MENG_PO_STAFF.get()))
            ModNetwork.CHANNEL.sendToServer(new MengPoStaffAttackPacket(
                mc.f_91074_.m_150109_().f_35977_, mc.f_91074_.m_21205_().m_41777_()));
    }

    /** Samples the keyframed arm angles (given in degrees) and returns them in radians. */
    public static float[] sample(boolean ground, float age) {
        // Each row holds a tick and then five angles: held X, held Y, held Z, free X and free Z.
        // The ground set ends at tick 57 and the air set at tick 72.
        float[][] keys = ground ? new float[][] {
            {0, -17, 0, +37, -12, 0},
            {12, -148, -12, -12, -40, 14},
            {21, -155, -8, -10, -48, 18},
            {25, -20, 0, +35, -32, 12},
            {39, -20, 0, +35, -32, 12},
            {57, -17, 0, +37, -12, 0}
        } : new float[][] {
            {0, -17, 0, +37, -12, 0},
            {18, -142, -18, -20, -38, 20},
            {29, -136, -24, -18, -48, 22},
            {37, -88, -5, -4, -56, 18},
            {52, -88, -5, -4, -56, 18},
            {72, -17, 0, +37, -12, 0}
        };
        // Finds the first key past age, capped at the last key, so ages past the end clamp t to 1.
        // Air at age 15: i is 1, t = 15/18 ≈ 0.833, and after smoothing t ≈ 0.926.
        int i = 1;
        while (i < keys.length - 1 && age > keys[i][0]) i++;
        float t = Mth.m_14036_((age - keys[i - 1][0]) / (keys[i][0] - keys[i - 1][0]), 0, 1);
        t = t * t * (3 - 2 * t);
        float[] v = new float[5];
        for (int j = 0; j < 5; j++) v[j] = Mth.m_14179_(t, keys[i - 1][j + 1], keys[i][j + 1]) * Mth.PI / 180.0F;
        return v;
    }

    private static void pose(HumanoidModel<?> model, LivingEntity e, HumanoidArm hand) {
        State s = state(e);
        if (s == null) return;
        float[] v = sample(s.ground(), age(s, Minecraft.m_91087_().m_91296_()));
        // Left-handed use mirrors the Y and Z angles. The free arm's Y angle is set to zero.
        int sign = hand == HumanoidArm.RIGHT ? 1 : -1;
        ModelPart held = sign == 1 ? model.f_102811_ : model.f_102812_;
        ModelPart free = sign == 1 ? model.f_102812_ : model.f_102811_;
        model.f_102608_ = 0.0F;
        held.f_104203_ = v[0];
        held.f_104204_ = v[1] * sign;
        held.f_104205_ = v[2] * sign;
        free.f_104203_ = v[3];
        free.f_104204_ = 0.0F;
        free.f_104205_ = v[4] * sign;
    }

    /** Blend the thrusting arm into first-person without taking over the camera. */
    public static boolean firstPerson(PoseStack pose, LivingEntity player, HumanoidArm arm, float partial) {
        State s = state(player);
        if (s == null || arm != player.m_5737_()) return false;
        float[] v = sample(s.ground(), age(s, partial));
        // lift maps the held arm's raised X angle into 0..1. At rest (−17°, about −0.297 rad) it
        // is 0. At −142° it is (2.478 − 0.30)/2.4 ≈ 0.91.
        float lift = Mth.m_14036_((-v[0] - 0.30F) / 2.4F, 0, 1);
        int sign = arm == HumanoidArm.RIGHT ? 1 : -1;
        pose.m_85837_(sign * (0.56 - 0.16 * lift), -0.52 + 0.55 * lift, -0.72 - 0.18 * lift);
        pose.m_252781_(Axis.f_252529_.m_252977_(-lift * 38.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(sign * lift * 12.0F));
        // Returning true tells the caller the transform was applied. A false return leaves the
        // pose stack untouched.
        return true;
    }
}
