// Stand-in for Minecraft's ClientboundLightUpdatePacket: the light of one chunk column (the stand-in carries only the chunk position; it has no light data).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.x = pos.f_45578_;
        this.z = pos.f_45579_;
    }

    /** Reads the packet written by m_5779_. */
    public ClientboundLightUpdatePacket(FriendlyByteBuf buffer) {
        this.x = buffer.m_130242_();
        this.z = buffer.m_130242_();
    }

    /** write */
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(x);
        buffer.m_130130_(z);
    }
}
