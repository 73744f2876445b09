/*
 * Drives the task board pipeline from four kinds of events. Server ticks advance natural boards
 * every tick and refresh board displays in every level every 40 ticks. NPC ticks publish board
 * tasks on a per-NPC 200-tick beat. Player ticks run every 100 ticks, delivering task messages to
 * living players and releasing claims held by dead ones. Claims are also released on respawn after
 * death, and the board session is closed on logout.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** 门派任务告示的展示刷新、会话清理与认领关系管线。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectTaskBoardEvents {
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // The f_19797_ % 100 test limits this work to one pass per 100 ticks of each player's own
        // counter.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 100 == 0) {
            // 定期收束已死亡玩家遗留的认领。
            if (!player.m_6084_()) {
                SectSavedData.get(player.m_284548_()).releasePlayerBoardClaims(player);
            } else {
                SectSavedData.get(player.m_284548_()).deliverTaskMessages(player);
            }
        }
    }

    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The server comes from ServerLifecycleHooks rather than from the event, and a single
        // SectSavedData fetched from it serves both the natural-board tick and the refresh loop.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        SectSavedData data = SectSavedData.get(server);
        data.tickNaturalTaskBoards(server);
        // Example: at an m_129921_ value of 80, displays refresh in every level; at 81, only
        // natural boards tick.
        if (server.m_129921_() % 40 != 0) return;
        for (ServerLevel level : server.m_129785_()) data.taskBoards.refreshDisplays(level);
    }

    @SubscribeEvent
    public static void publication(LivingEvent.LivingTickEvent event) {
        // 按 uuid 错开各 NPC 的发布节拍。
        if (event.getEntity() instanceof WanderingCultivatorEntity npc
                && npc.m_9236_() instanceof ServerLevel level
                && npc.f_19797_ % 200
                        == Math.floorMod(npc.m_20148_().hashCode(), 200)) {
            SectSavedData.get(level).tickBoardPublication(npc);
        }
    }

    /** 玩家死亡重生时释放其告示认领。 */
    @SubscribeEvent
    public static void respawn(PlayerEvent.Clone event) {
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
            SectSavedData.get(player.m_284548_()).releasePlayerBoardClaims(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SectSavedData.get(player.m_284548_()).taskBoards.close(player);
        }
    }
}
