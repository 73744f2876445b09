// Stand-in for Minecraft's PacketSendListener: a callback attached to one outgoing packet (the stand-in never calls it).
package net.minecraft.network;

public interface PacketSendListener {
}
