/*
 * Locks the local player's movement while a server-sent force state lasts. accept stores the
 * player, level, mode and an expiry tick, active() checks these against the current client objects
 * and the expiry, and the tick handler clears any stale state. The input handler runs at LOWEST
 * priority so it zeroes input after other listeners, and mode 1 also strips horizontal and upward
 * velocity.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.MengPoForceStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MengPoForceClient {
    /**
     * Player and level are held by reference, so a new player or level object makes active()
     * false.
     */
    private static LocalPlayer player; private static ClientLevel level; private static int expires; private static int mode;
    private MengPoForceClient() {}

    public static void accept(MengPoForceStatePacket state) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_20148_().equals(state.player())
                || !mc.f_91073_.m_46472_().m_135782_().equals(state.dimension())) return;
        // A negative mode or a zero duration is an explicit release.
        if (state.mode() < 0 || state.ticks() == 0) { clear(); return; }
        // expires counts on this player's f_19797_: a counter of 1000 with 60 ticks gives an
        // expiry of 1060.
        player = mc.f_91074_; level = mc.f_91073_; mode = state.mode(); expires = player.f_19797_ + state.ticks();
    }

    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return player != null && player == mc.f_91074_ && level == mc.f_91073_ && player.m_6084_()
                && !player.m_7500_() && !player.m_5833_() && player.f_19797_ < expires;
    }

    private static void clear() { player = null; level = null; expires = 0; }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !active()) clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) public static void input(MovementInputUpdateEvent event) {
        if (!active() || event.getEntity() != player) return;
        // Zeroes both axis values and all six input flags.
        Input input = event.getInput(); input.f_108567_ = 0F; input.f_108566_ = 0F; input.f_108572_ = false;
        input.f_108573_ = false; input.f_108568_ = false; input.f_108569_ = false; input.f_108570_ = false; input.f_108571_ = false;
        player.m_6858_(false); player.m_150110_().f_35935_ = false; player.m_36321_();
        if (mode == 1) {
            Vec3 velocity = player.m_20184_();
            // Keeps only downward vertical speed, so the player can fall but can neither rise nor
            // slide.
            player.m_20334_(0, Math.min(0, velocity.f_82480_), 0);
        }
    }
}
