/*
 * Every advance happens in the END phase. Each step fetches SectSavedData for the m_129783_ level
 * and advances, in order: management cores, governance, diplomacy, trade, the three tower
 * subsystems, array guard, expedition, duel and welcome. It then runs the static journey, defense,
 * department, daily-life and sect-life passes. Governance, expedition and the sect-life pass are
 * the three steps a gametest server skips.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * 宗门生活推进生命周期处理器。
 *
 * <p>在服务器 tick 末尾按固定顺序推进宗门各子系统；gametest 服务器下部分公共生活子系统不推进。</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectLifeTickHandler {
    private SectLifeTickHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Returning on any phase other than END keeps each subsystem to one advance per server
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        SectSavedData.get(event.getServer().m_129783_()).tickManagementCores(event.getServer());
        // The double negation makes this first branch the gametest case, which does nothing, so
        // only the else branch does work, and only on a normal server. The same pattern guards
        // expedition and the sect-life pass below.
        if (!(!ForgeGameTestHooks.isGametestServer())) {
            // gametest 服务器下不推进公共生活。
        } else { SectSavedData.get(event.getServer().m_129783_()).tickGovernance(event.getServer()); }
        SectSavedData.get(event.getServer().m_129783_()).diplomacy.tick(event.getServer());
        SectSavedData.get(event.getServer().m_129783_()).trade.tick(event.getServer());
        SectSavedData.get(event.getServer().m_129783_()).towerTrial.tick(event.getServer());
        SectSavedData.get(event.getServer().m_129783_()).towerClaims.tick(event.getServer());
        SectSavedData.get(event.getServer().m_129783_()).towerClimb.tick(event.getServer());
        SectSavedData.get(event.getServer().m_129783_()).arrayGuard.tick(event.getServer());
        if (!(!ForgeGameTestHooks.isGametestServer())) {
            // gametest 服务器下不推进公共生活。
        } else { SectSavedData.get(event.getServer().m_129783_()).expedition.tick(event.getServer()); }
        SectSavedData.get(event.getServer().m_129783_()).duel.tick(event.getServer());
        SectSavedData.get(event.getServer().m_129783_()).welcome.tick(event.getServer());
        SectSavedData.tickJourneys(event.getServer());
        SectSavedData.tickDefenses(event.getServer());
        SectSavedData.tickDepartments(event.getServer());
        SectSavedData.tickDailyLife(event.getServer());
        if (!(!ForgeGameTestHooks.isGametestServer())) {
            // gametest 服务器下不推进公共生活。
        } else { SectSavedData.tickSectLife(event.getServer()); }
    }

    /**
     * 服务器停止时清空内存中的旅途票据登记与据点几何缓存。
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SectSavedData.clearJourneyTicketRegistryForServerStop();
        SectSettlementFeature.clearRestoreGeometryCacheForServerStop();
    }

}
