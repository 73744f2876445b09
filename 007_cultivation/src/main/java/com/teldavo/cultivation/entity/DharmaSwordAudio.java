/*
 * Keeps track of which server players are hearing a sword cast's dharma sound, and sends them cue
 * packets that start, refresh or stop it. Each call to update works out a cue from the cast's
 * phase and skips an unchanged cue that was sent less than 10 ticks ago. Otherwise it sends the
 * cue to players in the cast's level within range of the cloud and sends cue 2 to earlier
 * listeners who dropped out, then replaces the listener set. stop sends cue 2 to every remembered
 * listener and empties the set. contact is a one-off broadcast that records no listeners.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.network.DharmaSoundPacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class DharmaSwordAudio {
    /**
     * UUIDs of the players sent the last start or refresh cue, kept so a stop packet can reach
     * those who later leave range or the level.
     */
    private final Set<UUID> listeners = new HashSet<>();
    private byte previousCue = 2;
    /**
     * Long.MIN_VALUE means nothing has been sent yet, so the first update always gets past the
     * throttle whatever previousCue holds.
     */
    private long lastRefresh = Long.MIN_VALUE;

    static boolean inRange(ServerPlayer player, Vec3 source) {
        // Compared as squared distances, so the limit is 512 * 512 = 262144 and no square root is
        // taken.
        final double range = 512.0;
        return player.m_6084_()
                && player.m_20182_().m_82557_(source) <= range * range;
    }

    void update(NatalSwordEntity cast, Vec3 cloud, int gatherAge, int phaseAge) {
        if (!(cast.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        NatalSwordEntity.Phase phase = cast.serverPhase();
        // Cue 0 while charging or previewing, 1 during the first ticks of the fall, 2 to stop.
        byte cue = !cast.m_213877_() && (phase == NatalSwordEntity.Phase.DHARMA_CHARGE
                || phase == NatalSwordEntity.Phase.DHARMA_PREVIEW)
                ? (byte) 0
                : !cast.m_213877_() && phase == NatalSwordEntity.Phase.DHARMA_FALL && phaseAge < 4
                ? (byte) 1
                : (byte) 2;
        long now = level.m_46467_();
        // An unchanged cue is resent at most once every 10 ticks.
        if (cue == previousCue && lastRefresh != Long.MIN_VALUE && now - lastRefresh < 10L) {
            return;
        }
        previousCue = cue;
        lastRefresh = now;
        // A changed cue goes out at once. For example, if cue 1 was sent at tick 100, a cue-1 call
        // at tick 105 returns early, but a switch to cue 2 at tick 105 stops the sound straight
        // away.
        if (cue == 2) {
            stop(cast);
            return;
        }
        // Cue 0 carries the gather age and cue 1 the phase age, with negative ages clamped to 0.
        // The last two fields stay 0 here and are only filled by contact.
        DharmaSoundPacket packet = new DharmaSoundPacket(
                level.m_46472_().m_135782_(), cast.m_20148_(), cue,
                cue == 0 ? Math.max(0, gatherAge) : Math.max(0, phaseAge), 0, 0);
        DharmaSoundPacket stop = new DharmaSoundPacket(
                level.m_46472_().m_135782_(), cast.m_20148_(), (byte) 2, 0, 0, 0);
        Set<UUID> next = new HashSet<>();
        // Walks every player on the server but keeps only those in this level, measuring range
        // from the cloud position rather than from the entity.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() == level && inRange(player, cloud)) {
                packet.sendTo(player);
                next.add(player.m_20148_());
            } else if (listeners.contains(player.m_20148_())) {
                stop.sendTo(player);
            }
        }
        // The new set fully replaces the old one, so a player who leaves range gets exactly one
        // stop packet.
        listeners.clear();
        listeners.addAll(next);
    }

    void stop(NatalSwordEntity cast) {
        if (cast.m_9236_() instanceof ServerLevel level && !listeners.isEmpty()) {
            DharmaSoundPacket packet = new DharmaSoundPacket(
                    level.m_46472_().m_135782_(), cast.m_20148_(), (byte) 2, 0, 0, 0);
            for (UUID id : listeners) {
                // Looks players up by UUID. A player who has logged out resolves to null and is
                // skipped, and is still dropped by the clear below.
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                if (player != null) {
                    packet.sendTo(player);
                }
            }
        }
        // Runs even when the level is not a ServerLevel, so the listener set never outlives a stop
        // call.
        listeners.clear();
    }

    static void contact(ServerLevel level, NatalSwordEntity cast, Vec3 point, byte cue,
                        int sequence, int seed) {
        DharmaSoundPacket packet = new DharmaSoundPacket(
                level.m_46472_().m_135782_(), cast.m_20148_(), cue, 0, sequence, seed);
        // Reaches players of this level within 512 of the contact point. Because none of them are
        // recorded as listeners, no stop packet ever follows.
        for (ServerPlayer player : level.m_6907_()) {
            if (inRange(player, point)) {
                packet.sendTo(player);
            }
        }
    }
}
