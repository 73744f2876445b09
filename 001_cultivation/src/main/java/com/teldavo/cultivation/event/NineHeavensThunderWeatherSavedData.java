/*
 * Keeps a saved journal of weather leases: while any holder holds one, the server weather is held
 * at rain (with thunder only if some holder wants it), and the weather captured when the first
 * lease was taken is written back when the last lease goes. Acquire paths check GameTest authority
 * and the 4096 cap, record the holder's dimension and anchor, and force the storm. Heartbeats and
 * the end-of-tick handler reapply it on a throttle. Every 20 ticks, holders whose loaded anchor
 * chunk no longer holds their controller are dropped. Stopping writes the baseline back before
 * saving, and starting rebuilds which holders are still backed by a loaded controller or a ticking
 * entity ticket. Per-server runtime state that is never saved lives in an identity map beside the
 * persisted journal.
 */
package com.teldavo.cultivation.event;

import com.mojang.datafixers.util.Pair;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NineHeavensThunderWeatherSavedData extends SavedData {
    /**
     * On a GameTest server, only a controller carrying this entity tag in the same level may
     * acquire, heartbeat or change weather; untagged controllers get the bypass outcome instead.
     */
    public static final String GAME_TEST_WEATHER_AUTHORITY_TAG =
            "teldavo_gametest:nine_heavens_weather_authority";

    /**
     * Name under which the single journal instance is stored in the overworld's data storage by
     * get.
     */
    private static final String DATA_NAME = "teldavo_cultivation_nine_heavens_thunder_weather";
    /**
     * NBT keys shared by save, load and the snapshot codec; if the snapshot key is missing on
     * load, the holders read with it are thrown away as well.
     */
    private static final String NBT_SNAPSHOT = "Snapshot";
    private static final String NBT_CLEAR_WEATHER_TIME = "ClearWeatherTime";
    private static final String NBT_RAIN_TIME = "RainTime";
    private static final String NBT_THUNDER_TIME = "ThunderTime";
    private static final String NBT_RAINING = "Raining";
    private static final String NBT_THUNDERING = "Thundering";
    private static final String NBT_HOLDERS = "Holders";
    private static final String NBT_HOLDER = "Holder";
    private static final String NBT_PRECIPITATION_HOLDERS = "PrecipitationHolders";
    private static final String NBT_DIMENSION = "Dimension";
    private static final String NBT_ANCHOR_X = "AnchorX";
    private static final String NBT_ANCHOR_Y = "AnchorY";
    private static final String NBT_ANCHOR_Z = "AnchorZ";

    // Hard cap on journaled leases; further holders are rejected.
    public static final int MAX_DURABLE_HOLDERS = 4096;
    /**
     * Rain and thunder duration written on each apply. The drift check treats a remaining duration
     * under half of it (3000 ticks) as drift, so the storm is rewritten long before it could run
     * out.
     */
    private static final int STORM_HOLD_TICKS = 6_000;
    // Steady state rewrites the weather every 200 ticks. Forced applies and observed weather
    // drift write immediately.
    private static final int STORM_REFRESH_INTERVAL_TICKS = 200;
    /**
     * The tick handler runs stale-holder reconciliation at most once per 20 game ticks; a first
     * run happens on the first tick after runtime state is created.
     */
    private static final int STALE_RECONCILE_INTERVAL_TICKS = 20;
    /**
     * Runtime state per server, keyed by identity and never saved; entries are created lazily by
     * runtime and removed when the server stops or a GameTest reset or resume runs.
     */
    private static final Map<MinecraftServer, RuntimeState> RUNTIME = new IdentityHashMap<>();

    /**
     * Weather captured when the first lease was taken. load keeps the rule that a snapshot exists
     * only while holders exist, and the other way round.
     */
    private @Nullable WeatherSnapshot snapshot;
    /**
     * Persisted leases: holder UUID to dimension and anchor. New holders are refused once it
     * reaches MAX_DURABLE_HOLDERS.
     */
    private final Map<UUID, HolderRecord> holders = new HashMap<>();
    // Holders that keep rain going but do not request thunder.
    private final Set<UUID> precipitationOnlyHolders = new HashSet<>();

    /**
     * Instances come only from get, either freshly created or built by load.
     */
    private NineHeavensThunderWeatherSavedData() {
    }

    /**
     * Returns the one journal stored in the overworld's data storage, creating or loading it on
     * first use. It throws rather than returning null, so public callers test for a server and
     * overworld first.
     */
    private static NineHeavensThunderWeatherSavedData get(MinecraftServer server) {
        if (server == null || server.m_129783_() == null) {
            throw new IllegalArgumentException("Nine Heavens weather journal requires a running overworld");
        }
        return server.m_129783_().m_8895_().m_164861_(
                NineHeavensThunderWeatherSavedData::load,
                NineHeavensThunderWeatherSavedData::new,
                DATA_NAME);
    }

    /**
     * Thin wrapper that drops the outcome: it yields the snapshot only when a lease was acquired,
     * and null for bypass or capacity rejection.
     */
    public static @Nullable WeatherSnapshot acquire(
            ServerLevel level,
            UUID holderId,
            BlockPos anchor,
            @Nullable WeatherSnapshot fallbackSnapshot
    ) {
        return tryAcquire(level, holderId, anchor, fallbackSnapshot).snapshot();
    }

    public static AcquireResult tryAcquire(
            ServerLevel level,
            UUID holderId,
            BlockPos anchor,
            @Nullable WeatherSnapshot fallbackSnapshot
    ) {
        if (level == null || holderId == null || anchor == null) {
            throw new IllegalArgumentException("Nine Heavens weather lease requires level, holder UUID, and anchor");
        }
        // An unauthorised holder on a GameTest server is allowed to cast but never touches the
        // journal or the weather.
        if (!mayMutateGameTestWeather(level, holderId)) {
            return AcquireResult.GAME_TEST_BYPASS;
        }
        return acquireAuthorized(level, holderId, anchor, fallbackSnapshot);
    }

    /**
     * Acquires a lease that keeps rain going without requesting thunder. If the lease cannot be
     * acquired, the holder is not left marked as precipitation-only.
     */
    public static AcquireResult tryAcquirePrecipitation(
            ServerLevel level,
            UUID holderId,
            BlockPos anchor,
            @Nullable WeatherSnapshot fallbackSnapshot
    ) {
        if (level == null || holderId == null || anchor == null) {
            throw new IllegalArgumentException("Precipitation weather lease requires level, holder UUID, and anchor");
        }
        if (!mayMutateGameTestWeather(level, holderId)) {
            return AcquireResult.GAME_TEST_BYPASS;
        }
        NineHeavensThunderWeatherSavedData data = get(level.m_7654_());
        // The mark is set before acquiring so that the forced storm apply inside acquireAuthorized
        // already sees this holder as not wanting thunder; marking afterwards would start thunder
        // for one apply.
        if (data.precipitationOnlyHolders.add(holderId)) {
            data.m_77762_();
        }
        AcquireResult result = acquireAuthorized(level, holderId, anchor, fallbackSnapshot);
        // Only a capacity rejection can fail here, and it happens only for a holder not yet
        // journaled, so removing the mark keeps a refused holder out of the set.
        if (!result.permitsCast() && data.precipitationOnlyHolders.remove(holderId)) {
            data.m_77762_();
        }
        return result;
    }

    /**
     * Marks the holder precipitation-only only when it already has a lease, so a heartbeat never
     * invents an entry; a thunder holder that heartbeats through here is turned into a
     * precipitation-only one.
     */
    public static boolean heartbeatPrecipitation(ServerLevel level, UUID holderId, BlockPos anchor) {
        if (level == null || holderId == null || anchor == null) {
            return false;
        }
        if (!mayMutateGameTestWeather(level, holderId)) {
            return false;
        }
        NineHeavensThunderWeatherSavedData data = get(level.m_7654_());
        if (data.holders.containsKey(holderId) && data.precipitationOnlyHolders.add(holderId)) {
            data.m_77762_();
        }
        return heartbeat(level, holderId, anchor);
    }

    /**
     * Thunder is wanted when at least one holder is not precipitation-only. Example: holders {A,
     * B} with precipitation set {A} gives true; {A, B} in both gives false; no holders gives
     * false.
     */
    private boolean wantsThunder() {
        for (UUID holderId : holders.keySet()) {
            if (!precipitationOnlyHolders.contains(holderId)) {
                return true;
            }
        }
        return false;
    }

    private static AcquireResult acquireAuthorized(
            ServerLevel level,
            UUID holderId,
            BlockPos anchor,
            @Nullable WeatherSnapshot fallbackSnapshot
    ) {
        MinecraftServer server = level.m_7654_();
        NineHeavensThunderWeatherSavedData data = get(server);
        // A holder already journaled may re-acquire at any size; a new holder at 4096 entries is
        // refused before the snapshot or weather is touched.
        if (!data.holders.containsKey(holderId) && data.holders.size() >= MAX_DURABLE_HOLDERS) {
            TeldavoCultivationMod.LOGGER.error("[{}] 九霄雷獄天氣 lease 已達 {} 筆硬上限，拒絕 holder {}",
                    "teldavo_cultivation", MAX_DURABLE_HOLDERS, holderId);
            return AcquireResult.CAPACITY_REJECTED;
        }

        boolean changed = false;
        // Only the first lease fixes the baseline; later acquires keep it and ignore their
        // fallback. A supplied fallback has negative durations clamped to zero.
        if (data.snapshot == null) {
            data.snapshot = fallbackSnapshot == null
                    ? WeatherSnapshot.capture(server)
                    : fallbackSnapshot.sanitized();
            changed = true;
        }
        // Re-acquiring with the same dimension and anchor yields an equal record, so no save is
        // flagged for a repeated acquire.
        HolderRecord desired = new HolderRecord(level.m_46472_(), anchor.m_7949_());
        HolderRecord previous = data.holders.put(holderId, desired);
        if (!desired.equals(previous)) {
            changed = true;
        }
        if (changed) {
            data.m_77762_();
        }

        // Acquiring confirms the holder for this run, clears any invalid ticket mark, and lifts a
        // stop suspension so the storm can be applied again; force writes the weather at once,
        // ignoring the 200-tick throttle.
        RuntimeState runtime = runtime(server);
        runtime.confirmedHolders.add(holderId);
        runtime.invalidTicketHolders.remove(holderId);
        runtime.suspendedForStop = false;
        applyStorm(server, runtime, true);
        return new AcquireResult(AcquireOutcome.ACQUIRED, data.snapshot);
    }

    public static @Nullable WeatherSnapshot acquire(ServerLevel level, UUID holderId, BlockPos anchor) {
        return acquire(level, holderId, anchor, null);
    }

    public static @Nullable WeatherSnapshot acquire(ServerLevel level, NineHeavensThunderPrisonEntity domain) {
        return acquire(level, domain, null);
    }

    public static @Nullable WeatherSnapshot acquire(
            ServerLevel level,
            NineHeavensThunderPrisonEntity domain,
            @Nullable WeatherSnapshot fallbackSnapshot
    ) {
        return tryAcquire(level, domain, fallbackSnapshot).snapshot();
    }

    public static AcquireResult tryAcquire(
            ServerLevel level,
            NineHeavensThunderPrisonEntity domain,
            @Nullable WeatherSnapshot fallbackSnapshot
    ) {
        // The entity must belong to this level, fail its m_213877_ check and be in its active
        // phase; otherwise the result is INVALID_CONTROLLER, which does not permit casting.
        if (level == null || domain == null || domain.m_9236_() != level || domain.m_213877_() || !domain.isActivePhase()) {
            return AcquireResult.INVALID_CONTROLLER;
        }
        if (!isAuthorizedController(level, domain)) {
            return AcquireResult.GAME_TEST_BYPASS;
        }
        // The controller's entity UUID is the holder key, and the block at its center is the
        // anchor used later to find its chunk.
        return acquireAuthorized(level, domain.m_20148_(), BlockPos.m_274446_(domain.center()), fallbackSnapshot);
    }

    /**
     * Answers the same question as tryAcquire without recording a lease: true for a bypassed
     * controller, an existing holder, or when room remains under the cap.
     */
    public static boolean canAcquire(ServerLevel level, NineHeavensThunderPrisonEntity domain) {
        if (level == null || domain == null || domain.m_9236_() != level || domain.m_213877_() || !domain.isActivePhase()) {
            return false;
        }
        if (!isAuthorizedController(level, domain)) {
            // Untagged GameTest controllers bypass the journal, so no capacity check applies.
            return true;
        }
        NineHeavensThunderWeatherSavedData data = get(level.m_7654_());
        return data.holders.containsKey(domain.m_20148_()) || data.holders.size() < MAX_DURABLE_HOLDERS;
    }

    /**
     * Refreshes an existing lease only. It rewrites the anchor if the controller moved, confirms
     * the holder for this run, and reapplies the storm on the normal throttle.
     */
    public static boolean heartbeat(ServerLevel level, UUID holderId, BlockPos anchor) {
        if (level == null || holderId == null || anchor == null) {
            return false;
        }
        if (!mayMutateGameTestWeather(level, holderId)) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        NineHeavensThunderWeatherSavedData data = get(server);
        HolderRecord previous = data.holders.get(holderId);
        if (previous == null || data.snapshot == null) {
            return false;   // a tick callback must never become the inventor of a weather lease
        }
        HolderRecord desired = new HolderRecord(level.m_46472_(), anchor.m_7949_());
        if (!desired.equals(previous)) {
            data.holders.put(holderId, desired);
            data.m_77762_();
        }
        RuntimeState runtime = runtime(server);
        runtime.confirmedHolders.add(holderId);
        runtime.invalidTicketHolders.remove(holderId);
        // After a stop suspension the lease is still refreshed, but only an acquire lifts the
        // suspension and restarts the storm.
        if (!runtime.suspendedForStop) {
            applyStorm(server, runtime, false);
        }
        return true;
    }

    /**
     * Entity form: the same level, flag and active-phase checks as tryAcquire, then the UUID
     * heartbeat with the controller's center block as anchor.
     */
    public static boolean heartbeat(ServerLevel level, NineHeavensThunderPrisonEntity domain) {
        return level != null && domain != null
                && domain.m_9236_() == level
                && !domain.m_213877_()
                && domain.isActivePhase()
                && heartbeat(level, domain.m_20148_(), BlockPos.m_274446_(domain.center()));
    }

    /**
     * Removes the precipitation mark and the lease. An unknown holder returns false, but the
     * journal is still flagged if a stray mark was removed.
     */
    public static boolean release(MinecraftServer server, UUID holderId) {
        if (server == null || holderId == null || server.m_129783_() == null) {
            return false;
        }
        NineHeavensThunderWeatherSavedData data = get(server);
        boolean wasPrecipitationOnly = data.precipitationOnlyHolders.remove(holderId);
        if (data.holders.remove(holderId) == null) {
            if (wasPrecipitationOnly) {
                data.m_77762_();
            }
            return false;
        }
        RuntimeState runtime = runtime(server);
        runtime.confirmedHolders.remove(holderId);
        runtime.invalidTicketHolders.remove(holderId);
        // Removing the last lease restores the baseline and empties the journal. Resetting the
        // apply time means the next lease's storm is not held back by the throttle.
        if (data.holders.isEmpty()) {
            data.restoreAndClose(server);
            runtime.lastStormApplyGameTime = Long.MIN_VALUE;
        } else {
            data.m_77762_();
            // Other holders remain, but their thunder wish may change: if the last thunder holder
            // just left, the apply sees thundering differ from wantsThunder and turns thunder off
            // at once.
            if (!runtime.suspendedForStop) {
                applyStorm(server, runtime, false);
            }
        }
        return true;
    }

    public static boolean release(ServerLevel level, UUID holderId) {
        return level != null && release(level.m_7654_(), holderId);
    }

    public static boolean release(NineHeavensThunderPrisonEntity domain) {
        return domain != null
                && domain.m_9236_() instanceof ServerLevel level
                && release(level.m_7654_(), domain.m_20148_());
    }

    /**
     * True only while a snapshot and at least one lease exist and the server has not been
     * suspended for stop; a server with no runtime state yet counts as not suspended.
     */
    public static boolean hasActiveLease(MinecraftServer server) {
        if (server == null || server.m_129783_() == null) {
            return false;
        }
        NineHeavensThunderWeatherSavedData data = get(server);
        RuntimeState runtime = RUNTIME.get(server);
        return data.snapshot != null && !data.holders.isEmpty() && (runtime == null || !runtime.suspendedForStop);
    }

    /**
     * Records that Forge's persistent-ticket callback ran for this dimension, and marks each
     * holder in it as invalid unless it owns a ticking entity ticket on its anchor chunk.
     */
    public static void validatePersistentTicketsForLoad(
            ServerLevel level,
            ForgeChunkManager.TicketHelper tickets
    ) {
        // The dimension is recorded even when the journal is empty, because resumeAfterStart
        // treats a dimension without a recorded callback as giving no ticket evidence.
        if (level == null || tickets == null || level.m_7654_().m_129783_() == null) {
            return;
        }
        RuntimeState runtime = runtime(level.m_7654_());
        runtime.ticketCallbackSeenDimensions.add(level.m_46472_());
        NineHeavensThunderWeatherSavedData data = get(level.m_7654_());
        if (data.holders.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, HolderRecord> entry : data.holders.entrySet()) {
            HolderRecord holder = entry.getValue();
            // Holders in other dimensions are left alone; this only marks, and the actual removal
            // happens in resumeAfterStart.
            if (!holder.dimension().equals(level.m_46472_())) {
                continue;
            }
            // Only the second set of the pair is checked; the method comment calls these ticking
            // tickets. A holder with no tickets at all is marked invalid.
            Pair<LongSet, LongSet> ticketRows = tickets.getEntityTickets().get(entry.getKey());
            long anchorChunk = new ChunkPos(holder.anchor()).m_45588_();
            boolean hasTickingAnchor = ticketRows != null
                    && ticketRows.getSecond() != null
                    && ticketRows.getSecond().contains(anchorChunk);
            if (hasTickingAnchor) {
                runtime.invalidTicketHolders.remove(entry.getKey());
            } else {
                runtime.invalidTicketHolders.add(entry.getKey());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The real start path is not a simulation and does enforce ticket evidence, so unconfirmed
        // holders in dimensions whose callback never ran are dropped.
        resumeAfterStart(event.getServer(), false, true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs before the world is saved, so the stored level weather is the baseline rather than
        // the held storm.
        suspendForStop(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops the identity-keyed runtime state so a later server object starts with empty sets
        // and timers.
        RUNTIME.remove(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the storm and reconciliation run once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null || server.m_129783_() == null) {
            return;
        }
        NineHeavensThunderWeatherSavedData data = get(server);
        if (data.holders.isEmpty() || data.snapshot == null) {
            return;
        }
        RuntimeState runtime = runtime(server);
        // A suspended server keeps its journal for the next start but must not get the storm back
        // before shutdown finishes.
        if (runtime.suspendedForStop) {
            // Stop has already restored the original weather; the storm must not be reapplied.
            return;
        }
        applyStorm(server, runtime, false);

        long now = server.m_129783_().m_46467_();
        // Example: last reconcile at game time 100; at 115 it is skipped, at 120 it runs.
        // MIN_VALUE means it has never run in this runtime.
        if (runtime.lastStaleReconcileGameTime == Long.MIN_VALUE
                || now - runtime.lastStaleReconcileGameTime >= STALE_RECONCILE_INTERVAL_TICKS) {
            runtime.lastStaleReconcileGameTime = now;
            reconcileStaleHolders(server, data, runtime);
        }
    }

    /**
     * Rebuilds runtime state after a start. First it confirms loaded controllers, then marks
     * unconfirmed holders that lack ticket evidence, then drops holders that are both invalid and
     * unconfirmed. Finally it restores the weather or re-forces the storm.
     */
    private static void resumeAfterStart(
            MinecraftServer server,
            boolean gameTestRestartSimulation,
            boolean enforcePersistentTicketEvidence
    ) {
        if (server == null || server.m_129783_() == null) {
            return;
        }
        NineHeavensThunderWeatherSavedData data = get(server);
        RuntimeState runtime = runtime(server);
        runtime.suspendedForStop = false;
        // Confirmations describe the previous run and must be earned again by the scan or by
        // heartbeats.
        runtime.confirmedHolders.clear();

        if (ForgeGameTestHooks.isGametestServer() && !gameTestRestartSimulation) {
            // A real GameTest server start does not resume leases; any leftover journal is
            // restored and cleared.
            data.restoreAndClose(server);
            runtime.invalidTicketHolders.clear();
            return;
        }

        // Scanning first means any loaded, authorised, active controller is confirmed and so
        // cannot be removed by missing ticket evidence below.
        scanLoadedControllers(server, data, runtime);

        if (enforcePersistentTicketEvidence) {
            for (Map.Entry<UUID, HolderRecord> entry : data.holders.entrySet()) {
                // A holder in a dimension whose callback ran keeps whatever mark the callback
                // gave; one in a dimension with no recorded callback is marked, since nothing
                // shows it owns a ticket.
                if (!runtime.confirmedHolders.contains(entry.getKey())
                        && !runtime.ticketCallbackSeenDimensions.contains(entry.getValue().dimension())) {
                    runtime.invalidTicketHolders.add(entry.getKey());
                }
            }
        }

        // A holder is dropped only when it was not confirmed by the controller scan and was
        // marked invalid by the persistent-ticket evidence.
        boolean changed = data.holders.keySet().removeIf(holderId ->
                runtime.invalidTicketHolders.contains(holderId)
                        && !runtime.confirmedHolders.contains(holderId));
        if (changed) {
            data.m_77762_();
        }
        // Invalid marks are kept only for holders still in the journal, so the set cannot outgrow
        // it.
        runtime.invalidTicketHolders.retainAll(data.holders.keySet());

        if (data.holders.isEmpty()) {
            data.restoreAndClose(server);
        } else {
            // The storm is forced because no apply happened since the stop wrote the baseline back
            // into the live weather.
            applyStorm(server, runtime, true);
            // Unconfirmed holders are checked only where their anchor chunk is loaded.
            reconcileStaleHolders(server, data, runtime);
        }
    }

    /**
     * Suspends instead of closing: the journal is kept so leases can resume after restart, while
     * the live weather gets the baseline so it is what gets saved.
     */
    private static void suspendForStop(MinecraftServer server) {
        if (server == null || server.m_129783_() == null) {
            return;
        }
        NineHeavensThunderWeatherSavedData data = get(server);
        RuntimeState runtime = runtime(server);
        runtime.suspendedForStop = true;
        if (!data.holders.isEmpty() && data.snapshot != null) {
            // Persist the original baseline instead of the in-memory endless storm.
            data.snapshot.restore(server);
        }
    }

    /**
     * Confirms journaled holders whose controller entity is loaded, active and authorised, and
     * refreshes their anchor to the controller's current center; controllers without a journal
     * entry are not added.
     */
    private static void scanLoadedControllers(
            MinecraftServer server,
            NineHeavensThunderWeatherSavedData data,
            RuntimeState runtime
    ) {
        // Only already-loaded entities are scanned; holders whose controllers are not loaded
        // stay unconfirmed.
        for (ServerLevel level : server.m_129785_()) {
            List<Entity> loaded = new ArrayList<>();
            level.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                if (entity instanceof NineHeavensThunderPrisonEntity domain
                        && domain.isActivePhase()
                        && isAuthorizedController(level, domain)
                        && data.holders.containsKey(domain.m_20148_())) {
                    HolderRecord desired = new HolderRecord(level.m_46472_(), BlockPos.m_274446_(domain.center()));
                    HolderRecord previous = data.holders.put(domain.m_20148_(), desired);
                    if (!desired.equals(previous)) {
                        data.m_77762_();
                    }
                    runtime.confirmedHolders.add(domain.m_20148_());
                    runtime.invalidTicketHolders.remove(domain.m_20148_());
                }
            }
        }
    }

    /**
     * Checks each unconfirmed holder. A missing dimension makes it stale; an anchor chunk that is
     * not loaded or fails the level checks is skipped. A loaded chunk without a live authorised
     * active controller makes it stale, and a found controller is confirmed instead.
     */
    private static void reconcileStaleHolders(
            MinecraftServer server,
            NineHeavensThunderWeatherSavedData data,
            RuntimeState runtime
    ) {
        // Stale holders are collected first and removed after the loop, since removing from
        // holders while walking its entry set would break the iteration.
        List<UUID> stale = new ArrayList<>();
        for (Map.Entry<UUID, HolderRecord> entry : data.holders.entrySet()) {
            UUID holderId = entry.getKey();
            if (runtime.confirmedHolders.contains(holderId)) {
                continue;
            }
            HolderRecord holder = entry.getValue();
            ServerLevel level = server.m_129880_(holder.dimension());
            if (level == null) {
                stale.add(holderId);
                continue;
            }
            ChunkPos chunk = new ChunkPos(holder.anchor());
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null
                    || !level.m_143319_(chunk.m_45588_())
                    || !level.m_143340_(holder.anchor())) {
                continue;   // absence from an unloaded chunk is not evidence of the final owner
            }
            Entity entity = level.m_8791_(holderId);
            // A found controller also gets its anchor rewritten if it moved, keeping the journal
            // pointing at the chunk to check next time.
            if (entity instanceof NineHeavensThunderPrisonEntity domain
                    && domain.isActivePhase()
                    && isAuthorizedController(level, domain)) {
                HolderRecord desired = new HolderRecord(level.m_46472_(), BlockPos.m_274446_(domain.center()));
                if (!desired.equals(holder)) {
                    data.holders.put(holderId, desired);
                    data.m_77762_();
                }
                runtime.confirmedHolders.add(holderId);
                runtime.invalidTicketHolders.remove(holderId);
            } else {
                stale.add(holderId);
            }
        }
        if (stale.isEmpty()) {
            return;
        }
        // Each stale holder is cleared from every set, so no precipitation mark or runtime mark
        // outlives its lease.
        for (UUID holderId : stale) {
            data.holders.remove(holderId);
            data.precipitationOnlyHolders.remove(holderId);
            runtime.confirmedHolders.remove(holderId);
            runtime.invalidTicketHolders.remove(holderId);
        }
        TeldavoCultivationMod.LOGGER.warn("[{}] 九霄雷獄天氣日誌移除 {} 筆已完成實體區段驗證的孤兒 lease",
                "teldavo_cultivation", stale.size());
        // Dropping the last lease restores the baseline weather, just as a release does.
        if (data.holders.isEmpty()) {
            data.restoreAndClose(server);
        } else {
            data.m_77762_();
        }
    }

    /**
     * Writes the storm unless suspended. Drift means clear time is above 0, rain is off,
     * thundering differs from wantsThunder, rain time is below 3000, or thunder is wanted with
     * thunder time below 3000.
     */
    private static void applyStorm(MinecraftServer server, RuntimeState runtime, boolean force) {
        if (server == null || server.m_129783_() == null || runtime.suspendedForStop) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        ServerLevelData weather = server.m_129910_().m_5996_();
        boolean wantsThunder = get(server).wantsThunder();
        boolean weatherDrifted = weather.m_6537_() > 0
                || !weather.m_6533_()
                || weather.m_6534_() != wantsThunder
                || weather.m_6531_() < STORM_HOLD_TICKS / 2
                || (wantsThunder && weather.m_6558_() < STORM_HOLD_TICKS / 2);
        // Without force or drift the write is throttled: applied at 1000, a call at 1150 returns
        // early and one at 1200 rewrites. MIN_VALUE always allows the first write.
        if (!force
                && !weatherDrifted
                && runtime.lastStormApplyGameTime != Long.MIN_VALUE
                && now - runtime.lastStormApplyGameTime < STORM_REFRESH_INTERVAL_TICKS) {
            return;
        }
        // Weather changed by another source is overwritten here as soon as drift is seen.
        server.m_129783_().m_8606_(0, STORM_HOLD_TICKS, true, wantsThunder);
        runtime.lastStormApplyGameTime = now;
    }

    /**
     * Restores the baseline, empties the journal and flags it for saving; runtime sets and timers
     * are left to the callers.
     */
    private void restoreAndClose(MinecraftServer server) {
        if (snapshot != null) {
            snapshot.restore(server);
        }
        snapshot = null;
        holders.clear();
        precipitationOnlyHolders.clear();
        m_77762_();
    }

    private static RuntimeState runtime(MinecraftServer server) {
        // Lazily creates state, so reading any runtime field also registers the server in RUNTIME
        // until it stops.
        return RUNTIME.computeIfAbsent(server, ignored -> new RuntimeState());
    }

    /**
     * Outside GameTest servers every holder may change the weather. On a GameTest server only a
     * loaded controller carrying the authority tag may.
     */
    private static boolean mayMutateGameTestWeather(ServerLevel level, UUID holderId) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            return true;
        }
        // Looks the holder up as an entity in this level, so on a GameTest server a holder whose
        // controller is not loaded here is refused.
        Entity entity = level.m_8791_(holderId);
        return entity instanceof NineHeavensThunderPrisonEntity domain
                && isAuthorizedController(level, domain);
    }

    private static boolean isAuthorizedController(ServerLevel level, NineHeavensThunderPrisonEntity domain) {
        // Outside GameTest this is true even for a null domain. Because && binds tighter than ||,
        // on GameTest it needs a non-null controller in this level that carries the authority tag.
        return !ForgeGameTestHooks.isGametestServer()
                || domain != null
                && domain.m_9236_() == level
                && domain.m_19880_().contains(GAME_TEST_WEATHER_AUTHORITY_TAG);
    }

    /**
     * Rebuilds the journal from NBT. The snapshot is clamped, holder rows without a UUID or with
     * an unparsable dimension are skipped, and the first row per UUID wins. Holders are dropped
     * without a snapshot and the snapshot without holders, and precipitation marks are limited to
     * journaled holders.
     */
    private static NineHeavensThunderWeatherSavedData load(CompoundTag tag) {
        NineHeavensThunderWeatherSavedData data = new NineHeavensThunderWeatherSavedData();
        if (tag.m_128425_(NBT_SNAPSHOT, Tag.TAG_COMPOUND)) {
            data.snapshot = WeatherSnapshot.fromNbt(tag.m_128469_(NBT_SNAPSHOT)).sanitized();
        }

        ListTag rows = tag.m_128437_(NBT_HOLDERS, Tag.TAG_COMPOUND);
        // The cap counts rows, not accepted entries: with 5000 rows only the first 4096 are read,
        // and skipped or duplicate rows among them still use up slots.
        int limit = Math.min(rows.size(), MAX_DURABLE_HOLDERS);
        for (int index = 0; index < limit; index++) {
            CompoundTag row = rows.m_128728_(index);
            if (!row.m_128403_(NBT_HOLDER)) {
                continue;
            }
            ResourceLocation dimensionId = ResourceLocation.m_135820_(row.m_128461_(NBT_DIMENSION));
            if (dimensionId == null) {
                continue;
            }
            UUID holderId = row.m_128342_(NBT_HOLDER);
            if (data.holders.containsKey(holderId)) {
                continue;
            }
            // The first row for a UUID wins; duplicates are skipped.
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
            BlockPos anchor = new BlockPos(
                    row.m_128451_(NBT_ANCHOR_X),
                    row.m_128451_(NBT_ANCHOR_Y),
                    row.m_128451_(NBT_ANCHOR_Z));
            data.holders.put(holderId, new HolderRecord(dimension, anchor));
        }
        ListTag precipitationRows = tag.m_128437_(NBT_PRECIPITATION_HOLDERS, Tag.TAG_COMPOUND);
        // Precipitation rows are not capped here; retainAll below bounds them by the holders kept.
        for (int index = 0; index < precipitationRows.size(); index++) {
            CompoundTag row = precipitationRows.m_128728_(index);
            if (row.m_128403_(NBT_HOLDER)) {
                data.precipitationOnlyHolders.add(row.m_128342_(NBT_HOLDER));
            }
        }
        if (data.snapshot == null) {
            data.holders.clear();
        }
        if (data.holders.isEmpty()) {
            data.snapshot = null;
        }
        data.precipitationOnlyHolders.retainAll(data.holders.keySet());
        return data;
    }

    /**
     * Writes the snapshot only while leases exist. Holders are sorted by UUID and capped at 4096,
     * so the output is deterministic and matches the load limit.
     */
    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        if (snapshot != null && !holders.isEmpty()) {
            tag.m_128365_(NBT_SNAPSHOT, snapshot.toNbt());
        }
        ListTag rows = new ListTag();
        holders.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_DURABLE_HOLDERS)
                .forEach(entry -> {
                    HolderRecord holder = entry.getValue();
                    CompoundTag row = new CompoundTag();
                    row.m_128362_(NBT_HOLDER, entry.getKey());
                    row.m_128359_(NBT_DIMENSION, holder.dimension().m_135782_().toString());
                    row.m_128405_(NBT_ANCHOR_X, holder.anchor().m_123341_());
                    row.m_128405_(NBT_ANCHOR_Y, holder.anchor().m_123342_());
                    row.m_128405_(NBT_ANCHOR_Z, holder.anchor().m_123343_());
                    rows.add(row);
                });
        tag.m_128365_(NBT_HOLDERS, rows);
        ListTag precipitationRows = new ListTag();
        precipitationOnlyHolders.stream()
                .sorted()
                .limit(MAX_DURABLE_HOLDERS)
                .forEach(holderId -> {
                    CompoundTag row = new CompoundTag();
                    row.m_128362_(NBT_HOLDER, holderId);
                    precipitationRows.add(row);
                });
        tag.m_128365_(NBT_PRECIPITATION_HOLDERS, precipitationRows);
        return tag;
    }

    /**
     * Baseline weather: clear, rain and thunder durations plus the rain and thunder flags.
     */
    public record WeatherSnapshot(
            int clearWeatherTime,
            int rainTime,
            int thunderTime,
            boolean raining,
            boolean thundering
    ) {
        /**
         * Reads the current server weather fields in the same order the drift check and restore
         * use.
         */
        public static WeatherSnapshot capture(MinecraftServer server) {
            if (server == null) {
                throw new IllegalArgumentException("Cannot capture weather without a server");
            }
            ServerLevelData data = server.m_129910_().m_5996_();
            return new WeatherSnapshot(
                    data.m_6537_(),
                    data.m_6531_(),
                    data.m_6558_(),
                    data.m_6533_(),
                    data.m_6534_());
        }

        /**
         * Clamps negative durations to zero and keeps the flags: (-5, 1200, 0, true, false)
         * becomes (0, 1200, 0, true, false).
         */
        public WeatherSnapshot sanitized() {
            return new WeatherSnapshot(
                    Math.max(0, clearWeatherTime),
                    Math.max(0, rainTime),
                    Math.max(0, thunderTime),
                    raining,
                    thundering);
        }

        /**
         * Writes the clamped values back, so a corrupt journal cannot put negative durations into
         * the live weather.
         */
        private void restore(MinecraftServer server) {
            if (server == null) {
                return;
            }
            ServerLevelData data = server.m_129910_().m_5996_();
            WeatherSnapshot safe = sanitized();
            data.m_6393_(safe.clearWeatherTime());
            data.m_6399_(safe.rainTime());
            data.m_6398_(safe.thunderTime());
            data.m_5565_(safe.raining());
            data.m_5557_(safe.thundering());
        }

        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_(NBT_CLEAR_WEATHER_TIME, clearWeatherTime);
            tag.m_128405_(NBT_RAIN_TIME, rainTime);
            tag.m_128405_(NBT_THUNDER_TIME, thunderTime);
            tag.m_128379_(NBT_RAINING, raining);
            tag.m_128379_(NBT_THUNDERING, thundering);
            return tag;
        }

        /**
         * A null tag yields an all-zero, all-false snapshot instead of failing.
         */
        public static WeatherSnapshot fromNbt(CompoundTag tag) {
            if (tag == null) {
                return new WeatherSnapshot(0, 0, 0, false, false);
            }
            return new WeatherSnapshot(
                    tag.m_128451_(NBT_CLEAR_WEATHER_TIME),
                    tag.m_128451_(NBT_RAIN_TIME),
                    tag.m_128451_(NBT_THUNDER_TIME),
                    tag.m_128471_(NBT_RAINING),
                    tag.m_128471_(NBT_THUNDERING));
        }
    }

    public enum AcquireOutcome {
        ACQUIRED,
        GAME_TEST_BYPASS,
        CAPACITY_REJECTED,
        INVALID_CONTROLLER
    }

    /**
     * A controller may cast after acquiring a lease or under the GameTest bypass. A capacity
     * rejection leaves the weather untouched and does not permit casting.
     */
    public record AcquireResult(AcquireOutcome outcome, @Nullable WeatherSnapshot snapshot) {
        /**
         * Shared outcomes that never carry a snapshot.
         */
        private static final AcquireResult GAME_TEST_BYPASS = new AcquireResult(AcquireOutcome.GAME_TEST_BYPASS, null);
        private static final AcquireResult CAPACITY_REJECTED = new AcquireResult(AcquireOutcome.CAPACITY_REJECTED, null);
        private static final AcquireResult INVALID_CONTROLLER = new AcquireResult(AcquireOutcome.INVALID_CONTROLLER,
                null);

        /**
         * Bypass permits casting with no lease; capacity rejection and an invalid controller do
         * not.
         */
        public boolean permitsCast() {
            return outcome == AcquireOutcome.ACQUIRED || outcome == AcquireOutcome.GAME_TEST_BYPASS;
        }

        /**
         * acquireAuthorized always sets the snapshot before returning ACQUIRED, so this is true
         * for every acquired result built there.
         */
        public boolean leaseAcquired() {
            return outcome == AcquireOutcome.ACQUIRED && snapshot != null;
        }
    }

    /**
     * Restores and empties the journal, then drops all runtime state, including ticket-callback
     * records.
     */
    public static void resetForGameTest(MinecraftServer server) {
        if (server == null || server.m_129783_() == null) {
            return;
        }
        get(server).restoreAndClose(server);
        RUNTIME.remove(server);
    }

    public static void suspendForGameTest(MinecraftServer server) {
        suspendForStop(server);
    }

    /**
     * Simulates a server restart by discarding the runtime state and running the start path.
     */
    public static void resumeForGameTest(MinecraftServer server) {
        // Without evidence enforcement the fresh runtime has no invalid marks, so no holder is
        // dropped at resume; only the reconcile that follows can remove holders.
        resumeForGameTest(server, false);
    }

    /**
     * @param enforcePersistentTicketEvidence true keeps the recorded ticket-callback dimensions
     *        and drops unconfirmed holders in dimensions without one; false skips that check.
     */
    public static void resumeForGameTest(MinecraftServer server, boolean enforcePersistentTicketEvidence) {
        if (server == null) {
            return;
        }
        // The recorded callback dimensions are copied before the runtime is discarded and then
        // reinstated, so only that evidence survives the simulated restart while confirmations and
        // invalid marks are lost.
        Set<ResourceKey<Level>> simulatedCallbackEvidence = enforcePersistentTicketEvidence
                && RUNTIME.containsKey(server)
                ? Set.copyOf(RUNTIME.get(server).ticketCallbackSeenDimensions)
                : Set.of();
        RUNTIME.remove(server);
        runtime(server).ticketCallbackSeenDimensions.addAll(simulatedCallbackEvidence);
        resumeAfterStart(server, true, enforcePersistentTicketEvidence);
    }

    public static void markTicketCallbackSeenForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        runtime(level.m_7654_()).ticketCallbackSeenDimensions.add(level.m_46472_());
    }

    /**
     * Seeds a plain journal row with no matching controller or entity ticket.
     */
    public static boolean seedOrphanHolderForGameTest(
            MinecraftServer server,
            UUID holderId,
            ResourceKey<Level> dimension,
            BlockPos anchor,
            WeatherSnapshot snapshot
    ) {
        if (server == null
                || server.m_129783_() == null
                || holderId == null
                || dimension == null
                || anchor == null
                || snapshot == null
                || !ForgeGameTestHooks.isGametestServer()) {
            return false;
        }
        NineHeavensThunderWeatherSavedData data = get(server);
        if (!data.holders.containsKey(holderId) && data.holders.size() >= MAX_DURABLE_HOLDERS) {
            return false;
        }
        if (data.snapshot == null) {
            data.snapshot = snapshot.sanitized();
        }
        data.holders.put(holderId, new HolderRecord(dimension, anchor.m_7949_()));
        data.m_77762_();
        return true;
    }

    /**
     * Runs the same encode/decode functions used by server save and load. Keeping the test on
     * this production path prevents it from duplicating and drifting from the journal format.
     */
    public static boolean roundTripJournalForGameTest(MinecraftServer server) {
        if (server == null || server.m_129783_() == null || !ForgeGameTestHooks.isGametestServer()) {
            return false;
        }
        // Replaces the live snapshot and holders with the decoded ones, so any loss in the format
        // shows up in later behaviour as well as in the result; the precipitation set is neither
        // replaced nor compared.
        NineHeavensThunderWeatherSavedData live = get(server);
        CompoundTag encoded = live.m_7176_(new CompoundTag());
        NineHeavensThunderWeatherSavedData decoded = load(encoded);

        WeatherSnapshot expectedSnapshot = live.snapshot;
        Map<UUID, HolderRecord> expectedHolders = Map.copyOf(live.holders);
        live.snapshot = decoded.snapshot;
        live.holders.clear();
        live.holders.putAll(decoded.holders);
        live.m_77762_();
        return Objects.equals(expectedSnapshot, live.snapshot) && expectedHolders.equals(live.holders);
    }

    public static void reconcileForGameTest(MinecraftServer server) {
        if (server == null || server.m_129783_() == null) {
            return;
        }
        NineHeavensThunderWeatherSavedData data = get(server);
        // Runs one reconciliation pass immediately, ignoring the 20-tick interval.
        reconcileStaleHolders(server, data, runtime(server));
    }

    public static int holderCountForGameTest(MinecraftServer server) {
        // Each of these read-only probes returns zero, false or null when no server or overworld
        // is running.
        return server == null || server.m_129783_() == null ? 0 : get(server).holders.size();
    }

    public static boolean hasHolderForGameTest(MinecraftServer server, UUID holderId) {
        return server != null && server.m_129783_() != null
                && holderId != null
                && get(server).holders.containsKey(holderId);
    }

    public static @Nullable WeatherSnapshot snapshotForGameTest(MinecraftServer server) {
        return server == null || server.m_129783_() == null ? null : get(server).snapshot;
    }

    public static boolean suspendedForGameTest(MinecraftServer server) {
        RuntimeState runtime = server == null ? null : RUNTIME.get(server);
        return runtime != null && runtime.suspendedForStop;
    }

    /**
     * Lease location. Nulls are rejected, and equality over dimension and anchor is how callers
     * detect a moved controller.
     */
    private record HolderRecord(ResourceKey<Level> dimension, BlockPos anchor) {
        private HolderRecord {
            if (dimension == null || anchor == null) {
                throw new IllegalArgumentException("Weather holder requires dimension and anchor");
            }
            anchor = anchor.m_7949_();
        }
    }

    private static final class RuntimeState {
        /**
         * Holders proven in this run by a loaded controller, an acquire or a heartbeat;
         * reconciliation never checks these.
         */
        private final Set<UUID> confirmedHolders = new HashSet<>();
        /**
         * Holders lacking ticking-ticket evidence; they are removed at resume only if still
         * unconfirmed.
         */
        private final Set<UUID> invalidTicketHolders = new HashSet<>();
        /**
         * Dimensions whose persistent-ticket callback has run since this state was created.
         */
        private final Set<ResourceKey<Level>> ticketCallbackSeenDimensions = new HashSet<>();
        /**
         * MIN_VALUE marks never applied, which lets the next non-forced apply pass the throttle.
         */
        private long lastStormApplyGameTime = Long.MIN_VALUE;
        private long lastStaleReconcileGameTime = Long.MIN_VALUE;
        /**
         * Set by stop handling and cleared by start or acquire; while true, no path reapplies the
         * storm.
         */
        private boolean suspendedForStop;
    }
}
