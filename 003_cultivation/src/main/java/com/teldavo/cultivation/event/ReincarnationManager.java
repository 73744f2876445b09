/*
 * Handles the choice a player makes in the Difu dimension between reincarnating and returning.
 * prompt sets a pending flag on the player's CultivationData, syncs it and sends the client a
 * packet that opens the choice screen. resolve acts only while that flag is set: reincarnating
 * just clears the flag and sends a message, while returning runs doReturnIntact. doReturnIntact
 * resets the soul-related flags, restores the player and moves them to the overworld, or hands
 * them to the hell respawn when the reincarnation path is "hell". clearCurrentLifeForMengPoSoup is
 * a separate full reset that ends active effects, empties inventories and resets the data for a
 * new life.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutHelper;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenReincarnationPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.tianji.TianjiSavedData;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * 转世抉择：在地府中提示玩家选择转世或归去，并处理两种结局。
 */
public final class ReincarnationManager {
    private static final int GRACE_TICKET_LIFESPAN_TICKS = 50;
    private static final int GRACE_TICKET_RADIUS_CHUNKS = 2;
    /**
     * Chunk ticket type whose positions are ordered by their long form, created with
     * GRACE_TICKET_LIFESPAN_TICKS (50) as its last argument; addDepartureGraceTickets places these
     * tickets.
     */
    private static final TicketType<ChunkPos> REINCARNATION_GRACE = TicketType.m_9465_(
            "teldavo_reincarnation_grace",
            Comparator.comparingLong(ChunkPos::m_45588_),
            GRACE_TICKET_LIFESPAN_TICKS);

    private ReincarnationManager() {
    }

    /** 登记悬念 + 发包让客户端弹窗。 */
    public static void prompt(ServerPlayer player) {
        // Only players in Difu can be prompted; anywhere else the call does nothing.
        if (player.m_9236_().m_46472_() != ModDimensions.DIFU) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        data.setReincarnationPending(true);
        // The capability sync is sent before the open packet, so the pending flag goes out ahead
        // of the prompt.
        CapabilityEvents.syncToClient(player);
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenReincarnationPacket());
    }

    /**
     * 处理玩家的转世抉择。
     *
     * @param reincarnate true=清除悬念并提示前往奈何桥；false=走归去流程
     */
    public static void resolve(ServerPlayer player, boolean reincarnate) {
        if (player.m_9236_().m_46472_() != ModDimensions.DIFU) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // The pending check means a resolve with no earlier prompt, or a second resolve after the
        // flag is cleared, does nothing.
        if (data == null || !data.isReincarnationPending()) {
            return;
        }

        if (reincarnate) {
            // Reincarnating clears only the flag; the player stays in Difu and the message points
            // them to the bridge.
            data.setReincarnationPending(false);
            player.m_213846_(Component.m_237115_("mengpo.reincarnation.visit_bridge"));
            CapabilityEvents.syncToClient(player);
        } else {
            doReturnIntact(player, data);
        }
    }

    /**
     * Wipes the player's current life: it ends running handlers and flights first, then empties
     * inventories and containers, then resets the cultivation data and player values. Only the
     * Difu entry count and the data's preferences survive.
     */
    public static void clearCurrentLifeForMengPoSoup(ServerPlayer player, CultivationData data) {
        MengPoTravelHandler.cancel(player);
        MengPoForceHandler.clear(player);
        EarthOriginRevivalHandler.clearLife(player);
        // The entry count is read before the reset and written back afterwards, so
        // resetForNewLifePreservingPreferences cannot zero it.
        int entries = data.getDifuReincarnationEntries();
        DifuDeathTransferQueue.cancelPlayer(player.m_20148_());
        SwordFlightHandler.stopIfActive(player, data, false);
        NatalSwordCommandHandler.stop(player, NatalSwordCommandHandler.StopReason.TOGGLE);
        DharmaBodyManifestationHandler.deactivate(player, false);
        VoidEscapeHandler.tryManualExitIfActive(player);
        player.m_8127_();
        player.f_36096_.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        player.f_36095_.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        player.m_6915_();
        player.m_150109_().m_6211_();
        player.m_36327_().m_6211_();
        PlayerItemReturn.clearForNewLife(player);
        HungryGhostCurseHandler.clearForNewLife(player);
        // Records the reincarnation in server-wide Tianji saved data under the player's id.
        TianjiSavedData.get(player.f_8924_).reincarnated(player.m_20148_());
        data.resetForNewLifePreservingPreferences();
        data.setDifuReincarnationEntries(entries);
        player.f_36078_ = 0;
        player.f_36079_ = 0;
        player.f_36080_ = 0.0F;
        player.m_7911_(0.0F);
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        // Caps the value at 20: if m_21233_ reports 40, 20 is set; if it reports 12, 12 is set.
        player.m_21153_(Math.min(20.0F, player.m_21233_()));
        // Flight is reconciled only after the data reset, with false for the flight flag, so the
        // fresh state decides it.
        PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false, true);
        IdentityDrawHandler.cancelMengPoOriginFlow(player);
        SoulStateHandler.broadcastSouls(player.m_20194_());
    }

    /**
     * Return that keeps the player's cultivation: soul and pending flags are cleared, but nothing
     * is reset as in clearCurrentLifeForMengPoSoup.
     */
    private static void doReturnIntact(ServerPlayer player, CultivationData data) {
        CultivationData.SoulReturnFlightState flightState = data.getSoulReturnFlightState();
        data.setSoulState(false);
        data.setReincarnationPending(false);
        data.setReincarnationReady(false);
        data.setSoulTicks(0);
        data.setMeditating(false);

        // Normalization runs on the cleared flags; its result is kept and reported only after the
        // teleport.
        TechniqueLoadoutHelper.NormalizationResult techniqueResult =
                TechniqueLoadoutHelper.normalizeForCurrentState(data, player.m_217043_());
        player.m_8127_();
        HungryGhostCurseHandler.clearEffectsForSoulLifecycle(player);
        // Unlike the new-life reset, the value here is the full m_21233_ amount, with no cap at
        // 20.
        player.m_21153_(player.m_21233_());
        SoulStateHandler.clearTransientDeathAggro(player);

        teleportToOverworldSpawn(player);

        PassiveSpellHandler.reconcilePassiveFlightNow(player, data, flightState.qiFlightEnabled(), true);
        TechniqueLoadoutHelper.notifyNormalization(player, data, techniqueResult);
        player.m_213846_(Component.m_237115_("message.teldavo_cultivation.reincarnation.returned"));
        CapabilityEvents.syncToClient(player);
        SoulStateHandler.broadcastSouls(player.m_20194_());
    }

    private static void teleportToOverworldSpawn(ServerPlayer player) {
        // Players on the "hell" reincarnation path go to the hell respawn instead; the early
        // return skips the grace tickets and the teleport.
        if (CultivationCapability.get(player)
                .map(data -> "hell".equals(data.getReincarnationPath()))
                .orElse(false)) {
            MengPoReincarnationHandler.requestHellRespawn(player);
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.m_129783_();
        addDepartureGraceTickets(player);
        // Uses the player's own stored position only when it is set and its dimension matches the
        // overworld's key; otherwise the overworld's own position is used.
        BlockPos spawn = player.m_8961_() != null && player.m_8963_() == overworld.m_46472_()
                ? player.m_8961_()
                : overworld.m_220360_();
        player.m_8999_(
                overworld,
                spawn.m_123341_() + 0.5D,
                spawn.m_123342_(),
                spawn.m_123343_() + 0.5D,
                player.m_146908_(),
                player.m_146909_());
    }

    /**
     * Adds a grace ticket with radius GRACE_TICKET_RADIUS_CHUNKS (2) at the entity's chunk in the
     * level it is leaving, and does nothing when that level is not a ServerLevel.
     */
    public static void addDepartureGraceTickets(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel from)) {
            return;
        }
        ChunkPos center = entity.m_146902_();
        from.m_7726_().m_8387_(REINCARNATION_GRACE, center, GRACE_TICKET_RADIUS_CHUNKS, center);
    }
}
