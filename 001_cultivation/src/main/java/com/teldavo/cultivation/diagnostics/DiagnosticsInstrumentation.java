/*
 * Writes one trail entry per dimension-travel request, player dimension change, login, logout,
 * respawn, and server-level load or unload. Every handler returns first when Diagnostics.isActive
 * is false, then passes a lambda to the Supplier overload of Diagnostics.note, so the description
 * string is built only inside note after it finds an open session. describe and pos turn an entity
 * into a name, a dimension and block coordinates, and both accept null.
 */
package com.teldavo.cultivation.diagnostics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event-trail instrumentation for lifecycle events: dimension travel, player
 * lifecycle and level load/unload. All handlers are MONITOR priority (they
 * observe only) and delegate to {@link Diagnostics#note}, so with diagnostics
 * inert the cost is a single boolean check.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DiagnosticsInstrumentation {
    private DiagnosticsInstrumentation() {
    }

    /**
     * receiveCanceled makes requests that other handlers canceled reach this handler too; they are
     * recorded with a " (canceled)" suffix.
     */
    @SubscribeEvent(priority = EventPriority.MONITOR, receiveCanceled = true)
    public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        Entity entity = event.getEntity();
        // The lambda reads isCanceled when note calls get, which happens during this call, so it
        // reflects the state at MONITOR time.
        Diagnostics.note("dimension", () -> "travel requested by " + describe(entity)
                + " -> " + event.getDimension().m_135782_()
                + (event.isCanceled() ? " (canceled)" : ""));
    }

    @SubscribeEvent(priority = EventPriority.MONITOR)
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        Diagnostics.note("dimension", () -> "player " + event.getEntity().m_36316_().getName()
                + " moved " + event.getFrom().m_135782_() + " -> " + event.getTo().m_135782_()
                + " at " + pos(event.getEntity()));
    }

    @SubscribeEvent(priority = EventPriority.MONITOR)
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        Diagnostics.note("player", () -> "login " + describe(event.getEntity()));
    }

    @SubscribeEvent(priority = EventPriority.MONITOR)
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        Diagnostics.note("player", () -> "logout " + describe(event.getEntity()));
    }

    @SubscribeEvent(priority = EventPriority.MONITOR)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        Diagnostics.note("player", () -> "respawn " + describe(event.getEntity())
                + " endConquered=" + event.isEndConquered());
    }

    @SubscribeEvent(priority = EventPriority.MONITOR)
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        // The instanceof test skips any level that is not a ServerLevel, so only server-side loads
        // are noted.
        if (event.getLevel() instanceof ServerLevel level) {
            Diagnostics.note("level", () -> "level loaded " + level.m_46472_().m_135782_());
        }
    }

    @SubscribeEvent(priority = EventPriority.MONITOR)
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel level) {
            Diagnostics.note("level", () -> "level unloaded " + level.m_46472_().m_135782_());
        }
    }

    private static String describe(Entity entity) {
        if (entity == null) {
            return "null";
        }
        // Players are named by m_36316_().getName(); every other entity by the string form of
        // m_6095_().
        String name = entity instanceof ServerPlayer player
                ? player.m_36316_().getName()
                : entity.m_6095_().toString();
        // Produces text of the form "<name> in <m_135782_() value> at 10,64,-3", with the
        // coordinates supplied by pos.
        return name + " in " + entity.m_9236_().m_46472_().m_135782_() + " at " + pos(entity);
    }

    private static String pos(Entity entity) {
        if (entity == null) {
            return "?";
        }
        // The three coordinates are joined with commas and no spaces, for example "10,64,-3".
        BlockPos block = entity.m_20183_();
        return block.m_123341_() + "," + block.m_123342_() + "," + block.m_123343_();
    }
}
