/*
 * Holds a client-side flag, set through setActive, that zeroes the local player's movement input
 * on every input update while it is true, calls m_6858_(false) and resets f_19789_. At the end of
 * each tick the flag is cleared when there is no level, no player, or the m_6084_ check on the
 * player fails. The field is volatile, so a write from any thread is seen by the handlers.
 */
package com.teldavo.cultivation.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ThunderCruiseClientState {
    private static volatile boolean active;

    private ThunderCruiseClientState() {
    }

    public static void setActive(boolean value) {
        active = value;
    }

    /**
     * Reports the flag for any non-null player passed in; it does not check whether that player is
     * the local one.
     */
    public static boolean isLocalPlayerCruising(LocalPlayer player) {
        return active && player != null;
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (active && event.getEntity() instanceof LocalPlayer player) {
            // Both movement axes are zeroed and both boolean inputs are cleared, so none of the
            // player's input takes effect while cruising.
            event.getInput().f_108566_ = 0.0f;
            event.getInput().f_108567_ = 0.0f;
            event.getInput().f_108572_ = false;
            event.getInput().f_108573_ = false;
            player.m_6858_(false);
            player.f_19789_ = 0.0f;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
            || !minecraft.f_91074_.m_6084_()
        ) {
            active = false;
        }
    }
}
