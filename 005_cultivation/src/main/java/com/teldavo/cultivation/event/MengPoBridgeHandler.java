/*
 * Keeps one Meng Po NPC tied to each registered bridge: ensureBridge records a bridge and its
 * standing spot in saved data, and a once-per-second server tick either spawns the missing NPC or,
 * for a spawned one, loads her current chunk for a while when she is away from home or still busy.
 * Every position update flows through observe, which writes to the saved data and closes a chunk
 * lease once she is home or has left the leased chunk. The lease and retry maps are static and in
 * memory only, so the server-stop handlers release every ticket and reset them.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.mengpo.MengPoBridgeSavedData;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoBridgeHandler {
    /**
     * Round-robin index into the saved bridge rows; it keeps growing across ticks and is wrapped
     * with floorMod, so an int overflow into negatives still yields a valid row index.
     */
    private static int cursor;
    /**
     * Caps both the number of open chunk leases and how many rows one scan visits.
     */
    private static final int MAX_WAKE_LEASES = 16;
    // Chunk ticket that keeps an away-from-home Meng Po loaded so she can finish her business.
    private static final TicketType<String> WAKE_TICKET = TicketType.m_9465_("teldavo_mengpo_wake",
            String::compareTo, 100);
    /**
     * Start is the overworld game time at which the ticket was first added, used for the 500-tick
     * lease limit.
     */
    private record WakeLease(ServerLevel level, ChunkPos chunk, long started) {}
    /**
     * Open leases keyed by bridge key; at most one per bridge and no more than MAX_WAKE_LEASES in
     * total.
     */
    private static final Map<String, WakeLease> WAKES = new LinkedHashMap<>();
    /**
     * Earliest game time at which a bridge whose lease ran out may be woken again.
     */
    private static final Map<String, Long> RETRY_AFTER = new HashMap<>();

    private MengPoBridgeHandler() {}

    public static void ensureBridge(ServerLevel level, BlockPos origin, int length, int width,
                                    int roadRelativeY) {
        // Home is searched around the bridge's midpoint at road height, e.g. length 9 and width 5
        // start the search at origin offset (4, roadRelativeY, 2).
        BlockPos home = standingPosition(level, origin.m_7918_(length / 2, roadRelativeY, width / 2));
        if (home == null) return;
        MengPoBridgeSavedData.Bridge row = MengPoBridgeSavedData.get(level.m_7654_())
                .register(level.m_46472_().m_135782_().toString(), origin, home);
        trySpawn(level, row);
    }

    /**
     * Scans from 32 blocks above down to 7 below and returns the highest free feet position: a
     * solid support with no fluid, two clear blocks above it, and no fluid at the feet. It returns
     * null if the chunk is not resident or nothing fits.
     */
    private static BlockPos standingPosition(ServerLevel level, BlockPos approximate) {
        if (!ChunkResidency.isResident(level, approximate)) return null;
        for (int dy = 32; dy >= -7; dy--) {
            BlockPos support = approximate.m_7918_(0, dy, 0);
            // Leaves room inside the build height for the support, feet, head and one block more.
            if (support.m_123342_() < level.m_141937_()
                    || support.m_123342_() + 3 >= level.m_151558_()
                    || level.m_8055_(support).m_60812_(level, support).m_83281_()
                    || !level.m_6425_(support).m_76178_()) continue;
            BlockPos feet = support.m_7494_();
            if (level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                    && level.m_6425_(feet).m_76178_()) return feet;
        }
        return null;
    }

    private static void trySpawn(ServerLevel level, MengPoBridgeSavedData.Bridge row) {
        // Spawning waits until the home chunk is resident and its entities are loaded, so the UUID
        // lookup below does not miss an NPC that is saved but not yet loaded.
        if (row.spawned() || !ChunkResidency.isResident(level, row.home())
                || !level.m_143319_(
                new ChunkPos(row.home()).m_45588_())) return;
        Entity present = level.m_8791_(row.actorId());
        if (present instanceof MengPoEntity npc) {
            observe(npc);
            return;
        }
        // Another entity already holds the reserved UUID, so nothing is spawned.
        if (present != null) return;
        MengPoEntity created = ModEntities.MENG_PO.get().m_20615_(level);
        if (created == null) return;
        // The saved row fixes the NPC's UUID, so onJoin can tell her apart from duplicates.
        created.m_20084_(row.actorId());
        created.m_7678_(row.home().m_123341_() + 0.5, row.home().m_123342_(),
                row.home().m_123343_() + 0.5, 90.0F, 0.0F);
        created.bindBridge(level, row.origin(), row.home());
        created.m_6518_(level, level.m_6436_(row.home()), MobSpawnType.STRUCTURE, null, null);
        // If the level rejects the entity it is discarded instead of being left half-created.
        if (level.m_7967_(created) && created.isAddedToWorld()) observe(created);
        else created.m_146870_();
    }

    public static void observe(MengPoEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.getBridgeOrigin() == null) return;
        String key = MengPoBridgeSavedData.key(npc.getHomeDimension().m_135782_().toString(),
                npc.getBridgeOrigin());
        // The corpse flag is passed on to the saved row, where needsWake reads it.
        boolean pendingCorpse = EarthOriginRevivalHandler.awaitsCorpse(npc);
        MengPoBridgeSavedData.get(level.m_7654_()).observe(key, npc.m_20148_(),
                level.m_46472_().m_135782_().toString(), npc.m_20183_(), pendingCorpse);
        WakeLease wake = WAKES.get(key);
        if (wake == null) return;
        // The lease ends when she is in another level or chunk, or when she is idle at home: no
        // pending corpse, no pursuit target, in her home dimension and within 0.6 blocks (squared
        // distance 0.36) of home.
        boolean done = wake.level() != level
                || !wake.chunk().equals(new ChunkPos(npc.m_20183_()))
                || (!pendingCorpse && npc.pursuedTargetId() == null
                && npc.getHomeDimension().equals(level.m_46472_())
                && npc.m_20182_().m_82557_(Vec3.m_82539_(
                npc.getHomePosition())) <= 0.36);
        if (done) releaseWake(key);
    }

    public static void completePursuit(MengPoEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.getBridgeOrigin() == null) return;
        String key = MengPoBridgeSavedData.key(npc.getHomeDimension().m_135782_().toString(),
                npc.getBridgeOrigin());
        // Completion is saved first, so the observe that follows writes an up-to-date row.
        MengPoBridgeSavedData.get(level.m_7654_()).completePursuit(key, npc.m_20148_());
        observe(npc);
    }

    public static void recordPursuit(MengPoEntity npc, UUID target, long since) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.getBridgeOrigin() == null) return;
        // Position is saved before the pursuit, so a new row from observe exists when
        // recordPursuit runs.
        observe(npc);
        String key = MengPoBridgeSavedData.key(npc.getHomeDimension().m_135782_().toString(), npc.getBridgeOrigin());
        MengPoBridgeSavedData.get(level.m_7654_()).recordPursuit(key, npc.m_20148_(), target, since);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof MengPoEntity npc)
                || !(event.getLevel() instanceof ServerLevel level) || npc.getBridgeOrigin() == null) return;
        String key = MengPoBridgeSavedData.key(npc.getHomeDimension().m_135782_().toString(),
                npc.getBridgeOrigin());
        MengPoBridgeSavedData data = MengPoBridgeSavedData.get(level.m_7654_());
        MengPoBridgeSavedData.Bridge row = data.find(key);
        // Any other Meng Po that claims the same bridge is kept out of the level, leaving one NPC
        // per bridge.
        if (row != null && !row.actorId().equals(npc.m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof MengPoEntity npc)
                || !(event.getLevel() instanceof ServerLevel)
                || npc.m_146911_() == Entity.RemovalReason.CHANGED_DIMENSION) return;
        observe(npc);
    }

    /**
     * Decides whether a spawned NPC's chunk should be kept loaded, using only the saved row plus a
     * lookup for the pursuit target.
     */
    private static boolean needsWake(MengPoBridgeSavedData.Bridge row, MinecraftServer server) {
        if (row.pendingCorpse()) return true;
        BlockPos position = row.currentPosition();
        BlockPos home = row.home();
        // Standing at home or one block below it in the same column still counts as home.
        boolean homeColumn = position.m_123341_() == home.m_123341_()
                && position.m_123343_() == home.m_123343_()
                && (position.m_123342_() == home.m_123342_()
                || position.m_123342_() == home.m_123342_() - 1);
        if (!row.currentDimension().equals(row.dimension()) || !homeColumn) return true;
        if (row.pursuitTarget() == null) return false;
        // Pursuits of 6000 ticks or more need a wake, as do completed ones, so she can walk back.
        if (server.m_129783_().m_46467_() - row.pursuitSince() >= 6000L) return true;
        if (row.completedAt() >= row.pursuitSince() && row.completedAt() >= 0L) return true;
        // Otherwise she is only woken while the target is a loaded living entity in some level.
        for (ServerLevel level : server.m_129785_()) {
            Entity target = level.m_8791_(row.pursuitTarget());
            if (target instanceof LivingEntity) return true;
        }
        return false;
    }

    private static void releaseWake(String key) {
        WakeLease old = WAKES.remove(key);
        // Ticket level 2 and the key must match the values used when it was added, or the ticket
        // is not removed.
        if (old != null) old.level().m_7726_().m_8438_(WAKE_TICKET, old.chunk(), 2, key);
    }

    private static void updateWakes(MinecraftServer server, MengPoBridgeSavedData data, long now) {
        // Iterates a copy because releaseWake removes from WAKES during the loop.
        for (String key : List.copyOf(WAKES.keySet())) {
            WakeLease lease = WAKES.get(key);
            MengPoBridgeSavedData.Bridge row = data.find(key);
            boolean expired = now - lease.started() >= 500L;
            if (row == null || !needsWake(row, server) || expired) {
                releaseWake(key);
                // A lease that ran its 500 ticks blocks a new wake for 1200 ticks, e.g. ended at
                // 10000, retried no earlier than 11200.
                if (expired) RETRY_AFTER.put(key, now + 1200L);
                continue;
            }
            // Re-adding refreshes the ticket, which expires 100 ticks after it was last added;
            // this runs every 20 ticks.
            lease.level().m_7726_().m_8387_(WAKE_TICKET, lease.chunk(), 2, key);
        }
    }

    private static void wake(MengPoBridgeSavedData.Bridge row, MinecraftServer server, long now) {
        if (WAKES.containsKey(row.key()) || WAKES.size() >= MAX_WAKE_LEASES
                || now < RETRY_AFTER.getOrDefault(row.key(), 0L)
                || !needsWake(row, server)) return;
        ResourceLocation id = ResourceLocation.m_135820_(row.currentDimension());
        if (id == null) return;
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        // A lease is only opened for a known level and a position inside its world border.
        if (level == null || !level.m_6857_().m_61937_(row.currentPosition())) return;
        ChunkPos chunk = new ChunkPos(row.currentPosition());
        level.m_7726_().m_8387_(WAKE_TICKET, chunk, 2, row.key());
        WAKES.put(row.key(), new WakeLease(level, chunk, now));
        RETRY_AFTER.remove(row.key());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at the end of every 20th server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        MengPoBridgeSavedData data = MengPoBridgeSavedData.get(event.getServer());
        long now = event.getServer().m_129783_().m_46467_();
        updateWakes(event.getServer(), data, now);
        if (data.rowCount() == 0) return;
        // Each pass visits at most 16 rows, e.g. with 40 bridges each row is visited about every
        // 2.5 passes.
        int budget = Math.min(MAX_WAKE_LEASES, data.rowCount());
        for (int i = 0; i < budget; i++) {
            // Visits each row in turn, wrapping around at the end.
            MengPoBridgeSavedData.Bridge row = data.rowAt(Math.floorMod(cursor++, data.rowCount()));
            if (row.spawned()) {
                wake(row, event.getServer(), now);
                continue;
            }
            ResourceLocation id = ResourceLocation.m_135820_(row.dimension());
            if (id == null) continue;
            ServerLevel level = event.getServer().m_129880_(
                    ResourceKey.m_135785_(Registries.f_256858_, id));
            if (level != null) {
                trySpawn(level, row);
            }
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Tickets are released before the levels go away and the static state is reset, because
        // the statics outlive a server stop.
        for (String key : List.copyOf(WAKES.keySet())) releaseWake(key);
        RETRY_AFTER.clear();
        cursor = 0;
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Releases tickets while the levels are still open; onStopped then also resets the cursor.
        for (String key : List.copyOf(WAKES.keySet())) releaseWake(key);
        RETRY_AFTER.clear();
    }
}
