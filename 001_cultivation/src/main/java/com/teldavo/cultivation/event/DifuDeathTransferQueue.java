/*
 * Holds pending transfers of soul-state players and NPCs into Difu and carries them out a few per
 * server tick. The enqueue methods add a job keyed by entity UUID. onServerTick then calls
 * tickQueue, which first advances the one arrival preparation shared by all NPC jobs. It then
 * polls jobs alternately from the player and NPC maps and puts back any that are not ready. Each
 * player job runs its own arrival preparation, while NPC jobs wait until the shared arrival
 * exists; the maps, shared NPC state and per-tick counters are static, and onServerStopped resets
 * them all.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bounded queue of soul-state transfers into Difu.
 * <p>
 * Players get their own arrival preparation; all NPC souls share one bridge
 * arrival. The queues are keyed by entity UUID and drained a limited amount
 * per server tick on the server thread.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DifuDeathTransferQueue {
    /**
     * Cap on successful transfers per tick. Once it is reached, the remaining inspections in that
     * tick still advance preparations, but every ready job is put back with a one-tick delay.
     */
    public static final int MAX_TRANSFERS_PER_TICK = 8;
    /** Maximum queue entries inspected per tick; transfers are capped separately above. */
    public static final int MAX_JOB_INSPECTIONS_PER_TICK = 16;
    /** Ticks within which a queued transfer should have been carried out. */
    public static final int TRANSFER_DEADLINE_TICKS = 40;

    /**
     * Jobs whose entity cannot be found are retried while their age is at most this many ticks,
     * then dropped. For example, a job queued at tick 1000 and still unresolved at tick 1201 is
     * not requeued.
     */
    private static final int UNLOADED_JOB_RETENTION_TICKS = 200;
    /**
     * Delay before retrying a job whose entity was not found or whose send failed.
     */
    private static final int UNREADY_RETRY_BACKOFF_TICKS = 4;

    /**
     * Name-based UUID built from a fixed string, so the shared NPC bridge id is the same on every
     * run.
     */
    private static final UUID SHARED_NPC_BRIDGE_ID = UUID.nameUUIDFromBytes(
            "teldavo_cultivation:sect_k_npc_naihe".getBytes(StandardCharsets.UTF_8));

    /**
     * LinkedHashMap keeps insertion order, so pollFirst takes the oldest entry and a requeued job
     * goes to the back.
     */
    private static final Map<UUID, PlayerTransfer> PLAYER_TRANSFERS = new LinkedHashMap<>();
    private static final Map<UUID, NpcTransfer> NPC_TRANSFERS = new LinkedHashMap<>();
    /**
     * Shared NPC preparation in progress; it is null both before it starts and after it has
     * produced sharedNpcArrival.
     */
    private static NaiheBridgeBuilder.ArrivalPreparation sharedNpcPreparation;
    /**
     * Arrival used by every NPC job; no NPC transfer can happen until it is non-null.
     */
    private static BlockPos sharedNpcArrival;
    /**
     * Game time at which the shared preparation began, used to force it to finish in time.
     */
    private static long sharedNpcStartedAt = Long.MIN_VALUE;
    /**
     * Which queue wins the next tie, kept across ticks so that alternation resumes where it
     * stopped.
     */
    private static boolean inspectPlayersNext = true;
    /**
     * lastInspectedJobs and lastTransferredJobs hold the counts from the most recent tickQueue
     * call. maxInspectedJobsObserved is the largest inspection count seen since the last reset.
     */
    private static int lastInspectedJobs;
    private static int lastTransferredJobs;
    private static int maxInspectedJobsObserved;

    private DifuDeathTransferQueue() {
    }

    /** Queue a soul-state player outside Difu for transfer there. */
    public static boolean enqueuePlayer(ServerPlayer player) {
        // Players already in Difu are rejected and nothing is queued.
        if (player == null || player.m_9236_().m_46472_() == ModDimensions.DIFU) {
            return false;
        }
        var data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isSoulState()) {
            return false;
        }
        long now = serverGameTime(player.m_20194_());
        // computeIfAbsent keeps an existing job, so a repeat enqueue returns true but leaves the
        // first enqueuedAt, and with it the deadline, unchanged.
        PLAYER_TRANSFERS.computeIfAbsent(player.m_20148_(),
                id -> new PlayerTransfer(player, player.m_9236_().m_46472_(), now));
        return true;
    }

    /** Queue a soul-state NPC outside Difu for transfer over the shared NPC bridge. */
    public static boolean enqueueNpc(WanderingCultivatorEntity npc) {
        // NPCs only need the soul-state flag; unlike players, no capability lookup is made.
        if (npc == null || npc.m_9236_().m_46472_() == ModDimensions.DIFU
                || !npc.isNpcSoulState()) {
            return false;
        }
        long now = serverGameTime(npc.m_20194_());
        NPC_TRANSFERS.computeIfAbsent(npc.m_20148_(),
                id -> new NpcTransfer(npc, npc.m_9236_().m_46472_(), now));
        return true;
    }

    /** Remove a pending player transfer. */
    public static void cancelPlayer(UUID playerId) {
        if (playerId != null) {
            PLAYER_TRANSFERS.remove(playerId);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens once per server tick, at the END phase; START events are ignored.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tickQueue(event.getServer());
    }

    static void tickQueue(MinecraftServer server) {
        // Counters are reset before the early returns, so an idle tick reports zero.
        lastInspectedJobs = 0;
        lastTransferredJobs = 0;
        if (server == null || (PLAYER_TRANSFERS.isEmpty() && NPC_TRANSFERS.isEmpty())) {
            return;
        }
        long now = serverGameTime(server);
        ServerLevel difu = server.m_129880_(ModDimensions.DIFU);
        // Without a Difu level nothing is inspected, and jobs stay queued for a later tick.
        if (difu == null) {
            return;
        }
        // The shared NPC preparation advances before any NPC job is inspected, so a preparation
        // that completes this tick can serve NPC jobs in the same pass.
        tickSharedNpcPreparation(difu, now);
        /* Player and NPC jobs alternate while both queues have work, so neither
           starves the other. Each job is inspected at most once per tick, and
           both inspections and transfers are capped per tick. */
        int playerWindow = PLAYER_TRANSFERS.size();
        // The window sizes are fixed at tick start and requeued jobs land behind them, so no job
        // is inspected twice in one tick.
        int npcWindow = NPC_TRANSFERS.size();
        int playerInspected = 0;
        int npcInspected = 0;
        boolean preferPlayer = inspectPlayersNext;
        // Example with 3 player jobs, 1 NPC job and players preferred: the order is P, then N. The
        // NPC window is then used up, so the order continues P, P.
        while (lastInspectedJobs < MAX_JOB_INSPECTIONS_PER_TICK) {
            boolean playerAvailable = playerInspected < playerWindow && !PLAYER_TRANSFERS.isEmpty();
            boolean npcAvailable = npcInspected < npcWindow && !NPC_TRANSFERS.isEmpty();
            if (!playerAvailable && !npcAvailable) {
                break;
            }
            // A player job is picked when only players are available, or when both queues are
            // available and players are preferred.
            boolean inspectPlayer = playerAvailable && (!npcAvailable || preferPlayer);
            boolean transferred;
            if (inspectPlayer) {
                PlayerTransfer job = pollFirst(PLAYER_TRANSFERS);
                if (job == null) {
                    break;
                }
                playerInspected++;
                // The slot flag is computed before the call, so the ninth and later jobs in a tick
                // are still inspected but cannot transfer.
                transferred = inspectPlayerJob(
                        server, job, now, lastTransferredJobs < MAX_TRANSFERS_PER_TICK);
            } else {
                NpcTransfer job = pollFirst(NPC_TRANSFERS);
                if (job == null) {
                    break;
                }
                npcInspected++;
                transferred = inspectNpcJob(
                        server, job, now, lastTransferredJobs < MAX_TRANSFERS_PER_TICK);
            }
            lastInspectedJobs++;
            if (transferred) {
                lastTransferredJobs++;
            }
            // The preference flips only when both queues offered work, so a lone queue does not
            // disturb the order saved for the next tick.
            if (playerAvailable && npcAvailable) {
                preferPlayer = !preferPlayer;
            }
        }
        inspectPlayersNext = preferPlayer;
        maxInspectedJobsObserved = Math.max(maxInspectedJobsObserved, lastInspectedJobs);
    }

    private static void tickSharedNpcPreparation(ServerLevel difu, long now) {
        // This step runs only while NPC jobs exist. Once an arrival is set, every later NPC job
        // reuses it.
        if (NPC_TRANSFERS.isEmpty() || sharedNpcArrival != null) {
            return;
        }
        if (sharedNpcPreparation == null) {
            // The start time is recorded only when a new preparation begins.
            sharedNpcPreparation = NaiheBridgeBuilder.beginArrivalPreparation(
                    difu, SHARED_NPC_BRIDGE_ID, false);
            sharedNpcStartedAt = now;
        }
        // One tick of preparation work per server tick; a finished preparation hands over its
        // arrival and is discarded.
        if (sharedNpcPreparation.tick()) {
            sharedNpcArrival = sharedNpcPreparation.arrival();
            sharedNpcPreparation = null;
            return;
        }
        long latestReadyAge = latestArrivalPreparationAge();
        // The limit is measured from the preparation's start, not from any job's enqueue time.
        // With 5 queued jobs the limit is 38, so a preparation begun at tick 100 is forced at tick
        // 138.
        if (now - sharedNpcStartedAt >= latestReadyAge) {
            // finishNow is tried first; an emergency arrival is used only if it reports false.
            if (sharedNpcPreparation.finishNow()) {
                sharedNpcArrival = sharedNpcPreparation.arrival();
            } else {
                sharedNpcArrival = sharedNpcPreparation.prepareEmergencyArrival();
            }
            sharedNpcPreparation = null;
        }
    }

    private static boolean inspectPlayerJob(
            MinecraftServer server, PlayerTransfer job, long now,
            boolean transferSlotAvailable) {
        long age = now - job.enqueuedAt;
        // deadlinePressure lets a job skip its backoff and forces its preparation to complete. The
        // job count behind the limit excludes this job, because pollFirst already removed it.
        boolean deadlinePressure = age >= latestArrivalPreparationAge();
        if (now < job.nextAttemptAt && !deadlinePressure) {
            requeuePlayer(job);
            return false;
        }
        ServerPlayer player = resolvePlayer(server, job);
        if (player == null) {
            // An unresolved player is retried after the backoff until the job outgrows the
            // retention window. Past that point the job is dropped, because it is not put back.
            if (age <= UNLOADED_JOB_RETENTION_TICKS) {
                job.nextAttemptAt = now + UNREADY_RETRY_BACKOFF_TICKS;
                requeuePlayer(job);
            }
            return false;
        }
        var data = CultivationCapability.get(player).orElse(null);
        // A player who has reached Difu, or who has left soul state in the meantime, is dropped
        // without a transfer.
        if (player.m_9236_().m_46472_() == ModDimensions.DIFU
                || data == null
                || !data.isSoulState()) {
            return false;
        }
        // Preparation starts on the first inspection that finds the player. If none is returned,
        // only deadline pressure below can produce an arrival.
        if (job.arrival == null && job.preparation == null) {
            job.preparation = SoulStateHandler.beginDifuArrivalPreparation(player);
        }
        if (job.preparation != null && job.arrival == null && job.preparation.tick()) {
            job.arrival = job.preparation.arrival();
            job.preparation = null;
        }
        // Under deadline pressure, an unfinished or missing preparation is completed at once or
        // replaced by an emergency arrival.
        if (job.arrival == null && deadlinePressure) {
            job.arrival = finishOrEmergency(player, job.preparation);
            job.preparation = null;
        }
        // A job with no arrival yet, or with no transfer slot left this tick, retries on the next
        // tick.
        if (job.arrival == null || !transferSlotAvailable) {
            job.nextAttemptAt = now + 1L;
            requeuePlayer(job);
            return false;
        }

        // Runtime cleanup and grace tickets run before the send and are not reversed here if it
        // fails. In that case the job retries after the backoff.
        SoulHookHandler.clearEntityRuntime(player);
        ReincarnationManager.addDepartureGraceTickets(player);
        if (SoulStateHandler.sendToDifuAt(player, job.arrival)) {
            // Legacy death-choice state is cleared only after a successful send.
            clearLegacyDeathState(data);
            return true;
        }
        job.nextAttemptAt = now + UNREADY_RETRY_BACKOFF_TICKS;
        requeuePlayer(job);
        return false;
    }

    private static boolean inspectNpcJob(
            MinecraftServer server, NpcTransfer job, long now,
            boolean transferSlotAvailable) {
        long age = now - job.enqueuedAt;
        // NPC jobs have no deadline override here; only the shared preparation is forced to finish
        // by its limit.
        if (now < job.nextAttemptAt) {
            requeueNpc(job);
            return false;
        }
        WanderingCultivatorEntity npc = resolveNpc(server, job);
        if (npc == null) {
            if (age <= UNLOADED_JOB_RETENTION_TICKS) {
                job.nextAttemptAt = now + UNREADY_RETRY_BACKOFF_TICKS;
                requeueNpc(job);
            }
            return false;
        }
        if (npc.m_9236_().m_46472_() == ModDimensions.DIFU || !npc.isNpcSoulState()) {
            return false;
        }
        // Every NPC waits for the shared arrival, and until it exists the jobs retry each tick.
        if (sharedNpcArrival == null || !transferSlotAvailable) {
            job.nextAttemptAt = now + 1L;
            requeueNpc(job);
            return false;
        }

        SoulHookHandler.clearEntityRuntime(npc);
        ReincarnationManager.addDepartureGraceTickets(npc);
        if (SoulStateHandler.sendNpcSoulToDifuAt(npc, sharedNpcArrival)) {
            return true;
        }
        job.nextAttemptAt = now + UNREADY_RETRY_BACKOFF_TICKS;
        requeueNpc(job);
        return false;
    }

    /**
     * Latest job age at which arrival preparation is forced to finish, leaving
     * enough ticks to drain the current queue before the transfer deadline.
     */
    private static long latestArrivalPreparationAge() {
        int jobs = PLAYER_TRANSFERS.size() + NPC_TRANSFERS.size();
        // Example: 20 queued jobs give (20 + 7) / 8 = 3 drain ticks and a limit of 40 - 1 - 3 =
        // 36. An empty queue still counts one drain tick, giving 38, and the result never drops
        // below 0.
        int drainTicks = Math.max(1,
                (jobs + MAX_TRANSFERS_PER_TICK - 1) / MAX_TRANSFERS_PER_TICK);
        return Math.max(0L, TRANSFER_DEADLINE_TICKS - 1L - drainTicks);
    }

    /**
     * Removes and returns the oldest entry, or null when the map is empty. The caller holds the
     * job until it requeues it or lets it drop.
     */
    private static <T> T pollFirst(Map<UUID, T> queue) {
        Iterator<Map.Entry<UUID, T>> iterator = queue.entrySet().iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        T job = iterator.next().getValue();
        iterator.remove();
        return job;
    }

    private static void requeuePlayer(PlayerTransfer job) {
        // The key was removed by pollFirst, so put appends the job at the back of the order.
        PLAYER_TRANSFERS.put(job.id, job);
    }

    private static void requeueNpc(NpcTransfer job) {
        NPC_TRANSFERS.put(job.id, job);
    }

    private static BlockPos finishOrEmergency(
            ServerPlayer player, NaiheBridgeBuilder.ArrivalPreparation preparation) {
        // With no preparation, a fresh one is begun only to take its emergency arrival. Null is
        // returned if none can be begun, which leaves the job retrying.
        if (preparation != null) {
            if (preparation.finishNow()) {
                return preparation.arrival();
            }
            return preparation.prepareEmergencyArrival();
        }
        var emergency = SoulStateHandler.beginDifuArrivalPreparation(player);
        return emergency == null ? null : emergency.prepareEmergencyArrival();
    }

    private static ServerPlayer resolvePlayer(MinecraftServer server, PlayerTransfer job) {
        // The cached player is reused only while it passes both checks. Otherwise the id is looked
        // up again, and a hit refreshes the cache.
        if (job.player != null && !job.player.m_213877_()
                && job.player.m_20194_() == server) {
            return job.player;
        }
        ServerPlayer loaded = server.m_6846_().m_11259_(job.id);
        if (loaded != null) {
            job.player = loaded;
        }
        return loaded;
    }

    private static WanderingCultivatorEntity resolveNpc(MinecraftServer server, NpcTransfer job) {
        if (job.npc != null && !job.npc.m_213877_()
                && job.npc.m_20194_() == server) {
            return job.npc;
        }
        // NPCs are looked up by UUID only in their source dimension.
        ServerLevel source = server.m_129880_(job.sourceDimension);
        if (source == null) {
            return null;
        }
        Entity entity = source.m_8791_(job.id);
        // An entity with that UUID that is not a WanderingCultivatorEntity counts as unresolved.
        if (entity instanceof WanderingCultivatorEntity npc) {
            job.npc = npc;
            return npc;
        }
        return null;
    }

    /** Clears leftover legacy death-choice state. */
    public static void clearLegacyDeathState(CultivationData data) {
        if (data == null) {
            return;
        }
        data.setSoulDeathChoicePending(false);
        data.setSoulReaperPursuitEnabled(false);
        data.setNextReaperTick(-1);
    }

    private static long serverGameTime(MinecraftServer server) {
        // A null server reads as time 0.
        return server == null ? 0L : server.m_129783_().m_46467_();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server instance in the same process, so everything is reset when
        // the server stops.
        clearAll();
    }

    private static void clearAll() {
        PLAYER_TRANSFERS.clear();
        NPC_TRANSFERS.clear();
        sharedNpcPreparation = null;
        sharedNpcArrival = null;
        sharedNpcStartedAt = Long.MIN_VALUE;
        inspectPlayersNext = true;
        lastInspectedJobs = 0;
        lastTransferredJobs = 0;
        maxInspectedJobsObserved = 0;
    }

    public static int pendingPlayerCountForTest() {
        return PLAYER_TRANSFERS.size();
    }

    public static int pendingNpcCountForTest() {
        return NPC_TRANSFERS.size();
    }

    public static boolean isPlayerQueuedForTest(UUID id) {
        return PLAYER_TRANSFERS.containsKey(id);
    }

    public static boolean isNpcQueuedForTest(UUID id) {
        return NPC_TRANSFERS.containsKey(id);
    }

    public static void clearForTest() {
        clearAll();
    }

    public static void tickForTest(MinecraftServer server) {
        tickQueue(server);
    }

    /**
     * Lets tests skip the shared preparation; tickSharedNpcPreparation returns at once while this
     * is non-null.
     */
    public static void setSharedNpcArrivalForTest(BlockPos arrival) {
        sharedNpcArrival = arrival;
    }

    public static int lastInspectedJobsForTest() {
        return lastInspectedJobs;
    }

    public static int lastTransferredJobsForTest() {
        return lastTransferredJobs;
    }

    public static int maxInspectedJobsObservedForTest() {
        return maxInspectedJobsObserved;
    }

    /**
     * Seeds a queue entry that has no loaded entity attached. Test-only.
     */
    public static void enqueueUnresolvedPlayerForTest(
            UUID id, ResourceKey<Level> source, long now) {
        // No entity is cached, so the first inspection must resolve the id through the server.
        PLAYER_TRANSFERS.putIfAbsent(id, new PlayerTransfer(id, source, now));
    }

    public static void enqueueUnresolvedNpcForTest(
            UUID id, ResourceKey<Level> source, long now) {
        NPC_TRANSFERS.putIfAbsent(id, new NpcTransfer(id, source, now));
    }

    public static void setPlayerArrivalForTest(UUID id, BlockPos arrival) {
        // Only a job currently in the map is changed.
        PlayerTransfer job = PLAYER_TRANSFERS.get(id);
        if (job != null) {
            job.arrival = arrival;
        }
    }

    /**
     * Per-player job. id and sourceDimension are fixed, player is a cache that can be refreshed,
     * and preparation and arrival record progress toward an arrival point.
     */
    private static final class PlayerTransfer {
        private final UUID id;
        private final ResourceKey<Level> sourceDimension;
        private final long enqueuedAt;
        private ServerPlayer player;
        private NaiheBridgeBuilder.ArrivalPreparation preparation;
        private BlockPos arrival;
        private long nextAttemptAt;

        private PlayerTransfer(
                ServerPlayer player, ResourceKey<Level> sourceDimension, long enqueuedAt) {
            this.id = player.m_20148_();
            this.player = player;
            this.sourceDimension = sourceDimension;
            this.enqueuedAt = enqueuedAt;
            // nextAttemptAt starts at enqueuedAt, so the first inspection is not delayed.
            this.nextAttemptAt = enqueuedAt;
        }

        private PlayerTransfer(UUID id, ResourceKey<Level> sourceDimension, long enqueuedAt) {
            this.id = id;
            this.sourceDimension = sourceDimension;
            this.enqueuedAt = enqueuedAt;
            this.nextAttemptAt = enqueuedAt;
        }
    }

    /**
     * NPC job without arrival fields, because all NPCs share sharedNpcArrival; sourceDimension is
     * where resolveNpc searches.
     */
    private static final class NpcTransfer {
        private final UUID id;
        private final ResourceKey<Level> sourceDimension;
        private final long enqueuedAt;
        private WanderingCultivatorEntity npc;
        private long nextAttemptAt;

        private NpcTransfer(
                WanderingCultivatorEntity npc,
                ResourceKey<Level> sourceDimension,
                long enqueuedAt) {
            this.id = npc.m_20148_();
            this.npc = npc;
            this.sourceDimension = sourceDimension;
            this.enqueuedAt = enqueuedAt;
            this.nextAttemptAt = enqueuedAt;
        }

        private NpcTransfer(UUID id, ResourceKey<Level> sourceDimension, long enqueuedAt) {
            this.id = id;
            this.sourceDimension = sourceDimension;
            this.enqueuedAt = enqueuedAt;
            this.nextAttemptAt = enqueuedAt;
        }
    }
}
