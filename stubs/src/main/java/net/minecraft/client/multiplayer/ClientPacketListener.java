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

    /** send: the packet goes to the server (kept in a list here: there is no server connection) */
    public void m_104955_(net.minecraft.network.protocol.Packet<?> packet) {
        sent.add(packet);
    }

    /** handleLightUpdatePacket: the client applies the light data (no light engine here) */
    public void m_183514_(net.minecraft.network.protocol.game.ClientboundLightUpdatePacket packet) {
    }

    /** handleForgetLevelChunk: the client drops the chunk (its level already did) */
    public void m_5729_(net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket packet) {
    }
}
