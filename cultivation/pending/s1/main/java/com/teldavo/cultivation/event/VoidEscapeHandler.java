package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Void Escape: the cultivator slips into the void, unseen and untouchable, for a while. The
 * escape ends when its time runs out, on demand, or when something (a tribulation) pulls the
 * cultivator back; leaving restores visibility.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class VoidEscapeHandler {
    private VoidEscapeHandler() {}

    /** Default length of an escape, ticks. */
    public static final int DURATION_TICKS = 100;
    private static final String UNTIL_KEY = "TeldavoVoidEscapeUntil";

    public enum ExitReason { MANUAL, EXPIRED, TRIBULATION, DEATH }

    public static void enter(ServerPlayer player, CultivationData data, int ticks) {
        data.startVoidEscape(ticks);
        player.getPersistentData().m_128356_(UNTIL_KEY, player.m_9236_().m_46467_() + ticks);
        player.m_6842_(true);
        CapabilityEvents.syncToClient(player);
    }

    /** Leaves the void. */
    public static void exit(ServerPlayer player, CultivationData data, ExitReason reason) {
        if (player == null || data == null) return;
        data.clearVoidEscape();
        player.getPersistentData().m_128473_(UNTIL_KEY);
        player.m_6842_(false);
        if (reason == ExitReason.TRIBULATION) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.void_escape.pulled_back"), true);
        }
        CapabilityEvents.syncToClient(player);
    }

    /** Leaves the void on demand; true when an escape was running. */
    public static boolean tryManualExitIfActive(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isVoidEscapeActive()) return false;
        exit(player, data, ExitReason.MANUAL);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!player.getPersistentData().m_128441_(UNTIL_KEY)) return;
        CultivationCapability.get(player).ifPresent(data -> {
            if (!data.isVoidEscapeActive()
                    || player.m_9236_().m_46467_() >= player.getPersistentData().m_128454_(UNTIL_KEY)) {
                exit(player, data, ExitReason.EXPIRED);
            }
        });
    }
}
