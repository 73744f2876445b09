// Stand-in for Minecraft's ClientPacketListener: the client's connection, with its player list.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new HashMap<>();

    /** getPlayerInfo: the player-list entry for an id, or null */
    public PlayerInfo m_104949_(UUID id) {
        return players.get(id);
    }
}
