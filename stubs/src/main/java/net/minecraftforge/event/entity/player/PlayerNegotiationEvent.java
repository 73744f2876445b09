// Stand-in for Forge's PlayerNegotiationEvent: a connecting player's login is being negotiated on its connection.
package net.minecraftforge.event.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;

public class PlayerNegotiationEvent extends net.minecraftforge.eventbus.api.Event {
    private final Connection connection;
    private final GameProfile profile;

    public PlayerNegotiationEvent(Connection connection, GameProfile profile) {
        this.connection = connection;
        this.profile = profile;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
