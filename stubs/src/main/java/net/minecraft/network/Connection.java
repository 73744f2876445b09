// Stand-in for Minecraft's Connection: the network link to one client or server (the stand-in sends nothing over it).
package net.minecraft.network;

public class Connection extends io.netty.channel.ChannelInboundHandlerAdapter {
    private final boolean memory;
    private io.netty.channel.Channel channel;
    private Object packetListener;

    public Connection() {
        this(true);
    }

    /** memory: true for an in-process link (single player), which has no network pipeline */
    public Connection(boolean memory) {
        this.memory = memory;
    }

    private net.minecraft.network.protocol.PacketFlow receiving;

    /** (receiving): a link that receives packets going the given way (a server's link to a client receives SERVERBOUND). */
    public Connection(net.minecraft.network.protocol.PacketFlow receiving) {
        this(true);
        this.receiving = receiving;
    }

    /** Host use: which way the packets this link receives go (null for the plain in-process link). */
    public net.minecraft.network.protocol.PacketFlow receiving() {
        return receiving;
    }

    /** isMemoryConnection */
    public boolean m_129531_() {
        return memory;
    }

    /** channel: the Netty channel this link runs on (none until the host sets one) */
    public io.netty.channel.Channel channel() {
        return channel;
    }

    /** Host use: attach the Netty channel. */
    public void setChannel(io.netty.channel.Channel channel) {
        this.channel = channel;
    }

    /** getPacketListener: the listener that handles incoming packets (a ServerGamePacketListenerImpl once in game) */
    public Object m_129538_() {
        return packetListener;
    }

    /** setListener */
    public void m_129505_(Object listener) {
        this.packetListener = listener;
    }
}
