/*
 * Handles a soul's choice in the DIFU dimension between starting a new life and going back to its
 * old body. prompt marks reincarnation as pending and opens the client screen, and resolve acts on
 * the answer only while that flag is set. Returning intact checks lifespan first: the "hell" path
 * completes on the spot, and any other path travels to overworld spawn through MengPoTravelHandler
 * and completes when it arrives. The Meng Po soup/birth path wipes the current life but keeps the
 * Difu entry count. Grace tickets keep the chunks being left loaded for a short time during
 * teleports.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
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

public final class ReincarnationManager {

    /**
     * 50 ticks is two and a half seconds at 20 ticks per second, after which the ticket lapses on
     * its own.
     */
    private static final int GRACE_TICKET_LIFESPAN_TICKS = 50;
    private static final int GRACE_TICKET_RADIUS_CHUNKS = 2;
    /**
     * Tickets of this type are ordered by the chunk's packed long coordinate and expire after
     * GRACE_TICKET_LIFESPAN_TICKS.
     */
    private static final TicketType<ChunkPos> REINCARNATION_GRACE =
            TicketType.m_9465_("teldavo_reincarnation_grace",
                    Comparator.comparingLong(ChunkPos::m_45588_),
                    GRACE_TICKET_LIFESPAN_TICKS);

    private ReincarnationManager() {}

    /**
     * Outside DIFU, or without cultivation data, nothing happens. The pending flag is set and
     * synced before the screen packet is sent, so the client holds the flag when the screen opens
     * and resolve will later accept the answer.
     */
    public static void prompt(ServerPlayer player) {
        if (player.m_9236_().m_46472_() != ModDimensions.DIFU) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        data.setReincarnationPending(true);
        CapabilityEvents.syncToClient(player);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenReincarnationPacket());
    }

    /**
     * A call with no pending flag does nothing, so a repeated or unprompted answer is dropped.
     * Choosing reincarnation only clears the flag and points the player to the bridge; the life
     * itself is not wiped here.
     */
    public static void resolve(ServerPlayer player, boolean reincarnate) {
        if (player.m_9236_().m_46472_() != ModDimensions.DIFU) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isReincarnationPending()) {
            return;
        }
        if (reincarnate) {
            data.setReincarnationPending(false);
            player.m_213846_(Component.m_237115_(
                    "mengpo.reincarnation.visit_bridge"));
            CapabilityEvents.syncToClient(player);
        } else {
            doReturnIntact(player, data);
        }
    }

    /**
     * Meng Po's soup dissolves the entire current life, not only items and
     * attributes; only preferences and the Difu entry count are kept.
     */
    public static void clearCurrentLifeForMengPoSoup(ServerPlayer player, CultivationData data) {
        // Meng Po travel is cancelled before the wipe, so the birth steps below run with no travel
        // pending.
        MengPoTravelHandler.cancel(player);
        clearCurrentLifeForMengPoBirth(player, data);
    }

    static void clearCurrentLifeForMengPoBirth(ServerPlayer player, CultivationData data) {
        MengPoForceHandler.clear(player);
        EarthOriginRevivalHandler.clearLife(player);
        // The entry count is saved here and written back after
        // resetForNewLifePreservingPreferences, so it survives the reset.
        int entries = data.getDifuReincarnationEntries();
        DifuDeathTransferQueue.cancelPlayer(player.m_20148_());
        // Flight, natal sword, dharma body and void escape are stopped before inventories are
        // cleared.
        SwordFlightHandler.stopIfActive(player, data, false);
        NatalSwordCommandHandler.stop(player,
                NatalSwordCommandHandler.StopReason.TOGGLE);
        DharmaBodyManifestationHandler.deactivate(player, false);
        VoidEscapeHandler.tryManualExitIfActive(player);
        player.m_8127_();
        // The cursor stacks of both the open menu and the inventory menu are emptied, then the
        // menu is closed and the main inventory and ender chest are cleared.
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        player.f_36095_.m_142503_(ItemStack.f_41583_);
        player.m_6915_();
        player.m_150109_().m_6211_();
        player.m_36327_().m_6211_();
        PlayerItemReturn.clearForNewLife(player);
        HungryGhostCurseHandler.clearForNewLife(player);
        TianjiSavedData.get(player.f_8924_).reincarnated(player.m_20148_());
        data.resetForNewLifePreservingPreferences();
        data.setDifuReincarnationEntries(entries);

        // Experience, absorption, fire, fall distance and motion are zeroed. Health becomes max
        // health capped at 20: a max of 40 gives 20, a max of 14 gives 14.
        player.f_36078_ = 0;
        player.f_36079_ = 0;
        player.f_36080_ = 0.0F;
        player.m_7911_(0);
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.m_21153_(Math.min(20.0F, player.m_21233_()));

        PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false, true);
        IdentityDrawHandler.cancelMengPoOriginFlow(player);
        SoulStateHandler.broadcastSouls(player.m_20194_());
    }

    /**
     * With lifespan exhausted, the player is told so and stays pending in soul state.
     */
    private static void doReturnIntact(ServerPlayer player, CultivationData data) {
        if (LifespanHelper.isExhausted(data)) {
            player.m_213846_(Component.m_237115_(
                    "message.teldavo_cultivation.reincarnation.lifespan_exhausted"));
            CapabilityEvents.syncToClient(player);
            return;
        }
        if ("hell".equals(data.getReincarnationPath())) {
            completeReturnIntact(player, data, true);
            return;
        }
        // The respawn point is used only when it lies in the overworld. Otherwise the world spawn
        // is used, centred on the block by the +0.5 offsets.
        ServerLevel target = player.f_8924_.m_129783_();
        BlockPos spawn = player.m_8961_() != null && player.m_8963_() == target.m_46472_()
                ? player.m_8961_() : target.m_220360_();
        if (MengPoTravelHandler.requestPreparedReturn(player, target,
                new Vec3(spawn.m_123341_() + 0.5D, spawn.m_123342_(),
                        spawn.m_123343_() + 0.5D),
                p -> completeReturnIntact(p, data, false))) {
            // The settle check runs again at settle time, so the return goes through only while
            // the player is still a pending soul with lifespan left.
            MengPoTravelHandler.settlePending(player,
                    () -> data.isSoulState() && data.isReincarnationPending()
                            && !LifespanHelper.isExhausted(data),
                    () -> { });
        }
    }

    /**
     * Lifespan is checked again because the travel callback can run well after doReturnIntact.
     */
    private static void completeReturnIntact(ServerPlayer player,
                                             CultivationData data,
                                             boolean hellRoute) {
        if (LifespanHelper.isExhausted(data)) {
            return;
        }
        // The flight state is read before the soul flags are cleared, and its qi-flight flag later
        // decides passive flight.
        CultivationData.SoulReturnFlightState flightState =
                data.getSoulReturnFlightState();
        data.setSoulState(false);
        data.setReincarnationPending(false);
        data.setReincarnationReady(false);
        data.setSoulTicks(0);
        data.setMeditating(false);
        // Techniques are normalized after soul state is cleared, so they are checked against the
        // living state. The player is notified only after any teleport and flight reconcile.
        TechniqueLoadoutHelper.NormalizationResult techniqueResult =
                TechniqueLoadoutHelper.normalizeForCurrentState(
                        data, player.m_217043_());
        player.m_8127_();
        HungryGhostCurseHandler.clearEffectsForSoulLifecycle(player);
        player.m_21153_(player.m_21233_());
        SoulStateHandler.clearTransientDeathAggro(player);

        if (hellRoute) {
            teleportToOverworldSpawn(player);
        }
        PassiveSpellHandler.reconcilePassiveFlightNow(
                player, data, flightState.qiFlightEnabled(), true);
        TechniqueLoadoutHelper.notifyNormalization(
                player, data, techniqueResult);
        player.m_213846_(Component.m_237115_(
                "message.teldavo_cultivation.reincarnation.returned"));
        CapabilityEvents.syncToClient(player);
        SoulStateHandler.broadcastSouls(player.m_20194_());
    }

    /** Hell destinations are handed to the hell respawn flow instead. */
    private static void teleportToOverworldSpawn(ServerPlayer player) {
        // This check reads the data's current path, so a "hell" path never reaches the overworld
        // teleport below.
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
        // Tickets are added on the departing level before the teleport moves the player away.
        addDepartureGraceTickets(player);
        BlockPos spawn = player.m_8961_() != null
                && player.m_8963_() == overworld.m_46472_()
                ? player.m_8961_() : overworld.m_220360_();
        player.m_8999_(overworld, spawn.m_123341_() + 0.5D, spawn.m_123342_(),
                spawn.m_123343_() + 0.5D, player.m_146908_(),
                player.m_146909_());
    }

    /**
     * Temporarily keeps the leaving chunk and its immediate neighborhood loaded
     * while the entity is moved away. The ticket expires after a short grace
     * period instead of becoming permanent forced loading.
     */
    public static void addDepartureGraceTickets(Entity entity) {
        // Only server levels hold chunk tickets, so an entity on the client side is skipped.
        if (!(entity.m_9236_() instanceof ServerLevel from)) {
            return;
        }
        ChunkPos center = entity.m_146902_();
        // The entity's chunk is both the ticket centre and its value. A radius of 2 covers the
        // surrounding chunks.
        from.m_7726_().m_8387_(REINCARNATION_GRACE, center,
                GRACE_TICKET_RADIUS_CHUNKS, center);
    }
}
