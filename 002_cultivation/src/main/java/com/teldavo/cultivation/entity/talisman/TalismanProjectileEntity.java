/*
 * Carries one compiled talisman plan as a projectile whose flight and effects are decided on the
 * server. The configure methods normalize the plan, cursor, evolution modifiers, execution
 * context, owner and optional homing target, and they reset all per-flight counters. Each server
 * tick checks expiry, plan validity and the owner, then runs the motion pipeline: pending split,
 * homing, step planning, hit trace, barrier interception, pierce or terminal resolution, and
 * finally the advance. The flight, barrier, manifestation, executor and persistence runtimes read
 * and change the package-private fields and accessors declared here. Saving, loading and client
 * spawn data are delegated to TalismanProjectilePersistence.
 */
package com.teldavo.cultivation.entity.talisman;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutionSource;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanProjectileManifestationRuntime;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-authoritative physical carrier for one compiled talisman action.
 */
public final class TalismanProjectileEntity extends Projectile implements IEntityAdditionalSpawnData {
    /**
     * 20 * 30 = 600 ticks. Two checks enforce this limit: the per-tick lifetimeTicks counter, and
     * the absolute expiresAtGameTime that configureManifestation derives from shared game time.
     */
    public static final int MAX_LIFETIME_TICKS = 20 * 30;
    /**
     * Compared against travelledDistance, which adds up every step length and every pierce
     * continuation. Once the total reaches 256, the projectile is removed without resolving a hit.
     */
    public static final double MAX_TRAVEL_DISTANCE = 256.0D;
    public static final double MAX_TARGET_LOCK_DISTANCE = 128.0D;
    /**
     * readyToSplit fires when splits remain and either condition is met. At 4 ticks or 2.0 blocks
     * of travel, whichever comes first, the split happens.
     */
    public static final int SPLIT_AFTER_TICKS = 4;
    public static final double SPLIT_AFTER_DISTANCE = 2.0D;
    /**
     * configureSplitChildFrom copies this into each child's homingGraceTicks.
     */
    public static final int SPLIT_HOMING_GRACE_TICKS = 4;
    public static final double BARRIER_REACH_RADIUS = 0.24D;
    /** Ticks the projectile may go without a resolvable owner before it is discarded. */
    public static final int OWNER_MISSING_GRACE_TICKS = 100;

    /**
     * Holds the plan executed on contact and passed on to split children. configureManifestation
     * replaces it with an empty tag when given null.
     */
    CompoundTag encodedPlan = new CompoundTag();
    /**
     * configureManifestation clamps this to zero or more. Split children take the parent's value
     * unchanged.
     */
    int cursor;
    /**
     * Taken from the execution context and clamped to 0..3. executionContext() rebuilds a context
     * from this and lineageId.
     */
    int depth;
    /**
     * Once true, the next server tick only removes the entity, and reflectFrom refuses to act.
     */
    boolean resolved;
    /**
     * Increases once per server tick that gets past the first split check. Ticks spent waiting on
     * an unloaded path still count.
     */
    int lifetimeTicks;
    /**
     * Counts distance actually moved, including the short continuation after each pierce.
     */
    double travelledDistance;
    float damageMultiplier = 1.0F;
    float destructionMultiplier = 1.0F;
    /**
     * Reset to 1 on every configure and inherited by split children. It is multiplied on each
     * reflection and clamped to 1..8: 2.0 followed by a 5.0 reflection gives 10, which is stored
     * as 8.
     */
    float inheritedReflectionMultiplier = 1.0F;
    /**
     * Falls back to FIREBALL whenever persistence does not accept the given type as a projectile
     * type. It also chooses the operation cost claimed on contact.
     */
    TalismanManifestationType manifestationType = TalismanManifestationType.FIREBALL;
    TalismanExecutionSource executionSource = TalismanExecutionSource.TALISMAN;
    boolean homing;
    /**
     * Clamped to 0..3. Each accepted piercing hit uses one; at zero, a living hit is treated as
     * terminal.
     */
    int remainingPierces;
    int pullApplications;
    /**
     * Replaced as a whole on each configure. Split children receive an immutable copy made with
     * Map.copyOf.
     */
    final EnumMap<TalismanEvolutionType, Integer> extraApplications =
            new EnumMap<>(TalismanEvolutionType.class);
    /**
     * Clamped to 0..3. A split passes this value minus one to the executor, and a successful split
     * sets it to zero.
     */
    int remainingSplitApplications;
    int splitGeneration;
    boolean legacySplitGeneration;
    /**
     * Each split child stores parent * 3 + childIndex. For example, parent 1 and child 2 give 5,
     * so every branch of the split tree gets a distinct number.
     */
    int homingSpreadIndex;
    int homingGraceTicks;
    UUID lineageId = UUID.randomUUID();
    /**
     * Each configure draws a fresh random value, but split children then overwrite it with the
     * parent's value, so a whole split family shares one group.
     */
    UUID soundGroupId = UUID.randomUUID();

    /**
     * The stable owner identity. resolveOwner looks it up every server tick, and ownerLiving
     * accepts the base owner only when its UUID matches this.
     */
    @Nullable UUID ownerUuid;
    /**
     * The requested homing target. The reference and block position below describe this UUID only
     * and are cleared together with it.
     */
    @Nullable UUID targetUuid;
    @Nullable BlockPos targetLastKnownBlockPos;
    /**
     * Stored only through rememberHomingTarget or setHomingTarget, which both require the target
     * to be in this projectile's level.
     */
    @Nullable LivingEntity targetReference;
    /**
     * Entities already pierced, which canHitTarget rejects. Split children add the parent's set,
     * so no branch hits the same entity again.
     */
    final Set<UUID> piercedEntityUuids = new HashSet<>();
    /**
     * Set true by configure. When it is false, prepareServerTick asks the persistence validator
     * each tick and discards the projectile if validation fails.
     */
    boolean planValidated;
    boolean serializedStateMalformed;
    /**
     * Consecutive server ticks without a resolvable owner. It is reset when the owner is found
     * again or replaced by reflectFrom.
     */
    int ownerMissingTicks;
    /**
     * An absolute shared game tick. It stays Long.MIN_VALUE when configured on a level that is not
     * a ServerLevel, and normalizeExpiry runs before every comparison.
     */
    long expiresAtGameTime = Long.MIN_VALUE;

    public TalismanProjectileEntity(EntityType<? extends TalismanProjectileEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Test entry point with no terminal hit. It returns true for any barrier resolution other than
     * NONE.
     */
    public static boolean resolvesBarrierForGameTest(
            ServerLevel level,
            TalismanProjectileEntity projectile,
            Vec3 oldPos,
            Vec3 newPos) {
        return resolvesBarrierForGameTest(level, projectile, oldPos, newPos, null);
    }

    public static boolean resolvesBarrierForGameTest(
            ServerLevel level,
            TalismanProjectileEntity projectile,
            Vec3 oldPos,
            Vec3 newPos,
            @Nullable HitResult terminalHit) {
        // Any outcome other than NONE counts here, including outcomes that do not discard the
        // projectile in tickServerMotion.
        return TalismanProjectileBarrierRuntime.resolve(
                level,
                projectile,
                oldPos,
                newPos,
                terminalHit) != TalismanProjectileBarrierRuntime.Resolution.NONE;
    }

    public static boolean barrierPrecedesTerminalForGameTest(
            ServerLevel level,
            TalismanProjectileEntity projectile,
            Vec3 oldPos,
            Vec3 newPos,
            @Nullable HitResult terminalHit) {
        // True when the barrier runtime finds a barrier on the segment ahead of the given terminal
        // hit.
        return TalismanProjectileBarrierRuntime.findPrecedingBarrier(
                level,
                projectile,
                oldPos,
                newPos,
                terminalHit) != null;
    }

    /**
     * Fireball-only shortcut. The float multipliers are rounded into the bundle, so 1.6 becomes 2
     * and 1.4 becomes 1. Homing is off and pierce and pull are zero.
     */
    public void configure(
            @Nullable LivingEntity owner,
            CompoundTag encodedPlan,
            int cursor,
            float damageMultiplier,
            float destructionMultiplier,
            int splitApplications,
            Vec3 origin,
            Vec3 direction,
            double speed,
            TalismanExecutionGuard.Context context
    ) {
        configureManifestation(
                owner,
                encodedPlan,
                cursor,
                TalismanManifestationType.FIREBALL,
                new TalismanEvolutionBundle(
                        Math.round(damageMultiplier),
                        Math.round(destructionMultiplier),
                        splitApplications,
                        0,
                        false,
                        0,
                        0,
                        1,
                        0),
                origin,
                direction,
                speed,
                context,
                null);
    }

    /**
     * Defaults the last known target position to null and the source to TALISMAN.
     */
    public void configureManifestation(
            @Nullable LivingEntity owner,
            CompoundTag encodedPlan,
            int cursor,
            TalismanManifestationType manifestationType,
            TalismanEvolutionBundle modifiers,
            Vec3 origin,
            Vec3 direction,
            double speed,
            TalismanExecutionGuard.Context context,
            @Nullable UUID targetUuid
    ) {
        configureManifestation(
                owner,
                encodedPlan,
                cursor,
                manifestationType,
                modifiers,
                origin,
                direction,
                speed,
                context,
                targetUuid,
                null,
                TalismanExecutionSource.TALISMAN);
    }

    /**
     * Same defaults as above, but keeps the caller's last known target position.
     */
    public void configureManifestation(
            @Nullable LivingEntity owner,
            CompoundTag encodedPlan,
            int cursor,
            TalismanManifestationType manifestationType,
            TalismanEvolutionBundle modifiers,
            Vec3 origin,
            Vec3 direction,
            double speed,
            TalismanExecutionGuard.Context context,
            @Nullable UUID targetUuid,
            @Nullable BlockPos targetLastKnownBlockPos
    ) {
        configureManifestation(
                owner,
                encodedPlan,
                cursor,
                manifestationType,
                modifiers,
                origin,
                direction,
                speed,
                context,
                targetUuid,
                targetLastKnownBlockPos,
                TalismanExecutionSource.TALISMAN);
    }

    public void configureManifestation(
            @Nullable LivingEntity owner,
            CompoundTag encodedPlan,
            int cursor,
            TalismanManifestationType manifestationType,
            TalismanEvolutionBundle modifiers,
            Vec3 origin,
            Vec3 direction,
            double speed,
            TalismanExecutionGuard.Context context,
            @Nullable UUID targetUuid,
            @Nullable BlockPos targetLastKnownBlockPos,
            TalismanExecutionSource executionSource
    ) {
        // With a null owner, ownerUuid stays null. resolveOwner then fails every tick, and the
        // projectile is discarded after the grace period.
        if (owner != null) {
            this.m_5602_(owner);
            this.ownerUuid = owner.m_20148_();
        } else {
            this.ownerUuid = null;
        }
        this.encodedPlan = encodedPlan == null ? new CompoundTag() : encodedPlan.m_6426_();
        this.cursor = Math.max(0, cursor);
        // A null modifier bundle behaves like TalismanEvolutionBundle.NONE.
        TalismanEvolutionBundle safeModifiers = modifiers == null
                ? TalismanEvolutionBundle.NONE
                : modifiers;
        this.manifestationType = TalismanProjectilePersistence.isProjectileType(manifestationType)
                ? manifestationType
                : TalismanManifestationType.FIREBALL;
        this.executionSource = executionSource == null
                ? TalismanExecutionSource.TALISMAN
                : executionSource;
        this.damageMultiplier = TalismanProjectileSupport.clampDamageMultiplier(
                safeModifiers.damageMultiplier());
        this.destructionMultiplier = TalismanProjectileSupport.clampDestructionMultiplier(
                safeModifiers.destructionMultiplier());
        this.inheritedReflectionMultiplier = 1.0F;
        // Split, pierce and pull counts share the 0..3 clamp, so 5 becomes 3 and -1 becomes 0.
        this.remainingSplitApplications = Mth.m_14045_(safeModifiers.splitApplications(), 0, 3);
        this.homing = safeModifiers.homing();
        this.remainingPierces = Mth.m_14045_(safeModifiers.pierceCount(), 0, 3);
        this.pullApplications = Mth.m_14045_(safeModifiers.pullApplications(), 0, 3);
        this.extraApplications.clear();
        this.extraApplications.putAll(safeModifiers.extraApplications());
        initializeHomingTarget(targetUuid, targetLastKnownBlockPos);
        this.piercedEntityUuids.clear();
        this.splitGeneration = 0;
        this.legacySplitGeneration = false;
        this.homingSpreadIndex = 0;
        this.homingGraceTicks = 0;
        // A freshly configured plan is treated as already valid, so prepareServerTick skips the
        // saved-plan check.
        this.planValidated = true;
        this.serializedStateMalformed = false;

        // A null context starts a new root lineage.
        TalismanExecutionGuard.Context safeContext = context == null
                ? TalismanExecutionGuard.Context.root()
                : context;
        this.lineageId = safeContext.lineageId();
        this.soundGroupId = UUID.randomUUID();
        this.depth = Mth.m_14045_(safeContext.depth(), 0, 3);
        this.resolved = false;
        this.lifetimeTicks = 0;
        this.travelledDistance = 0.0D;
        this.ownerMissingTicks = 0;
        // The deadline is the shared game time plus 600, added through safeAdd. The per-tick
        // counter alone would miss ticks spent frozen in prepareServerTick while the owner is
        // missing.
        this.expiresAtGameTime = this.m_9236_() instanceof ServerLevel server
                ? TalismanProjectileSupport.safeAdd(
                        TalismanProjectileSupport.sharedGameTime(server),
                        MAX_LIFETIME_TICKS)
                : Long.MIN_VALUE;
        ProjectileReflectionSupport.clearGenericDamageMultiplier(this);
        // Non-finite input is replaced: origin by Vec3.f_82478_ and speed by 1.15. Finite speed is
        // clamped to 0.05..3.0, so 5.0 becomes 3.0. Velocity is the safe direction scaled by that
        // speed.
        Vec3 safeDirection = TalismanProjectileSupport.safeDirection(direction);
        Vec3 safeOrigin = TalismanProjectileSupport.finite(origin) ? origin : Vec3.f_82478_;
        double safeSpeed = Double.isFinite(speed) ? Mth.m_14008_(speed, 0.05D, 3.0D) : 1.15D;
        this.m_6034_(safeOrigin.f_82479_, safeOrigin.f_82480_, safeOrigin.f_82481_);
        this.m_20256_(safeDirection.m_82490_(safeSpeed));
        TalismanProjectileFlightRuntime.updateRotation(this, safeDirection);
    }

    public void configureSplitChildFrom(
            TalismanProjectileEntity parent,
            @Nullable LivingEntity owner,
            int splitApplications,
            int splitGeneration,
            int childIndex,
            Vec3 origin,
            Vec3 direction,
            double speed
    ) {
        // A missing parent is a caller error, because the child copies all of its flight state
        // from the parent.
        if (parent == null) {
            throw new IllegalArgumentException("parent");
        }
        int safeChildIndex = Mth.m_14045_(childIndex, 0, 2);
        // Only child 0 keeps the parent's sticky target and last known position. Children 1 and 2
        // start without a target.
        boolean inheritsStickyTarget = safeChildIndex == 0;
        configureManifestation(
                owner,
                parent.encodedPlan(),
                parent.cursor(),
                parent.manifestationType(),
                new TalismanEvolutionBundle(
                        Math.round(parent.damageMultiplier()),
                        Math.round(parent.destructionMultiplier()),
                        splitApplications,
                        0,
                        parent.homing(),
                        parent.remainingPierces(),
                        0,
                        1,
                        parent.pullApplications(),
                        Map.copyOf(parent.extraApplications)),
                origin,
                direction,
                speed,
                parent.executionContext(),
                inheritsStickyTarget ? parent.targetUuid() : null,
                inheritsStickyTarget ? parent.targetLastKnownBlockPos : null,
                parent.executionSource());
        // These assignments must follow configureManifestation, which resets generation, spread
        // index, grace ticks, sound group, reflection multiplier and the pierced set.
        this.splitGeneration = Mth.m_14045_(splitGeneration, 0, 3);
        this.homingSpreadIndex = parent.homingSpreadIndex * 3 + safeChildIndex;
        this.homingGraceTicks = SPLIT_HOMING_GRACE_TICKS;
        this.soundGroupId = parent.soundGroupId();
        this.inheritedReflectionMultiplier = parent.inheritedReflectionMultiplier();
        this.piercedEntityUuids.addAll(parent.piercedEntityUuids);
    }

    /**
     * Nothing is registered here. Clients get their initial state only through writeSpawnData and
     * readSpawnData.
     */
    @Override
    protected void m_8097_() {
        // No synched data; projectile state is server-owned.
    }

    @Override
    public void m_8119_() {
        // When the server precheck fails, the base tick and motion are skipped entirely for this
        // tick.
        if (this.m_9236_() instanceof ServerLevel server && !prepareServerTick(server)) {
            return;
        }
        // Frozen time skips the base tick, the client trail and motion alike.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }

        super.m_8119_();
        // On the client, the trail is the only per-tick work. All movement and hits are computed
        // on the server.
        if (this.m_9236_().f_46443_) {
            TalismanProjectileFlightRuntime.spawnClientTrail(this);
            return;
        }
        if (this.m_9236_() instanceof ServerLevel server) {
            tickServerMotion(server);
            return;
        }
    }

    /**
     * Sets a boolean flag under the key shown in the entity's persistent data.
     */
    public void markTreasureOrigin() { getPersistentData().m_128379_("TreasureOrigin394", true); }

    /**
     * Checks run in order: expiry or an invalid saved plan discards; a missing owner freezes the
     * projectile for up to 100 ticks and then discards it; an owner that fails the alive or
     * soul-state check discards; otherwise the base owner is rebound if stale and the tick
     * proceeds.
     */
    private boolean prepareServerTick(ServerLevel server) {
        long now = TalismanProjectileSupport.sharedGameTime(server);
        normalizeExpiry(now);
        if (now >= this.expiresAtGameTime || !(this.planValidated || validateSavedPlan())) {
            resolveAndDiscard();
            return false;
        }
        LivingEntity liveOwner = resolveOwner(server);
        if (liveOwner == null) {
            // The pre-increment makes discard happen on the 101st consecutive tick without an
            // owner. Until then, false is returned without moving.
            if (++this.ownerMissingTicks > OWNER_MISSING_GRACE_TICKS) {
                resolveAndDiscard();
            }
            return false;
        }
        // The owner is checked against itself, so an owner whose soul state blocks ordinary
        // effects ends its own projectiles.
        if (!liveOwner.m_6084_() || !SoulStateHandler.canOrdinaryAffect(liveOwner, liveOwner)) {
            resolveAndDiscard();
            return false;
        }
        this.ownerMissingTicks = 0;
        if (this.m_19749_() != liveOwner) {
            this.m_5602_(liveOwner);
        }
        return true;
    }

    private void tickServerMotion(ServerLevel server) {
        // A projectile resolved by an earlier step is only removed, never moved again.
        if (resolved) {
            this.m_146870_();
            return;
        }
        // The first split check uses last tick's counters, so a split made ready by the previous
        // advance happens before any more lifetime is spent.
        if (readyToSplit()) {
            resolveReadySplit();
            return;
        }
        this.lifetimeTicks++;
        // Expiry by age or distance removes the projectile without running its terminal effect.
        if (this.lifetimeTicks > MAX_LIFETIME_TICKS
                || this.travelledDistance >= MAX_TRAVEL_DISTANCE) {
            this.resolved = true;
            this.m_146870_();
            return;
        }
        // A pending split is resolved before the next flight step is planned.
        if (readyToSplit()) {
            resolveReadySplit();
            return;
        }

        TalismanProjectileFlightRuntime.applyHoming(server, this);
        Vec3 movement = this.m_20184_();
        // A squared length below 1.0E-8, meaning a speed below 0.0001 blocks per tick, counts as
        // stalled and ends the flight.
        if (!TalismanProjectileSupport.finite(movement) || movement.m_82556_() < 1.0E-8D) {
            this.resolved = true;
            this.m_146870_();
            return;
        }

        TalismanProjectileFlightRuntime.FlightStep flightStep =
                TalismanProjectileFlightRuntime.planStep(this, movement);
        Vec3 step = flightStep.movement();
        Vec3 oldPos = this.m_20182_();
        Vec3 newPos = oldPos.m_82549_(step);
        // When the path is not loaded, the projectile waits in place without moving or resolving.
        if (!TalismanProjectileSupport.isMotionPathLoaded(server, oldPos, newPos)) {
            return;
        }

        HitResult hit = TalismanProjectileFlightRuntime.traceHit(
                server,
                this,
                step,
                movement,
                flightStep.reachesSplitDistance());

        // RESOLVED discards the projectile. Any other non-NONE outcome ends this tick with the
        // barrier runtime in charge of what happened.
        TalismanProjectileBarrierRuntime.Resolution barrier =
                TalismanProjectileBarrierRuntime.resolve(server, this, oldPos, newPos, hit);
        if (barrier != TalismanProjectileBarrierRuntime.Resolution.NONE) {
            if (barrier == TalismanProjectileBarrierRuntime.Resolution.RESOLVED) {
                resolveAndDiscard();
            }
            return;
        }

        // When a hit consumed the tick, the normal advance must not also move the projectile.
        if (resolveHit(server, hit, oldPos, step)) {
            return;
        }
        advanceOrSplit(newPos, step, flightStep);
    }

    /**
     * Returns true whenever the tick is used up, including when the hit is refused. A refused hit
     * leaves the projectile in place to retry next tick. Only MISS lets the caller advance.
     */
    private boolean resolveHit(ServerLevel server, HitResult hit, Vec3 oldPos, Vec3 step) {
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return false;
        }
        if (hit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity living
                && remainingPierces > 0) {
            // Without budget for the contact cost, the pierce is postponed and the projectile
            // stays where it was this tick.
            if (!TalismanExecutionGuard.tryClaimScheduledStep(
                    server,
                    contactOperationCost())) {
                return true;
            }
            if (!TalismanProjectileManifestationRuntime.resolvePiercingHit(
                    this,
                    living,
                    hit.m_82450_())) {
                return true;
            }
            // Remember the pierced entity and continue a short way past the hit point.
            piercedEntityUuids.add(living.m_20148_());
            remainingPierces--;
            // The continuation is capped at 0.01 past the hit point. For a step of length 1.5 with
            // the hit at 1.2, the leftover 0.3 is cut to 0.01, and travelledDistance grows by
            // about 1.21.
            double hitDistance = oldPos.m_82554_(hit.m_82450_());
            double continuationDistance = Math.min(
                    0.01D,
                    Math.max(0.0D, step.m_82553_() - hitDistance));
            Vec3 continuation = hit.m_82450_().m_82549_(
                    TalismanProjectileSupport.safeDirection(step)
                            .m_82490_(continuationDistance));
            this.travelledDistance += oldPos.m_82554_(continuation);
            this.m_6034_(continuation.f_82479_, continuation.f_82480_, continuation.f_82481_);
            TalismanProjectileFlightRuntime.updateRotation(this, step);
            return true;
        }
        // The terminal check comes before the budget claim, so hits that cannot resolve never use
        // up a scheduled step.
        if (!TalismanProjectileManifestationRuntime.canResolveTerminal(this, hit)) {
            return true;
        }
        if (!TalismanExecutionGuard.tryClaimScheduledStep(
                server,
                contactOperationCost())) {
            return true;
        }
        if (!TalismanProjectileManifestationRuntime.resolveTerminal(this, hit)) {
            return true;
        }
        // The projectile is removed only after the terminal effect succeeds. Every failure before
        // this point leaves it alive.
        resolveAndDiscard();
        return true;
    }

    private void advanceOrSplit(
            Vec3 newPos,
            Vec3 step,
            TalismanProjectileFlightRuntime.FlightStep flightStep) {
        // Distance is added before the split check, so a step that crosses 2.0 blocks makes
        // readyToSplit true in this same call.
        this.travelledDistance += step.m_82553_();
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
        TalismanProjectileFlightRuntime.updateRotation(this, step);
        if (flightStep.reachesSplitDistance() || readyToSplit()) {
            resolveReadySplit();
            return;
        }
        // Reaching the travel limit in the planned step discards the projectile immediately
        // instead of waiting for the next tick's distance check.
        if (flightStep.reachesTravelLimit()) {
            resolveAndDiscard();
        }
    }

    private boolean readyToSplit() {
        // With no split applications left, this is always false, whatever the counters say.
        return this.remainingSplitApplications > 0
                && (this.lifetimeTicks >= SPLIT_AFTER_TICKS
                || this.travelledDistance >= SPLIT_AFTER_DISTANCE);
    }

    private void resolveReadySplit() {
        // Passes one fewer remaining application, so children can split again while the count
        // lasts.
        TalismanExecutor.SplitResult split =
                TalismanExecutor.splitFireball(this, remainingSplitApplications - 1);
        // SUCCESS ends this projectile, leaving the children to carry on. INVALID discards it. Any
        // other result leaves it flying, and the split is retried on a later tick.
        if (split == TalismanExecutor.SplitResult.SUCCESS) {
            this.remainingSplitApplications = 0;
            this.resolved = true;
            this.m_146870_();
            return;
        }
        if (split == TalismanExecutor.SplitResult.INVALID) {
            resolveAndDiscard();
        }
    }

    private void resolveAndDiscard() {
        this.resolved = true;
        this.m_146870_();
    }

    /**
     * The filters reject, in order: the projectile itself, any talisman projectile, candidates
     * failing the two base checks, entities refused by the game-test isolation hook, the owner by
     * UUID, and already pierced entities. Living candidates must then pass the owner rules, while
     * other entities are accepted.
     */
    boolean canHitTarget(Entity candidate) {
        if (candidate == this
                || candidate instanceof TalismanProjectileEntity
                || !candidate.m_6084_()
                || !candidate.m_6087_()) {
            return false;
        }
        if (!GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(this, candidate)) {
            return false;
        }
        Entity owner = this.m_19749_();
        if (owner != null && owner.m_20148_().equals(candidate.m_20148_())) {
            return false;
        }
        if (this.piercedEntityUuids.contains(candidate.m_20148_())) {
            return false;
        }
        if (candidate instanceof LivingEntity living) {
            // A non-living owner becomes null here, which makes canHitLivingTarget reject every
            // living candidate.
            LivingEntity ownerLiving = owner instanceof LivingEntity livingOwner
                    ? livingOwner
                    : null;
            return canHitLivingTarget(ownerLiving, living);
        }
        return true;
    }

    boolean canTrackHomingTarget(LivingEntity candidate) {
        LivingEntity owner = ownerLiving();
        // Adds the summon friendliness rule on top of the hit filters, so a friendly entity may
        // still be hit but is never tracked.
        return owner != null
                && canHitTarget(candidate)
                && !SummonOwnerRules.isFriendlyTo(owner, candidate);
    }

    /** Whether the owner may lock onto the candidate as a homing target. */
    public static boolean canAcquireHomingTarget(
            @Nullable LivingEntity owner,
            @Nullable LivingEntity candidate) {
        // The static form for choosing a target before a projectile exists. It adds a same-level
        // rule and the self check, but has no pierced set or projectile self-filter.
        return owner != null
                && owner.m_6084_()
                && candidate != null
                && candidate != owner
                && owner.m_9236_() == candidate.m_9236_()
                && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                owner,
                candidate)
                && candidate.m_6084_()
                && candidate.m_6087_()
                && canHitLivingTarget(owner, candidate)
                && !SummonOwnerRules.isFriendlyTo(owner, candidate);
    }

    void rememberHomingTarget(LivingEntity target) {
        // Only the target already requested by UUID is refreshed. Other entities, or a target in
        // another level, leave the state unchanged.
        if (target == null
                || targetUuid == null
                || !targetUuid.equals(target.m_20148_())
                || target.m_9236_() != this.m_9236_()) {
            return;
        }
        targetReference = target;
        targetLastKnownBlockPos = target.m_20183_().m_7949_();
    }

    /** Binds the live target and its last known block position together. */
    void setHomingTarget(@Nullable LivingEntity target) {
        // A null or cross-level target clears all three fields instead of leaving a stale UUID
        // behind.
        if (target == null || target.m_9236_() != this.m_9236_()) {
            clearHomingTarget();
            return;
        }
        targetUuid = target.m_20148_();
        targetReference = target;
        targetLastKnownBlockPos = target.m_20183_().m_7949_();
    }

    /** Removes every transient tracking field together with its stable UUID. */
    void clearHomingTarget() {
        targetUuid = null;
        targetReference = null;
        targetLastKnownBlockPos = null;
    }

    /**
     * Whether a requested target that cannot currently be found should be kept, because it may
     * only be unloaded rather than gone.
     */
    boolean shouldPreserveMissingHomingTarget(
            ServerLevel server,
            UUID requestedTarget) {
        // The target is dropped on a UUID mismatch, or on removal for any reason other than
        // UNLOADED_TO_CHUNK. With no last known position it is kept. Otherwise the position must
        // be valid, and the target is kept only while m_143319_ reports false for that chunk.
        if (server == null || requestedTarget == null
                || targetUuid == null
                || !requestedTarget.equals(targetUuid)) {
            return false;
        }
        if (targetReference != null
                && requestedTarget.equals(targetReference.m_20148_())) {
            Entity.RemovalReason reason = targetReference.m_146911_();
            if (reason != null) {
                targetReference = null;
                // Any removal other than chunk unloading means the target is gone.
                if (reason != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                    return false;
                }
            }
        }
        if (targetLastKnownBlockPos == null) {
            return true;
        }
        if (!isValidTargetLastKnownPosition(server, targetLastKnownBlockPos)) {
            return false;
        }
        return !server.m_143319_(
                new ChunkPos(targetLastKnownBlockPos).m_45588_());
    }

    /** Whether the last known target position, if set, lies inside the level's build height and border. */
    boolean hasValidTargetLastKnownPosition(ServerLevel server) {
        // A position without a target UUID counts as invalid; with neither set, the state counts
        // as valid.
        return targetLastKnownBlockPos == null
                || targetUuid != null
                && isValidTargetLastKnownPosition(server, targetLastKnownBlockPos);
    }

    private void initializeHomingTarget(
            @Nullable UUID target,
            @Nullable BlockPos lastKnownBlockPos) {
        targetUuid = target;
        targetReference = null;
        // A position is kept only together with a target UUID.
        targetLastKnownBlockPos = target == null || lastKnownBlockPos == null
                ? null
                : lastKnownBlockPos.m_7949_();
        // If the target is already live on this server, its actual position replaces the supplied
        // one.
        if (target != null && this.m_9236_() instanceof ServerLevel server) {
            Entity resolved = server.m_8791_(target);
            if (resolved instanceof LivingEntity living) {
                rememberHomingTarget(living);
            }
        }
    }

    private static boolean isValidTargetLastKnownPosition(
            ServerLevel server,
            BlockPos position) {
        // The Y range runs from the minimum height inclusive to the maximum height exclusive, and
        // the level's border must also accept the position.
        return position.m_123342_() >= server.m_141937_()
                && position.m_123342_() < server.m_151558_()
                && server.m_6857_().m_61937_(position);
    }

    private static boolean canHitLivingTarget(
            @Nullable LivingEntity owner,
            LivingEntity candidate) {
        // Without an owner, no living entity may be hit. Every soul-state, summon, sect-combat and
        // own-dome rule must allow the hit.
        return owner != null
                && SoulStateHandler.canOrdinaryAffect(owner, candidate)
                && !SummonOwnerRules.isOwnCreatureOrMount(owner, candidate)
                && SectCombatHandler.canTargetOffensiveEffect(owner, candidate)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(candidate, owner);
    }

    @Nullable
    public LivingEntity ownerLiving() {
        // Requires the base owner to match the stored UUID, so an owner set on the base class
        // alone is ignored.
        return this.m_19749_() instanceof LivingEntity living
                && this.ownerUuid != null
                && this.ownerUuid.equals(living.m_20148_())
                ? living
                : null;
    }

    @Nullable
    private LivingEntity resolveOwner(ServerLevel server) {
        if (this.ownerUuid == null) {
            return null;
        }
        // An entity found under the UUID but in a different level counts as missing.
        Entity entity = server.m_8791_(this.ownerUuid);
        return entity instanceof LivingEntity living && living.m_9236_() == server
                ? living
                : null;
    }

    public CompoundTag encodedPlan() {
        return this.encodedPlan.m_6426_();
    }

    public int cursor() {
        return this.cursor;
    }

    public float damageMultiplier() {
        return this.damageMultiplier;
    }

    public float destructionMultiplier() {
        return this.destructionMultiplier;
    }

    public int remainingSplitApplications() {
        return this.remainingSplitApplications;
    }

    public int homingSpreadIndex() {
        return this.homingSpreadIndex;
    }

    public int homingGraceTicks() {
        return this.homingGraceTicks;
    }

    public int splitGeneration() {
        return this.splitGeneration;
    }

    public float inheritedReflectionMultiplier() {
        return this.inheritedReflectionMultiplier;
    }

    public TalismanManifestationType manifestationType() {
        return this.manifestationType;
    }

    public TalismanExecutionSource executionSource() {
        return this.executionSource;
    }

    public boolean homing() {
        return this.homing;
    }

    public int remainingPierces() {
        return this.remainingPierces;
    }

    public int pullApplications() {
        return this.pullApplications;
    }

    public int evolutionApplications(TalismanEvolutionType type) {
        // A null type reports zero applications instead of failing.
        return type == null ? 0 : extraApplications.getOrDefault(type, 0);
    }

    public boolean hasEvolution(TalismanEvolutionType type) {
        return evolutionApplications(type) > 0;
    }

    @Nullable
    public UUID targetUuid() {
        return this.targetUuid;
    }

    public void setInheritedReflectionMultiplier(float multiplier) {
        // NaN or infinite values reset the multiplier to 1.0.
        this.inheritedReflectionMultiplier = Float.isFinite(multiplier)
                ? Mth.m_14036_(multiplier, 1.0F, 8.0F)
                : 1.0F;
    }

    /**
     * Rebinds an already-created carrier to a fully validated replacement owner.
     */
    public boolean reflectFrom(LivingEntity newOwner, Vec3 newVelocity, float multiplier) {
        // Every condition must hold: a live new owner in this level that passes its own soul
        // check, a finite and non-negligible velocity, and a projectile that is neither removed
        // nor resolved. Otherwise nothing changes.
        if (newOwner == null
                || !newOwner.m_6084_()
                || newOwner.m_9236_() != this.m_9236_()
                || !SoulStateHandler.canOrdinaryAffect(newOwner, newOwner)
                || !TalismanProjectileSupport.finite(newVelocity)
                || newVelocity.m_82556_() < 1.0E-8D
                || this.m_213877_()
                || this.resolved) {
            return false;
        }
        this.m_5602_(newOwner);
        this.ownerUuid = newOwner.m_20148_();
        this.ownerMissingTicks = 0;
        // Drop any homing target chosen for the previous owner.
        this.clearHomingTarget();
        // Reflections compound: 1.5 and then 2.0 gives 3.0, still inside the 1..8 clamp.
        this.setInheritedReflectionMultiplier(this.inheritedReflectionMultiplier * multiplier);
        this.m_20256_(newVelocity);
        TalismanProjectileFlightRuntime.updateRotation(this, newVelocity);
        this.f_19812_ = true;
        this.f_19864_ = true;
        return true;
    }

    public TalismanExecutionGuard.Context executionContext() {
        // A new Context is built on each call from the stored lineage and depth.
        return new TalismanExecutionGuard.Context(this.lineageId, this.depth);
    }

    public UUID soundGroupId() {
        return this.soundGroupId;
    }

    private int contactOperationCost() {
        // The cost depends only on manifestationType. Piercing and terminal contacts each claim it
        // once.
        return CompiledTalismanOperation.projectileContactOperationCost(
                this.manifestationType);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Fields specific to this projectile are read after the base entity data.
        TalismanProjectilePersistence.read(this, tag);
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        TalismanProjectilePersistence.write(this, tag);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // This is the only channel that carries this projectile's state to clients, because no
        // synched data is defined.
        TalismanProjectilePersistence.writeSpawn(this, buffer);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf additionalData) {
        TalismanProjectilePersistence.readSpawn(this, additionalData);
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        // NetworkHooks builds the spawn packet so that writeSpawnData is sent along with it.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private boolean validateSavedPlan() {
        // prepareServerTick calls this only when planValidated is false.
        return TalismanProjectilePersistence.validateSavedPlan(this);
    }

    private void normalizeExpiry(long now) {
        // Runs before every expiry comparison in prepareServerTick.
        TalismanProjectilePersistence.normalizeExpiry(this, now);
    }
}
