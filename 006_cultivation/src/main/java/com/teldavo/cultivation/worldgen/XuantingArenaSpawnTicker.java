package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns a registered Xuanting suanni lair when a living player is near its
 * anchor. The check runs once every {@link #INTERVAL_TICKS}; cell
 * bookkeeping lives in {@link XuantingArenaSavedData}.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class XuantingArenaSpawnTicker {

    private XuantingArenaSpawnTicker() {}

    /** Fixed scan stride in game ticks. */
    public static final int INTERVAL_TICKS = 20;

    /** Horizontal player-distance radius (blocks) that arms a lair. */
    public static final double TRIGGER_DISTANCE = 96.0;

    /** Consecutive absence checks the boss must be missing before the ticker
        re-anchors it. */
    public static final int MISSING_CHECKS_BEFORE_RESPAWN = 3;

    /** Horizontal box radius used to find any living boss near an arena
        before spending the re-anchor budget. */
    public static final double REANCHOR_SCAN_RADIUS = 42.0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Running only in the END phase gives one pass per server tick rather than two.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The stride is read from one level's clock, so every level is scanned on the same ticks:
        // 0, 20, 40 and so on.
        if (server.m_129783_().m_46467_() % INTERVAL_TICKS != 0L) {
            return;
        }
        // Check every level that has players in it.
        for (ServerLevel level : server.m_129785_()) {
            // A level with no players is skipped whole. Its defeated lairs reopen on a later pass
            // when someone is there, and the absolute due time means the wait still counted.
            if (level.m_6907_().isEmpty()) {
                continue;
            }
            tick(level);
        }
    }

    /**
     * The respawn settings, read from {@code ModCommonConfig} by
     * {@link #tick(ServerLevel)} but constructible directly by tests.
     *
     * @param enabled          whether a dead or vacated arena may respawn at all
     * @param delayTicks       how long the boss may stay away from its arena
     *                         before the lair is vacated
     * @param deathDelayTicks  the cooldown after a boss death
     */
    public record RespawnPolicy(boolean enabled, long delayTicks, long deathDelayTicks) {
        public RespawnPolicy(boolean enabled, long delayTicks) {
            // With two arguments, the away delay also serves as the death cooldown.
            this(enabled, delayTicks, delayTicks);
        }

        public static RespawnPolicy fromConfig() {
            return new RespawnPolicy(
                    ModCommonConfig.xuantingLairRespawnEnabled(),
                    ModCommonConfig.xuantingLairRespawnDelayTicks(),
                    ModCommonConfig.xuantingLairDeathRespawnDelayTicks());
        }
    }

    /** @return how many lairs were (re)spawned this pass */
    public static int tick(ServerLevel level) {
        return tick(level, RespawnPolicy.fromConfig());
    }

    /**
     * Explicit-policy tick seam for tests. An empty ledger returns before
     * walking any lairs.
     */
    public static int tick(ServerLevel level, RespawnPolicy policy) {
        XuantingArenaSavedData data = XuantingArenaSavedData.get(level);
        // size counts lairs of every dimension, so this shortcut fires only when the whole ledger
        // is empty.
        if (data.size() == 0) {
            return 0;
        }

        int spawned = 0;
        long now = level.m_46467_();
        for (XuantingArenaSavedData.Entry lair : data.lairsIn(
                level.m_46472_().m_135782_().toString())) {
            // A defeated lair must first come due for reopening.
            if (lair.defeated && !reopenIfDue(level, data, lair, now, policy)) {
                continue;
            }
            if (!hasPlayerNear(level, lair.anchor)) {
                continue;
            }
            if (trySpawn(level, lair, policy)) {
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Reopen a defeated lair once its respawn cooldown is due at {@code now}.
     * A disabled respawn policy never reopens; a missing due time is stamped
     * with the current death delay.
     */
    public static boolean reopenIfDue(ServerLevel level, XuantingArenaSavedData data,
                                      XuantingArenaSavedData.Entry lair, long now,
                                      RespawnPolicy policy) {
        if (!policy.enabled()) {
            return false;
        }
        if (!lair.deathRespawnDelayApplied) {
            // Older entries: apply the current death delay once, never
            // extending a shorter recorded due time.
            if (lair.respawnDueGameTime != Long.MIN_VALUE
                    && lair.respawnDueGameTime > now + policy.deathDelayTicks()) {
                lair.respawnDueGameTime = now + policy.deathDelayTicks();
            }
            lair.deathRespawnDelayApplied = true;
            data.m_77762_();
        }
        // A defeat recorded with a negative delay has no due time. It gets one here, so the
        // cooldown counts from the first pass that sees it.
        if (lair.respawnDueGameTime == Long.MIN_VALUE) {
            lair.respawnDueGameTime = now + policy.deathDelayTicks();
            data.m_77762_();
        }
        if (!respawnDue(lair.respawnDueGameTime, now)) {
            return false;
        }
        TeldavoCultivationMod.LOGGER.info(
                "Xuanting lair {}: respawn delay elapsed, reopening the lair",
                Long.toHexString(lair.key));
        // reopen clears spawned and the boss UUID, so trySpawn treats the lair as never spawned.
        data.reopen(lair.key);
        return true;
    }

    /**
     * Whether a respawn stamp has come due at {@code now}. The
     * {@link Long#MIN_VALUE} sentinel is never due; a stamp is due once its
     * signed elapsed time has reached zero.
     */
    public static boolean respawnDue(long dueGameTime, long now) {
        // A stamp is due on its own tick: due 7000 is reached when now is 7000.
        return dueGameTime != Long.MIN_VALUE
                && now - dueGameTime >= 0L;
    }

    /**
     * How far a spawned boss may stray from its anchor before it counts as
     * away: twice the arena radius (at least 4) plus 16 blocks of slack.
     */
    public static double awayRadius(int arenaRadius) {
        // Example: radius 10 gives 36 blocks, and radius 2 is raised to 4 and gives 24.
        return Math.max(4, arenaRadius) * 2.0 + 16.0;
    }

    // ── detection ─────────────────────────────

    /**
     * True when any living, non-spectator player stands within
     * {@link #TRIGGER_DISTANCE} of {@code anchor} horizontally.
     */
    static boolean hasPlayerNear(ServerLevel level, BlockPos anchor) {
        double ax = anchor.m_123341_() + 0.5;
        double az = anchor.m_123343_() + 0.5;
        for (ServerPlayer p : level.m_6907_()) {
            // Spectators and dead players never arm a lair.
            if (p.m_5833_() || !p.m_6084_()) {
                continue;
            }
            double dx = p.m_20185_() - ax;
            double dz = p.m_20189_() - az;
            // The check is squared and inclusive, so a player exactly 96 blocks out still counts.
            if (dx * dx + dz * dz <= TRIGGER_DISTANCE * TRIGGER_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The idempotent spawn body, callable directly from tests without waiting
     * on the periodic tick. Spawns only when the lair is not defeated, the
     * spawn position is resident, and no live boss already holds the lair.
     */
    public static boolean trySpawn(ServerLevel level, XuantingArenaSavedData.Entry lair) {
        return trySpawn(level, lair, RespawnPolicy.fromConfig());
    }

    public static boolean trySpawn(ServerLevel level, XuantingArenaSavedData.Entry lair,
                                   RespawnPolicy policy) {
        XuantingArenaSavedData data = XuantingArenaSavedData.get(level);
        if (lair.defeated) {
            return false;
        }
        // Nothing changes while the spawn position is not resident, so absence checks are counted
        // only when it is.
        if (!ChunkResidency.isResident(level, lair.spawn)) {
            return false;
        }

        if (lair.spawned) {
            // Already spawned: only spawn again if the recorded boss is gone
            // or has been vacated.
            Entity existing = lair.bossUuid == null ? null
                    : level.m_8791_(lair.bossUuid);
            // An unresolved UUID, a dead boss or an entity of another type all count as absent.
            if (existing instanceof XuantingSuanniEntity boss && boss.m_6084_()) {
                lair.missingChecks = 0;
                // A boss that stayed away too long vacates the lair, and a
                // fresh one is spawned below.
                if (!vacateIfAwayTooLong(level, data, lair, boss, policy)) {
                    return false;
                }
            } else {
                // A living boss near the arena is adopted for this cell.
                XuantingSuanniEntity nearby = findLivingBossNear(level, lair.anchor);
                // Adopting a found boss spends no re-anchor budget.
                if (nearby != null) {
                    lair.bossUuid = nearby.m_20148_();
                    lair.missingChecks = 0;
                    nearby.setArenaCellSeed(lair.key);
                    data.m_77762_();
                    return false;
                }
                // The boss is absent but never died. Debounce over several
                // absence checks and re-anchor a bounded number of times.
                lair.missingChecks++;
                // With the 20-tick stride, this needs three qualifying passes of absence, about 60
                // ticks. Passes without a nearby player do not count.
                if (lair.missingChecks < MISSING_CHECKS_BEFORE_RESPAWN) {
                    return false;
                }
                if (lair.reanchors >= XuantingArenaSavedData.MAX_REANCHORS) {
                    // With the budget spent, the counter restarts and the lair idles until reopen
                    // refills the budget.
                    lair.missingChecks = 0;
                    return false;
                }
                // Unlike missingChecks, this count is saved, so the budget holds across reloads.
                lair.reanchors++;
                data.m_77762_();
                TeldavoCultivationMod.LOGGER.info(
                        "Xuanting lair {}: boss missing without a recorded death, re-anchoring ({}/{})",
                        Long.toHexString(lair.key), lair.reanchors,
                        XuantingArenaSavedData.MAX_REANCHORS);
                // Fall through to spawn a fresh boss at the same spawn.
            }
        }

        XuantingSuanniEntity boss = spawnBoss(level, lair);
        // A failed spawn records no boss. A re-anchor already counted stays spent, and a vacated
        // lair stays reopened.
        if (boss == null) {
            return false;
        }
        // Recording the new UUID makes the next pass find this boss instead of spawning another.
        data.markSpawned(lair.key, boss.m_20148_());
        return true;
    }

    /**
     * Track how long a live boss has been outside {@link #awayRadius}. The
     * timer is cleared whenever the boss is back home; once it has run for
     * the policy's {@code delayTicks}, the boss is detached from the cell and
     * the lair is reopened.
     *
     * @return {@code true} if the lair was vacated
     */
    static boolean vacateIfAwayTooLong(ServerLevel level, XuantingArenaSavedData data,
                                       XuantingArenaSavedData.Entry lair,
                                       XuantingSuanniEntity boss, RespawnPolicy policy) {
        if (!policy.enabled()) {
            return false;
        }
        double dx = boss.m_20185_() - (lair.anchor.m_123341_() + 0.5);
        double dz = boss.m_20189_() - (lair.anchor.m_123343_() + 0.5);
        double away = awayRadius(lair.radius);
        long now = level.m_46467_();
        if (dx * dx + dz * dz <= away * away) {
            // Back home: the away timer never accumulates.
            if (lair.awaySinceGameTime != Long.MIN_VALUE) {
                lair.awaySinceGameTime = Long.MIN_VALUE;
                data.m_77762_();
            }
            return false;
        }
        // The first sighting outside only starts the timer, so vacating takes at least two passes.
        boolean newlyAway = lair.awaySinceGameTime == Long.MIN_VALUE;
        if (newlyAway) {
            lair.awaySinceGameTime = now;
            data.m_77762_();
            return false;
        }
        if (!GameTimeSentinel.due(lair.awaySinceGameTime, now, policy.delayTicks())) {
            return false;
        }
        TeldavoCultivationMod.LOGGER.info(
                "Xuanting lair {}: boss has been away for {} ticks, vacating the lair",
                Long.toHexString(lair.key), now - lair.awaySinceGameTime);
        // reopen also drops the UUID, so the ledger no longer ties the old boss to this cell.
        boss.setArenaCellSeed(0L);
        data.reopen(lair.key);
        return true;
    }

    /** The first living boss within the re-anchor scan box around {@code center}, or null. */
    @Nullable
    static XuantingSuanniEntity findLivingBossNear(ServerLevel level, BlockPos center) {
        AABB box = new AABB(center)
                .m_82377_(REANCHOR_SCAN_RADIUS, 64.0, REANCHOR_SCAN_RADIUS);
        List<XuantingSuanniEntity> found = level.m_6443_(
                XuantingSuanniEntity.class, box,
                LivingEntity::m_6084_);
        // With several bosses in the box, the first one returned is taken, not the nearest.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Constructs + positions the boss at its spawn; null on failure. */
    @Nullable
    private static XuantingSuanniEntity spawnBoss(ServerLevel level,
                                                  XuantingArenaSavedData.Entry lair) {
        XuantingSuanniEntity boss = ModEntities.XUANTING_SUANNI.get().m_20615_(level);
        if (boss == null) {
            return null;
        }
        BlockPos s = lair.spawn;
        // The boss is centred on the spawn block, facing the stored yaw with level pitch.
        boss.m_7678_(s.m_123341_() + 0.5, s.m_123342_(), s.m_123343_() + 0.5, lair.facingYaw, 0f);
        // This uses the same minimum radius of 4 as awayRadius.
        boss.setArenaAnchor(lair.anchor, Math.max(4, lair.radius));
        boss.setArenaCellSeed(lair.key);
        boss.m_6518_(level, level.m_6436_(s),
                MobSpawnType.STRUCTURE, null, null);
        // A boss the level refuses is discarded rather than left half-built.
        if (!level.m_7967_(boss)) {
            boss.m_146870_();
            return null;
        }

        // Summon flourish at the spawn point.
        level.m_5594_(null, s, SoundEvents.f_12363_, SoundSource.HOSTILE, 2.0f, 0.5f);
        level.m_5594_(null, s, SoundEvents.f_12090_, SoundSource.HOSTILE, 1.5f, 1.1f);

        return boss;
    }
}
