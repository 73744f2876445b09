package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An NPC's watch for incoming threats. On a cadence set by its realm the NPC scans the box around
 * itself for hostile projectiles flying at it and lingering clouds laid by someone else; each
 * threat gets exactly one dodge roll per NPC (the chance grows with the realm and is capped at
 * 70%), and that adjudication is stored on the threat's own saved data, so a reloaded chunk cannot
 * reopen it. An idle Difu reaper skips the scan. The class also keeps the per-level budget of
 * automatic target scans: at most {@link #MAX_AUTOMATIC_TARGET_SCANS_PER_LEVEL_TICK} per level
 * tick, the overflow waits in first-come order for the next retry.
 */
public final class NpcCombatThreatDetector {
    /** The scan cadence, box and dodge chance of one realm. */
    public record Profile(int scanIntervalTicks, double scanRadius, double dodgeChance) {
    }

    /** Profiler counters since the last reset (only NPCs in the open profiler scope count). */
    public record ProfilerSnapshot(long detectionTicks, long entitiesExamined, long scanNanos,
                                   long dodgeAttempts, long targetAcquisitionScans,
                                   long targetAcquisitionSuccesses, long targetAcquisitionBudgetDeferrals) {
    }

    /** The highest dodge chance any realm reaches. */
    public static final double MAX_DODGE_CHANCE = 0.70D;
    /** Entities looked at in one scan at most; the rest of the box waits for the next scan. */
    public static final int MAX_CANDIDATES_PER_SCAN = 16;
    /** Automatic target scans one level admits per tick. */
    public static final int MAX_AUTOMATIC_TARGET_SCANS_PER_LEVEL_TICK = 2;
    /** Persistent-data key on a threat: the NPC UUIDs that already rolled against it. */
    public static final String ADJUDICATED_KEY = "TeldavoNpcDodgeAdjudicated";

    private static final AtomicLong DETECTION_TICKS = new AtomicLong();
    private static final AtomicLong ENTITIES_EXAMINED = new AtomicLong();
    private static final AtomicLong SCAN_NANOS = new AtomicLong();
    private static final AtomicLong DODGE_ATTEMPTS = new AtomicLong();
    private static final AtomicLong TARGET_SCANS = new AtomicLong();
    private static final AtomicLong TARGET_SUCCESSES = new AtomicLong();
    private static final AtomicLong TARGET_DEFERRALS = new AtomicLong();

    private static final Map<Level, ScanBudget> BUDGETS = new WeakHashMap<>();

    private double lastAppliedChance;

    /** The threat profile of a realm: higher realms scan more often and dodge more surely. */
    public static Profile profile(@Nullable Realm realm) {
        int rank = realm == null ? 0 : realm.ordinal();
        if (rank <= Realm.QI_REFINING.ordinal()) return new Profile(10, 6.0D, rank == 0 ? 0.10D : 0.15D);
        if (rank <= Realm.GOLDEN_CORE.ordinal()) return new Profile(5, 8.0D, rank == Realm.FOUNDATION_BUILDING.ordinal() ? 0.25D : 0.35D);
        if (rank <= Realm.SOUL_FORMATION.ordinal()) return new Profile(4, 10.0D, rank == Realm.NASCENT_SOUL.ordinal() ? 0.45D : 0.55D);
        if (rank < Realm.TRUE_IMMORTAL.ordinal()) return new Profile(2, 12.0D, 0.65D);
        return new Profile(2, 12.0D, MAX_DODGE_CHANCE);
    }

    /**
     * One detector tick of the NPC: on its cadence (tick count divisible by the realm interval)
     * it scans for threats and rolls once against each new one. An idle Difu reaper does not scan.
     */
    public void tick(WanderingCultivatorEntity npc) {
        if (npc == null || !npc.m_6084_() || npc.isNpcSoulState()) return;
        Level level = npc.m_9236_();
        if (level == null || level.f_46443_) return;
        if (npc.isDifuReaper() && npc.m_5448_() == null) return;
        Profile profile = profile(npc.getRealm());
        if (Math.floorMod(npc.f_19797_, profile.scanIntervalTicks()) != 0) return;
        boolean profiling = NpcCombatProfilerScope.includes(npc);
        long started = profiling ? System.nanoTime() : 0L;
        List<Entity> around = level.m_6249_(npc, npc.m_20191_().m_82400_(profile.scanRadius()),
                entity -> entity instanceof Projectile || entity instanceof AreaEffectCloud);
        int examined = 0;
        for (Entity candidate : around) {
            if (examined >= MAX_CANDIDATES_PER_SCAN) break;
            examined++;
            if (!isThreatTo(candidate, npc) || wasThreatAdjudicatedForGameTest(candidate, npc)) continue;
            markAdjudicated(candidate, npc);
            double chance = Math.min(MAX_DODGE_CHANCE, profile.dodgeChance());
            lastAppliedChance = chance;
            if (profiling) DODGE_ATTEMPTS.incrementAndGet();
            if (npc.m_217043_().m_188500_() < chance) dodge(npc, candidate);
        }
        if (profiling) {
            DETECTION_TICKS.incrementAndGet();
            ENTITIES_EXAMINED.addAndGet(examined);
            SCAN_NANOS.addAndGet(System.nanoTime() - started);
        }
    }

    /** The chance used by this NPC's most recent dodge roll (0 before any roll). */
    public double lastAppliedChanceForGameTest() {
        return lastAppliedChance;
    }

    /**
     * A threat to the NPC: a cloud laid by someone else whose radius reaches it, or someone else's
     * projectile in flight that is moving toward it.
     */
    private static boolean isThreatTo(Entity candidate, WanderingCultivatorEntity npc) {
        if (candidate instanceof AreaEffectCloud cloud) {
            if (cloud.m_19749_() == null || cloud.m_19749_() == npc) return false;
            double reach = cloud.m_19743_() + npc.m_20205_() + 1.0D;
            double dx = cloud.m_20185_() - npc.m_20185_();
            double dz = cloud.m_20189_() - npc.m_20189_();
            return dx * dx + dz * dz <= reach * reach;
        }
        if (candidate instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner == npc) return false;
            Vec3 motion = projectile.m_20184_();
            if (motion.m_82556_() < 1.0E-4D) return false;
            Vec3 toNpc = npc.m_20182_().m_82546_(projectile.m_20182_());
            return motion.m_82526_(toNpc) > 0.0D;
        }
        return false;
    }

    /** Whether this NPC already had its one roll against the threat (read from the threat's saved data). */
    public static boolean wasThreatAdjudicatedForGameTest(@Nullable Entity threat, @Nullable WanderingCultivatorEntity npc) {
        if (threat == null || npc == null) return false;
        CompoundTag data = threat.getPersistentData();
        if (!data.m_128441_(ADJUDICATED_KEY)) return false;
        String id = npc.m_20148_().toString();
        ListTag list = data.m_128437_(ADJUDICATED_KEY, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.m_128778_(i))) return true;
        }
        return false;
    }

    private static void markAdjudicated(Entity threat, WanderingCultivatorEntity npc) {
        CompoundTag data = threat.getPersistentData();
        ListTag list = data.m_128441_(ADJUDICATED_KEY) ? data.m_128437_(ADJUDICATED_KEY, Tag.TAG_STRING) : new ListTag();
        list.add(StringTag.m_129297_(npc.m_20148_().toString()));
        data.m_128365_(ADJUDICATED_KEY, list);
    }

    /** A successful dodge: a sidestep across the threat's line, and the dodge cue over the NPC's head. */
    private static void dodge(WanderingCultivatorEntity npc, Entity threat) {
        Vec3 away = npc.m_20182_().m_82546_(threat.m_20182_());
        Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_);
        if (side.m_82556_() < 1.0E-6D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.m_82541_().m_82490_(0.6D);
        npc.m_20256_(npc.m_20184_().m_82520_(side.f_82479_, 0.1D, side.f_82481_));
        npc.emitSectCombatCue(SectNpcOverheadBubbleRules.CombatCue.DODGE);
    }

    // ---------------------------------------------------------------------------------------
    // Per-level budget of automatic target scans
    // ---------------------------------------------------------------------------------------

    private static final class ScanBudget {
        long gameTime = Long.MIN_VALUE;
        int used;
        final ArrayDeque<UUID> waiting = new ArrayDeque<>();
    }

    /**
     * Asks the NPC's level for one automatic target scan this tick. Granted while the tick's
     * permits last and no earlier-deferred NPC is waiting ahead of it; otherwise the NPC joins the
     * queue (once) and the deferral is counted.
     */
    public static boolean tryAcquireAutomaticTargetScan(WanderingCultivatorEntity npc) {
        Level level = npc.m_9236_();
        if (level == null) return false;
        ScanBudget budget;
        synchronized (BUDGETS) {
            budget = BUDGETS.computeIfAbsent(level, key -> new ScanBudget());
        }
        long now = level.m_46467_();
        if (budget.gameTime != now) {
            budget.gameTime = now;
            budget.used = 0;
        }
        UUID id = npc.m_20148_();
        budget.waiting.removeIf(waiting -> !isLoadedNpc(level, waiting));
        UUID head = budget.waiting.peekFirst();
        if ((head != null && !head.equals(id)) || budget.used >= MAX_AUTOMATIC_TARGET_SCANS_PER_LEVEL_TICK) {
            if (!budget.waiting.contains(id)) budget.waiting.addLast(id);
            if (NpcCombatProfilerScope.includes(npc)) TARGET_DEFERRALS.incrementAndGet();
            return false;
        }
        budget.used++;
        budget.waiting.remove(id);
        return true;
    }

    private static boolean isLoadedNpc(Level level, UUID id) {
        return !(level instanceof ServerLevel server) || server.m_8791_(id) != null;
    }

    /** Counts one automatic target scan of the NPC and whether it found a target. */
    static void recordTargetAcquisition(WanderingCultivatorEntity npc, boolean success) {
        if (!NpcCombatProfilerScope.includes(npc)) return;
        TARGET_SCANS.incrementAndGet();
        if (success) TARGET_SUCCESSES.incrementAndGet();
    }

    public static void resetAutomaticTargetScanBudgetForGameTest(@Nullable Level level) {
        synchronized (BUDGETS) {
            if (level == null) BUDGETS.clear();
            else BUDGETS.remove(level);
        }
    }

    public static int maxAutomaticTargetScansPerLevelTickForGameTest() {
        return MAX_AUTOMATIC_TARGET_SCANS_PER_LEVEL_TICK;
    }

    public static int maxCandidatesPerScanForGameTest() {
        return MAX_CANDIDATES_PER_SCAN;
    }

    public static ProfilerSnapshot profilerSnapshot() {
        return new ProfilerSnapshot(DETECTION_TICKS.get(), ENTITIES_EXAMINED.get(), SCAN_NANOS.get(),
                DODGE_ATTEMPTS.get(), TARGET_SCANS.get(), TARGET_SUCCESSES.get(), TARGET_DEFERRALS.get());
    }

    /** Resets the shared counters for every NPC at once. */
    public static void resetProfilerForGameTest() {
        DETECTION_TICKS.set(0L);
        ENTITIES_EXAMINED.set(0L);
        SCAN_NANOS.set(0L);
        DODGE_ATTEMPTS.set(0L);
        TARGET_SCANS.set(0L);
        TARGET_SUCCESSES.set(0L);
        TARGET_DEFERRALS.set(0L);
    }
}
