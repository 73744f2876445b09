/*
 * Keeps a frost-armor effect entity pinned to its living owner, tracking a 500-tick active phase,
 * a 60-point absorption pool and per-target shard hit counts, followed by a 28-tick release phase
 * that ends in removal. On each server tick it resolves the owner by UUID, follows the owner's
 * position, lets FrostMirrorArmorHandler act, advances the active age and notifies listeners. The
 * handler's finish path and beginRelease move it into release. The visible state lives in synced
 * entity data, so clients see age, seed, hits and break direction, and saves and spawn data carry
 * the same fields. Shard hit counts and listeners stay in plain server-side fields.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
 * Frost Mirror Armor main-phase effect tied to one living cultivator.
 */
public final class FrostMirrorArmorEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Release ticks counted on the server after the active phase ends; reaching this count removes
     * the entity.
     */
    public static final int RELEASE_VISUAL_TICKS = 28;
    /**
     * The check is a strict greater-than, so the 21st consecutive unresolved tick finishes the
     * armor with OWNER_LOST.
     */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 20;
    /**
     * Used in place of a zero visual seed through nonZeroSeed, so zero is never stored or returned
     * as a seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1179798849;

    /**
     * Optional so an unset owner can be synced as empty; ownerUuid turns empty into null.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Refreshed from the owner on each active tick where the owner resolves; owner lookups here go
     * by UUID, not by this id.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ticks spent in the active phase, capped at 500 by the tick and when loading a save.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds a ReleaseReason network id; ACTIVE while the armor is up.
     */
    private static final EntityDataAccessor<Integer> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Starts at 60, only absorb lowers it, and refresh or configure refill it.
     */
    private static final EntityDataAccessor<Float> DATA_REMAINING_ABSORPTION =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Incremented once per absorbed hit, so each new hit changes a synced value even when the
     * amount repeats.
     */
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135028_);
    /**
     * -1 means no hit since the last configure or refresh.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_HIT_ACTIVE_AGE =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_AMOUNT =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Set only by beginRelease for a BROKEN release with a usable horizontal direction; the
     * default direction is +Z.
     */
    private static final EntityDataAccessor<Boolean> DATA_DIRECTIONAL_BREAK =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_BREAK_DIRECTION_X =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BREAK_DIRECTION_Z =
            SynchedEntityData.m_135353_(FrostMirrorArmorEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Cached owner, reused by owner() only while it matches the stored UUID, the level and is not
     * removed.
     */
    @Nullable
    private LivingEntity ownerRef;
    /**
     * Consecutive active ticks where owner() returned null; reset to 0 whenever the owner
     * resolves.
     */
    private int unresolvedOwnerTicks;
    /**
     * Server-side shard hits used per target UUID, cleared on configure, refresh and load, and
     * saved as the shardHits list.
     */
    private final Map<UUID, Integer> shardHitsByTarget = new HashMap<>();
    /**
     * Receives age advances and one release callback; emptied once release happens.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public FrostMirrorArmorEntity(EntityType<? extends FrostMirrorArmorEntity> type, Level level) {
        super(type, level);
        // Sets two entity flags at construction so movement comes only from the position set in
        // the tick, not from physics or gravity.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Binds the entity to an owner and resets every synced field to a fresh active state, then
     * places it at the owner's position. A null owner leaves everything untouched. Listeners and
     * shard counts from earlier use are dropped, so listeners must be added after this call.
     */
    public void configure(LivingEntity owner, int visualSeed) {
        if (owner == null) return;
        ownerRef = owner;
        unresolvedOwnerTicks = 0;
        shardHitsByTarget.clear();
        lifecycleListeners.clear();
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_ACTIVE, true);
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_REMAINING_ABSORPTION, 60.0F);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135381_(DATA_LAST_HIT_ACTIVE_AGE, -1);
        this.f_19804_.m_135381_(DATA_LAST_HIT_AMOUNT, 0.0F);
        this.f_19804_.m_135381_(DATA_DIRECTIONAL_BREAK, false);
        this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_X, 0.0F);
        this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_Z, 1.0F);
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
    }

    /** Restarts the 500-tick active envelope and refills the absorption pool. */
    public void refresh(int visualSeed) {
        // A released entity cannot be revived: refresh does nothing once the flag is false, the
        // entity is removed or a release reason is set. Owner, active flag and release fields keep
        // their values.
        if (!isActivePhase()) return;
        shardHitsByTarget.clear();
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_REMAINING_ABSORPTION, 60.0F);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135381_(DATA_LAST_HIT_ACTIVE_AGE, -1);
        this.f_19804_.m_135381_(DATA_LAST_HIT_AMOUNT, 0.0F);
        this.f_19804_.m_135381_(DATA_DIRECTIONAL_BREAK, false);
        this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_X, 0.0F);
        this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_Z, 1.0F);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ID, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_ACTIVE, false);
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_REMAINING_ABSORPTION, 60.0F);
        this.f_19804_.m_135372_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_LAST_HIT_ACTIVE_AGE, -1);
        this.f_19804_.m_135372_(DATA_LAST_HIT_AMOUNT, 0.0F);
        this.f_19804_.m_135372_(DATA_DIRECTIONAL_BREAK, false);
        this.f_19804_.m_135372_(DATA_BREAK_DIRECTION_X, 0.0F);
        this.f_19804_.m_135372_(DATA_BREAK_DIRECTION_Z, 1.0F);
    }

    @Override
    public void m_8119_() {
        // Clients only run the base tick and zero their motion; all lifecycle decisions happen on
        // the server.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;
        // Release phase: the base tick still runs, but no owner lookup or handler work is done.
        if (!isActivePhase()) {
            super.m_8119_();
            this.f_19804_.m_135381_(DATA_RELEASE_AGE, getReleaseAge() + 1);
            // releaseAge goes from 0 to 1 on the first release tick, so removal happens on the
            // 28th release tick.
            if (getReleaseAge() >= RELEASE_VISUAL_TICKS) this.m_146870_();
            return;
        }

        LivingEntity owner = owner(serverLevel);
        if (owner == null) {
            // Ticks 1 through 20 without an owner only wait; the return skips all owner-dependent
            // work on those ticks.
            if (++unresolvedOwnerTicks > OWNER_RESOLVE_GRACE_TICKS) {
                FrostMirrorArmorHandler.finish(this, ReleaseReason.OWNER_LOST, null);
            }
            return;
        }
        unresolvedOwnerTicks = 0;
        // Snapping to the owner and zeroing motion every tick keeps the entity from drifting away
        // from the owner.
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        this.m_20256_(Vec3.f_82478_);
        this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());

        // A dead or removed owner ends the armor with DEATH before the handler tick runs.
        if (!owner.m_6084_() || owner.m_213877_()) {
            FrostMirrorArmorHandler.finish(this, ReleaseReason.DEATH, null);
            return;
        }
        // The handler still runs during stopped time; only the aging and listener steps below are
        // paused.
        FrostMirrorArmorHandler.onControllerTick(serverLevel, this, owner);
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(owner)) {
            return;
        }
        super.m_8119_();
        int previousAge = getActiveAge();
        // Example: age 499 becomes 500, listeners see (499, 500), then the armor finishes as
        // EXPIRED; the cap keeps the age from passing 500.
        int nextAge = Math.min(500, previousAge + 1);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        // One assembly sound call per aged tick for ages 1 through 8, passing the age so each call
        // can differ.
        if (nextAge >= 1 && nextAge <= 8) {
            FrostMirrorArmorHandler.playAssemblyPieceSound(serverLevel, owner, nextAge);
        }
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without breaking the loop.
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, nextAge);
        }
        if (nextAge >= 500) {
            FrostMirrorArmorHandler.finish(this, ReleaseReason.EXPIRED, null);
        }
    }

    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID ownerUuid = ownerUuid();
        if (level == null || ownerUuid == null) return null;
        if (ownerRef != null && !ownerRef.m_213877_() && ownerRef.m_9236_() == level
                && ownerUuid.equals(ownerRef.m_20148_())) return ownerRef;
        Entity resolved = level.m_8791_(ownerUuid);
        ownerRef = resolved instanceof LivingEntity living ? living : null;
        return ownerRef;
    }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int getOwnerId() { return this.f_19804_.m_135370_(DATA_OWNER_ID); }
    /**
     * These getters floor negatives at zero on read; getLastHitActiveAge is left unclamped so -1
     * can mean no hit yet.
     */
    public int getActiveAge() { return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE)); }
    public int getVisualSeed() { return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED)); }
    /**
     * All three must hold: the synced flag, not removed, and reason ACTIVE. An unknown reason id
     * decodes as ACTIVE, so the flag and removal decide in that case.
     */
    public boolean isActivePhase() { return this.f_19804_.m_135370_(DATA_ACTIVE) && !this.m_213877_() && getReleaseReason() == ReleaseReason.ACTIVE; }
    public int getReleaseAge() { return Math.max(0, this.f_19804_.m_135370_(DATA_RELEASE_AGE)); }
    public ReleaseReason getReleaseReason() { return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON)); }
    public float getRemainingAbsorption() { return Math.max(0.0F, this.f_19804_.m_135370_(DATA_REMAINING_ABSORPTION)); }
    public int getHitSequence() { return Math.max(0, this.f_19804_.m_135370_(DATA_HIT_SEQUENCE)); }
    public int getLastHitActiveAge() { return this.f_19804_.m_135370_(DATA_LAST_HIT_ACTIVE_AGE); }
    public float getLastHitAmount() { return Math.max(0.0F, this.f_19804_.m_135370_(DATA_LAST_HIT_AMOUNT)); }
    public boolean hasDirectionalBreak() { return this.f_19804_.m_135370_(DATA_DIRECTIONAL_BREAK); }

    /**
     * Returns the unit horizontal break direction; a stored vector with squared length under 1e-8
     * falls back to +Z, the same as the default.
     */
    public Vec3 getBreakDirection() {
        Vec3 direction = new Vec3(
                this.f_19804_.m_135370_(DATA_BREAK_DIRECTION_X),
                0.0D,
                this.f_19804_.m_135370_(DATA_BREAK_DIRECTION_Z));
        return direction.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
    }

    /**
     * Takes as much of the damage as the pool holds and returns that amount. Example: pool 60,
     * damage 25 returns 25 and leaves 35; then damage 50 returns 35 and leaves 0. Release phase,
     * NaN, infinite or non-positive damage return 0 and record nothing.
     */
    public float absorb(float damage) {
        if (!isActivePhase() || !Float.isFinite(damage) || damage <= 0.0F) return 0.0F;
        float remaining = getRemainingAbsorption();
        float taken = Math.min(remaining, damage);
        // An empty pool records no hit, so the hit sequence counts only hits that absorbed
        // something.
        if (taken <= 0.0F) return 0.0F;
        remaining -= taken;
        if (remaining <= 0.0F) remaining = 0.0F;
        this.f_19804_.m_135381_(DATA_REMAINING_ABSORPTION, remaining);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, getHitSequence() + 1);
        this.f_19804_.m_135381_(DATA_LAST_HIT_ACTIVE_AGE, getActiveAge());
        this.f_19804_.m_135381_(DATA_LAST_HIT_AMOUNT, taken);
        return taken;
    }

    /**
     * Records shard impacts per target; returns false once the target has used up maximumHits.
     */
    public boolean tryClaimShardHit(UUID target, int maximumHits) {
        // Uses up one of the target's hits and returns true, or returns false without change once
        // the limit is reached; with maximumHits 2 the calls give true, true, false. Only removal
        // is checked, so claims still work during the release phase.
        if (target == null || maximumHits <= 0 || m_213877_()) return false;
        int used = shardHitsByTarget.getOrDefault(target, 0);
        if (used >= maximumHits) return false;
        shardHitsByTarget.put(target, used + 1);
        return true;
    }

    /**
     * Read-only check matching tryClaimShardHit's limit, without recording a hit and without the
     * removal check.
     */
    public boolean canHitTargetWithShard(UUID target, int maximumHits) {
        return target != null && maximumHits > 0
                && shardHitsByTarget.getOrDefault(target, 0) < maximumHits;
    }

    /**
     * Accepted only while active, so a listener added after release never gets a release callback.
     */
    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        if (listener != null && isActivePhase()) lifecycleListeners.add(listener);
    }

    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    /** Ends the active phase and starts the release visual. */
    public boolean beginRelease(ReleaseReason reason, @Nullable Vec3 direction) {
        if (!isActivePhase()) return false;
        ReleaseReason terminalReason = reason == null || reason == ReleaseReason.ACTIVE
                ? ReleaseReason.OWNER_LOST : reason;
        this.f_19804_.m_135381_(DATA_ACTIVE, false);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, terminalReason.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        // The Y part is dropped and X and Z are normalized, so (3, 5, 4) becomes (0.6, 0, 0.8); a
        // near-zero horizontal part leaves the break non-directional.
        if (terminalReason == ReleaseReason.BROKEN && direction != null) {
            Vec3 flattened = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
            if (flattened.m_82556_() >= 1.0E-8D) {
                flattened = flattened.m_82541_();
                this.f_19804_.m_135381_(DATA_DIRECTIONAL_BREAK, true);
                this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_X, (float) flattened.f_82479_);
                this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_Z, (float) flattened.f_82481_);
            }
        }
        // Listeners get the final active age and leftover absorption, then the list is emptied so
        // no release callback fires twice.
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onReleased(this, terminalReason, getActiveAge(), getRemainingAbsorption());
        }
        lifecycleListeners.clear();
        return true;
    }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        ownerRef = null;
        unresolvedOwnerTicks = 0;
        shardHitsByTarget.clear();
        lifecycleListeners.clear();
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ID, tag.m_128451_("ownerEntityId"));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(500, tag.m_128451_("activeAge"))));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        this.f_19804_.m_135381_(DATA_ACTIVE, tag.m_128471_("active"));
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, tag.m_128451_("releaseAge")));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(tag.m_128451_("releaseReason")).networkId());
        this.f_19804_.m_135381_(DATA_REMAINING_ABSORPTION, Math.max(0.0F,
                Math.min(60.0F, tag.m_128457_("remainingAbsorption"))));
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, tag.m_128451_("hitSequence")));
        this.f_19804_.m_135381_(DATA_LAST_HIT_ACTIVE_AGE, tag.m_128451_("lastHitActiveAge"));
        this.f_19804_.m_135381_(DATA_LAST_HIT_AMOUNT, Math.max(0.0F, tag.m_128457_("lastHitAmount")));
        this.f_19804_.m_135381_(DATA_DIRECTIONAL_BREAK, tag.m_128471_("directionalBreak"));
        this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_X, tag.m_128457_("breakDirectionX"));
        this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_Z, tag.m_128457_("breakDirectionZ"));
        // 10 = compound tag type
        ListTag hitRecords = tag.m_128437_("shardHits", 10);
        for (int index = 0; index < hitRecords.size(); index++) {
            CompoundTag record = hitRecords.m_128728_(index);
            // Records without a target are skipped, and negative counts load as 0.
            if (record.m_128403_("target")) {
                shardHitsByTarget.put(record.m_128342_("target"), Math.max(0, record.m_128451_("count")));
            }
        }
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID ownerUuid = ownerUuid();
        if (ownerUuid != null) tag.m_128362_("owner", ownerUuid);
        tag.m_128405_("ownerEntityId", getOwnerId());
        tag.m_128405_("activeAge", getActiveAge());
        tag.m_128405_("visualSeed", getVisualSeed());
        tag.m_128379_("active", this.f_19804_.m_135370_(DATA_ACTIVE));
        tag.m_128405_("releaseAge", getReleaseAge());
        tag.m_128405_("releaseReason", getReleaseReason().networkId());
        tag.m_128350_("remainingAbsorption", getRemainingAbsorption());
        tag.m_128405_("hitSequence", getHitSequence());
        tag.m_128405_("lastHitActiveAge", getLastHitActiveAge());
        tag.m_128350_("lastHitAmount", getLastHitAmount());
        tag.m_128379_("directionalBreak", hasDirectionalBreak());
        tag.m_128350_("breakDirectionX", (float) getBreakDirection().f_82479_);
        tag.m_128350_("breakDirectionZ", (float) getBreakDirection().f_82481_);
        ListTag hitRecords = new ListTag();
        shardHitsByTarget.forEach((target, count) -> {
            CompoundTag record = new CompoundTag();
            record.m_128362_("target", target);
            record.m_128405_("count", Math.max(0, count));
            hitRecords.add(record);
        });
        tag.m_128365_("shardHits", hitRecords);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID ownerUuid = ownerUuid();
        buffer.writeBoolean(ownerUuid != null);
        if (ownerUuid != null) buffer.m_130077_(ownerUuid);
        buffer.m_130130_(getOwnerId());
        buffer.m_130130_(getActiveAge());
        buffer.writeInt(getVisualSeed());
        buffer.writeBoolean(this.f_19804_.m_135370_(DATA_ACTIVE));
        buffer.m_130130_(getReleaseAge());
        buffer.m_130130_(getReleaseReason().networkId());
        buffer.writeFloat(getRemainingAbsorption());
        buffer.m_130130_(getHitSequence());
        buffer.m_130130_(getLastHitActiveAge());
        buffer.writeFloat(getLastHitAmount());
        buffer.writeBoolean(hasDirectionalBreak());
        buffer.writeFloat((float) getBreakDirection().f_82479_);
        buffer.writeFloat((float) getBreakDirection().f_82481_);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ID, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_ACTIVE, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(buffer.m_130242_()).networkId());
        this.f_19804_.m_135381_(DATA_REMAINING_ABSORPTION, Math.max(0.0F, buffer.readFloat()));
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_LAST_HIT_ACTIVE_AGE, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_LAST_HIT_AMOUNT, Math.max(0.0F, buffer.readFloat()));
        this.f_19804_.m_135381_(DATA_DIRECTIONAL_BREAK, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_X, buffer.readFloat());
        this.f_19804_.m_135381_(DATA_BREAK_DIRECTION_Z, buffer.readFloat());
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Maps 0 to NON_ZERO_SEED_FALLBACK and returns every other value unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * The network ids are written to synced data, saves and spawn data, so existing ids must not
     * change; ACTIVE is the only non-end state.
     */
    public enum ReleaseReason {
        ACTIVE(0),
        BROKEN(1),
        EXPIRED(2),
        DEATH(3),
        LOGOUT(4),
        DIMENSION_CHANGE(5),
        LEVEL_UNLOAD(6),
        SERVER_STOPPING(7),
        OWNER_LOST(8),
        TEST_CLEANUP(9);

        private final int networkId;
        ReleaseReason(int networkId) { this.networkId = networkId; }
        public int networkId() { return networkId; }
        /**
         * Linear search over the values; any unknown id decodes as ACTIVE.
         */
        public static ReleaseReason fromNetworkId(int networkId) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == networkId) return reason;
            }
            return ACTIVE;
        }
    }

    /**
     * Both callbacks default to doing nothing. onActiveAgeAdvanced runs on each server tick that
     * ages the entity, and onReleased runs once from beginRelease.
     */
    public interface LifecycleListener {
        default void onActiveAgeAdvanced(FrostMirrorArmorEntity entity, int previousAge, int nextAge) {}
        default void onReleased(FrostMirrorArmorEntity entity, ReleaseReason reason,
                                int finalActiveAge, float remainingAbsorption) {}
    }
}
