// Stand-in for Minecraft's MinecraftServer: the host's server with its levels, players and tick count.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final PrintStream out;
    private int tickCount;
    private boolean stopped;

    public MinecraftServer(PrintStream out) {
        this.out = out;
    }

    private java.nio.file.Path worldDirectory;

    /** getWorldPath: the place inside the save directory (a fresh temporary directory unless the host sets one) */
    public java.nio.file.Path m_129843_(net.minecraft.world.level.storage.LevelResource resource) {
        if (worldDirectory == null) {
            try {
                worldDirectory = java.nio.file.Files.createTempDirectory("stand-in-world");
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return worldDirectory.resolve(resource.id()).normalize();
    }

    /** Host use: the save directory of this server. */
    public void setWorldDirectory(java.nio.file.Path directory) {
        this.worldDirectory = directory;
    }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.values().iterator().next();
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** isStopped */
    public boolean m_129918_() {
        return stopped;
    }

    public void execute(Runnable task) {
        task.run();
    }

    /** Host use: adds a level. */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** Host use: one server tick passes. */
    public void tickCount() {
        tickCount++;
    }

    /** Host use: the server stops. */
    public void stop() {
        stopped = true;
    }

    /** Host use: prints a message that a player or the console was sent. */
    public void say(String to, Component message) {
        out.println("[" + to + "] " + message.getString());
    }

    private final Thread serverThread = Thread.currentThread();

    /** isSameThread: whether the caller runs on the server thread. */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    private Commands commands = new Commands();

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** Host use: the commands (and dispatcher) this server runs. */
    public void setCommands(Commands commands) {
        this.commands = commands;
    }

    /** isDedicatedServer: the stand-in host runs its one level like a single-player world */
    public boolean m_6982_() {
        return false;
    }
}
