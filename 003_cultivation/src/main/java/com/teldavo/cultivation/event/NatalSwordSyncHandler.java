/*
 * Builds a snapshot packet of a player's natal sword state and sends it to a chosen audience.
 * State changes, login, respawn and dimension changes go to every player tracking the target plus
 * the target. Start and stop tracking go only to the one viewer. Every packet takes its revision
 * from one shared counter. While a delivery probe is open, each delivery is recorded in it instead
 * of being sent. `signature` joins the same inputs that feed a snapshot into one pipe-separated
 * string.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sword.NatalSwordItemData;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.NatalSwordStatePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Sends {@link NatalSwordStatePacket} on state changes, lifecycle edges and tracking changes of the owner. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NatalSwordSyncHandler {
    /**
     * Shared by all players and all packet kinds. The first revision handed out is 1, since
     * updateAndGet increments the initial 0 before returning it.
     */
    private static final AtomicLong NEXT_REVISION = new AtomicLong();
    /**
     * Read and written only while holding the class lock: in recordForGameTest,
     * openDeliveryProbeForGameTest and DeliveryProbe.close.
     */
    private static DeliveryProbe activeGameTestProbe;

    private NatalSwordSyncHandler() {}

    public static void stateChanged(ServerPlayer target) {
        broadcast(target, LifecycleEdge.STATE_CHANGE);
    }

    public static void playerLoggedIn(ServerPlayer target) {
        broadcast(target, LifecycleEdge.LOGIN);
    }

    public static void playerRespawned(ServerPlayer target) {
        broadcast(target, LifecycleEdge.RESPAWN);
    }

    public static void playerChangedDimension(ServerPlayer target) {
        broadcast(target, LifecycleEdge.DIMENSION_CHANGE);
    }

    /**
     * The snapshot is built before the probe check, so a recorded delivery holds the same packet
     * that would have gone out. viewerId is null because the audience is every tracker plus the
     * target, not one viewer.
     */
    private static void broadcast(ServerPlayer target, LifecycleEdge edge) {
        if (target == null) {
            return;
        }
        NatalSwordStatePacket snapshot = snapshot(target);
        if (recordForGameTest(new Delivery(
                edge,
                DeliveryMode.TRACKING_ENTITY_AND_SELF,
                null,
                target.m_20148_(),
                snapshot))) {
            return;
        }
        if (target.f_8906_ == null) {
            // No connection to send through.
            return;
        }
        ModNetwork.CHANNEL
                .send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                        snapshot);
    }

    /**
     * Single-viewer path used by the tracking events. The probe is checked before the connection,
     * so a probe still records a delivery for a viewer that has no connection.
     */
    private static void sendTo(
            ServerPlayer viewer,
            ServerPlayer target,
            LifecycleEdge edge,
            NatalSwordStatePacket snapshot) {
        if (recordForGameTest(new Delivery(
                edge,
                DeliveryMode.PLAYER,
                viewer.m_20148_(),
                target.m_20148_(),
                snapshot))) {
            return;
        }
        if (viewer.f_8906_ == null) {
            // No connection to send through.
            return;
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), snapshot);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only pairs where one player tracks another player are handled. Tracking of any other
        // entity is ignored.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target) {
            sendTo(
                    viewer,
                    target,
                    LifecycleEdge.START_TRACKING,
                    snapshot(target));
        }
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target) {
            // Sends the fixed inactive packet rather than a live snapshot, so the viewer receives
            // "no sword" whatever the target's real state is.
            sendTo(
                    viewer,
                    target,
                    LifecycleEdge.STOP_TRACKING,
                    inactiveSnapshot(target));
        }
    }

    public static NatalSwordStatePacket snapshot(ServerPlayer target) {
        CultivationData data = CultivationCapability.get(target).orElse(null);
        long now = target.m_9236_().m_46467_();
        NatalSwordRules.State state = NatalSwordRules.state(data, now);
        // Active needs data to be present, the state to be BOUND or RITUAL, and the bond not to be
        // paused. Otherwise the sword is the empty stack, and the level below is read from that
        // empty stack.
        boolean active = data != null
                && (state == NatalSwordRules.State.BOUND
                || state == NatalSwordRules.State.RITUAL)
                && !NatalSwordBondService.paused(target);
        ItemStack sword = active
                ? data.getNatalTreasure().m_41777_()
                : ItemStack.f_41583_;
        // Computed even when inactive. RITUAL gives 0; any other state gives 2 when away and 1
        // otherwise. For example, BOUND and away gives 2.
        byte phase = state == NatalSwordRules.State.RITUAL
                ? 0
                : NatalSwordBondService.isAway(target) ? (byte) 2 : (byte) 1;
        // The byte is the ordinal of the tier enum. Note that data may be null at this point.
        byte tier = (byte) NatalSwordTechnique.tier(data).ordinal();
        int level = NatalSwordItemData.level(sword);
        return new NatalSwordStatePacket(
                target.m_20148_(),
                target.m_19879_(),
                nextRevision(),
                active,
                phase,
                tier,
                level,
                sword);
    }

    public static String signature(ServerPlayer target) {
        CultivationData data = CultivationCapability.get(target).orElse(null);
        long now = target.m_9236_().m_46467_();
        NatalSwordRules.State state = NatalSwordRules.state(data, now);
        ItemStack sword = data == null ? ItemStack.f_41583_ : data.getNatalTreasure();
        return state + "|"
                + NatalSwordBondService.isAway(target) + "|"
                + NatalSwordBondService.paused(target) + "|"
                + NatalSwordTechnique.tier(data) + "|"
                + NatalSwordItemData.level(sword) + "|"
                + (sword.m_41619_() ? "" : String.valueOf(sword.m_41720_())) + "|"
                + String.valueOf(
                        data == null ? "" : data.getNatalSwordBondId());
    }

    /**
     * Uses fixed values: inactive, phase 1, tier 0, level 0 and the empty stack. It still consumes
     * a revision, so it orders correctly against live snapshots.
     */
    public static NatalSwordStatePacket inactiveSnapshot(ServerPlayer target) {
        return new NatalSwordStatePacket(
                target.m_20148_(),
                target.m_19879_(),
                nextRevision(),
                false,
                (byte) 1,
                (byte) 0,
                0,
                ItemStack.f_41583_);
    }

    private static long nextRevision() {
        // updateAndGet may rerun this function under contention. Throwing at Long.MAX_VALUE leaves
        // the counter unchanged, so revisions never wrap to negative.
        return NEXT_REVISION.updateAndGet(previous -> {
            if (previous == Long.MAX_VALUE) {
                throw new IllegalStateException(
                        "Natal-sword packet revision exhausted");
            }
            return previous + 1L;
        });
    }

    /**
     * Returning true tells the caller the delivery was captured and the real send must be skipped.
     */
    private static synchronized boolean recordForGameTest(Delivery delivery) {
        if (activeGameTestProbe == null) {
            return false;
        }
        activeGameTestProbe.deliveries.add(delivery);
        return true;
    }

    public static synchronized DeliveryProbe openDeliveryProbeForGameTest() {
        // Only one probe can be open at a time; opening a second throws until the first is closed.
        if (activeGameTestProbe != null) {
            throw new IllegalStateException(
                    "Natal-sword delivery probe already active");
        }
        activeGameTestProbe = new DeliveryProbe();
        return activeGameTestProbe;
    }

    public enum LifecycleEdge {
        STATE_CHANGE,
        START_TRACKING,
        STOP_TRACKING,
        LOGIN,
        RESPAWN,
        DIMENSION_CHANGE
    }

    public enum DeliveryMode {
        TRACKING_ENTITY_AND_SELF,
        PLAYER
    }

    public record Delivery(
            LifecycleEdge edge,
            DeliveryMode mode,
            UUID viewerId,
            UUID targetId,
            NatalSwordStatePacket snapshot) {}

    /** GameTest-only observation: while open, deliveries are recorded here instead of being sent. */
    public static final class DeliveryProbe implements AutoCloseable {
        private final List<Delivery> deliveries = new ArrayList<>();

        private DeliveryProbe() {}

        public synchronized List<Delivery> deliveries() {
            // Returns a copy, so callers never see later deliveries or alter the recorded list.
            return List.copyOf(deliveries);
        }

        @Override
        public void close() {
            synchronized (NatalSwordSyncHandler.class) {
                // Clears the slot only if this probe is still the active one. Closing an old probe
                // again therefore leaves a newer probe open.
                if (activeGameTestProbe == this) {
                    activeGameTestProbe = null;
                }
            }
        }
    }
}
