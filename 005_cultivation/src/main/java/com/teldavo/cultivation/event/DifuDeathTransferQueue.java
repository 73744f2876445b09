/*
 * Moves players in soul state into the DIFU level through a queue that each server tick's END
 * phase drains under fixed caps, inspecting each queued job at most once per tick. A job gets its
 * arrival from a bridge preparation started through SoulStateHandler; when the job's age nears the
 * 40-tick deadline it tries to finish the bridge at once, and from 600 ticks it may land on an
 * emergency point instead, handing the preparation to BRIDGE_RELOCATIONS. tickRelocations later
 * moves such a soul onto the finished bridge once DifuArrivalResidency reports the chunks ready.
 * Both maps and the tick counters are static state shared by every method here.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.LegacyClientText;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DifuDeathTransferQueue {
    /**
     * Counts only successful sends; a tick may inspect more jobs than it transfers, up to
     * MAX_JOB_INSPECTIONS_PER_TICK.
     */
    public static final int MAX_TRANSFERS_PER_TICK = 8;
    public static final int MAX_JOB_INSPECTIONS_PER_TICK = 16;
    /**
     * Ticks from enqueue by which a transfer is meant to happen; latestArrivalPreparationAge
     * subtracts the ticks needed to drain the queue from it.
     */
    public static final int TRANSFER_DEADLINE_TICKS = 40;
    /**
     * A job whose player cannot be found is retried every UNREADY_RETRY_BACKOFF_TICKS until it is
     * this old, then dropped.
     */
    private static final int UNLOADED_JOB_RETENTION_TICKS = 200;
    private static final int UNREADY_RETRY_BACKOFF_TICKS = 4;
    /**
     * From this age on, a bridge that cannot finish at once gives way to an emergency landing.
     */
    public static final int PLAYER_TRANSFER_ABSOLUTE_CAP_TICKS = 600;
    private static final int SOUL_PULL_FEEDBACK_INTERVAL_TICKS = 40;
    /**
     * Insertion-ordered queue keyed by player UUID; jobs are taken from the head and put back at
     * the tail, so waiting jobs rotate fairly.
     */
    private static final Map<UUID, PlayerTransfer> PLAYER_TRANSFERS = new LinkedHashMap<>();
    // 桥没建完就先落在应急落点的魂魄；桥建完后在 tickRelocations 里把魂魄挪到桥上。
    private static final Map<UUID, BridgeRelocation> BRIDGE_RELOCATIONS = new LinkedHashMap<>();
    // 桥搬运超过这个时长就放弃：释放票据并记一条 warn。
    public static final int RELOCATION_MAX_TICKS = 6000;
    // 魂魄离应急落点超过此半径（直线距离）就不再搬运。
    public static final double RELOCATION_RADIUS = 64.0D;
    /**
     * Per-tick statistics reset at the start of tickQueue and read only by the test hooks; the
     * maximum survives until clearAll.
     */
    private static int lastInspectedJobs;
    private static int lastTransferredJobs;
    private static int maxInspectedJobsObserved;
    /**
     * Persistent-data flag that lets a soul already in DIFU be queued again; it is removed after a
     * successful send.
     */
    public static final String RETURN_TO_BRIDGE = "TeldavoDeathReturnToBridge";
    private static final long MISSING_DIFU_WARN_INTERVAL_TICKS = 600L;

    private DifuDeathTransferQueue() {
    }

    public static boolean needsBridgeReturn(ServerPlayer player) {
        return player.getPersistentData().m_128471_(RETURN_TO_BRIDGE);
    }

    /**
     * && binds tighter than ||, so this refuses a null player, or one already in DIFU without the
     * return flag; a second enqueue for a queued player keeps the first job and its enqueue time,
     * yet still returns true.
     */
    public static boolean enqueuePlayer(ServerPlayer player) {
        if (player == null
                || player.m_9236_().m_46472_() == ModDimensions.DIFU
                && !needsBridgeReturn(player)) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isSoulState()) {
            return false;
        }
        long now = serverGameTime(player.m_20194_());
        PLAYER_TRANSFERS.computeIfAbsent(
                player.m_20148_(),
                ignored -> new PlayerTransfer(player, player.m_9236_().m_46472_(), now)
        );
        return true;
    }

    public static boolean enqueueNpc(
            WanderingCultivatorEntity npc
    ) {
        return false;
    }

    /**
     * Releases tickets from both a pending preparation and a relocation, since the same player may
     * have entries in both maps.
     */
    public static void cancelPlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        PlayerTransfer removed = PLAYER_TRANSFERS.remove(playerId);
        if (removed != null && removed.preparation != null) {
            removed.preparation.releaseTickets();
        }
        BridgeRelocation relocation = BRIDGE_RELOCATIONS.remove(playerId);
        if (relocation != null) {
            relocation.preparation.releaseTickets();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tickQueue(event.getServer());
    }

    /**
     * Long.MIN_VALUE means no warning yet, so the first tick without DIFU always logs; later
     * warnings come at most every 600 ticks.
     */
    private static long lastMissingDifuWarnGameTime = Long.MIN_VALUE;

    static void tickQueue(
            MinecraftServer server
    ) {
        lastInspectedJobs = 0;
        lastTransferredJobs = 0;
        // Both queues empty is the common case and costs only this check; the counters are reset
        // first so tests read zero.
        if (server == null || PLAYER_TRANSFERS.isEmpty() && BRIDGE_RELOCATIONS.isEmpty()) {
            return;
        }
        long now = serverGameTime(server);
        // 桥搬运只需要地府已加载，先于玩家队列处理。
        ServerLevel difu = server.m_129880_(ModDimensions.DIFU);
        if (difu != null) {
            // Runs before the player queue, so a relocation finishing this tick does not wait for
            // player jobs.
            tickRelocations(server, difu, now);
        }
        if (PLAYER_TRANSFERS.isEmpty()) {
            return;
        }
        if (difu == null) {
            if (lastMissingDifuWarnGameTime == Long.MIN_VALUE
                    || now - lastMissingDifuWarnGameTime
                    >= MISSING_DIFU_WARN_INTERVAL_TICKS) {
                lastMissingDifuWarnGameTime = now;
                TeldavoCultivationMod.LOGGER.warn(
                        "[teldavo_cultivation] difu level is not loaded;"
                                + " {} soul transfer(s) stay queued in the overworld",
                        PLAYER_TRANSFERS.size()
                );
            }
            return;
        }
        // The window is the queue size before polling; since inspected jobs are requeued at the
        // tail, this bound keeps any job from being seen twice in one tick. With 3 jobs, 3 are
        // inspected; with 20, the 16-inspection cap stops at 16.
        int playerWindow = PLAYER_TRANSFERS.size();
        int playerInspected = 0;
        while (lastInspectedJobs < MAX_JOB_INSPECTIONS_PER_TICK
                && playerInspected < playerWindow
                && !PLAYER_TRANSFERS.isEmpty()) {
            PlayerTransfer job = pollFirst(PLAYER_TRANSFERS);
            if (job == null) {
                break;
            }
            playerInspected++;
            // The transfer slot is judged before each inspection, so after 8 sends later jobs
            // still advance their preparation but are requeued.
            boolean transferred = inspectPlayerJob(
                    server,
                    job,
                    now,
                    lastTransferredJobs < MAX_TRANSFERS_PER_TICK
            );
            lastInspectedJobs++;
            if (transferred) {
                lastTransferredJobs++;
            }
        }
        maxInspectedJobsObserved = Math.max(maxInspectedJobsObserved, lastInspectedJobs);
    }

    private static boolean inspectPlayerJob(
            MinecraftServer server,
            PlayerTransfer job,
            long now,
            boolean transferSlotAvailable
    ) {
        // The job was removed by pollFirst, so every path that returns without requeuePlayer drops
        // it for good.
        long age = now - job.enqueuedAt;
        boolean deadlinePressure = age >= latestArrivalPreparationAge();
        // Backoff is ignored under deadline pressure, so a late job is worked on every tick.
        if (now < job.nextAttemptAt && !deadlinePressure) {
            requeuePlayer(job);
            return false;
        }
        ServerPlayer player = resolvePlayer(server, job);
        if (player == null) {
            // Keeps an unresolved player's job for up to 200 ticks after enqueue; after that the
            // job is dropped and its tickets released.
            if (age <= UNLOADED_JOB_RETENTION_TICKS) {
                job.nextAttemptAt = now + UNREADY_RETRY_BACKOFF_TICKS;
                requeuePlayer(job);
            } else if (job.preparation != null) {
                job.preparation.releaseTickets();
            }
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // A player who reached DIFU by other means, or is no longer a soul, no longer needs the
        // transfer.
        if (player.m_9236_().m_46472_() == ModDimensions.DIFU && !needsBridgeReturn(player)
                || data == null
                || !data.isSoulState()) {
            if (job.preparation != null) {
                job.preparation.releaseTickets();
            }
            return false;
        }
        // beginDifuArrivalPreparation may return null, in which case the next inspection starts it
        // again.
        if (job.arrival == null && job.preparation == null) {
            job.preparation = SoulStateHandler.beginDifuArrivalPreparation(player);
        }
        if (job.preparation != null && job.arrival == null && job.preparation.tick()) {
            job.arrival = job.preparation.arrival();
            job.preparation = null;
        }
        // Under deadline pressure the bridge is pushed to finish now, and after the absolute cap
        // an emergency point may be used.
        if (job.arrival == null && deadlinePressure) {
            job.arrival = tryFinishOrEmergency(player, job, now);
            if (job.arrival != null) {
                job.preparation = null;
            }
        }
        if (job.arrival == null || !transferSlotAvailable) {
            // Retried next tick whether the arrival is missing or the per-tick send budget is used
            // up.
            job.nextAttemptAt = now + 1L;
            requeuePlayer(job);
            return false;
        }
        // 传送前清掉魂魄身上的实体运行时状态。
        SoulHookHandler.clearEntityRuntime(player);
        // Called before the send, so these tickets are added even when the send below fails.
        ReincarnationManager.addDepartureGraceTickets(player);
        if (SoulStateHandler.sendToDifuAt(player, job.arrival)) {
            player.getPersistentData().m_128473_(RETURN_TO_BRIDGE);
            clearLegacyDeathState(data);
            // 只有真正传送成功才计入本 tick 的传送名额。
            return true;
        }
        // 传送失败：留在队列，稍后重试。
        job.nextAttemptAt = now + UNREADY_RETRY_BACKOFF_TICKS;
        requeuePlayer(job);
        return false;
    }

    /**
     * Budget for preparing an arrival, leaving enough ticks to drain the queue at 8 sends per
     * tick. The size excludes the job being inspected: with 9 queued, size is 8, drainTicks is 1
     * and the budget is 40 - 1 - 1 = 38; with 400 others waiting, drainTicks is 50 and the result
     * clamps to 0, so every job is under pressure at once.
     */
    private static long latestArrivalPreparationAge() {
        int jobs = PLAYER_TRANSFERS.size();
        int drainTicks = Math.max(
                1,
                (jobs + MAX_TRANSFERS_PER_TICK - 1) / MAX_TRANSFERS_PER_TICK
        );
        return Math.max(0L, TRANSFER_DEADLINE_TICKS - 1L - drainTicks);
    }

    /**
     * Returns null on an empty map; otherwise removes and returns the oldest entry.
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
        // The job was removed by pollFirst, so put appends it at the tail of the insertion order.
        PLAYER_TRANSFERS.put(job.id, job);
    }

    // 截止前尽量立刻建完桥；超过绝对上限则改用应急落点，桥建完后再把魂魄搬过去。
    private static BlockPos tryFinishOrEmergency(
            ServerPlayer player,
            PlayerTransfer job,
            long now
    ) {
        // The caller checks preparation only when no arrival exists; it is started here too so a
        // late job still gets one.
        if (job.preparation == null) {
            job.preparation = SoulStateHandler.beginDifuArrivalPreparation(player);
            if (job.preparation == null) {
                return null;
            }
        }
        if (job.preparation.finishNow()) {
            // 桥能立刻建完就直接落在桥上。
            return job.preparation.arrival();
        }
        long age = now - job.enqueuedAt;
        // 未到绝对上限前只提示玩家，继续等桥。
        if (age < PLAYER_TRANSFER_ABSOLUTE_CAP_TICKS) {
            sendSoulPullFeedback(player, job, now);
            return null;
        }
        // The BridgeRelocation keeps the same preparation object, so its tickets stay held after
        // the caller sets job.preparation to null.
        BlockPos emergency = job.preparation.prepareEmergencyArrival();
        if (emergency != null) {
            // 魂魄先落在应急落点，桥建完后由 tickRelocations 搬到桥上。
            BRIDGE_RELOCATIONS.put(
                    job.id,
                    new BridgeRelocation(job.id, job.preparation, emergency, now)
            );
        } else {
            // Without an emergency point the job stays queued, and the player keeps getting
            // throttled feedback.
            sendSoulPullFeedback(player, job, now);
        }
        return emergency;
    }

    private static void tickRelocations(
            MinecraftServer server,
            ServerLevel difu,
            long now
    ) {
        if (BRIDGE_RELOCATIONS.isEmpty()) {
            return;
        }
        // Removes through the iterator, which a LinkedHashMap values view allows during iteration.
        Iterator<BridgeRelocation> iterator = BRIDGE_RELOCATIONS.values().iterator();
        while (iterator.hasNext()) {
            BridgeRelocation relocation = iterator.next();
            // 已建完的桥不再推进，直接进入搬运。
            boolean done = relocation.preparation.isDone() || relocation.preparation.tick();
            if (!done) {
                // 超时放弃：释放票据并记录。
                if (now - relocation.startedAt >= RELOCATION_MAX_TICKS) {
                    relocation.preparation.releaseTickets();
                    iterator.remove();
                    TeldavoCultivationMod.LOGGER.warn(
                            "[naihe] bridge relocation for soul {} abandoned after {} ticks"
                                    + " (stage {}, unresolved {})",
                            relocation.id,
                            (now - relocation.startedAt),
                            relocation.preparation.stageNameForGameTest(),
                            relocation.preparation.unresolvedPlacementChunkCountForGameTest()
                    );
                }
                continue;
            }
            BlockPos arrival = relocation.preparation.arrival();
            ServerPlayer player = server.m_6846_().m_11259_(relocation.id);
            CultivationData data = player == null
                    ? null
                    : CultivationCapability.get(player).orElse(null);
            // 不再搬运的原因；null 表示可以搬。
            String skipped = arrival == null
                    ? "no arrival"
                    : player == null
                    ? "offline"
                    : player.m_9236_().m_46472_() != ModDimensions.DIFU
                    ? "left difu"
                    : data == null || !data.isSoulState()
                    ? "no longer a soul"
                    : player.m_20183_().m_123331_(relocation.emergencyArrival)
                            > RELOCATION_RADIUS * RELOCATION_RADIUS
                            ? "wandered away"
                            : null;
            if (skipped != null) {
                iterator.remove();
                TeldavoCultivationMod.LOGGER.info(
                        "[naihe] bridge finished after emergency landing but soul {} was not relocated ({})",
                        relocation.id,
                        skipped
                );
                continue;
            }
            // The bridge arrival's chunks must be ready first; until then the relocation stays in
            // the map and is checked again next tick.
            if (!DifuArrivalResidency.await(difu, arrival)) {
                continue;
            }
            iterator.remove();
            // Adds 0.5 to x and z to place the soul at the block's center, keeping its own
            // m_146908_ and m_146909_ values.
            player.m_8999_(
                    difu,
                    arrival.m_123341_() + 0.5D,
                    arrival.m_123342_(),
                    arrival.m_123343_() + 0.5D,
                    player.m_146908_(),
                    player.m_146909_()
            );
            player.m_5661_(
                    LegacyClientText.translatable("message.teldavo_cultivation.difu.bridge_ready")
                            .m_130940_(ChatFormatting.DARK_PURPLE),
                    true
            );
            TeldavoCultivationMod.LOGGER.info(
                    "[naihe] soul {} relocated from emergency landing {} to bridge {} after {} ticks",
                    relocation.id,
                    relocation.emergencyArrival,
                    arrival,
                    now - relocation.startedAt
            );
        }
    }

    private static void sendSoulPullFeedback(
            ServerPlayer player,
            PlayerTransfer job,
            long now
    ) {
        // Throttles messages to one per 40 ticks per job: after one at tick 100, a call at 120 is
        // silent and one at 140 sends.
        if (job.lastPullFeedbackAt != Long.MIN_VALUE
                && now - job.lastPullFeedbackAt < SOUL_PULL_FEEDBACK_INTERVAL_TICKS) {
            return;
        }
        job.lastPullFeedbackAt = now;
        player.m_5661_(
                Component.m_237115_("message.teldavo_cultivation.difu.soul_pull_extended")
                        .m_130940_(ChatFormatting.DARK_PURPLE),
                true
        );
    }

    private static ServerPlayer resolvePlayer(
            MinecraftServer server,
            PlayerTransfer job
    ) {
        // The cached reference is reused only while m_213877_ is false and it belongs to this
        // server; otherwise it is looked up by UUID.
        if (job.player != null && !job.player.m_213877_() && job.player.m_20194_() == server) {
            return job.player;
        }
        ServerPlayer loaded = server.m_6846_().m_11259_(job.id);
        if (loaded != null) {
            // A failed lookup leaves the old cached reference in place and returns null.
            job.player = loaded;
        }
        return loaded;
    }

    public static void clearLegacyDeathState(CultivationData data) {
        if (data == null) {
            return;
        }
        data.setSoulDeathChoicePending(false);
        data.setSoulReaperPursuitEnabled(false);
        // -1 is the value written here for the next reaper tick, alongside turning off the pending
        // death choice and reaper pursuit.
        data.setNextReaperTick(-1);
    }

    private static long serverGameTime(MinecraftServer server) {
        // A null server yields 0, which enqueuePlayer then stores as the enqueue time.
        return server == null ? 0L : server.m_129783_().m_46467_();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearAll();
    }

    private static void clearAll() {
        // Tickets held by preparations are released before the maps are emptied, since the maps
        // are the only place the jobs are referenced.
        for (PlayerTransfer job : PLAYER_TRANSFERS.values()) {
            if (job.preparation != null) {
                job.preparation.releaseTickets();
            }
        }
        PLAYER_TRANSFERS.clear();
        for (BridgeRelocation relocation : BRIDGE_RELOCATIONS.values()) {
            relocation.preparation.releaseTickets();
        }
        BRIDGE_RELOCATIONS.clear();
        lastInspectedJobs = 0;
        lastTransferredJobs = 0;
        maxInspectedJobsObserved = 0;
    }

    public static int pendingPlayerCountForTest() {
        return PLAYER_TRANSFERS.size();
    }

    public static int pendingNpcCountForTest() {
        return 0;
    }

    // This version keeps no NPC queue (enqueueNpc refuses every NPC), so the shared NPC arrival
    // is only held and an unresolved NPC row has nowhere to go.
    private static BlockPos sharedNpcArrivalForTest;

    public static void setSharedNpcArrivalForTest(BlockPos arrival) {
        sharedNpcArrivalForTest = arrival;
    }

    public static void enqueueUnresolvedNpcForTest(UUID id, ResourceKey<Level> source, long now) {
    }

    public static boolean isPlayerQueuedForTest(
            UUID id
    ) {
        return PLAYER_TRANSFERS.containsKey(id);
    }

    public static boolean isNpcQueuedForTest(
            UUID id
    ) {
        return false;
    }

    public static void clearForTest() {
        clearAll();
    }

    public static void tickForTest(MinecraftServer server) {
        tickQueue(server);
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
     * Uses the UUID-only constructor, so the job starts with no player and resolvePlayer must find
     * one by id.
     */
    public static void enqueueUnresolvedPlayerForTest(
            UUID id,
            ResourceKey<Level> sourceDimension,
            long now
    ) {
        PLAYER_TRANSFERS.putIfAbsent(id, new PlayerTransfer(id, sourceDimension, now));
    }

    /**
     * Setting an arrival here skips bridge preparation, since inspectPlayerJob only starts one
     * when arrival is null.
     */
    public static void setPlayerArrivalForTest(
            UUID id,
            BlockPos arrival
    ) {
        PlayerTransfer job = PLAYER_TRANSFERS.get(id);
        if (job != null) {
            job.arrival = arrival;
        }
    }

    public static void registerRelocationForTest(
            UUID id,
            com.teldavo.cultivation.worldgen.NaiheBridgeBuilder.ArrivalPreparation preparation,
            BlockPos emergencyArrival,
            long now
    ) {
        BRIDGE_RELOCATIONS.put(id, new BridgeRelocation(id, preparation, emergencyArrival, now));
    }

    public static int pendingRelocationCountForTest() {
        return BRIDGE_RELOCATIONS.size();
    }

    private static final class BridgeRelocation {
        private final UUID id;
        private final com.teldavo.cultivation.worldgen.NaiheBridgeBuilder.ArrivalPreparation preparation;
        private final BlockPos emergencyArrival;
        /**
         * Time the emergency landing was registered; RELOCATION_MAX_TICKS is measured from here.
         */
        private final long startedAt;

        private BridgeRelocation(
                UUID id,
                com.teldavo.cultivation.worldgen.NaiheBridgeBuilder.ArrivalPreparation preparation,
                BlockPos emergencyArrival,
                long startedAt
        ) {
            this.id = id;
            this.preparation = preparation;
            this.emergencyArrival = emergencyArrival;
            this.startedAt = startedAt;
        }
    }

    private static final class PlayerTransfer {
        private final UUID id;
        private final ResourceKey<Level> sourceDimension;
        private final long enqueuedAt;
        /**
         * Cached player, refreshed by resolvePlayer; it is null for jobs built from a UUID alone.
         */
        private ServerPlayer player;
        private com.teldavo.cultivation.worldgen.NaiheBridgeBuilder.ArrivalPreparation preparation;
        private BlockPos arrival;
        /**
         * Starts at enqueuedAt so a new job is inspected without delay; afterwards it holds retry
         * times of 1 or 4 ticks ahead.
         */
        private long nextAttemptAt;
        /**
         * Long.MIN_VALUE means no feedback sent yet, so the first sendSoulPullFeedback always
         * sends.
         */
        private long lastPullFeedbackAt = Long.MIN_VALUE;

        private PlayerTransfer(
                ServerPlayer player,
                ResourceKey<Level> sourceDimension,
                long enqueuedAt
        ) {
            this.id = player.m_20148_();
            this.player = player;
            this.sourceDimension = sourceDimension;
            this.enqueuedAt = enqueuedAt;
            this.nextAttemptAt = enqueuedAt;
        }

        private PlayerTransfer(
                UUID id,
                ResourceKey<Level> sourceDimension,
                long enqueuedAt
        ) {
            this.id = id;
            this.sourceDimension = sourceDimension;
            this.enqueuedAt = enqueuedAt;
            this.nextAttemptAt = enqueuedAt;
        }
    }

}
