/*
 * Keeps, for each server and dimension, a queue of attachment UUIDs keyed by the tick they are
 * due, split into an active class and a maintenance class. At the end of each server tick it
 * drains a bounded number of due entries per level, and each live attachment it drains runs its
 * trigger check and may re-register with its next due tick. Separately, it rations targeted
 * launches: tryClaimTarget reserves a target lane for a rearm window and spends one unit of a
 * per-tick budget, and callers then either commitTarget (which queues cleanup of the lane) or
 * rollbackTarget (which restores the previous lane and refunds the budget). All shared state lives
 * in static maps guarded by the class monitor, and the drain holds that lock only while it pops
 * the queue, so entity callbacks run outside it. Stopping a server discards its state, and
 * dimensions that a tick did not iterate are dropped after that tick.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * Bounded due scheduler for persistent attachments.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanAttachmentRuntimeScheduler {
    /**
     * Total entries, stale ones included, that one level may pop in one tick across both classes.
     */
    public static final int MAX_ATTACHMENT_SCANS_PER_LEVEL_TICK = 128;
    /**
     * Cap for the maintenance pass that runs between the two active passes; 128 minus 32 leaves 96
     * slots reserved for active work.
     */
    public static final int MAX_MAINTENANCE_SCANS_PER_LEVEL_TICK = 32;
    /**
     * Length of the window a granted claim blocks its target; a claim at tick 100 blocks that
     * target until tick 110.
     */
    public static final int TARGET_REARM_TICKS = 10;
    public static final int MAX_TARGETED_LAUNCHES_PER_LEVEL_TICK = 16;
    @Deprecated public static final int ANTI_AIR_TARGET_REARM_TICKS = TARGET_REARM_TICKS;
    @Deprecated public static final int MAX_ANTI_AIR_LAUNCHES_PER_LEVEL_TICK = MAX_TARGETED_LAUNCHES_PER_LEVEL_TICK;
    /**
     * Extra ticks after a committed lane's claimedUntil before beginTick may drop that lane.
     */
    private static final int STALE_LANE_GRACE_TICKS = 200;
    /**
     * State is keyed by server object in a WeakHashMap, and onServerStopped also removes the entry
     * explicitly.
     */
    private static final Map<MinecraftServer, ServerState> SERVERS = new WeakHashMap<>();

    private TalismanAttachmentRuntimeScheduler() {}

    /**
     * Goes through schedule's merge rule: an existing entry keeps its earlier due tick, and an
     * active entry never drops to maintenance.
     */
    public static synchronized void register(ServerLevel level, UUID attachmentId, long dueTick, boolean maintenance) {
        if (level == null || attachmentId == null || level.m_7654_() == null) return;
        schedule(state(level), attachmentId, dueTick,
            maintenance ? WorkClass.MAINTENANCE : WorkClass.ACTIVE);
    }

    public static synchronized void unregister(ServerLevel level, UUID attachmentId) {
        if (level == null || attachmentId == null || level.m_7654_() == null) return;
        ServerState serverState = SERVERS.get(level.m_7654_());
        if (serverState == null) return;
        LevelState state = serverState.levels.get(level.m_46472_());
        if (state == null) return;
        // The index and the ordered set hold the same record, so the removed index value locates
        // the matching set entry through compareTo.
        ScheduledWork current = state.scheduled.remove(attachmentId);
        if (current != null) state.schedule(current.workClass()).remove(current);
    }

    public static synchronized boolean isRegisteredForGameTest(ServerLevel level, UUID attachmentId) {
        if (level == null || attachmentId == null || level.m_7654_() == null) return false;
        ServerState serverState = SERVERS.get(level.m_7654_());
        if (serverState == null) return false;
        LevelState state = serverState.levels.get(level.m_46472_());
        return state != null && state.scheduled.containsKey(attachmentId);
    }

    public static synchronized boolean hasTargetLaneForGameTest(ServerLevel level, UUID targetId) {
        // Outside a gametest server this always answers false, whatever is stored.
        if (!ForgeGameTestHooks.isGametestServer() || level == null || targetId == null || level.m_7654_() == null) return false;
        ServerState serverState = SERVERS.get(level.m_7654_());
        if (serverState == null) return false;
        LevelState state = serverState.levels.get(level.m_46472_());
        return state != null && state.targetNextAllowed.containsKey(targetId);
    }

    /** Active entities stay in the latency class; maintenance pulses cannot claim it. */
    public static synchronized void offer(ServerLevel level, UUID attachmentId, boolean maintenance) {
        if (level == null || attachmentId == null || level.m_7654_() == null) return;
        // Schedules the entry due at the current tick so the next end-of-tick drain can pick it
        // up, within the per-level budget.
        long now = level.m_7654_().m_129783_().m_46467_();
        schedule(state(level), attachmentId, now,
            maintenance ? WorkClass.MAINTENANCE : WorkClass.ACTIVE);
    }

    /**
     * A lane with a future nextAllowed is denied with that tick as retryAt. Otherwise, once 16
     * claims have been granted in this tick, the claim is denied with retry next tick. Example at
     * now=100 with no lane: the lane is set to 110 and the claim is granted; a second claim on the
     * same target at 105 is denied with retryAt 110.
     */
    public static synchronized TargetClaim tryClaimTarget(ServerLevel level, UUID targetId,
                                                          long now) {
        // A denied claim carries null dimension and target, so commit and rollback ignore it.
        if (level == null || targetId == null || level.m_7654_() == null) return TargetClaim.denied(now + 1);
        // beginTick resets the launch budget once per new tick and drops expired lanes before this
        // claim is checked.
        LevelState state = state(level); state.beginTick(now);
        long nextAllowed = state.targetNextAllowed.getOrDefault(targetId, Long.MIN_VALUE);
        if (nextAllowed > now) return TargetClaim.denied(nextAllowed);
        if (state.targetedLaunchesThisTick >= MAX_TARGETED_LAUNCHES_PER_LEVEL_TICK) {
            return TargetClaim.denied(now + 1);
        }
        // Clamped so a now near Long.MAX_VALUE cannot wrap to a negative bound.
        long claimedUntil = safeAdd(now, TARGET_REARM_TICKS);
        state.targetNextAllowed.put(targetId, claimedUntil);
        state.targetedLaunchesThisTick++;
        // Long.MIN_VALUE as previousNextAllowed records that the target had no lane before this
        // claim.
        return new TargetClaim(level.m_46472_(), targetId, nextAllowed, claimedUntil, now,
            true, claimedUntil);
    }

    public static synchronized void commitTarget(ServerLevel level, TargetClaim claim) {
        if (level == null || claim == null || !claim.granted() || level.m_7654_() == null
            || !level.m_46472_().equals(claim.dimension())) return;
        LevelState state = state(level);
        Long current = state.targetNextAllowed.get(claim.targetId());
        // The boxed lane value is unboxed for this comparison. Cleanup is queued only if no later
        // claim has overwritten the lane, for example claimedUntil 110 gives cleanupAt 310.
        if (current != null && current == claim.claimedUntil()) {
            state.targetLaneExpiry.add(new LaneExpiry(claim.targetId(), claim.claimedUntil(),
                safeAdd(claim.claimedUntil(),
                STALE_LANE_GRACE_TICKS)));
        }
    }

    public static synchronized void rollbackTarget(ServerLevel level, TargetClaim claim) {
        if (level == null || claim == null || !claim.granted() || level.m_7654_() == null
            || !level.m_46472_().equals(claim.dimension())) return;
        LevelState state = state(level);
        Long current = state.targetNextAllowed.get(claim.targetId());
        // A lane that a later claim has replaced is left untouched, so one rollback cannot erase
        // another caller's reservation.
        if (current == null || current != claim.claimedUntil()) return;
        if (claim.previousNextAllowed() == Long.MIN_VALUE) {
            state.targetNextAllowed.remove(claim.targetId());
        } else {
            state.targetNextAllowed.put(claim.targetId(), claim.previousNextAllowed());
        }
        // The budget is refunded only while the claim's tick is still the current budget tick;
        // after beginTick has moved on, the counter already belongs to another tick.
        if (state.targetBudgetTick == claim.claimTick() && state.targetedLaunchesThisTick > 0) {
            state.targetedLaunchesThisTick--;
        }
    }

    /**
     * The three AntiAir methods delegate to the Target methods, copying the record field for field
     * in each direction.
     */
    @Deprecated
    public static AntiAirClaim tryClaimAntiAir(ServerLevel level, UUID targetId, long now) {
        return AntiAirClaim.from(tryClaimTarget(level, targetId, now));
    }

    @Deprecated
    public static void commitAntiAir(ServerLevel level, AntiAirClaim claim) {
        if (claim != null) commitTarget(level, claim.asTargetClaim());
    }

    @Deprecated
    public static void rollbackAntiAir(ServerLevel level, AntiAirClaim claim) {
        if (claim != null) rollbackTarget(level, claim.asTargetClaim());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and when m_129783_() yields a level, whose tick serves as now
        // for every dimension.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null
            || event.getServer().m_129783_() == null) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        Set<ResourceKey<Level>> activeDimensions = new HashSet<>();
        // Each iterated level is drained, and its key is recorded so that state for dimensions
        // missing from the iteration can be pruned below.
        for (ServerLevel level : server.m_129785_()) {
            activeDimensions.add(level.m_46472_()); drainLevel(level, now);
        }
        synchronized (TalismanAttachmentRuntimeScheduler.class) {
            ServerState serverState = SERVERS.get(server);
            // Dropping a dimension discards its queues, lanes and budget together; a later
            // register or claim creates them again empty.
            if (serverState != null) serverState.levels.keySet().removeIf(key ->
                !activeDimensions.contains(key));
        }
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        if (event.getServer() != null) SERVERS.remove(event.getServer());
    }

    private static void drainLevel(ServerLevel level, long now) {
        // Example with 200 active and 10 maintenance entries due: 96 active, then 10 maintenance,
        // then the remaining 22 go to active, for 128 in total. With 5 active and 300 maintenance
        // due: 5 active, 32 maintenance, no more active, then 91 more maintenance.
        int activeReserve = MAX_ATTACHMENT_SCANS_PER_LEVEL_TICK
            - MAX_MAINTENANCE_SCANS_PER_LEVEL_TICK;
        int consumed = drainSchedule(level, now, WorkClass.ACTIVE, activeReserve);
        consumed += drainSchedule(level, now, WorkClass.MAINTENANCE,
            Math.min(MAX_MAINTENANCE_SCANS_PER_LEVEL_TICK,
            MAX_ATTACHMENT_SCANS_PER_LEVEL_TICK - consumed));
        int remaining = MAX_ATTACHMENT_SCANS_PER_LEVEL_TICK - consumed;
        if (remaining > 0) {
            int activeFill = drainSchedule(level, now, WorkClass.ACTIVE, remaining);
            consumed += activeFill;
            remaining -= activeFill;
        }
        if (remaining > 0) drainSchedule(level, now, WorkClass.MAINTENANCE, remaining);
    }

    private static int drainSchedule(ServerLevel level, long now, WorkClass workClass, int budget) {
        int consumed = 0;
        // A negative budget is treated as zero, so a pass with no slots left pops nothing.
        while (consumed < Math.max(0, budget)) {
            ScheduledWork work; boolean validWork;
            synchronized (TalismanAttachmentRuntimeScheduler.class) {
                LevelState state = state(level); state.beginTick(now);
                NavigableSet<ScheduledWork> schedule = state.schedule(workClass);
                work = schedule.isEmpty() ? null : schedule.first();
                // The set is ordered by due tick first, so if its first entry is not yet due,
                // nothing after it is due either.
                if (work == null || work.dueTick() > now) break;
                // Popping counts against the budget even when the entry turns out to be stale and
                // is skipped.
                schedule.pollFirst(); consumed++;
                // Reference equality: the entry is live only if the index still maps this
                // attachment to this exact record.
                validWork = state.scheduled.get(work.attachmentId()) == work;
                if (validWork) state.scheduled.remove(work.attachmentId(), work);
            }
            if (!validWork) continue;
            // The lookup and trigger check run outside the lock; register takes the lock again for
            // the re-queue.
            Entity entity = level.m_8791_(work.attachmentId());
            if (entity instanceof TalismanAttachmentEntity attachment && !attachment.m_213877_()) {
                attachment.runScheduledTriggerCheck(now);
                // The entry was already removed above, so an attachment that is removed, or that
                // reports no more work, simply stops being scheduled.
                if (!attachment.m_213877_() && attachment.schedulerWorkRequired()) {
                    register(level, attachment.m_20148_(), attachment.nextTriggerScanAt(),
                        attachment.maintenanceScanForScheduler());
                }
            }
        }
        return consumed;
    }

    private static void schedule(LevelState state, UUID attachmentId, long dueTick,
                                 WorkClass requestedClass) {
        // Long.MIN_VALUE is mapped to Long.MAX_VALUE, a tick that the drain's due test will in
        // practice never reach.
        long safeDue = dueTick == Long.MIN_VALUE ? Long.MAX_VALUE : dueTick;
        ScheduledWork current = state.scheduled.get(attachmentId);
        // Active is sticky: a maintenance request never downgrades an active entry. Example: an
        // entry that is active and due at 50, given a maintenance request for 40, becomes active
        // and due at 40.
        WorkClass effectiveClass = current != null && current.workClass() == WorkClass.ACTIVE
            ? WorkClass.ACTIVE : requestedClass;
        long effectiveDue = current == null ? safeDue : Math.min(current.dueTick(), safeDue);
        // An unchanged class and due tick leave the existing record and its sequence in place.
        if (current != null && current.workClass() == effectiveClass
            && current.dueTick() == effectiveDue) return;
        // The old record must leave its ordered set before the replacement is added, because its
        // position depends on the due tick, and a leftover record would later be popped as stale.
        if (current != null) state.schedule(current.workClass()).remove(current);
        // The sequence breaks ties between records with the same due tick and UUID, so distinct
        // records never compare as equal in the set.
        ScheduledWork replacement = new ScheduledWork(attachmentId, effectiveDue, effectiveClass,
            state.nextSequence++);
        state.scheduled.put(attachmentId, replacement);
        state.schedule(effectiveClass).add(replacement);
    }

    private static LevelState state(ServerLevel level) {
        // Creates server and level state lazily; the public queries use get instead so that they
        // never create state.
        ServerState serverState = SERVERS.computeIfAbsent(level.m_7654_(),
            ignored -> new ServerState());
        return serverState.levels.computeIfAbsent(level.m_46472_(), ignored -> new LevelState());
    }

    private static long safeAdd(long base, long delta) {
        // A negative delta counts as zero, and any sum past Long.MAX_VALUE is clamped to it.
        return base > Long.MAX_VALUE - Math.max(0, delta)
            ? Long.MAX_VALUE : base + Math.max(0, delta);
    }

    /**
     * retryAt is the earliest tick worth retrying after a denial; on a grant it equals
     * claimedUntil.
     */
    public record TargetClaim(ResourceKey<Level> dimension, UUID targetId,
                              long previousNextAllowed, long claimedUntil, long claimTick,
                              boolean granted, long retryAt) {
        private static TargetClaim denied(long retryAt) {
            return new TargetClaim(null, null, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE,
                false, retryAt);
        }
    }

    @Deprecated
    public record AntiAirClaim(ResourceKey<Level> dimension, UUID targetId,
                               long previousNextAllowed, long claimedUntil, long claimTick,
                               boolean granted, long retryAt) {
        private static AntiAirClaim from(TargetClaim claim) {
            return new AntiAirClaim(claim.dimension(), claim.targetId(),
                claim.previousNextAllowed(), claim.claimedUntil(), claim.claimTick(),
                claim.granted(), claim.retryAt());
        }

        private TargetClaim asTargetClaim() {
            return new TargetClaim(dimension, targetId, previousNextAllowed, claimedUntil,
                claimTick, granted, retryAt);
        }
    }

    private enum WorkClass { ACTIVE, MAINTENANCE }
    private record ScheduledWork(UUID attachmentId, long dueTick, WorkClass workClass,
                                 long sequence)
        implements Comparable<ScheduledWork> {
        @Override
        public int compareTo(ScheduledWork other) {
            // Orders by due tick, then by UUID, then by sequence, so the first entry of the set is
            // the earliest due.
            int byDue = Long.compare(dueTick, other.dueTick); if (byDue != 0) return byDue;
            int byId = attachmentId.compareTo(other.attachmentId); if (byId != 0) return byId;
            return Long.compare(sequence, other.sequence);
        }
    }
    private record LaneExpiry(UUID targetId, long nextAllowed, long cleanupAt)
        implements Comparable<LaneExpiry> {
        @Override public int compareTo(LaneExpiry other) {
            // Orders by cleanupAt, so beginTick can stop at the first lane that is not yet
            // expired.
            int byTime = Long.compare(cleanupAt, other.cleanupAt); if (byTime != 0) return byTime;
            return targetId.compareTo(other.targetId);
        }
    }
    private static final class LevelState {
        private final NavigableSet<ScheduledWork> activeSchedule = new TreeSet<>();
        private final NavigableSet<ScheduledWork> maintenanceSchedule = new TreeSet<>();
        /**
         * Maps each scheduled attachment to its single live record; that record also sits in the
         * set of its class.
         */
        private final Map<UUID, ScheduledWork> scheduled = new HashMap<>();
        private final Map<UUID, Long> targetNextAllowed = new HashMap<>();
        private final PriorityQueue<LaneExpiry> targetLaneExpiry = new PriorityQueue<>();
        private long nextSequence;
        /**
         * Starts at Long.MIN_VALUE so the first beginTick always resets the budget.
         */
        private long targetBudgetTick = Long.MIN_VALUE;
        private int targetedLaunchesThisTick;
        private NavigableSet<ScheduledWork> schedule(WorkClass workClass) {
            return workClass == WorkClass.ACTIVE ? activeSchedule : maintenanceSchedule;
        }
        private void beginTick(long now) {
            // Repeated calls within the same tick neither reset the budget nor scan the expiry
            // queue again.
            if (targetBudgetTick == now) return;
            targetBudgetTick = now; targetedLaunchesThisTick = 0;
            while (!targetLaneExpiry.isEmpty() && targetLaneExpiry.peek().cleanupAt() <= now) {
                LaneExpiry expiry = targetLaneExpiry.poll();
                Long current = targetNextAllowed.get(expiry.targetId());
                // Lanes claimed again after this expiry was queued hold a different value and
                // survive.
                if (current != null && current == expiry.nextAllowed()) {
                    targetNextAllowed.remove(expiry.targetId());
                }
            }
        }
    }
    private static final class ServerState {
        private final Map<ResourceKey<Level>, LevelState> levels = new HashMap<>();
    }

    /** How many live scheduled entries of the level are due at or before the tick. */
    public static synchronized int dueWorkCountForGameTest(ServerLevel level, long tick) {
        if (level == null || level.m_7654_() == null) return 0;
        ServerState serverState = SERVERS.get(level.m_7654_());
        if (serverState == null) return 0;
        LevelState state = serverState.levels.get(level.m_46472_());
        if (state == null) return 0;
        int due = 0;
        // Counts entries from the index rather than from the ordered sets, so stale set records
        // are not counted.
        for (ScheduledWork work : state.scheduled.values()) if (work.dueTick() <= tick) due++;
        return due;
    }
}
