// Stand-in for Minecraft's ServerPlayer: a player on the server; system messages go to the host's output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    /** teleportTo: moves the player to the position in the level, facing yaw and pitch */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        m_264318_(level, x, y, z, java.util.Set.of(), yaw, pitch);
    }
    /** server */
    public final MinecraftServer f_8924_;
    private final List<Component> received = new ArrayList<>();
    /** connection */
    public net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_ =
            new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public void m_213846_(Component message) {
        received.add(message);
        f_8924_.say(m_7755_().getString(), message);
    }

    /** Host use: the system messages this player was sent, oldest first. */
    public List<Component> received() {
        return received;
    }

    private int permissionLevel;

    /** hasPermissions: whether this player's operator level is at least the given level. */
    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }
}
