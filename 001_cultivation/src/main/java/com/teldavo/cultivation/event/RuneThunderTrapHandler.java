/*
 * Keeps a server-side index of active rune thunder traps per level and one forced-chunk ticket per
 * trap, and carries each trap from cast to release. Player and NPC casts pass caster-lock and
 * placement checks, then deploy spawns the trap, registers it with a new chunk ticket and retires
 * the owner's oldest traps beyond five. A proximity check triggers a trap, which releases it,
 * snapshots the owner's nearby armed traps as a chain and damages targets in its blast. The root
 * trap's chain is then advanced one target per successful call through advanceSerializedChain.
 * Join, leave and level-tick events keep the index and tickets in step with loading and removal,
 * and server stop clears all three static collections.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Server-side deployment, indexing, detonation and chaining of rune thunder traps. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RuneThunderTrapHandler {
    public static final double PLAYER_RANGE = 8.0D;
    public static final double TRIGGER_RADIUS = 1.5D;
    public static final double BLAST_RADIUS = 2.0D;
    public static final double CHAIN_RADIUS = 6.0D;
    public static final int MAX_TRAPS_PER_OWNER = 5;
    public static final int SLOW_DURATION_TICKS = 40;
    public static final int SLOW_AMPLIFIER = 1;

    /**
     * Added to every squared radius so a target exactly on the boundary, for example 1.5 away
     * giving 2.25, still passes despite floating-point rounding.
     */
    private static final double DISTANCE_EPSILON = 1.0e-7D;
    /**
     * Substituted when the caster's random int is zero, so configure never receives a zero seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1381258320;
    /**
     * Per-level index of traps counted as active; activeTrapsForOwner reads it across all levels
     * and the level tick prunes it.
     */
    private static final Map<ResourceKey<Level>, Set<RuneThunderTrapEntity>> ACTIVE_TRAPS = new ConcurrentHashMap<>();
    /**
     * One chunk ticket record per trap UUID, holding which level and chunk was forced so the
     * ticket can later be moved or released.
     */
    private static final Map<UUID, ForcedChunk> FORCED_CHUNKS = new ConcurrentHashMap<>();
    /**
     * UUIDs of traps currently inside deploy's spawn call; onEntityJoin ignores them so that
     * deploy alone registers them.
     */
    private static final Set<UUID> PENDING_DEPLOYMENTS = ConcurrentHashMap.newKeySet();

    private RuneThunderTrapHandler() {
    }

    /**
     * Runs preflight (lock and placement) first and reports any failure to the caster; the
     * placement is then searched again and that second result is what deploy uses. On success the
     * caster gets the placed message with second argument true and, when an older trap was retired
     * to make room, an extra oldest-faded message with false.
     */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        FailureReason failure = preflightPlayer(caster);
        if (failure != FailureReason.SUCCESS) {
            RuneThunderTrapFeedback.notifyFailure(caster, failure);
            return CastResult.failure(failure);
        }
        CastResult result = deploy(caster.m_284548_(), caster, findPlayerPlacement(caster));
        if (!result.success()) {
            RuneThunderTrapFeedback.notifyFailure(caster, result.reason());
            return result;
        }
        caster.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.rune_thunder_trap.placed"), true);
        if (result.replacedOldest()) {
            caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.rune_thunder_trap.oldest_faded"), false);
        }
        return result;
    }

    /**
     * Every precondition failure, including a missing placement, comes back as CASTER_LOCKED
     * because canNpcCastAtTarget folds them together; the cast to ServerLevel holds because
     * casterFailure already required it.
     */
    public static CastResult castNpc(@Nullable LivingEntity caster, @Nullable LivingEntity threat) {
        if (!canNpcCastAtTarget(caster, threat)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findNpcPlacement(caster, threat);
        return placement.success() ? deploy((ServerLevel) caster.m_9236_(), caster, placement)
                : CastResult.failure(placement.reason());
    }

    /**
     * Returns the lock failure if there is one, otherwise the reason from a fresh player placement
     * search, which is SUCCESS only when a spot is found.
     */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        FailureReason locked = casterFailure(caster);
        return locked == FailureReason.SUCCESS ? findPlayerPlacement(caster).reason() : locked;
    }

    /**
     * True only when both entities exist, the threat passes its m_6084_ and m_213877_ checks, both
     * share one level, the caster is not locked and an NPC placement is found.
     */
    public static boolean canNpcCastAtTarget(@Nullable LivingEntity caster,
            @Nullable LivingEntity threat) {
        return caster != null && threat != null && threat.m_6084_() && !threat.m_213877_()
                && threat.m_9236_() == caster.m_9236_()
                && casterFailure(caster) == FailureReason.SUCCESS
                && findNpcPlacement(caster, threat).success();
    }

    /**
     * A caster counts as locked when absent, failing its own state checks, outside a ServerLevel,
     * or held by any of the spirit lock, time stasis, water prison or soul hook handlers.
     */
    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.CASTER_LOCKED;
        }
        return SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)
                        ? FailureReason.CASTER_LOCKED : FailureReason.SUCCESS;
    }

    /**
     * Delegates to RuneThunderTrapPlacementRules, as do the next three public entry points.
     */
    public static PlacementResult findPlayerPlacement(@Nullable ServerPlayer caster) {
        return RuneThunderTrapPlacementRules.findPlayerPlacement(caster);
    }

    public static PlacementResult findNpcPlacement(@Nullable LivingEntity caster,
            @Nullable LivingEntity threat) {
        return RuneThunderTrapPlacementRules.findNpcPlacement(caster, threat);
    }

    public static PlacementResult buildPlacement(ServerLevel level, LivingEntity caster,
            BlockPos ground) {
        return RuneThunderTrapPlacementRules.buildPlacement(level, caster, ground);
    }

    public static AABB hitboxAt(BlockPos anchor) {
        return RuneThunderTrapPlacementRules.hitboxAt(anchor);
    }

    public static AABB visualVolumeAt(BlockPos anchor) {
        return RuneThunderTrapPlacementRules.visualVolumeAt(anchor);
    }

    /**
     * Generation is one above the owner's highest active generation, so the new trap always sorts
     * last; with none active it is level.m_46467_() minus one, floored at zero, plus one. Example:
     * active generations 3 and 7 give 8; none active with m_46467_() at 0 gives 1. A trap refused
     * by the level, removed during the add, or denied a new chunk ticket is discarded and reported
     * as SPAWN_REJECTED.
     */
    private static CastResult deploy(ServerLevel level, LivingEntity caster,
            PlacementResult placement) {
        if (!InnerWorldDeploymentRules.canDeploy(level, Spell.RUNE_THUNDER_TRAP)) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        if (level == null || caster == null || placement == null || !placement.success()) {
            return CastResult.failure(placement == null ? FailureReason.INVALID_GROUND
                    : placement.reason());
        }

        List<RuneThunderTrapEntity> previous = activeTrapsForOwner(caster.m_20148_());
        long generation = previous.stream().mapToLong(RuneThunderTrapEntity::generation).max()
                .orElse(Math.max(0L, level.m_46467_() - 1L)) + 1L;
        RuneThunderTrapEntity trap = ModEntities.RUNE_THUNDER_TRAP.get().m_20615_(level);
        if (trap == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        int seed = caster.m_217043_().m_188502_();
        float damage = SpellScalingHelper.scaledDamageFloat(caster, Spell.RUNE_THUNDER_TRAP,
                Spell.RUNE_THUNDER_TRAP.damage());
        trap.configure(caster, placement.anchor(), generation,
                seed == 0 ? NON_ZERO_SEED_FALLBACK : seed, damage);
        // Marks the trap as pending so a join event raised during the add does not register it
        // through registerLoaded; the finally clears the mark even if the add throws.
        PENDING_DEPLOYMENTS.add(trap.m_20148_());
        boolean admitted;
        try {
            admitted = level.m_7967_(trap);
        } finally {
            PENDING_DEPLOYMENTS.remove(trap.m_20148_());
        }
        if (!admitted || trap.m_213877_() || !registerNew(level, trap)) {
            trap.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The limit runs after registration so the new trap is counted: with five already active,
        // the sixth makes removeCount one and the lowest generation is finished as REPLACED, never
        // the new trap, which holds the highest generation.
        boolean replaced = enforceOwnerLimit(level.m_7654_(), caster.m_20148_());
        RuneThunderTrapFeedback.spawnDeployment(level, caster, trap);
        return new CastResult(true, FailureReason.SUCCESS, trap, replaced);
    }

    /**
     * Only an armed trap not already queued in a chain can fire. The query box is a cube of
     * half-width 1.5 around the trap; the predicate then keeps valid targets whose
     * m_20191_().m_82399_() point lies within squared distance 2.25 plus epsilon. The min over
     * distance and m_19879_ only decides presence, so any single match triggers.
     */
    public static void tryTriggerFromProximity(ServerLevel level, RuneThunderTrapEntity trap,
            LivingEntity owner) {
        if (level == null || trap == null || owner == null || !trap.isArmed()
                || trap.isQueuedForChain()) {
            return;
        }
        Vec3 center = trap.m_20182_();
        double radiusSqr = TRIGGER_RADIUS * TRIGGER_RADIUS + DISTANCE_EPSILON;
        boolean enemyPresent = level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(TRIGGER_RADIUS),
                target -> isValidTrapTarget(owner, target)
                        && target.m_20191_().m_82399_().m_82557_(center) <= radiusSqr)
                .stream().min(Comparator.comparingDouble((LivingEntity target) -> target
                        .m_20191_().m_82399_().m_82557_(center))
                        .thenComparingInt(Entity::m_19879_))
                .isPresent();
        if (enemyPresent) {
            trigger(level, trap, owner, false);
        }
    }

    /**
     * Advances one step of a triggered root's chain and is meant to be called repeatedly. A stale
     * next target (absent, not a trap, inactive, or reserved by another root) is skipped by
     * completing with null, and a trap found there drops its reservation. A target under time
     * stasis, or an interval advanceChainInterval has not yet passed, leaves the step for a later
     * call. Otherwise the target fires as chained and its position is passed on only when it
     * detonated.
     */
    public static void advanceSerializedChain(ServerLevel level, RuneThunderTrapEntity root) {
        UUID nextId = root.nextChainTargetUuid();
        if (level == null || nextId == null
                || root.releaseReason() != RuneThunderTrapEntity.ReleaseReason.TRIGGERED) {
            return;
        }
        Entity entity = level.m_8791_(nextId);
        if (!(entity instanceof RuneThunderTrapEntity next) || !next.isActivePhase()
                || !root.m_20148_().equals(next.queuedByUuid())) {
            if (entity instanceof RuneThunderTrapEntity trap) {
                trap.clearChainReservation(root.m_20148_());
            }
            root.completeCurrentChainTarget(null);
            return;
        }
        if (TimeStasisHandler.isEntityStopped(next) || !root.advanceChainInterval()) {
            return;
        }
        LivingEntity owner = root.owner(level);
        Vec3 targetPosition = next.m_20182_();
        boolean detonated = owner != null && trigger(level, next, owner, true).detonated();
        root.completeCurrentChainTarget(detonated ? targetPosition : null);
    }

    /**
     * beginRelease is the once-only gate, so a trap already releasing returns EMPTY. The trap
     * leaves the index before the chain snapshot, and only a directly triggered trap installs a
     * chain, so chained detonations never start chains of their own.
     */
    private static ExplosionResult trigger(ServerLevel level, RuneThunderTrapEntity trap,
            LivingEntity owner, boolean chained) {
        if (level == null || trap == null || owner == null
                || !trap.beginRelease(RuneThunderTrapEntity.ReleaseReason.TRIGGERED, chained)) {
            return ExplosionResult.EMPTY;
        }
        unregister(level, trap);
        if (!chained) {
            trap.installChain(snapshotChainTargets(level, trap));
        }
        ExplosionResult result = settleExplosion(level, trap, owner);
        RuneThunderTrapFeedback.spawnSkyStrike(level, owner, trap);
        trap.notifyDetonated(result.hurtTargets(), result.shieldedTargets());
        return result;
    }

    /**
     * Only traps released by triggering emit impact feedback; every other release reason is
     * ignored.
     */
    public static void emitImpactFeedback(ServerLevel level, RuneThunderTrapEntity trap) {
        if (level == null || trap == null
                || trap.releaseReason() != RuneThunderTrapEntity.ReleaseReason.TRIGGERED) {
            return;
        }
        RuneThunderTrapFeedback.spawnImpact(level, trap.owner(level), trap);
    }

    /**
     * Collects the owner's other armed, unqueued traps in the same level within CHAIN_RADIUS
     * (squared 36 plus epsilon), nearest first, then by generation, then UUID, so ties resolve the
     * same way each time. A trap with no owner UUID chains nothing.
     */
    private static List<RuneThunderTrapEntity> snapshotChainTargets(ServerLevel level,
            RuneThunderTrapEntity source) {
        UUID ownerId = source.ownerUuid();
        if (ownerId == null) {
            return List.of();
        }
        double radiusSqr = CHAIN_RADIUS * CHAIN_RADIUS + DISTANCE_EPSILON;
        return activeTrapsForOwner(ownerId).stream()
                .filter(trap -> trap != source && trap.m_9236_() == level && trap.isArmed()
                        && !trap.isQueuedForChain()
                        && trap.m_20182_().m_82557_(source.m_20182_()) <= radiusSqr)
                .sorted(Comparator.comparingDouble((RuneThunderTrapEntity trap) -> trap.m_20182_()
                        .m_82557_(source.m_20182_()))
                        .thenComparingLong(RuneThunderTrapEntity::generation)
                        .thenComparing(Entity::m_20148_))
                .toList();
    }

    /**
     * claimDetonationSettlement lets damage settle at most once per trap. The blast centre sits
     * 0.12 above the trap, targets are valid entities within BLAST_RADIUS (squared 4 plus
     * epsilon), handled nearest first with m_19879_ breaking ties, and one barrier pulse context
     * is shared by every hit of this blast.
     */
    private static ExplosionResult settleExplosion(ServerLevel level, RuneThunderTrapEntity trap,
            LivingEntity owner) {
        if (!trap.claimDetonationSettlement()) {
            return ExplosionResult.EMPTY;
        }
        Vec3 center = trap.m_20182_().m_82520_(0.0D, 0.12D, 0.0D);
        double radiusSqr = BLAST_RADIUS * BLAST_RADIUS + DISTANCE_EPSILON;
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(BLAST_RADIUS),
                candidate -> isValidTrapTarget(owner, candidate)
                        && candidate.m_20191_().m_82399_().m_82557_(center) <= radiusSqr);
        targets.sort(Comparator.comparingDouble((LivingEntity candidate) -> candidate
                .m_20191_().m_82399_().m_82557_(center)).thenComparingInt(Entity::m_19879_));
        LightningArcHandler.AreaBarrierPulseContext barrierPulse =
                new LightningArcHandler.AreaBarrierPulseContext();
        int hurt = 0;
        int shielded = 0;
        for (LivingEntity target : targets) {
            // f_19802_ is zeroed before the hit and, unless the hit counts, raised back to at
            // least its old value, so a failed or prison-blocked hit leaves it no lower than
            // before.
            int previousInvulnerableTime = target.f_19802_;
            target.f_19802_ = 0;
            // Checked before the hit resolves; a prison-held target is neither counted as hurt nor
            // given the f_19597_ effect, even when its hit was accepted.
            boolean prisonIntercepted = WaterPrisonHandler.findActivePrison(level, target) != null;
            LightningArcHandler.ResolvedLightningHit hit = LightningArcHandler
                    .resolveSingleLightningHit(level, trap, owner, center, target,
                            trap.attemptedDamage(), barrierPulse);
            // Shield interceptions are counted separately from whether the hurt was accepted, so
            // one target may add to both counts.
            if (hit.shieldIntercepted()) {
                shielded++;
            }
            if (hit.hurtAccepted() && !prisonIntercepted) {
                hurt++;
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        SLOW_DURATION_TICKS, SLOW_AMPLIFIER, false, true, true));
            } else {
                target.f_19802_ = Math.max(target.f_19802_, previousInvulnerableTime);
            }
        }
        // consideredTargets counts every target in range, whatever happened to its hit.
        return new ExplosionResult(true, targets.size(), hurt, shielded);
    }

    /**
     * A target must pass both the lightning target rules and the sect rules for offensive effects.
     */
    private static boolean isValidTrapTarget(LivingEntity owner, LivingEntity target) {
        return LightningArcHandler.isValidLightningTarget(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target);
    }

    /** Releases an active trap for a non-trigger reason; falls back to TEST_CLEANUP. */
    public static boolean finish(@Nullable RuneThunderTrapEntity trap,
            @Nullable RuneThunderTrapEntity.ReleaseReason reason) {
        // Null, ACTIVE and TRIGGERED all become TEST_CLEANUP, since only trigger releases as
        // TRIGGERED. A trap that is not active, or that beginRelease refuses, returns false, so a
        // repeated call returns false.
        if (trap == null || !trap.isActivePhase()) {
            return false;
        }
        RuneThunderTrapEntity.ReleaseReason terminal = reason == null
                || reason == RuneThunderTrapEntity.ReleaseReason.ACTIVE
                || reason == RuneThunderTrapEntity.ReleaseReason.TRIGGERED
                        ? RuneThunderTrapEntity.ReleaseReason.TEST_CLEANUP : reason;
        if (!trap.beginRelease(terminal, false)) {
            return false;
        }
        // Index removal and feedback need a server level; only TEST_CLEANUP discards the entity at
        // once, while other reasons leave it in place.
        if (trap.m_9236_() instanceof ServerLevel level) {
            unregister(level, trap);
            RuneThunderTrapFeedback.spawnTerminal(level, trap, terminal);
            RuneThunderTrapFeedback.notifyOwnerTerminal(level.m_7654_(), trap.ownerUuid(),
                    terminal);
        }
        if (terminal == RuneThunderTrapEntity.ReleaseReason.TEST_CLEANUP) {
            trap.discardImmediately();
        }
        return true;
    }

    /**
     * Finishes as REPLACED every trap beyond MAX_TRAPS_PER_OWNER, taking the lowest generations
     * first from activeTrapsForOwner's ordering, and reports whether any were removed.
     */
    private static boolean enforceOwnerLimit(MinecraftServer server, UUID ownerId) {
        List<RuneThunderTrapEntity> ordered = activeTrapsForOwner(ownerId);
        int removeCount = Math.max(0, ordered.size() - MAX_TRAPS_PER_OWNER);
        for (int index = 0; index < removeCount; index++) {
            finish(ordered.get(index), RuneThunderTrapEntity.ReleaseReason.REPLACED);
        }
        return removeCount > 0;
    }

    /**
     * Scans every level's index for entries not removed, still active and owned by ownerId, sorted
     * by generation then UUID; the result is an unmodifiable copy, so callers may finish traps
     * while walking it.
     */
    public static List<RuneThunderTrapEntity> activeTrapsForOwner(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return List.of();
        }
        List<RuneThunderTrapEntity> result = new ArrayList<>();
        for (Set<RuneThunderTrapEntity> traps : ACTIVE_TRAPS.values()) {
            for (RuneThunderTrapEntity trap : traps) {
                if (!trap.m_213877_() && trap.isActivePhase()
                        && ownerId.equals(trap.ownerUuid())) {
                    result.add(trap);
                }
            }
        }
        result.sort(Comparator.comparingLong(RuneThunderTrapEntity::generation)
                .thenComparing(Entity::m_20148_));
        return List.copyOf(result);
    }

    /**
     * Keeps an active trap in the index, re-adding it if the level tick pruned it, and keeps an
     * inactive trap's chunk ticket current.
     */
    public static void onControllerTick(ServerLevel level, RuneThunderTrapEntity trap) {
        if (level == null || trap == null || trap.m_213877_()) {
            return;
        }
        if (trap.isActivePhase()) {
            registerLoaded(level, trap);
        } else {
            ensureForcedChunk(level, trap, false);
        }
    }

    /**
     * Demands a newly created chunk ticket; without one the trap is not indexed and deploy
     * discards it.
     */
    private static boolean registerNew(ServerLevel level, RuneThunderTrapEntity trap) {
        if (!ensureForcedChunk(level, trap, true)) {
            return false;
        }
        ACTIVE_TRAPS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(trap);
        return true;
    }

    /**
     * Without a required new ticket this fails only for a null or removed trap, which is then
     * finished as TEST_CLEANUP. A trap not yet in the index runs the owner limit, which covers
     * traps arriving through loading.
     */
    private static void registerLoaded(ServerLevel level, RuneThunderTrapEntity trap) {
        if (!ensureForcedChunk(level, trap, false)) {
            finish(trap, RuneThunderTrapEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        boolean added = ACTIVE_TRAPS.computeIfAbsent(level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()).add(trap);
        if (added && trap.ownerUuid() != null) {
            enforceOwnerLimit(level.m_7654_(), trap.ownerUuid());
        }
    }

    private static void unregister(ServerLevel level, RuneThunderTrapEntity trap) {
        Set<RuneThunderTrapEntity> traps = ACTIVE_TRAPS.get(level.m_46472_());
        if (traps != null) {
            traps.remove(trap);
        }
    }

    /**
     * Each trap holds one ticket on its anchor's chunk. An unchanged level and chunk returns true
     * at once; otherwise the old ticket is released before the new one is forced. With
     * requireNewTicket, a forceChunk call reporting no addition fails and forgets the record, the
     * old ticket having already been released.
     */
    private static boolean ensureForcedChunk(ServerLevel level, RuneThunderTrapEntity trap,
            boolean requireNewTicket) {
        if (level == null || trap == null || trap.m_213877_()) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(trap.anchor());
        ForcedChunk desired = new ForcedChunk(level, chunk.f_45578_, chunk.f_45579_);
        ForcedChunk previous = FORCED_CHUNKS.get(trap.m_20148_());
        if (desired.equals(previous)) {
            return true;
        }
        if (previous != null) {
            ForgeChunkManager.forceChunk(previous.level(), "teldavo_cultivation",
                    trap.m_20148_(), previous.x(), previous.z(), false, true);
        }
        boolean added = ForgeChunkManager.forceChunk(level, "teldavo_cultivation",
                trap.m_20148_(), chunk.f_45578_, chunk.f_45579_, true, true);
        if (requireNewTicket && !added) {
            FORCED_CHUNKS.remove(trap.m_20148_());
            return false;
        }
        FORCED_CHUNKS.put(trap.m_20148_(), desired);
        return true;
    }

    /**
     * Drops the trap's ticket record, if any, and releases its chunk.
     */
    private static void releaseForcedChunk(RuneThunderTrapEntity trap) {
        ForcedChunk forced = FORCED_CHUNKS.remove(trap.m_20148_());
        if (forced != null) {
            ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation",
                    trap.m_20148_(), forced.x(), forced.z(), false, true);
        }
    }

    public static void emitAmbientFeedback(ServerLevel level, RuneThunderTrapEntity trap,
            int activeAge) {
        RuneThunderTrapFeedback.emitAmbient(level, trap, activeAge);
    }

    /**
     * Traps arriving through loading are indexed when active or only given their chunk ticket
     * otherwise; traps still inside deploy are skipped.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof RuneThunderTrapEntity trap
                && !PENDING_DEPLOYMENTS.contains(trap.m_20148_())) {
            if (trap.isActivePhase()) {
                registerLoaded(level, trap);
            } else {
                ensureForcedChunk(level, trap, false);
            }
        }
    }

    /**
     * The trap always leaves the index, but one whose removal reason is UNLOADED_TO_CHUNK keeps
     * its ticket record; any other removal releases it.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof RuneThunderTrapEntity trap) {
            unregister(level, trap);
            if (trap.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                releaseForcedChunk(trap);
            }
        }
    }

    /**
     * Acts only in the START phase and only on server levels.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Drop removed, released or relocated traps from this level's index.
        ACTIVE_TRAPS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .removeIf(trap -> trap.m_213877_() || !trap.isActivePhase()
                        || trap.m_9236_() != level);
    }

    /**
     * The collections are static, so clearing them keeps entries from carrying into the next
     * server started in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_TRAPS.clear();
        FORCED_CHUNKS.clear();
        PENDING_DEPLOYMENTS.clear();
    }

    /** Removes all rune thunder traps and forced chunks of the given GameTest level. */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Entities are copied first so finishing or discarding traps does not change the sequence
        // being walked.
        List<Entity> loadedEntities = new ArrayList<>();
        level.m_8583_().forEach(loadedEntities::add);
        for (Entity entity : loadedEntities) {
            if (entity instanceof RuneThunderTrapEntity trap) {
                if (trap.isActivePhase()) {
                    finish(trap, RuneThunderTrapEntity.ReleaseReason.TEST_CLEANUP);
                } else {
                    trap.discardImmediately();
                }
            }
        }
        // The level's index entry goes, and each ticket record naming this level is released and
        // removed; records for other levels stay.
        ACTIVE_TRAPS.remove(level.m_46472_());
        FORCED_CHUNKS.entrySet().removeIf(entry -> {
            ForcedChunk forced = entry.getValue();
            if (forced.level() != level) {
                return false;
            }
            ForgeChunkManager.forceChunk(level, "teldavo_cultivation", entry.getKey(),
                    forced.x(), forced.z(), false, true);
            return true;
        });
    }

    /**
     * SUCCESS doubles as the no-failure value, so callers compare against it rather than checking
     * for null.
     */
    public enum FailureReason {
        SUCCESS,
        CASTER_LOCKED,
        INVALID_GROUND,
        INSUFFICIENT_SPACE,
        ENEMY_DOME,
        SPAWN_REJECTED
    }

    /**
     * success needs SUCCESS plus both anchor and visual volume; failure builds the reason with
     * both left null.
     */
    public record PlacementResult(FailureReason reason, @Nullable BlockPos anchor,
            @Nullable AABB visualVolume) {
        public boolean success() {
            return reason == FailureReason.SUCCESS && anchor != null && visualVolume != null;
        }

        private static PlacementResult failure(FailureReason reason) {
            return new PlacementResult(reason, null, null);
        }
    }

    /**
     * replacedOldest is true when the owner limit finished at least one older trap during this
     * cast.
     */
    public record CastResult(boolean success, FailureReason reason,
            @Nullable RuneThunderTrapEntity trap, boolean replacedOldest) {
        private static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, false);
        }

        @Nullable
        public RuneThunderTrapEntity trap() {
            return trap;
        }
    }

    /**
     * EMPTY stands for a trap that did not detonate or whose settlement was already claimed.
     */
    public record ExplosionResult(boolean detonated, int consideredTargets, int hurtTargets,
            int shieldedTargets) {
        private static final ExplosionResult EMPTY = new ExplosionResult(false, 0, 0, 0);
    }

    /**
     * Compared by record equality in ensureForcedChunk to decide whether the ticket must move.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }
}
