/*
 * Keeps clients' overhead qi display for players in step with the server's cultivation data. A
 * heartbeat on each real server player's tick broadcasts a snapshot to everyone tracking that
 * player, and when a viewer starts tracking an entity it gets the current snapshot immediately,
 * plus a shield status packet when the target has a shield. snapshot decides visibility and clamps
 * qi before anything is sent.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.PersonalSpiritShieldStatusPacket;
import com.teldavo.cultivation.network.PlayerOverheadVitalsPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** 玩家头顶灵气显示的周期同步；网络包只是 Capability 数据的显示快照。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PlayerOverheadVitalsSyncHandler {
    /** 每 20 Tick 广播一次心跳同步。 */
    private static final int HEARTBEAT_TICKS = 20;

    private PlayerOverheadVitalsSyncHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of real server players runs, once every 20 ticks, when f_19797_ is a
        // multiple of HEARTBEAT_TICKS; heartbeats pass forceVisible as false.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player instanceof FakePlayer || player.f_19797_ % HEARTBEAT_TICKS != 0) {
            return;
        }
        syncToTracking(player, false);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof LivingEntity target)
                || target instanceof FakePlayer) {
            return;
        }
        // The shield value is read once and reused both for forcing the vitals snapshot visible
        // and for deciding whether to send the shield packet.
        double shieldValue = PersonalSpiritShieldHandler.shieldValueForPresentation(target);
        // 观察者开始追踪目标时，补发当前快照。
        if (target instanceof ServerPlayer trackedPlayer) {
            // Vitals go only to player targets, but the shield packet below is sent for any living
            // target with a positive shield.
            sendToViewer(viewer, trackedPlayer, shieldValue > 0.0D);
        }
        if (shieldValue > 0.0D) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new PersonalSpiritShieldStatusPacket(
                    target.m_19879_(), shieldValue, PersonalSpiritShieldHandler.shieldMaximumForPresentation(target)));
        }
    }

    /** 向所有追踪该玩家的客户端广播快照。 */
    public static void syncToTracking(ServerPlayer player, boolean forceVisible) {
        if (player == null || player instanceof FakePlayer) {
            return;
        }
        PlayerOverheadVitalsPacket packet = snapshot(player, forceVisible);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), packet);
    }

    private static void sendToViewer(ServerPlayer viewer, ServerPlayer target, boolean forceVisible) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), snapshot(target, forceVisible));
    }

    private static PlayerOverheadVitalsPacket snapshot(ServerPlayer player, boolean forceVisible) {
        return CultivationCapability.get(player).map(data -> {
            // The bar is shown when forced, while a shield is up, with a technique equipped, or
            // with the personal shield spell enabled; otherwise a hidden packet with zero qi is
            // sent.
            boolean visible = forceVisible
                    || PersonalSpiritShieldHandler.shieldValueForPresentation(player) > 0.0D
                    || data.hasEquippedTechnique()
                    || data.isSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD);
            if (!visible) {
                return new PlayerOverheadVitalsPacket(player.m_19879_(), false, 0L, 0L);
            }
            // Qi is clamped to 0..max: a max of -5 sends 0 and 0, and current 120 against max 100
            // sends 100.
            long maxQi = Math.max(0L, data.getMaxQi());
            long currentQi = Math.max(0L, Math.min(data.getCurrentQi(), maxQi));
            return new PlayerOverheadVitalsPacket(player.m_19879_(), true, currentQi, maxQi);
        }).orElseGet(() -> new PlayerOverheadVitalsPacket(player.m_19879_(), false, 0L, 0L));
    }
}
