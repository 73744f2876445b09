// Stand-in for Minecraft's Connection: the network link to one client or server (the stand-in sends nothing over it).
package net.minecraft.network;

public class Connection {
}
