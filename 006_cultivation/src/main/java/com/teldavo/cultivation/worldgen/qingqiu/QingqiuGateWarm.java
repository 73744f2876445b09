/*
 * Keeps chunks at the far end of linked gates ticketed before players cross. Every SCAN ticks,
 * scan checks each linked gate in a level with players. A nearby player starts or refreshes a
 * warm-up of the counterpart address, and a farther one only refreshes an existing warm-up. A
 * warm-up holds a 3x3 chunk block under its own lease, which extend widens to the core's region;
 * tick drops it once its hold deadline passes. At most LIMIT run at once, with rotate freeing
 * slots, and all state is static until server stop.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateIndex;
import com.teldavo.cultivation.util.ChunkResidency;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuGateWarm {
    public static final int START_RADIUS = 128;
    public static final int KEEP_RADIUS = 192;
    /**
     * These values are in ticks: LINGER is the hold a touch grants and the bench time after
     * rotation, RENEW is the re-add period, and SCAN is both the scan period and the gap after
     * which a warm-up counts as no longer present.
     */
    public static final int LINGER = 200;
    public static final int RENEW = 40;
    public static final int LIMIT = 8;
    public static final int SCAN = 5;
    public static final int MAX_CHUNKS = 49;
    /**
     * Each warm-up passes its own lease as the ticket key, so releasing one warm-up leaves
     * another's tickets on a shared chunk in place.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("teldavo_qingqiu_gate_warm", UUID::compareTo, 100);
    private static final Map<RealmGateIndex.Address, Warm> WARM = new LinkedHashMap<>();
    /**
     * Maps an address to the tick until which it may not take a slot by displacing a present
     * warm-up.
     */
    private static final Map<RealmGateIndex.Address, Long> BENCHED = new HashMap<>();

    /**
     * born fixes the RENEW phase, entered is the rotation age and restarts after a presence gap,
     * ready is set once every chunk is resident, and extended is set once region chunks were
     * merged.
     */
    private static final class Warm {
        final ServerLevel target;
        final RealmGateIndex.Address peer;
        final UUID lease = UUID.randomUUID();
        final Set<ChunkPos> chunks = new LinkedHashSet<>();
        final long born;
        long holdUntil;
        long entered;
        long lastPresent;
        boolean ready;
        boolean extended;

        Warm(ServerLevel target, RealmGateIndex.Address peer, long now) {
            this.target = target;
            this.peer = peer;
            this.born = now;
            this.entered = now;
            this.lastPresent = now;
        }

        void add() {
            for (ChunkPos chunk : chunks)
                target.m_7726_().m_8387_(TICKET, chunk, 0, lease);
        }

        /**
         * Uses the same TICKET, level and lease as add so each call pairs with one made there;
         * emptying chunks also drops this warm-up from tickets().
         */
        void release() {
            for (ChunkPos chunk : chunks)
                target.m_7726_().m_8438_(TICKET, chunk, 0, lease);
            chunks.clear();
        }
    }

    private QingqiuGateWarm() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        // For example, scans happen on ticks 100, 105 and 110.
        if (now % SCAN == 0) scan(server, now);
        Iterator<Warm> it = WARM.values().iterator();
        while (it.hasNext()) {
            Warm w = it.next();
            // The comparison is strict: a warm-up touched at tick 1000 with LINGER 200 survives
            // through tick 1200 and is released on 1201.
            if (now > w.holdUntil) {
                w.release();
                it.remove();
                QingqiuGateTimeline.note(w.peer.gate(), "warm_release", "counterpart=" + w.peer.pos().m_123344_());
                continue;
            }
            // Re-adds are phased from born, so a warm-up born at 1003 re-adds at 1043, 1083 and so
            // on.
            if ((now - w.born) % RENEW == 0) w.add();
            // Retried every tick until the core's block entity is resident and has a region.
            if (!w.extended) extend(w);
            if (!w.ready && resident(w)) {
                w.ready = true;
                QingqiuGateTimeline.note(w.peer.gate(), "warm_ready", "counterpart=" + w.peer.pos().m_123344_() + " chunks=" + w.chunks.size() + " after=" + (now - w.born) + "t");
            }
        }
        // Expired benches are pruned only once the map grows past 256.
        if (BENCHED.size() > 256) BENCHED.values().removeIf(until -> until <= now);
    }

    private static void scan(MinecraftServer server, long now) {
        Map<RealmGateIndex.Address, RealmGateIndex.Address> links = QingqiuGates.Links.get(server).view();
        if (links.isEmpty()) return;
        for (Map.Entry<RealmGateIndex.Address, RealmGateIndex.Address> entry : links.entrySet()) {
            RealmGateIndex.Address from = entry.getKey();
            ServerLevel level = server.m_129880_(from.world());
            // The source gate's own chunk must be resident and its level must have players.
            if (level == null || level.m_6907_().isEmpty() || !ChunkResidency.isResident(level, from.pos()))
                continue;
            Vec3 center = Vec3.m_82512_(from.pos());
            double nearest = Double.MAX_VALUE;
            // nearest ends as the squared distance from the gate block's centre to the closest
            // player passing both checks; at 150 blocks, 22500 exceeds 16384, so it only refreshes
            // an existing warm-up.
            for (ServerPlayer player : level.m_6907_())
                if (player.m_6084_() && !player.m_5833_())
                    nearest = Math.min(nearest, player.m_20238_(center));
            // Start warming within START_RADIUS; keep an existing warm-up alive up to KEEP_RADIUS.
            if (nearest <= 128.0D * 128.0D) touch(server, entry.getValue(), now, LINGER);
            else if (nearest <= 192.0D * 192.0D && WARM.containsKey(entry.getValue()))
                touch(server, entry.getValue(), now, LINGER);
        }
    }

    /**
     * Grants a LINGER hold from the current tick without any distance check, starting a warm-up if
     * none exists.
     */
    static void adopt(MinecraftServer server, RealmGateIndex.Address peer) {
        touch(server, peer, server.m_129921_(), LINGER);
    }

    private static void touch(MinecraftServer server, RealmGateIndex.Address peer, long now, int hold) {
        Warm w = WARM.get(peer);
        if (w != null) {
            // scan touches every 5 ticks, so continuous presence keeps the gap at 5. With
            // lastPresent at 1000, a touch at 1010 restarts entered at 1010.
            if (now - w.lastPresent > SCAN) w.entered = now;
            w.lastPresent = now;
            // A shorter hold never cuts an existing deadline.
            w.holdUntil = Math.max(w.holdUntil, now + hold);
            return;
        }
        ServerLevel target = server.m_129880_(peer.world());
        if (target == null || !target.m_6857_().m_61937_(peer.pos())) return;
        // At capacity, a newcomer is admitted only if rotate frees a slot.
        if (WARM.size() >= LIMIT && !rotate(peer, now)) return;
        w = new Warm(target, peer, now);
        w.holdUntil = now + hold;
        ChunkPos origin = new ChunkPos(peer.pos());
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                w.chunks.add(new ChunkPos(origin.f_45578_ + x, origin.f_45579_ + z));
        w.add();
        WARM.put(peer, w);
        extend(w);
        QingqiuGateTimeline.note(peer.gate(), "warm_start", "counterpart=" + peer.world().m_135782_() + " " + peer.pos().m_123344_() + " chunks=" + w.chunks.size() + " resident=" + resident(w));
    }

    /**
     * The preferred victim is a warm-up not touched within SCAN ticks, taking the one with the
     * earliest holdUntil. If all are present, a benched newcomer is refused; otherwise the oldest
     * entered is evicted and benched for LINGER, so it cannot displace others in turn until the
     * bench lapses.
     */
    private static boolean rotate(RealmGateIndex.Address newcomer, long now) {
        Warm victim = null;
        for (Warm w : WARM.values())
            if (now - w.lastPresent > SCAN && (victim == null || w.holdUntil < victim.holdUntil))
                victim = w;
        if (victim == null) {
            if (BENCHED.getOrDefault(newcomer, Long.MIN_VALUE) > now) return false;
            for (Warm w : WARM.values())
                if (victim == null || w.entered < victim.entered) victim = w;
            if (victim == null) return false;
            BENCHED.put(victim.peer, now + LINGER);
        }
        victim.release();
        WARM.remove(victim.peer);
        QingqiuGateTimeline.note(victim.peer.gate(), "warm_rotated_out", "counterpart=" + victim.peer.pos().m_123344_());
        return true;
    }

    private static void extend(Warm w) {
        if (!(ChunkResidency.residentBlockEntity(w.target, w.peer.pos()) instanceof RealmGateCore core) || core.region == null)
            return;
        w.extended = true;
        // The region bounds are grown by 2 blocks and mapped to chunks by floor and a 4-bit shift:
        // x of -17.5 floors to -18, giving chunk -2.
        AABB box = core.region.bounds(core.m_58899_()).m_82400_(2.0D);
        Set<ChunkPos> needed = new LinkedHashSet<>(w.chunks);
        for (int x = (int) Math.floor(box.f_82288_) >> 4; x <= (int) Math.floor(box.f_82291_) >> 4; x++)
            for (int z = (int) Math.floor(box.f_82290_) >> 4; z <= (int) Math.floor(box.f_82293_) >> 4; z++)
                needed.add(new ChunkPos(x, z));
        // Either way extended stays true: a region needing more than 49 chunks keeps only the 3x3,
        // and no retry follows.
        if (needed.size() > MAX_CHUNKS || needed.size() == w.chunks.size()) return;
        needed.removeAll(w.chunks);
        w.chunks.addAll(needed);
        // Only chunks new to the set are added here, since the 3x3 already has tickets.
        for (ChunkPos chunk : needed)
            w.target.m_7726_().m_8387_(TICKET, chunk, 0, w.lease);
    }

    private static boolean resident(Warm w) {
        for (ChunkPos chunk : w.chunks)
            if (!ChunkResidency.isResident(w.target, chunk.f_45578_, chunk.f_45579_)) return false;
        return true;
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Releases every lease before dropping the maps, so no warm-up ticket outlives the server.
        WARM.values().forEach(Warm::release);
        WARM.clear();
        BENCHED.clear();
    }

    public static int active() {
        return WARM.size();
    }

    public static int tickets() {
        return WARM.values().stream().mapToInt(w -> w.chunks.size()).sum();
    }

    public static boolean warm(RealmGateIndex.Address peer) {
        return WARM.containsKey(peer);
    }

    /**
     * Touches ten synthetic addresses, 16 blocks apart, at successive ticks to exercise the cap,
     * reports which survive, then removes them and their benches. Starting empty with all ten
     * admitted, index 8 at now+8 evicts index 0 (gap 8 > 5, earliest hold) and index 9 evicts
     * index 1, keeping 2 to 9.
     */
    public static String capProbeForGameTest(ServerLevel level, BlockPos around) {
        MinecraftServer server = level.m_7654_();
        long now = server.m_129921_();
        List<RealmGateIndex.Address> made = new ArrayList<>();
        int before = WARM.size();
        for (int i = 0; i < 10; i++) {
            RealmGateIndex.Address addr = new RealmGateIndex.Address(
                    level.m_46472_(),
                    around.m_7918_(i * 16, 0, 0),
                    UUID.nameUUIDFromBytes(("gatewarm-cap:" + i).getBytes(StandardCharsets.UTF_8)));
            made.add(addr);
            touch(server, addr, now + i, LINGER);
        }
        int kept = 0;
        StringBuilder which = new StringBuilder();
        for (int i = 0; i < made.size(); i++) {
            if (WARM.containsKey(made.get(i))) {
                kept++;
                which.append(i).append(' ');
            }
        }
        int total = WARM.size();
        int tickets = tickets();
        for (RealmGateIndex.Address addr : made) {
            Warm w = WARM.remove(addr);
            if (w != null) w.release();
            BENCHED.remove(addr);
        }
        return "before=" + before
                + " admitted=" + made.size()
                + " kept=" + kept
                + " keptIndices=" + which.toString().trim()
                + " totalAtPeak=" + total
                + " ticketsAtPeak=" + tickets
                + " after=" + WARM.size();
    }
}
