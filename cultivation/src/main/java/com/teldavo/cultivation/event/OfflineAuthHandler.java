package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * On a server without online authentication a joining player may first have to prove who they
 * are; until they do they are "waiting", and nothing that binds them (duels, contracts, ...)
 * may start. Waiting ends on authentication or logout.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class OfflineAuthHandler {
    private OfflineAuthHandler() {}

    private static final Set<UUID> WAITING = ConcurrentHashMap.newKeySet();

    public static void beginWaiting(ServerPlayer player) {
        WAITING.add(player.m_20148_());
    }

    public static void authenticate(ServerPlayer player) {
        WAITING.remove(player.m_20148_());
    }

    public static boolean isWaitingForAuthentication(Player player) {
        return player != null && WAITING.contains(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        WAITING.remove(event.getEntity().m_20148_());
    }
}
