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

    /** saveAll: writes every player's file */
    public void m_11302_() {
        for (int i = 0; i < players.size(); ++i) {
            m_6765_(players.get(i));
        }
    }

    /** save: the player's data to playerdata/<uuid>.dat through a temporary file (the file it replaces is kept as <uuid>.dat_old), and the player's advancements */
    protected void m_6765_(ServerPlayer player) {
        try {
            java.nio.file.Path directory = player.m_20194_().m_129843_(net.minecraft.world.level.storage.LevelResource.f_78176_);
            java.nio.file.Files.createDirectories(directory);
            java.io.File temporary = java.io.File.createTempFile(player.m_20149_() + "-", ".dat", directory.toFile());
            net.minecraft.nbt.NbtIo.m_128944_(player.m_20240_(new net.minecraft.nbt.CompoundTag()), temporary);
            java.nio.file.Path file = directory.resolve(player.m_20149_() + ".dat");
            if (java.nio.file.Files.exists(file)) {
                java.nio.file.Files.move(file, directory.resolve(player.m_20149_() + ".dat_old"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            java.nio.file.Files.move(temporary.toPath(), file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            player.m_8960_().save(player.m_20194_().m_129843_(net.minecraft.world.level.storage.LevelResource.PLAYER_ADVANCEMENTS_DIR)
                    .resolve(player.m_20149_() + ".json"));
        } catch (Exception e) {
            System.err.println("Failed to save player data for " + player.m_7755_().getString());
        }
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
