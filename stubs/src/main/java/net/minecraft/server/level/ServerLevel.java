// Stand-in for Minecraft's ServerLevel: a level run by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** players */
    public List<ServerPlayer> m_6907_() {
        return players;
    }

    /** Host use: one game tick passes. */
    public void tickTime() {
        gameTime++;
    }
}
