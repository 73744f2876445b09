// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server (packets sent are kept).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    /** player: the player this connection serves */
    public final ServerPlayer f_9743_;
    /** connection: the network link under this listener (none in the stand-in unless set) */
    public net.minecraft.network.Connection f_9742_;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        this.f_9743_ = player;
    }

    /** (server, connection, player): the server's handler of the player's packets over the connection. */
    public ServerGamePacketListenerImpl(net.minecraft.server.MinecraftServer server, net.minecraft.network.Connection connection,
                                       ServerPlayer player) {
        this(player);
        this.f_9742_ = connection;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    /** teleport: moves the player and tells the client. */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) {
        player.m_7678_(x, y, z, yaw, pitch);
    }

    /** Host use: the packets sent so far. */
    public List<Packet<?>> sent() {
        return sent;
    }

    /** teleport (readable name) */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        m_9774_(x, y, z, yaw, pitch);
    }

    private net.minecraft.network.chat.Component disconnectReason;

    /** disconnect: the connection is closed with the reason shown to the player. */
    public void m_7026_(net.minecraft.network.chat.Component reason) {
        this.disconnectReason = reason;
    }

    /** Host use: why the connection was closed (null while it is open). */
    public net.minecraft.network.chat.Component disconnectReason() {
        return disconnectReason;
    }

    /** send(packet, listener): sends the packet; the listener would hear how the send went */
    public void m_243119_(Packet<?> packet, net.minecraft.network.PacketSendListener listener) {
        m_9829_(packet);
    }

    /** disconnect: closes the connection with the reason shown to the player */
    public void m_9942_(net.minecraft.network.chat.Component reason) {
        m_7026_(reason);
    }

    /** handleSetCarriedItem: the player holds the hotbar slot the client selected (a slot outside the hotbar is ignored) */
    public void m_5760_(net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket packet) {
        int slot = packet.m_134551_();
        if (slot >= 0 && slot < net.minecraft.world.entity.player.Inventory.m_36059_()) {
            player.m_150109_().f_35977_ = slot;
        }
    }

    /**
     * handleContainerButtonClick: a button of the player's open menu, when it is the named container and the player is
     * no spectator: a menu the player may still use runs the click, and sends its changes when the click took.
     */
    public void m_6557_(net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket packet) {
        net.minecraft.world.inventory.AbstractContainerMenu menu = player.f_36096_;
        if (menu != null && menu.f_38840_ == packet.m_133934_() && !player.m_5833_() && menu.m_6875_(player)
                && menu.m_6366_(player, packet.m_133937_())) {
            menu.m_38946_();
        }
    }
}
