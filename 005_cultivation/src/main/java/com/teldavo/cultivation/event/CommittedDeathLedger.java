package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.KillRealmValue;
import com.teldavo.cultivation.cultivation.sword.NatalSwordKillExperience;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks per-death snapshots and commit state for each {@link LivingDeathEvent}, and runs deferred
 * rewards at the end of the next server tick for deaths that were committed.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CommittedDeathLedger {
    /**
     * Upper bound on rewards queued between two settles. Rewards past it are dropped, not delayed.
     */
    public static final int MAX_DEFERRED_PER_TICK = 4096;
    /**
     * Keyed by event identity rather than equals. Each entry lives only until settle() drops it
     * one tick later.
     */
    private static final Map<LivingDeathEvent, Entry> ENTRIES = new IdentityHashMap<>();
    private static final List<Deferred> DEFERRED = new ArrayList<>();

    private CommittedDeathLedger() {
    }

    private static final class Entry {
        private final long tick;
        private boolean committed;
        private int natalSwordExperienceHalf;
        private boolean natalSwordRewardClaimed;
        /**
         * NaN doubles as the "no snapshot yet" flag for recordDeathTimeSnapshot and
         * deathTimeMaxHealth.
         */
        private double maxHealth = Double.NaN;
        @Nullable
        private KillRealmValue.Snapshot realm;
        @Nullable
        private LivingEntity killCredit;

        private Entry(long tick) {
            this.tick = tick;
        }
    }

    public static void markCommitted(@Nullable LivingDeathEvent event) {
        if (event == null) {
            return;
        }
        Entry receipt = entry(event);
        // Idempotent, so MengPoCombatHooks.committedDeath runs once per event however often this
        // is called.
        if (receipt.committed) {
            return;
        }
        receipt.committed = true;
        MengPoCombatHooks.committedDeath(event.getEntity());
    }

    /**
     * Capture death-time facts of the victim on the server. Only the first call per event records
     * a snapshot; later calls keep it unchanged.
     */
    public static void recordDeathTimeSnapshot(@Nullable LivingDeathEvent event,
                                               @Nullable LivingEntity victim) {
        if (event == null || victim == null || victim.m_9236_().f_46443_) {
            return;
        }
        Entry entry = entry(event);
        // The first snapshot wins. Later calls in the same death cannot overwrite what was seen at
        // death time.
        if (!Double.isNaN(entry.maxHealth)) {
            return;
        }
        entry.maxHealth = Math.max(0.0, victim.m_21233_());
        entry.realm = KillRealmValue.snapshot(victim);
        entry.natalSwordExperienceHalf = NatalSwordKillExperience.snapshotHalf(victim);
        // Kill credit as of the death, from the victim's last attacker.
        entry.killCredit = victim.m_21232_();
    }

    public static boolean isMarkedCommitted(@Nullable LivingDeathEvent event) {
        if (event == null) {
            return false;
        }
        Entry entry = ENTRIES.get(event);
        return entry != null && entry.committed;
    }

    public static boolean isCommitted(@Nullable LivingDeathEvent event, @Nullable LivingEntity victim) {
        if (event == null || victim == null) {
            return false;
        }
        if (isMarkedCommitted(event)) {
            return true;
        }
        // Without an explicit mark, an uncancelled death of a victim no longer alive counts as committed.
        return !event.isCanceled() && !victim.m_6084_();
    }

    /**
     * True while the death may still commit: the event is not cancelled, or it was already marked
     * committed.
     */
    public static boolean mayStillCommit(@Nullable LivingDeathEvent event) {
        // A cancelled event still counts if it was marked committed before the cancel.
        return event != null && (!event.isCanceled() || isMarkedCommitted(event));
    }

    /**
     * Maximum health at death time, falling back to the victim's live value when no snapshot was
     * recorded.
     */
    public static double deathTimeMaxHealth(@Nullable LivingDeathEvent event, LivingEntity victim) {
        Entry entry = event == null ? null : ENTRIES.get(event);
        return entry != null && !Double.isNaN(entry.maxHealth)
                ? entry.maxHealth : Math.max(0.0, victim.m_21233_());
    }

    /**
     * Realm at death time, falling back to a live snapshot of the victim when none was recorded.
     */
    public static KillRealmValue.Snapshot deathTimeRealm(@Nullable LivingDeathEvent event,
                                                         LivingEntity victim) {
        Entry entry = event == null ? null : ENTRIES.get(event);
        return entry != null && entry.realm != null ? entry.realm : KillRealmValue.snapshot(victim);
    }

    /**
     * Hand out the natal-sword experience once per committed death; uncommitted deaths and later
     * claims get 0.
     */
    public static int claimNatalSwordExperienceHalf(LivingDeathEvent event, LivingEntity victim) {
        if (!isCommitted(event, victim)) {
            return 0;
        }
        // Records a snapshot first if none exists, so the amount comes from this moment rather
        // than 0.
        recordDeathTimeSnapshot(event, victim);
        Entry entry = entry(event);
        if (entry.natalSwordRewardClaimed) {
            return 0;
        }
        entry.natalSwordRewardClaimed = true;
        return entry.natalSwordExperienceHalf;
    }

    /**
     * The kill credit recorded when the death snapshot was taken, or null when there is none.
     */
    @Nullable
    public static LivingEntity deathTimeKillCredit(@Nullable LivingDeathEvent event) {
        Entry entry = event == null ? null : ENTRIES.get(event);
        return entry == null ? null : entry.killCredit;
    }

    /**
     * Queue a server-side reward to run at the end of the next server tick if the death is committed
     * by then. The reward is dropped when the queue is full.
     */
    public static void deferReward(@Nullable LivingDeathEvent event,
                                   @Nullable LivingEntity victim,
                                   @Nullable Runnable reward) {
        if (event == null || victim == null || reward == null || victim.m_9236_().f_46443_) {
            return;
        }
        // Checked before adding. A full queue logs and drops the reward instead of growing without
        // bound.
        if (DEFERRED.size() >= MAX_DEFERRED_PER_TICK) {
            TeldavoCultivationMod.LOGGER.warn(
                    "[teldavo_cultivation] committed-death reward queue full ({}); dropping a reward for {}",
                    MAX_DEFERRED_PER_TICK,
                    victim.m_7755_().getString());
            return;
        }
        DEFERRED.add(new Deferred(event, victim, reward));
    }

    /**
     * LOWEST priority, so settling and cleanup run after other subscribers have handled the tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // A missing server settles with tick 0. No entry stamped 0 or later is removed then.
        settle(event.getServer() == null ? 0L : event.getServer().m_129921_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both collections are static, so they are cleared to keep one server run's deaths out of
        // the next.
        DEFERRED.clear();
        ENTRIES.clear();
    }

    public static boolean hasEntryForGameTest(LivingDeathEvent event) {
        return event != null && ENTRIES.containsKey(event);
    }

    public static void settleForGameTest(long tick) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        settle(tick);
    }

    private static Entry entry(LivingDeathEvent event) {
        // Entries are stamped with the tick of first touch, or 0 when no server is reachable.
        return ENTRIES.computeIfAbsent(event, ignored -> new Entry(currentTick(event.getEntity())));
    }

    private static long currentTick(@Nullable LivingEntity entity) {
        MinecraftServer server = entity == null ? null : entity.m_9236_().m_7654_();
        return server == null ? 0L : server.m_129921_();
    }

    private static void settle(long tick) {
        if (!DEFERRED.isEmpty()) {
            // Copy, then clear. A reward that queues another reward adds it for the next settle,
            // not into this loop.
            List<Deferred> pending = List.copyOf(DEFERRED);
            DEFERRED.clear();
            for (Deferred deferred : pending) {
                // Deferred rewards for uncommitted deaths are discarded, not retried.
                if (!isCommitted(deferred.event(), deferred.victim())) {
                    continue;
                }
                try {
                    deferred.reward().run();
                } catch (RuntimeException exception) {
                    TeldavoCultivationMod.LOGGER.error(
                            "[teldavo_cultivation] committed-death reward for {} failed",
                            deferred.victim().m_7755_().getString(),
                            exception);
                }
            }
        }
        // Drop entries created before this tick.
        ENTRIES.values().removeIf(entry -> entry.tick < tick);
    }

    private record Deferred(LivingDeathEvent event, LivingEntity victim, Runnable reward) {
    }
}
