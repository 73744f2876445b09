package com.teldavo.cultivation.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/** The client's record of which players are currently souls (out of their bodies). */
public final class ClientSoulRegistry {
    private static final Set<UUID> SOULS = ConcurrentHashMap.newKeySet();

    private ClientSoulRegistry() {
    }

    /** Records a player's soul state as the server reports it. */
    public static void update(UUID player, boolean soul) {
        if (player == null) {
            return;
        }
        if (soul) {
            SOULS.add(player);
        } else {
            SOULS.remove(player);
        }
    }

    /** Whether the player with this UUID is a soul. */
    public static boolean isSoul(UUID player) {
        return player != null && SOULS.contains(player);
    }

    /** Whether the local player is a soul (false with no local player). */
    public static boolean localIsSoul() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft != null && minecraft.f_91074_ != null && isSoul(minecraft.f_91074_.m_20148_());
    }
}
