/*
 * Runs a short blade attack as a motionless, non-colliding entity that rides on its caster.
 * configure sets the cast facts and synced state; then each server tick re-pins it to the owner's
 * mid-body, advances an active age, and hands each slash to BloodDemonBladeArtHandler.resolveSlash
 * once that age reaches the slash's scheduled age, recording the counts returned. Three slashes
 * run without a blade tier and four with one, and an outro delay after the last slash ends the
 * effect. The owner is held as a synced UUID plus a cached reference, and the entity expires when
 * the owner stays unresolved past a grace period, dies, is removed or leaves the level. Per-slash
 * counts and shield-protected targets live on the entity object and travel only through save data
 * and spawn data, whose write and read orders must match.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.BloodDemonBladeArtHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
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

public final class BloodDemonBladeArtEntity extends Entity implements IEntityAdditionalSpawnData {

    /**
     * Timing is counted in active age, not world ticks: slash i fires at age 1 + 8*i, so ages 1,
     * 9, 17 and, with a fourth slash, 25.
     */
    public static final int FIRST_SLASH_ACTIVE_AGE = 1;
    public static final int SLASH_INTERVAL_TICKS = 8;
    public static final int BASE_SLASH_COUNT = 3;
    public static final int MAX_SLASH_COUNT = 4;
    /**
     * Ticks after the final slash's age before the entity expires as COMPLETED: 17 + 12 = 29 for
     * three slashes, 25 + 12 = 37 for four.
     */
    public static final int OUTRO_TICKS = 12;

    /**
     * Consecutive ticks the owner may fail to resolve before the entity expires; the 21st
     * unresolved tick in a row triggers OWNER_LOST.
     */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 20;
    private static final int NON_ZERO_SEED_FALLBACK = 1111772482;

    /**
     * Synced to clients; the owner UUID is empty until configure or a load sets it.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(BloodDemonBladeArtEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Owner's numeric entity id, refreshed whenever the owner is resolved on the server.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(BloodDemonBladeArtEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(BloodDemonBladeArtEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Kept non-zero by nonZeroSeed on every write and read.
     */
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(BloodDemonBladeArtEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SLASH_COUNT =
            SynchedEntityData.m_135353_(BloodDemonBladeArtEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Index of the slash still to resolve; it equals slashCount once all slashes are done.
     */
    private static final EntityDataAccessor<Integer> DATA_NEXT_SLASH_INDEX =
            SynchedEntityData.m_135353_(BloodDemonBladeArtEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Index of the most recent resolved slash, or -1 before the first one.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_SLASH_INDEX =
            SynchedEntityData.m_135353_(BloodDemonBladeArtEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Rises by one per resolved slash, so a client can see that a new resolution happened even
     * when the indices look alike.
     */
    private static final EntityDataAccessor<Integer> DATA_RESOLUTION_SEQUENCE =
            SynchedEntityData.m_135353_(BloodDemonBladeArtEntity.class, EntityDataSerializers.f_135028_);

    /** Non-saved server lookup hint only. Synced Optional<UUID> + synced owner Entity id are authoritative. */
    @Nullable private LivingEntity ownerRef;
    /**
     * Point the entity is pinned to; on the server followOwner moves it to the owner's mid-body,
     * and on the client it mirrors the current position.
     */
    private Vec3 anchor = Vec3.f_82478_;
    /**
     * Unit vector in the horizontal plane, built by horizontalDirection; +Z is the default.
     */
    private Vec3 direction = new Vec3(0.0, 0.0, 1.0);
    private float scaledBaseDamage;
    /**
     * -1 means no tier; any value from 0 up enables the fourth slash.
     */
    private int bladeTierOrdinal = -1;
    private int unresolvedOwnerTicks;

    /**
     * Insertion-ordered and capped at 256 entries, so the 256-entry caps in save and spawn data
     * keep the same first targets.
     */
    private final Set<UUID> shieldProtectedTargets = new LinkedHashSet<>();
    /**
     * Per-slash results from the handler, indexed by slash index; sized for four slashes even when
     * only three run.
     */
    private final int[] candidateCounts = new int[MAX_SLASH_COUNT];
    private final int[] attemptedCounts = new int[MAX_SLASH_COUNT];
    private final int[] hurtCounts = new int[MAX_SLASH_COUNT];
    private final int[] shieldCounts = new int[MAX_SLASH_COUNT];

    /**
     * Observers for GameTests; each notify loop iterates a copy, so a listener may add or remove
     * listeners during a callback.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    /**
     * Turns off physics and gravity, so the entity moves only through the explicit position sets
     * below.
     */
    public BloodDemonBladeArtEntity(EntityType<? extends BloodDemonBladeArtEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Must be called on the server before the first tick. It throws IllegalArgumentException for a
     * null owner, null or non-finite vectors, or a damage that is non-finite or not above zero.
     */
    public void configure(LivingEntity owner, Vec3 castAnchor, Vec3 castDirection,
                          int visualSeed, float castScaledBaseDamage, int castBladeTierOrdinal) {
        if (owner == null || castAnchor == null || castDirection == null
                || !isFinite(castAnchor) || !isFinite(castDirection)
                || !Float.isFinite(castScaledBaseDamage) || castScaledBaseDamage <= 0.0f) {
            throw new IllegalArgumentException("Blood Demon Blade Art requires valid cast facts");
        }
        // The vertical part is dropped, so a cast straight up or down has no usable direction and
        // is rejected.
        Vec3 horizontal = horizontalDirection(castDirection);
        if (horizontal == null) {
            throw new IllegalArgumentException("Blood Demon Blade Art requires a horizontal direction");
        }

        this.ownerRef = owner;
        this.anchor = castAnchor;
        this.direction = horizontal;
        this.scaledBaseDamage = castScaledBaseDamage;
        // Clamped to -1..4, e.g. 7 becomes 4 and -5 becomes -1.
        this.bladeTierOrdinal = Mth.m_14045_(castBladeTierOrdinal, -1, MAX_SLASH_COUNT);
        this.unresolvedOwnerTicks = 0;
        this.shieldProtectedTargets.clear();
        clearCounts();
        // Earlier observers are dropped, so listeners must be added after configure.
        this.lifecycleListeners.clear();

        // Resets every synced field, so a reconfigured entity starts at age 0 with no slash
        // resolved.
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        // Any tier ordinal of 0 or more grants four slashes; -1 keeps three.
        this.f_19804_.m_135381_(DATA_SLASH_COUNT, bladeTierOrdinal >= 0 ? MAX_SLASH_COUNT : BASE_SLASH_COUNT);
        this.f_19804_.m_135381_(DATA_NEXT_SLASH_INDEX, 0);
        this.f_19804_.m_135381_(DATA_LAST_SLASH_INDEX, -1);
        this.f_19804_.m_135381_(DATA_RESOLUTION_SEQUENCE, 0);
        // Moves the entity onto castAnchor at once, before the first tick runs.
        keepAnchored();
    }

    /**
     * Registers each synced field with a default that matches an unconfigured entity: three
     * slashes, no owner, last index -1.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_SLASH_COUNT, BASE_SLASH_COUNT);
        this.f_19804_.m_135372_(DATA_NEXT_SLASH_INDEX, 0);
        this.f_19804_.m_135372_(DATA_LAST_SLASH_INDEX, -1);
        this.f_19804_.m_135372_(DATA_RESOLUTION_SEQUENCE, 0);
    }

    @Override
    public void m_8119_() {
        // Clients run only the base tick and hold still, copying their position into anchor; all
        // slash logic stays on the server.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            m_20256_(Vec3.f_82478_);
            this.anchor = m_20182_();
            return;
        }
        // A non-client level that is not a ServerLevel cannot resolve owners, so the entity is
        // discarded.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            m_146870_();
            return;
        }

        keepAnchored();
        // Missing owners are tolerated for a short grace period, since owner() can return null for
        // a while before the owner becomes reachable again.
        LivingEntity owner = owner(serverLevel);
        if (owner == null) {
            this.unresolvedOwnerTicks++;
            if (this.unresolvedOwnerTicks > OWNER_RESOLVE_GRACE_TICKS) {
                expire(ExpirationReason.OWNER_LOST);
            }
            return;
        }
        // Any successful resolution restarts the grace count, so only consecutive misses add up.
        this.unresolvedOwnerTicks = 0;
        if (!owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != serverLevel) {
            expire(ExpirationReason.OWNER_LOST);
            return;
        }
        // Following comes before the stasis check, so a paused effect still tracks its owner.
        followOwner(owner);

        // While this entity or its owner is stopped in time, the age does not advance, so the
        // slash schedule shifts later by the paused ticks.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(owner)) {
            return;
        }

        super.m_8119_();
        // Re-pins after the base tick so any position change it made is overwritten.
        followOwner(owner);
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());

        int previousAge = activeAge();
        int currentAge = previousAge + 1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentAge);
        // Listeners hear the age change before any slash for that age is resolved.
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, currentAge);
        }

        int pendingSlash = nextSlashIndex();
        // At most one slash resolves per tick; with the ages 1, 9, 17, 25 a slash fires on the
        // first advancing tick whose age reaches its scheduled age.
        if (pendingSlash < slashCount() && currentAge >= scheduledSlashAge(pendingSlash)) {
            BloodDemonBladeArtHandler.SlashResult result =
                    BloodDemonBladeArtHandler.resolveSlash(serverLevel, this, owner, pendingSlash);
            recordSlash(pendingSlash, result);
        }

        // For three slashes finalSlashAge is 17, so expiry comes once the age reaches 29, provided
        // every slash has resolved.
        int finalSlashAge = scheduledSlashAge(slashCount() - 1);
        if (nextSlashIndex() >= slashCount() && currentAge >= finalSlashAge + OUTRO_TICKS) {
            expire(ExpirationReason.COMPLETED);
        }
    }

    /**
     * Accepts only the slash that is next in order, so a stale or repeated index changes nothing.
     * A null result counts as SlashResult.EMPTY.
     */
    private void recordSlash(int slashIndex, @Nullable BloodDemonBladeArtHandler.SlashResult result) {
        if (slashIndex != nextSlashIndex() || slashIndex < 0 || slashIndex >= slashCount()) {
            return;
        }
        BloodDemonBladeArtHandler.SlashResult safeResult =
                result == null ? BloodDemonBladeArtHandler.SlashResult.EMPTY : result;
        this.candidateCounts[slashIndex] = safeResult.candidateCount();
        this.attemptedCounts[slashIndex] = safeResult.attemptedCount();
        this.hurtCounts[slashIndex] = safeResult.hurtCount();
        this.shieldCounts[slashIndex] = safeResult.shieldInterceptCount();
        this.f_19804_.m_135381_(DATA_LAST_SLASH_INDEX, slashIndex);
        // Advances next index, last index and sequence together; a client reading them sees
        // lastSlashIndex = nextSlashIndex - 1 after each resolution.
        this.f_19804_.m_135381_(DATA_NEXT_SLASH_INDEX, slashIndex + 1);
        this.f_19804_.m_135381_(DATA_RESOLUTION_SEQUENCE, resolutionSequence() + 1);
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onSlashResolved(this, slashIndex, activeAge(), safeResult);
        }
    }

    /**
     * Returns the cached reference when it is in the given level, not removed and carries the
     * synced UUID. Otherwise it looks the UUID up in the level and caches the result only if it is
     * a LivingEntity. Null when the level or UUID is missing.
     */
    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID ownerId = ownerUuid();
        if (level == null || ownerId == null) {
            return null;
        }
        if (this.ownerRef != null
                && this.ownerRef.m_9236_() == level
                && !this.ownerRef.m_213877_()
                && ownerId.equals(this.ownerRef.m_20148_())) {
            return this.ownerRef;
        }
        Entity resolved = level.m_8791_(ownerId);
        this.ownerRef = resolved instanceof LivingEntity living ? living : null;
        if (this.ownerRef != null) {
            // Keeps the synced entity id in step with the resolved owner, since entity ids can
            // differ from the ones saved earlier.
            this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, this.ownerRef.m_19879_());
        }
        return this.ownerRef;
    }

    @Nullable public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() { return this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID); }
    /**
     * Returns the current position, not the anchor field; the two match after keepAnchored or
     * followOwner.
     */
    public Vec3 anchor() { return m_20182_(); }
    public Vec3 direction() { return this.direction; }
    public float scaledBaseDamage() { return this.scaledBaseDamage; }
    public int bladeTierOrdinal() { return this.bladeTierOrdinal; }
    /**
     * Needs both four slashes and a tier, so a corrupt synced count of four without a tier reports
     * false.
     */
    public boolean hasFourthSlash() { return slashCount() == MAX_SLASH_COUNT && this.bladeTierOrdinal >= 0; }
    public int activeAge() { return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE)); }
    public int visualSeed() { return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED)); }
    /**
     * Clamped to 3..4 whatever the synced value holds.
     */
    public int slashCount() { return Mth.m_14045_(this.f_19804_.m_135370_(DATA_SLASH_COUNT), BASE_SLASH_COUNT, MAX_SLASH_COUNT); }
    /**
     * Clamped to 0..slashCount, so it reaches slashCount once all slashes are done.
     */
    public int nextSlashIndex() { return Mth.m_14045_(this.f_19804_.m_135370_(DATA_NEXT_SLASH_INDEX), 0, slashCount()); }
    public int lastSlashIndex() { return this.f_19804_.m_135370_(DATA_LAST_SLASH_INDEX); }
    public int resolutionSequence() { return Math.max(0, this.f_19804_.m_135370_(DATA_RESOLUTION_SEQUENCE)); }

    /**
     * True until the age reaches the outro end (29 or 37) and while the entity is not removed; it
     * does not check the owner.
     */
    public boolean isEffectActive() {
        return !m_213877_() && activeAge() < scheduledSlashAge(slashCount() - 1) + OUTRO_TICKS;
    }

    /**
     * Each count getter returns 0 for an index outside 0..3 and never a negative value.
     */
    public int candidateCount(int slashIndex) {
        return countAt(this.candidateCounts, slashIndex);
    }

    public int attemptedCount(int slashIndex) {
        return countAt(this.attemptedCounts, slashIndex);
    }

    public int hurtCount(int slashIndex) {
        return countAt(this.hurtCounts, slashIndex);
    }

    public int shieldInterceptCount(int slashIndex) {
        return countAt(this.shieldCounts, slashIndex);
    }

    public boolean isShieldProtected(UUID targetId) {
        return targetId != null && this.shieldProtectedTargets.contains(targetId);
    }

    /**
     * Returns true only when the UUID is newly added. Null, an already listed target, or a set
     * already holding 256 entries returns false.
     */
    public boolean markShieldProtected(UUID targetId) {
        if (targetId == null || this.shieldProtectedTargets.contains(targetId)) {
            return false;
        }
        if (this.shieldProtectedTargets.size() >= 256) {
            return false;
        }
        return this.shieldProtectedTargets.add(targetId);
    }

    /**
     * Returns a copy; changes to it do not reach the entity.
     */
    public Set<UUID> shieldProtectedTargets() { return Set.copyOf(this.shieldProtectedTargets); }

    /**
     * Negative indices are treated as 0, so scheduledSlashAge(-1) is 1.
     */
    public static int scheduledSlashAge(int slashIndex) {
        return FIRST_SLASH_ACTIVE_AGE + Math.max(0, slashIndex) * SLASH_INTERVAL_TICKS;
    }

    public void addLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        if (listener != null) {
            this.lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        this.lifecycleListeners.remove(listener);
    }

    /**
     * Discards without notifying listeners, unlike expire.
     */
    public void discardImmediately() {
        m_146870_();
    }

    /** A spell-balance update retires the art at once; listeners hear OWNER_LOST, as for the other released controllers. */
    public void retireForBalanceUpdate() {
        expire(ExpirationReason.OWNER_LOST);
    }

    /**
     * Only the first call acts: once the entity is removed, later calls return at once. Listeners
     * are cleared before discard, so none hears a second expiry.
     */
    private void expire(ExpirationReason reason) {
        if (m_213877_()) {
            return;
        }
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onExpired(this, reason, activeAge());
        }
        this.lifecycleListeners.clear();
        m_146870_();
    }

    /**
     * Stops all motion and only sets the position when it has drifted more than 1e-6 blocks
     * (squared distance over 1e-12) from anchor.
     */
    private void keepAnchored() {
        m_20256_(Vec3.f_82478_);
        if (m_20182_().m_82557_(this.anchor) > 1.0e-12) {
            m_6034_(this.anchor.f_82479_, this.anchor.f_82480_, this.anchor.f_82481_);
        }
    }

    /**
     * Sets anchor to the owner's mid-height, e.g. feet at y = 64 and height 1.8 give y = 64.9.
     */
    private void followOwner(LivingEntity owner) {
        this.anchor = owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.5, 0.0);
        m_20256_(Vec3.f_82478_);
        m_6034_(this.anchor.f_82479_, this.anchor.f_82480_, this.anchor.f_82481_);
    }

    /**
     * Ignores all damage and is not pickable, pushable or solid, so players and mobs pass through
     * it.
     */
    @Override public boolean m_6469_(@NotNull DamageSource source, float amount) { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return false; }

    /**
     * Loads save data written by the save method below. The cached owner is dropped and
     * re-resolved by UUID, and values are clamped to the same ranges that configure and the
     * getters use.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.ownerRef = null;
        this.unresolvedOwnerTicks = 0;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner")
                ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("owner_entity_id"));
        this.anchor = readVec3(tag, "anchor", m_20182_());
        // A missing, non-finite or vertical saved direction falls back to +Z.
        Vec3 readDirection = readVec3(tag, "direction", new Vec3(0.0, 0.0, 1.0));
        this.direction = Optional.ofNullable(horizontalDirection(readDirection)).orElse(new Vec3(0.0, 0.0, 1.0));
        // Negative damage loads as 0, unlike configure, which rejects values that are not above
        // zero.
        this.scaledBaseDamage = Math.max(0.0f, tag.m_128457_("scaled_base_damage"));
        this.bladeTierOrdinal = tag.m_128425_("blade_tier_ordinal", 99)
                ? Mth.m_14045_(tag.m_128451_("blade_tier_ordinal"), -1, MAX_SLASH_COUNT) : -1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, tag.m_128451_("active_age")));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visual_seed")));
        int count = Mth.m_14045_(tag.m_128451_("slash_count"), BASE_SLASH_COUNT, MAX_SLASH_COUNT);
        // Without a tier the count is forced to three, even when four was saved.
        if (this.bladeTierOrdinal < 0) {
            count = BASE_SLASH_COUNT;
        }
        this.f_19804_.m_135381_(DATA_SLASH_COUNT, count);
        // Clamped against the count just chosen, so a saved index of 4 with a forced count of 3
        // becomes 3.
        this.f_19804_.m_135381_(DATA_NEXT_SLASH_INDEX, Mth.m_14045_(tag.m_128451_("next_slash_index"), 0, count));
        this.f_19804_.m_135381_(DATA_LAST_SLASH_INDEX,
                tag.m_128425_("last_slash_index", 99) ? tag.m_128451_("last_slash_index") : -1);
        this.f_19804_.m_135381_(DATA_RESOLUTION_SEQUENCE, Math.max(0, tag.m_128451_("resolution_sequence")));
        readCounts(tag, "candidate_counts", this.candidateCounts);
        readCounts(tag, "attempted_counts", this.attemptedCounts);
        readCounts(tag, "hurt_counts", this.hurtCounts);
        readCounts(tag, "shield_counts", this.shieldCounts);
        readProtectedTargets(tag.m_128437_("shield_protected_targets", 10));
        // Moves the entity onto the loaded anchor, or onto its current position when no anchor was
        // saved.
        keepAnchored();
    }

    /**
     * The owner key is written only when present, so a load without it leaves the owner empty and
     * the entity expires after the grace period.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID ownerId = ownerUuid();
        if (ownerId != null) tag.m_128362_("owner", ownerId);
        tag.m_128405_("owner_entity_id", ownerEntityId());
        writeVec3(tag, "anchor", this.anchor);
        writeVec3(tag, "direction", this.direction);
        tag.m_128350_("scaled_base_damage", scaledBaseDamage());
        tag.m_128405_("blade_tier_ordinal", bladeTierOrdinal());
        tag.m_128405_("active_age", activeAge());
        tag.m_128405_("visual_seed", visualSeed());
        tag.m_128405_("slash_count", slashCount());
        tag.m_128405_("next_slash_index", nextSlashIndex());
        tag.m_128405_("last_slash_index", lastSlashIndex());
        tag.m_128405_("resolution_sequence", resolutionSequence());
        writeCounts(tag, "candidate_counts", this.candidateCounts);
        writeCounts(tag, "attempted_counts", this.attemptedCounts);
        writeCounts(tag, "hurt_counts", this.hurtCounts);
        writeCounts(tag, "shield_counts", this.shieldCounts);
        tag.m_128365_("shield_protected_targets", writeProtectedTargets());
    }

    /**
     * Field order here must match readSpawnData exactly; each count array writes four varints, one
     * per slash slot.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID ownerId = ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) buffer.m_130077_(ownerId);
        buffer.m_130130_(ownerEntityId());
        writeVec3(buffer, this.anchor);
        writeVec3(buffer, this.direction);
        buffer.writeFloat(scaledBaseDamage());
        buffer.writeInt(bladeTierOrdinal());
        buffer.m_130130_(activeAge());
        buffer.writeInt(visualSeed());
        buffer.m_130130_(slashCount());
        buffer.m_130130_(nextSlashIndex());
        buffer.writeInt(lastSlashIndex());
        buffer.m_130130_(resolutionSequence());
        writeCounts(buffer, this.candidateCounts);
        writeCounts(buffer, this.attemptedCounts);
        writeCounts(buffer, this.hurtCounts);
        writeCounts(buffer, this.shieldCounts);
        // At most 256 UUIDs are sent, in set order, after a count prefix that readSpawnData
        // trusts.
        int protectedCount = Math.min(256, this.shieldProtectedTargets.size());
        buffer.m_130130_(protectedCount);
        int written = 0;
        for (UUID protectedId : this.shieldProtectedTargets) {
            if (written++ >= protectedCount) {
                break;
            }
            buffer.m_130077_(protectedId);
        }
    }

    /**
     * Runs on the client with the data from writeSpawnData, applying the same clamps as the save
     * load. A non-finite anchor becomes the zero vector.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        this.anchor = readVec3(buffer);
        this.direction = Optional.ofNullable(horizontalDirection(readVec3(buffer))).orElse(new Vec3(0.0, 0.0, 1.0));
        this.scaledBaseDamage = Math.max(0.0f, buffer.readFloat());
        this.bladeTierOrdinal = Mth.m_14045_(buffer.readInt(), -1, MAX_SLASH_COUNT);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        int count = Mth.m_14045_(buffer.m_130242_(), BASE_SLASH_COUNT, MAX_SLASH_COUNT);
        if (this.bladeTierOrdinal < 0) {
            count = BASE_SLASH_COUNT;
        }
        this.f_19804_.m_135381_(DATA_SLASH_COUNT, count);
        this.f_19804_.m_135381_(DATA_NEXT_SLASH_INDEX, Mth.m_14045_(buffer.m_130242_(), 0, count));
        this.f_19804_.m_135381_(DATA_LAST_SLASH_INDEX, buffer.readInt());
        this.f_19804_.m_135381_(DATA_RESOLUTION_SEQUENCE, Math.max(0, buffer.m_130242_()));
        readCounts(buffer, this.candidateCounts);
        readCounts(buffer, this.attemptedCounts);
        readCounts(buffer, this.hurtCounts);
        readCounts(buffer, this.shieldCounts);
        this.shieldProtectedTargets.clear();
        int encodedProtectedCount = Math.max(0, buffer.m_130242_());
        // Every encoded UUID is read so the buffer stays aligned, but only the first 256 are kept.
        for (int index = 0; index < encodedProtectedCount; index++) {
            UUID protectedId = buffer.m_130259_();
            if (index < 256) this.shieldProtectedTargets.add(protectedId);
        }
        keepAnchored();
    }

    /**
     * Uses Forge's spawning packet so the extra data from writeSpawnData reaches the client.
     */
    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private void clearCounts() {
        for (int index = 0; index < MAX_SLASH_COUNT; index++) {
            this.candidateCounts[index] = 0;
            this.attemptedCounts[index] = 0;
            this.hurtCounts[index] = 0;
            this.shieldCounts[index] = 0;
        }
    }

    private static int countAt(int[] counts, int index) {
        return index < 0 || index >= counts.length ? 0 : Math.max(0, counts[index]);
    }

    private static void writeCounts(CompoundTag tag, String key, int[] counts) {
        tag.m_128385_(key, counts);
    }

    /**
     * Copies up to four saved values: a shorter array pads with 0, a longer one is cut off, and
     * negatives become 0.
     */
    private static void readCounts(CompoundTag tag, String key, int[] destination) {
        int[] saved = tag.m_128465_(key);
        for (int index = 0; index < destination.length; index++) {
            destination[index] = index < saved.length ? Math.max(0, saved[index]) : 0;
        }
    }

    private static void writeCounts(FriendlyByteBuf buffer, int[] counts) {
        for (int count : counts) {
            buffer.m_130130_(Math.max(0, count));
        }
    }

    private static void readCounts(FriendlyByteBuf buffer, int[] destination) {
        for (int index = 0; index < destination.length; index++) {
            destination[index] = Math.max(0, buffer.m_130242_());
        }
    }

    /**
     * Stores each UUID in its own compound under "uuid" and stops at 256 entries.
     */
    private ListTag writeProtectedTargets() {
        ListTag list = new ListTag();
        for (UUID protectedId : this.shieldProtectedTargets) {
            if (list.size() >= 256) {
                break;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("uuid", protectedId);
            list.add(entry);
        }
        return list;
    }

    /**
     * Replaces the set with up to 256 loaded UUIDs; entries without a "uuid" key are skipped.
     */
    private void readProtectedTargets(ListTag list) {
        this.shieldProtectedTargets.clear();
        for (int index = 0; index < Math.min(256, list.size()); index++) {
            CompoundTag entry = list.m_128728_(index);
            if (entry.m_128403_("uuid")) this.shieldProtectedTargets.add(entry.m_128342_("uuid"));
        }
    }

    /**
     * Returns fallback when the key does not hold a compound or any coordinate is non-finite.
     */
    private static Vec3 readVec3(CompoundTag tag, String key, Vec3 fallback) {
        if (!tag.m_128425_(key, 10)) return fallback;
        CompoundTag value = tag.m_128469_(key);
        Vec3 vector = new Vec3(value.m_128459_("x"), value.m_128459_("y"), value.m_128459_("z"));
        return isFinite(vector) ? vector : fallback;
    }

    private static void writeVec3(CompoundTag tag, String key, Vec3 value) {
        CompoundTag vector = new CompoundTag();
        vector.m_128347_("x", value.f_82479_);
        vector.m_128347_("y", value.f_82480_);
        vector.m_128347_("z", value.f_82481_);
        tag.m_128365_(key, vector);
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        return isFinite(value) ? value : Vec3.f_82478_;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    /**
     * Drops y and normalizes, e.g. (3, 5, 4) becomes (0.6, 0, 0.8). Returns null for non-finite
     * input or a horizontal length squared below 1e-12.
     */
    @Nullable
    private static Vec3 horizontalDirection(Vec3 value) {
        if (!isFinite(value)) {
            return null;
        }
        Vec3 horizontal = new Vec3(value.f_82479_, 0.0, value.f_82481_);
        return horizontal.m_82556_() < 1.0e-12 ? null : horizontal.m_82541_();
    }

    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Maps only 0 to the fallback, so the visual seed the getter returns is never zero.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * Reason passed to onExpired: COMPLETED after the outro, OWNER_LOST when the owner cannot be
     * kept or the art is retired.
     */
    public enum ExpirationReason {
        COMPLETED,
        OWNER_LOST,
        TEST_CLEANUP
    }

    /** Observation hooks used by GameTests. */
    public interface LifecycleListener {
        /**
         * All hooks default to doing nothing, so a listener overrides only the events it needs.
         */
        default void onActiveAgeAdvanced(BloodDemonBladeArtEntity entity, int previousAge, int currentAge) {}
        default void onSlashResolved(BloodDemonBladeArtEntity entity, int slashIndex,
                                     int activeAge, BloodDemonBladeArtHandler.SlashResult result) {}
        /**
         * Called at most once per entity, with the active age reached at expiry.
         */
        default void onExpired(BloodDemonBladeArtEntity entity, ExpirationReason reason, int activeAge) {}
    }
}
