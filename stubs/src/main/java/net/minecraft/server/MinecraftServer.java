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
    /** tickCount (the game's field, under its SRG name, which the mod's game tests reflect on) */
    private int f_129766_;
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

    /** getGameRules: the game rules (the overworld's). */
    public net.minecraft.world.level.GameRules m_129900_() {
        return m_129783_().m_46469_();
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
        return f_129766_;
    }

    /** isStopped */
    public boolean m_129918_() {
        return stopped;
    }

    /** execute: on the server thread the task runs now; from another thread it waits for the server's next tick. */
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            queued.add(task);
        }
    }

    /** Tasks other threads handed to the server thread, run at the start of its next tick. */
    private final java.util.Queue<Runnable> queued = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Host use: adds a level. */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** Host use: one server tick passes. */
    public void tickCount() {
        for (Runnable task = queued.poll(); task != null; task = queued.poll()) {
            task.run();
        }
        f_129766_++;
    }

    /** saveAllChunks: saves every level (its saved data); true when there was a level to save */
    public boolean m_129885_(boolean suppressLog, boolean flush, boolean forced) {
        boolean saved = false;
        for (ServerLevel level : m_129785_()) {
            level.m_8643_(flush, false);
            saved = true;
        }
        return saved;
    }

    /** saveEverything: the players' files, then every level */
    public boolean m_195514_(boolean suppressLog, boolean flush, boolean forced) {
        playerList.m_11302_();
        return m_129885_(suppressLog, flush, forced);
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

    // Readable names (newer part files call these); each delegates to the SRG member.
    public int getTickCount() {
        return m_129921_();
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return m_129880_(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return m_129785_();
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    /** isRunning: until the server stops */
    public boolean m_130010_() {
        return !stopped;
    }

    private float averageTickTime;

    /** getAverageTickTime: milliseconds per tick (the host may report it) */
    public float m_129903_() {
        return averageTickTime;
    }

    /** Host use: the measured milliseconds per tick. */
    public void setAverageTickTime(float millis) {
        this.averageTickTime = millis;
    }

    /** isSingleplayerOwner: the stand-in host's first player owns the world */
    public boolean m_7779_(com.mojang.authlib.GameProfile profile) {
        java.util.List<net.minecraft.server.level.ServerPlayer> players = playerList.m_11314_();
        return profile != null && !players.isEmpty() && players.get(0).m_36316_().getId() != null
                && players.get(0).m_36316_().getId().equals(profile.getId());
    }

    /** getSessionService: none offline */
    public com.mojang.authlib.minecraft.MinecraftSessionService m_129925_() {
        return null;
    }

    private final net.minecraft.world.level.storage.WorldData worldData =
            new net.minecraft.world.level.storage.WorldData(new net.minecraft.world.level.levelgen.WorldOptions(true));

    /** getWorldData */
    public net.minecraft.world.level.storage.WorldData m_129910_() {
        return worldData;
    }

    private final net.minecraft.server.packs.resources.ResourceManager resourceManager = id -> {
        String path = "data/" + id.m_135827_() + "/" + id.m_135815_();
        ClassLoader loader = MinecraftServer.class.getClassLoader();
        if (loader.getResource(path) == null) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(new net.minecraft.server.packs.resources.Resource("classpath", () -> loader.getResourceAsStream(path)));
    };

    /** getResourceManager: the data pack files (data/namespace/path on the class path) */
    public net.minecraft.server.packs.resources.ResourceManager m_177941_() {
        return resourceManager;
    }

    private final net.minecraft.world.level.storage.loot.LootDataManager lootData = new net.minecraft.world.level.storage.loot.LootDataManager();

    /** getLootData */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() {
        return lootData;
    }

    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplates =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();

    /** getStructureManager: the structure templates (the overworld's, so levels and server share them) */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_236738_() {
        net.minecraft.server.level.ServerLevel overworld = m_129783_();
        return overworld != null ? overworld.m_215082_() : structureTemplates;
    }

    /** getPlayerCount: how many players are online */
    public int m_7416_() {
        return m_6846_().m_11314_().size();
    }

    /** getWorldPath (readable name of m_129843_) */
    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return m_129843_(resource);
    }

    private final ServerScoreboard scoreboard = new ServerScoreboard();

    /** Host use: the server's scoreboard (shared by all levels). */
    public ServerScoreboard scoreboard() {
        return scoreboard;
    }

    /** createCommandSourceStack: the server itself as a command source, in the overworld, with full permission (4) */
    public net.minecraft.commands.CommandSourceStack m_129893_() {
        return new net.minecraft.commands.CommandSourceStack(this, m_129783_(), null, 4);
    }

    /** registries: the server's registries by layer (replaced whole when a layer is swapped) */
    public net.minecraft.core.LayeredRegistryAccess<net.minecraft.server.RegistryLayer> f_244176_ =
            new net.minecraft.core.LayeredRegistryAccess<>(java.util.List.of(net.minecraft.server.RegistryLayer.values()));

    /** registries */
    public net.minecraft.core.LayeredRegistryAccess<net.minecraft.server.RegistryLayer> m_247573_() {
        return f_244176_;
    }

    /** registryAccess: the registries of all layers together */
    public net.minecraft.core.RegistryAccess.Frozen m_206579_() {
        return f_244176_.composite();
    }

    /** tickTimes: nanoseconds each of the last 100 ticks took, by tick count modulo 100 (the host does not time its ticks, so they stay 0). */
    public final long[] f_129748_ = new long[100];
}
