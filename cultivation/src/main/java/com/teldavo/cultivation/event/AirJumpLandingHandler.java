package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Divine Stride air jumps (AirJumpPacket) count up in {@code xc_air_jumps_used} while the
 * player is off the ground; landing gives them all back.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class AirJumpLandingHandler {
    static final String AIR_JUMPS_USED = "xc_air_jumps_used";

    private AirJumpLandingHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (player.m_20096_() && player.getPersistentData().m_128441_(AIR_JUMPS_USED)) {
            player.getPersistentData().m_128473_(AIR_JUMPS_USED);
        }
    }
}
