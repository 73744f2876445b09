/*
 * Runs the client side of the Dongtian dimension: it applies boundary packets, advances the
 * climate every client tick, and forces one level-renderer refresh after the player arrives in a
 * Dongtian level. An arrival is either a new level or a large position jump. It opens a 200-tick
 * window. Within that window, chunk loads keep postponing the refresh until the renderer has
 * stayed settled for 20 ticks.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.dongtian.DongtianBoundary;
import com.teldavo.cultivation.cultivation.dongtian.DongtianClimateRuntime;
import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;
import com.teldavo.cultivation.network.DongtianBoundsPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side Dongtian handling: boundary sync, climate ticks and a renderer refresh after arrival. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DongtianClient {
    /**
     * These fields together track a single arrival, and all of them are reset whenever the player
     * is not in a Dongtian level.
     */
    private static ClientLevel arrivalLevel;
    private static Vec3 lastPosition;
    private static int arrivalWindow;
    private static int quietTicks;

    public static void bounds(DongtianBoundsPacket p) {
        DongtianBoundary.clientSync(Minecraft.m_91087_().f_91073_, p.center(), p.radius());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The climate tick runs before the Dongtian check, so it is called on every end-phase
        // tick, even with no level.
        DongtianClimateRuntime.clientTick(mc.f_91073_);
        var player = mc.f_91074_;
        if (mc.f_91073_ == null || player == null || !DongtianRules.isDongtian(mc.f_91073_)) {
            arrivalLevel = null; lastPosition = null; quietTicks = 0; arrivalWindow = 0; return;
        }
        var position = player.m_20182_();
        // A jump larger than 1024 in squared distance, which is 32 blocks, counts as a fresh
        // arrival and restarts the window.
        if (arrivalLevel != mc.f_91073_ || lastPosition == null || position.m_82557_(lastPosition) > 1024.0) {
            arrivalLevel = mc.f_91073_; arrivalWindow = 200; quietTicks = 0;
        }
        lastPosition = position;
        if (arrivalWindow <= 0) return;
        arrivalWindow--;

        // Refresh the level renderer once it has stayed settled for 20 ticks, or when the arrival window runs out.
        if (mc.f_91060_.m_109825_()) quietTicks++; else quietTicks = 0;
        // Example: if the renderer reports settled from the first tick on, the refresh happens at
        // tick 20; if it never settles, the refresh happens when the window reaches 0 after 200
        // ticks.
        if (quietTicks >= 20 || arrivalWindow == 0) { mc.f_91060_.m_109826_(); quietTicks = 0; arrivalWindow = 0; }
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load e) {
        // Each chunk that loads into the arrival level during the window restarts the 20-tick
        // settle count.
        if (e.getLevel() == arrivalLevel && arrivalWindow > 0) quietTicks = 0;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        // Only levels whose client-side flag is set have their boundary cleared.
        if (e.getLevel() instanceof Level l && l.f_46443_) DongtianBoundary.clientClear(l);
    }
}
