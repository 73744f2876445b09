/*
 * Client side of riding a beast body. Each client tick it packs movement keys, view angles and key
 * flags into a BeastRideInputPacket for the server. input masks the f_108573_ movement flag, and
 * camera pulls the view back from the pet. input and tick share vehicle, releaseSneak and last.
 * input resets them whenever the player's vehicle is not a beast body. On a new mount, input sets
 * releaseSneak if the f_92090_ key is already held.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.network.BeastRideInputPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.qinglong.QinglongBody;
import com.teldavo.cultivation.qinglong.QinglongPose;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastRidingClient {
    // 342 = GLFW left alt
    public static final KeyMapping HOLD = new KeyMapping("key.teldavo_cultivation.beast_hold",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            342, "key.categories.teldavo_cultivation");
    /**
     * Last pet seen by input. A change counts as a new mount, which clears last and re-reads
     * releaseSneak.
     */
    private static Entity vehicle;
    /**
     * Set on mounting while f_92090_ is held, and cleared the first time that key is seen up.
     * While set, the key is masked from movement input and from the packet's down flags.
     */
    private static boolean releaseSneak;
    /**
     * Last packet sent. Nulling it makes the next tick send whatever it builds.
     */
    private static BeastRideInputPacket last;
    /**
     * Ticks since the last send, so an unchanged packet still goes out every second tick.
     */
    private static int sinceSend;
    private BeastRidingClient() {}

    @Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Keys {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) { e.register(HOLD); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        Entity pet = e.getEntity().m_20202_();
        // Leaving a beast body clears all shared state.
        if (pet == null || !BeastRiding.body(pet)) { vehicle = null; releaseSneak = false; last = null; return; }
        if (vehicle != pet) {
            vehicle = pet; releaseSneak = mc.f_91066_.f_92090_.m_90857_(); last = null;
            // Only a dragon mount shows the mounted message, filled with the names of the keys it
            // uses.
            if (dragon(pet)) mc.f_91065_.m_93063_(Component.m_237110_(
                    "message.teldavo_cultivation.qinglong.mounted",
                    mc.f_91066_.f_92089_.m_90863_(), mc.f_91066_.f_92090_.m_90863_(),
                    HOLD.m_90863_(), mc.f_91066_.f_92090_.m_90863_()), false);
        }
        if (releaseSneak && !mc.f_91066_.f_92090_.m_90857_()) releaseSneak = false;
        // For a dragon the f_108573_ flag is always cleared; its f_92090_ state reaches the server
        // through the packet's down flags instead.
        if (releaseSneak || dragon(pet)) e.getInput().f_108573_ = false;
    }

    private static boolean dragon(Entity pet) { return pet instanceof LivingEntity l && QinglongPose.beast(l); }
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        Entity pet = mc.f_91074_ == null ? null : mc.f_91074_.m_20202_();
        // Without a player, level or beast-body vehicle nothing is sent. last is cleared so the
        // next mount sends at once.
        if (mc.f_91074_ == null || mc.f_91073_ == null || pet == null || !BeastRiding.body(pet)) {
            vehicle = null; last = null; return;
        }
        // While f_91080_ is non-null, every axis is sent as 0 and every flag as false.
        boolean enabled = mc.f_91080_ == null;
        Options keys = mc.f_91066_;
        // Each axis is -1, 0 or 1; holding both opposite keys gives 0.
        float forward = enabled ? (keys.f_92085_.m_90857_() ? 1 : 0) - (keys.f_92087_.m_90857_() ? 1 : 0) : 0;
        float strafe = enabled ? (keys.f_92086_.m_90857_() ? 1 : 0) - (keys.f_92088_.m_90857_() ? 1 : 0) : 0;
        // down is split on HOLD: the second-to-last argument takes it without HOLD, the last with
        // HOLD, so at most one of them is set.
        boolean down = enabled && dragon(pet) && !releaseSneak && keys.f_92090_.m_90857_();
        BeastRideInputPacket packet = new BeastRideInputPacket(pet.m_19879_(), pet.m_20148_(), forward, strafe,
                Mth.m_14177_(mc.f_91074_.m_146908_()), Mth.m_14036_(mc.f_91074_.m_146909_(), -90F, 90F),
                enabled && keys.f_92089_.m_90857_(), enabled && keys.f_92091_.m_90857_(),
                enabled && HOLD.m_90857_(), down && !HOLD.m_90857_(), down && HOLD.m_90857_());
        // An unchanged packet waits for the counter. Sent on tick 0, it is skipped on tick 1
        // (count 1) and resent on tick 2 (count 2). Any change sends at once and resets the count.
        if (!packet.equals(last) || ++sinceSend >= 2) { ModNetwork.TAOTIE_CHANNEL.sendToServer(packet); last = packet; sinceSend = 0; }
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // Skipped when another entity is the camera entity, the m_90612_ check on the camera type
        // passes, or DharmaSwordCamera is active.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91288_() != mc.f_91074_
                || mc.f_91066_.m_92176_().m_90612_() || DharmaSwordCamera.active()) {
            return;
        }
        Entity pet = mc.f_91074_.m_20202_();
        if (!BeastRiding.mounted(pet)) {
            return;
        }
        LivingEntity dragon = null;
        if (pet instanceof LivingEntity l && QinglongBody.active(l)) {
            dragon = l;
        }
        Vec3 focus = mc.f_91074_.m_20299_((float) event.getPartialTick());
        double distance;
        if (dragon != null) {
            double s = QinglongPose.scale(dragon);
            focus = QinglongPose.cameraFocus(dragon, (float) event.getPartialTick());
            // A dragon is framed from QinglongPose.cameraFocus at 23 times its scale. Scale 2
            // gives 46 blocks.
            distance = 23.0 * s;
        } else {
            // For other pets: 1.1 times the larger of m_20205_ and m_20206_, plus 3, clamped to
            // 4..96. Sizes 2 and 3 give 6.3.
            distance = Math.max(4.0, Math.min(96.0, Math.max(pet.m_20205_(), pet.m_20206_()) * 1.1 + 3.0));
        }
        Vec3 direction = Vec3.m_82498_(event.getPitch(), event.getYaw());
        Vec3 end = focus.m_82546_(direction.m_82490_(distance));
        // Coarse pass in 2-block steps. At the first point that fails m_46805_ it backs off one
        // step. Failing at d = 6 sets end 4 blocks out.
        for (double d = 0.0; d <= distance; d += 2.0) {
            if (!mc.f_91073_.m_46805_(BlockPos.m_274446_(focus.m_82546_(direction.m_82490_(d))))) {
                end = focus.m_82546_(direction.m_82490_(Math.max(0.0, d - 2.0)));
                break;
            }
        }
        double safe = focus.m_82554_(end);
        // Fine pass: the bits of i pick the sign on each axis, giving the 8 corners of a 0.5-block
        // cube around the focus. A collider ray parallel to the view runs from each corner, and
        // safe keeps the shortest hit distance minus 0.15, floored at 0.
        for (int i = 0; i < 8; i++) {
            Vec3 offset = new Vec3((i & 1) == 0 ? -0.25 : 0.25, (i & 2) == 0 ? -0.25 : 0.25,
                    (i & 4) == 0 ? -0.25 : 0.25);
            Vec3 start = focus.m_82549_(offset);
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(start, end.m_82549_(offset),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                safe = Math.min(safe, Math.max(0.0, start.m_82554_(hit.m_82450_()) - 0.15));
            }
        }
        // The camera sits safe blocks from focus, opposite the direction built from the event's
        // pitch and yaw.
        event.getCamera().m_90581_(focus.m_82546_(direction.m_82490_(safe)));
    }
}
