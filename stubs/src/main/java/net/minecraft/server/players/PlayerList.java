// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    /** players (the game's field, under its SRG name, which the mod's game tests reflect on) */
    private final List<ServerPlayer> f_11196_ = new ArrayList<>();
    private final List<ServerPlayer> players = f_11196_;

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer by UUID */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) {
            if (p.m_20148_().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** broadcastSystemMessage: sends the message to every player (to the action bar when overlay) */
    public void m_240416_(net.minecraft.network.chat.Component message, boolean overlay) {
        for (ServerPlayer p : players) {
            if (overlay) {
                p.m_5661_(message, true);
            } else {
                p.m_213846_(message);
            }
        }
    }

    /** broadcastSystemMessage (readable name) */
    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        m_240416_(message, overlay);
    }

    /** getPlayerCount (readable name) */
    public int getPlayerCount() {
        return players.size();
    }

    private int viewDistance = 10;

    /** getViewDistance: in chunks */
    public int m_11312_() {
        return viewDistance;
    }

    /** getPlayer (readable name of m_11259_) */
    public ServerPlayer getPlayer(UUID id) {
        return m_11259_(id);
    }

    /** remove: the player leaves the server (off the list and out of its level) */
    public void m_11286_(ServerPlayer player) {
        players.remove(player);
        if (player.m_9236_() != null) {
            player.m_9236_().entities().remove(player);
        }
    }

    /** placeNewPlayer: the player joins over the connection and enters their level. */
    public void m_11261_(net.minecraft.network.Connection connection, ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
        if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            level.m_8834_(player);
        }
    }
}
