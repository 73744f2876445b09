// Stand-in for Minecraft's ClientboundContainerSetDataPacket: one data slot value of an open menu
// (the wire carries the container id as a byte and the id and value as signed shorts).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundContainerSetDataPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int id;
    private final int value;

    public ClientboundContainerSetDataPacket(int containerId, int id, int value) {
        this.containerId = containerId;
        this.id = id;
        this.value = value;
    }

    /** Reads the packet from the wire. */
    public ClientboundContainerSetDataPacket(FriendlyByteBuf buf) {
        this.containerId = buf.readUnsignedByte();
        this.id = buf.readShort();
        this.value = buf.readShort();
    }

    /** write */
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(containerId);
        buf.writeShort(id);
        buf.writeShort(value);
    }

    /** getId */
    public int m_131975_() {
        return id;
    }

    /** getValue */
    public int m_131976_() {
        return value;
    }
}
