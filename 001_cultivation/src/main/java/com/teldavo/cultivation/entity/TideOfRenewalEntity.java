/*
 * Runs a staggered heal-and-cleanse sequence over a fixed list of recipients, held at an anchor
 * point and driven one step per server tick. configure snapshots up to eight recipients and resets
 * every synchronized entry; each server tick then advances an active age, lets
 * TideOfRenewalHandler resolve at most one recipient whose scheduled age has come, and records the
 * result in synchronized counters and bit masks. Once a release reason other than ACTIVE is set,
 * the tick instead counts a release age and calls m_146870_ after OUTRO_TICKS. The same state
 * round-trips through NBT save/load and through spawn data, with every read clamped or defaulted
 * so malformed input cannot push indices past the recipient list.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.TideOfRenewalHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Headless server-side controller for the Tide of Renewal ability.
 *
 * <p>After {@link #configure} snapshots the bounded recipient set, all semantic ticks
 * run in {@link #m_8119_} on the server, resolving recipients one after another on a
 * fixed schedule. Clients only receive the spawn data and the synchronized data.</p>
 */
public final class TideOfRenewalEntity extends Entity implements IEntityAdditionalSpawnData {
    /** Maximum recipients accepted by one controller; configuration copies the first eight. */
    public static final int MAX_RECIPIENTS = 8;

    /** Active age of the first recipient arrival. */
    public static final int FIRST_ARRIVAL_ACTIVE_AGE = 1;

    /** Delay between individual recipient arrivals. */
    public static final int ARRIVAL_INTERVAL_TICKS = 8;

    /** Ticks the controller lingers after release before it is discarded. */
    public static final int OUTRO_TICKS = 20;
    /**
     * Consecutive ticks the active controller tolerates without resolving its owner; on the 21st
     * unresolved tick in a row it finishes with OWNER_LOST.
     */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 20;
    /**
     * Substituted wherever a visual seed of zero is seen, so every stored or returned seed is
     * non-zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x54494445;

    /** Controller release reason, synchronized to clients. */
    public enum ReleaseReason {
        ACTIVE(0), COMPLETED(1), OWNER_LOST(2), TEST_CLEANUP(3), SUPERSEDED(4);

        private final byte networkId;

        ReleaseReason(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() {
            return networkId;
        }

        /**
         * Any byte that matches no constant maps to TEST_CLEANUP, which is not ACTIVE, so a
         * corrupt or unknown release byte ends the active phase rather than restarting it.
         */
        public static ReleaseReason fromNetworkId(byte id) {
            for (ReleaseReason value : values()) {
                if (value.networkId == id) {
                    return value;
                }
            }
            return TEST_CLEANUP;
        }
    }

    /** Outcome of the last recipient arrival, synchronized to clients. */
    public enum ArrivalOutcome {
        PENDING(0), ARRIVED(1), SKIPPED_INVALID(2);

        private final byte networkId;

        ArrivalOutcome(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() {
            return networkId;
        }

        /**
         * Unknown bytes map to PENDING, the same value used before any arrival is recorded.
         */
        public static ArrivalOutcome fromNetworkId(byte id) {
            for (ArrivalOutcome value : values()) {
                if (value.networkId == id) {
                    return value;
                }
            }
            return PENDING;
        }
    }

    /** Server-side test/instrumentation hook. */
    public interface LifecycleListener {
        /**
         * Called after each active-age increment, before the arrival check for that tick, with the
         * age before and after the step.
         */
        default void onActiveAgeAdvanced(TideOfRenewalEntity entity, int previousActiveAge,
                int activeAge) {
        }

        /**
         * Called once per recorded arrival, including skipped ones; removedEffect is non-null only
         * when the arrival cleansed an effect.
         */
        default void onRecipientArrived(TideOfRenewalEntity entity, int recipientIndex,
                @Nullable UUID recipientUuid, int activeAge, float actualHeal,
                @Nullable MobEffect removedEffect, ArrivalOutcome outcome) {
        }

        /**
         * Called exactly once per controller, from the first successful beginRelease; later calls
         * return false and do not notify again.
         */
        default void onReleased(TideOfRenewalEntity entity, ReleaseReason reason,
                int activeAge) {
        }
    }

    /**
     * Schedule state lives in these synchronized entries rather than in plain fields, so the same
     * getters read it on either side; m_8097_ supplies defaults, and configure, NBT loading and
     * spawn-data reading overwrite them.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_TARGET_COUNT =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_NEXT_TARGET_INDEX =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ARRIVAL_SEQUENCE =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LAST_ARRIVAL_INDEX =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LAST_ARRIVAL_ACTIVE_AGE =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_LAST_ARRIVAL_OUTCOME =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_CLEANSED_MASK =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SKIPPED_MASK =
            SynchedEntityData.m_135353_(TideOfRenewalEntity.class, EntityDataSerializers.f_135028_);

    /**
     * These three lists are parallel: index i in each describes the same recipient, and all three
     * are cleared and refilled together so their sizes always match.
     */
    private final List<UUID> targetUuids = new ArrayList<>();
    private final List<Integer> targetEntityIds = new ArrayList<>();
    private final List<Vec3> fallbackCenters = new ArrayList<>();
    /**
     * Copy-on-write so a listener may add or remove listeners while a notification loop is
     * iterating without disturbing that loop.
     */
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    /**
     * Cached owner lookup; never saved, and reset to null on load so it is re-resolved by UUID.
     */
    @Nullable
    private LivingEntity ownerRef;
    /**
     * Position the controller is pinned to, set from the owner's center in configure and restored
     * on load or spawn.
     */
    private Vec3 anchor = Vec3.f_82478_;
    /**
     * Kept non-negative by every path that assigns it.
     */
    private float healAmount;
    /**
     * Non-zero once configure, NBT loading or spawn-data reading has run, because each passes it
     * through nonZeroCastToken.
     */
    private long castToken;
    /**
     * Counts only consecutive ticks without an owner; any tick that resolves the owner resets it
     * to zero.
     */
    private int unresolvedOwnerTicks;

    public TideOfRenewalEntity(EntityType<? extends TideOfRenewalEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Stores the recipient sequence and starts the active phase.
     *
     * @param owner caster whose snapshot produced the recipients.
     * @param recipients ordered recipients; order controls staggered arrivals.
     * @param visualSeed client variation seed; zero is replaced by a fixed non-zero seed.
     * @param scaledHealAmount heal applied per recipient, clamped to zero or more.
     * @param uniqueCastToken cast identity; zero is replaced by a derived non-zero token.
     */
    public void configure(LivingEntity owner, List<? extends LivingEntity> recipients,
            int visualSeed, float scaledHealAmount, long uniqueCastToken) {
        // An empty list is rejected because a controller with zero targets would have nothing to
        // schedule.
        if (owner == null || recipients == null || recipients.isEmpty()) {
            throw new IllegalArgumentException("Tide of Renewal requires an owner and recipients");
        }
        // Clearing first makes a second configure call replace the previous recipient set instead
        // of appending to it.
        targetUuids.clear();
        targetEntityIds.clear();
        fallbackCenters.clear();
        // Recipients past the eighth are dropped, keeping every index below MAX_RECIPIENTS so the
        // one-bit-per-index masks fit in an int.
        List<? extends LivingEntity> bounded = recipients.stream().limit(MAX_RECIPIENTS).toList();
        for (LivingEntity target : bounded) {
            targetUuids.add(target.m_20148_());
            targetEntityIds.add(target.m_19879_());
            fallbackCenters.add(centerOf(target));
        }
        this.ownerRef = owner;
        this.anchor = centerOf(owner);
        // Negative heal values become zero, e.g. -3.0 is stored as 0.0.
        this.healAmount = Math.max(0.0f, scaledHealAmount);
        // The raw seed is passed here, but nonZeroCastToken normalizes it itself, so the derived
        // token matches what loading or spawn reading would compute.
        this.castToken = nonZeroCastToken(uniqueCastToken, owner.m_20148_(), visualSeed);
        this.unresolvedOwnerTicks = 0;

        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_TARGET_COUNT, targetUuids.size());
        this.f_19804_.m_135381_(DATA_NEXT_TARGET_INDEX, 0);
        this.f_19804_.m_135381_(DATA_ARRIVAL_SEQUENCE, 0);
        // -1 marks that no arrival has been recorded yet; real indices start at 0.
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_INDEX, -1);
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_ACTIVE_AGE, -1);
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_OUTCOME, ArrivalOutcome.PENDING.networkId());
        this.f_19804_.m_135381_(DATA_CLEANSED_MASK, 0);
        this.f_19804_.m_135381_(DATA_SKIPPED_MASK, 0);
        // Moves the controller onto the owner's center right away instead of waiting for the next
        // tick.
        keepAnchored();
    }

    @Override
    protected void m_8097_() {
        // Defaults mirror the reset values in configure, except that the owner is absent and the
        // seed is already the non-zero fallback.
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, 0);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_TARGET_COUNT, 0);
        this.f_19804_.m_135372_(DATA_NEXT_TARGET_INDEX, 0);
        this.f_19804_.m_135372_(DATA_ARRIVAL_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_LAST_ARRIVAL_INDEX, -1);
        this.f_19804_.m_135372_(DATA_LAST_ARRIVAL_ACTIVE_AGE, -1);
        this.f_19804_.m_135372_(DATA_LAST_ARRIVAL_OUTCOME, ArrivalOutcome.PENDING.networkId());
        this.f_19804_.m_135372_(DATA_CLEANSED_MASK, 0);
        this.f_19804_.m_135372_(DATA_SKIPPED_MASK, 0);
    }

    @Override
    public void m_8119_() {
        // When the level's f_46443_ flag is set, only the base tick and re-anchoring run, so no
        // schedule state is advanced there.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            keepAnchored();
            return;
        }
        // A level that is neither flagged nor a ServerLevel cannot resolve entities by UUID, so
        // the controller calls m_146870_ at once.
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            m_146870_();
            return;
        }

        keepAnchored();
        // The handler hook runs every tick in both phases, before owner checks, so it runs even on
        // ticks where the controller then returns early.
        TideOfRenewalHandler.onControllerTick(serverLevel, this);

        LivingEntity owner = owner(serverLevel);
        // A released controller only counts down its outro; the owner is still resolved so
        // isFrozen can honour a stopped owner.
        if (!isActivePhase()) {
            tickReleased(owner);
            return;
        }
        if (owner == null) {
            // Pre-increment means ticks 1 through 20 of absence simply wait; the 21st consecutive
            // unresolved tick reaches finish.
            if (++unresolvedOwnerTicks <= OWNER_RESOLVE_GRACE_TICKS) {
                return;
            }
            TideOfRenewalHandler.finish(this, ReleaseReason.OWNER_LOST);
            return;
        }
        unresolvedOwnerTicks = 0;
        // An owner that was found but fails the m_6084_ check, reports m_213877_, or sits in
        // another level ends the cast immediately, without the grace period.
        if (!owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != serverLevel) {
            TideOfRenewalHandler.finish(this, ReleaseReason.OWNER_LOST);
            return;
        }
        // While frozen, neither age nor arrivals advance, so the whole schedule shifts later by
        // the frozen duration.
        if (isFrozen(owner)) {
            return;
        }

        super.m_8119_();
        int previousAge = activeAge();
        int nextAge = previousAge + 1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onActiveAgeAdvanced(this, previousAge, nextAge);
        }
        // Rechecked because listeners receive this entity and may have released it during the age
        // notification.
        if (!isActivePhase()) {
            return;
        }

        // At most one recipient is resolved per tick; if the age has jumped past several scheduled
        // ages, the remaining ones arrive on successive ticks.
        int target = nextTargetIndex();
        // With ARRIVAL_INTERVAL_TICKS of 8, indices 0, 1 and 2 arrive at active ages 1, 9 and 17;
        // a three-recipient cast completes on the tick of age 17.
        if (target < targetCount() && nextAge >= scheduledArrivalAge(target)) {
            TideOfRenewalHandler.ArrivalResult result =
                    TideOfRenewalHandler.resolveArrival(serverLevel, this, owner, target);
            recordArrival(target, nextAge, result);
        }
        // Completion is checked on the same tick as the last arrival, so no extra idle tick
        // follows it.
        if (nextTargetIndex() >= targetCount()) {
            TideOfRenewalHandler.finish(this, ReleaseReason.COMPLETED);
        }
    }

    private void tickReleased(@Nullable LivingEntity owner) {
        if (isFrozen(owner)) {
            return;
        }
        super.m_8119_();
        keepAnchored();
        // Release age starts at 0 in beginRelease, so m_146870_ is called on the 20th unfrozen
        // tick after release; frozen ticks do not count.
        int release = releaseAge() + 1;
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, release);
        if (release >= OUTRO_TICKS) {
            m_146870_();
        }
    }

    private boolean isFrozen(@Nullable LivingEntity owner) {
        // Paused while time is stopped for this controller or for its owner.
        return TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || (owner != null && TimeStasisHandler.isEntityStopped(owner));
    }

    /**
     * Zeroes motion every call and moves the entity only when it has drifted by more than a tiny
     * tolerance from the anchor, avoiding a position write on ticks where nothing moved.
     */
    private void keepAnchored() {
        this.m_20256_(Vec3.f_82478_);
        if (this.m_20182_().m_82557_(anchor) > 1.0e-12) {
            this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        }
    }

    private void recordArrival(int index, int activeAge,
            @Nullable TideOfRenewalHandler.ArrivalResult result) {
        // A null result from the handler is recorded as a skipped arrival, so the index still
        // advances.
        TideOfRenewalHandler.ArrivalResult safe = result == null
                ? TideOfRenewalHandler.ArrivalResult.skipped()
                : result;
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_INDEX, index);
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_ACTIVE_AGE, activeAge);
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_OUTCOME, safe.outcome().networkId());
        // The sequence grows by one per recorded arrival, letting observers tell two arrivals
        // apart even when the index and outcome fields repeat.
        this.f_19804_.m_135381_(DATA_ARRIVAL_SEQUENCE, arrivalSequence() + 1);
        if (safe.removedEffect() != null) {
            // Each recipient owns bit 1 << index; for index 2 this ORs in 4. Earlier bits are
            // preserved.
            this.f_19804_.m_135381_(DATA_CLEANSED_MASK, cleansedMask() | (1 << index));
        }
        // The cleansed and skipped bits are set independently, so one arrival can set both if it
        // carries a removed effect and a skipped outcome.
        if (safe.outcome() == ArrivalOutcome.SKIPPED_INVALID) {
            this.f_19804_.m_135381_(DATA_SKIPPED_MASK, skippedMask() | (1 << index));
        }
        // Advances past the recipient whatever the outcome, so a skipped recipient is never
        // retried.
        this.f_19804_.m_135381_(DATA_NEXT_TARGET_INDEX, index + 1);
        UUID target = targetUuid(index);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onRecipientArrived(this, index, target, activeAge,
                    safe.actualHeal(), safe.removedEffect(), safe.outcome());
        }
    }

    /** Starts terminal cleanup; valid only from {@link ReleaseReason#ACTIVE}. */
    public boolean beginRelease(@Nullable ReleaseReason reason) {
        // A null reason is treated as TEST_CLEANUP rather than rejected.
        ReleaseReason safe = reason == null ? ReleaseReason.TEST_CLEANUP : reason;
        // Returns false when already released or when asked to release into ACTIVE, which keeps
        // the transition one-way and the onReleased notification single.
        if (!isActivePhase() || safe == ReleaseReason.ACTIVE) {
            return false;
        }
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, safe.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onReleased(this, safe, activeAge());
        }
        return true;
    }

    @Nullable
    public LivingEntity owner(ServerLevel serverLevel) {
        // Returns null when no owner UUID is configured or no level is given.
        UUID configuredOwner = ownerUuid();
        if (serverLevel == null || configuredOwner == null) {
            return null;
        }
        // The cached reference is reused only while it is in this level, does not report
        // m_213877_, and still carries the configured UUID; otherwise the level is searched again.
        if (ownerRef != null && ownerRef.m_9236_() == serverLevel && !ownerRef.m_213877_()
                && configuredOwner.equals(ownerRef.m_20148_())) {
            return ownerRef;
        }
        Entity entity = serverLevel.m_8791_(configuredOwner);
        // A non-living entity with the owner's UUID is treated as no owner.
        ownerRef = entity instanceof LivingEntity living ? living : null;
        if (ownerRef != null) {
            // Refreshes the synchronized entity id, since the id found by UUID lookup may differ
            // from the one recorded at configure time.
            this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, ownerRef.m_19879_());
        }
        return ownerRef;
    }

    /** Resolves one recipient; null when it cannot be found in the given level. */
    @Nullable
    public LivingEntity target(ServerLevel serverLevel, int index) {
        UUID uuid = targetUuid(index);
        if (serverLevel == null || uuid == null) {
            return null;
        }
        Entity entity = serverLevel.m_8791_(uuid);
        if (!(entity instanceof LivingEntity living)) {
            return null;
        }
        // A successful lookup refreshes the stored entity id and fallback center, so
        // fallbackCenter later returns the last position seen rather than the cast-time one.
        if (index >= 0 && index < targetEntityIds.size()) {
            targetEntityIds.set(index, living.m_19879_());
        }
        if (index >= 0 && index < fallbackCenters.size()) {
            fallbackCenters.set(index, centerOf(living));
        }
        return living;
    }

    /** Configured owner, independent of current resolution. */
    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    public int visualSeed() {
        // Normalized again on read so even a zero stored directly into the entry is reported as
        // the non-zero fallback.
        return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public int activeAge() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    public boolean isActivePhase() {
        return releaseReason() == ReleaseReason.ACTIVE;
    }

    public int releaseAge() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_RELEASE_AGE));
    }

    public int targetCount() {
        // Clamped to 0..MAX_RECIPIENTS; for example a corrupt stored value of 12 reads as 8.
        return Mth.m_14045_(this.f_19804_.m_135370_(DATA_TARGET_COUNT), 0, MAX_RECIPIENTS);
    }

    public int nextTargetIndex() {
        // Clamped to the target count, so once every recipient has arrived this equals
        // targetCount().
        return Mth.m_14045_(this.f_19804_.m_135370_(DATA_NEXT_TARGET_INDEX), 0, targetCount());
    }

    public int arrivalSequence() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_ARRIVAL_SEQUENCE));
    }

    public int lastArrivalIndex() {
        return this.f_19804_.m_135370_(DATA_LAST_ARRIVAL_INDEX);
    }

    public int lastArrivalActiveAge() {
        return this.f_19804_.m_135370_(DATA_LAST_ARRIVAL_ACTIVE_AGE);
    }

    public ArrivalOutcome lastArrivalOutcome() {
        return ArrivalOutcome.fromNetworkId(this.f_19804_.m_135370_(DATA_LAST_ARRIVAL_OUTCOME));
    }

    public int cleansedMask() {
        return this.f_19804_.m_135370_(DATA_CLEANSED_MASK);
    }

    public boolean cleansedAt(int index) {
        // Indices outside 0..7 return false instead of shifting past the recipient bits.
        return index >= 0 && index < MAX_RECIPIENTS
                && (cleansedMask() & (1 << index)) != 0;
    }

    public int skippedMask() {
        return this.f_19804_.m_135370_(DATA_SKIPPED_MASK);
    }

    public boolean skippedAt(int index) {
        return index >= 0 && index < MAX_RECIPIENTS
                && (skippedMask() & (1 << index)) != 0;
    }

    public float healAmount() {
        return healAmount;
    }

    public long castToken() {
        return castToken;
    }

    public Vec3 anchor() {
        return anchor;
    }

    @Nullable
    public UUID targetUuid(int index) {
        return index >= 0 && index < targetUuids.size() ? targetUuids.get(index) : null;
    }

    public int targetEntityId(int index) {
        return index >= 0 && index < targetEntityIds.size() ? targetEntityIds.get(index) : 0;
    }

    /**
     * Out-of-range indices, including -1, fall back to the controller's anchor.
     */
    public Vec3 fallbackCenter(int index) {
        return index >= 0 && index < fallbackCenters.size()
                ? fallbackCenters.get(index) : anchor;
    }

    /** Active age at which the recipient at the given index arrives. */
    public static int scheduledArrivalAge(int index) {
        // Negative indices are treated as 0, so they schedule at FIRST_ARRIVAL_ACTIVE_AGE.
        return FIRST_ARRIVAL_ACTIVE_AGE + Math.max(0, index) * ARRIVAL_INTERVAL_TICKS;
    }

    public static Vec3 centerOf(LivingEntity entity) {
        // Adds half of m_20206_ to the y coordinate of m_20182_, leaving x and z unchanged.
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
    }

    /**
     * Null listeners are ignored so notification loops never meet a null entry.
     */
    public void addLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        if (listener != null) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void discardImmediately() {
        m_146870_();
    }

    /**
     * This and the next three overrides return false regardless of their arguments.
     */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // The cache and grace counter are not persisted; clearing them makes the owner resolve by
        // UUID on the next tick.
        ownerRef = null;
        unresolvedOwnerTicks = 0;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner")
                ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("owner_entity_id"));
        // The anchor must be read before readTargets, which uses it as the fallback for entries
        // without a valid saved center; a missing or non-finite anchor keeps the current position.
        anchor = readVec3(tag, "anchor", m_20182_());
        healAmount = Math.max(0.0f, tag.m_128457_("heal_amount"));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visual_seed")));
        // Derived after the seed and owner are stored, because a zero saved token is rebuilt from
        // both.
        castToken = nonZeroCastToken(tag.m_128454_("cast_token"), ownerUuid(), visualSeed());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, tag.m_128451_("active_age")));
        // Stored raw; releaseReason() maps unknown bytes to TEST_CLEANUP, so a bad value reads as
        // released.
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, tag.m_128445_("release_reason"));
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, tag.m_128451_("release_age")));
        this.f_19804_.m_135381_(DATA_NEXT_TARGET_INDEX, Math.max(0, tag.m_128451_("next_target_index")));
        this.f_19804_.m_135381_(DATA_ARRIVAL_SEQUENCE, Math.max(0, tag.m_128451_("arrival_sequence")));
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_INDEX, tag.m_128451_("last_arrival_index"));
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_ACTIVE_AGE, tag.m_128451_("last_arrival_active_age"));
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_OUTCOME, tag.m_128445_("last_arrival_outcome"));
        this.f_19804_.m_135381_(DATA_CLEANSED_MASK, tag.m_128451_("cleansed_mask"));
        this.f_19804_.m_135381_(DATA_SKIPPED_MASK, tag.m_128451_("skipped_mask"));
        // 10 is the NBT compound tag type
        readTargets(tag.m_128437_("targets", 10));
        this.f_19804_.m_135381_(DATA_TARGET_COUNT, targetUuids.size());
        // The index was stored before the targets were loaded, so it is clamped here against the
        // list size actually read.
        this.f_19804_.m_135381_(DATA_NEXT_TARGET_INDEX,
                Mth.m_14045_(this.f_19804_.m_135370_(DATA_NEXT_TARGET_INDEX), 0, targetUuids.size()));
        keepAnchored();
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        // The owner key is written only when present; loading checks for it and leaves the owner
        // empty otherwise.
        UUID configuredOwner = ownerUuid();
        if (configuredOwner != null) {
            tag.m_128362_("owner", configuredOwner);
        }
        tag.m_128405_("owner_entity_id", ownerEntityId());
        writeVec3(tag, "anchor", anchor);
        tag.m_128350_("heal_amount", healAmount());
        tag.m_128405_("visual_seed", visualSeed());
        tag.m_128356_("cast_token", castToken());
        tag.m_128405_("active_age", activeAge());
        // Values go through the normalizing getters, so a save never writes a zero seed, a
        // negative age or an index beyond the target count.
        tag.m_128344_("release_reason", releaseReason().networkId());
        tag.m_128405_("release_age", releaseAge());
        tag.m_128405_("next_target_index", nextTargetIndex());
        tag.m_128405_("arrival_sequence", arrivalSequence());
        tag.m_128405_("last_arrival_index", lastArrivalIndex());
        tag.m_128405_("last_arrival_active_age", lastArrivalActiveAge());
        tag.m_128344_("last_arrival_outcome", lastArrivalOutcome().networkId());
        tag.m_128405_("cleansed_mask", cleansedMask());
        tag.m_128405_("skipped_mask", skippedMask());
        tag.m_128365_("targets", writeTargets());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID configuredOwner = ownerUuid();
        // A presence flag precedes the UUID because an absent owner has no UUID to send;
        // readSpawnData reads the flag first.
        buffer.writeBoolean(configuredOwner != null);
        if (configuredOwner != null) {
            buffer.m_130077_(configuredOwner);
        }
        // Field order here must match readSpawnData exactly; each m_130130_ write is read by
        // m_130242_ and each writeInt by readInt at the same position.
        buffer.m_130130_(ownerEntityId());
        writeVec3(buffer, anchor);
        buffer.writeFloat(healAmount());
        buffer.writeLong(castToken());
        buffer.writeInt(visualSeed());
        buffer.m_130130_(activeAge());
        buffer.writeByte(releaseReason().networkId());
        buffer.m_130130_(releaseAge());
        buffer.m_130130_(targetCount());
        buffer.m_130130_(nextTargetIndex());
        buffer.m_130130_(arrivalSequence());
        buffer.writeInt(lastArrivalIndex());
        buffer.writeInt(lastArrivalActiveAge());
        buffer.writeByte(lastArrivalOutcome().networkId());
        buffer.writeInt(cleansedMask());
        buffer.writeInt(skippedMask());
        // Writes targetCount() entries, which never exceed the list sizes because configure and
        // loading fill the three lists together.
        for (int i = 0; i < targetCount(); i++) {
            buffer.m_130077_(targetUuids.get(i));
            buffer.m_130130_(targetEntityIds.get(i));
            writeVec3(buffer, fallbackCenters.get(i));
        }
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean()
                ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        anchor = readVec3(buffer);
        healAmount = Math.max(0.0f, buffer.readFloat());
        // Read before the seed but normalized only after it, since deriving a replacement for a
        // zero token needs visualSeed().
        castToken = buffer.readLong();
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        castToken = nonZeroCastToken(castToken, ownerUuid(), visualSeed());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, buffer.readByte());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        // The count is clamped before the loop so a malformed buffer cannot make it read more than
        // eight entries.
        int count = Mth.m_14045_(buffer.m_130242_(), 0, MAX_RECIPIENTS);
        this.f_19804_.m_135381_(DATA_TARGET_COUNT, count);
        this.f_19804_.m_135381_(DATA_NEXT_TARGET_INDEX, Mth.m_14045_(buffer.m_130242_(), 0, count));
        this.f_19804_.m_135381_(DATA_ARRIVAL_SEQUENCE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_INDEX, buffer.readInt());
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_ACTIVE_AGE, buffer.readInt());
        this.f_19804_.m_135381_(DATA_LAST_ARRIVAL_OUTCOME, buffer.readByte());
        this.f_19804_.m_135381_(DATA_CLEANSED_MASK, buffer.readInt());
        this.f_19804_.m_135381_(DATA_SKIPPED_MASK, buffer.readInt());
        targetUuids.clear();
        targetEntityIds.clear();
        fallbackCenters.clear();
        for (int i = 0; i < count; i++) {
            targetUuids.add(buffer.m_130259_());
            targetEntityIds.add(buffer.m_130242_());
            fallbackCenters.add(readVec3(buffer));
        }
        keepAnchored();
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet carries the bytes from writeSpawnData, which is how the
        // recipient lists reach the other side.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private ListTag writeTargets() {
        ListTag list = new ListTag();
        for (int i = 0; i < targetUuids.size(); i++) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("uuid", targetUuids.get(i));
            tag.m_128405_("entity_id", targetEntityIds.get(i));
            writeVec3(tag, "fallback", fallbackCenters.get(i));
            list.add(tag);
        }
        return list;
    }

    private void readTargets(ListTag list) {
        targetUuids.clear();
        targetEntityIds.clear();
        fallbackCenters.clear();
        // At most eight entries are read; an entry without a "uuid" key is dropped entirely, so
        // all three lists stay the same length.
        for (int i = 0; i < Math.min(MAX_RECIPIENTS, list.size()); i++) {
            CompoundTag tag = list.m_128728_(i);
            if (!tag.m_128403_("uuid")) {
                continue;
            }
            targetUuids.add(tag.m_128342_("uuid"));
            targetEntityIds.add(tag.m_128451_("entity_id"));
            fallbackCenters.add(readVec3(tag, "fallback", anchor));
        }
    }

    private static Vec3 readVec3(CompoundTag tag, String key, Vec3 fallback) {
        // Requires the key to hold a compound; any other type or a missing key yields the
        // fallback.
        if (!tag.m_128425_(key, 10)) {
            return fallback;
        }
        CompoundTag value = tag.m_128469_(key);
        Vec3 read = new Vec3(value.m_128459_("x"), value.m_128459_("y"), value.m_128459_("z"));
        // Non-finite coordinates such as NaN or infinity fall back rather than becoming a
        // position.
        return isFinite(read) ? read : fallback;
    }

    private static void writeVec3(CompoundTag tag, String key, Vec3 vec) {
        CompoundTag value = new CompoundTag();
        value.m_128347_("x", vec.f_82479_);
        value.m_128347_("y", vec.f_82480_);
        value.m_128347_("z", vec.f_82481_);
        tag.m_128365_(key, value);
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        Vec3 read = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // Non-finite coordinates become Vec3.f_82478_, the same value the anchor field starts
        // with.
        return isFinite(read) ? read : Vec3.f_82478_;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static boolean isFinite(Vec3 vec) {
        return Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_);
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    private static long nonZeroCastToken(long token, @Nullable UUID owner, int visualSeed) {
        if (token != 0L) {
            return token;
        }
        // Folds the UUID's two halves together with XOR; a missing owner contributes 0.
        long ownerBits = owner == null ? 0L : owner.getMostSignificantBits()
                ^ owner.getLeastSignificantBits();
        // toUnsignedLong keeps negative seeds from sign-extending, so seed -1 contributes only the
        // low 32 bits instead of all 64.
        long fallback = ownerBits ^ Integer.toUnsignedLong(nonZeroSeed(visualSeed))
                ^ 0x54494445544F4B45L;
        // If the XOR happens to cancel to zero, the constant itself is returned, so the result is
        // never zero.
        return fallback != 0L ? fallback : 0x54494445544F4B45L;
    }
}
