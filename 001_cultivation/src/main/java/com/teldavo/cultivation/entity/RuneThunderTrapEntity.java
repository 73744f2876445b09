/*
 * Runs a stationary trap entity pinned to one block, whose state lives almost entirely in
 * synchronized entity data so clients see the same phase, ages and chain visuals. configure must
 * run before use, because it writes every synced field and sets the phase to ACTIVE. On the
 * server, each tick goes to RuneThunderTrapTicker. That ticker and RuneThunderTrapHandler call
 * back into beginRelease, claimDetonationSettlement and the chain methods to move the trap from
 * its active phase into a release phase. In the release phase, tickReleased counts release age and
 * removes the trap once its lifetime has passed and no chain is pending. Chain order is kept in
 * RuneThunderTrapChainState, saving and spawn data go through RuneThunderTrapPersistence, and
 * registered LifecycleListener objects are told of each phase change.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.RuneThunderTrapHandler;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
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

public final class RuneThunderTrapEntity extends Entity implements IEntityAdditionalSpawnData {
    public static final float MAX_HEALTH = 1.0F;
    /**
     * isArmed needs at least 20 active ticks, so reserveForChain refuses any trap younger than
     * this.
     */
    public static final int ARMING_TICKS = 20;
    /**
     * activeAge and setActiveAge both clamp into 0..1200, so stored active age never leaves this
     * range.
     */
    public static final int MAX_ACTIVE_TICKS = 20 * 60;
    /**
     * Counts toward release lifetimes: a TRIGGERED release lasts 10 + 2 + 16 = 28 ticks and an
     * EXPIRED one 10 + 18 = 28.
     */
    public static final int WRITING_TICKS = 10;
    /**
     * tickReleased fires impact feedback on the tick where a TRIGGERED trap's release age equals
     * exactly 2.
     */
    public static final int SKY_STRIKE_FALL_TICKS = 2;
    /**
     * advanceChainInterval saturates at this value and reports true once it is reached.
     */
    public static final int CHAIN_INTERVAL_TICKS = 6;
    public static final double HITBOX_WIDTH = 1.2D;
    public static final double HITBOX_HEIGHT = 0.25D;

    /**
     * advanceOwnerResolveGrace reports true on the 40th call after the last reset.
     */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 40;
    /**
     * Substituted for a zero seed by nonZeroSeed, so visualSeed never returns 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x52545450;

    /**
     * Copy-on-write lets a listener add or remove listeners while a notify loop runs; each loop
     * walks a snapshot, so no ConcurrentModificationException occurs.
     */
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the ordered chain targets; hasPendingChain and nextChainTargetUuid read straight from
     * it.
     */
    private final RuneThunderTrapChainState chainState = new RuneThunderTrapChainState();
    /**
     * Stays at BlockPos.f_121853_ until configure or restoreAnchor sets it.
     */
    private BlockPos anchor = BlockPos.f_121853_;
	    private int unresolvedOwnerTicks;
	    /**
	     * Cached owner, checked against the synced UUID on each use and cleared on load so a stale
	     * reference is never reused.
	     */
	    @Nullable private LivingEntity ownerRef;

    public RuneThunderTrapEntity(EntityType<? extends RuneThunderTrapEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Creates synced-data accessors owned by this entity class through
     * SynchedEntityData.m_135353_.
     */
    static <T> EntityDataAccessor<T> defineData(EntityDataSerializer<T> serializer) {
        return SynchedEntityData.m_135353_(RuneThunderTrapEntity.class, serializer);
    }

    /**
     * Throws on a null owner or anchor, then resets every synced field and the chain state.
     * Negative generation and damage are stored as 0, so -5 becomes 0 and -2.0 becomes 0.0, and a
     * zero seed is swapped for the fallback.
     */
    public void configure(LivingEntity owner, BlockPos anchor, long generation,
                          int visualSeed, float attemptedDamage) {
        if (owner == null || anchor == null) {
            throw new IllegalArgumentException("Rune Thunder Trap requires owner and anchor");
        }
        this.anchor = anchor.m_7949_();
        this.ownerRef = owner;
        this.chainState.clear();
	        this.unresolvedOwnerTicks = 0;
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_GENERATION, Math.max(0L, generation));
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_DAMAGE, Math.max(0.0F, attemptedDamage));
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_RELEASE_REASON,
                ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_DETONATION_RESOLVED, false);
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAINED_DETONATION, false);
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_QUEUED_BY, Optional.empty());
        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_INTERVAL_AGE, 0);
        clearChainVisual();
        keepAnchored();
    }

    @Override
    protected void m_8097_() {
        RuneThunderTrapSyncedData.define(this.f_19804_);
    }

    @Override
    public void m_8119_() {
        // When f_46443_ is set, only the base-entity tick runs and m_20256_ is reset to
        // Vec3.f_82478_. All game logic stays in the server branch below.
        if (this.m_9236_().f_46443_) {
            tickVanilla();
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        if (this.m_9236_() instanceof ServerLevel server) {
            RuneThunderTrapTicker.tick(server, this);
        } else {
            this.m_146870_();
        }
    }

    /**
     * Release age grows by one per tick and is capped at Integer.MAX_VALUE - 1, so the increment
     * never overflows. For a TRIGGERED trap, age 2 emits impact feedback and each tick with a
     * pending chain advances it. Removal waits for age 28 and an empty chain, so a pending chain
     * keeps the trap alive past its lifetime.
     */
    void tickReleased(ServerLevel server) {
        int age = Math.min(Integer.MAX_VALUE - 1, releaseAge() + 1);
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_RELEASE_AGE, age);
	        if (releaseReason() == ReleaseReason.TRIGGERED && age == SKY_STRIKE_FALL_TICKS) {
	            RuneThunderTrapHandler.emitImpactFeedback(server, this);
	        }
	        if (releaseReason() == ReleaseReason.TRIGGERED && hasPendingChain()) {
	            RuneThunderTrapHandler.advanceSerializedChain(server, this);
	        }
        if (!hasPendingChain() && age >= releaseLifetimeTicks()) {
            this.m_146870_();
        }
    }

    // Pins the trap to the centre of its anchor block, just above the surface.
    void keepAnchored() {
        this.m_20256_(Vec3.f_82478_);
        double x = anchor.m_123341_() + 0.5D;
        double y = anchor.m_123342_() + 0.02D;
        double z = anchor.m_123343_() + 0.5D;
        // Repositions only when m_20275_ reports drift above 1.0E-10, so a trap already in place
        // skips the position update.
        if (this.m_20275_(x, y, z) > 1.0E-10D) {
            this.m_6034_(x, y, z);
        }
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        if (this.m_9236_().f_46443_) {
            return isActivePhase();
        }
        if (!isActivePhase() || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        return RuneThunderTrapHandler.finish(this, ReleaseReason.DISMANTLED);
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
        return isActivePhase();
    }

    @Override
    public boolean m_6097_() {
        return isActivePhase();
    }

    @Override
    public boolean m_271807_() {
        return isActivePhase();
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    /**
     * A null or ACTIVE reason becomes TEST_CLEANUP, so the stored reason is always terminal. Only
     * the first release from the active phase succeeds; for example, finish(DISMANTLED) after a
     * TRIGGERED release returns false. The chained flag is kept only for TRIGGERED, and listeners
     * receive the active age at the moment of release.
     */
    public boolean beginRelease(ReleaseReason reason, boolean chainedDetonation) {
        ReleaseReason terminal = reason == null
                || reason == ReleaseReason.ACTIVE ? ReleaseReason.TEST_CLEANUP : reason;
        if (!isActivePhase() || terminal == ReleaseReason.ACTIVE) {
            return false;
        }
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_RELEASE_REASON, terminal.networkId());
	        // Resetting release age starts the countdown that tickReleased measures against
	        // releaseLifetimeTicks.
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_RELEASE_AGE, 0);
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAINED_DETONATION,
	                terminal == ReleaseReason.TRIGGERED && chainedDetonation);
	        // Dropping any chain reservation means a released trap is no longer counted as queued
	        // by a root.
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_QUEUED_BY, Optional.empty());
	        for (LifecycleListener listener : lifecycleListeners) {
	            listener.onReleased(this, terminal, activeAge());
        }
        return true;
    }

    /**
     * One-shot claim: the first call after a TRIGGERED release returns true and sets the resolved
     * flag, and later calls return false. Only configure clears the flag.
     */
    public boolean claimDetonationSettlement() {
	        if (releaseReason() != ReleaseReason.TRIGGERED || detonationResolved()) {
            return false;
        }
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_DETONATION_RESOLVED, true);
        return true;
    }

    public void installChain(List<RuneThunderTrapEntity> orderedTargets) {
        chainState.install(this, orderedTargets);
    }

    /**
     * The first root to reserve an armed, active trap wins, and later roots are refused until the
     * reservation is cleared. A trap with active age 15 is refused because it is not yet armed.
     */
    public boolean reserveForChain(UUID rootId) {
        if (rootId == null || !isActivePhase() || !isArmed() || isQueuedForChain()) {
            return false;
        }
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_QUEUED_BY, Optional.of(rootId));
        return true;
    }

    /**
     * Only the root that holds the reservation can clear it; a null or different UUID leaves it in
     * place.
     */
    public void clearChainReservation(UUID rootId) {
        if (rootId == null || !rootId.equals(queuedByUuid())) {
            return;
        }
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_QUEUED_BY, Optional.empty());
    }

    @Nullable
    public UUID nextChainTargetUuid() {
        return chainState.nextTargetUuid();
    }

    /**
     * Starting from 0, the first five calls return false and the sixth returns true. After that
     * the age stays at 6, so every further call returns true until configure resets it.
     */
    public boolean advanceChainInterval() {
        int next = Math.min(CHAIN_INTERVAL_TICKS, chainIntervalAge() + 1);
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_INTERVAL_AGE, next);
        return next >= CHAIN_INTERVAL_TICKS;
    }

    public void completeCurrentChainTarget(@Nullable Vec3 explodedPosition) {
        chainState.completeCurrent(this, explodedPosition);
    }

    void abandonPendingChain() {
        chainState.abandon(this);
    }

    void notifyChainQueued(UUID rootId, int order) {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onChainQueued(this, rootId, order);
        }
    }

    public BlockPos anchor() {
        return anchor;
    }

    @Nullable
    public UUID ownerUuid() {
	        return this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_OWNER_UUID).orElse(null);
    }

    /**
     * Reuses the cached owner only if it passes m_213877_, is in the same level and still has the
     * synced UUID. Otherwise it looks the UUID up with m_8791_ and caches the result, keeping null
     * when the found entity is not a LivingEntity.
     */
    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID ownerId = ownerUuid();
        if (level == null || ownerId == null) {
            return null;
        }
        if (ownerRef != null && !ownerRef.m_213877_()
                && ownerRef.m_9236_() == level && ownerId.equals(ownerRef.m_20148_())) {
            return ownerRef;
        }
        Entity entity = level.m_8791_(ownerId);
        ownerRef = entity instanceof LivingEntity living ? living : null;
        return ownerRef;
    }

    /**
     * This getter and the next few clamp again on read, so values arriving through sync or load
     * keep the ranges configure enforces.
     */
    public long generation() {
	        return Math.max(0L, this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_GENERATION));
    }

    public int visualSeed() {
	        return nonZeroSeed(this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_VISUAL_SEED));
    }

    public float attemptedDamage() {
	        return Math.max(0.0F, this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_DAMAGE));
    }

    public int activeAge() {
	        return Mth.m_14045_(this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_ACTIVE_AGE), 0,
	                MAX_ACTIVE_TICKS);
    }

    public boolean isArmed() {
        return isActivePhase() && activeAge() >= ARMING_TICKS;
    }

    /**
     * Unknown ids decode to ACTIVE, by way of fromNetworkId.
     */
    public ReleaseReason releaseReason() {
	        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(
	                RuneThunderTrapSyncedData.DATA_RELEASE_REASON));
    }

    public boolean isActivePhase() {
        return releaseReason() == ReleaseReason.ACTIVE;
    }

    public int releaseAge() {
	        return Math.max(0, this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_RELEASE_AGE));
    }

    public boolean detonationResolved() {
	        return this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_DETONATION_RESOLVED);
    }

    public boolean chainedDetonation() {
	        return this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_CHAINED_DETONATION);
    }

    @Nullable
    public UUID queuedByUuid() {
	        return this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_QUEUED_BY).orElse(null);
    }

    public boolean isQueuedForChain() {
        return queuedByUuid() != null;
    }

    public int chainIntervalAge() {
	        return Mth.m_14045_(this.f_19804_.m_135370_(
	                RuneThunderTrapSyncedData.DATA_CHAIN_INTERVAL_AGE), 0, CHAIN_INTERVAL_TICKS);
    }

    public boolean hasPendingChain() {
        return nextChainTargetUuid() != null;
    }

    public boolean hasChainVisualTarget() {
	        return this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_HAS_CHAIN_TARGET);
    }

    public Vec3 chainOrigin() {
	        return new Vec3(
	                this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_CHAIN_ORIGIN_X),
	                this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_CHAIN_ORIGIN_Y),
	                this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_CHAIN_ORIGIN_Z));
    }

    public Vec3 chainTarget() {
	        return new Vec3(
	                this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_CHAIN_TARGET_X),
	                this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_CHAIN_TARGET_Y),
	                this.f_19804_.m_135370_(RuneThunderTrapSyncedData.DATA_CHAIN_TARGET_Z));
    }

    /**
     * Release lifetimes in ticks: TRIGGERED 28, DISMANTLED 18, EXPIRED 28, REPLACED and OWNER_LOST
     * 14, TEST_CLEANUP and ACTIVE 1. The switch covers every constant, so adding a reason requires
     * a new case.
     */
    public int releaseLifetimeTicks() {
        return switch (releaseReason()) {
            case TRIGGERED -> WRITING_TICKS + SKY_STRIKE_FALL_TICKS + 16;
            case DISMANTLED -> 18;
            case EXPIRED -> WRITING_TICKS + 18;
            case REPLACED, OWNER_LOST -> 14;
            case TEST_CLEANUP -> 1;
            case ACTIVE -> 1;
        };
    }

    /**
     * Negative counts are passed to listeners as 0.
     */
    public void notifyDetonated(int hurtTargets, int shieldedTargets) {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onDetonated(this, activeAge(),
                    Math.max(0, hurtTargets), Math.max(0, shieldedTargets));
        }
    }

    public void discardImmediately() {
        this.m_146870_();
    }

    @Override
    public void m_142687_(@NotNull Entity.RemovalReason reason) {
        // Unloading to a chunk keeps the pending chain, while any other removal on a ServerLevel
        // abandons it before the base removal runs.
        if (!this.m_9236_().f_46443_
                && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && hasPendingChain()) {
            abandonPendingChain();
        }
        super.m_142687_(reason);
    }

    /**
     * Null listeners are ignored, and none are added to a trap that m_213877_ already reports
     * removed.
     */
    public void addLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        if (listener != null && !this.m_213877_()) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    void setChainOrigin(Vec3 position) {
        // A null or non-finite position falls back to the current position, and each coordinate is
        // narrowed to float for syncing.
        Vec3 safe = finite(position) ? position : this.m_20182_();
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_ORIGIN_X, (float) safe.f_82479_);
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_ORIGIN_Y, (float) safe.f_82480_);
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_ORIGIN_Z, (float) safe.f_82481_);
    }

    void setChainTarget(Vec3 position) {
        Vec3 safe = finite(position) ? position : this.m_20182_();
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_TARGET_X, (float) safe.f_82479_);
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_TARGET_Y, (float) safe.f_82480_);
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_TARGET_Z, (float) safe.f_82481_);
    }

    /**
     * Clears the visual flag and collapses origin and target onto the current position.
     */
    void clearChainVisual() {
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_HAS_CHAIN_TARGET, false);
        setChainOrigin(m_20182_());
        setChainTarget(m_20182_());
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // The cached owner is dropped before loading, so the next owner call resolves it again by
        // UUID.
        ownerRef = null;
        RuneThunderTrapPersistence.readSave(this, tag);
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        RuneThunderTrapPersistence.writeSave(this, tag);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        RuneThunderTrapPersistence.writeSpawn(this, buffer);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        RuneThunderTrapPersistence.readSpawn(this, buffer);
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    void restoreAnchor(BlockPos restoredAnchor) {
        // A null anchor falls back to BlockPos.f_121853_, as in the field's default.
        anchor = restoredAnchor == null ? BlockPos.f_121853_ : restoredAnchor.m_7949_();
    }

    void restoreChainQueue(CompoundTag tag) {
        chainState.readSave(tag);
    }

    void writeChainQueue(CompoundTag tag) {
        chainState.writeSave(tag);
    }

	    void resetOwnerResolveGrace() {
	        this.unresolvedOwnerTicks = 0;
	    }

	    /**
	     * Pre-increment: after resetOwnerResolveGrace, calls 1 to 39 return false and call 40
	     * returns true, and it stays true until the next reset.
	     */
	    boolean advanceOwnerResolveGrace() {
	        return ++this.unresolvedOwnerTicks >= OWNER_RESOLVE_GRACE_TICKS;
	    }

    void tickVanilla() {
        super.m_8119_();
    }

    /**
     * Clamps the age before storing, so 1500 is stored as 1200 and -3 as 0.
     */
    void setActiveAge(int age) {
	        this.f_19804_.m_135381_(RuneThunderTrapSyncedData.DATA_ACTIVE_AGE,
	                Mth.m_14045_(age, 0, MAX_ACTIVE_TICKS));
    }

    void notifyActiveAgeAdvanced(int previousAge, int currentAge) {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onActiveAgeAdvanced(this, previousAge, currentAge);
        }
    }

    void notifyArmed(int currentAge) {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onArmed(this, currentAge);
        }
    }

    /**
     * Applied both when writing and when reading the seed, so 0 is never exposed.
     */
    static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * Each reason is synced as a byte id from 0 to 6, and ACTIVE is the only non-terminal value.
     */
    public enum ReleaseReason {
        ACTIVE(0),
        TRIGGERED(1),
        DISMANTLED(2),
        EXPIRED(3),
        REPLACED(4),
        OWNER_LOST(5),
        TEST_CLEANUP(6);

        private final byte networkId;

        ReleaseReason(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() {
            return networkId;
        }

        /**
         * Compares the stored byte with the int argument, and any id without a match reads as
         * ACTIVE.
         */
        public static ReleaseReason fromNetworkId(int id) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == id) {
                    return reason;
                }
            }
            return ACTIVE;
        }
    }

    /**
     * Every callback defaults to doing nothing, so an implementation overrides only the events it
     * watches. Each is invoked synchronously from the matching notify or release method.
     */
    public interface LifecycleListener {
        default void onActiveAgeAdvanced(RuneThunderTrapEntity trap,
                                         int previousAge, int currentAge) {
        }

        default void onArmed(RuneThunderTrapEntity trap, int activeAge) {
        }

        default void onReleased(RuneThunderTrapEntity trap,
                                ReleaseReason reason, int activeAge) {
        }

        default void onChainQueued(RuneThunderTrapEntity trap,
                                   UUID rootId, int order) {
        }

        default void onDetonated(RuneThunderTrapEntity trap,
                                 int activeAge, int hurtTargets, int shieldedTargets) {
        }
    }
}
