package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The offline-authentication gate. While {@code offlineAuthEnabled} is on, every player who logs
 * in starts unauthenticated and stays "waiting" until they prove who they are
 * ({@link #markAuthenticated}); nothing that binds them (duels, contracts, ...) may start
 * meanwhile. Logging out clears the authentication, so each login passes the gate again. With the
 * gate off nobody waits.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class OfflineAuthHandler {
    private OfflineAuthHandler() {}

    private static final Set<UUID> AUTHENTICATED = ConcurrentHashMap.newKeySet();

    static boolean gateEnabled() {
        return ModCommonConfig.OFFLINE_AUTH_ENABLED.get();
    }

    public static boolean isAuthenticated(Player player) {
        return player != null && AUTHENTICATED.contains(player.m_20148_());
    }

    public static void markAuthenticated(Player player) {
        if (player != null) AUTHENTICATED.add(player.m_20148_());
    }

    public static boolean isWaitingForAuthentication(Player player) {
        return player != null && gateEnabled() && !isAuthenticated(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        AUTHENTICATED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        AUTHENTICATED.remove(event.getEntity().m_20148_());
    }
}
