// Stand-in for Minecraft's PacketFlow: which way packets go on a connection (to the server or to the client).
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
