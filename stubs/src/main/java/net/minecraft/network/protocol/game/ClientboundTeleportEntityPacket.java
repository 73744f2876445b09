// Stand-in for Minecraft's ClientboundTeleportEntityPacket: an entity's new position and rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Only id and position are carried; Minecraft's packet also sends rotation and on-ground.
 */
public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Vec3 position;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.position = entity.m_20182_();
    }

    public int entityId() {
        return id;
    }

    public Vec3 position() {
        return position;
    }
}
