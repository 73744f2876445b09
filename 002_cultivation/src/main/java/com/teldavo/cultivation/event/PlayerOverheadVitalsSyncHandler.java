/*
 * Sends a player's qi and bar visibility to clients that track that player, on a 20-tick heartbeat
 * and when a viewer starts tracking. snapshot builds the packet: the bar shows when a shield,
 * dharma state, equipped technique or enabled personal shield spell applies; otherwise it sends
 * zeros. On start of tracking, any tracked living entity with a shield or dharma state also gets
 * its shield status sent to that viewer.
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

/** Syncs the server vitals shown by a player's overhead bar to tracking clients. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PlayerOverheadVitalsSyncHandler {
    private static final int HEARTBEAT_TICKS = 20;

    private PlayerOverheadVitalsSyncHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only at the end phase, only for real server players, and only on every twentieth
        // tick of that player's own tick counter.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player instanceof FakePlayer
                || player.f_19797_ % HEARTBEAT_TICKS != 0) {
            return;
        }
        syncToTracking(player, false);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof LivingEntity target)
                || target instanceof FakePlayer) {
            return;
        }
        double shieldValue = PersonalSpiritShieldHandler.shieldValueForPresentation(target);
        boolean activeDharma = DharmaBodyManifestationHandler.hasActiveState(target);
        // A newly tracked player with a shield or dharma state is forced visible so the viewer's
        // bar appears at once.
        if (target instanceof ServerPlayer trackedPlayer) {
            sendToViewer(viewer, trackedPlayer, shieldValue > 0.0D || activeDharma);
        }
        // Non-player targets reach the shield packet too, but only when they have a shield or an
        // active dharma state.
        if (shieldValue <= 0.0D && !activeDharma) {
            return;
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new PersonalSpiritShieldStatusPacket(target.m_19879_(), shieldValue,
                        PersonalSpiritShieldHandler.shieldMaximumForPresentation(target)));
    }

    public static void syncToTracking(ServerPlayer player, boolean forceVisible) {
        if (player == null || player instanceof FakePlayer) {
            return;
        }
        PlayerOverheadVitalsPacket packet = snapshot(player, forceVisible);
        // Tracking-entity distribution reaches the players currently tracking this one.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), packet);
    }

    private static void sendToViewer(ServerPlayer viewer, ServerPlayer target, boolean forceVisible) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                snapshot(target, forceVisible));
    }

    private static PlayerOverheadVitalsPacket snapshot(ServerPlayer player, boolean forceVisible) {
        // A player without the cultivation capability is sent as hidden with zero qi.
        return CultivationCapability.get(player).map(data -> {
            boolean visible = forceVisible
                    || PersonalSpiritShieldHandler.shieldValueForPresentation(player) > 0.0D
                    || DharmaBodyManifestationHandler.hasActiveState(player)
                    || data.hasEquippedTechnique()
                    || data.isSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD);
            if (!visible) {
                return new PlayerOverheadVitalsPacket(player.m_19879_(), false, 0L, 0L);
            }
            long maximum = Math.max(0L, data.getMaxQi());
            // Current qi is clamped into the range from 0 to a non-negative maximum, so the client
            // never sees current above maximum or negative values.
            long current = Math.max(0L, Math.min(data.getCurrentQi(), maximum));
            return new PlayerOverheadVitalsPacket(player.m_19879_(), true, current, maximum);
        }).orElseGet(() -> new PlayerOverheadVitalsPacket(player.m_19879_(), false, 0L, 0L));
    }
}
