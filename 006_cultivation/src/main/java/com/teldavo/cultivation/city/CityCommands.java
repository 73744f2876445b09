/*
 * Registers an operator command that searches for a city site near the caller, optionally of one
 * CitySize, without blocking the server thread. Each request is tagged in PENDING by the caller's
 * entity UUID, and the search runs on a single-thread executor built on first use. Results and
 * failures are posted back to the server thread. The stop handler shuts the executor down and
 * clears PENDING, so the next server start begins fresh.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.TeldavoCultivationMod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CityCommands {

    /**
     * Built on first use and reset to null on server stop; both accesses synchronize on the class.
     */
    private static ExecutorService executor;

    /** 每个命令来源同时只允许一个待命搜索。 */
    private static final java.util.Set<java.util.UUID> PENDING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private CityCommands() {}

    private static synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(
                    com.teldavo.cultivation.util.ModThreads.factory("Teldavo-City-Locate"));
        }
        return executor;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Builds locate, plus one subcommand per CitySize named by its lower-cased constant under
        // Locale.ROOT; the whole tree requires s.m_6761_(2).
        var locate = Commands.m_82127_("locate").executes(c -> locate(c.getSource(), null));
        for (var size : CitySize.values()) {
            locate.then(Commands.m_82127_(size.name().toLowerCase(java.util.Locale.ROOT))
                    .executes(c -> locate(c.getSource(), size)));
        }
        event.getDispatcher().register(
                Commands.m_82127_("xiaoxiangcity").requires(s -> s.m_6761_(2)).then(locate));
    }

    private static int locate(CommandSourceStack source, CitySize kind) {
        ServerLevel level = source.m_81372_();
        if (!CityFeature.allowedDimension(level)) {
            source.m_81352_(Component.m_237115_("command.xiaoxiangcity.dimension"));
            return 0;
        }
        // Sources without an entity share one fixed UUID, so only one of them can search at a
        // time. A second request under the same key is refused until the first finishes.
        java.util.UUID actor = source.m_81373_() == null
                ? new java.util.UUID(0L, 0L) : source.m_81373_().m_20148_();
        if (!PENDING.add(actor)) {
            source.m_81352_(Component.m_237115_("command.xiaoxiangcity.pending"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237115_("command.xiaoxiangcity.searching"), false);
        // Coordinates are floored, so x = -0.5 becomes -1 rather than 0.
        int startX = (int) Math.floor(source.m_81371_().f_82479_);
        int startZ = (int) Math.floor(source.m_81371_().f_82481_);
        executor().submit(() -> {
            try {
            // The radius argument is 6. No reply is sent if shutdownNow interrupted the worker or
            // the server check reports stopping.
            var found = CityFeature.locate(level, startX, startZ, 6, kind);
            if (Thread.currentThread().isInterrupted() || source.m_81377_().m_129918_()) return;
            source.m_81377_().execute(() -> {
                if (found.isEmpty()) {
                    source.m_81352_(Component.m_237115_("command.xiaoxiangcity.absent"));
                } else {
                    var site = found.get();
                    BlockPos center = site.center();
                    source.m_288197_(() -> Component.m_237110_("command.xiaoxiangcity.found",
                            Component.m_237115_("city.size." + site.kind()
                                    .name().toLowerCase(java.util.Locale.ROOT)),
                            level.m_46472_().m_135782_().toString(),
                            center.m_123341_(), center.m_123342_(), center.m_123343_()), false);
                }
            });
            } catch (RuntimeException failure) {
                TeldavoCultivationMod.LOGGER.warn("City terrain search failed", failure);
                if (!source.m_81377_().m_129918_()) source.m_81377_().execute(() ->
                    source.m_81352_(Component.m_237115_("command.xiaoxiangcity.failed")));
            } finally {
                // Releases the key whether the search found a site, found none, failed or returned
                // early.
                PENDING.remove(actor);
            }
        });
        return 1;
    }

    @SubscribeEvent
    public static synchronized void stop(ServerStoppingEvent event) {
        // shutdownNow interrupts a running search; nulling the field lets executor() build a new
        // executor later.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        PENDING.clear();
    }
}
