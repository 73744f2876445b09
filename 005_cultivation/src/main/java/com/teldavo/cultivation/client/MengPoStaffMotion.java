/*
 * Plays whole staff attack animations on the client from short state packets sent by the server.
 * receive stores a State for each UUID, stamped with the client clock. tick advances that clock
 * and drops states that are 20 ticks old or whose entity fails its checks, and a change of client
 * level clears everything. The arm pose, the held-item grip and the first-person offset each look
 * up the State, turn packet age plus elapsed ticks into a keyframe time, and sample the ground or
 * swing keyframe table. input turns attacks with the staff into attack request packets.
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

/** 服务端短状态包驱动的整段武器动画。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MengPoStaffMotion {
    /**
     * entity is kept so a lookup can demand the same instance, ground picks the keyframe table,
     * age is the packet's frame, and received is the clock value at arrival.
     */
    private record State(LivingEntity entity, boolean ground, int age, int received) {}
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * clock counts ticks that ran since the last level change and is compared with State.received.
     */
    private static ClientLevel world; private static int clock;

    /** 攻击动作期间的双臂姿态。 */
    public static final HumanoidModel.ArmPose POSE = HumanoidModel.ArmPose.create("TELDAVO_MENGPO_STAFF", true,
            MengPoStaffMotion::pose);

    /** 静止持杖姿态：手臂略抬并向外张开。 */
    public static final HumanoidModel.ArmPose HOLD = HumanoidModel.ArmPose.create("TELDAVO_MENGPO_HOLD", false,
            (model, entity, arm) -> {
                // Rotations in radians, with the Z spread mirrored between the two arms.
                ModelPart part = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
                part.f_104203_ = -0.3f; part.f_104204_ = 0f; part.f_104205_ = arm == HumanoidArm.RIGHT ? 0.65f : -0.65f;
            });

    private MengPoStaffMotion() {}

    public static void receive(MengPoStaffStatePacket packet) {
        resetWorld();
        // Packets are dropped when there is no level or they name another dimension.
        if (world == null || !world.m_46472_().m_135782_().equals(packet.dimension())) return;
        // A negative age is the stop signal and removes the entity's state.
        if (packet.age() < 0) { STATES.remove(packet.uuid()); return; }
        Entity entity = world.m_6815_(packet.entityId());
        // Stored only if the network id resolves to a living entity with the packet's UUID and the
        // age is below 72, the last swing keyframe.
        if (entity instanceof LivingEntity alive && alive.m_20148_().equals(packet.uuid()) && packet.age() < 72)
            STATES.put(packet.uuid(), new State(alive, packet.ground(), packet.age(), clock));
    }

    /**
     * Called first by receive, state and tick, so State entity references from a previous level
     * are never read.
     */
    private static void resetWorld() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != world) { STATES.clear(); world = level; clock = 0; }
    }

    private static State state(LivingEntity entity) {
        resetWorld();
        State state = STATES.get(entity.m_20148_());
        // A state counts only for this exact entity object, while it passes the m_6084_ and
        // m_213877_ checks, is under 20 clock ticks old, and still holds the staff in its main
        // hand.
        return state == null || state.entity != entity || !entity.m_6084_() || entity.m_213877_() || clock - state.received >= 20
                || !entity.m_21205_().m_150930_(ModItems.MENG_PO_STAFF.get()) ? null : state;
    }

    public static boolean active(LivingEntity entity) { return state(entity) != null; }

    /**
     * Extrapolates at most 5 ticks past the packet age: age 20 received at clock 100 gives 23.5 at
     * clock 103 with partial 0.5, and stops at 25.
     */
    private static float age(State state, float partialTick) {
        return state.age + Mth.m_14036_(clock - state.received + partialTick, 0f, 5f);
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        resetWorld();
        // The clock stands still while m_91104_ is true, so the 20-tick lifetime counts only ticks
        // that ran.
        if (Minecraft.m_91087_().m_91104_()) return;
        clock++;
        STATES.values().removeIf(state -> clock - state.received >= 20 || state.entity.m_213877_() || !state.entity.m_6084_());
    }

    /** 持杖时取消左键攻击与挥手，改为向服务端请求杖击；其他按键不受影响。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only attack presses with no screen open and the staff in the main hand are taken over.
        if (!event.isAttack() || minecraft.f_91074_ == null || minecraft.f_91080_ != null
                || !minecraft.f_91074_.m_21205_().m_150930_(ModItems.MENG_PO_STAFF.get())) return;
        // The vanilla attack and swing are cancelled even when no request is sent below.
        event.setCanceled(true); event.setSwingHand(false);
        // No request while the player's own animation is still live or m_41519_ holds for the
        // staff; the packet carries f_35977_ and the main-hand stack.
        if (!active(minecraft.f_91074_) && !minecraft.f_91074_.m_36335_().m_41519_(ModItems.MENG_PO_STAFF.get()))
            ModNetwork.CHANNEL.sendToServer(new MengPoStaffAttackPacket(minecraft.f_91074_.m_150109_().f_35977_,
                    minecraft.f_91074_.m_21205_().m_41777_()));
    }

    /** @return 主手 X/Y/Z 与副手 X/Z 的旋转（弧度）；关键帧以度填写。 */
    public static float[] sample(boolean ground, float age) {
        // Each row is a time in ticks followed by five angles in degrees; the ground motion ends
        // at 57 and the swing at 72.
        float[][] ground0 = {{0,-17,0,37,-12,0},{12,-148,-12,-12,-40,14},{21,-155,-8,-10,-48,18},{25,-20,0,35,-32,12},{39,-20,0,35,-32,12},{57,-17,0,37,-12,0}};
        float[][] swing0 = {{0,-17,0,37,-12,0},{18,-142,-18,-20,-38,20},{29,-136,-24,-18,-48,22},{37,-88,-5,-4,-56,18},{52,-88,-5,-4,-56,18},{72,-17,0,37,-12,0}};
        float[][] keys = ground ? ground0 : swing0;
        // Finds the first key after the previous one whose time is not below age, capped at the
        // last key. Swing at age 33 gives index 3 (time 37) after time 29.
        int index = 1; while (index < keys.length - 1 && age > keys[index][0]) index++;
        // Continuing that example, local = (33 - 29) / 8 = 0.5; ages past the last key clamp to 1
        // and hold the final pose.
        float local = Mth.m_14036_((age - keys[index - 1][0]) / (keys[index][0] - keys[index - 1][0]), 0, 1);
        // Smoothstep easing: 0.5 stays 0.5, while values near 0 and 1 flatten.
        float eased = local * local * (3 - 2 * local);
        float[] value = new float[5];
        // At eased 0.5 the main-arm X angle becomes lerp(-136, -88) = -112 degrees, then radians.
        for (int i = 0; i < 5; i++) value[i] = Mth.m_14179_(eased, keys[index - 1][i + 1], keys[index][i + 1]) * 3.1415927f / 180f;
        return value;
    }

    private static void pose(HumanoidModel<?> model, LivingEntity entity, HumanoidArm hand) {
        State state = state(entity); if (state == null) return;
        float[] value = sample(state.ground, age(state, Minecraft.m_91087_().m_91296_()));
        int side = hand == HumanoidArm.RIGHT ? 1 : -1;
        ModelPart main = side == 1 ? model.f_102811_ : model.f_102812_;
        ModelPart off = side == 1 ? model.f_102812_ : model.f_102811_;
        model.f_102608_ = 0;
        // For the left hand the Y and Z angles are negated; the off arm's X angle is not mirrored
        // and its Y angle is reset to 0.
        main.f_104203_ = value[0]; main.f_104204_ = value[1] * side; main.f_104205_ = value[2] * side;
        off.f_104203_ = value[3]; off.f_104204_ = 0; off.f_104205_ = value[4] * side;
    }

    public static void grip(LivingEntity owner, ItemStack stack, HumanoidArm side, PoseStack pose) {
        // Applies only to players holding the staff, and only when the renderer exposes a
        // HumanoidModel.
        if (!(owner instanceof Player) || !stack.m_150930_(ModItems.MENG_PO_STAFF.get())) return;
        EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_()
                .m_91290_().m_114382_(owner);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> living)
                || !(living.m_7200_() instanceof HumanoidModel<?> model)) return;
        ModelPart part = side == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        // Only the arm on the owner's m_5737_ side animates; the other arm uses age 0 and no
        // pierce.
        State state = side == owner.m_5737_() ? state(owner) : null;
        float age = state == null ? 0f : age(state, Minecraft.m_91087_().m_91296_());
        // Pierce applies only to the swing: it rises over ages 29 to 37 and fades over 52 to 72,
        // e.g. 0.5 at age 33 and again at age 62.
        float pierce = state == null || state.ground ? 0f
                : smooth((age - 29f) / 8f) * (1f - smooth((age - 52f) / 20f));
        // 抵消手臂旋转，使杖身保持原朝向；刺击时再向前放平。
        Quaternionf rotation = new Quaternionf().rotateZ(part.f_104205_).rotateY(part.f_104204_)
                .rotateX(part.f_104203_).rotateX(-1.5707964f).rotateY(3.1415927f).invert()
                .mul(new Quaternionf().rotateX(1.5707964f * pierce).rotateZ(3.1415927f));
        pose.m_252781_(rotation);
        pose.m_85841_(1.0666667f, 1.0666667f, 1.0666667f);
    }

    /**
     * Clamps to 0 to 1, then applies the same smoothstep curve as sample.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0f, 1f);
        return value * value * (3 - 2 * value);
    }

    /**
     * Returns true only when it applied a transform, which happens only for the animated arm of an
     * entity with a live state.
     */
    public static boolean firstPerson(PoseStack pose, LivingEntity player, HumanoidArm hand, float partialTick) {
        State state = state(player);
        if (state == null || hand != player.m_5737_()) return false;
        float[] value = sample(state.ground, age(state, partialTick));
        // Maps the main-arm X angle to 0 to 1: -0.30 rad gives 0, -2.70 gives 1, and the swing
        // peak of -142 degrees (-2.478 rad) gives about 0.91.
        float thrust = Mth.m_14036_((-value[0] - 0.30f) / 2.40f, 0, 1);
        int side = hand == HumanoidArm.RIGHT ? 1 : -1;
        // At full thrust the hand moves inward to 0.40, up to 0.03 and forward to -0.90.
        pose.m_85837_(side * (0.56 - 0.16 * thrust), -0.52 + 0.55 * thrust, -0.72 - 0.18 * thrust);
        // Rotates by up to 38 degrees, then by up to 12 degrees mirrored by side, both scaled by
        // thrust.
        pose.m_252781_(Axis.f_252529_.m_252977_(-thrust * 38));
        pose.m_252781_(Axis.f_252403_.m_252977_(side * thrust * 12));
        return true;
    }
}
