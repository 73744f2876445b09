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

    private final java.util.List<net.minecraft.network.protocol.Packet<?>> sent = new java.util.ArrayList<>();

    /** The server's side of this connection (the host's single-player server), or null with none. */
    public net.minecraft.server.network.ServerGamePacketListenerImpl server;

    /** send: the packet goes to the server, whose listener handles the ones it knows (kept in a list as well) */
    public void m_104955_(net.minecraft.network.protocol.Packet<?> packet) {
        sent.add(packet);
        if (server != null && packet instanceof net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket carried) {
            server.m_5760_(carried);
        }
    }

    /** Host use: the client's entry for a player in its player list (the game's player info update on login). */
    public void addPlayer(PlayerInfo info) {
        players.put(info.m_105312_().getId(), info);
    }

    /** handleLightUpdatePacket: the client applies the light data (no light engine here) */
    public void m_183514_(net.minecraft.network.protocol.game.ClientboundLightUpdatePacket packet) {
    }

    /** handleForgetLevelChunk: the client drops the chunk (its level already did) */
    public void m_5729_(net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket packet) {
    }
}
