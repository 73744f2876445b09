/*
 * Binds one shell entity to a target and holds that target in one of four modes set by Source: ice
 * lance, permafrost, glacier burial or glacier suspension. The factories call configure, which
 * writes the target, age, duration, linger, source, active flag and release reason into synched
 * data. onAddedToWorld and the server tick then resolve the target by UUID, move the age forward
 * and apply per-mode effects. When the duration fills, the target is lost or the shell is removed,
 * finish runs once: it marks the shell inactive, records a terminal reason, releases the
 * IceShellRestraintHandler hold (except for burial), notifies listeners and removes the entity.
 * State is saved to and loaded from a CompoundTag, and it reaches new clients through spawn data.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds per-shell state that is not synched: a cached target reference, the saved suspension flag
 * and point, the glacier owner, the captured no-AI values and the listener list.
 */
public class IceShellEntity extends Entity implements IEntityAdditionalSpawnData {
    public static final int ICE_LANCE_DURATION_TICKS = 100;
    public static final int ICE_LANCE_LINGER_TICKS = 100;
    public static final int GLACIER_FREEZE_PULSE_INTERVAL_TICKS = 40;
    public static final float GLACIER_FREEZE_PULSE_DAMAGE = 10.0F;
    public static final int GLACIER_SLOWNESS_AMPLIFIER = 254;
    /**
     * Passed through sanitizeDuration like every other duration, so a suspension shell really gets
     * MAX_DURATION_TICKS (20 * 30 * 60 = 36000 ticks), not Integer.MAX_VALUE.
     */
    public static final int SUSPENSION_DURATION_TICKS = Integer.MAX_VALUE;
    private static final int MAX_DURATION_TICKS = 20 * 30 * 60;

    /**
     * Each of these eight keys gets a default in m_8097_ and is overwritten by configure, m_7378_
     * and readSpawnData, so both sides read the same values.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET_UUID = SynchedEntityData.m_135353_(
            IceShellEntity.class,
            EntityDataSerializers.f_135041_
    );
    /**
     * The target's entity id, used on the non-server path to look the target up; 0 is treated as
     * "no target" by entityTarget().
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID = SynchedEntityData.m_135353_(
            IceShellEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Raw stored age; readers go through activeAge(), which clamps it to [0, durationTicks()].
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE = SynchedEntityData.m_135353_(
            IceShellEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Integer> DATA_DURATION_TICKS = SynchedEntityData.m_135353_(
            IceShellEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Integer> DATA_LINGER_TICKS = SynchedEntityData.m_135353_(
            IceShellEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Stores Source.networkId() rather than an ordinal, so reordering the enum keeps the saved and
     * synched values stable.
     */
    private static final EntityDataAccessor<Integer> DATA_SOURCE = SynchedEntityData.m_135353_(
            IceShellEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Together with DATA_RELEASE_REASON this gates isActiveShell(); finish sets both, so a
     * finished shell fails the check for two reasons.
     */
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE = SynchedEntityData.m_135353_(
            IceShellEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Integer> DATA_RELEASE_REASON = SynchedEntityData.m_135353_(
            IceShellEntity.class,
            EntityDataSerializers.f_135028_
    );

    /**
     * Cache for the target, checked again on each server lookup against level, removal and UUID;
     * m_7378_ and readSpawnData clear it so a stale reference never outlives a reload.
     */
    @Nullable
    private Entity targetRef;
    /**
     * True only while suspendedOriginalNoGravity holds a value captured from the held entity that
     * has not yet been written back.
     */
    private boolean capturedSuspensionGravity;
    private boolean suspendedOriginalNoGravity;
    private double suspensionX;
    private double suspensionY;
    private double suspensionZ;
    /**
     * Owner credited for glacier freeze pulses; while null, applyGlacierFreezePulse does nothing,
     * so a burial with no owner never deals pulse damage.
     */
    @Nullable
    private UUID glacierOwnerUuid;
    @Nullable
    private LivingEntity glacierOwnerOverrideForGameTest;
    /**
     * Not read anywhere in this class; it is stored for callers through rememberOriginalNoAi and
     * the accessors, and it is persisted in the tag.
     */
    private boolean capturedOriginalNoAi;
    private boolean originalNoAi;
    /**
     * Re-entrancy guard for finish and m_142687_; it is true only for the duration of one finish
     * call.
     */
    private boolean finishing;
    /**
     * Set by configure and cleared after the first presentation; m_7378_ never restores it, so a
     * shell loaded from disk stays false and plays no formation effects again.
     */
    private boolean playFormationPresentationOnAdd;
    /**
     * Not persisted and not synched. Every notify loop iterates a List.copyOf snapshot, so a
     * listener may add or remove listeners while being notified.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    /**
     * Registry constructor, also used on load. Until configure or m_7378_ runs, the target UUID is
     * empty, so a shell added in this state is still active (age 0 < duration 100) but finds no
     * target and ends as TARGET_LOST in onAddedToWorld.
     */
    public IceShellEntity(EntityType<? extends IceShellEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Ice lance shell: 100 ticks active, then a 100-tick linger applied on a duration-complete
     * release.
     */
    public IceShellEntity(ServerLevel level, LivingEntity target) {
        this(ModEntities.ICE_SHELL.get(), level);
        configure(target, Source.ICE_LANCE, ICE_LANCE_DURATION_TICKS, ICE_LANCE_LINGER_TICKS);
    }

    /**
     * Permafrost shell with no linger; its age is later driven from PermafrostDomainHandler's
     * remaining ticks, not counted up by the tick.
     */
    public static IceShellEntity createPermafrost(ServerLevel level, LivingEntity target, int durationTicks) {
        IceShellEntity shell = new IceShellEntity(ModEntities.ICE_SHELL.get(), level);
        shell.configure(target, Source.PERMAFROST, durationTicks, 0);
        return shell;
    }

    /**
     * The owner is assigned after configure because configure resets glacierOwnerUuid to null;
     * swapping the two lines would drop the owner.
     */
    public static IceShellEntity createGlacierBurial(
            ServerLevel level,
            LivingEntity target,
            int durationTicks,
            @Nullable UUID ownerUuid
    ) {
        IceShellEntity shell = new IceShellEntity(ModEntities.ICE_SHELL.get(), level);
        shell.configure(target, Source.GLACIER_BURIAL, durationTicks, 0);
        shell.glacierOwnerUuid = ownerUuid;
        return shell;
    }

    /**
     * Accepts any Entity, not only LivingEntity, which is why this mode uses entityTarget rather
     * than target everywhere.
     */
    public static IceShellEntity createGlacierSuspension(ServerLevel level, Entity target, @Nullable UUID ownerUuid) {
        IceShellEntity shell = new IceShellEntity(ModEntities.ICE_SHELL.get(), level);
        shell.configure(target, Source.GLACIER_SUSPENSION, SUSPENSION_DURATION_TICKS, 0);
        shell.glacierOwnerUuid = ownerUuid;
        return shell;
    }

    public boolean isGlacierSuspensionShell() {
        return this.source() == Source.GLACIER_SUSPENSION;
    }

    /**
     * No-op unless this is an active suspension shell on a ServerLevel. Physics are restored
     * before finish; finish gets a null target, so no release presentation plays even though
     * releasePresentation is true.
     */
    public void releaseSuspension() {
        if (this.m_9236_().f_46443_ || !this.isGlacierSuspensionShell() || !this.isActiveShell()) return;
        Entity held = this.m_9236_() instanceof ServerLevel server ? this.entityTarget(server) : null;
        restoreSuspendedPhysics(held);
        this.finish(ReleaseReason.REMOVED, null, true);
    }

    /**
     * The original m_20068_ value is captured only on the first call; later calls would otherwise
     * read back the true written just below and lose the original. Each call then pins the held
     * entity at the stored suspension point.
     */
    private void holdSuspended(Entity held) {
        if (held == null) return;
        if (!this.capturedSuspensionGravity) {
            this.suspendedOriginalNoGravity = held.m_20068_();
            this.capturedSuspensionGravity = true;
        }
        held.m_20242_(true);
        held.m_20256_(Vec3.f_82478_);
        held.f_19864_ = true;
        held.m_6034_(this.suspensionX, this.suspensionY, this.suspensionZ);
    }

    /**
     * Clears the captured flag after writing back, so a second restore (for example from m_142687_
     * after releaseSuspension) does nothing.
     */
    private void restoreSuspendedPhysics(@Nullable Entity held) {
        if (held == null || !this.capturedSuspensionGravity) return;
        held.m_20242_(this.suspendedOriginalNoGravity);
        this.capturedSuspensionGravity = false;
    }

    /**
     * A null target returns before anything is written, leaving the m_8097_ defaults. The
     * suspension point is fixed here, from the target's coordinates at configure time, and is not
     * updated later.
     */
    private void configure(Entity target, Source source, int durationTicks, int lingerTicks) {
        if (target == null) return;
        this.targetRef = target;
        this.f_19804_.m_135381_(DATA_TARGET_UUID, Optional.of(target.m_20148_()));
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, target.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_DURATION_TICKS, sanitizeDuration(durationTicks));
        this.f_19804_.m_135381_(DATA_LINGER_TICKS, sanitizeLinger(lingerTicks));
        this.f_19804_.m_135381_(DATA_SOURCE, source.networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, true);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.capturedOriginalNoAi = false;
        this.glacierOwnerUuid = null;
        this.playFormationPresentationOnAdd = true;
        this.lifecycleListeners.clear();
        this.capturedSuspensionGravity = false;
        this.suspendedOriginalNoGravity = false;
        this.suspensionX = target.m_20185_();
        this.suspensionY = target.m_20186_();
        this.suspensionZ = target.m_20189_();
        this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
    }

    /**
     * Defaults match an unconfigured ice lance shell: active, age 0, 100-tick duration and linger,
     * no target.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_TARGET_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_TARGET_ENTITY_ID, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_DURATION_TICKS, ICE_LANCE_DURATION_TICKS);
        this.f_19804_.m_135372_(DATA_LINGER_TICKS, ICE_LANCE_LINGER_TICKS);
        this.f_19804_.m_135372_(DATA_SOURCE, Source.ICE_LANCE.networkId());
        this.f_19804_.m_135372_(DATA_ACTIVE, true);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
    }

    /**
     * Runs only on a ServerLevel while the shell is still active; a shell loaded already finished
     * or expired does nothing here.
     */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel server) || !this.isActiveShell()) {
            return;
        }
        // Suspension is checked first because its target may be a non-living entity, which
        // target(server) would report as null.
        if (this.isGlacierSuspensionShell()) {
            Entity held = entityTarget(server);
            if (held == null || held.m_213877_()) {
                finish(ReleaseReason.TARGET_LOST, null, false);
                return;
            }
            holdSuspended(held);
            return;
        }
        LivingEntity target = target(server);
        if (target == null || !target.m_6084_() || target.m_213877_()) {
            finish(ReleaseReason.TARGET_LOST, target, false);
            return;
        }
        // Burial is handled before the SpiritUnbindingHandler ward check and the restraint
        // handler, so neither can stop or hold a burial.
        if (this.isGlacierBurialShell()) {
            this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            this.m_20256_(Vec3.f_82478_);
            // Age 0 passes the % 5 test in applyGlacierActiveEffects, so the effects apply at once
            // instead of waiting five ticks.
            applyGlacierActiveEffects(target, 0);
            if (this.playFormationPresentationOnAdd) {
                server.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 18,
                        target.m_20205_() * 0.55, target.m_20206_() * 0.4, target.m_20205_() * 0.55, 0.035);
                server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.4F, 0.6F);
                this.playFormationPresentationOnAdd = false;
            }
            return;
        }
        // A warded target ends the shell as REMOVED without presentation or linger.
        if (SpiritUnbindingHandler.isWarded(target)) {
            finish(ReleaseReason.REMOVED, target, false);
            return;
        }
        if (this.isPermafrostShell()) {
            if (!PermafrostDomainHandler.shouldMaintainPermafrostShell(target)) {
                finish(ReleaseReason.REMOVED, target, false);
                return;
            }
            // Aligns the age with the domain's remaining freeze time before any effects, so a
            // shell joining late starts at the matching age.
            synchronizePermafrostAge(target);
        }
        // When admission is refused the shell returns still active, with no effects and no
        // presentation; the next tick tries again.
        if (!IceShellRestraintHandler.admitOnJoin(this, target)) return;
        IceShellRestraintHandler.maintain(this, target);
        applyActiveEffects(target);
        // Only permafrost adds the particle burst; ice lance plays just the sound.
        if (this.playFormationPresentationOnAdd) {
            if (this.isPermafrostShell()) {
                server.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 18,
                        target.m_20205_() * 0.55, target.m_20206_() * 0.4, target.m_20205_() * 0.55, 0.035);
            }
            server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.4F, 0.6F);
            this.playFormationPresentationOnAdd = false;
        }
    }

    /**
     * On the f_46443_ side only position follows the target (found through the synched entity id);
     * age and effects are never advanced there.
     */
    @Override
    public void m_8119_() {
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            LivingEntity target = target();
            if (target != null) this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server) || !this.isActiveShell()) return;
        if (this.isGlacierSuspensionShell()) {
            Entity held = entityTarget(server);
            if (held == null || held.m_213877_()) {
                finish(ReleaseReason.TARGET_LOST, null, false);
                return;
            }
            // The stasis pause is checked after the lost-target check, so a vanished held entity
            // still ends the shell while time is stopped.
            if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
            holdSuspended(held);
            this.m_6034_(this.suspensionX, this.suspensionY, this.suspensionZ);
            this.m_20256_(Vec3.f_82478_);
            // Suspension age is capped at the duration; a body held that long is let go with its
            // gravity restored.
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.min(durationTicks(), activeAge() + 1));
            // Reached only when the age hits the 36000-tick cap, one tick per unpaused tick.
            if (activeAge() >= durationTicks()) {
                restoreSuspendedPhysics(held);
                finish(ReleaseReason.DURATION_COMPLETE, null, false);
            }
            return;
        }
        LivingEntity target = target(server);
        if (target == null || !target.m_6084_() || target.m_213877_()) {
            finish(ReleaseReason.TARGET_LOST, target, false);
            return;
        }
        // Checked before moving the shell, so a permafrost shell whose domain no longer needs it
        // ends as REMOVED on the same tick.
        if (this.isPermafrostShell() && !PermafrostDomainHandler.shouldMaintainPermafrostShell(target)) {
            finish(ReleaseReason.REMOVED, target, false);
            return;
        }
        this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        this.m_20256_(Vec3.f_82478_);
        // Burial ages even when the restraint handler would hold other modes, and it pauses only
        // for time stasis.
        if (this.isGlacierBurialShell()) {
            if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
            if (TimeStasisHandler.isEntityStopped(target)) {
                // The burial timer does not advance while the target is stopped in time.
                return;
            }
            super.m_8119_();
            int previousAge = activeAge();
            // Worked case: with durationTicks 120, particles spawn at ages 5, 10, … and freeze
            // pulses land at 40, 80 and 120. The pulse at 120 fires before finish on that same
            // tick. Burial never notifies lifecycle listeners of age changes.
            int currentAge = Math.min(durationTicks(), previousAge + 1);
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentAge);
            applyGlacierActiveEffects(target, currentAge);
            if (currentAge > 0 && currentAge % 5 == 0) {
                spawnFreezeParticles(server, target);
            }
            if (currentAge > 0 && currentAge % GLACIER_FREEZE_PULSE_INTERVAL_TICKS == 0) {
                applyGlacierFreezePulse(server, target);
            }
            if (currentAge >= durationTicks()) {
                finish(ReleaseReason.DURATION_COMPLETE, target, true);
            }
            return;
        }
        // Restraint is maintained every tick before the pause checks below, so the hold persists
        // while the timer is frozen.
        IceShellRestraintHandler.maintain(this, target);
        if (this.isPermafrostShell() && PermafrostDomainHandler.shouldHoldPermafrostShell(target)) return;
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        if (TimeStasisHandler.isEntityStopped(target)) return;
        super.m_8119_();
        applyActiveEffects(target);
        // Permafrost age is never counted up here; it copies the domain's remaining time.
        // Particles show only when the age actually moved onto a multiple of 5: a jump from 3 to 7
        // shows none.
        if (this.isPermafrostShell()) {
            int previousAge = activeAge();
            synchronizePermafrostAge(target);
            int currentAge = activeAge();
            if (currentAge > previousAge && currentAge % 5 == 0) spawnFreezeParticles(server, target);
            return;
        }
        // Ice lance path: one tick of age per unpaused tick, listeners notified of every step, and
        // at age 100 finish runs with presentation and linger.
        int previousAge = activeAge();
        int currentAge = Math.min(durationTicks(), previousAge + 1);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentAge);
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, currentAge);
        }
        if (currentAge > 0 && currentAge % 5 == 0) {
            spawnFreezeParticles(server, target);
        }
        if (currentAge >= durationTicks()) {
            finish(ReleaseReason.DURATION_COMPLETE, target, true);
        }
    }

    /**
     * Age is derived as durationTicks minus the domain's remaining ticks. With duration 200 and
     * remaining 150 the age becomes 50; if remaining later rises to 180, the desired 20 is below
     * 50 and the age stays put.
     */
    private void synchronizePermafrostAge(LivingEntity target) {
        if (!this.isPermafrostShell() || target == null || !this.isActiveShell()) return;
        int remaining = PermafrostDomainHandler.freezeRemainingTicks(target);
        advanceActiveAgeTo(durationTicks() - remaining);
    }

    /**
     * Public entry for the domain code; it carries the same active-shell and source guards.
     */
    public void synchronizePermafrostAgeFromCore(LivingEntity target) {
        synchronizePermafrostAge(target);
    }

    /**
     * Clamps the request into [0, durationTicks()] and never lowers the age. Listeners are
     * notified only when the value really changes, so repeated syncs to the same age are silent.
     */
    private void advanceActiveAgeTo(int desiredAge) {
        int previousAge = activeAge();
        int currentAge = Math.max(previousAge, Math.max(0, Math.min(durationTicks(), desiredAge)));
        if (currentAge == previousAge) return;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentAge);
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, currentAge);
        }
    }

    /**
     * Fills the age to the duration first so listeners see the final step, then finishes with
     * presentation; finish checks only the release reason, not isActiveShell, so the full age does
     * not block it.
     */
    public void completePermafrostFromCore() {
        if (!this.isPermafrostShell() || !this.isActiveShell()) return;
        advanceActiveAgeTo(durationTicks());
        finish(ReleaseReason.DURATION_COMPLETE, this.m_9236_() instanceof ServerLevel server ? target(server) : null, true);
    }

    /**
     * Ice lance effects last 5 ticks and are reapplied on every tick this is called, so they lapse
     * soon after the shell stops. Permafrost gets only the m_20256_ and f_19864_ writes.
     */
    private void applyActiveEffects(LivingEntity target) {
        if (target == null || this.m_9236_().f_46443_) return;
        if (this.source() == Source.ICE_LANCE) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 6, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 5, 0, false, false));
        }
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;
    }

    /**
     * Effects last 10 ticks but are refreshed every 5, so they overlap and never lapse between
     * refreshes. The m_146888_ value is topped up only when it is below fullyFrozen + 20, raising
     * it to fullyFrozen + 60, so it is written at most about once every 40 ticks rather than every
     * tick.
     */
    private void applyGlacierActiveEffects(LivingEntity target, int currentAge) {
        if (target == null || this.m_9236_().f_46443_) return;
        if (currentAge % 5 == 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, GLACIER_SLOWNESS_AMPLIFIER, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 10, 0, false, false));
        }
        int fullyFrozen = target.m_146891_();
        if (target.m_146888_() < fullyFrozen + 20) {
            target.m_146917_(fullyFrozen + 60);
        }
        target.m_20256_(Vec3.f_82478_);
        if (currentAge % 4 == 0) target.f_19864_ = true;
    }

    /** Test hook; the override is only used when its UUID matches the shell's owner. */
    public void setGlacierOwnerOverrideForGameTest(@Nullable LivingEntity owner) {
        this.glacierOwnerOverrideForGameTest = owner;
    }

    /**
     * The owner is resolved from the game-test override when its UUID matches, otherwise by UUID
     * lookup on the server. An owner that is unloaded or not a LivingEntity skips the pulse. The
     * damage source names the owner as the attacker.
     */
    private void applyGlacierFreezePulse(ServerLevel server, LivingEntity target) {
        if (this.glacierOwnerUuid == null) return;
        LivingEntity owner;
        if (this.glacierOwnerOverrideForGameTest != null
                && !this.glacierOwnerOverrideForGameTest.m_213877_()
                && this.glacierOwnerUuid.equals(this.glacierOwnerOverrideForGameTest.m_20148_())) {
            owner = this.glacierOwnerOverrideForGameTest;
        } else if (server.m_8791_(this.glacierOwnerUuid) instanceof LivingEntity resolved) {
            owner = resolved;
        } else {
            return;
        }
        if (!GlacierBurialHandler.canApplyGlacierEffect(server, owner, target)) return;
        Holder<DamageType> freezeType = server.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268444_);
        target.m_6469_(new DamageSource(freezeType, owner), GLACIER_FREEZE_PULSE_DAMAGE);
    }

    /**
     * A second call is ignored: first by the finishing flag, and after completion because the
     * release reason is no longer ACTIVE. A null or ACTIVE reason is recorded as REMOVED, so a
     * finished shell never reports ACTIVE.
     */
    private void finish(ReleaseReason reason, @Nullable LivingEntity target, boolean releasePresentation) {
        if (this.finishing) return;
        if (this.releaseReason() != ReleaseReason.ACTIVE) return;
        this.finishing = true;
        ReleaseReason terminalReason = reason == null || reason == ReleaseReason.ACTIVE
                ? ReleaseReason.REMOVED
                : reason;
        this.f_19804_.m_135381_(DATA_ACTIVE, false);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, terminalReason.networkId());
        // Burial never went through admitOnJoin or maintain, so there is no restraint to release
        // for it.
        if (!this.isGlacierBurialShell()) IceShellRestraintHandler.release(this, target);
        if (releasePresentation && target != null) {
            applyLingerEffects(target);
            playReleasePresentation(target);
        }
        int terminalAge = activeAge();
        // The age is read once before notifying, and the list is cleared afterwards, so each
        // listener receives onReleased at most once. If removal re-enters m_142687_ while
        // finishing is set, that override passes straight to super.
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onReleased(this, terminalReason, terminalAge);
        }
        this.lifecycleListeners.clear();
        this.m_146870_();
        this.finishing = false;
    }

    /**
     * Only ice lance has a linger; its amplifier 1 is weaker than the 6 used while active.
     */
    private void applyLingerEffects(LivingEntity target) {
        int linger = lingerTicks();
        if (this.source() == Source.ICE_LANCE && linger > 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, linger, 1));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, linger, 0));
        }
    }

    /**
     * Spawns 30 particles at horizontal offsets in [-0.75, 0.75) and heights spread over the
     * target's m_20206_ value, each moving outward in proportion to its offset.
     */
    private void playReleasePresentation(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.5F, 1.4F);
        for (int i = 0; i < 30; i++) {
            double dx = (this.f_19796_.m_188500_() - 0.5) * 1.5;
            double dy = this.f_19796_.m_188500_() * target.m_20206_();
            double dz = (this.f_19796_.m_188500_() - 0.5) * 1.5;
            server.m_8767_(ParticleTypes.f_175821_, target.m_20185_() + dx, target.m_20186_() + dy, target.m_20189_() + dz, 1, dx * 0.2, dy * 0.05, dz * 0.2, 0.1);
        }
    }

    /**
     * Six particles on a ring of radius 0.7 times the target's m_20205_ value, at random angles
     * and heights.
     */
    private void spawnFreezeParticles(ServerLevel server, LivingEntity target) {
        for (int i = 0; i < 6; i++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
            double y = this.f_19796_.m_188500_() * target.m_20206_();
            double radius = target.m_20205_() * 0.7;
            double x = target.m_20185_() + Math.cos(angle) * radius;
            double z = target.m_20189_() + Math.sin(angle) * radius;
            server.m_8767_(ParticleTypes.f_175821_, x, target.m_20186_() + y, z, 1, 0.0, 0.02, 0.0, 0.05);
        }
    }

    /**
     * Works on either side: on a ServerLevel it resolves by UUID, elsewhere by the synched entity
     * id.
     */
    @Nullable
    public LivingEntity target() {
        return this.entityTarget() instanceof LivingEntity living ? living : null;
    }

    /**
     * An id of 0, an unknown id, or an entity whose UUID differs from the stored one gives null.
     * If no UUID is stored, an id match alone is accepted.
     */
    @Nullable
    public Entity entityTarget() {
        if (this.m_9236_() instanceof ServerLevel server) return entityTarget(server);
        int entityId = targetEntityId();
        Entity entity = entityId == 0 ? null : this.m_9236_().m_6815_(entityId);
        if (entity == null || (this.targetUuid() != null && !this.targetUuid().equals(entity.m_20148_()))) {
            return null;
        }
        this.targetRef = entity;
        return entity;
    }

    @Nullable
    public LivingEntity target(ServerLevel server) {
        return this.entityTarget(server) instanceof LivingEntity living ? living : null;
    }

    /**
     * The cached reference is reused only while it is in this same level, not removed and still
     * has the target UUID. Otherwise the UUID is looked up again and the synched entity id
     * refreshed, so the non-server lookup keeps finding the target after it gets a new id.
     */
    @Nullable
    public Entity entityTarget(ServerLevel server) {
        UUID targetId = targetUuid();
        if (server == null || targetId == null) return null;
        if (this.targetRef != null
                && this.targetRef.m_9236_() == server
                && !this.targetRef.m_213877_()
                && targetId.equals(this.targetRef.m_20148_())) {
            return this.targetRef;
        }
        this.targetRef = server.m_8791_(targetId);
        if (this.targetRef != null) this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, this.targetRef.m_19879_());
        return this.targetRef;
    }

    @Nullable
    public UUID targetUuid() {
        return this.f_19804_.m_135370_(DATA_TARGET_UUID).orElse(null);
    }

    public int targetEntityId() {
        return this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID);
    }

    /**
     * Clamped on every read, so a stored value outside [0, durationTicks()] never leaks to
     * callers.
     */
    public int activeAge() {
        return Math.max(0, Math.min(durationTicks(), this.f_19804_.m_135370_(DATA_ACTIVE_AGE)));
    }

    /**
     * Sanitized on read as well, so the result is always within [1, 36000].
     */
    public int durationTicks() {
        return sanitizeDuration(this.f_19804_.m_135370_(DATA_DURATION_TICKS));
    }

    public int lingerTicks() {
        return sanitizeLinger(this.f_19804_.m_135370_(DATA_LINGER_TICKS));
    }

    public Source source() {
        return Source.fromNetworkId(this.f_19804_.m_135370_(DATA_SOURCE));
    }

    public boolean isIceLanceShell() {
        return this.source() == Source.ICE_LANCE;
    }

    public boolean isPermafrostShell() {
        return this.source() == Source.PERMAFROST;
    }

    public boolean isGlacierBurialShell() {
        return this.source() == Source.GLACIER_BURIAL;
    }

    /**
     * Matches by UUID only, so it holds even before the target has been resolved or loaded.
     */
    public boolean isGlacierBurialShellFor(@Nullable LivingEntity target) {
        return target != null
                && this.isGlacierBurialShell()
                && target.m_20148_().equals(this.targetUuid());
    }

    /**
     * Extends an active glacier burial when it is within the refresh threshold of expiring.
     * Returns whether this shell is an active burial that accepted the refresh request.
     */
    public boolean refreshGlacierBurial(int durationTicks, int refreshThresholdTicks) {
        if (this.m_9236_().f_46443_ || this.m_213877_() || !this.isGlacierBurialShell() || !this.isActiveShell()) {
            return false;
        }
        // Threshold is clamped to [0, safeDuration]. Worked case: duration 200, threshold 40, age
        // 170 leaves 30 ≤ 40, so phase = 170 % 40 = 10, giving duration 210 and age 10. The next
        // pulse comes at 40, still 30 ticks away, and 200 ticks remain. With more than 40 ticks
        // left nothing changes, yet the method still returns true.
        int safeDuration = sanitizeDuration(durationTicks);
        int threshold = Mth.m_14045_(refreshThresholdTicks, 0, safeDuration);
        if (durationTicks() - activeAge() <= threshold) {
            // Keep the freeze-pulse phase so the next pulse stays on schedule.
            int phase = activeAge() % GLACIER_FREEZE_PULSE_INTERVAL_TICKS;
            this.f_19804_.m_135381_(DATA_DURATION_TICKS, sanitizeDuration(safeDuration + phase));
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE, phase);
        }
        return true;
    }

    /**
     * Reaching the duration alone makes the shell inactive, even before finish has run.
     */
    public boolean isActiveShell() {
        return this.f_19804_.m_135370_(DATA_ACTIVE)
                && this.releaseReason() == ReleaseReason.ACTIVE
                && activeAge() < durationTicks();
    }

    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    public boolean hasCapturedOriginalNoAi() {
        return this.capturedOriginalNoAi;
    }

    public boolean originalNoAi() {
        return this.originalNoAi;
    }

    /**
     * Captures once per configure; configure resets the captured flag but leaves originalNoAi
     * untouched.
     */
    public void rememberOriginalNoAi(boolean value) {
        this.capturedOriginalNoAi = true;
        this.originalNoAi = value;
    }

    /**
     * Ignores null and shells already removed; listeners added after finish would never be
     * notified.
     */
    public void addLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        if (listener != null && !this.m_213877_()) this.lifecycleListeners.add(listener);
    }

    /**
     * Keys missing or of the wrong tag type fall back to ice lance defaults; the age falls back to
     * the "age" key, and a missing "active" key counts as active. A shell saved active but with
     * its age already at the duration loads inactive.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.targetRef = null;
        this.f_19804_.m_135381_(DATA_TARGET_UUID, tag.m_128403_("target") ? Optional.of(tag.m_128342_("target")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, tag.m_128451_("targetEntityId"));
        int duration = tag.m_128425_("durationTicks", 3) ? tag.m_128451_("durationTicks") : ICE_LANCE_DURATION_TICKS;
        this.f_19804_.m_135381_(DATA_DURATION_TICKS, sanitizeDuration(duration));
        int oldAge = tag.m_128425_("activeAge", 3) ? tag.m_128451_("activeAge") : tag.m_128451_("age");
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(durationTicks(), oldAge)));
        int linger = tag.m_128425_("lingerTicks", 3) ? tag.m_128451_("lingerTicks") : ICE_LANCE_LINGER_TICKS;
        this.f_19804_.m_135381_(DATA_LINGER_TICKS, sanitizeLinger(linger));
        this.f_19804_.m_135381_(DATA_SOURCE, Source.fromNetworkId(tag.m_128451_("source")).networkId());
        boolean active = !tag.m_128425_("active", 1) || tag.m_128471_("active");
        this.f_19804_.m_135381_(DATA_ACTIVE, active && activeAge() < durationTicks());
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, tag.m_128425_("releaseReason", 3)
                ? ReleaseReason.fromNetworkId(tag.m_128451_("releaseReason")).networkId()
                : ReleaseReason.ACTIVE.networkId());
        this.capturedOriginalNoAi = tag.m_128471_("capturedOriginalNoAi");
        this.originalNoAi = tag.m_128471_("originalNoAi");
        this.glacierOwnerUuid = tag.m_128403_("glacierOwner") ? tag.m_128342_("glacierOwner") : null;
        this.capturedSuspensionGravity = tag.m_128471_("capturedSuspensionGravity");
        this.suspendedOriginalNoGravity = tag.m_128471_("suspendedOriginalNoGravity");
        // Without saved coordinates, the suspension point becomes the shell's own loaded position.
        this.suspensionX = tag.m_128425_("suspensionX", 6) ? tag.m_128459_("suspensionX") : this.m_20185_();
        this.suspensionY = tag.m_128425_("suspensionY", 6) ? tag.m_128459_("suspensionY") : this.m_20186_();
        this.suspensionZ = tag.m_128425_("suspensionZ", 6) ? tag.m_128459_("suspensionZ") : this.m_20189_();
    }

    /**
     * Writes the same keys m_7378_ reads; the target UUID and glacier owner are omitted when null,
     * and the loader then treats them as absent.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID targetId = targetUuid();
        if (targetId != null) tag.m_128362_("target", targetId);
        tag.m_128405_("targetEntityId", targetEntityId());
        tag.m_128405_("activeAge", activeAge());
        tag.m_128405_("durationTicks", durationTicks());
        tag.m_128405_("lingerTicks", lingerTicks());
        tag.m_128405_("source", source().networkId());
        tag.m_128379_("active", this.f_19804_.m_135370_(DATA_ACTIVE));
        tag.m_128405_("releaseReason", releaseReason().networkId());
        tag.m_128379_("capturedOriginalNoAi", this.capturedOriginalNoAi);
        tag.m_128379_("originalNoAi", this.originalNoAi);
        if (this.glacierOwnerUuid != null) tag.m_128362_("glacierOwner", this.glacierOwnerUuid);
        tag.m_128379_("capturedSuspensionGravity", this.capturedSuspensionGravity);
        tag.m_128379_("suspendedOriginalNoGravity", this.suspendedOriginalNoGravity);
        tag.m_128347_("suspensionX", this.suspensionX);
        tag.m_128347_("suspensionY", this.suspensionY);
        tag.m_128347_("suspensionZ", this.suspensionZ);
    }

    /**
     * Field order must match readSpawnData exactly: a presence flag with the UUID, then entity id,
     * age, duration, linger, source, active, reason.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID targetId = targetUuid();
        buffer.writeBoolean(targetId != null);
        if (targetId != null) buffer.m_130077_(targetId);
        buffer.m_130130_(targetEntityId());
        buffer.m_130130_(activeAge());
        buffer.m_130130_(durationTicks());
        buffer.m_130130_(lingerTicks());
        buffer.m_130130_(source().networkId());
        buffer.writeBoolean(this.f_19804_.m_135370_(DATA_ACTIVE));
        buffer.m_130130_(releaseReason().networkId());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.targetRef = null;
        this.f_19804_.m_135381_(DATA_TARGET_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, buffer.m_130242_());
        // The age is held until the duration has been read, so it is clamped against the incoming
        // duration rather than the old one.
        int activeAge = Math.max(0, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_DURATION_TICKS, sanitizeDuration(buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.min(durationTicks(), activeAge));
        this.f_19804_.m_135381_(DATA_LINGER_TICKS, sanitizeLinger(buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_SOURCE, Source.fromNetworkId(buffer.m_130242_()).networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(buffer.m_130242_()).networkId());
    }

    /**
     * Removal from outside while the shell is active goes through finish as REMOVED, after
     * restoring any suspension physics, and skips super here. Removal caused by finish itself, on
     * the f_46443_ side, or of a finished shell goes to super.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.finishing && !this.m_9236_().f_46443_ && this.releaseReason() == ReleaseReason.ACTIVE) {
            if (this.isGlacierSuspensionShell() && this.m_9236_() instanceof ServerLevel serverLevel) {
                restoreSuspendedPhysics(this.entityTarget(serverLevel));
            }
            finish(ReleaseReason.REMOVED, this.m_9236_() instanceof ServerLevel server ? target(server) : null, false);
            return;
        }
        super.m_142687_(reason);
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // NetworkHooks packets carry the IEntityAdditionalSpawnData payload, which is what makes
        // writeSpawnData and readSpawnData run.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * The box spans 3 blocks on each axis: ±1.5 horizontally and from 0.5 below to 2.5 above the
     * shell position.
     */
    @Override
    protected AABB m_142242_() {
        // Fixed box around the shell position, independent of the entity's dimensions.
        return new AABB(
                this.m_20185_() - 1.5, this.m_20186_() - 0.5, this.m_20189_() - 1.5,
                this.m_20185_() + 1.5, this.m_20186_() + 2.5, this.m_20189_() + 1.5
        );
    }

    /**
     * Values ≤ 0 become 1 and values above 36000 become 36000, so a duration is never zero and the
     * % checks never see a zero-length shell.
     */
    private static int sanitizeDuration(int durationTicks) {
        return Math.max(1, Math.min(MAX_DURATION_TICKS, durationTicks));
    }

    /**
     * Unlike duration, zero is allowed, and applyLingerEffects treats it as no linger.
     */
    private static int sanitizeLinger(int lingerTicks) {
        return Math.max(0, Math.min(MAX_DURATION_TICKS, lingerTicks));
    }

    /**
     * The explicit ids are what synched data, tags and spawn buffers store; an unknown id reads
     * back as ICE_LANCE.
     */
    public enum Source {
        ICE_LANCE(0),
        PERMAFROST(1),
        GLACIER_BURIAL(2),
        GLACIER_SUSPENSION(3);

        private final int networkId;

        Source(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return this.networkId;
        }

        public static Source fromNetworkId(int id) {
            for (Source source : values()) {
                if (source.networkId == id) return source;
            }
            return ICE_LANCE;
        }
    }

    /**
     * An unknown id reads back as ACTIVE, the value finish requires before it will run.
     */
    public enum ReleaseReason {
        ACTIVE(0),
        DURATION_COMPLETE(1),
        TARGET_LOST(2),
        REMOVED(3);

        private final int networkId;

        ReleaseReason(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return this.networkId;
        }

        public static ReleaseReason fromNetworkId(int id) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == id) return reason;
            }
            return ACTIVE;
        }
    }

    /** Observer notified when the shell's age advances and when it is released. */
    public interface LifecycleListener {
        /**
         * Called by the ice lance tick and by advanceActiveAgeTo (permafrost); burial and
         * suspension ageing never call it.
         */
        default void onActiveAgeAdvanced(IceShellEntity shell, int previousAge, int currentAge) {}
        /**
         * Called from finish with the terminal reason and the age read just before notification.
         */
        default void onReleased(IceShellEntity shell, ReleaseReason reason, int activeAge) {}
    }
}
