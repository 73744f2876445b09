/*
 * Tracks a Frost Mirror Armor effect that is bound to one living owner. On each server tick the
 * entity follows the owner, counts an active age up to a maximum and holds an absorption pool that
 * damage draws from. When the effect ends, it plays a fixed-length release phase and then discards
 * itself. Its state lives in synched entity data so clients receive it, and the same fields are
 * written to NBT and the spawn buffer with matching clamps. FrostMirrorArmorHandler drives it:
 * configure must run first because the active flag defaults to false, and every ending in tick
 * goes through FrostMirrorArmorHandler.finish with a ReleaseReason.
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
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Server-side lifecycle body for the authoritative Frost Mirror Armor effect. */
public final class FrostMirrorArmorEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Number of release-phase ticks before removal. tick adds one to the release age and then
     * discards the entity at 28 or more, so the discard happens on the 28th release tick.
     */
    public static final int RELEASE_VISUAL_TICKS = 28;

    /**
     * The owner lookup may fail for 20 ticks in a row; the 21st failure finishes the effect with
     * OWNER_LOST. The counter resets whenever the owner resolves.
     */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 20;
    /**
     * This value is not synched entity data. It reaches clients only through the spawn buffer and
     * survives reloads only through NBT.
     */
    private int maxActiveTicks = FrostMirrorArmorHandler.ACTIVE_DURATION_TICKS;

    // Base duration of 500 ticks, scaled by a multiplier clamped to 1..8.
    public void setDurationMultiplier(int multiplier) {
        // Worked cases: a multiplier of 3 gives three times the base, and 0 or a negative value
        // gives the base. Any value above 8 gives eight times the base. After a save or spawn-data
        // round trip, the result is clamped to between the base and 4000.
        maxActiveTicks = FrostMirrorArmorHandler.ACTIVE_DURATION_TICKS * Mth.clamp(multiplier, 1, 8);
    }

    public int maxActiveTicks() {
        return maxActiveTicks;
    }
    /**
     * Substituted by nonZeroSeed for any zero seed, so getVisualSeed never returns zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1179798849;

    /**
     * Each accessor below must also be given a default in defineSynchedData, or reads of it fail.
     * Their values are sent to clients as they change.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_REASON =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_REMAINING_ABSORPTION =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.INT);
    /**
     * Holds -1 until the first absorbed hit after configure or refresh, and the getter does not
     * clamp it.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_HIT_ACTIVE_AGE =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_AMOUNT =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_DIRECTIONAL_BREAK =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Together with the Z component below, this defaults to (0, 1). getBreakDirection also falls
     * back to that direction for a near-zero vector.
     */
    private static final EntityDataAccessor<Float> DATA_BREAK_DIRECTION_X =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BREAK_DIRECTION_Z =
            SynchedEntityData.defineId(FrostMirrorArmorEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Cached owner reference. It is never saved, is cleared on load and is rebuilt from the
     * synched UUID by owner().
     */
    @Nullable
    private LivingEntity ownerRef;
    private int unresolvedOwnerTicks;
    private float shardDamageMultiplier = 1.0F;

    /**
     * Counts shard hits claimed per target UUID. It is cleared by configure and refresh, restored
     * from NBT, and never sent to clients.
     */
    private final Map<UUID, Integer> shardHitsByTarget = new HashMap<>();
    /**
     * Test listeners. Every loop over them uses a copy, so a listener may add or remove listeners
     * during a callback.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public FrostMirrorArmorEntity(EntityType<? extends FrostMirrorArmorEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity, because the position is set directly with moveTo on each
        // active tick.
        this.noPhysics = true;
        setNoGravity(true);
    }

    /**
     * A null owner is ignored, leaving the entity in whatever state it had. Otherwise all synched
     * state, the shard counts and the listeners are reset. maxActiveTicks and the shard damage
     * multiplier are left unchanged, so set those separately.
     */
    public void configure(LivingEntity owner, int visualSeed) {
        if (owner == null) return;
        this.ownerRef = owner;
        this.unresolvedOwnerTicks = 0;
        this.shardHitsByTarget.clear();
        this.lifecycleListeners.clear();
        this.entityData.set(DATA_OWNER_UUID, Optional.of(owner.getUUID()));
        this.entityData.set(DATA_OWNER_ID, owner.getId());
        this.entityData.set(DATA_ACTIVE_AGE, 0);
        this.entityData.set(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.entityData.set(DATA_ACTIVE, true);
        this.entityData.set(DATA_RELEASE_AGE, 0);
        this.entityData.set(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.entityData.set(DATA_REMAINING_ABSORPTION, FrostMirrorArmorHandler.ABSORPTION_POOL);
        this.entityData.set(DATA_HIT_SEQUENCE, 0);
        this.entityData.set(DATA_LAST_HIT_ACTIVE_AGE, -1);
        this.entityData.set(DATA_LAST_HIT_AMOUNT, 0.0F);
        this.entityData.set(DATA_DIRECTIONAL_BREAK, false);
        this.entityData.set(DATA_BREAK_DIRECTION_X, 0.0F);
        this.entityData.set(DATA_BREAK_DIRECTION_Z, 1.0F);
        moveTo(owner.getX(), owner.getY(), owner.getZ());
    }
    /**
     * Works only while active. It restarts the age, pool and hit record but keeps the owner,
     * listeners, maxActiveTicks and release fields, so a released effect cannot be revived this
     * way.
     */
    public void refresh(int visualSeed) {
        if (!isActivePhase()) return;
        shardHitsByTarget.clear();
        entityData.set(DATA_ACTIVE_AGE, 0);
        entityData.set(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        entityData.set(DATA_REMAINING_ABSORPTION, FrostMirrorArmorHandler.ABSORPTION_POOL);
        entityData.set(DATA_HIT_SEQUENCE, 0);
        entityData.set(DATA_LAST_HIT_ACTIVE_AGE, -1);
        entityData.set(DATA_LAST_HIT_AMOUNT, 0.0F);
        entityData.set(DATA_DIRECTIONAL_BREAK, false);
        entityData.set(DATA_BREAK_DIRECTION_X, 0.0F);
        entityData.set(DATA_BREAK_DIRECTION_Z, 1.0F);
    }

    @Override
    protected void defineSynchedData() {
        entityData.define(DATA_OWNER_UUID, Optional.empty());
        entityData.define(DATA_OWNER_ID, 0);
        entityData.define(DATA_ACTIVE_AGE, 0);
        entityData.define(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        entityData.define(DATA_ACTIVE, false);
        entityData.define(DATA_RELEASE_AGE, 0);
        entityData.define(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        entityData.define(DATA_REMAINING_ABSORPTION, FrostMirrorArmorHandler.ABSORPTION_POOL);
        entityData.define(DATA_HIT_SEQUENCE, 0);
        entityData.define(DATA_LAST_HIT_ACTIVE_AGE, -1);
        entityData.define(DATA_LAST_HIT_AMOUNT, 0.0F);
        entityData.define(DATA_DIRECTIONAL_BREAK, false);
        entityData.define(DATA_BREAK_DIRECTION_X, 0.0F);
        entityData.define(DATA_BREAK_DIRECTION_Z, 1.0F);
    }

    @Override
    public void tick() {
        // Clients never age or release the entity themselves; they only tick the base class, hold
        // it still and read synched values.
        if (level().isClientSide) {
            super.tick();
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (!(level() instanceof ServerLevel server)) return;
        // Release phase: the release age counts 1, 2, … each tick, and the entity is discarded at
        // 28. Owner tracking stops, so the entity stays where it was.
        if (!isActivePhase()) {
            super.tick();
            entityData.set(DATA_RELEASE_AGE, getReleaseAge() + 1);
            if (getReleaseAge() >= RELEASE_VISUAL_TICKS) discard();
            return;
        }
        // If the owner is missing, the tick ends early, so the entity stops moving and aging while
        // the grace counter runs.
        LivingEntity owner = owner(server);
        if (owner == null) {
            if (++unresolvedOwnerTicks > OWNER_RESOLVE_GRACE_TICKS) {
                FrostMirrorArmorHandler.finish(this, ReleaseReason.OWNER_LOST, null);
            }
            return;
        }
        unresolvedOwnerTicks = 0;
        moveTo(owner.getX(), owner.getY(), owner.getZ());
        setDeltaMovement(Vec3.ZERO);
        // The network id is refreshed on every resolved tick, because the owner entity's id can
        // differ after it is looked up again.
        entityData.set(DATA_OWNER_ID, owner.getId());
        // A dead or removed owner ends the effect before the handler tick or any aging.
        if (!owner.isAlive() || owner.isRemoved()) {
            FrostMirrorArmorHandler.finish(this, ReleaseReason.DEATH, null);
            return;
        }
        // The handler tick runs before the time-stasis check, so it still runs while aging is
        // paused.
        FrostMirrorArmorHandler.onControllerTick(server, this, owner);
        // While time is stopped for this entity or its owner, aging and expiry are paused.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(owner)) {
            return;
        }
        super.tick();

        int previousAge = getActiveAge();
        // Age is capped at maxActiveTicks. Ages 1 through 8 each play one assembly sound, so the
        // first eight unpaused ticks after configure or refresh play them.
        int currentAge = Math.min(maxActiveTicks, previousAge + 1);
        entityData.set(DATA_ACTIVE_AGE, currentAge);
        if (currentAge >= 1 && currentAge <= 8) {
            FrostMirrorArmorHandler.playAssemblyPieceSound(server, owner, currentAge);
        }
        // Listeners see each advance after the new age is stored, so getActiveAge already returns
        // currentAge inside the callback.
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, currentAge);
        }
        // Example: with maxActiveTicks 500, the 500th unpaused tick sets age 500 and finishes the
        // effect with EXPIRED.
        if (currentAge >= maxActiveTicks) {
            FrostMirrorArmorHandler.finish(this, ReleaseReason.EXPIRED, null);
        }
    }

    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID ownerId = ownerUuid();
        if (level == null || ownerId == null) return null;
        if (ownerRef != null && !ownerRef.isRemoved() && ownerRef.level() == level
                && ownerId.equals(ownerRef.getUUID())) {
            return ownerRef;
        }
        Entity entity = level.getEntity(ownerId);
        ownerRef = entity instanceof LivingEntity living ? living : null;
        return ownerRef;
    }

    @Nullable
    public UUID ownerUuid() {
        return entityData.get(DATA_OWNER_UUID).orElse(null);
    }

    /**
     * Network entity id of the owner. It is zero until configure and is updated on every active
     * tick that resolves the owner.
     */
    public int getOwnerId() {
        return entityData.get(DATA_OWNER_ID);
    }

    public int getActiveAge() {
        // Negative stored values read as 0 here and in the other clamped getters below.
        return Math.max(0, entityData.get(DATA_ACTIVE_AGE));
    }

    public int getVisualSeed() {
        return nonZeroSeed(entityData.get(DATA_VISUAL_SEED));
    }

    public boolean isActivePhase() {
        // All three must hold: the synched flag, not removed, and reason still ACTIVE.
        return entityData.get(DATA_ACTIVE) && !isRemoved() && getReleaseReason() == ReleaseReason.ACTIVE;
    }

    public int getReleaseAge() {
        return Math.max(0, entityData.get(DATA_RELEASE_AGE));
    }

    public ReleaseReason getReleaseReason() {
        // An unknown stored id reads as ACTIVE, because fromNetworkId falls back to it.
        return ReleaseReason.fromNetworkId(entityData.get(DATA_RELEASE_REASON));
    }

    public float getRemainingAbsorption() {
        return Math.max(0.0F, entityData.get(DATA_REMAINING_ABSORPTION));
    }

    public int getHitSequence() {
        return Math.max(0, entityData.get(DATA_HIT_SEQUENCE));
    }

    public int getLastHitActiveAge() {
        // Unlike the neighbouring getters this is unclamped, so -1 means no hit has been recorded.
        return entityData.get(DATA_LAST_HIT_ACTIVE_AGE);
    }

    public float getLastHitAmount() {
        return Math.max(0.0F, entityData.get(DATA_LAST_HIT_AMOUNT));
    }

    public boolean hasDirectionalBreak() {
        return entityData.get(DATA_DIRECTIONAL_BREAK);
    }

    public Vec3 getBreakDirection() {
        Vec3 direction = new Vec3(entityData.get(DATA_BREAK_DIRECTION_X), 0.0,
                entityData.get(DATA_BREAK_DIRECTION_Z));
        // Always returns a unit horizontal vector. Anything shorter than 1.0E-4 in length falls
        // back to +Z.
        return direction.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
    }

    /** Applies damage to this entity's authoritative absorption state. */
    public float absorb(float amount) {
        // Rejects inactive effects and NaN, infinite, zero or negative amounts. Example: with a
        // pool of 10, absorbing 4 leaves 6 and returns 4, and absorbing 15 returns 10 and leaves
        // 0. The caller must apply any damage beyond the returned amount. An empty pool does not
        // release the effect in this method.
        if (!isActivePhase() || !Float.isFinite(amount) || amount <= 0.0F) return 0.0F;
        float before = getRemainingAbsorption();
        float absorbed = Math.min(before, amount);
        // With the pool already empty, nothing is absorbed and no hit is recorded.
        if (absorbed <= 0.0F) return 0.0F;
        float remaining = before - absorbed;
        if (remaining <= 0.0F) remaining = 0.0F;
        entityData.set(DATA_REMAINING_ABSORPTION, remaining);
        // Every absorbing hit bumps the sequence and records the age and amount. These values are
        // synched, so clients receive each hit even when the amounts repeat.
        entityData.set(DATA_HIT_SEQUENCE, getHitSequence() + 1);
        entityData.set(DATA_LAST_HIT_ACTIVE_AGE, getActiveAge());
        entityData.set(DATA_LAST_HIT_AMOUNT, absorbed);
        return absorbed;
    }

    public boolean tryClaimShardHit(UUID targetId, int maximumHits) {
        // Only removal is checked, not the active phase, so claims still succeed during release.
        // Example with maximumHits 2: the first two calls for a target return true and the third
        // returns false.
        if (targetId == null || maximumHits <= 0 || isRemoved()) return false;
        int previous = shardHitsByTarget.getOrDefault(targetId, 0);
        if (previous >= maximumHits) return false;
        shardHitsByTarget.put(targetId, previous + 1);
        return true;
    }

    public boolean canHitTargetWithShard(UUID targetId, int maximumHits) {
        // Read-only version of the claim check. It does not consult removal and does not increment
        // the count.
        return targetId != null && maximumHits > 0
                && shardHitsByTarget.getOrDefault(targetId, 0) < maximumHits;
    }

    /** GameTest-only listener for the real active-age advancement edge. */
    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        // Listeners can only be added while active. beginRelease clears the list, so each listener
        // sees at most one release.
        if (listener != null && isActivePhase()) {
            lifecycleListeners.add(listener);
        }
    }

    /**
     * Takes effect immediately, but callbacks already in progress finish on their copied list.
     */
    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    /** Transitions exactly once from active to visual release. */
    public boolean beginRelease(ReleaseReason reason, @Nullable Vec3 direction) {
        // A second call returns false and changes nothing. A null or ACTIVE reason becomes
        // OWNER_LOST, so the stored reason always differs from ACTIVE after release.
        if (!isActivePhase()) return false;
        ReleaseReason terminal = reason == null || reason == ReleaseReason.ACTIVE
                ? ReleaseReason.OWNER_LOST : reason;
        entityData.set(DATA_ACTIVE, false);
        entityData.set(DATA_RELEASE_REASON, terminal.networkId());
        entityData.set(DATA_RELEASE_AGE, 0);
        // Only BROKEN with a usable direction records a directional break, and the Y component is
        // dropped. Example: (3, 5, 4) becomes (3, 0, 4) and then (0.6, 0, 0.8). A vertical or
        // missing direction keeps the earlier flag and vector.
        if (terminal == ReleaseReason.BROKEN && direction != null) {
            Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
            if (horizontal.lengthSqr() >= 1.0E-8) {
                horizontal = horizontal.normalize();
                entityData.set(DATA_DIRECTIONAL_BREAK, true);
                entityData.set(DATA_BREAK_DIRECTION_X, (float) horizontal.x);
                entityData.set(DATA_BREAK_DIRECTION_Z, (float) horizontal.z);
            }
        }
        // Listeners get the final age and remaining absorption once, and the list is then emptied.
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onReleased(this, terminal, getActiveAge(), getRemainingAbsorption());
        }
        lifecycleListeners.clear();
        return true;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    public void setShardDamageMultiplier(float multiplier) {
        // NaN or infinite values become 1, and values below 1 are raised to 1. For example, 0.5
        // becomes 1 and 2.5 stays 2.5. The value is saved to NBT but is not synched to clients.
        this.shardDamageMultiplier = Float.isFinite(multiplier)
                ? Math.max(1.0F, multiplier) : 1.0F;
    }

    public float shardDamageMultiplier() { return shardDamageMultiplier; }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        // maxActiveTicks is read first because the active-age clamp below depends on it. A missing
        // key gives the base duration, and stored values are clamped between the base and 4000.
        this.maxActiveTicks = tag.contains("EvolvedMaxActiveTicks")
                ? Mth.clamp(tag.getInt("EvolvedMaxActiveTicks"), FrostMirrorArmorHandler.ACTIVE_DURATION_TICKS, 4000) : FrostMirrorArmorHandler.ACTIVE_DURATION_TICKS;
        setShardDamageMultiplier(tag.contains("ShardDamageMultiplier")
                ? tag.getFloat("ShardDamageMultiplier") : 1.0F);
        // Transient state is dropped: the owner is looked up again on the next tick, and the old
        // listeners do not survive a reload.
        ownerRef = null;
        unresolvedOwnerTicks = 0;
        shardHitsByTarget.clear();
        lifecycleListeners.clear();
        entityData.set(DATA_OWNER_UUID, tag.hasUUID("owner") ? Optional.of(tag.getUUID("owner")) : Optional.empty());
        entityData.set(DATA_OWNER_ID, tag.getInt("ownerEntityId"));
        // Keeps the loaded age within 0..maxActiveTicks.
        entityData.set(DATA_ACTIVE_AGE, Math.max(0, Math.min(maxActiveTicks, tag.getInt("activeAge"))));
        entityData.set(DATA_VISUAL_SEED, nonZeroSeed(tag.getInt("visualSeed")));
        entityData.set(DATA_ACTIVE, tag.getBoolean("active"));
        entityData.set(DATA_RELEASE_AGE, Math.max(0, tag.getInt("releaseAge")));
        // Passing the id through fromNetworkId turns an unknown id into ACTIVE's id.
        entityData.set(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(tag.getInt("releaseReason")).networkId());
        // Loaded absorption is kept within 0 and the full pool.
        entityData.set(DATA_REMAINING_ABSORPTION, Math.max(0.0F, Math.min(FrostMirrorArmorHandler.ABSORPTION_POOL, tag.getFloat("remainingAbsorption"))));
        entityData.set(DATA_HIT_SEQUENCE, Math.max(0, tag.getInt("hitSequence")));
        entityData.set(DATA_LAST_HIT_ACTIVE_AGE, tag.getInt("lastHitActiveAge"));
        entityData.set(DATA_LAST_HIT_AMOUNT, Math.max(0.0F, tag.getFloat("lastHitAmount")));
        entityData.set(DATA_DIRECTIONAL_BREAK, tag.getBoolean("directionalBreak"));
        entityData.set(DATA_BREAK_DIRECTION_X, tag.getFloat("breakDirectionX"));
        entityData.set(DATA_BREAK_DIRECTION_Z, tag.getFloat("breakDirectionZ"));
        // The shard map was cleared above. Entries without a target UUID are skipped, and negative
        // counts become 0.
        ListTag hits = tag.getList("shardHits", Tag.TAG_COMPOUND);
        for (int index = 0; index < hits.size(); index++) {
            CompoundTag hit = hits.getCompound(index);
            if (hit.hasUUID("target")) shardHitsByTarget.put(hit.getUUID("target"), Math.max(0, hit.getInt("count")));
        }
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        // Writes the clamped getter values. The break direction is written normalized, so a stored
        // zero vector is saved as (0, 1).
        tag.putInt("EvolvedMaxActiveTicks", maxActiveTicks);
        tag.putFloat("ShardDamageMultiplier", shardDamageMultiplier);
        UUID ownerId = ownerUuid();
        if (ownerId != null) tag.putUUID("owner", ownerId);
        tag.putInt("ownerEntityId", getOwnerId());
        tag.putInt("activeAge", getActiveAge());
        tag.putInt("visualSeed", getVisualSeed());
        tag.putBoolean("active", entityData.get(DATA_ACTIVE));
        tag.putInt("releaseAge", getReleaseAge());
        tag.putInt("releaseReason", getReleaseReason().networkId());
        tag.putFloat("remainingAbsorption", getRemainingAbsorption());
        tag.putInt("hitSequence", getHitSequence());
        tag.putInt("lastHitActiveAge", getLastHitActiveAge());
        tag.putFloat("lastHitAmount", getLastHitAmount());
        tag.putBoolean("directionalBreak", hasDirectionalBreak());
        tag.putFloat("breakDirectionX", (float) getBreakDirection().x);
        tag.putFloat("breakDirectionZ", (float) getBreakDirection().z);
        ListTag hits = new ListTag();
        // One compound per target holding its UUID and claim count, read back by the loop in
        // readAdditionalSaveData.
        shardHitsByTarget.forEach((target, count) -> {
            CompoundTag hit = new CompoundTag();
            hit.putUUID("target", target);
            hit.putInt("count", Math.max(0, count));
            hits.add(hit);
        });
        tag.put("shardHits", hits);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // The field order and encodings must match readSpawnData exactly. The boolean tells the
        // reader whether a UUID follows. The shard map and shard multiplier are not sent.
        buffer.writeVarInt(maxActiveTicks);
        UUID ownerId = ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) buffer.writeUUID(ownerId);
        buffer.writeVarInt(getOwnerId());
        buffer.writeVarInt(getActiveAge());
        buffer.writeInt(getVisualSeed());
        buffer.writeBoolean(entityData.get(DATA_ACTIVE));
        buffer.writeVarInt(getReleaseAge());
        buffer.writeVarInt(getReleaseReason().networkId());
        buffer.writeFloat(getRemainingAbsorption());
        buffer.writeVarInt(getHitSequence());
        buffer.writeVarInt(getLastHitActiveAge());
        buffer.writeFloat(getLastHitAmount());
        buffer.writeBoolean(hasDirectionalBreak());
        buffer.writeFloat((float) getBreakDirection().x);
        buffer.writeFloat((float) getBreakDirection().z);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        // Applies the same 4000 upper bound as the NBT load, so the client's duration matches the
        // server's clamped range.
        this.maxActiveTicks = Mth.clamp(buffer.readVarInt(), FrostMirrorArmorHandler.ACTIVE_DURATION_TICKS, 4000);
        entityData.set(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.readUUID()) : Optional.empty());
        entityData.set(DATA_OWNER_ID, buffer.readVarInt());
        entityData.set(DATA_ACTIVE_AGE, Math.max(0, buffer.readVarInt()));
        entityData.set(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        entityData.set(DATA_ACTIVE, buffer.readBoolean());
        entityData.set(DATA_RELEASE_AGE, Math.max(0, buffer.readVarInt()));
        entityData.set(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(buffer.readVarInt()).networkId());
        entityData.set(DATA_REMAINING_ABSORPTION, Math.max(0.0F, buffer.readFloat()));
        entityData.set(DATA_HIT_SEQUENCE, Math.max(0, buffer.readVarInt()));
        entityData.set(DATA_LAST_HIT_ACTIVE_AGE, buffer.readVarInt());
        entityData.set(DATA_LAST_HIT_AMOUNT, Math.max(0.0F, buffer.readFloat()));
        entityData.set(DATA_DIRECTIONAL_BREAK, buffer.readBoolean());
        entityData.set(DATA_BREAK_DIRECTION_X, buffer.readFloat());
        entityData.set(DATA_BREAK_DIRECTION_Z, buffer.readFloat());
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> getAddEntityPacket() {
        // Forge's spawning packet carries the writeSpawnData payload, which makes readSpawnData
        // run on the client.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Maps 0 to the fallback and passes every other seed through unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * The network ids are stored in synched data, NBT and the spawn buffer, so changing an
     * existing id would change how saved and received values decode.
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
        public static ReleaseReason fromNetworkId(int id) {
            // Linear scan, for example 2 maps to EXPIRED and any id without a matching entry maps
            // to ACTIVE.
            for (ReleaseReason reason : values()) if (reason.networkId == id) return reason;
            return ACTIVE;
        }
    }

    /** Test-support surface exposing real service lifecycle events. */
    public interface LifecycleListener {
        /**
         * Called once per unpaused active tick with the age before and after the capped increment.
         * It is not called while paused or while the owner is unresolved.
         */
        default void onActiveAgeAdvanced(FrostMirrorArmorEntity effect, int previousAge, int currentAge) {}

        /**
         * Called at most once, from beginRelease, after the terminal reason and direction are
         * stored.
         */
        default void onReleased(FrostMirrorArmorEntity effect, ReleaseReason reason,
                int activeAge, float remainingAbsorption) {}
    }
}
