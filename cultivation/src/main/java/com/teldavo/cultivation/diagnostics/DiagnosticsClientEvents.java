package com.teldavo.cultivation.diagnostics;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client tick wiring for {@link Diagnostics}: the client heartbeat, and the pause state so a paused
 * single-player world is not taken for a stall.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DiagnosticsClientEvents {
    private DiagnosticsClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Diagnostics.setPaused(Minecraft.m_91087_().m_91104_());
        Diagnostics.clientHeartbeat();
    }
}
