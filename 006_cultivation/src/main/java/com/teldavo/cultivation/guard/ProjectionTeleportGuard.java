/*
 * Decides whether a spectator teleport packet may run, passing allowed packets to the player's
 * game listener and refusing the rest. For refusals, a notice and a logged warning go out at most
 * once per 100 level-time units for each player. The last notice time for each player is kept in a
 * map keyed by UUID that is shared across threads, and forget clears a player's entry when they
 * log out.
 */
package com.teldavo.cultivation.guard;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.OfflineAuthHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundTeleportToEntityPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Projection guard for the vanilla spectator teleport packet. Only authenticated
 * spectator operators outside Nascent Soul projection may teleport; everyone else
 * is refused with a rate-limited notice.
 */
public final class ProjectionTeleportGuard {
    private static final Map<UUID, Long> LAST_NOTICE = new ConcurrentHashMap<>();

    private ProjectionTeleportGuard() {}

    public static boolean mayTeleport(boolean authenticated, boolean operator, boolean spectator,
                                      boolean projection) {
        // All four flags must hold, so an authenticated spectator operator is still refused while
        // projecting.
        return authenticated && operator && spectator && !projection;
    }

    public static boolean handle(ServerPlayer player, ServerboundTeleportToEntityPacket packet) {
        if (mayTeleport(OfflineAuthHandler.isAuthenticated(player),
                player.m_20310_(2), player.m_5833_(),
                NascentSoulOutOfBodyHandler.isActive(player))) {
            packet.m_5797_(player.f_8906_);
            return true;
        }
        long now = player.m_284548_().m_46467_();
        Long previous = LAST_NOTICE.get(player.m_20148_());
        // A notice goes out when none is recorded, when the level time is lower than the recorded
        // one, or after 100 units. With a notice at 500, a retry at 560 stays silent and a retry
        // at 600 notifies again.
        if (previous == null || now < previous || now - previous >= 100L) {
            LAST_NOTICE.put(player.m_20148_(), now);
            player.m_213846_(Component.m_237113_(
                    "元婴出窍不能使用旁观者传送。Projection cannot use spectator teleport."));
            TeldavoCultivationMod.LOGGER.warn(
                    "[ProjectionGuard] blocked spectator teleport player={} dim={} pos={} projection={}",
                    player.m_36316_().getName(), player.m_9236_().m_46472_().m_135782_(),
                    player.m_20183_(), NascentSoulOutOfBodyHandler.isActive(player));
        }
        // Refused packets are dropped every time; only the notice is throttled.
        return false;
    }

    public static void forget(UUID uuid) {
        LAST_NOTICE.remove(uuid);
    }
}
