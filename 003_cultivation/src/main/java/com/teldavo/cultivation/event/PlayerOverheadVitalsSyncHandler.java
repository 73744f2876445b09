/*
 * Keeps other clients' overhead display of each player current. Every 20 ticks of a player's own
 * tick counter, onPlayerTick sends a fresh snapshot to all clients tracking that player.
 * onStartTracking sends a snapshot straight to a viewer that has just begun tracking, so that
 * viewer does not wait for the next heartbeat. snapshot builds the packet from the capability
 * data, clamping qi and choosing the display name. Spirit shield status goes to a new viewer
 * whenever the target has a positive shield or an active dharma state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.PublicCultivationProfile;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.PersonalSpiritShieldStatusPacket;
import com.teldavo.cultivation.network.PlayerOverheadVitalsPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Sends players' overhead vitals and spirit shield status to the clients tracking them. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PlayerOverheadVitalsSyncHandler {
    /**
     * Interval between periodic broadcasts; with the modulo check below, a player broadcasts once
     * every 20 of its own ticks.
     */
    private static final int HEARTBEAT_TICKS = 20;

    private PlayerOverheadVitalsSyncHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Fake players are skipped here and in syncToTracking, so they never produce vitals
        // packets.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player instanceof FakePlayer
                || player.f_19797_ % HEARTBEAT_TICKS != 0) return;
        syncToTracking(player, false);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof LivingEntity target)
                || target instanceof FakePlayer) return;
        double shieldValue = PersonalSpiritShieldHandler.shieldValueForPresentation(target);
        boolean activeDharma = DharmaBodyManifestationHandler.hasActiveState(target);
        // Only player targets get a vitals snapshot; other living targets can still receive the
        // shield packet below.
        if (target instanceof ServerPlayer tracked) {
            sendToViewer(viewer, tracked, shieldValue > 0 || activeDharma);
        }
        // The shield packet is sent even with a zero shield when a dharma state is active,
        // carrying the current and maximum values for display.
        if (shieldValue > 0 || activeDharma) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new PersonalSpiritShieldStatusPacket(target.m_19879_(), shieldValue,
                    PersonalSpiritShieldHandler.shieldMaximumForPresentation(target)));
        }
    }

    public static void syncToTracking(ServerPlayer player, boolean forceVisible) {
        if (player == null || player instanceof FakePlayer) return;
        PlayerOverheadVitalsPacket packet = snapshot(player, forceVisible);
        // TRACKING_ENTITY reaches the clients tracking this player, not the player's own client.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), packet);
    }

    private static void sendToViewer(ServerPlayer viewer, ServerPlayer target, boolean forceVisible) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), snapshot(target, forceVisible));
    }

    public static PlayerOverheadVitalsPacket snapshot(ServerPlayer player, boolean forceVisible) {
        // A missing capability falls back to a fresh CultivationData, so a snapshot is produced
        // with default values instead of failing.
        CultivationData data = CultivationCapability.get(player).orElseGet(CultivationData::new);
        // Qi is clamped: the maximum to at least 0 and the current into 0..maximum; current 130
        // with maximum 100 sends 100, and a negative maximum sends 0 for both.
        long maximum = Math.max(0L, data.getMaxQi());
        long current = Math.max(0L, Math.min(data.getCurrentQi(), maximum));
        // A blank custom name falls back to the player's own display name.
        Component name = data.getCustomName().isBlank()
                ? player.m_7755_() : Component.m_237113_(data.getCustomName());
        return new PlayerOverheadVitalsPacket(player.m_19879_(), player.m_20148_(),
                player.m_9236_().m_46472_().m_135782_(), name, PublicCultivationProfile.realmStage(data),
                PublicCultivationProfile.identity(data), data.getMorality(), current, maximum);
    }
}
