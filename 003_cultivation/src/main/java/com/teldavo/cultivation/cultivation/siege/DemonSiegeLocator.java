/*
 * Tracks siege leaders across the world and keeps their chunks loaded long enough to find or move
 * them. observe copies a leader's dimension, position, name, realm and mistress flag into the
 * saved siege data and reports the leader's death once it becomes a soul; livingTick and leave
 * call it for the mistress and known leaders. wake and move request leases: chunk tickets held per
 * leader id, renewed every 20 ticks until they reach WAKE_LIFETIME, then released with a
 * RETRY_DELAY cooldown. At most MAX_LEASES leases exist per server, and the per-server Runtime is
 * dropped, with all tickets, when the server stops.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.diagnostics.Diagnostics;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeLocator {
    /**
     * MAX_LEASES caps concurrently loaded leader chunks; MAX_OBSERVATIONS_PER_TICK caps observe
     * calls from livingTick within one server tick.
     */
    private static final int MAX_LEASES = 16, MAX_OBSERVATIONS_PER_TICK = 64;
    /**
     * Both are game-time ticks: a lease is renewed for 500 ticks, and after it lapses the leader
     * cannot lease again for 1200.
     */
    private static final long WAKE_LIFETIME = 500, RETRY_DELAY = 1_200;
    /**
     * Ticket values are leader ids, ordered by their string form; each ticket is created with a
     * 100-tick timeout, so it is re-added on every renewal.
     */
    private static final TicketType<UUID> WAKE = TicketType.m_9465_("teldavo_demon_siege_wake", Comparator.comparing(UUID::toString), 100);
    /**
     * Weak keys per server; the entry is also removed explicitly on stop.
     */
    private static final Map<MinecraftServer, Runtime> RUNTIMES = new WeakHashMap<>();
    /**
     * arrival marks leases taken for a pending move, which observe must not release when the
     * leader is elsewhere.
     */
    private record Lease(ServerLevel level, ChunkPos chunk, long started, boolean arrival) { }
    private static final class Runtime {
        final Map<UUID, Lease> leases = new LinkedHashMap<>();
        final Map<UUID, Long> retries = new HashMap<>();
        /**
         * observationTick is the server tick the observations counter belongs to; it starts at
         * Long.MIN_VALUE so the first call always resets.
         */
        long observationTick = Long.MIN_VALUE; int observations;
    }
    private DemonSiegeLocator() { }
    private static Runtime runtime(MinecraftServer server) { return RUNTIMES.computeIfAbsent(server, ignored -> new Runtime()); }

    /** Records the leader's dimension, position, name and realm, and reports its death once it is a soul. */
    public static void observe(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        DemonSiegeData data = DemonSiegeData.get(level.m_7654_());
        DemonSiegeData.Leader row = data.leaders.get(npc.m_20148_());
        boolean tracked = row != null;
        // Unknown leaders get a new row, and the data is marked dirty so it is saved.
        if (row == null) { row = new DemonSiegeData.Leader(npc.m_20148_()); data.leaders.put(row.id, row); data.m_77762_(); }
        String dimension = level.m_46472_().m_135782_().toString();
        BlockPos position = npc.m_20183_().m_7949_();
        String name = Component.Serializer.m_130703_(npc.getCultivatorName());
        String realm = Component.Serializer.m_130703_(npc.realmDisplayName());
        boolean mother = npc.getQingqiuRole() == QingqiuRole.MISTRESS;
        // Marks the data dirty only when a stored field actually changed, so routine observations
        // do not force saves.
        if (!row.dimension.equals(dimension) || !row.position.equals(position) || !row.nameJson.equals(name) || !row.realmJson.equals(realm) || row.mother != mother) {
            row.dimension = dimension; row.position = position; row.nameJson = name; row.realmJson = realm; row.mother = mother; data.m_77762_();
        }
        Runtime state = RUNTIMES.get(level.m_7654_());
        Lease lease = state == null ? null : state.leases.get(row.id);
        // A wake lease is only needed until the leader is loaded somewhere; once it stands outside
        // the leased level or chunk the ticket is dropped.
        if (lease != null && !lease.arrival() && (lease.level() != level || !lease.chunk().equals(new ChunkPos(position)))) release(state, row.id);
        // tracked is read before the row is created, so only rows that already existed, or the
        // mistress, count a soul as a commander death; the dead flag stops repeat reports.
        if ((tracked || mother) && npc.isNpcSoulState() && !row.dead) {
            release(level.m_7654_(), row.id);
            DemonSiegeController.commanderDied(level.m_7654_(), row.id);
        }
    }

    /**
     * Searches every loaded level by id and skips entities already marked removed; null if none is
     * found.
     */
    public static WanderingCultivatorEntity find(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof WanderingCultivatorEntity npc && !npc.m_213877_()) return npc;
        }
        return null;
    }

    public static void wake(MinecraftServer server, UUID id) {
        if (server == null || id == null) return;
        DemonSiegeData.Leader row = DemonSiegeData.get(server).leaders.get(id);
        // Waking is skipped for unknown or dead leaders and when the leader is already loaded.
        if (row == null || row.dead || find(server, id) != null) return;
        ServerLevel level = level(server, row.dimension);
        if (level != null) requestLease(server, id, level, row.position, false);
    }

    /**
     * Returns null if the dimension string does not parse or names no loaded level.
     */
    private static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    private static void requestLease(MinecraftServer server, UUID id, ServerLevel level, BlockPos position, boolean arrival) {
        // Positions outside the world border or the level's build height never get a ticket.
        if (!level.m_6857_().m_61937_(position) || position.m_123342_() < level.m_141937_() || position.m_123342_() >= level.m_151558_()) return;
        Runtime state = runtime(server);
        long now = server.m_129783_().m_46467_();
        // A leader still within its retry cooldown is ignored; absent entries compare against
        // Long.MIN_VALUE and pass.
        if (now < state.retries.getOrDefault(id, Long.MIN_VALUE)) return;
        ChunkPos chunk = new ChunkPos(position);
        Lease existing = state.leases.get(id);
        if (existing != null) {
            // Re-requesting the same chunk leaves the existing lease, and its start time,
            // unchanged; a different chunk replaces it.
            if (existing.level() == level && existing.chunk().equals(chunk)) return;
            release(state, id);
        }
        // At the cap the request is dropped silently; the caller may ask again later.
        if (state.leases.size() >= MAX_LEASES) return;
        level.m_7726_().m_8387_(WAKE, chunk, 2, id);
        state.leases.put(id, new Lease(level, chunk, now, arrival));
        Diagnostics.note("demon_siege", () -> "wake commander=" + id + " at=" + level.m_46472_().m_135782_() + " " + position);
    }

    /**
     * Returns the entity now standing at landing, or null if anything blocks the move. A null with
     * an unloaded landing chunk means an arrival lease was requested and the call should be
     * repeated once it loads.
     */
    public static WanderingCultivatorEntity move(WanderingCultivatorEntity npc, ServerLevel destination, BlockPos landing) {
        if (npc == null || destination == null || landing == null || !npc.m_6084_() || npc.m_213877_() || !npc.hasLevelCallbackAttached() || npc.isNpcSoulState() || !(npc.m_9236_() instanceof ServerLevel source)
                || source.m_7654_() != destination.m_7654_() || !destination.m_6857_().m_61937_(landing)) return null;
        ChunkPos chunk = new ChunkPos(landing);
        // Moving into a chunk that is not resident or not ready leaves the leader where it is and
        // starts loading the destination instead.
        if (!ChunkResidency.isResident(destination, landing) || !destination.m_143319_(chunk.m_45588_())) {
            requestLease(source.m_7654_(), npc.m_20148_(), destination, landing, true); return null;
        }
        Vec3 point = Vec3.m_82539_(landing);
        // Shifts the entity's bounding box to the landing point to test the space it would occupy
        // there.
        AABB box = npc.m_20191_().m_82383_(point.m_82546_(npc.m_20182_()));
        if (box.f_82289_ < destination.m_141937_() || box.f_82292_ >= destination.m_151558_()
                || !destination.m_45756_(npc, box) || destination.m_46855_(box)) return null;
        Diagnostics.note("demon_siege", () -> "move commander=" + npc.m_20148_() + " from=" + source.m_46472_().m_135782_() + " to=" + destination.m_46472_().m_135782_() + " " + landing);
        WanderingCultivatorEntity moved;
        // Within one level the same entity is moved in place; across levels the dimension change
        // returns a new entity, which must be added and not removed.
        if (source == destination) {
            npc.m_19877_(); npc.m_20153_(); npc.m_6021_(point.f_82479_, point.f_82480_, point.f_82481_); moved = npc;
        } else {
            Entity result = npc.changeDimensionForSectJourneyRecovery(destination, landing);
            if (!(result instanceof WanderingCultivatorEntity actual) || !actual.isAddedToWorld() || actual.m_213877_()) return null;
            moved = actual;
        }
        // Clears navigation, velocity and fall distance so the moved leader does not keep its old
        // path or momentum.
        moved.m_21573_().m_26573_(); moved.m_20256_(Vec3.f_82478_); moved.f_19789_ = 0.0F;
        // Records the new position before the lease and cooldown are cleared.
        observe(moved);
        Runtime state = RUNTIMES.get(source.m_7654_());
        if (state != null) { release(state, npc.m_20148_()); state.retries.remove(npc.m_20148_()); }
        return moved;
    }

    /**
     * Runs on every 20th tick of the entity's own age, only for the mistress or leaders already in
     * the siege data.
     */
    @SubscribeEvent public static void livingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc) || !(npc.m_9236_() instanceof ServerLevel level) || npc.f_19797_ % 20 != 0) return;
        DemonSiegeData data = DemonSiegeData.get(level.m_7654_());
        if (npc.getQingqiuRole() != QingqiuRole.MISTRESS && !data.leaders.containsKey(npc.m_20148_())) return;
        Runtime state = runtime(level.m_7654_());
        long tick = level.m_7654_().m_129921_();
        // The counter resets on each new server tick and is shared by all leaders, so at most 64
        // observations run per tick.
        if (state.observationTick != tick) { state.observationTick = tick; state.observations = 0; }
        if (state.observations++ < MAX_OBSERVATIONS_PER_TICK) observe(npc);
    }

    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc) || !(event.getLevel() instanceof ServerLevel level)) return;
        // Dimension changes are skipped because the entity arriving in the other level is observed
        // there.
        if (npc.m_146911_() == Entity.RemovalReason.CHANGED_DIMENSION) return;
        if (npc.getQingqiuRole() == QingqiuRole.MISTRESS || DemonSiegeData.get(level.m_7654_()).leaders.containsKey(npc.m_20148_())) observe(npc);
    }

    /**
     * Every 20 server ticks, at tick end: drops expired cooldowns, then renews or releases each
     * lease.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        MinecraftServer server = event.getServer(); Runtime state = RUNTIMES.get(server);
        if (state == null) return;
        long now = server.m_129783_().m_46467_(); state.retries.values().removeIf(time -> time <= now);
        for (UUID id : List.copyOf(state.leases.keySet())) {
            Lease lease = state.leases.get(id); DemonSiegeData.Leader row = DemonSiegeData.get(server).leaders.get(id);
            // Living tracked leaders get their ticket re-added until the lease is 500 ticks old;
            // otherwise the lease is released, and live leaders start a 1200-tick cooldown.
            if (row != null && !row.dead && now - lease.started() < WAKE_LIFETIME) lease.level().m_7726_().m_8387_(WAKE, lease.chunk(), 2, id);
            else { release(state, id); if (row != null && !row.dead) state.retries.put(id, now + RETRY_DELAY); }
        }
    }
    /**
     * Removes the lease and its chunk ticket; a missing lease does nothing.
     */
    private static void release(Runtime state, UUID id) {
        Lease lease = state.leases.remove(id); if (lease != null) lease.level().m_7726_().m_8438_(WAKE, lease.chunk(), 2, id);
    }
    /**
     * Clears both the lease and any cooldown, so a later request can take effect at once.
     */
    public static void release(MinecraftServer server, UUID id) { Runtime state = RUNTIMES.get(server); if (state != null) { release(state, id); state.retries.remove(id); } }
    /**
     * Runs on both stopping and stopped; the second call finds no runtime and returns.
     */
    private static void stop(MinecraftServer server) {
        Runtime state = RUNTIMES.remove(server); if (state == null) return; for (UUID id : List.copyOf(state.leases.keySet())) release(state, id);
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { stop(event.getServer()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { stop(event.getServer()); }
}
