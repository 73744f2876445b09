/*
 * Runs a fixed-position, owner-bound timed effect that stays pinned to an anchor point. On each
 * server-side update it re-anchors itself and hands control to NineHeavensThunderPrisonHandler. It
 * then advances an active age up to MAX_ACTIVE_TICKS, after which it enters a release phase that
 * counts OUTRO_TICKS before calling m_146870_. Synced values set by configure are read back
 * through accessors that re-clamp them, and they are saved and sent at spawn. Alongside them the
 * entity keeps a bounded per-target dwell map and a FIFO queue of pending warning facts, which the
 * handler reads and changes through the public methods. A weather lease is acquired, renewed and
 * released through NineHeavensThunderWeatherSavedData.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.NineHeavensThunderWeatherSavedData;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NineHeavensThunderPrisonEntity extends Entity
        implements IEntityAdditionalSpawnData {

    public static final double RADIUS = 36.0D;
    public static final double LOWER_Y = -2.0D;
    public static final double UPPER_Y = 18.0D;
    /**
     * The active age stops at this value; the update that reaches it runs one last domain tick and
     * then finishes with EXPIRED.
     */
    public static final int MAX_ACTIVE_TICKS = 2400;
    /**
     * The release age counts up to this value and stays there; removal is only considered once it
     * is reached.
     */
    public static final int OUTRO_TICKS = 40;
    /**
     * How many consecutive unresolved-owner updates are allowed before giving up: in the active
     * phase the prison finishes with OWNER_LOST, and in an EXPIRED release with queued warnings
     * the queue is dropped. The same count is used as the post-load wait before an EXPIRED release
     * may be removed.
     */
    public static final int OWNER_RESOLUTION_GRACE_TICKS = 40;
    /**
     * Once this many targets are tracked, putTargetState ignores new ids but still updates the
     * ones already present.
     */
    public static final int MAX_TARGET_STATES = 256;
    /**
     * When the queue holds this many facts, enqueuePendingWarning returns false, and loading reads
     * no more than this many.
     */
    public static final int MAX_PENDING_WARNING_FACTS = 4096;
    /**
     * nonZeroSeed substitutes this for a seed of 0, so visualSeed never returns 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1313363024;
    /**
     * Every accessor below is registered for this class and given its default in m_8097_; the
     * server writes them through f_19804_, and the public accessors read them back with clamping.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> DATA_OWNER_SECT_ID =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> DATA_GENERATION =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_135028_);
    /**
     * Holds ReleaseReason.networkId as a byte; ACTIVE (0) is the only value that counts as the
     * active phase.
     */
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_STRIKE_SEQUENCE =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_135028_);
    /**
     * Reset to the stasis result at the start of every server update, then set back to true by any
     * branch that pauses the update.
     */
    private static final EntityDataAccessor<Boolean> DATA_VISUALLY_HELD =
            SynchedEntityData.m_135353_(NineHeavensThunderPrisonEntity.class,
                    EntityDataSerializers.f_135035_);

    /**
     * Dwell state for each target, capped at MAX_TARGET_STATES; it is cleared by configure,
     * beginRelease and loading, and saved sorted by UUID.
     */
    private final Map<UUID, TargetStayState> targetStates = new HashMap<>();
    /**
     * Facts are appended at the tail, each taking the next strike sequence, and consumed from the
     * head. The queue survives an EXPIRED release so the handler can still flush it.
     */
    private final ArrayDeque<PendingWarningFact> pendingWarnings = new ArrayDeque<>();
    /**
     * The position keepAnchored forces the entity back to. It is the zero vector until configure,
     * loading or spawn data sets it.
     */
    private Vec3 anchor = Vec3.f_82478_;
    /**
     * Cached owner that owner() replaces whenever it is null, m_213877_, in another level, or
     * carries a different UUID.
     */
    @Nullable
    private LivingEntity ownerRef;
    /**
     * Counts consecutive updates in which the owner could not be resolved. It stops at
     * OWNER_RESOLUTION_GRACE_TICKS, returns to 0 on any successful resolution, and is saved.
     */
    private int ownerResolutionGraceAge;
    /**
     * Only set by loading with an EXPIRED reason. It blocks removal until
     * OWNER_RESOLUTION_GRACE_TICKS release updates have passed since the load.
     */
    private int freshLoadReleaseGraceAge;
    private boolean freshLoadReleaseGraceRequired;
    /**
     * Snapshot returned by the weather saved data; it is passed back on later tryAcquire calls and
     * saved only together with the lease flag.
     */
    @Nullable
    private NineHeavensThunderWeatherSavedData.WeatherSnapshot weatherSnapshotFallback;
    private boolean weatherLeaseHeld;
    /**
     * Only meaningful in the active phase: beginRelease clears it, and both save and load drop it
     * outside ACTIVE.
     */
    private boolean ambientStrikePending;

    /**
     * Both base flags are set here, so they also hold for instances created by loading or by spawn
     * packets.
     */
    public NineHeavensThunderPrisonEntity(EntityType<? extends NineHeavensThunderPrisonEntity> type,
                                          Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Call on the server before the entity is used. It throws IllegalArgumentException for a null
     * owner or a null or non-finite center. Every transient field is reset, so a reused instance
     * starts clean. A null sect id is stored as "", a negative generation or damage becomes 0, and
     * a zero seed is replaced. The final keepAnchored moves the entity to the center at once.
     */
    public void configure(LivingEntity owner, Vec3 center, long generation, int visualSeed,
                          float attemptedDamage, @Nullable String ownerSectId) {
        if (owner == null || center == null || !finite(center)) {
            throw new IllegalArgumentException(
                    "Nine Heavens Thunder Prison requires a living owner and finite center");
        }
        this.ownerRef = owner;
        this.anchor = center;
        this.targetStates.clear();
        this.pendingWarnings.clear();
        this.ownerResolutionGraceAge = 0;
        this.freshLoadReleaseGraceAge = 0;
        this.freshLoadReleaseGraceRequired = false;
        this.weatherSnapshotFallback = null;
        this.weatherLeaseHeld = false;
        this.ambientStrikePending = false;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, ownerSectId == null ? "" : ownerSectId);
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, generation));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, attemptedDamage));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_STRIKE_SEQUENCE, 0);
        this.f_19804_.m_135381_(DATA_VISUALLY_HELD, false);
        keepAnchored();
    }

    /**
     * Every DATA_ accessor declared above needs a default here before it can be set or read. The
     * seed default uses the fallback so that it is not zero.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_SECT_ID, "");
        this.f_19804_.m_135372_(DATA_GENERATION, 0L);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_DAMAGE, 0.0F);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_STRIKE_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_VISUALLY_HELD, false);
    }

    @Override
    public void m_8119_() {
        // When the level's f_46443_ flag is set, only the base update and re-anchoring run: ages
        // never advance and the handler is never called.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            keepAnchored();
            return;
        }
        // A non-ServerLevel level that lacks the f_46443_ flag ends the update with m_146870_.
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            m_146870_();
            return;
        }
        keepAnchored();
        // The controller tick comes before the stasis check, so it still runs on updates that are
        // then held.
        NineHeavensThunderPrisonHandler.onControllerTick(serverLevel, this);
        // A held update publishes the held flag and returns before any owner check, age change or
        // base update.
        boolean authorityHeld = TimeStasisHandler.pauseEntityTickInStoppedTime(this);
        f_19804_.m_135381_(DATA_VISUALLY_HELD, authorityHeld);
        if (authorityHeld) {
            return;
        }
        if (isActivePhase()) {
            LivingEntity resolvedOwner = owner(serverLevel);
            // Wait a short grace period for the owner to resolve before giving up.
            if (resolvedOwner == null || resolvedOwner.m_213877_()
                    || resolvedOwner.m_9236_() != serverLevel) {
                // While the owner is missing, the counter rises by one per update and stops at 40.
                // For example, an owner in another level for 40 straight updates triggers
                // OWNER_LOST on the 40th.
                f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
                ownerResolutionGraceAge = Math.min(
                        OWNER_RESOLUTION_GRACE_TICKS, ownerResolutionGraceAge + 1);
                if (ownerResolutionGraceAge >= OWNER_RESOLUTION_GRACE_TICKS) {
                    NineHeavensThunderPrisonHandler.finish(this, ReleaseReason.OWNER_LOST);
                }
                return;
            }
            // Resetting here means the 40 unresolved updates must be consecutive.
            ownerResolutionGraceAge = 0;
            // An owner that resolves but has m_6084_ false ends the prison immediately, without
            // any grace.
            if (!resolvedOwner.m_6084_()) {
                NineHeavensThunderPrisonHandler.finish(this, ReleaseReason.OWNER_LOST);
                return;
            }
            // A frozen owner freezes the prison as well; the held update returns before the base
            // update runs.
            if (TimeStasisHandler.isEntityStopped(resolvedOwner)) {
                f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
                return;
            }
        } else {
            // Release phase: a frozen owner still pauses the outro countdown.
            LivingEntity releaseOwner = owner(serverLevel);
            if (releaseOwner != null && TimeStasisHandler.isEntityStopped(releaseOwner)) {
                f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
                return;
            }
            // Only an EXPIRED release keeps queued warnings. It tries to resolve the owner with
            // the same 40-update grace, but on timeout it drops the queue instead of finishing
            // again.
            if (releaseReason() == ReleaseReason.EXPIRED && !pendingWarnings.isEmpty()) {
                if (releaseOwner == null || releaseOwner.m_213877_()
                        || releaseOwner.m_9236_() != serverLevel) {
                    f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
                    ownerResolutionGraceAge = Math.min(
                            OWNER_RESOLUTION_GRACE_TICKS, ownerResolutionGraceAge + 1);
                    if (ownerResolutionGraceAge >= OWNER_RESOLUTION_GRACE_TICKS) {
                        pendingWarnings.clear();
                    }
                    return;
                }
                ownerResolutionGraceAge = 0;
                // A dead owner drops the queue; a live one lets the handler flush it this update.
                if (!releaseOwner.m_6084_()) {
                    pendingWarnings.clear();
                } else {
                    NineHeavensThunderPrisonHandler.flushPendingWarningsAtExpiry(
                            serverLevel, this);
                }
            }
        }
        // The base update runs only after every gate has passed, and re-anchoring straight after
        // it undoes any displacement it caused.
        super.m_8119_();
        keepAnchored();
        if (!isActivePhase()) {
            // The release age stops at OUTRO_TICKS, so once it is reached later updates keep
            // seeing 40.
            int nextReleaseAge = Math.min(OUTRO_TICKS, releaseAge() + 1);
            f_19804_.m_135381_(DATA_RELEASE_AGE, nextReleaseAge);
            // After a load in EXPIRED, this counter must reach 40 before removal is allowed. A
            // release age saved at 40 would otherwise allow removal on the first update.
            if (releaseReason() == ReleaseReason.EXPIRED && freshLoadReleaseGraceRequired) {
                freshLoadReleaseGraceAge = Math.min(
                        OWNER_RESOLUTION_GRACE_TICKS, freshLoadReleaseGraceAge + 1);
                if (freshLoadReleaseGraceAge >= OWNER_RESOLUTION_GRACE_TICKS) {
                    freshLoadReleaseGraceRequired = false;
                }
            }
            // Warnings still queued at the end of the outro are dropped and logged, so they cannot
            // keep the entity alive forever.
            if (nextReleaseAge >= OUTRO_TICKS && !pendingWarnings.isEmpty()) {
                int abandoned = pendingWarnings.size();
                pendingWarnings.clear();
                TeldavoCultivationMod.LOGGER.warn(
                        "[{}] 九霄雷獄 {} 退場 {} ticks 仍無法建立 {} 道警示，"
                                + "已安全釋放權威與區塊票",
                        "teldavo_cultivation", m_20148_(), OUTRO_TICKS, abandoned);
            }
            // Removal requires a finished outro, an empty queue and a finished post-load grace.
            // For EXPIRED it also requires the handler to report no unresolved strikes, which can
            // keep the entity past the outro.
            if (nextReleaseAge >= OUTRO_TICKS && pendingWarnings.isEmpty()
                    && !freshLoadReleaseGraceRequired
                    && (releaseReason() != ReleaseReason.EXPIRED
                    || !NineHeavensThunderPrisonHandler.hasUnresolvedStrikes(
                    serverLevel, this))) {
                this.m_146870_();
            }
            return;
        }
        // Ambient strikes are processed before the domain tick on every active update. At age 2399
        // the next update reaches 2400, runs the domain tick once more and finishes with EXPIRED.
        int nextAge = Math.min(MAX_ACTIVE_TICKS, activeAge() + 1);
        f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        NineHeavensThunderPrisonHandler.processAmbientStrikeTick(serverLevel, this);
        if (nextAge >= MAX_ACTIVE_TICKS) {
            NineHeavensThunderPrisonHandler.processDomainTick(serverLevel, this);
            NineHeavensThunderPrisonHandler.finish(this, ReleaseReason.EXPIRED);
            return;
        }
        NineHeavensThunderPrisonHandler.processDomainTick(serverLevel, this);
    }

    // Pins the entity to its anchor with no motion.
    private void keepAnchored() {
        m_20256_(Vec3.f_82478_);
        // The position is reset only when m_82557_ between the current position and the anchor
        // exceeds 1.0E-12, so an entity already at its anchor is left where it is.
        if (m_20182_().m_82557_(anchor) > 1.0E-12D) {
            m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        }
    }

    /**
     * Null and ACTIVE become TEST_CLEANUP, because ACTIVE cannot end a prison. The method returns
     * false once release has begun, so the first reason wins and the release age is not reset.
     * Target states, ambient pending and post-load grace are cleared, and the warning queue is
     * kept only for EXPIRED.
     */
    public boolean beginRelease(@Nullable ReleaseReason reason) {
        ReleaseReason terminal = reason == null || reason == ReleaseReason.ACTIVE
                ? ReleaseReason.TEST_CLEANUP : reason;
        if (!isActivePhase()) {
            return false;
        }
        f_19804_.m_135381_(DATA_RELEASE_REASON, terminal.networkId());
        f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        targetStates.clear();
        ambientStrikePending = false;
        freshLoadReleaseGraceAge = 0;
        freshLoadReleaseGraceRequired = false;
        if (terminal != ReleaseReason.EXPIRED) {
            pendingWarnings.clear();
        }
        return true;
    }

    /**
     * This and the overrides below either do nothing or return false, so these base hooks never
     * change the entity's state; its position is governed by keepAnchored.
     */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        return false;
    }

    @Override
    public void m_7334_(@NotNull Entity entity) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_271807_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    public Vec3 center() {
        return anchor;
    }

    /**
     * Returns null only when no owner was stored, as before configure or after loading a tag
     * without "owner".
     */
    @Nullable
    public UUID ownerUuid() {
        return f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    /**
     * Returns null for a null level or a missing UUID. A stale cache is refreshed through
     * level.m_8791_, and a lookup that yields no LivingEntity caches and returns null.
     */
    @Nullable
    public LivingEntity owner(net.minecraft.server.level.ServerLevel level) {
        UUID ownerId = ownerUuid();
        if (ownerId == null || level == null) {
            return null;
        }
        if (ownerRef == null || ownerRef.m_213877_() || ownerRef.m_9236_() != level
                || !ownerId.equals(ownerRef.m_20148_())) {
            Entity entity = level.m_8791_(ownerId);
            ownerRef = entity instanceof LivingEntity livingEntity ? livingEntity : null;
        }
        return ownerRef;
    }

    public String ownerSectId() {
        return f_19804_.m_135370_(DATA_OWNER_SECT_ID);
    }

    public long generation() {
        return Math.max(0L, f_19804_.m_135370_(DATA_GENERATION));
    }

    public int visualSeed() {
        return nonZeroSeed(f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public float attemptedDamage() {
        return Math.max(0.0F, f_19804_.m_135370_(DATA_DAMAGE));
    }

    /**
     * Ignored when the level's f_46443_ flag is set or once release has begun; negative values are
     * stored as 0.
     */
    public void commitAttemptedDamage(float attemptedDamage) {
        if (!m_9236_().f_46443_ && isActivePhase()) {
            f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, attemptedDamage));
        }
    }

    public int activeAge() {
        return Mth.m_14045_(f_19804_.m_135370_(DATA_ACTIVE_AGE), 0, MAX_ACTIVE_TICKS);
    }

    /**
     * Unknown stored ids decode to TEST_CLEANUP, so a bad value never reads back as ACTIVE.
     */
    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    public boolean isActivePhase() {
        return releaseReason() == ReleaseReason.ACTIVE;
    }

    public int releaseAge() {
        return Math.max(0, f_19804_.m_135370_(DATA_RELEASE_AGE));
    }

    public int strikeSequence() {
        return Math.max(0, f_19804_.m_135370_(DATA_STRIKE_SEQUENCE));
    }

    public boolean isVisuallyHeld() {
        return f_19804_.m_135370_(DATA_VISUALLY_HELD);
    }

    /**
     * Advances and returns the stored sequence, for example 5 gives 6. Integer.MAX_VALUE wraps to
     * 1, so every returned value is positive, which matters because loading discards facts with a
     * sequence of 0 or less.
     */
    public int nextStrikeSequence() {
        int next = strikeSequence() == Integer.MAX_VALUE ? 1 : strikeSequence() + 1;
        f_19804_.m_135381_(DATA_STRIKE_SEQUENCE, next);
        return next;
    }

    /**
     * Unknown ids get the shared NEW state (dwell 0), and nothing is inserted.
     */
    public TargetStayState targetState(UUID targetId) {
        return targetStates.getOrDefault(targetId, TargetStayState.NEW);
    }

    /**
     * Null arguments are ignored. An existing id is always updated, but a new id is dropped
     * silently once 256 targets are tracked. A negative dwell is stored as 0.
     */
    public void putTargetState(UUID targetId, TargetStayState state) {
        if (targetId == null || state == null) {
            return;
        }
        if (targetStates.containsKey(targetId) || targetStates.size() < MAX_TARGET_STATES) {
            targetStates.put(targetId, state.sanitized());
        }
    }

    /**
     * A null or empty set clears every target rather than keeping none by accident.
     */
    public void retainTargetStates(Set<UUID> targetIds) {
        if (targetIds == null || targetIds.isEmpty()) {
            targetStates.clear();
            return;
        }
        targetStates.keySet().removeIf(id -> !targetIds.contains(id));
    }

    public void clearTargetStates() {
        targetStates.clear();
    }

    public int trackedTargetCount() {
        return targetStates.size();
    }

    public Map<UUID, TargetStayState> targetStatesSnapshot() {
        return Map.copyOf(targetStates);
    }

    /**
     * Returns false, without using a strike sequence, for a null target, a null or non-finite
     * position, or a full queue. An accepted fact takes the next strike sequence, and a negative
     * dwell is stored as 0.
     */
    public boolean enqueuePendingWarning(UUID targetId, Vec3 lockedPosition, int threatTier,
                                         int earnedDwellTicks) {
        if (targetId == null || !finite(lockedPosition)
                || pendingWarnings.size() >= MAX_PENDING_WARNING_FACTS) {
            return false;
        }
        pendingWarnings.addLast(new PendingWarningFact(
                targetId, lockedPosition, Mth.m_14045_(threatTier, 0, 2),
                nextStrikeSequence(), Math.max(0, earnedDwellTicks)));
        return true;
    }

    /**
     * Reads the head without removing it; returns null when the queue is empty.
     */
    @Nullable
    public PendingWarningFact pendingWarning() {
        return pendingWarnings.peekFirst();
    }

    @Nullable
    public PendingWarningFact pollPendingWarning() {
        return pendingWarnings.pollFirst();
    }

    public int pendingWarningCount() {
        return pendingWarnings.size();
    }

    /**
     * The list copy keeps queue order and does not change when the queue does.
     */
    public List<PendingWarningFact> pendingWarningsSnapshot() {
        return List.copyOf(pendingWarnings);
    }

    public void clearPendingWarnings() {
        pendingWarnings.clear();
    }

    /**
     * Works only in this entity's own level and while active. The earlier snapshot is passed back
     * to tryAcquire. A permitted cast stores the new snapshot, but weatherLeaseHeld follows
     * leaseAcquired, so a cast can be permitted without a lease.
     */
    public boolean acquireWeatherLease(net.minecraft.server.level.ServerLevel level) {
        if (level == null || m_9236_() != level || !isActivePhase()) {
            return false;
        }
        NineHeavensThunderWeatherSavedData.AcquireResult result =
                NineHeavensThunderWeatherSavedData.tryAcquire(
                        level, this, weatherSnapshotFallback);
        if (!result.permitsCast()) {
            return false;
        }
        weatherSnapshotFallback = result.snapshot();
        weatherLeaseHeld = result.leaseAcquired();
        return true;
    }

    /**
     * When the heartbeat succeeds, a missing snapshot is fetched with acquire, and the lease
     * counts as held only if a snapshot exists. When it fails, the method falls back to
     * acquireWeatherLease, which refuses outside the active phase.
     */
    public boolean heartbeatWeatherLease(net.minecraft.server.level.ServerLevel level) {
        if (NineHeavensThunderWeatherSavedData.heartbeat(level, this)) {
            if (weatherSnapshotFallback == null) {
                weatherSnapshotFallback =
                        NineHeavensThunderWeatherSavedData.acquire(level, this);
            }
            weatherLeaseHeld = weatherSnapshotFallback != null;
            return true;
        }
        return acquireWeatherLease(level);
    }

    /**
     * Local lease state is cleared even when the level is null or the saved data reports nothing
     * released; the return value only reports the saved-data result.
     */
    public boolean releaseWeatherLease(net.minecraft.server.level.ServerLevel level) {
        boolean released = level != null
                && NineHeavensThunderWeatherSavedData.release(level, m_20148_());
        weatherLeaseHeld = false;
        weatherSnapshotFallback = null;
        return released;
    }

    public boolean weatherLeaseHeldForGameTest() {
        return weatherLeaseHeld;
    }

    public boolean ambientStrikePending() {
        return ambientStrikePending;
    }

    /**
     * Ignored when the level's f_46443_ flag is set.
     */
    public void setAmbientStrikePending(boolean pending) {
        if (!m_9236_().f_46443_) {
            ambientStrikePending = pending;
        }
    }

    @Nullable
    public NineHeavensThunderWeatherSavedData.WeatherSnapshot weatherSnapshotForGameTest() {
        return weatherSnapshotFallback;
    }

    /**
     * Calls m_146870_ directly, skipping the release phase and its outro count.
     */
    public void discardImmediately() {
        this.m_146870_();
    }

    /**
     * ownerRef is cleared so the owner is looked up again after loading. A missing or non-finite
     * anchor falls back to the current position. The release reason is normalised through
     * fromNetworkId, so unknown ids load as TEST_CLEANUP.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        ownerRef = null;
        boolean hasAnchor = tag.m_128441_("anchor_x") && tag.m_128441_("anchor_y")
                && tag.m_128441_("anchor_z");
        Vec3 restored = hasAnchor
                ? new Vec3(tag.m_128459_("anchor_x"), tag.m_128459_("anchor_y"),
                tag.m_128459_("anchor_z")) : m_20182_();
        anchor = finite(restored) ? restored : m_20182_();
        ownerResolutionGraceAge = Mth.m_14045_(
                tag.m_128451_("owner_resolution_grace_age"), 0, OWNER_RESOLUTION_GRACE_TICKS);
        f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner")
                ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_SECT_ID, tag.m_128461_("owner_sect_id"));
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, tag.m_128454_("generation")));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visual_seed")));
        f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, tag.m_128457_("damage")));
        f_19804_.m_135381_(DATA_ACTIVE_AGE,
                Mth.m_14045_(tag.m_128451_("active_age"), 0, MAX_ACTIVE_TICKS));
        f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(
                tag.m_128445_("release_reason")).networkId());
        f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, tag.m_128451_("release_age")));
        f_19804_.m_135381_(DATA_STRIKE_SEQUENCE, Math.max(0, tag.m_128451_("strike_sequence")));
        targetStates.clear();
        pendingWarnings.clear();
        ListTag states = tag.m_128437_("target_states", 10);
        int stateLimit = Math.min(states.size(), MAX_TARGET_STATES);
        // Only the first MAX_TARGET_STATES entries are read, and any entry without a target UUID
        // is skipped.
        for (int index = 0; index < stateLimit; index++) {
            CompoundTag stateTag = states.m_128728_(index);
            if (!stateTag.m_128403_("target")) {
                continue;
            }
            UUID targetId = stateTag.m_128342_("target");
            int dwell = Math.max(0, stateTag.m_128451_("dwell"));
            targetStates.put(targetId, new TargetStayState(dwell).sanitized());
            // Older saves stored pending warnings as a count or flag per target.
            int legacyPending = stateTag.m_128441_("pending_warnings")
                    ? Mth.m_14045_(stateTag.m_128451_("pending_warnings"), 0,
                    MAX_PENDING_WARNING_FACTS - pendingWarnings.size())
                    : stateTag.m_128471_("warning_pending") ? 1 : 0;
            // Legacy warnings are locked at the anchor, with the tier taken from the saved dwell,
            // and each one takes a strike sequence. A count is capped at the remaining room, so
            // with 4000 facts already queued at most 96 more are added.
            for (int warning = 0; warning < legacyPending; warning++) {
                enqueuePendingWarning(targetId, anchor,
                        NineHeavensThunderPrisonHandler.threatTierForDwell(dwell), dwell);
            }
        }
        // Facts missing a target, with a non-finite position, or with a sequence of 0 or less are
        // skipped.
        List<PendingWarningFact> restoredWarnings = new ArrayList<>();
        ListTag warningFacts = tag.m_128437_("pending_warning_facts", 10);
        int warningLimit = Math.min(warningFacts.size(), MAX_PENDING_WARNING_FACTS);
        for (int index = 0; index < warningLimit; index++) {
            CompoundTag factTag = warningFacts.m_128728_(index);
            if (!factTag.m_128403_("target")) {
                continue;
            }
            Vec3 position = new Vec3(
                    factTag.m_128459_("x"), factTag.m_128459_("y"), factTag.m_128459_("z"));
            int sequence = factTag.m_128451_("sequence");
            if (!finite(position) || sequence <= 0) {
                continue;
            }
            restoredWarnings.add(new PendingWarningFact(
                    factTag.m_128342_("target"), position,
                    Mth.m_14045_(factTag.m_128451_("threat_tier"), 0, 2), sequence,
                    Math.max(0, factTag.m_128451_("earned_dwell"))));
        }
        // Any restored facts replace the queue built from legacy entries. The strike sequence then
        // resumes from the tail: a tail of 17 makes the next enqueue use 18.
        if (!restoredWarnings.isEmpty()) {
            pendingWarnings.clear();
            restoredWarnings.stream()
                    .limit(MAX_PENDING_WARNING_FACTS)
                    .forEach(pendingWarnings::addLast);
            PendingWarningFact tail = pendingWarnings.peekLast();
            if (tail != null) {
                f_19804_.m_135381_(DATA_STRIKE_SEQUENCE, tail.sequence());
            }
        }
        freshLoadReleaseGraceAge = 0;
        // An EXPIRED release loaded from disk must wait out the grace count before removal; any
        // other reason needs no wait.
        freshLoadReleaseGraceRequired = releaseReason() == ReleaseReason.EXPIRED;
        weatherLeaseHeld = tag.m_128471_("weather_lease_held");
        // A lease is restored only together with a snapshot; without one, the flag is forced off
        // below.
        weatherSnapshotFallback = weatherLeaseHeld && tag.m_128425_("weather_snapshot", 10)
                ? NineHeavensThunderWeatherSavedData.WeatherSnapshot.fromNbt(
                tag.m_128469_("weather_snapshot")).sanitized()
                : null;
        if (weatherSnapshotFallback == null) {
            weatherLeaseHeld = false;
        }
        ambientStrikePending = tag.m_128471_("ambient_strike_pending") && isActivePhase();
        keepAnchored();
    }

    /**
     * Target states are written in UUID order and warnings in queue order. The lease flag is
     * written true only when a snapshot exists. The post-load grace fields are not saved, because
     * loading recomputes them.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128347_("anchor_x", anchor.f_82479_);
        tag.m_128347_("anchor_y", anchor.f_82480_);
        tag.m_128347_("anchor_z", anchor.f_82481_);
        UUID ownerId = ownerUuid();
        if (ownerId != null) {
            tag.m_128362_("owner", ownerId);
        }
        tag.m_128359_("owner_sect_id", ownerSectId());
        tag.m_128356_("generation", generation());
        tag.m_128405_("visual_seed", visualSeed());
        tag.m_128350_("damage", attemptedDamage());
        tag.m_128405_("active_age", activeAge());
        tag.m_128344_("release_reason", releaseReason().networkId());
        tag.m_128405_("release_age", releaseAge());
        tag.m_128405_("strike_sequence", strikeSequence());
        tag.m_128405_("owner_resolution_grace_age", ownerResolutionGraceAge);
        tag.m_128379_("weather_lease_held", weatherLeaseHeld && weatherSnapshotFallback != null);
        if (weatherLeaseHeld && weatherSnapshotFallback != null) {
            tag.m_128365_("weather_snapshot", weatherSnapshotFallback.toNbt());
        }
        tag.m_128379_("ambient_strike_pending", ambientStrikePending && isActivePhase());
        ListTag states = new ListTag();
        targetStates.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag stateTag = new CompoundTag();
                    stateTag.m_128362_("target", entry.getKey());
                    stateTag.m_128405_("dwell", entry.getValue().dwellTicks());
                    states.add(stateTag);
                });
        tag.m_128365_("target_states", states);
        ListTag warningFacts = new ListTag();
        for (PendingWarningFact fact : pendingWarnings) {
            CompoundTag factTag = new CompoundTag();
            factTag.m_128362_("target", fact.targetId());
            factTag.m_128347_("x", fact.lockedPosition().f_82479_);
            factTag.m_128347_("y", fact.lockedPosition().f_82480_);
            factTag.m_128347_("z", fact.lockedPosition().f_82481_);
            factTag.m_128405_("threat_tier", fact.threatTier());
            factTag.m_128405_("sequence", fact.sequence());
            factTag.m_128405_("earned_dwell", fact.earnedDwellTicks());
            warningFacts.add(factTag);
        }
        tag.m_128365_("pending_warning_facts", warningFacts);
    }

    /**
     * Field order must match readSpawnData exactly. Target states, pending warnings and weather
     * state are not sent.
     */
    @Override
    public void writeSpawnData(net.minecraft.network.FriendlyByteBuf buffer) {
        UUID ownerId = ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buffer.m_130077_(ownerId);
        }
        buffer.m_130072_(ownerSectId(), 128);
        writeVec3(buffer, anchor);
        buffer.writeLong(generation());
        buffer.writeInt(visualSeed());
        buffer.writeFloat(attemptedDamage());
        buffer.m_130130_(activeAge());
        buffer.writeByte(releaseReason().networkId());
        buffer.m_130130_(releaseAge());
        buffer.m_130130_(strikeSequence());
    }

    /**
     * A non-finite anchor becomes the zero vector here, whereas loading falls back to the current
     * position.
     */
    @Override
    public void readSpawnData(net.minecraft.network.FriendlyByteBuf buffer) {
        f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean()
                ? Optional.of(buffer.m_130259_()) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_SECT_ID, buffer.m_130136_(128));
        Vec3 restored = readVec3(buffer);
        anchor = finite(restored) ? restored : Vec3.f_82478_;
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, buffer.readLong()));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, buffer.readFloat()));
        f_19804_.m_135381_(DATA_ACTIVE_AGE,
                Mth.m_14045_(buffer.m_130242_(), 0, MAX_ACTIVE_TICKS));
        f_19804_.m_135381_(DATA_RELEASE_REASON,
                ReleaseReason.fromNetworkId(buffer.readByte()).networkId());
        f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        f_19804_.m_135381_(DATA_STRIKE_SEQUENCE, Math.max(0, buffer.m_130242_()));
        keepAnchored();
    }

    /**
     * Uses the NetworkHooks spawn packet so that writeSpawnData and readSpawnData carry the extra
     * fields.
     */
    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Ignored when the level's f_46443_ flag is set.
     */
    public void setActiveAgeForGameTest(int age) {
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(age, 0, MAX_ACTIVE_TICKS));
        }
    }

    /**
     * Returns false for null, so a single call covers both the null check and the finiteness
     * check.
     */
    private static boolean finite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_)
                && Double.isFinite(vec.f_82481_);
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    private static Vec3 readVec3(net.minecraft.network.FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec3(net.minecraft.network.FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    /**
     * These ids are saved and sent as a byte, so changing one would change how existing saves
     * load. fromNetworkId maps any unknown id, such as 9, to TEST_CLEANUP, which counts as
     * terminal.
     */
    public enum ReleaseReason {
        ACTIVE(0), EXPIRED(1), REPLACED(2), OWNER_LOST(3), TEST_CLEANUP(4);

        private final byte networkId;

        ReleaseReason(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() {
            return networkId;
        }

        public static ReleaseReason fromNetworkId(int id) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == id) {
                    return reason;
                }
            }
            return TEST_CLEANUP;
        }
    }

    /**
     * NEW is the shared zero-dwell default; sanitized turns a dwell of -5 into 0.
     */
    public record TargetStayState(int dwellTicks) {
        public static final TargetStayState NEW = new TargetStayState(0);

        public TargetStayState sanitized() {
            return new TargetStayState(Math.max(0, dwellTicks));
        }
    }

    /**
     * Built only by enqueuePendingWarning or loading, so the sequence is always positive and the
     * earned dwell is never negative.
     */
    public record PendingWarningFact(UUID targetId, Vec3 lockedPosition, int threatTier,
                                     int sequence, int earnedDwellTicks) {
    }
}
