// Stand-in for Minecraft's ClientboundSetTitleTextPacket: the big title text shown on the client's screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) {
        this.text = text;
    }

    /** getText */
    public Component m_179399_() {
        return text;
    }
}
