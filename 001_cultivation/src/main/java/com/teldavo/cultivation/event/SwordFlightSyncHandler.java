/*
 * Builds sword-flight state packets for a player and delivers them either to that player plus
 * everyone tracking them, or to one viewer as they start or stop tracking. Each packet carries a
 * revision taken from one counter shared by all players, so later packets always carry larger
 * numbers. While a game-test delivery probe is open, every delivery is appended to the probe
 * instead of being sent over the network. Opening, recording and closing the probe all lock on the
 * class, so only one probe can be active at a time.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SwordFlightStatePacket;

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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SwordFlightSyncHandler {
    /**
     * Starts at 0 and is only ever incremented, so the first revision handed out is 1.
     */
    private static final AtomicLong NEXT_REVISION = new AtomicLong();
    /**
     * Non-null only between openDeliveryProbeForGameTest and that probe's close; read and written
     * only under the class lock.
     */
    private static DeliveryProbe activeGameTestProbe;

    private SwordFlightSyncHandler() {
    }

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

    private static void broadcast(ServerPlayer target, LifecycleEdge edge) {
        // The snapshot is built before the probe check, so a revision is consumed whether the
        // packet is sent or only recorded.
        SwordFlightStatePacket snapshot = snapshot(target);
        if (recordForGameTest(new Delivery(edge, DeliveryMode.TRACKING_ENTITY_AND_SELF, null,
                target.m_20148_(), snapshot))) {
            return;
        }
        // Goes to the target itself and to every player currently tracking the target.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target), snapshot);
    }

    /**
     * Single-viewer path; unlike broadcast, it records the viewer's UUID in the Delivery, where
     * broadcast records null.
     */
    private static void sendTo(ServerPlayer viewer,
                               ServerPlayer target,
                               LifecycleEdge edge,
                               SwordFlightStatePacket snapshot) {
        if (recordForGameTest(new Delivery(edge, DeliveryMode.PLAYER, viewer.m_20148_(),
                target.m_20148_(), snapshot))) {
            return;
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), snapshot);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target) {
            // A new tracker gets the target's current state straight away instead of waiting for
            // the next state change.
            sendTo(viewer, target, LifecycleEdge.START_TRACKING, snapshot(target));
        }
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target) {
            // Always sends the inactive form, whatever the target's real flight state is.
            sendTo(viewer, target, LifecycleEdge.STOP_TRACKING,
                    inactiveSnapshot(target));
        }
    }

    public static SwordFlightStatePacket snapshot(ServerPlayer target) {
        CultivationData data = CultivationCapability.get(target).orElse(null);
        // Active only if data exists, the flight flag is set and m_41619_ is false on the stored
        // stack; otherwise the packet says inactive and carries ItemStack.f_41583_.
        boolean active = data != null && data.isSwordFlightActive()
                && !data.getSwordFlightStack().m_41619_();
        ItemStack sword = active ? data.getSwordFlightStack() : ItemStack.f_41583_;
        return new SwordFlightStatePacket(target.m_20148_(), target.m_19879_(), nextRevision(),
                active, sword);
    }

    public static SwordFlightStatePacket inactiveSnapshot(ServerPlayer target) {
        return new SwordFlightStatePacket(target.m_20148_(), target.m_19879_(), nextRevision(),
                false, ItemStack.f_41583_);
    }

    private static long nextRevision() {
        // updateAndGet retries on contention, so concurrent callers never get the same value. For
        // example, previous 41 yields 42. At Long.MAX_VALUE it throws instead of wrapping to a
        // negative number.
        return NEXT_REVISION.updateAndGet(previous -> {
            if (previous == Long.MAX_VALUE) {
                throw new IllegalStateException("Sword-flight packet revision exhausted");
            }
            return previous + 1L;
        });
    }

    /**
     * A true result tells the caller the delivery was captured and the real send must be skipped.
     */
    private static synchronized boolean recordForGameTest(Delivery delivery) {
        if (activeGameTestProbe == null) {
            return false;
        }
        activeGameTestProbe.deliveries.add(delivery);
        return true;
    }

    /**
     * A second open throws until the first probe is closed.
     */
    public static synchronized DeliveryProbe openDeliveryProbeForGameTest() {
        if (activeGameTestProbe != null) {
            throw new IllegalStateException("Sword-flight delivery probe already active");
        }
        activeGameTestProbe = new DeliveryProbe();
        return activeGameTestProbe;
    }

    public enum LifecycleEdge {
        STATE_CHANGE, START_TRACKING, STOP_TRACKING, LOGIN, RESPAWN, DIMENSION_CHANGE
    }

    public enum DeliveryMode {
        TRACKING_ENTITY_AND_SELF, PLAYER
    }

    public record Delivery(LifecycleEdge edge,
                           DeliveryMode mode,
                           UUID viewerId,
                           UUID targetId,
                           SwordFlightStatePacket snapshot) {
    }

    public static final class DeliveryProbe implements AutoCloseable {
        private final List<Delivery> deliveries = new ArrayList<>();

        private DeliveryProbe() {
        }

        public synchronized List<Delivery> deliveries() {
            // Returns an unmodifiable copy, so the caller's list does not change as later
            // deliveries are recorded.
            return List.copyOf(deliveries);
        }

        @Override
        public void close() {
            synchronized (SwordFlightSyncHandler.class) {
                // Clears the slot only if this probe still owns it, so a repeated close does
                // nothing.
                if (activeGameTestProbe == this) {
                    activeGameTestProbe = null;
                }
            }
        }
    }
}
