/*
 * Implements a server-driven ice shell entity that sits on one target entity and restrains it for
 * a bounded number of ticks, in one of four modes chosen by Source. A factory or the public
 * constructor calls configure to record the target and write the synced state: target UUID and id,
 * active age, duration, linger, source, active flag and release reason. onAddedToWorld validates
 * the target once; after that, each server tick re-validates it, keeps the shell on it, applies
 * mode-specific effects and advances the age until it reaches the duration. Release goes through
 * finish, which marks the shell inactive, hands release to the restraint or mirror handlers,
 * notifies lifecycle listeners and discards the entity. The same state is saved to NBT and sent in
 * the spawn data, so clients can follow the target by entity id.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.refining.RefinementCombat;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.FrozenStatusMirrorHandler;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IceShellEntity extends net.minecraft.world.entity.Entity implements IEntityAdditionalSpawnData {

    /**
     * Default duration for the public constructor, the synced data defaults and the load fallback;
     * like every duration, it passes through sanitizeDuration.
     */
    public static final int ICE_LANCE_DURATION_TICKS = 80;

    /**
     * Ticks of lingering effects applied on a completed release. Only ice lance shells use it, and
     * only the public constructor passes a non-zero value.
     */
    public static final int ICE_LANCE_LINGER_TICKS = 100;
    /**
     * A glacier burial shell deals one freeze pulse whenever its age is a positive multiple of
     * this, e.g. at ages 40, 80 and 120.
     */
    public static final int GLACIER_FREEZE_PULSE_INTERVAL_TICKS = 40;
    public static final float GLACIER_FREEZE_PULSE_DAMAGE = 10.0F;
    public static final int GLACIER_SLOWNESS_AMPLIFIER = 254;
    /**
     * Requests an effectively endless suspension, but sanitizeDuration clamps it to
     * MAX_DURATION_TICKS. A suspension shell whose age reaches 36000 therefore turns inactive and
     * is retired with DURATION_COMPLETE on its next tick.
     */
    public static final int SUSPENSION_DURATION_TICKS = Integer.MAX_VALUE;
    /**
     * Upper bound that sanitizeDuration and sanitizeLinger apply to every stored duration and
     * linger value.
     */
    private static final int MAX_DURATION_TICKS = 36000;

    /**
     * Why a shell ended. ACTIVE means not yet released. Outside loading and spawn data, only
     * finish writes a non-ACTIVE value.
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
            return networkId;
        }

        /**
         * Maps a synced or saved id back to a constant. An unknown id yields ACTIVE, so a bad
         * value reads as a shell that has not been released.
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
     * Which mode created the shell; it selects the tick path, the control kind checked for
     * immunity and which effects apply.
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
            return networkId;
        }

        /**
         * An unknown id falls back to ICE_LANCE, which is also the synced default.
         */
        public static Source fromNetworkId(int id) {
            for (Source source : values()) {
                if (source.networkId == id) {
                    return source;
                }
            }
            return ICE_LANCE;
        }
    }

    /**
     * Age callbacks fire only from the ice lance tick path and from advanceActiveAgeTo, not from
     * the glacier burial, suspension or refresh paths. The release callback fires once, from
     * finish, which then clears the list. Both callbacks do nothing by default.
     */
    public interface LifecycleListener {
        default void onActiveAgeAdvanced(IceShellEntity shell, int previousAge, int currentAge) {}

        default void onReleased(IceShellEntity shell, ReleaseReason reason, int activeAge) {}
    }

    /**
     * Synced state read on both sides. The getters below clamp duration, age and linger, and map
     * the source and release ids, before the logic uses them.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET_UUID =
            SynchedEntityData.m_135353_(IceShellEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Entity id of the target, used for client lookup; 0 means none. The server rewrites it
     * whenever it looks the target up again by UUID.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID =
            SynchedEntityData.m_135353_(IceShellEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ticks the shell has been active. activeAge keeps it between 0 and the duration, and only
     * configure, refreshGlacierBurial and loading ever lower it.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(IceShellEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_DURATION_TICKS =
            SynchedEntityData.m_135353_(IceShellEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LINGER_TICKS =
            SynchedEntityData.m_135353_(IceShellEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SOURCE =
            SynchedEntityData.m_135353_(IceShellEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Together with DATA_RELEASE_REASON and the age check, this decides isActiveShell.
     */
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.m_135353_(IceShellEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(IceShellEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Cached target. entityTarget(ServerLevel) re-validates it against level, removal and UUID
     * before reusing it, and loading clears it so it is resolved again.
     */
    @Nullable
    private net.minecraft.world.entity.Entity targetRef;
    /**
     * Set once the held entity's original no-gravity flag has been recorded, so later
     * holdSuspended calls do not overwrite it with the forced value. restoreSuspendedPhysics
     * clears it.
     */
    private boolean capturedSuspensionGravity;
    private boolean suspendedOriginalNoGravity;
    /**
     * Anchor that both the suspended entity and the shell are pinned to. configure captures it
     * from the target's position, and it is saved with the entity.
     */
    private double suspensionX;
    private double suspensionY;
    private double suspensionZ;
    /**
     * Owner of glacier shells. It is also the fallback identity for controller(), and a freeze
     * pulse cannot deal damage without it.
     */
    @Nullable
    private UUID glacierOwnerUuid;
    /**
     * When non-null and matching glacierOwnerUuid, this is used as the pulse damage owner instead
     * of a server lookup. It is not saved.
     */
    @Nullable
    private LivingEntity glacierOwnerOverrideForGameTest;
    /**
     * Set only by withController, which must run after configure because configure clears it.
     */
    @Nullable
    private UUID controllerUuid;
    @Nullable
    private net.minecraft.world.entity.Entity controllerRef;
    /**
     * NoAi bookkeeping filled by rememberOriginalNoAi. configure resets the captured flag, and
     * both values are saved.
     */
    private boolean capturedOriginalNoAi;
    private boolean originalNoAi;
    /**
     * Guards finish against re-entry while it runs, including re-entry through the removal
     * override.
     */
    private boolean finishing;
    /**
     * configure sets this so the formation particles and sound play only on the first server add.
     * It is not saved, so a shell loaded from disk starts with it false and plays nothing.
     */
    private boolean playFormationPresentationOnAdd;
    /**
     * Listeners for the current lifecycle. They are iterated over copies, so a callback can add
     * listeners without breaking the loop; configure and finish clear the list.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    /**
     * Every factory here goes through this constructor and then calls configure; the shell sets
     * f_19794_ and no gravity on itself.
     */
    public IceShellEntity(EntityType<? extends IceShellEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
    }

    /**
     * Standard ice lance shell: 80 ticks active, then 100 ticks of linger effects on a completed
     * release.
     */
    public IceShellEntity(ServerLevel level, LivingEntity target) {
        this(ModEntities.ICE_SHELL.get(), level);
        configure(target, Source.ICE_LANCE, ICE_LANCE_DURATION_TICKS, ICE_LANCE_LINGER_TICKS);
    }

    /**
     * Ice lance shell with the caller's duration, clamped to 1 through 36000, and no linger. It is
     * also tagged with a boolean in its persistent data.
     */
    public static IceShellEntity createRefinement(ServerLevel level, LivingEntity target, int duration) {
        var shell = new IceShellEntity(ModEntities.ICE_SHELL.get(), level);
        shell.configure(target, Source.ICE_LANCE, duration, 0);
        shell.getPersistentData().m_128379_("RefinementShellCurve114", true);
        return shell;
    }

    /**
     * Permafrost shell. Its age is later driven by the domain's remaining freeze time rather than
     * by ticking; see synchronizePermafrostAge.
     */
    public static IceShellEntity createPermafrost(ServerLevel level, LivingEntity target, int durationTicks) {
        var shell = new IceShellEntity(ModEntities.ICE_SHELL.get(), level);
        shell.configure(target, Source.PERMAFROST, durationTicks, 0);
        return shell;
    }

    /**
     * The owner is assigned after configure because configure resets glacierOwnerUuid to null.
     */
    public static IceShellEntity createGlacierBurial(ServerLevel level, LivingEntity target,
            int durationTicks,
            @Nullable UUID ownerUuid) {
        var shell = new IceShellEntity(ModEntities.ICE_SHELL.get(), level);
        shell.configure(target, Source.GLACIER_BURIAL, durationTicks, 0);
        shell.glacierOwnerUuid = ownerUuid;
        return shell;
    }

    /**
     * Unlike the other factories, this accepts any entity, not only living ones; the requested
     * duration is clamped to MAX_DURATION_TICKS.
     */
    public static IceShellEntity createGlacierSuspension(
            ServerLevel level,
            net.minecraft.world.entity.Entity target,
            @Nullable UUID ownerUuid) {
        var shell = new IceShellEntity(ModEntities.ICE_SHELL.get(), level);
        shell.configure(target, Source.GLACIER_SUSPENSION, SUSPENSION_DURATION_TICKS, 0);
        shell.glacierOwnerUuid = ownerUuid;
        return shell;
    }

    /**
     * Returns this, for chaining onto a factory. It stores both the live reference and its UUID,
     * so controller() still resolves after the reference is lost or the shell is reloaded.
     */
    public IceShellEntity withController(@Nullable net.minecraft.world.entity.Entity actor) {
        this.controllerRef = actor;
        this.controllerUuid = actor == null ? null : actor.m_20148_();
        return this;
    }

    /**
     * Prefers the cached reference while it is not removed. On a server it then looks up
     * controllerUuid, or glacierOwnerUuid when no controller was set. On a client without a live
     * reference it returns null.
     */
    @Nullable
    public net.minecraft.world.entity.Entity controller() {
        if (this.controllerRef != null && !this.controllerRef.m_213877_()) {
            return this.controllerRef;
        }
        if (m_9236_() instanceof ServerLevel server) {
            UUID id = this.controllerUuid != null ? this.controllerUuid : this.glacierOwnerUuid;
            return id == null ? null : server.m_8791_(id);
        }
        return null;
    }

    /**
     * Permafrost shells ask only about dharma immunity for their control kind and ignore the
     * controller. Every other source passes the controller to the general immunity check.
     */
    private boolean refusedBy(LivingEntity target) {
        return isPermafrostShell()
                ? DharmaBodyControlImmunityHandler.isDharmaImmune(target, controlKind())
                : DharmaBodyControlImmunityHandler.isImmune(target, controlKind(), controller());
    }

    public boolean isGlacierSuspensionShell() {
        return source() == Source.GLACIER_SUSPENSION;
    }

    /**
     * Server-only early release, for an active suspension shell only. It is recorded as REMOVED
     * with presentation requested, but presentation needs a living target and finish is given
     * null, so none plays.
     */
    public void releaseSuspension() {
        if (m_9236_().f_46443_
                || !isGlacierSuspensionShell()
                || !isActiveShell()) {
            return;
        }
        // Finish restores the held body's physics.
        finish(ReleaseReason.REMOVED, null, true);
    }

    /**
     * Pins the held entity to the anchor on every call: it forces no gravity, zeroes velocity,
     * sets f_19864_ and moves the entity back to the anchor, undoing any drift since the last
     * tick.
     */
    private void holdSuspended(net.minecraft.world.entity.Entity held) {
        if (held == null) {
            return;
        }
        // Only the first call captures the flag, because later calls would read the value this
        // method has already forced.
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
     * Puts back the recorded flag and clears the capture, so a second call does nothing. Without a
     * capture there is nothing to restore.
     */
    private void restoreSuspendedPhysics(@Nullable net.minecraft.world.entity.Entity held) {
        if (held == null || !this.capturedSuspensionGravity) {
            return;
        }
        held.m_20242_(this.suspendedOriginalNoGravity);
        this.capturedSuspensionGravity = false;
    }

    /**
     * Resets all per-lifecycle state so the shell starts active at age 0 on the given target, then
     * places both the shell and the suspension anchor at the target's current position. A null
     * target leaves the synced defaults untouched. Owner, controller and listeners are cleared
     * here, so callers must set them afterwards.
     */
    private void configure(net.minecraft.world.entity.Entity target, Source source, int durationTicks, int lingerTicks) {
        if (target == null) {
            return;
        }
        this.targetRef = target;
        this.f_19804_.m_135381_(DATA_TARGET_UUID, Optional.of(target.m_20148_()));
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, target.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        // Example: a requested duration of 0 becomes 1, and Integer.MAX_VALUE becomes 36000; a
        // negative linger becomes 0.
        this.f_19804_.m_135381_(DATA_DURATION_TICKS, sanitizeDuration(durationTicks));
        this.f_19804_.m_135381_(DATA_LINGER_TICKS, sanitizeLinger(lingerTicks));
        this.f_19804_.m_135381_(DATA_SOURCE, source.networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, true);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.capturedOriginalNoAi = false;
        this.glacierOwnerUuid = null;
        this.controllerUuid = null;
        this.controllerRef = null;
        this.playFormationPresentationOnAdd = true;
        this.lifecycleListeners.clear();
        this.capturedSuspensionGravity = false;
        this.suspendedOriginalNoGravity = false;
        this.suspensionX = target.m_20185_();
        this.suspensionY = target.m_20186_();
        this.suspensionZ = target.m_20189_();
        m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
    }

    /**
     * Defaults stay in place until configure, loading or spawn data overwrite them. They match the
     * public constructor's ice lance values, with no target.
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
     * One-time server validation when the shell enters the world; each failed check ends the shell
     * through finish without presentation. Glacier burial skips the ward, mirror-armor and
     * restraint admission checks. Suspension checks only that its held entity is present.
     */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel server) || !isActiveShell()) {
            return;
        }
        if (isGlacierSuspensionShell()) {
            net.minecraft.world.entity.Entity held = entityTarget(server);
            // Suspension accepts any entity that is not removed; it does not need to be alive or
            // living.
            if (held == null || held.m_213877_()) {
                finish(ReleaseReason.TARGET_LOST, null, false);
                return;
            }
            holdSuspended(held);
            return;
        }
        LivingEntity target = target(server);
        // A dead or removed target ends the shell as TARGET_LOST. The target, even if non-null, is
        // still passed so that finish can release it.
        if (target == null || !target.m_6084_() || target.m_213877_()) {
            finish(ReleaseReason.TARGET_LOST, target, false);
            return;
        }
        RefinementCombat.migrateLegacyShell(this, target);
        if (refusedBy(target)) {
            finish(ReleaseReason.REMOVED, target, false);
            return;
        }
        // Glacier burial applies its effects at age 0, which is a multiple of 5, so the first
        // effect refresh happens at once on join.
        if (isGlacierBurialShell()) {
            m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            m_20256_(Vec3.f_82478_);
            applyGlacierActiveEffects(target, 0);
            if (this.playFormationPresentationOnAdd) {
                server.m_8767_(ParticleTypes.f_175821_,
                        target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                        18, target.m_20205_() * 0.55, target.m_20206_() * 0.4, target.m_20205_() * 0.55, 0.035);
                server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        SoundEvents.f_11983_, SoundSource.PLAYERS, 0.4F, 0.6F);
                // Cleared after the first play, so adding the same shell again does not repeat the
                // formation presentation.
                this.playFormationPresentationOnAdd = false;
            }
            return;
        }
        if (SpiritUnbindingHandler.isWarded(target)) {
            finish(ReleaseReason.REMOVED, target, false);
            return;
        }
        if (FrostMirrorArmorHandler.isActive(target)) {
            finish(ReleaseReason.REMOVED, target, false);
            return;
        }
        if (isPermafrostShell()) {
            if (!PermafrostDomainHandler.shouldMaintainPermafrostShell(target)) {
                finish(ReleaseReason.REMOVED, target, false);
                return;
            }
            // Align the shell's age with the target's remaining permafrost freeze time.
            synchronizePermafrostAge(target);
        }
        // When admission fails, the method returns without effects or presentation and without
        // calling finish here.
        if (!IceShellRestraintHandler.admitOnJoin(this, target)) {
            return;
        }
        IceShellRestraintHandler.maintain(this, target);
        applyActiveEffects(target);
        if (this.playFormationPresentationOnAdd) {
            // Only permafrost shells add formation particles; every shell that reaches here plays
            // the sound.
            if (isPermafrostShell()) {
                server.m_8767_(ParticleTypes.f_175821_,
                        target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                        18, target.m_20205_() * 0.55, target.m_20206_() * 0.4, target.m_20205_() * 0.55, 0.035);
            }
            server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_11983_, SoundSource.PLAYERS, 0.4F, 0.6F);
            this.playFormationPresentationOnAdd = false;
        }
    }

    /**
     * On a client, the shell only follows the target's position by synced id and stays still. On
     * the server, an inactive shell is retired and a suspension shell is held at its anchor. Other
     * shells re-validate the target as onAddedToWorld does, then take the glacier burial,
     * permafrost or ice lance path.
     */
    @Override
    public void m_8119_() {
        if (m_9236_().f_46443_) {
            super.m_8119_();
            LivingEntity target = target();
            if (target != null) {
                m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            }
            m_20256_(Vec3.f_82478_);
            return;
        }
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (!isActiveShell()) {
            retireInactiveShell(server);
            return;
        }
        if (isGlacierSuspensionShell()) {
            net.minecraft.world.entity.Entity held = entityTarget(server);
            if (held == null || held.m_213877_()) {
                finish(ReleaseReason.TARGET_LOST, null, false);
                return;
            }
            // When the stasis handler pauses this shell, the held entity is neither re-pinned nor
            // aged this tick.
            if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
                return;
            }
            holdSuspended(held);
            m_6034_(this.suspensionX, this.suspensionY, this.suspensionZ);
            m_20256_(Vec3.f_82478_);
            // Suspension age counts up to the clamped duration without listeners and without
            // calling finish. Once it reaches the duration, isActiveShell turns false and the next
            // tick retires the shell.
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE,
                    Math.min(durationTicks(), activeAge() + 1));
            return;
        }
        LivingEntity target = target(server);
        if (target == null || !target.m_6084_() || target.m_213877_()) {
            finish(ReleaseReason.TARGET_LOST, target, false);
            return;
        }
        RefinementCombat.migrateLegacyShell(this, target);
        if (refusedBy(target)) {
            finish(ReleaseReason.REMOVED, target, false);
            return;
        }
        // The maintain check runs on every tick; the hold check further below only pauses ageing.
        if (isPermafrostShell()
                && !PermafrostDomainHandler.shouldMaintainPermafrostShell(target)) {
            finish(ReleaseReason.REMOVED, target, false);
            return;
        }
        // The shell follows the target before any pause check, so it stays in place even on ticks
        // that do not age it.
        m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        m_20256_(Vec3.f_82478_);
        // Glacier burial path: the age rises by one per unpaused tick, with no listeners and no
        // restraint maintenance. Effects are refreshed, particles show every 5 ticks, a pulse
        // fires every 40, and the shell finishes with presentation at the duration. Example: with
        // a duration of 100, pulses land at ages 40 and 80, and the shell finishes at 100.
        if (isGlacierBurialShell()) {
            if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                    || TimeStasisHandler.isEntityStopped(target)) {
                return;
            }
            super.m_8119_();

            int previousAge = activeAge();
            int currentAge = Math.min(durationTicks(), previousAge + 1);
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentAge);
            applyGlacierActiveEffects(target, currentAge);
            if (currentAge > 0 && currentAge % 5 == 0) {
                spawnFreezeParticles(server, target);
            }
            if (currentAge > 0
                    && currentAge % GLACIER_FREEZE_PULSE_INTERVAL_TICKS == 0) {
                applyGlacierFreezePulse(server, target);
            }
            if (currentAge >= durationTicks()) {
                finish(ReleaseReason.DURATION_COMPLETE, target, true);
            }
            return;
        }
        // Restraint is maintained before the hold and stasis checks, so it stays in force on ticks
        // where the age does not move.
        IceShellRestraintHandler.maintain(this, target);
        if (isPermafrostShell()
                && PermafrostDomainHandler.shouldHoldPermafrostShell(target)) {
            // While the domain holds the shell, its age is not advanced here.
            return;
        }
        // Time stasis on either the shell or the target stops ageing and effects for this tick.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(target)) {
            return;
        }
        super.m_8119_();
        applyActiveEffects(target);
        // Permafrost age comes from the domain rather than from counting ticks. Particles show
        // only on ticks where that sync moved the age onto a multiple of 5.
        if (isPermafrostShell()) {
            int previousAge = activeAge();
            synchronizePermafrostAge(target);
            int currentAge = activeAge();
            if (currentAge > previousAge && currentAge % 5 == 0) {
                spawnFreezeParticles(server, target);
            }
            return;
        }
        // Ice lance path: the age rises by one, capped at the duration, and listeners see each
        // step before the completion check. Example: with a duration of 80, the tick that moves
        // the age from 79 to 80 notifies listeners, then finishes with DURATION_COMPLETE and the
        // release presentation.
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
     * Handles a shell found inactive at the start of a tick. If a release reason is already
     * recorded, only the entity is removed. Otherwise the shell went inactive without finish, for
     * example because its age reached the duration or its active flag was loaded false. It is then
     * finished without presentation: DURATION_COMPLETE if the age reached the duration, REMOVED
     * otherwise.
     */
    private void retireInactiveShell(ServerLevel server) {
        if (releaseReason() != ReleaseReason.ACTIVE) {
            // Already released; only remove the entity.
            m_146870_();
            return;
        }
        // Suspension shells pass no target because the held entity may not be living; finish
        // restores it by UUID instead.
        LivingEntity target = isGlacierSuspensionShell()
                ? null
                : target(server);
        ReleaseReason reason =
                activeAge() >= durationTicks()
                        ? ReleaseReason.DURATION_COMPLETE
                        : ReleaseReason.REMOVED;
        finish(reason, target, false);
        // Removal is ensured here in case finish returned early.
        if (!m_213877_()) {
            m_146870_();
        }
    }

    /**
     * Any source other than permafrost and glacier burial uses the ice lance control kind.
     */
    private DharmaBodyControlImmunityHandler.ControlKind controlKind() {
        if (isPermafrostShell()) {
            return DharmaBodyControlImmunityHandler.ControlKind.PERMAFROST_DOMAIN;
        }
        if (isGlacierBurialShell()) {
            return DharmaBodyControlImmunityHandler.ControlKind.GLACIER_BURIAL;
        }
        return DharmaBodyControlImmunityHandler.ControlKind.ICE_LANCE_SHELL;
    }

    /**
     * Sets the age so that the ticks left equal the domain's remaining freeze time. Example: with
     * a duration of 200 and 150 freeze ticks left, the age becomes 50. Because advanceActiveAgeTo
     * never lowers the age, added freeze time does not roll it back.
     */
    private void synchronizePermafrostAge(@Nullable LivingEntity target) {
        if (!isPermafrostShell() || target == null || !isActiveShell()) {
            return;
        }
        int remaining = PermafrostDomainHandler.freezeRemainingTicks(target);
        int desiredAge = durationTicks() - remaining;
        advanceActiveAgeTo(desiredAge);
    }

    /**
     * Public entry to the same sync; it does nothing for shells that are not permafrost or not
     * active.
     */
    public void synchronizePermafrostAgeFromCore(@Nullable LivingEntity target) {
        synchronizePermafrostAge(target);
    }

    /**
     * Lowers the duration so that at most the given number of ticks remain, never raising it and
     * always leaving at least one. Example: with a duration of 80 and age 30, remaining 10 gives
     * 40, remaining 0 gives 31, and remaining 200 leaves 80. The sum is taken as a long so a huge
     * remaining value cannot overflow before the min.
     */
    public void shortenRemainingForRefinement(int remaining) {
        this.f_19804_.m_135381_(DATA_DURATION_TICKS,
                (int) Math.min(durationTicks(), (long) activeAge() + Math.max(1, remaining)));
    }

    /**
     * Moves the age forward to the desired value, clamped to 0 through the duration, never
     * backwards. Listeners are notified only when the age actually moved. Example: with a duration
     * of 80 and age 30, a desired 100 gives 80, while a desired 10 leaves 30 and fires nothing.
     */
    private void advanceActiveAgeTo(int desiredAge) {
        int previousAge = activeAge();
        int currentAge = Math.max(previousAge,
                Math.max(0, Math.min(durationTicks(), desiredAge)));
        if (currentAge == previousAge) {
            return;
        }
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentAge);
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, currentAge);
        }
    }

    /**
     * Ends an active permafrost shell at once. Listeners first see the jump to the full duration,
     * then finish runs with DURATION_COMPLETE and the release presentation. No linger effects
     * apply, since those are for ice lance only.
     */
    public void completePermafrostFromCore() {
        if (!isPermafrostShell() || !isActiveShell()) {
            return;
        }
        advanceActiveAgeTo(durationTicks());
        finish(ReleaseReason.DURATION_COMPLETE,
                m_9236_() instanceof ServerLevel server ? target(server) : null, true);
    }

    /**
     * Server only; skipped for a null target. The effects run through ImmortalBodyEffects.run with
     * the controller.
     */
    private void applyActiveEffects(LivingEntity target) {
        if (target == null || m_9236_().f_46443_) {
            return;
        }
        ImmortalBodyEffects.run(controller(), () -> applyActiveEffectsAs(target));
    }

    /**
     * Ice lance targets get two 5-tick effects renewed every tick, so those effects lapse within 5
     * ticks once renewal stops. Every source on this path has its velocity zeroed and sync-marked
     * each tick.
     */
    private void applyActiveEffectsAs(LivingEntity target) {
        if (source() == Source.ICE_LANCE) {
            target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_, 5, 6, false, false));
            target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19610_, 5, 0, false, false));
        }

        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;
    }

    private void applyGlacierActiveEffects(LivingEntity target, int currentAge) {
        if (target == null || m_9236_().f_46443_) {
            return;
        }
        ImmortalBodyEffects.run(controller(),
                () -> applyGlacierActiveEffectsAs(target, currentAge));
    }

    /**
     * Keeps a glacier target locked. The 10-tick effects are renewed every fifth age, so they
     * overlap. The frozen counter is kept topped up and velocity is zeroed, and the frozen status
     * is mirrored on every call.
     */
    private void applyGlacierActiveEffectsAs(
            LivingEntity target,
            int currentAge) {
        if (currentAge % 5 == 0) {
            target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_,
                    10,
                    GLACIER_SLOWNESS_AMPLIFIER,
                    false,
                    false));
            target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19610_,
                    10,
                    0,
                    false,
                    false));
        }

        // Keeps the frozen counter at least 20 above the fullyFrozen value; once it drops below
        // that margin, it is set to 60 above. Example: with fullyFrozen at 100, any count under
        // 120 becomes 160.
        int fullyFrozen = target.m_146891_();
        if (target.m_146888_() < fullyFrozen + 20) {
            target.m_146917_(fullyFrozen + 60);
        }

        // Zero the velocity every tick, but only mark it for sync every fourth tick.
        target.m_20256_(Vec3.f_82478_);
        if (currentAge % 4 == 0) {
            target.f_19864_ = true;
        }
        FrozenStatusMirrorHandler.mirror(target);
    }

    /**
     * Lets a game test supply the owner entity directly. It applies only while the entity's UUID
     * equals glacierOwnerUuid and the entity is not removed.
     */
    public void setGlacierOwnerOverrideForGameTest(
            @Nullable LivingEntity owner) {
        this.glacierOwnerOverrideForGameTest = owner;
    }

    /**
     * Deals one pulse of GLACIER_FREEZE_PULSE_DAMAGE on behalf of the owner. Nothing happens
     * without an owner UUID, when the owner cannot be resolved as a living entity, or when
     * GlacierBurialHandler.canApplyGlacierEffect refuses.
     */
    private void applyGlacierFreezePulse(
            ServerLevel server,
            LivingEntity target) {
        if (this.glacierOwnerUuid == null) {
            return;
        }
        LivingEntity owner = this.glacierOwnerOverrideForGameTest != null
                && !this.glacierOwnerOverrideForGameTest.m_213877_()
                && this.glacierOwnerUuid.equals(
                this.glacierOwnerOverrideForGameTest.m_20148_())
                ? this.glacierOwnerOverrideForGameTest
                : server.m_8791_(this.glacierOwnerUuid)
                instanceof LivingEntity resolved ? resolved : null;
        if (owner == null
                || !GlacierBurialHandler.canApplyGlacierEffect(
                        server,
                        owner,
                        target)) {
            return;
        }
        // The damage source is built from the registry's damage type holder with the owner as its
        // entity, then tagged as ice and as coming from Spell.GLACIER_BURIAL.
        Holder<DamageType> freezeType = server.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268444_);
        target.m_6469_(
                SpellDamageSourceHelper.markOrigin(
                        SpellDamageSourceHelper.markIce(
                                new DamageSource(freezeType, owner)),
                        Spell.GLACIER_BURIAL),
                GLACIER_FREEZE_PULSE_DAMAGE);
    }

    /**
     * Single release path, run at most once per shell; it is guarded by finishing and by a release
     * reason already being terminal. It writes the inactive state before any side effect, so
     * callbacks and the removal override see a released shell. It then undoes the hold on the
     * target, optionally plays linger effects and presentation, notifies listeners with the final
     * age and discards the entity.
     */
    private void finish(ReleaseReason reason, @Nullable LivingEntity target, boolean releasePresentation) {
        if (finishing || releaseReason() != ReleaseReason.ACTIVE) {
            return;
        }
        finishing = true;
        // A null or ACTIVE reason is stored as REMOVED, so a released shell never carries ACTIVE.
        ReleaseReason terminalReason = reason == null || reason == ReleaseReason.ACTIVE
                ? ReleaseReason.REMOVED
                : reason;
        this.f_19804_.m_135381_(DATA_ACTIVE, false);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, terminalReason.networkId());
        // This runs whenever a suspension shell is finished on the server, so every path that ends
        // one restores the held entity's physics.
        if (isGlacierSuspensionShell() && m_9236_() instanceof ServerLevel server) {
            restoreSuspendedPhysics(entityTarget(server));
        }

        // Non-glacier shells hand release to the restraint handler, even with a null target.
        // Glacier shells only undo the frozen mirror, and only when the target is not restrained,
        // so a target still under restraint keeps its mirrored status.
        if (!isGlacierBurialShell()) {
            IceShellRestraintHandler.release(this, target);
        } else if (target != null && !IceShellRestraintHandler.isRestrained(target)) {
            FrozenStatusMirrorHandler.unmirror(target);
        }
        // Presentation needs both the flag and a living target; TARGET_LOST and the other silent
        // paths pass false.
        if (releasePresentation && target != null) {
            applyLingerEffects(target);
            playReleasePresentation(target);
        }
        int terminalAge = activeAge();
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onReleased(this, terminalReason, terminalAge);
        }
        this.lifecycleListeners.clear();
        // Removal is requested while finishing is still true, so the removal override does not
        // call finish again.
        m_146870_();
        finishing = false;
    }

    /**
     * Only ice lance shells with positive linger get the longer effects after a completed release:
     * the default shell gets 100 ticks, refinement shells none.
     */
    private void applyLingerEffects(LivingEntity target) {
        int linger = lingerTicks();
        if (source() != Source.ICE_LANCE || linger <= 0) {
            return;
        }
        ImmortalBodyEffects.run(controller(), () -> {
            target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_, linger, 1));
            target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19610_, linger, 0));
        });
    }

    /**
     * Plays the release sound and 30 particles scattered up to 0.75 blocks to each side and up to
     * the target's height. Each particle drifts outward in proportion to its offset.
     */
    private void playReleasePresentation(LivingEntity target) {
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11983_, SoundSource.PLAYERS, 0.5F, 1.4F);
        for (int i = 0; i < 30; i++) {
            double dx = (f_19796_.m_188500_() - 0.5) * 1.5;
            double dy = f_19796_.m_188500_() * target.m_20206_();
            double dz = (f_19796_.m_188500_() - 0.5) * 1.5;
            server.m_8767_(ParticleTypes.f_175821_,
                    target.m_20185_() + dx, target.m_20186_() + dy, target.m_20189_() + dz,
                    1, dx * 0.2, dy * 0.05, dz * 0.2, 0.1);
        }
    }

    /**
     * Six particles at random angles on a ring of 0.7 times the target's width, at random heights
     * within the target.
     */
    private void spawnFreezeParticles(ServerLevel server, LivingEntity target) {
        for (int i = 0; i < 6; i++) {
            double angle = f_19796_.m_188500_() * Math.PI * 2.0;
            double y = f_19796_.m_188500_() * target.m_20206_();
            double radius = target.m_20205_() * 0.7;
            double x = target.m_20185_() + Math.cos(angle) * radius;
            double z = target.m_20189_() + Math.sin(angle) * radius;
            server.m_8767_(ParticleTypes.f_175821_, x, target.m_20186_() + y, z,
                    1, 0.0, 0.02, 0.0, 0.05);
        }
    }

    /**
     * Living view of the target; null when the target is missing or not living.
     */
    @Nullable
    public LivingEntity target() {
        return entityTarget() instanceof LivingEntity living ? living : null;
    }

    /**
     * On a server, defers to the UUID lookup. On a client, resolves by synced entity id and
     * accepts the entity only if no UUID is known or the UUID matches, so a reused id does not
     * attach the shell to a different entity.
     */
    @Nullable
    public net.minecraft.world.entity.Entity entityTarget() {
        if (m_9236_() instanceof ServerLevel server) {
            return entityTarget(server);
        }
        int entityId = targetEntityId();
        net.minecraft.world.entity.Entity entity = entityId == 0 ? null : m_9236_().m_6815_(entityId);
        if (entity != null && (targetUuid() == null || targetUuid().equals(entity.m_20148_()))) {
            this.targetRef = entity;
            return entity;
        }
        return null;
    }

    @Nullable
    public LivingEntity target(ServerLevel server) {
        return entityTarget(server) instanceof LivingEntity living ? living : null;
    }

    /**
     * Reuses the cached reference only while it is in this level, not removed and still carrying
     * the target UUID. Otherwise it looks the UUID up again and republishes the entity id for
     * clients. A null server or missing UUID gives null.
     */
    @Nullable
    public net.minecraft.world.entity.Entity entityTarget(ServerLevel server) {
        UUID targetId = targetUuid();
        if (server == null || targetId == null) {
            return null;
        }
        if (this.targetRef != null && this.targetRef.m_9236_() == server
                && !this.targetRef.m_213877_() && targetId.equals(this.targetRef.m_20148_())) {
            return this.targetRef;
        }
        this.targetRef = server.m_8791_(targetId);
        if (this.targetRef != null) {
            this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, this.targetRef.m_19879_());
        }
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
     * The raw age is clamped to 0 through the current duration, so lowering the duration also
     * lowers the reported age.
     */
    public int activeAge() {
        return Math.max(0, Math.min(durationTicks(), this.f_19804_.m_135370_(DATA_ACTIVE_AGE)));
    }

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
        return source() == Source.ICE_LANCE;
    }

    public boolean isPermafrostShell() {
        return source() == Source.PERMAFROST;
    }

    public boolean isGlacierBurialShell() {
        return source() == Source.GLACIER_BURIAL;
    }

    /**
     * True only for a glacier burial shell whose recorded target UUID is this entity's UUID.
     */
    public boolean isGlacierBurialShellFor(@Nullable LivingEntity target) {
        return target != null && isGlacierBurialShell()
                && target.m_20148_().equals(targetUuid());
    }

    /**
     * Extends an active glacier burial on the server. If more than the threshold remains, nothing
     * changes. Otherwise the age restarts at its position within the pulse cycle and the duration
     * grows by that phase, so the next pulse is as many ticks away as before. Example: with
     * duration 200, age 170, threshold 40 and a new duration of 200, 30 ticks remain and the phase
     * is 10. The age becomes 10 and the duration 210, so the next pulse comes at age 40, still 30
     * ticks later. Returns false only when the shell cannot be refreshed.
     */
    public boolean refreshGlacierBurial(
            int durationTicks,
            int refreshThresholdTicks) {
        if (m_9236_().f_46443_
                || m_213877_()
                || !isGlacierBurialShell()
                || !isActiveShell()) {
            return false;
        }
        int safeDuration = sanitizeDuration(durationTicks);
        int threshold = Mth.m_14045_(
                refreshThresholdTicks,
                0,
                safeDuration);
        if (durationTicks() - activeAge() > threshold) {
            return true;
        }
        int phase = activeAge() % GLACIER_FREEZE_PULSE_INTERVAL_TICKS;
        this.f_19804_.m_135381_(
                DATA_DURATION_TICKS,
                sanitizeDuration(safeDuration + phase));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, phase);
        return true;
    }

    /**
     * A shell is active only while the flag is set, no release reason is recorded and the age is
     * below the duration. The age test lets reaching the duration, or a shortened duration, make
     * the shell inactive before finish runs.
     */
    public boolean isActiveShell() {
        return this.f_19804_.m_135370_(DATA_ACTIVE)
                && releaseReason() == ReleaseReason.ACTIVE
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
     * Marks the value as captured; hasCapturedOriginalNoAi and originalNoAi expose it, and it
     * survives saving.
     */
    public void rememberOriginalNoAi(boolean value) {
        this.capturedOriginalNoAi = true;
        this.originalNoAi = value;
    }

    /**
     * Ignores null listeners and shells already removed. A listener stays registered until finish
     * or configure clears the list.
     */
    public void addLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        if (listener != null && !m_213877_()) {
            this.lifecycleListeners.add(listener);
        }
    }

    /**
     * Restores saved state and clears both live references, so target and controller are resolved
     * again by UUID. Missing keys fall back: duration and linger to the ice lance defaults, the
     * active flag to true, the release reason to ACTIVE, and the anchor to the shell's current
     * position.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.targetRef = null;
        this.f_19804_.m_135381_(DATA_TARGET_UUID,
                tag.m_128403_("target") ? Optional.of(tag.m_128342_("target")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, tag.m_128451_("targetEntityId"));
        int duration = tag.m_128425_("durationTicks", 3)
                ? tag.m_128451_("durationTicks")
                : ICE_LANCE_DURATION_TICKS;
        this.f_19804_.m_135381_(DATA_DURATION_TICKS, sanitizeDuration(duration));
        // Without an activeAge entry, the value stored under age is used.
        int oldAge = tag.m_128425_("activeAge", 3) ? tag.m_128451_("activeAge") : tag.m_128451_("age");
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(durationTicks(), oldAge)));
        int linger = tag.m_128425_("lingerTicks", 3)
                ? tag.m_128451_("lingerTicks")
                : ICE_LANCE_LINGER_TICKS;
        this.f_19804_.m_135381_(DATA_LINGER_TICKS, sanitizeLinger(linger));
        this.f_19804_.m_135381_(DATA_SOURCE, Source.fromNetworkId(tag.m_128451_("source")).networkId());
        boolean active = !tag.m_128425_("active", 1) || tag.m_128471_("active");
        // A loaded shell whose age has already reached the duration is stored as inactive, so the
        // next tick retires it.
        this.f_19804_.m_135381_(DATA_ACTIVE, active && activeAge() < durationTicks());
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, tag.m_128425_("releaseReason", 3)
                ? ReleaseReason.fromNetworkId(tag.m_128451_("releaseReason")).networkId()
                : ReleaseReason.ACTIVE.networkId());
        this.capturedOriginalNoAi = tag.m_128471_("capturedOriginalNoAi");
        this.originalNoAi = tag.m_128471_("originalNoAi");
        this.glacierOwnerUuid = tag.m_128403_("glacierOwner")
                ? tag.m_128342_("glacierOwner")
                : null;
        this.controllerUuid = tag.m_128403_("controller")
                ? tag.m_128342_("controller")
                : null;
        this.controllerRef = null;
        this.capturedSuspensionGravity = tag.m_128471_("capturedSuspensionGravity");
        this.suspendedOriginalNoGravity = tag.m_128471_("suspendedOriginalNoGravity");
        this.suspensionX = tag.m_128425_("suspensionX", 6) ? tag.m_128459_("suspensionX") : m_20185_();
        this.suspensionY = tag.m_128425_("suspensionY", 6) ? tag.m_128459_("suspensionY") : m_20186_();
        this.suspensionZ = tag.m_128425_("suspensionZ", 6) ? tag.m_128459_("suspensionZ") : m_20189_();
    }

    /**
     * Writes every field that loading reads. The listeners, live references, formation flag and
     * game-test owner are not saved.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID targetId = targetUuid();
        if (targetId != null) {
            tag.m_128362_("target", targetId);
        }
        tag.m_128405_("targetEntityId", targetEntityId());
        tag.m_128405_("activeAge", activeAge());
        tag.m_128405_("durationTicks", durationTicks());
        tag.m_128405_("lingerTicks", lingerTicks());
        tag.m_128405_("source", source().networkId());
        tag.m_128379_("active", this.f_19804_.m_135370_(DATA_ACTIVE));
        tag.m_128405_("releaseReason", releaseReason().networkId());
        tag.m_128379_("capturedOriginalNoAi", this.capturedOriginalNoAi);
        tag.m_128379_("originalNoAi", this.originalNoAi);
        if (this.glacierOwnerUuid != null) {
            tag.m_128362_("glacierOwner", this.glacierOwnerUuid);
        }
        if (this.controllerUuid != null) {
            tag.m_128362_("controller", this.controllerUuid);
        }
        tag.m_128379_("capturedSuspensionGravity", this.capturedSuspensionGravity);
        tag.m_128379_("suspendedOriginalNoGravity", this.suspendedOriginalNoGravity);
        tag.m_128347_("suspensionX", this.suspensionX);
        tag.m_128347_("suspensionY", this.suspensionY);
        tag.m_128347_("suspensionZ", this.suspensionZ);
    }

    /**
     * Must match readSpawnData field for field: a presence flag before the optional UUID, then
     * entity id, age, duration, linger, source, active flag and release reason.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID targetId = targetUuid();
        buffer.writeBoolean(targetId != null);
        if (targetId != null) {
            buffer.m_130077_(targetId);
        }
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
        this.f_19804_.m_135381_(DATA_TARGET_UUID,
                buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, buffer.m_130242_());
        // The age is read before the duration, because that is the write order, but it is clamped
        // only after the duration is stored, so it cannot exceed it.
        int activeAge = Math.max(0, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_DURATION_TICKS, sanitizeDuration(buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.min(durationTicks(), activeAge));
        this.f_19804_.m_135381_(DATA_LINGER_TICKS, sanitizeLinger(buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_SOURCE, Source.fromNetworkId(buffer.m_130242_()).networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_RELEASE_REASON,
                ReleaseReason.fromNetworkId(buffer.m_130242_()).networkId());
    }

    @Override
    public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Removing a still active shell releases it first; finish() then removes the entity itself.
        if (!finishing && !m_9236_().f_46443_ && releaseReason() == ReleaseReason.ACTIVE) {
            // In this case the caller's removal reason is dropped. Client-side removals and
            // already released shells go straight to normal removal.
            finish(ReleaseReason.REMOVED,
                    m_9236_() instanceof ServerLevel server ? target(server) : null, false);
            return;
        }
        super.m_142687_(reason);
    }

    /**
     * Uses the Forge spawn packet, so the writeSpawnData payload reaches the client together with
     * the spawn.
     */
    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Box 3 blocks across on both horizontal axes and 3 tall, running from half a block below the
     * shell's position to 2.5 above it.
     */
    @Override
    protected AABB m_142242_() {
        return new AABB(m_20185_() - 1.5, m_20186_() - 0.5, m_20189_() - 1.5,
                m_20185_() + 1.5, m_20186_() + 2.5, m_20189_() + 1.5);
    }

    /**
     * Example: 0 or any negative duration becomes 1, and 50000 becomes 36000.
     */
    private static int sanitizeDuration(int durationTicks) {
        return Math.max(1, Math.min(MAX_DURATION_TICKS, durationTicks));
    }

    /**
     * Same upper bound as sanitizeDuration, but 0 is allowed and means no linger.
     */
    private static int sanitizeLinger(int lingerTicks) {
        return Math.max(0, Math.min(MAX_DURATION_TICKS, lingerTicks));
    }
}
