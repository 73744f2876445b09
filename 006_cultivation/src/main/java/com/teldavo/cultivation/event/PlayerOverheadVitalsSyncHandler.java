/*
 * Sends overhead vital packets for server players, skipping fake players, to the clients that see
 * them. A once-per-second heartbeat broadcasts each player's snapshot to its trackers. When a
 * viewer starts tracking a living entity, that viewer gets an immediate snapshot if the entity is
 * a player, plus a shield status packet when the target has a shield value or an active dharma
 * state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.PublicCultivationProfile;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PlayerOverheadVitalsSyncHandler {
    private static final int HEARTBEAT_TICKS = 20; // once per second

    private PlayerOverheadVitalsSyncHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs at the END phase and only on ticks where `f_19797_` is a multiple of 20, with
        // forceVisible false.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player
                && !(player instanceof FakePlayer)
                && player.f_19797_ % HEARTBEAT_TICKS == 0) {
            syncToTracking(player, false);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof LivingEntity target
                && !(target instanceof FakePlayer)) {
            // A positive shield or an active dharma state both force the new viewer's snapshot to
            // be visible, and both trigger the extra shield packet.
            double shieldValue = PersonalSpiritShieldHandler.shieldValueForPresentation(target);
            boolean activeDharma = DharmaBodyManifestationHandler.hasActiveState(target);
            if (target instanceof ServerPlayer trackedPlayer) {
                sendToViewer(viewer, trackedPlayer, shieldValue > 0.0 || activeDharma);
            }
            if (shieldValue > 0.0 || activeDharma) {
                ModNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> viewer),
                        new PersonalSpiritShieldStatusPacket(
                                target.m_19879_(),
                                shieldValue,
                                PersonalSpiritShieldHandler.shieldMaximumForPresentation(target)));
            }
        }
    }

    /**
     * Used by the heartbeat and available to other callers that need to push a fresh snapshot with
     * forceVisible set. Null and fake players are ignored.
     */
    public static void syncToTracking(ServerPlayer player, boolean forceVisible) {
        if (player == null || player instanceof FakePlayer) {
            return;
        }
        PlayerOverheadVitalsPacket packet = snapshot(player, forceVisible);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), packet);
    }

    private static void sendToViewer(ServerPlayer viewer, ServerPlayer target, boolean forceVisible) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                snapshot(target, forceVisible));
    }

    public static PlayerOverheadVitalsPacket snapshot(ServerPlayer player, boolean forceVisible) {
        // A player without the capability gets a fresh default `CultivationData` instead of an
        // error.
        CultivationData data = CultivationCapability.get(player).orElseGet(CultivationData::new);
        // Max Qi is floored at 0 and current Qi is clamped into 0..max: a current of 150 with a
        // max of 100 sends 100, and a max of -5 sends 0 for both.
        long maxQi = Math.max(0L, data.getMaxQi());
        long currentQi = Math.max(0L, Math.min(data.getCurrentQi(), maxQi));
        // A non-blank custom name replaces the name from `m_7755_`.
        Component name = data.getCustomName().isBlank()
                ? player.m_7755_()
                : Component.m_237113_(data.getCustomName());
        return new PlayerOverheadVitalsPacket(
                player.m_19879_(), player.m_20148_(), player.m_9236_().m_46472_().m_135782_(),
                name, PublicCultivationProfile.realmStage(data),
                PublicCultivationProfile.identity(data), data.getMorality(),
                currentQi, maxQi, MowuRules.eligible(data));
    }
}
