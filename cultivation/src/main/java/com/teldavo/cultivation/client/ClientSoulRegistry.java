package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Which players the client sees as souls (out of their bodies). The state lives on each player's
 * cultivation data on the client: the full sync for the local player, SoulStatePacket for others.
 */
public final class ClientSoulRegistry {
    private ClientSoulRegistry() {
    }

    /** Whether the player with this UUID, as the client level knows it, is a soul. */
    public static boolean isSoul(UUID player) {
        if (player == null) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft == null ? null : minecraft.f_91073_;
        if (level == null) {
            return false;
        }
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof Player candidate && player.equals(candidate.m_20148_())) {
                return isSoul(candidate);
            }
        }
        return false;
    }

    /** Whether the local player is a soul (false with no local player). */
    public static boolean localIsSoul() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft != null && minecraft.f_91074_ != null && isSoul(minecraft.f_91074_);
    }

    private static boolean isSoul(Player player) {
        return CultivationCapability.get(player).map(CultivationData::isSoulState).orElse(false);
    }
}
