/*
 * Forge event listeners, registered through Mod.EventBusSubscriber, that log dimension travel,
 * player login, logout and respawn, and server level load and unload. Each listener returns at
 * once when no session is active. Otherwise it passes a lazily built message to Diagnostics.note
 * under the category dimension, player or level. Every listener runs at LOWEST priority, so the
 * others run first and the travel listener sees the canceled state they left. describe and pos
 * format an entity for these messages.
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
 * 把维度切换、玩家进出与关卡加载等事件记入诊断事件环。
 * 每个监听器都先检查 {@link Diagnostics#isActive}，没有会话时不生成任何消息。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DiagnosticsInstrumentation {

    private DiagnosticsInstrumentation() {}

    /**
     * 实体请求跨维度传送；以最低优先级监听，被取消的请求也会记录并标注。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        // Checking first avoids even allocating the lambda. note checks the session again, so a
        // stop in between is still harmless.
        if (!Diagnostics.isActive()) {
            return;
        }
        Entity entity = event.getEntity();
        // note calls the supplier right away inside its own try, so the message reflects the event
        // as it is now.
        Diagnostics.note("dimension", () -> "travel requested by " + describe(entity)
                + " -> " + event.getDimension().m_135782_()
                + (event.isCanceled() ? " (canceled)" : ""));
    }

    /**
     * 玩家完成维度切换。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        Diagnostics.note("dimension", () -> "player " + event.getEntity().m_36316_().getName()
                + " moved " + event.getFrom().m_135782_() + " -> " + event.getTo().m_135782_()
                + " at " + pos(event.getEntity()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        Diagnostics.note("player", () -> "login " + describe(event.getEntity()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        Diagnostics.note("player", () -> "logout " + describe(event.getEntity()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        Diagnostics.note("player", () -> "respawn " + describe(event.getEntity())
                + " endConquered=" + event.isEndConquered());
    }

    /**
     * 服务端关卡加载；客户端关卡不记录。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        // Only ServerLevel instances are logged. The pattern variable is what the lambda captures.
        if (event.getLevel() instanceof ServerLevel level) {
            Diagnostics.note("level", () -> "level loaded " + level.m_46472_().m_135782_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!Diagnostics.isActive()) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel level) {
            Diagnostics.note("level", () -> "level unloaded " + level.m_46472_().m_135782_());
        }
    }

    /**
     * A null entity gives "null". Players go through the ServerPlayer branch and other entities
     * through the general branch. Both are followed by " in ", the dimension key, " at " and the
     * block position.
     */
    private static String describe(Entity entity) {
        if (entity == null) {
            return "null";
        }
        String name = entity instanceof ServerPlayer player ? player.m_36316_().getName()
                : entity.m_6095_().toString();
        return name + " in " + entity.m_9236_().m_46472_().m_135782_() + " at " + pos(entity);
    }

    // 以 "x,y,z" 形式给出实体所在方块坐标
    private static String pos(Entity entity) {
        if (entity == null) {
            return "?";
        }
        // Gives the three block coordinates joined by commas, e.g. "12,64,-3".
        BlockPos block = entity.m_20183_();
        return block.m_123341_() + "," + block.m_123342_() + "," + block.m_123343_();
    }
}
