// Stand-in for Minecraft's ServerboundTeleportToEntityPacket: a spectator's request to teleport to an entity by UUID.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerboundTeleportToEntityPacket implements Packet<ServerGamePacketListenerImpl> {
    private final UUID target;

    public ServerboundTeleportToEntityPacket(UUID target) {
        this.target = target;
    }

    /** handle: passes the request to the server listener (the stand-in listener has no entity lookup, so nothing moves). */
    public void m_5797_(ServerGamePacketListenerImpl listener) {
    }

    /** Host use: the UUID of the entity asked for. */
    public UUID target() {
        return target;
    }
}
