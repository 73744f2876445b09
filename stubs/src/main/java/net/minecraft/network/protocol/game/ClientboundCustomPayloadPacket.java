// Stand-in for Minecraft's ClientboundCustomPayloadPacket: a mod channel's bytes sent to the client under the channel's id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundCustomPayloadPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    /** getData: the payload bytes */
    public FriendlyByteBuf m_132045_() {
        return data;
    }
}
