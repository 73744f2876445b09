/*
 * Keeps the counterpart gates of nearby, active ordinary gates loaded for a while by placing chunk
 * tickets around them. Cores register through loaded into a weakly held set. Every SCAN ticks the
 * server tick walks that set, measures the nearest player and calls touch for targets in range,
 * which creates or extends a Warm entry. The tick then renews, widens or expires those entries,
 * with at most LIMIT held at once and rotate choosing which one yields. All state is static and is
 * cleared when the server stops.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.cultivation.arena.ArenaGates;
import com.teldavo.cultivation.cultivation.tower.TowerClaimGates;
import com.teldavo.cultivation.manifestation.SecretRealmRuntime;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuGates;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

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

/** Short-lived chunk-ticket warming of the counterparts of loaded, active ordinary gates near players. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RealmGateWarm {
    /**
     * Both radii are compared against squared distances, so a warm starts within 128 blocks but is
     * only kept alive out to 192. LINGER is how many ticks a warm survives after its last touch,
     * RENEW is the ticket re-add period and MAX_CHUNKS caps a warm at a 7 by 7 chunk area.
     */
    public static final int START_RADIUS = 128;
    public static final int KEEP_RADIUS = 192;
    public static final int LINGER = 200;
    public static final int RENEW = 40;
    public static final int LIMIT = 8;
    public static final int SCAN = 5;
    public static final int MAX_CHUNKS = 7 * 7;

    /**
     * Tickets carry each Warm's own lease UUID, so releasing one warm removes only its tickets
     * even when two warms share a chunk.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
        "teldavo_realm_gate_warm", UUID::compareTo, 100);
    /**
     * Weak keys let unloaded cores drop out without an explicit unregister, and scan also prunes
     * them.
     */
    private static final Set<RealmGateCore> LOADED =
        Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Insertion-ordered, so on equal values rotate keeps the first entry it met.
     */
    private static final Map<RealmGateIndex.Address, Warm> WARM = new LinkedHashMap<>();
    /**
     * Maps an address to the tick before which it may not push out a warm that is still being
     * touched.
     */
    private static final Map<RealmGateIndex.Address, Long> BENCHED = new HashMap<>();

    private RealmGateWarm() {
    }

    /**
     * Only cores on a server level are tracked.
     */
    public static void loaded(RealmGateCore core) {
        if (core.m_58904_() instanceof ServerLevel) {
            LOADED.add(core);
        }
    }

    static boolean ordinary(RealmGateCore core) {
        return !QingqiuGates.handles(core)
            && !ArenaGates.handles(core)
            && !TowerClaimGates.handles(core)
            && !SecretRealmRuntime.eventGate(core);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        if (now % SCAN == 0) scan(server, now);
        Iterator<Warm> it = WARM.values().iterator();
        while (it.hasNext()) {
            Warm w = it.next();
            if (now > w.holdUntil) {
                w.release();
                it.remove();
                RealmGateLog.debug("warm_release",
                    "counterpart=" + w.peer.world().m_135782_() + " " + w.peer.pos().m_123344_());
                continue;
            }
            // Tickets are re-added at born+40, born+80 and so on, because touch already added them
            // at born.
            if ((now - w.born) % RENEW == 0) w.add();
            // Widening is retried each tick until extend finds the counterpart core with a region.
            if (!w.extended) extend(w);
            if (!w.ready && resident(w)) {
                w.ready = true;
                RealmGateLog.debug("warm_ready",
                    "counterpart=" + w.peer.world().m_135782_() + " " + w.peer.pos().m_123344_()
                        + " chunks=" + w.chunks.size() + " after=" + (now - w.born) + "t");
            }
        }
        // Expired benches are pruned only once the map grows past 256 entries.
        if (BENCHED.size() > 256) BENCHED.values().removeIf(until -> until <= now);
    }

    private static void scan(MinecraftServer server, long now) {
        for (Iterator<RealmGateCore> it = LOADED.iterator(); it.hasNext();) {
            RealmGateCore core = it.next();
            // Removed cores, and cores whose level is not a server level of this server, leave the
            // set for good.
            if (core.m_58901_() || !(core.m_58904_() instanceof ServerLevel level)
                || level.m_7654_() != server) {
                it.remove();
                continue;
            }
            if (level.m_6907_().isEmpty() || !ChunkResidency.isResident(level, core.m_58899_())
                || !ordinary(core)) continue;
            double nearest = nearest(level, core);
            if (nearest > KEEP_RADIUS * (double) KEEP_RADIUS) continue;
            if (!core.active && core.enabled
                && ChunkResidency.isHaloResident(level, core.m_58899_(), 16)) core.refresh();
            if (!core.active) continue;
            RealmGateIndex.Address peer = core.target();
            if (peer == null) {
                // No counterpart yet: prepare one once a player is close by.
                if (nearest <= 4096.0) {
                    RealmGateTravel.prepare(core);
                }
                continue;
            }
            if (!RealmGateContent.WORLDS.contains(peer.world())) continue;
            // A player 150 blocks away (22500 > 16384) only keeps an existing warm alive, while
            // one at 100 blocks (10000) can start one.
            if (nearest <= START_RADIUS * (double) START_RADIUS || WARM.containsKey(peer)) {
                touch(server, peer, now, LINGER);
            }
        }
    }

    /**
     * Returns the squared distance from the block centre to the closest player passing both
     * checks, or Double.MAX_VALUE when none passes, which fails every radius test.
     */
    static double nearest(ServerLevel level, RealmGateCore core) {
        Vec3 center = Vec3.m_82512_(core.m_58899_());
        double nearest = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_6084_() && !p.m_5833_()) nearest = Math.min(nearest, p.m_20238_(center));
        }
        return nearest;
    }

    /** Warms or keeps warm the given counterpart, as a scan would. */
    static void adopt(MinecraftServer server, RealmGateIndex.Address peer) {
        touch(server, peer, server.m_129921_(), LINGER);
    }

    /**
     * On an existing warm, a gap longer than SCAN since the last touch starts a new presence
     * stretch by resetting entered, and holdUntil only grows. A new warm needs a loaded target
     * level, a position that passes the border check, and a free slot or a successful rotate.
     */
    private static void touch(MinecraftServer server, RealmGateIndex.Address peer, long now, int hold) {
        Warm w = WARM.get(peer);
        if (w != null) {
            if (now - w.lastPresent > SCAN) w.entered = now;
            w.lastPresent = now;
            w.holdUntil = Math.max(w.holdUntil, now + hold);
            return;
        }
        ServerLevel target = server.m_129880_(peer.world());
        if (target == null || !target.m_6857_().m_61937_(peer.pos())) return;
        if (WARM.size() >= LIMIT && !rotate(peer, now)) return;
        w = new Warm(target, peer, now);
        w.holdUntil = now + hold;
        // Tickets first cover the 3 by 3 chunks centred on the counterpart's chunk.
        ChunkPos c = new ChunkPos(peer.pos());
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            w.chunks.add(new ChunkPos(c.f_45578_ + x, c.f_45579_ + z));
        }
        w.add();
        WARM.put(peer, w);
        extend(w);
        RealmGateLog.debug("warm_start",
            "counterpart=" + peer.world().m_135782_() + " " + peer.pos().m_123344_()
                + " chunks=" + w.chunks.size() + " resident=" + resident(w));
    }

    /**
     * Prefers a warm that the last scan did not touch, taking the one expiring soonest. If every
     * warm is still touched, a benched newcomer is refused. Otherwise the warm touched longest
     * without a break (smallest entered) is evicted and benched for LINGER ticks, so its own gate
     * cannot evict another warm right back.
     */
    private static boolean rotate(RealmGateIndex.Address newcomer, long now) {
        Warm victim = null;
        for (Warm w : WARM.values()) {
            if (now - w.lastPresent > SCAN
                && (victim == null || w.holdUntil < victim.holdUntil)) victim = w;
        }
        if (victim == null) {
            if (BENCHED.getOrDefault(newcomer, Long.MIN_VALUE) > now) return false;
            for (Warm w : WARM.values()) if (victim == null || w.entered < victim.entered) victim = w;
            if (victim == null) return false;
            BENCHED.put(victim.peer, now + LINGER);
        }
        victim.release();
        WARM.remove(victim.peer);
        RealmGateLog.debug("warm_rotated_out", "counterpart=" + victim.peer.pos().m_123344_());
        return true;
    }

    private static void extend(Warm w) {
        if (!(ChunkResidency.residentBlockEntity(w.target, w.peer.pos())
            instanceof RealmGateCore b) || b.region == null) return;
        // Set before the size checks, so a region needing more than 49 chunks is never retried and
        // the warm stays at 3 by 3.
        w.extended = true;
        AABB box = b.region.bounds(b.m_58899_()).m_82400_(2.0D);
        Set<ChunkPos> needed = new LinkedHashSet<>(w.chunks);
        // Corners are floored, then shifted by 4 to get chunk coordinates: x from -5.5 to 20.0
        // gives -6>>4 = -1 and 20>>4 = 1, so chunks -1 to 1.
        int minX = (int) Math.floor(box.f_82288_) >> 4;
        int maxX = (int) Math.floor(box.f_82291_) >> 4;
        int minZ = (int) Math.floor(box.f_82290_) >> 4;
        int maxZ = (int) Math.floor(box.f_82293_) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            needed.add(new ChunkPos(x, z));
        }
        if (needed.size() > MAX_CHUNKS) return;
        if (needed.size() == w.chunks.size()) return;
        needed.removeAll(w.chunks);
        w.chunks.addAll(needed);
        // Only the new chunks get tickets here, and later renewals through add cover all of them.
        for (ChunkPos c : needed) w.target.m_7726_().m_8387_(TICKET, c, 0, w.lease);
    }

    /**
     * True only when every ticketed chunk is resident, and an empty set counts as true.
     */
    private static boolean resident(Warm w) {
        for (ChunkPos c : w.chunks) {
            if (!ChunkResidency.isResident(w.target, c.f_45578_, c.f_45579_)) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Tickets are released before the maps are cleared, so none is left on the levels.
        WARM.values().forEach(Warm::release);
        WARM.clear();
        BENCHED.clear();
        LOADED.clear();
    }

    public static int active() { return WARM.size(); }
    /**
     * Counts chunks per warm, so a chunk shared by two warms is counted twice.
     */
    public static int tickets() {
        return WARM.values().stream().mapToInt(w -> w.chunks.size()).sum();
    }
    public static boolean warm(RealmGateIndex.Address peer) { return WARM.containsKey(peer); }

    private static final class Warm {
        final ServerLevel target;
        final RealmGateIndex.Address peer;
        final UUID lease = UUID.randomUUID();
        final Set<ChunkPos> chunks = new LinkedHashSet<>();
        final long born;
        /**
         * holdUntil is the tick after which tick releases the warm, entered starts the current
         * presence stretch that rotate compares, and lastPresent is the last touch.
         */
        long holdUntil;
        long entered;
        long lastPresent;
        boolean ready;
        boolean extended;

        Warm(ServerLevel target, RealmGateIndex.Address peer, long now) {
            this.target = target;
            this.peer = peer;
            born = now;
            entered = now;
            lastPresent = now;
        }

        void add() {
            for (ChunkPos c : chunks) target.m_7726_().m_8387_(TICKET, c, 0, lease);
        }

        /**
         * Clearing chunks leaves a released Warm holding nothing, and tickets() stops counting it.
         */
        void release() {
            for (ChunkPos c : chunks) target.m_7726_().m_8438_(TICKET, c, 0, lease);
            chunks.clear();
        }
    }
}
