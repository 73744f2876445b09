// Stand-in for Minecraft's ClientboundRotateHeadPacket: an entity's head yaw, in 256 steps per turn.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
        this.id = entity.m_19879_();
        this.yHeadRot = yHeadRot;
    }
}
