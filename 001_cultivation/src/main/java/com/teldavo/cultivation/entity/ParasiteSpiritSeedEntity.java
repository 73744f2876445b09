/*
 * A non-physical entity that rides on a living target and keeps a stack of layers planted by an
 * owner. It has an active phase that ages tick by tick, then a release phase that lingers for a
 * fixed number of ticks before the entity is discarded. All state clients need lives in
 * synchronized entity data, and the same fields go to and come from both the save tag and the
 * spawn buffer, with every read clamped back into range. On the server, tick resolves the target
 * and owner from their UUIDs, keeps the entity on the target's centre, advances the ages and hands
 * ending cases to ParasiteSpiritSeedHandler. configure must run first; plant then adds layers,
 * beginRelease ends the active phase, and the record methods store outcomes, each informing
 * registered lifecycle listeners.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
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
 * Client and server both hold an instance; the client branch of tick only runs the base tick and
 * zeroes motion, and clients read the synchronized values through the getters.
 */
public final class ParasiteSpiritSeedEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Release age is reset to 0 by beginRelease and rises by one per server tick, so the 32nd tick
     * after release reaches this threshold and discards the entity.
     */
    public static final int RELEASE_VISUAL_TICKS = 32;

    /**
     * The miss counter must exceed this value, so a target that never resolves finishes the seed
     * on the 41st consecutive active tick.
     */
    private static final int TARGET_RESOLVE_GRACE_TICKS = 40;
    /**
     * Substituted wherever a seed of 0 would be stored or returned, so visual seeds read back as
     * non-zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1347638084;

    /**
     * Persistent identity of the target, empty until configure or a load supplies one; target()
     * resolves the live entity from it.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET_UUID =
            SynchedEntityData.<Optional<UUID>>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135041_
            );

    /**
     * Numeric entity id of the target, refreshed on each active server tick that gets past the
     * time-stasis check.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ID =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Owner identity, overwritten by every plant call, so it always names the most recent planter.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.<Optional<UUID>>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135041_
            );

    /**
     * Numeric owner id, set to 0 on ticks where the owner cannot be resolved or has been removed.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Live stack count in the active phase: 1 after configure, at most 5 through plant, and 0 once
     * released.
     */
    private static final EntityDataAccessor<Integer> DATA_LAYERS =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Layer count captured at release; getVisualLayers returns this once the active phase ends,
     * because DATA_LAYERS is 0 by then.
     */
    private static final EntityDataAccessor<Integer> DATA_TERMINAL_LAYERS =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Active-phase ticks, capped at 240; the tick that reaches 240 ends the seed with
     * NATURAL_WITHER.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Set once from the configure seed; later plant calls leave it unchanged.
     */
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Replaced by every plant call through updateOwnership, unlike DATA_VISUAL_SEED.
     */
    private static final EntityDataAccessor<Integer> DATA_CAST_VISUAL_SEED =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Counts active ticks like DATA_ACTIVE_AGE but has no 240 cap; it saturates at
     * Integer.MAX_VALUE instead.
     */
    private static final EntityDataAccessor<Integer> DATA_VISUAL_AGE =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Visual age at the moment of the latest plant call, 0 after configure.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_STACK_VISUAL_AGE =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Stored flag only; isActivePhase also requires the entity not removed and the reason still
     * ACTIVE.
     */
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.<Boolean>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135035_
            );

    /**
     * Counts release-phase ticks and is compared against RELEASE_VISUAL_TICKS.
     */
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * ReleaseReason kept as its network id; ACTIVE while the seed is running.
     */
    private static final EntityDataAccessor<Integer> DATA_RELEASE_REASON =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Number of recordDotPulse calls, whatever the phase.
     */
    private static final EntityDataAccessor<Integer> DATA_DOT_PULSES =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Set from the argument of beginRelease, then overwritten by recordHealingOutcome if that is
     * called.
     */
    private static final EntityDataAccessor<Integer> DATA_HEAL_RECIPIENTS =
            SynchedEntityData.<Integer>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135028_
            );

    /**
     * Written only by recordHealingOutcome; stays 0 otherwise.
     */
    private static final EntityDataAccessor<Float> DATA_ACTUAL_HEAL =
            SynchedEntityData.<Float>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135029_
            );

    /**
     * Handler-supplied multiplier taken at each plant; reads replace NaN, infinities and negatives
     * with 1.0.
     */
    private static final EntityDataAccessor<Float> DATA_DAMAGE_MULTIPLIER =
            SynchedEntityData.<Float>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135029_
            );

    /**
     * Offset from the target's centre to the owner's eyes on this axis, clamped to ±128 by
     * finiteFloat, as are Y and Z below.
     */
    private static final EntityDataAccessor<Float> DATA_CAST_OFFSET_X =
            SynchedEntityData.<Float>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135029_
            );

    private static final EntityDataAccessor<Float> DATA_CAST_OFFSET_Y =
            SynchedEntityData.<Float>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135029_
            );

    private static final EntityDataAccessor<Float> DATA_CAST_OFFSET_Z =
            SynchedEntityData.<Float>m_135353_(
                    ParasiteSpiritSeedEntity.class,
                    EntityDataSerializers.f_135029_
            );

    /**
     * Cached target, trusted by target() only while not removed and while its UUID still matches
     * DATA_TARGET_UUID; otherwise it is looked up again.
     */
    @Nullable
    private LivingEntity targetRef;

    /**
     * Cached owner, with the same trust rule as targetRef, keyed on DATA_OWNER_UUID.
     */
    @Nullable
    private LivingEntity ownerRef;

    /**
     * Consecutive active ticks without a resolvable target; reset by any resolution, by configure
     * and on load.
     */
    private int unresolvedTargetTicks;

    /**
     * Consecutive active ticks with the owner missing or removed; reset when it resolves again, in
     * updateOwnership, in configure and on load.
     */
    private int unresolvedOwnerTicks;

    /**
     * Not saved or synced; every notification loops over a copy, so a listener may change the list
     * during a callback. Cleared by configure, by load and after release.
     */
    private final List<LifecycleListener> lifecycleListeners =
            new ArrayList<LifecycleListener>();

    public ParasiteSpiritSeedEntity(
            EntityType<? extends ParasiteSpiritSeedEntity> type,
            Level level
    ) {
        super(type, level);

        // Block collision and gravity are off; together with the zeroed motion, this leaves
        // followTarget as the only thing that changes the position.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Starts a fresh active phase: resets counters and listeners, stores the target, sets layers
     * to 1 and clears ages, release state and outcomes, then records the owner and snaps onto the
     * target. A null owner or target makes the call return with the previous state untouched.
     */
    public void configure(
            LivingEntity owner,
            LivingEntity target,
            int seed
    ) {
        if (owner == null || target == null) {
            return;
        }

        this.targetRef = target;
        this.unresolvedTargetTicks = 0;
        this.unresolvedOwnerTicks = 0;
        this.lifecycleListeners.clear();

        // The UUID identifies the target across saves, while the numeric id is only the entity's
        // current runtime id.
        this.f_19804_.m_135381_(
                DATA_TARGET_UUID,
                Optional.of(target.m_20148_())
        );

        this.f_19804_.m_135381_(DATA_TARGET_ID, target.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE, true);
        this.f_19804_.m_135381_(DATA_LAYERS, 1);
        this.f_19804_.m_135381_(DATA_TERMINAL_LAYERS, 0);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_VISUAL_AGE, 0);
        this.f_19804_.m_135381_(DATA_LAST_STACK_VISUAL_AGE, 0);
        // Only configure writes the visual seed; plant touches just the cast seed.
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(seed));
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(
                DATA_RELEASE_REASON,
                ReleaseReason.ACTIVE.networkId()
        );
        this.f_19804_.m_135381_(DATA_DOT_PULSES, 0);
        this.f_19804_.m_135381_(DATA_HEAL_RECIPIENTS, 0);
        this.f_19804_.m_135381_(DATA_ACTUAL_HEAL, 0.0F);
        // Ownership is recorded before followTarget; both read the target centre from
        // ParasiteSpiritSeedHandler.
        this.updateOwnership(owner, seed, target);
        this.followTarget(target);
        this.notifyLayersChanged(0, 1, false);
    }

    /**
     * Adds one layer on behalf of a possibly new owner and returns the resulting count. If the
     * seed is not active, the owner is null, or no target can be found, nothing changes and the
     * current count comes back. Example: at 2 layers, owner B planting over owner A yields 3,
     * stores B's data and reports ownerChanged true. At 5 layers the count stays 5, yet listeners
     * are still called, with 5 as both values.
     */
    public int plant(LivingEntity owner, int seed) {
        if (!this.isActivePhase() || owner == null) {
            return this.getLayers();
        }

        LivingEntity target = this.targetRef;

        // With no cached target, a UUID lookup is tried, but only on a server level; elsewhere the
        // call falls through to return the current count.
        if (
                target == null
                && this.m_9236_() instanceof ServerLevel serverLevel
        ) {
            target = this.target(serverLevel);
        }

        if (target == null) {
            return this.getLayers();
        }

        // Read before updateOwnership overwrites the owner UUID, so an owner change can still be
        // detected.
        UUID previousOwnerUuid = this.ownerUuid();
        int previousLayers = this.getLayers();

        this.updateOwnership(owner, seed, target);
        // Records the visual age at which this stacking happened; getLastStackVisualAge exposes
        // it.
        this.f_19804_.m_135381_(
                DATA_LAST_STACK_VISUAL_AGE,
                this.getVisualAge()
        );

        int nextLayers = Math.min(
                5,
                previousLayers + 1
        );

        this.f_19804_.m_135381_(DATA_LAYERS, nextLayers);
        this.notifyLayersChanged(
                previousLayers,
                nextLayers,
                previousOwnerUuid != null
                && !previousOwnerUuid.equals(owner.m_20148_())
        );

        return nextLayers;
    }

    /**
     * Stores the owner's identity, the cast seed, the handler's damage multiplier for that owner,
     * and the vector from the target's centre to the owner's eyes. Example: eyes at (10, 65.6, 0)
     * and centre at (12, 64, 0) give an offset of (-2, 1.6, 0); an axis of 300 would be stored as
     * 128.
     */
    private void updateOwnership(
            LivingEntity owner,
            int castSeed,
            LivingEntity target
    ) {
        this.ownerRef = owner;
        this.unresolvedOwnerTicks = 0;
        this.f_19804_.m_135381_(
                DATA_OWNER_UUID,
                Optional.of(owner.m_20148_())
        );
        this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        this.f_19804_.m_135381_(
                DATA_CAST_VISUAL_SEED,
                nonZeroSeed(castSeed)
        );
        this.f_19804_.m_135381_(
                DATA_DAMAGE_MULTIPLIER,
                ParasiteSpiritSeedHandler.damageMultiplierSnapshot(owner)
        );

        Vec3 centre = ParasiteSpiritSeedHandler.centerOf(target);
        Vec3 castOffset = owner.m_146892_().m_82546_(centre);

        this.f_19804_.m_135381_(
                DATA_CAST_OFFSET_X,
                finiteFloat(castOffset.f_82479_)
        );
        this.f_19804_.m_135381_(
                DATA_CAST_OFFSET_Y,
                finiteFloat(castOffset.f_82480_)
        );
        this.f_19804_.m_135381_(
                DATA_CAST_OFFSET_Z,
                finiteFloat(castOffset.f_82481_)
        );
    }

    /**
     * Registers every synchronized entry with its default. The defaults describe an inactive seed
     * with no target or owner.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(
                DATA_TARGET_UUID,
                Optional.empty()
        );

        this.f_19804_.m_135372_(DATA_TARGET_ID, 0);

        this.f_19804_.m_135372_(
                DATA_OWNER_UUID,
                Optional.empty()
        );

        this.f_19804_.m_135372_(DATA_OWNER_ID, 0);

        this.f_19804_.m_135372_(DATA_LAYERS, 0);
        this.f_19804_.m_135372_(DATA_TERMINAL_LAYERS, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(
                DATA_VISUAL_SEED,
                NON_ZERO_SEED_FALLBACK
        );

        this.f_19804_.m_135372_(
                DATA_CAST_VISUAL_SEED,
                NON_ZERO_SEED_FALLBACK
        );

        this.f_19804_.m_135372_(DATA_VISUAL_AGE, 0);
        this.f_19804_.m_135372_(
                DATA_LAST_STACK_VISUAL_AGE,
                0
        );

        // Because the seed starts inactive, an instance that is never configured takes the release
        // branch of tick and is discarded after RELEASE_VISUAL_TICKS.
        this.f_19804_.m_135372_(DATA_ACTIVE, false);
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);

        this.f_19804_.m_135372_(
                DATA_RELEASE_REASON,
                ReleaseReason.ACTIVE.networkId()
        );

        this.f_19804_.m_135372_(DATA_DOT_PULSES, 0);
        this.f_19804_.m_135372_(DATA_HEAL_RECIPIENTS, 0);
        this.f_19804_.m_135372_(DATA_ACTUAL_HEAL, 0.0F);

        // 1.0 is the same fallback used by the getter and by load for bad or absent multipliers.
        this.f_19804_.m_135372_(DATA_DAMAGE_MULTIPLIER, 1.0F);

        this.f_19804_.m_135372_(DATA_CAST_OFFSET_X, 0.0F);
        this.f_19804_.m_135372_(DATA_CAST_OFFSET_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_CAST_OFFSET_Z, 0.0F);
    }

    @Override
    public void m_8119_() {
        // Client copies only run the base tick and stay motionless; every state change below
        // happens on the server.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }

        // A level that is neither client-side nor a ServerLevel is left untouched.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Release branch: keep ticking in place, count release ticks and discard at
        // RELEASE_VISUAL_TICKS. It also runs for a removed entity or any non-ACTIVE reason, since
        // isActivePhase checks all three conditions.
        if (!this.isActivePhase()) {
            super.m_8119_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19804_.m_135381_(
                    DATA_RELEASE_AGE,
                    this.getReleaseAge() + 1
            );

            if (this.getReleaseAge() >= RELEASE_VISUAL_TICKS) {
                this.m_146870_();
            }

            return;
        }

        // Active branch: the target must resolve, be alive, not be removed and be in this level;
        // otherwise the handler finishes the seed with TARGET_LOST.
        LivingEntity target = this.target(serverLevel);

        if (target == null) {
            // Example: a target that stays unresolved counts 1, 2, … and on the 41st straight tick
            // exceeds TARGET_RESOLVE_GRACE_TICKS; any resolution in between resets the count
            // below.
            this.unresolvedTargetTicks += 1;

            if (this.unresolvedTargetTicks > TARGET_RESOLVE_GRACE_TICKS) {
                ParasiteSpiritSeedHandler.finishWithoutBloom(
                        this,
                        ReleaseReason.TARGET_LOST
                );
            }

            return;
        }

        this.unresolvedTargetTicks = 0;
        // The seed moves onto the target before the liveness checks, so even a tick that ends the
        // seed leaves it at the target's latest centre.
        this.followTarget(target);

        if (
                !target.m_6084_()
                || target.m_213877_()
        ) {
            ParasiteSpiritSeedHandler.finishWithoutBloom(
                    this,
                    ReleaseReason.TARGET_LOST
                );

            return;
        }

        if (target.m_9236_() != serverLevel) {
            ParasiteSpiritSeedHandler.finishWithoutBloom(
                    this,
                    ReleaseReason.TARGET_LOST
            );

            return;
        }

        // While time is stopped for this seed or its target, the seed still follows but skips the
        // base tick, the ages and the listener calls.
        if (
                TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(target)
        ) {
            return;
        }

        super.m_8119_();

        // Refreshed because a resolved target can carry a different runtime id than the stored
        // one, for example after a reload.
        this.f_19804_.m_135381_(
                DATA_TARGET_ID,
                target.m_19879_()
        );

        LivingEntity owner = this.owner(serverLevel);

        // A missing or removed owner does not end the seed here; it only counts unresolved ticks
        // and syncs an owner id of 0.
        if (
                owner == null
                || owner.m_213877_()
        ) {
            this.unresolvedOwnerTicks += 1;
            this.f_19804_.m_135381_(DATA_OWNER_ID, 0);
        } else {
            this.unresolvedOwnerTicks = 0;
            this.f_19804_.m_135381_(
                    DATA_OWNER_ID,
                    owner.m_19879_()
            );
        }

        // Example: age 239 becomes 240, listeners receive (239, 240), and then the check below
        // finishes the seed with NATURAL_WITHER.
        int previousAge = this.getActiveAge();
        int nextAge = Math.min(
                240,
                previousAge + 1
        );

        this.f_19804_.m_135381_(
                DATA_ACTIVE_AGE,
                nextAge
        );

        // Guarded so the visual age cannot wrap to a negative value once it reaches
        // Integer.MAX_VALUE.
        this.f_19804_.m_135381_(
                DATA_VISUAL_AGE,
                this.getVisualAge() == Integer.MAX_VALUE
                        ? Integer.MAX_VALUE
                        : this.getVisualAge() + 1
        );

        // Iterating over a copy lets a listener remove itself or others during the callback
        // without disturbing this loop.
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onActiveAgeAdvanced(
                    this,
                    previousAge,
                    nextAge
            );
        }

        if (
                nextAge
                >= 240
        ) {
            ParasiteSpiritSeedHandler.finishWithoutBloom(
                    this,
                    ReleaseReason.NATURAL_WITHER
            );

            return;
        }
    }

    /**
     * Places the seed at the target centre given by ParasiteSpiritSeedHandler and clears motion,
     * so nothing moves it between calls.
     */
    private void followTarget(LivingEntity target) {
        Vec3 centre = ParasiteSpiritSeedHandler.centerOf(target);

        this.m_6034_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
        this.m_20256_(Vec3.f_82478_);
    }

    /**
     * Returns null without a level or UUID. It reuses the cached reference while that is not
     * removed and its UUID still matches; otherwise it looks the UUID up in the level and caches a
     * living result or null. A non-living entity with that UUID counts as not found.
     */
    @Nullable
    public LivingEntity target(ServerLevel level) {
        UUID targetUuid = this.targetUuid();

        if (
                level == null
                || targetUuid == null
        ) {
            return null;
        }

        if (
                this.targetRef != null
                && !this.targetRef.m_213877_()
                && targetUuid.equals(this.targetRef.m_20148_())
        ) {
            return this.targetRef;
        }

        Entity entity = level.m_8791_(targetUuid);
        this.targetRef = entity instanceof LivingEntity living
                ? living
                : null;

        return this.targetRef;
    }

    /**
     * Same resolution as target(), applied to the owner UUID and ownerRef.
     */
    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID ownerUuid = this.ownerUuid();

        if (
                level == null
                || ownerUuid == null
        ) {
            return null;
        }

        if (
                this.ownerRef != null
                && !this.ownerRef.m_213877_()
                && ownerUuid.equals(this.ownerRef.m_20148_())
        ) {
            return this.ownerRef;
        }

        Entity entity = level.m_8791_(ownerUuid);
        this.ownerRef = entity instanceof LivingEntity living
                ? living
                : null;

        return this.ownerRef;
    }

    /**
     * An empty entry maps to null, which callers use as "no target set".
     */
    @Nullable
    public UUID targetUuid() {
        return this.f_19804_
                .m_135370_(DATA_TARGET_UUID)
                .orElse(null);
    }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_
                .m_135370_(DATA_OWNER_UUID)
                .orElse(null);
    }

    public int getTargetId() {
        return this.f_19804_.m_135370_(DATA_TARGET_ID);
    }

    public int getOwnerId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ID);
    }

    /**
     * Clamped to 0..5 on every read, so even an out-of-range raw value reports a valid count.
     */
    public int getLayers() {
        return Math.max(
                0,
                Math.min(
                        5,
                        this.f_19804_.m_135370_(DATA_LAYERS)
                )
        );
    }

    public int getTerminalLayers() {
        return Math.max(
                0,
                Math.min(
                        5,
                        this.f_19804_.m_135370_(DATA_TERMINAL_LAYERS)
                )
        );
    }

    public int getVisualLayers() {
        return this.isActivePhase()
                ? this.getLayers()
                : this.getTerminalLayers();
    }

    /**
     * Clamped to 0..240, the same range tick and load use.
     */
    public int getActiveAge() {
        return Math.max(
                0,
                Math.min(
                        240,
                        this.f_19804_.m_135370_(DATA_ACTIVE_AGE)
                )
        );
    }

    /**
     * Zero is mapped on read as well as on write, so a zero can never reach a caller.
     */
    public int getVisualSeed() {
        return nonZeroSeed(
                this.f_19804_.m_135370_(DATA_VISUAL_SEED)
        );
    }

    public int getCastVisualSeed() {
        return nonZeroSeed(
                this.f_19804_.m_135370_(DATA_CAST_VISUAL_SEED)
        );
    }

    public int getVisualAge() {
        return Math.max(
                0,
                this.f_19804_.m_135370_(DATA_VISUAL_AGE)
        );
    }

    public int getLastStackVisualAge() {
        return Math.max(
                0,
                this.f_19804_.m_135370_(DATA_LAST_STACK_VISUAL_AGE)
        );
    }

    /**
     * A removed entity, or any reason other than ACTIVE, counts as released even if the stored
     * flag is still true.
     */
    public boolean isActivePhase() {
        return this.f_19804_.m_135370_(DATA_ACTIVE)
                && !this.m_213877_()
                && this.getReleaseReason() == ReleaseReason.ACTIVE;
    }

    public int getReleaseAge() {
        return Math.max(
                0,
                this.f_19804_.m_135370_(DATA_RELEASE_AGE)
        );
    }

    /**
     * Unknown ids decode as ACTIVE.
     */
    public ReleaseReason getReleaseReason() {
        return ReleaseReason.fromNetworkId(
                this.f_19804_.m_135370_(DATA_RELEASE_REASON)
        );
    }

    public int getDotPulseCount() {
        return Math.max(
                0,
                this.f_19804_.m_135370_(DATA_DOT_PULSES)
        );
    }

    public int getHealRecipientCount() {
        return Math.max(
                0,
                this.f_19804_.m_135370_(DATA_HEAL_RECIPIENTS)
        );
    }

    public float getActualHeal() {
        return Math.max(
                0.0F,
                this.f_19804_.m_135370_(DATA_ACTUAL_HEAL)
        );
    }

    public float getDamageMultiplierSnapshot() {
        float multiplier = this.f_19804_.m_135370_(
                DATA_DAMAGE_MULTIPLIER
        );

        // NaN, infinities and negatives fall back to 1.0, the same rule load and readSpawnData
        // apply.
        return Float.isFinite(multiplier)
                && multiplier >= 0.0F
                ? multiplier
                : 1.0F;
    }

    /**
     * Returns the stored floats as they are; every write already went through finiteFloat.
     */
    public Vec3 getCastOffset() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_CAST_OFFSET_X),
                this.f_19804_.m_135370_(DATA_CAST_OFFSET_Y),
                this.f_19804_.m_135370_(DATA_CAST_OFFSET_Z)
        );
    }

    /**
     * Switches an active seed to the release phase and returns whether it did; an already released
     * seed returns false and nothing changes. The layer count moves into DATA_TERMINAL_LAYERS,
     * DATA_LAYERS drops to 0 and release age restarts at 0. Example: releasing at 3 layers with a
     * null reason and -1 recipients stores TARGET_LOST, terminal layers 3 and 0 recipients.
     */
    public boolean beginRelease(
            ReleaseReason reason,
            int healRecipients
    ) {
        if (!this.isActivePhase()) {
            return false;
        }

        // Null or ACTIVE is replaced so that, after release, the stored reason always differs from
        // ACTIVE.
        ReleaseReason finalReason = reason == null
                || reason == ReleaseReason.ACTIVE
                ? ReleaseReason.TARGET_LOST
                : reason;

        int terminalLayers = this.getLayers();

        this.f_19804_.m_135381_(DATA_ACTIVE, false);
        this.f_19804_.m_135381_(
                DATA_TERMINAL_LAYERS,
                terminalLayers
        );

        this.f_19804_.m_135381_(DATA_LAYERS, 0);
        this.f_19804_.m_135381_(
                DATA_RELEASE_REASON,
                finalReason.networkId()
        );

        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(
                DATA_HEAL_RECIPIENTS,
                Math.max(0, healRecipients)
        );

        // Listeners receive the final active age and layer count. The list is then cleared, and
        // addLifecycleListenerForGameTest refuses new ones while the seed is inactive.
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onReleased(
                    this,
                    finalReason,
                    this.getActiveAge(),
                    terminalLayers,
                    Math.max(0, healRecipients)
            );
        }

        this.lifecycleListeners.clear();

        return true;
    }

    /**
     * Counts one pulse and tells listeners the attempted damage, whether it was accepted, the
     * current layers, and the health actually lost, floored at 0. It does not check the phase, so
     * calls after release still raise the count.
     */
    public void recordDotPulse(
            int tickAge,
            float attemptedDamage,
            boolean accepted,
            float actualHealthLoss
    ) {
        this.f_19804_.m_135381_(
                DATA_DOT_PULSES,
                this.getDotPulseCount() + 1
        );

        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onDotApplied(
                    this,
                    tickAge,
                    this.getLayers(),
                    attemptedDamage,
                    accepted,
                    Math.max(0.0F, actualHealthLoss)
            );
        }
    }

    /**
     * Overwrites the recipient count set at release with the actual figures. A NaN or infinite
     * total skips the whole update, because Math.max would let NaN through; negative inputs are
     * stored as 0.
     */
    public void recordHealingOutcome(
            int actualRecipients,
            float totalActualHeal
    ) {
        if (!Float.isFinite(totalActualHeal)) {
            return;
        }

        this.f_19804_.m_135381_(
                DATA_HEAL_RECIPIENTS,
                Math.max(0, actualRecipients)
        );

        this.f_19804_.m_135381_(
                DATA_ACTUAL_HEAL,
                Math.max(0.0F, totalActualHeal)
        );
    }

    private void notifyLayersChanged(
            int previousLayers,
            int currentLayers,
            boolean ownerChanged
    ) {
        // Same copy-then-iterate pattern as the other notifications, so callbacks may change the
        // listener list.
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onLayersChanged(
                    this,
                    previousLayers,
                    currentLayers,
                    ownerChanged
            );
        }
    }

    /**
     * Keeps only non-null listeners added during the active phase; duplicates are not filtered and
     * would be called once per entry.
     */
    public void addLifecycleListenerForGameTest(
            LifecycleListener listener
    ) {
        if (
                listener != null
                && this.isActivePhase()
        ) {
            this.lifecycleListeners.add(listener);
        }
    }

    /**
     * Removes one occurrence; removing an absent listener does nothing.
     */
    public void removeLifecycleListenerForGameTest(
            LifecycleListener listener
    ) {
        this.lifecycleListeners.remove(listener);
    }

    /**
     * Not pickable, so player interaction rays pass through the seed.
     */
    @Override
    public boolean m_6087_() {
        return false;
    }

    /**
     * Restores every synced field from the save tag, clamping each value as the setters and spawn
     * data do. It drops cached entities, counters and listeners because none of them are saved.
     * Missing int, float and boolean keys read as 0, 0.0 and false, and missing UUIDs stay empty.
     */
    @Override
    protected void m_7378_(
            @NotNull CompoundTag tag
    ) {
        this.targetRef = null;
        this.ownerRef = null;
        this.unresolvedTargetTicks = 0;
        this.unresolvedOwnerTicks = 0;
        this.lifecycleListeners.clear();

        this.f_19804_.m_135381_(
                DATA_TARGET_UUID,
                tag.m_128403_("target")
                        ? Optional.of(tag.m_128342_("target"))
                        : Optional.empty()
        );

        this.f_19804_.m_135381_(
                DATA_TARGET_ID,
                tag.m_128451_("targetEntityId")
        );

        this.f_19804_.m_135381_(
                DATA_OWNER_UUID,
                tag.m_128403_("owner")
                        ? Optional.of(tag.m_128342_("owner"))
                        : Optional.empty()
        );

        this.f_19804_.m_135381_(
                DATA_OWNER_ID,
                tag.m_128451_("ownerEntityId")
        );

        this.f_19804_.m_135381_(
                DATA_LAYERS,
                clampLayers(tag.m_128451_("layers"))
        );

        this.f_19804_.m_135381_(
                DATA_TERMINAL_LAYERS,
                clampLayers(tag.m_128451_("terminalLayers"))
        );

        this.f_19804_.m_135381_(
                DATA_ACTIVE_AGE,
                Math.max(
                        0,
                        Math.min(
                                240,
                                tag.m_128451_("activeAge")
                        )
                )
        );

        this.f_19804_.m_135381_(
                DATA_VISUAL_SEED,
                nonZeroSeed(tag.m_128451_("visualSeed"))
        );

        this.f_19804_.m_135381_(
                DATA_CAST_VISUAL_SEED,
                nonZeroSeed(tag.m_128451_("castVisualSeed"))
        );

        this.f_19804_.m_135381_(
                DATA_VISUAL_AGE,
                Math.max(0, tag.m_128451_("visualAge"))
        );

        this.f_19804_.m_135381_(
                DATA_LAST_STACK_VISUAL_AGE,
                Math.max(
                        0,
                        tag.m_128451_("lastStackVisualAge")
                )
        );

        this.f_19804_.m_135381_(
                DATA_ACTIVE,
                tag.m_128471_("active")
        );

        this.f_19804_.m_135381_(
                DATA_RELEASE_AGE,
                Math.max(0, tag.m_128451_("releaseAge"))
        );

        // Round-tripping through fromNetworkId turns an unknown saved id into ACTIVE's id.
        this.f_19804_.m_135381_(
                DATA_RELEASE_REASON,
                ReleaseReason.fromNetworkId(
                        tag.m_128451_("releaseReason")
                ).networkId()
        );

        this.f_19804_.m_135381_(
                DATA_DOT_PULSES,
                Math.max(
                        0,
                        tag.m_128451_("dotPulses")
                )
        );

        this.f_19804_.m_135381_(
                DATA_HEAL_RECIPIENTS,
                Math.max(
                        0,
                        tag.m_128451_("healRecipients")
                )
        );

        this.f_19804_.m_135381_(
                DATA_ACTUAL_HEAL,
                Math.max(
                        0.0F,
                        tag.m_128457_("actualHeal")
                )
        );

        // An absent key means 1.0 rather than the 0 that reading a missing float would give.
        float damageMultiplier = tag.m_128441_("damageMultiplier")
                ? tag.m_128457_("damageMultiplier")
                : 1.0F;

        this.f_19804_.m_135381_(
                DATA_DAMAGE_MULTIPLIER,
                Float.isFinite(damageMultiplier)
                && damageMultiplier >= 0.0F
                        ? damageMultiplier
                        : 1.0F
        );

        this.f_19804_.m_135381_(
                DATA_CAST_OFFSET_X,
                finiteFloat(tag.m_128457_("castOffsetX"))
        );

        this.f_19804_.m_135381_(
                DATA_CAST_OFFSET_Y,
                finiteFloat(tag.m_128457_("castOffsetY"))
        );

        this.f_19804_.m_135381_(
                DATA_CAST_OFFSET_Z,
                finiteFloat(tag.m_128457_("castOffsetZ"))
        );

        // A seed saved as active with no layers, or with its age at the 240 cap, becomes a
        // NATURAL_WITHER release instead of resuming. The loaded layer count replaces the loaded
        // terminal count, and release age keeps its loaded value.
        if (
                this.f_19804_.m_135370_(DATA_ACTIVE)
                && (
                        this.getLayers() <= 0
                        || this.getActiveAge()
                        >= 240
                )
        ) {
            this.f_19804_.m_135381_(DATA_ACTIVE, false);
            this.f_19804_.m_135381_(
                    DATA_TERMINAL_LAYERS,
                    this.getLayers()
            );

            this.f_19804_.m_135381_(DATA_LAYERS, 0);
            this.f_19804_.m_135381_(
                    DATA_RELEASE_REASON,
                    ReleaseReason.NATURAL_WITHER.networkId()
            );
        }
    }

    /**
     * Writes the fields under the keys load reads, taking them from the clamped getters, so saved
     * values are already in range; absent UUIDs are not written at all.
     */
    @Override
    protected void m_7380_(
            @NotNull CompoundTag tag
    ) {
        UUID targetUuid = this.targetUuid();

        if (targetUuid != null) {
            tag.m_128362_("target", targetUuid);
        }

        UUID ownerUuid = this.ownerUuid();

        if (ownerUuid != null) {
            tag.m_128362_("owner", ownerUuid);
        }

        tag.m_128405_("targetEntityId", this.getTargetId());
        tag.m_128405_("ownerEntityId", this.getOwnerId());
        tag.m_128405_("layers", this.getLayers());
        tag.m_128405_(
                "terminalLayers",
                this.getTerminalLayers()
        );

        tag.m_128405_("activeAge", this.getActiveAge());
        tag.m_128405_("visualSeed", this.getVisualSeed());
        tag.m_128405_(
                "castVisualSeed",
                this.getCastVisualSeed()
        );

        tag.m_128405_("visualAge", this.getVisualAge());
        tag.m_128405_(
                "lastStackVisualAge",
                this.getLastStackVisualAge()
        );

        // The raw flag is saved rather than isActivePhase, so the flag and the reason are stored
        // independently.
        tag.m_128379_(
                "active",
                this.f_19804_.m_135370_(DATA_ACTIVE)
        );

        tag.m_128405_(
                "releaseAge",
                this.getReleaseAge()
        );

        tag.m_128405_(
                "releaseReason",
                this.getReleaseReason().networkId()
        );

        tag.m_128405_(
                "dotPulses",
                this.getDotPulseCount()
        );

        tag.m_128405_(
                "healRecipients",
                this.getHealRecipientCount()
        );

        tag.m_128350_(
                "actualHeal",
                this.getActualHeal()
        );

        tag.m_128350_(
                "damageMultiplier",
                this.getDamageMultiplierSnapshot()
        );

        Vec3 castOffset = this.getCastOffset();

        tag.m_128350_(
                "castOffsetX",
                (float) castOffset.f_82479_
        );

        tag.m_128350_(
                "castOffsetY",
                (float) castOffset.f_82480_
        );

        tag.m_128350_(
                "castOffsetZ",
                (float) castOffset.f_82481_
        );
    }

    /**
     * Serializes the full state for the client spawn packet in a fixed order that readSpawnData
     * mirrors field for field; a change here must be made there in the same position. Counters go
     * as varints, the two seeds as fixed 4-byte ints, and UUIDs behind a presence flag.
     */
    @Override
    public void writeSpawnData(
            FriendlyByteBuf buffer
    ) {
        writeOptionalUuid(buffer, this.targetUuid());
        buffer.m_130130_(this.getTargetId());
        writeOptionalUuid(buffer, this.ownerUuid());
        buffer.m_130130_(this.getOwnerId());

        buffer.m_130130_(this.getLayers());
        buffer.m_130130_(this.getTerminalLayers());
        buffer.m_130130_(this.getActiveAge());
        buffer.writeInt(this.getVisualSeed());
        buffer.writeInt(
                this.getCastVisualSeed()
        );

        buffer.m_130130_(this.getVisualAge());
        buffer.m_130130_(
                this.getLastStackVisualAge()
        );

        buffer.writeBoolean(
                this.f_19804_.m_135370_(DATA_ACTIVE)
        );

        buffer.m_130130_(this.getReleaseAge());
        buffer.m_130130_(
                this.getReleaseReason().networkId()
        );

        buffer.m_130130_(this.getDotPulseCount());
        buffer.m_130130_(
                this.getHealRecipientCount()
        );

        buffer.writeFloat(this.getActualHeal());
        buffer.writeFloat(
                this.getDamageMultiplierSnapshot()
        );

        Vec3 castOffset = this.getCastOffset();

        buffer.writeFloat(
                (float) castOffset.f_82479_
        );

        buffer.writeFloat(
                (float) castOffset.f_82480_
        );

        buffer.writeFloat(
                (float) castOffset.f_82481_
        );
    }

    /**
     * Reads the fields in writeSpawnData's order and applies the same clamps as load. It skips
     * load's active-state correction and does not reset cached references or listeners.
     */
    @Override
    public void readSpawnData(
            FriendlyByteBuf buffer
    ) {
        this.f_19804_.m_135381_(
                DATA_TARGET_UUID,
                readOptionalUuid(buffer)
        );

        this.f_19804_.m_135381_(
                DATA_TARGET_ID,
                buffer.m_130242_()
        );

        this.f_19804_.m_135381_(
                DATA_OWNER_UUID,
                readOptionalUuid(buffer)
        );

        this.f_19804_.m_135381_(
                DATA_OWNER_ID,
                buffer.m_130242_()
        );

        this.f_19804_.m_135381_(
                DATA_LAYERS,
                clampLayers(buffer.m_130242_())
        );

        this.f_19804_.m_135381_(
                DATA_TERMINAL_LAYERS,
                clampLayers(buffer.m_130242_())
        );

        this.f_19804_.m_135381_(
                DATA_ACTIVE_AGE,
                Math.max(
                        0,
                        Math.min(
                                240,
                                buffer.m_130242_()
                        )
                )
        );

        this.f_19804_.m_135381_(
                DATA_VISUAL_SEED,
                nonZeroSeed(buffer.readInt())
        );

        this.f_19804_.m_135381_(
                DATA_CAST_VISUAL_SEED,
                nonZeroSeed(buffer.readInt())
        );

        this.f_19804_.m_135381_(
                DATA_VISUAL_AGE,
                Math.max(0, buffer.m_130242_())
        );

        this.f_19804_.m_135381_(
                DATA_LAST_STACK_VISUAL_AGE,
                Math.max(
                        0,
                        buffer.m_130242_()
                )
        );

        this.f_19804_.m_135381_(
                DATA_ACTIVE,
                buffer.readBoolean()
        );

        this.f_19804_.m_135381_(
                DATA_RELEASE_AGE,
                Math.max(0, buffer.m_130242_())
        );

        this.f_19804_.m_135381_(
                DATA_RELEASE_REASON,
                ReleaseReason.fromNetworkId(
                        buffer.m_130242_()
                ).networkId()
        );

        this.f_19804_.m_135381_(
                DATA_DOT_PULSES,
                Math.max(
                        0,
                        buffer.m_130242_()
                )
        );

        this.f_19804_.m_135381_(
                DATA_HEAL_RECIPIENTS,
                Math.max(
                        0,
                        buffer.m_130242_()
                )
        );

        this.f_19804_.m_135381_(
                DATA_ACTUAL_HEAL,
                Math.max(
                        0.0F,
                        buffer.readFloat()
                )
        );

        float damageMultiplier = buffer.readFloat();

        this.f_19804_.m_135381_(
                DATA_DAMAGE_MULTIPLIER,
                Float.isFinite(damageMultiplier)
                && damageMultiplier >= 0.0F
                        ? damageMultiplier
                        : 1.0F
        );

        this.f_19804_.m_135381_(
                DATA_CAST_OFFSET_X,
                finiteFloat(
                        buffer.readFloat()
                )
        );

        this.f_19804_.m_135381_(
                DATA_CAST_OFFSET_Y,
                finiteFloat(
                        buffer.readFloat()
                )
        );

        this.f_19804_.m_135381_(
                DATA_CAST_OFFSET_Z,
                finiteFloat(
                        buffer.readFloat()
                )
        );
    }

    /**
     * The Forge spawning packet carries the additional spawn data, so writeSpawnData and
     * readSpawnData run whenever the entity is sent to a client.
     */
    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Writes one boolean and then, only if it is true, the UUID; readOptionalUuid expects exactly
     * this layout.
     */
    private static void writeOptionalUuid(
            FriendlyByteBuf buffer,
            @Nullable UUID uuid
    ) {
        buffer.writeBoolean(uuid != null);

        if (uuid != null) {
            buffer.m_130077_(uuid);
        }
    }

    private static Optional<UUID> readOptionalUuid(
            FriendlyByteBuf buffer
    ) {
        return buffer.readBoolean()
                ? Optional.of(buffer.m_130259_())
                : Optional.empty();
    }

    /**
     * Keeps stored layer counts within 0..5, the range plant and the getters also use.
     */
    private static int clampLayers(int requested) {
        return Math.max(
                0,
                Math.min(
                        5,
                        requested
                )
        );
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0
                ? NON_ZERO_SEED_FALLBACK
                : seed;
    }

    /**
     * NaN and infinities become 0; other values are clamped to ±128 and narrowed to float.
     * Example: 300.0 becomes 128.0, and -2.5 stays -2.5.
     */
    private static float finiteFloat(double value) {
        if (!Double.isFinite(value)) {
            return 0.0F;
        }

        return (float) Math.max(
                -128.0D,
                Math.min(
                        128.0D,
                        value
                )
        );
    }

    /**
     * Ids are kept in synced data, saves and the spawn buffer, so changing an existing id changes
     * how stored values decode. ACTIVE marks a running seed; every other constant records how it
     * ended.
     */
    public enum ReleaseReason {
        ACTIVE(0),
        DAMAGE_BLOOM(1),
        HEALING_BLOOM(2),
        NATURAL_WITHER(3),
        TARGET_LOST(4),
        TEST_CLEANUP(5),
        OWNER_LOST(6);

        private final int networkId;

        ReleaseReason(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return this.networkId;
        }

        /**
         * Linear search over the constants; any unmatched id, including negatives, decodes as
         * ACTIVE.
         */
        public static ReleaseReason fromNetworkId(
                int networkId
        ) {
            for (ReleaseReason reason : values()) {
                if (
                        reason.networkId == networkId
                ) {
                    return reason;
                }
            }

            return ACTIVE;
        }
    }

    /**
     * Every callback is an empty default, so an implementation overrides only the events it needs;
     * each is called directly from this seed's own methods.
     */
    public interface LifecycleListener {
        /**
         * currentAge is previousAge + 1, capped at 240; the call also happens on the tick that
         * ends the seed by age.
         */
        default void onActiveAgeAdvanced(
                ParasiteSpiritSeedEntity seed,
                int previousAge,
                int currentAge
        ) {
        }

        /**
         * ownerChanged is true only when plant comes from an owner whose UUID differs from a
         * non-null previous owner.
         */
        default void onLayersChanged(
                ParasiteSpiritSeedEntity seed,
                int previousLayers,
                int currentLayers,
                boolean ownerChanged
        ) {
        }

        /**
         * stacks is the layer count at the time of the pulse, and actualHealthLost is never
         * negative.
         */
        default void onDotApplied(
                ParasiteSpiritSeedEntity seed,
                int tickAge,
                int stacks,
                float attemptedDamage,
                boolean appliedDamage,
                float actualHealthLost
        ) {
        }

        /**
         * Sent once, from beginRelease; tickAge is the active age at release and stacks the
         * terminal layer count.
         */
        default void onReleased(
                ParasiteSpiritSeedEntity seed,
                ReleaseReason reason,
                int tickAge,
                int stacks,
                int affectedTargets
        ) {
        }
    }
}
