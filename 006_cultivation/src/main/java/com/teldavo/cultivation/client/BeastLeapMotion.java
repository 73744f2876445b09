/*
 * Drives a 20-step leap for the local player from the last BeastLeapMotionPacket. accept stores
 * the packet and resets the step counter, and each player tick's START phase sets one step of
 * velocity. The step is the direction times distance/20, plus the difference of the curve
 * 4·height·t(1−t) between consecutive steps, so the rise peaks at height at the midpoint and nets
 * to zero. A stop packet, a failed check or reaching 20 steps clears the motion.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.BeastLeapMotionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 按服务端下发的跳跃参数，逐 tick 设置本地玩家的速度。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastLeapMotion {
    private static BeastLeapMotionPacket motion;
    private static LocalPlayer owner;
    private static int age;

    public static void accept(BeastLeapMotionPacket packet) {
        // A stop packet also zeroes horizontal velocity and keeps only downward vertical speed.
        motion = packet.stop() ? null : packet;
        // The tick handler cancels if the ticking player is not this recorded owner.
        owner = Minecraft.m_91087_().f_91074_;
        age = 0;
        if (packet.stop() && owner != null) {
            Vec3 v = owner.m_20184_();
            owner.m_20334_(0D, Math.min(0D, v.f_82480_), 0D);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START
                || !(event.player instanceof LocalPlayer player) || motion == null) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Any one condition ends the leap; the f_19862_ check waits until age 2 and the m_20096_
        // check until age 4.
        if (player != owner || !player.m_6084_() || player.m_20159_()
                || player.m_20072_() || player.m_20077_() || data == null
                || !BeastPlayerAttackRules.inBeastForm(
                data.getRace(), data.isHumanForm(), data.getBloodline())
                || SoulHookHandler.isActionLocked(player) || data.isSoulState()
                || TimeStasisHandler.isEntityStopped(player)
                || (age > 1 && player.f_19862_)
                || (age > 3 && player.m_20096_())) {
            motion = null;
            return;
        }

        int ticks = 20;
        if (age >= ticks) {
            motion = null;
            return;
        }
        double t0 = (double) age / ticks;
        double t1 = (double) (age + 1) / ticks;
        // Example: height 2 at step 0 (t0 0, t1 0.05) adds 0.38 upward, and step 10 (t0 0.5, t1
        // 0.55) adds -0.02.
        Vec3 step = motion.direction()
                .m_82490_(motion.distance() / ticks)
                .m_82520_(0D, 4D * motion.height()
                        * (t1 * (1D - t1) - t0 * (1D - t0)), 0D);
        // Cancels when either level check on the stepped position or the moved bounding box fails.
        if (!player.m_9236_().m_46805_(BlockPos.m_274446_(player.m_20182_().m_82549_(step)))
                || !player.m_9236_().m_6857_().m_61935_(player.m_20191_().m_82383_(step))) {
            motion = null;
            return;
        }
        // The step is clamped by a cap derived from the leap distance before it becomes the
        // velocity.
        player.m_20256_(BeastPlayerAttackRules.clampStep(
                step, BeastPlayerAttackRules.basicLeapStepCap(motion.distance())));
        // f_19789_ is zeroed on every step before age advances.
        player.f_19789_ = 0F;
        age++;
    }

    public static boolean active() {
        return motion != null;
    }
}
