/*
 * Opens a diagnostics session once a non-gametest server has started, closes it as the server
 * stops, and feeds the server watchdog on every tick in between. Each tick is timed across its two
 * phases: START stores System.nanoTime in a shared volatile field, and END sends the heartbeat and
 * passes the elapsed milliseconds to Diagnostics.recordSlowTick. Settings are read from the common
 * config and fall back to fixed defaults if reading throws. The manifest records mod, game and JVM
 * versions, OS and memory facts, world details and the sorted mod list.
 */
package com.teldavo.cultivation.diagnostics;

import com.teldavo.cultivation.config.ModCommonConfig;

import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * Lifecycle event wiring for {@link Diagnostics}: session open/close, the
 * server tick heartbeat and slow-tick recording.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DiagnosticsEvents {
    /**
     * Written by the START phase and read by the END phase of the same tick; zero means no START
     * has been seen yet, and END then records no duration.
     */
    private static volatile long serverTickStartNanos;

    private DiagnosticsEvents() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // No session is opened on a gametest server.
        if (ForgeGameTestHooks.isGametestServer()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Diagnostics.start does nothing when the settings are disabled or a session is already
        // open, and it catches its own startup failures, so this call never throws.
        Diagnostics.start(FMLPaths.GAMEDIR.get(), settings(), manifest(server));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The note must come before stop, because once stop clears the session, note returns
        // without recording anything.
        Diagnostics.note("lifecycle", "server stopping");
        Diagnostics.stop();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Checking first means an inert system never reads the clock or touches the server on any
        // tick.
        if (!Diagnostics.isActive()) {
            return;
        }
        if (event.phase == TickEvent.Phase.START) {
            serverTickStartNanos = System.nanoTime();
            return;
        }
        MinecraftServer server = event.getServer();
        // A null server still produces a heartbeat, with game time 0, so the watchdog keeps seeing
        // the thread as alive.
        Diagnostics.serverHeartbeat(server == null ? 0L : server.m_129783_().m_46467_());
        long start = serverTickStartNanos;
        if (start != 0L) {
            // Integer division truncates: a START at 1_000_000_000 ns and an END at 1_620_000_000
            // ns give 620 ms, which passes the default 500 ms budget and is logged; 499_999_999 ns
            // gives 499 ms and is dropped.
            Diagnostics.recordSlowTick((System.nanoTime() - start) / 1_000_000L,
                    server == null ? "" : "players=" + server.m_7416_());
        }
    }

    /** Reads the startup settings, tolerating a config that failed to load. */
    static Diagnostics.Settings settings() {
        try {
            return new Diagnostics.Settings(
                    ModCommonConfig.DIAGNOSTICS_ENABLED.get(),
                    ModCommonConfig.DIAGNOSTICS_STALL_THRESHOLD_MS.get(),
                    ModCommonConfig.DIAGNOSTICS_REPEAT_CAPTURE_MS.get(),
                    ModCommonConfig.DIAGNOSTICS_MAX_CAPTURES.get(),
                    ModCommonConfig.DIAGNOSTICS_SLOW_TICK_MS.get(),
                    ModCommonConfig.DIAGNOSTICS_EVENT_TRAIL_SIZE.get(),
                    ModCommonConfig.DIAGNOSTICS_KEPT_SESSIONS.get());
        } catch (RuntimeException exception) {
            // Any RuntimeException while reading the config yields the defaults, whose enabled
            // flag is true, so an unreadable config still opens a session.
            return defaultSettings();
        }
    }

    /** Settings used when the config values cannot be read. */
    public static Diagnostics.Settings defaultSettings() {
        // In order: enabled, a 10 s stall threshold, 10 s between repeat captures, 6 captures per
        // stall, a 500 ms slow-tick budget, 512 trail entries (inside EventTrail's 16..8192 clamp)
        // and 5 kept sessions.
        return new Diagnostics.Settings(true, 10_000, 10_000, 6, 500, 512, 5);
    }

    private static String manifest(MinecraftServer server) {
        StringBuilder out = new StringBuilder(2048);
        out.append("Teldavo Cultivation diagnostics session").append('\n');
        out.append("opened: ").append(LocalDateTime.now()).append('\n');
        out.append("mod_version: ").append(modVersion()).append('\n');
        out.append("minecraft: ").append(detectVersion("minecraft")).append('\n');
        out.append("forge: ").append(detectVersion("forge")).append('\n');
        out.append("java: ").append(System.getProperty("java.version"))
                .append(' ').append(System.getProperty("java.vendor")).append('\n');
        out.append("os: ").append(System.getProperty("os.name"))
                .append(' ').append(System.getProperty("os.version")).append('\n');
        out.append("max_memory_mb: ")
                .append(Runtime.getRuntime().maxMemory() / (1024L * 1024L)).append('\n');
        out.append("jvm_args: ")
                .append(String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments())).append('\n');
        // Without a server the world, seed and dimension lines are skipped, but the mod list below
        // is still written.
        if (server != null) {
            out.append("world: ").append(server.m_129910_().m_5462_()).append('\n');
            out.append("dedicated: ").append(server.m_6982_()).append('\n');
            ServerLevel overworld = server.m_129783_();
            if (overworld != null) {
                out.append("seed: ").append(overworld.m_7328_()).append('\n');
            }
            out.append("dimensions:").append('\n');
            for (ServerLevel level : server.m_129785_()) {
                out.append("  - ").append(level.m_46472_().m_135782_()).append('\n');
            }
        }
        out.append("mods:").append('\n');
        try {
            // Sorting by mod id keeps the list in the same order from one session to the next; if
            // ModList throws, a single "unavailable" line holds the exception and the manifest is
            // still returned.
            ModList.get().getMods().stream()
                    .sorted((left, right) -> left.getModId().compareTo(right.getModId()))
                    .forEach(info -> out.append("  - ").append(info.getModId())
                            .append(' ').append(info.getVersion()).append('\n'));
        } catch (RuntimeException exception) {
            out.append("  (unavailable: ").append(exception).append(')').append('\n');
        }
        return out.toString();
    }

    public static String modVersion() {
        return detectVersion("teldavo_cultivation");
    }

    private static String detectVersion(String modId) {
        try {
            // An absent container maps to "unknown", and so does any exception, so a version
            // lookup never fails the manifest.
            return ModList.get().getModContainerById(modId)
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse("unknown");
        } catch (RuntimeException exception) {
            return "unknown";
        }
    }
}
