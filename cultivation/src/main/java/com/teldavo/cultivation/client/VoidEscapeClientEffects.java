package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.VoidEscapeStatePacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Client state of void escape: which players the server reports as escaped into the void, and in
 * which dimension. While escaping, a player's body is not drawn.
 */
public final class VoidEscapeClientEffects {
    private static final Map<UUID, ResourceLocation> ESCAPING = new ConcurrentHashMap<>();

    private VoidEscapeClientEffects() {
    }

    /** A state update from the server: active starts the escape in that dimension, inactive ends it. */
    public static void receiveState(VoidEscapeStatePacket msg) {
        if (msg == null || msg.uuid() == null) {
            return;
        }
        if (msg.active()) {
            ESCAPING.put(msg.uuid(), msg.dimension());
        } else {
            ESCAPING.remove(msg.uuid());
        }
    }

    /** Whether the player is in void escape in the dimension it is in now. */
    public static boolean isInVoidEscape(Player player) {
        if (player == null) {
            return false;
        }
        ResourceLocation dimension = ESCAPING.get(player.m_20148_());
        return dimension != null && player.m_9236_() != null
                && dimension.equals(player.m_9236_().m_46472_().m_135782_());
    }

    /** Whether the player's body is hidden: it is while the player is in void escape. */
    public static boolean isBodyHidden(Player player) {
        return isInVoidEscape(player);
    }
}
