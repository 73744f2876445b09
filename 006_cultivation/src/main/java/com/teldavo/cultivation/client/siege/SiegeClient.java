/*
 * Runs client-side behaviour while the local player rides a siege seat. It forces a third-person
 * camera and places it behind the machine, turns riders' bodies to the machine's yaw, blocks
 * interaction keys and sends a fire packet on attack, and draws a crosshair with reload text. It
 * also draws an aim marker from the latest server aim packet. acceptAim stores that packet, marker
 * draws it only while it still matches the current seat, and tick restores the saved camera type
 * and drops the stored aim once the player leaves the seat or the level object changes.
 */
package com.teldavo.cultivation.client.siege;

import com.teldavo.cultivation.client.ClientSealLockTargetHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SiegeAimPacket;
import com.teldavo.cultivation.network.SiegeFirePacket;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.siege.SiegeKind;
import com.teldavo.cultivation.siege.SiegeSeatEntity;

import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SiegeClient {
    /**
     * Camera type saved when the override began; null means no override is active.
     */
    private static CameraType previous;
    /**
     * Level the override was applied in, compared by identity so that a level change triggers a
     * restore.
     */
    private static Object world;
    /**
     * Last accepted aim, the game time it arrived and its level; all three are read together by
     * marker.
     */
    private static SiegeAimPacket aim;
    private static long aimTick;
    private static Object aimWorld;

    /**
     * Packets are dropped unless a level exists and the player's current seat has the same anchor
     * and identity, so aim meant for another machine or an old seat is never stored.
     */
    public static void acceptAim(SiegeAimPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        SiegeSeatEntity seat = seat();
        if (minecraft.f_91073_ == null || seat == null || !seat.anchor().equals(packet.anchor()) || !seat.identity().equals(packet.identity())) {
            return;
        }
        aim = packet;
        aimTick = minecraft.f_91073_.m_46467_();
        aimWorld = minecraft.f_91073_;
    }
    /**
     * The level check stops aim from a previous level being drawn. For example, aim accepted at
     * game time 100 is drawn through 112 and stops at 113.
     */
    @SubscribeEvent
    public static void marker(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        SiegeSeatEntity seat = seat();
        // The aim marker is only drawn while the last aim update is at most 12 ticks old.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ != null || seat == null || aim == null || aim.point() == null
                || aimWorld != minecraft.f_91073_ || minecraft.f_91073_.m_46467_() - aimTick > 12L
                || !seat.anchor().equals(aim.anchor()) || !seat.identity().equals(aim.identity())) return;
        ClientSealLockTargetHandler.renderLock(event, new ClientSealLockTargetHandler.Lock(aim.point(), aim.entity()));
    }

    /**
     * Returns the local player's vehicle when it is a siege seat; otherwise, or with no player,
     * returns null.
     */
    private static SiegeSeatEntity seat() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_20202_() instanceof SiegeSeatEntity seat ? seat : null;
    }

    /**
     * Applies to any rendered living entity sitting in a seat, not only the local player. Both
     * fields get the same interpolated machine yaw.
     */
    @SubscribeEvent
    public static void operatorFacing(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getEntity().m_20202_() instanceof SiegeSeatEntity seat) || seat.machine() == null) return;
        SiegeBlockEntity machine = seat.machine();
        float yaw = machine.renderYaw(event.getPartialTick());
        event.getEntity().f_20883_ = yaw;
        event.getEntity().f_20884_ = yaw;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        boolean active = seat() != null;
        // Restoring runs before saving. If the level changes while the player stays seated, the
        // old type is restored, then saved again and replaced by third person for the new level
        // within the same tick.
        if (previous != null && (!active || world != minecraft.f_91073_)) {
            minecraft.f_91066_.m_92157_(previous);
            previous = null;
        }
        if (active && previous == null) {
            previous = minecraft.f_91066_.m_92176_();
            world = minecraft.f_91073_;
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
        // Stored aim is cleared when the player is not seated or when it came from another level.
        if (!active || aimWorld != minecraft.f_91073_) {
            aim = null;
            aimWorld = null;
        }
    }

    /**
     * Highest priority lets this cancel every interaction key while seated, so no use, attack or
     * pick reaches the world and the arm does not swing. Only an attack with no screen open sends
     * a fire request.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        SiegeSeatEntity seat = seat();
        if (seat == null) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        if (event.isAttack() && Minecraft.m_91087_().f_91080_ == null) {
            ModNetwork.CHANNEL.sendToServer(new SiegeFirePacket(seat.m_19879_(), seat.identity()));
        }
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        SiegeSeatEntity seat = seat();
        Minecraft minecraft = Minecraft.m_91087_();
        if (seat == null || seat.machine() == null || minecraft.f_91074_ == null) return;
        SiegeBlockEntity machine = seat.machine();
        float yaw = minecraft.f_91074_.m_146908_();
        // Pitch is limited to between -75 and 40 degrees before the look vector is built.
        float pitch = Mth.m_14036_(minecraft.f_91074_.m_146909_(), -75F, 40F);
        Vec3 aim = Vec3.m_82498_(pitch, yaw);
        // The orbit centre is the block centre raised 8 for a trebuchet and 3.1 for other kinds;
        // the camera sits 13 or 5.5 back along the look vector.
        Vec3 center = Vec3.m_82539_(machine.m_58899_()).m_82520_(0D, machine.kind() == SiegeKind.TREBUCHET ? 8.0D : 3.1D, 0D);
        Vec3 camera = center.m_82546_(aim.m_82490_(machine.kind() == SiegeKind.TREBUCHET ? 13.0D : 5.5D));
        // If a collider lies between centre and camera, the camera moves to the hit point plus 0.2
        // toward the centre.
        BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(center, camera, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.f_91074_));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            camera = hit.m_82450_().m_82549_(aim.m_82490_(0.2D));
        }
        event.getCamera().m_90581_(camera);
        event.getCamera().m_90572_(yaw, pitch);
        event.setYaw(yaw);
        event.setPitch(pitch);
        event.setRoll(0F);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        SiegeSeatEntity seat = seat();
        Minecraft minecraft = Minecraft.m_91087_();
        if (seat == null || seat.machine() == null || minecraft.f_91066_.f_92062_) return;
        SiegeBlockEntity machine = seat.machine();
        GuiGraphics graphics = event.getGuiGraphics();
        // Ticks left until readyAt, never below zero.
        long remaining = Math.max(0L, machine.readyAt - minecraft.f_91073_.m_46467_());
        // Two 9-pixel bars, one horizontal and one vertical, crossing at screen centre.
        graphics.m_280509_(graphics.m_280182_() / 2 - 4, graphics.m_280206_() / 2,
                graphics.m_280182_() / 2 + 5, graphics.m_280206_() / 2 + 1, 0xDDF4DFAC);
        graphics.m_280509_(graphics.m_280182_() / 2, graphics.m_280206_() / 2 - 4,
                graphics.m_280182_() / 2 + 1, graphics.m_280206_() / 2 + 5, 0xDDF4DFAC);
        // Ticks become seconds with one decimal, for example 30 ticks shows 1.5.
        Component state = remaining > 0L
                ? SiegeBlockEntity.text("reload", String.format(Locale.ROOT, "%.1f", remaining / 20.0D))
                : SiegeBlockEntity.text("ready");
        // The state and control lines are centred 82 and 64 pixels above the bottom edge.
        graphics.m_280653_(minecraft.f_91062_, state, graphics.m_280182_() / 2, graphics.m_280206_() - 82, 0xF4DFAC);
        graphics.m_280653_(minecraft.f_91062_, SiegeBlockEntity.text("controls"),
                graphics.m_280182_() / 2, graphics.m_280206_() - 64, 0xDBD6C5);
    }
}
