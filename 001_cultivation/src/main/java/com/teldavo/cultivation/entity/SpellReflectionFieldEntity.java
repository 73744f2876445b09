/*
 * Runs a spell-reflection field that follows its owner through a fixed cycle: an open window, then
 * a holding phase with one captured projectile, then one of several terminal outro phases, after
 * which it removes itself. Phase, phase age, seed, owner and capture details live in synced entity
 * data, so the client copy can read them while its own tick only moves it onto the owner. On the
 * server, each active tick is handed to SpellReflectionHandler, and beginCapture, beginTerminal
 * and resumeWindowAfterProjectileLost carry out the phase changes. The same state is written to
 * save tags and to the spawn buffer and read back with the same clamping, and test listeners
 * observe age steps, capture, release and expiry.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpellReflectionFieldEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Outro lengths in ticks for terminal phases, chosen by terminalLifetime: 14 for both release
     * phases, 16 for EMPTY, and 8 for the two lost phases.
     */
    private static final int RELEASE_OUTRO_TICKS = 14;
    private static final int EMPTY_OUTRO_TICKS = 16;
    private static final int LOST_OUTRO_TICKS = 8;

    /**
     * Replaces a zero seed everywhere a seed enters the field (configure, defaults, load, spawn
     * data and visualSeed), so a stored or synced seed is never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1397772870;
    /**
     * Empty until configure or a load sets it; while it is empty, owner() returns null.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135041_);
    /**
     * The owner's entity id, with -1 meaning unknown. The client tick finds the owner by this id,
     * and owner() rewrites it whenever the entity resolved by UUID has a different id.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds Phase.networkId(), not the enum itself; phase() maps it back, and unknown bytes become
     * WINDOW.
     */
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Ticks spent in the current phase; transition resets it to 0, and only the server tick
     * advances it.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE_AGE =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Id of the projectile being held, or -1. beginTerminal moves it into DATA_RELEASED_ENTITY_ID
     * for the two release phases and then clears it.
     */
    private static final EntityDataAccessor<Integer> DATA_CAPTURED_ENTITY_ID =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The captured projectile's counter value taken at capture time; setCapturedTickCount can
     * overwrite it and clamps negatives to 0.
     */
    private static final EntityDataAccessor<Integer> DATA_CAPTURED_TICK_COUNT =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_RELEASED_ENTITY_ID =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135028_);
    /**
     * These five values are the projectile's state recorded by beginCapture. They are synced and
     * saved, so either side can read how the projectile behaved before it was held.
     */
    private static final EntityDataAccessor<Boolean> DATA_ORIGINAL_CAN_UPDATE =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_ORIGINAL_SPEED =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ORIGINAL_ACCELERATION =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_ORIGINAL_NO_GRAVITY =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_ORIGINAL_NO_PHYSICS =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Point and direction of the latest capture or release. They are stored as floats, so
     * precision drops far from the origin: near x = 20,000,000, neighbouring float values are 2
     * apart.
     */
    private static final EntityDataAccessor<Float> DATA_EVENT_X =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_EVENT_Y =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_EVENT_Z =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_EVENT_DIR_X =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_EVENT_DIR_Y =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_EVENT_DIR_Z =
            SynchedEntityData.m_135353_(SpellReflectionFieldEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Copy-on-write, so a listener can add or remove listeners from inside a callback while one of
     * the for-each loops here is iterating, without a ConcurrentModificationException.
     */
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /**
     * Cached owner and projectile. They are never saved; owner() and capturedProjectile()
     * re-resolve them by UUID whenever the cache is missing, removed, in another level or for a
     * different UUID.
     */
    private @Nullable LivingEntity ownerRef;
    private @Nullable Entity capturedRef;
    /**
     * Server-only capture identity and velocity. They are not synced, but they are saved.
     * originalVelocity is the zero vector whenever nothing is held.
     */
    private @Nullable UUID capturedUuid;
    private @Nullable UUID originalOwnerUuid;
    private Vec3 originalVelocity = Vec3.f_82478_;
    /**
     * Counts ticks reported through incrementMissingCapturedTicks. It is neither synced nor saved,
     * so it starts at 0 again after a load.
     */
    private int missingCapturedTicks;

    public SpellReflectionFieldEntity(EntityType<? extends SpellReflectionFieldEntity> type, Level level) {
        super(type, level);
        // Sets the same flag that beginCapture records from the projectile as its original
        // no-physics state.
        this.f_19794_ = true;
    }

    /**
     * Resets all synced state for a fresh window owned by owner and snaps the field onto it; a
     * null owner throws instead. The starting event point is a point on the owner shifted by the
     * owner's direction vector scaled by 1.25, so with direction (0,0,1) it lies 1.25 units along
     * +z. That same unscaled vector becomes the event direction.
     */
    public void configure(LivingEntity owner, int visualSeed) {
        if (owner == null) {
            throw new IllegalArgumentException("Spell Reflection requires an owner");
        }
        this.ownerRef = owner;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_PHASE, Phase.WINDOW.networkId());
        this.f_19804_.m_135381_(DATA_PHASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_CAPTURED_ENTITY_ID, -1);
        this.f_19804_.m_135381_(DATA_CAPTURED_TICK_COUNT, 0);
        this.f_19804_.m_135381_(DATA_RELEASED_ENTITY_ID, -1);
        this.f_19804_.m_135381_(DATA_ORIGINAL_CAN_UPDATE, true);
        this.f_19804_.m_135381_(DATA_ORIGINAL_SPEED, 0.0F);
        this.f_19804_.m_135381_(DATA_ORIGINAL_ACCELERATION, 0.0F);
        this.f_19804_.m_135381_(DATA_ORIGINAL_NO_GRAVITY, false);
        this.f_19804_.m_135381_(DATA_ORIGINAL_NO_PHYSICS, false);
        setEventPosition(owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(1.25D)));
        setEventDirection(owner.m_20154_());
        followOwner(owner);
    }

    /**
     * Gives every synced key its starting value. These match what configure writes, except that
     * the owner is empty and the event direction defaults to (0,0,1).
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, -1);
        this.f_19804_.m_135372_(DATA_PHASE, Phase.WINDOW.networkId());
        this.f_19804_.m_135372_(DATA_PHASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_CAPTURED_ENTITY_ID, -1);
        this.f_19804_.m_135372_(DATA_CAPTURED_TICK_COUNT, 0);
        this.f_19804_.m_135372_(DATA_RELEASED_ENTITY_ID, -1);
        this.f_19804_.m_135372_(DATA_ORIGINAL_CAN_UPDATE, true);
        this.f_19804_.m_135372_(DATA_ORIGINAL_SPEED, 0.0F);
        this.f_19804_.m_135372_(DATA_ORIGINAL_ACCELERATION, 0.0F);
        this.f_19804_.m_135372_(DATA_ORIGINAL_NO_GRAVITY, false);
        this.f_19804_.m_135372_(DATA_ORIGINAL_NO_PHYSICS, false);
        this.f_19804_.m_135372_(DATA_EVENT_X, 0.0F);
        this.f_19804_.m_135372_(DATA_EVENT_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_EVENT_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_EVENT_DIR_X, 0.0F);
        this.f_19804_.m_135372_(DATA_EVENT_DIR_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_EVENT_DIR_Z, 1.0F);
    }

    @Override
    public void m_8119_() {
        // The client only keeps its position on the owner, found by the synced entity id. Phase
        // age and transitions are left entirely to the synced values from the server.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            Entity entity = this.m_9236_().m_6815_(ownerEntityId());
            if (entity instanceof LivingEntity owner) {
                followOwner(owner);
            }
            return;
        }

        // The server side expects a ServerLevel; any other level type removes the field at once.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            this.m_146870_();
            return;
        }
        LivingEntity owner = owner(serverLevel);
        if (isActivePhase()) {
            // A missing, dead or removed owner during WINDOW or HOLDING is handed to the handler,
            // and this tick ends without advancing the age.
            if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
                SpellReflectionHandler.onOwnerLost(serverLevel, this);
                return;
            }
            followOwner(owner);
            // A projectile is looked up only while holding. In WINDOW there is nothing captured to
            // check for stasis.
            Entity capturedForStasis = phase() == Phase.HOLDING
                    ? capturedProjectile(serverLevel) : null;
            // If either the owner or the held projectile is stopped, the tick returns before the
            // age step. Phase timers therefore pause for the whole stasis and resume from the same
            // age afterwards.
            if (TimeStasisHandler.isEntityStopped(owner)
                    || (capturedForStasis != null && TimeStasisHandler.isEntityStopped(capturedForStasis))) {
                return;
            }
            SpellReflectionHandler.onControllerTick(serverLevel, this);
            // The controller may have moved the field into a terminal phase with age 0. Returning
            // here keeps that first terminal tick from being counted twice.
            if (!isActivePhase()) {
                return;
            }
        } else if (owner != null) {
            followOwner(owner);
        }

        super.m_8119_();
        // Age advances by one per server tick, and listeners see the old and new values. For
        // example, a phase at age 4 becomes 5, and onPhaseAgeAdvanced receives (4, 5) together
        // with the current phase.
        int previousAge = phaseAge();
        int nextAge = previousAge + 1;
        this.f_19804_.m_135381_(DATA_PHASE_AGE, nextAge);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onPhaseAgeAdvanced(this, phase(), previousAge, nextAge);
        }
        // Non-player owners close an empty window and release a held projectile on a timer.
        boolean playerOwner = owner instanceof ServerPlayer;
        // Player owners get neither timer here, so their window and hold last until something else
        // changes the phase.
        if (phase() == Phase.WINDOW && !playerOwner && nextAge >= SpellReflectionHandler.WINDOW_TICKS) {
            SpellReflectionHandler.onEmptyWindow(serverLevel, this);
        } else if (phase() == Phase.HOLDING && !playerOwner && nextAge >= SpellReflectionHandler.MAX_HOLD_TICKS) {
            SpellReflectionHandler.autoRelease(serverLevel, this);
        } else if (isTerminalPhase() && nextAge >= terminalLifetime()) {
            expire();
        }
    }

    /**
     * Only a field in WINDOW can capture, and a null projectile or owner also returns false
     * without changing anything. On success, the projectile's current motion, acceleration,
     * gravity, physics and update flags are recorded as the original state. The event point
     * becomes the contact point or, if that is null, the projectile's position. The phase becomes
     * HOLDING at age 0, and then listeners are told.
     */
    public boolean beginCapture(Entity projectile, LivingEntity originalOwner, Vec3 contactPoint) {
        if (phase() != Phase.WINDOW || projectile == null || originalOwner == null) {
            return false;
        }
        this.capturedRef = projectile;
        this.capturedUuid = projectile.m_20148_();
        this.originalOwnerUuid = originalOwner.m_20148_();
        this.originalVelocity = projectile.m_20184_();
        this.f_19804_.m_135381_(DATA_ORIGINAL_SPEED, (float) originalVelocity.m_82553_());
        this.f_19804_.m_135381_(DATA_ORIGINAL_ACCELERATION,
                (float) ProjectileReflectionSupport.accelerationMagnitude(projectile));
        this.f_19804_.m_135381_(DATA_ORIGINAL_NO_GRAVITY, projectile.m_20068_());
        this.f_19804_.m_135381_(DATA_ORIGINAL_NO_PHYSICS, projectile.f_19794_);
        this.f_19804_.m_135381_(DATA_ORIGINAL_CAN_UPDATE, projectile.canUpdate());
        this.f_19804_.m_135381_(DATA_CAPTURED_ENTITY_ID, projectile.m_19879_());
        this.f_19804_.m_135381_(DATA_CAPTURED_TICK_COUNT, projectile.f_19797_);
        // Clears any id left from an earlier release, so the released id refers only to releases
        // of this capture.
        this.f_19804_.m_135381_(DATA_RELEASED_ENTITY_ID, -1);
        setEventPosition(contactPoint == null ? projectile.m_20182_() : contactPoint);
        transition(Phase.HOLDING, 0);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onCaptured(this, projectile, eventPosition());
        }
        return true;
    }

    /**
     * Moves WINDOW or HOLDING into a terminal phase. It returns false for a null or non-terminal
     * phase, and also when the field is already terminal, so only the first terminal call takes
     * effect. A null position falls back to the field's own position, and a null direction falls
     * back to the zero vector rather than the (0,0,1) default.
     */
    public boolean beginTerminal(Phase terminalPhase, Vec3 eventPosition, Vec3 eventDirection) {
        if (terminalPhase == null || !terminalPhase.isTerminal() || isTerminalPhase()) {
            return false;
        }
        setEventPosition(eventPosition == null ? this.m_20182_() : eventPosition);
        setEventDirection(eventDirection == null ? Vec3.f_82478_ : eventDirection);
        // Only the two release phases report which projectile was let go. For example, with
        // captured id 42, MANUAL_RELEASE sets released 42 and captured -1, while EMPTY sets
        // released -1. capturedUuid and the original-* values are left untouched.
        int releasedId = terminalPhase == Phase.MANUAL_RELEASE || terminalPhase == Phase.AUTO_RELEASE
                ? capturedEntityId() : -1;
        this.f_19804_.m_135381_(DATA_RELEASED_ENTITY_ID, releasedId);
        this.f_19804_.m_135381_(DATA_CAPTURED_ENTITY_ID, -1);
        this.capturedRef = null;
        transition(terminalPhase, 0);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onReleased(this, terminalPhase, eventPosition(), eventDirection());
        }
        return true;
    }

    /**
     * Drops the current capture and reopens the window at age 0. For non-player owners, the window
     * timer in the tick therefore counts from zero again. It returns false unless the field is
     * holding.
     */
    public boolean resumeWindowAfterProjectileLost() {
        if (phase() != Phase.HOLDING) {
            return false;
        }
        this.capturedRef = null;
        this.capturedUuid = null;
        this.originalOwnerUuid = null;
        this.originalVelocity = Vec3.f_82478_;
        this.missingCapturedTicks = 0;
        this.f_19804_.m_135381_(DATA_CAPTURED_ENTITY_ID, -1);
        this.f_19804_.m_135381_(DATA_CAPTURED_TICK_COUNT, 0);
        this.f_19804_.m_135381_(DATA_RELEASED_ENTITY_ID, -1);
        this.f_19804_.m_135381_(DATA_ORIGINAL_SPEED, 0.0F);
        this.f_19804_.m_135381_(DATA_ORIGINAL_ACCELERATION, 0.0F);
        transition(Phase.WINDOW, 0);
        return true;
    }

    /**
     * Every phase change also restarts the age, and negative ages are stored as 0.
     */
    private void transition(Phase nextPhase, int nextAge) {
        this.f_19804_.m_135381_(DATA_PHASE, nextPhase.networkId());
        this.f_19804_.m_135381_(DATA_PHASE_AGE, Math.max(0, nextAge));
    }

    public Phase phase() {
        // Any byte that matches no phase reads as WINDOW, so corrupt data reopens the window
        // instead of failing.
        return Phase.fromNetworkId(this.f_19804_.m_135370_(DATA_PHASE));
    }

    public int phaseAge() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_PHASE_AGE));
    }

    public boolean isActivePhase() {
        Phase phase = phase();
        return phase == Phase.WINDOW || phase == Phase.HOLDING;
    }

    public boolean isTerminalPhase() {
        return phase().isTerminal();
    }

    public int visualSeed() {
        // The seed is passed through nonZeroSeed again on read, so callers never see 0 even if the
        // synced value were set directly.
        return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public @Nullable UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    public int capturedEntityId() {
        return this.f_19804_.m_135370_(DATA_CAPTURED_ENTITY_ID);
    }

    public int releasedEntityId() {
        return this.f_19804_.m_135370_(DATA_RELEASED_ENTITY_ID);
    }

    public int capturedTickCount() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_CAPTURED_TICK_COUNT));
    }

    public @Nullable UUID capturedUuid() {
        return capturedUuid;
    }

    public @Nullable UUID originalOwnerUuid() {
        return originalOwnerUuid;
    }

    public Vec3 originalVelocity() {
        return originalVelocity;
    }

    public double originalSpeed() {
        return Math.max(0.0D, this.f_19804_.m_135370_(DATA_ORIGINAL_SPEED));
    }

    public double originalAccelerationMagnitude() {
        return Math.max(0.0D, this.f_19804_.m_135370_(DATA_ORIGINAL_ACCELERATION));
    }

    public boolean originalNoGravity() {
        return this.f_19804_.m_135370_(DATA_ORIGINAL_NO_GRAVITY);
    }

    public boolean originalNoPhysics() {
        return this.f_19804_.m_135370_(DATA_ORIGINAL_NO_PHYSICS);
    }

    public boolean originalCanUpdate() {
        return this.f_19804_.m_135370_(DATA_ORIGINAL_CAN_UPDATE);
    }

    public Vec3 eventPosition() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_EVENT_X),
                this.f_19804_.m_135370_(DATA_EVENT_Y),
                this.f_19804_.m_135370_(DATA_EVENT_Z));
    }

    public Vec3 eventDirection() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_EVENT_DIR_X),
                this.f_19804_.m_135370_(DATA_EVENT_DIR_Y),
                this.f_19804_.m_135370_(DATA_EVENT_DIR_Z));
    }

    /**
     * Returns the cached owner when it is still valid for this level and UUID. Otherwise it looks
     * the UUID up in the level and caches the result, or caches null if the entity found is not
     * living. When the resolved entity's id differs from the synced one, the id is updated so the
     * client follows the same entity.
     */
    public @Nullable LivingEntity owner(ServerLevel level) {
        UUID ownerUuid = ownerUuid();
        if (ownerUuid == null) {
            return null;
        }
        if (ownerRef != null && ownerRef.m_9236_() == level && !ownerRef.m_213877_()
                && ownerUuid.equals(ownerRef.m_20148_())) {
            return ownerRef;
        }
        Entity entity = level.m_8791_(ownerUuid);
        ownerRef = entity instanceof LivingEntity living ? living : null;
        if (ownerRef != null && ownerEntityId() != ownerRef.m_19879_()) {
            this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, ownerRef.m_19879_());
        }
        return ownerRef;
    }

    /**
     * Same caching as owner(), but any entity type is accepted. A failed lookup leaves the cache
     * null, so the next call looks the UUID up again.
     */
    public @Nullable Entity capturedProjectile(ServerLevel level) {
        if (capturedUuid == null) {
            return null;
        }
        if (capturedRef != null && capturedRef.m_9236_() == level && !capturedRef.m_213877_()
                && capturedUuid.equals(capturedRef.m_20148_())) {
            return capturedRef;
        }
        capturedRef = level.m_8791_(capturedUuid);
        if (capturedRef != null && capturedEntityId() != capturedRef.m_19879_()) {
            this.f_19804_.m_135381_(DATA_CAPTURED_ENTITY_ID, capturedRef.m_19879_());
        }
        return capturedRef;
    }

    /**
     * Not cached: each call looks the UUID up in the given level. It returns null for a missing
     * entity or one that is not living.
     */
    public @Nullable LivingEntity originalOwner(ServerLevel level) {
        if (originalOwnerUuid == null) {
            return null;
        }
        Entity entity = level.m_8791_(originalOwnerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Pre-increment, so the first call after a reset returns 1.
     */
    public int incrementMissingCapturedTicks() {
        return ++missingCapturedTicks;
    }

    public void resetMissingCapturedTicks() {
        missingCapturedTicks = 0;
    }

    public void setCapturedTickCount(int capturedTickCount) {
        this.f_19804_.m_135381_(DATA_CAPTURED_TICK_COUNT, Math.max(0, capturedTickCount));
    }

    private void setEventPosition(Vec3 position) {
        // A null input is stored as the zero vector; each component is cast to float for syncing.
        Vec3 safe = position == null ? Vec3.f_82478_ : position;
        this.f_19804_.m_135381_(DATA_EVENT_X, (float) safe.f_82479_);
        this.f_19804_.m_135381_(DATA_EVENT_Y, (float) safe.f_82480_);
        this.f_19804_.m_135381_(DATA_EVENT_Z, (float) safe.f_82481_);
    }

    private void setEventDirection(Vec3 direction) {
        Vec3 safe = direction == null ? Vec3.f_82478_ : direction;
        this.f_19804_.m_135381_(DATA_EVENT_DIR_X, (float) safe.f_82479_);
        this.f_19804_.m_135381_(DATA_EVENT_DIR_Y, (float) safe.f_82480_);
        this.f_19804_.m_135381_(DATA_EVENT_DIR_Z, (float) safe.f_82481_);
    }

    private void followOwner(LivingEntity owner) {
        // Zeroes the field's own motion so it never drifts away from the owner between ticks.
        this.m_20256_(Vec3.f_82478_);
        // Only moves when the field is not already at the owner's position within a tiny
        // tolerance, so a stationary owner causes no repeated position updates.
        if (this.m_20238_(owner.m_20182_()) > 1.0E-10D) {
            this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        }
    }

    private int terminalLifetime() {
        // Any terminal phase not listed, meaning MANUAL_RELEASE and AUTO_RELEASE, falls to the
        // default release outro. Non-terminal phases would also land there, but the tick checks
        // isTerminalPhase before calling this.
        return switch (phase()) {
            case EMPTY -> EMPTY_OUTRO_TICKS;
            case OWNER_LOST, PROJECTILE_LOST -> LOST_OUTRO_TICKS;
            default -> RELEASE_OUTRO_TICKS;
        };
    }

    /**
     * Listeners get the phase and age at expiry; for a manual release that is age 14. The list is
     * then cleared so no callback fires after removal, and only after that is the field removed.
     */
    private void expire() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onExpired(this, phase(), phaseAge());
        }
        lifecycleListeners.clear();
        this.m_146870_();
    }

    /**
     * Listeners passed as null, or added after the field has been removed, are ignored.
     */
    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        if (listener != null && !this.m_213877_()) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    /**
     * Loads from the save tag. The cached references are cleared first so they are re-resolved by
     * UUID. The phase byte is normalised through fromNetworkId, and ages, counts, speeds and the
     * seed are clamped the same way as at runtime.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        ownerRef = null;
        capturedRef = null;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("ownerEntityId"));
        this.f_19804_.m_135381_(DATA_PHASE, Phase.fromNetworkId(tag.m_128445_("phase")).networkId());
        this.f_19804_.m_135381_(DATA_PHASE_AGE, Math.max(0, tag.m_128451_("phaseAge")));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        // Absent UUID keys keep whatever value the field already holds instead of clearing it.
        if (tag.m_128403_("captured")) {
            capturedUuid = tag.m_128342_("captured");
        }
        if (tag.m_128403_("originalOwner")) {
            originalOwnerUuid = tag.m_128342_("originalOwner");
        }
        this.f_19804_.m_135381_(DATA_CAPTURED_ENTITY_ID, tag.m_128451_("capturedEntityId"));
        this.f_19804_.m_135381_(DATA_CAPTURED_TICK_COUNT, Math.max(0, tag.m_128451_("capturedTickCount")));
        this.f_19804_.m_135381_(DATA_RELEASED_ENTITY_ID, tag.m_128451_("releasedEntityId"));
        // A tag without this key is read as true, which matches the default.
        this.f_19804_.m_135381_(DATA_ORIGINAL_CAN_UPDATE, !tag.m_128441_("originalCanUpdate")
                || tag.m_128471_("originalCanUpdate"));
        originalVelocity = new Vec3(
                tag.m_128459_("originalVelocityX"),
                tag.m_128459_("originalVelocityY"),
                tag.m_128459_("originalVelocityZ"));
        this.f_19804_.m_135381_(DATA_ORIGINAL_SPEED, Math.max(0.0F, tag.m_128457_("originalSpeed")));
        this.f_19804_.m_135381_(DATA_ORIGINAL_ACCELERATION,
                Math.max(0.0F, tag.m_128457_("originalAccelerationMagnitude")));
        this.f_19804_.m_135381_(DATA_ORIGINAL_NO_GRAVITY, tag.m_128471_("originalNoGravity"));
        this.f_19804_.m_135381_(DATA_ORIGINAL_NO_PHYSICS, tag.m_128471_("originalNoPhysics"));
        setEventPosition(new Vec3(tag.m_128459_("eventX"), tag.m_128459_("eventY"), tag.m_128459_("eventZ")));
        setEventDirection(new Vec3(tag.m_128459_("eventDirX"), tag.m_128459_("eventDirY"), tag.m_128459_("eventDirZ")));
    }

    /**
     * Writes the save tag. UUID keys are written only when present, which the guarded reads in the
     * loader rely on. Vectors are written as doubles, but the event values come from float-synced
     * data, so they carry float precision.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID ownerUuid = ownerUuid();
        if (ownerUuid != null) {
            tag.m_128362_("owner", ownerUuid);
        }
        if (capturedUuid != null) {
            tag.m_128362_("captured", capturedUuid);
        }
        if (originalOwnerUuid != null) {
            tag.m_128362_("originalOwner", originalOwnerUuid);
        }
        tag.m_128405_("ownerEntityId", ownerEntityId());
        tag.m_128344_("phase", phase().networkId());
        tag.m_128405_("phaseAge", phaseAge());
        tag.m_128405_("visualSeed", visualSeed());
        tag.m_128405_("capturedEntityId", capturedEntityId());
        tag.m_128405_("capturedTickCount", capturedTickCount());
        tag.m_128405_("releasedEntityId", releasedEntityId());
        tag.m_128379_("originalCanUpdate", originalCanUpdate());
        tag.m_128347_("originalVelocityX", originalVelocity.f_82479_);
        tag.m_128347_("originalVelocityY", originalVelocity.f_82480_);
        tag.m_128347_("originalVelocityZ", originalVelocity.f_82481_);
        tag.m_128347_("originalSpeed", originalSpeed());
        tag.m_128347_("originalAccelerationMagnitude", originalAccelerationMagnitude());
        tag.m_128379_("originalNoGravity", originalNoGravity());
        tag.m_128379_("originalNoPhysics", originalNoPhysics());
        Vec3 event = eventPosition();
        Vec3 direction = eventDirection();
        tag.m_128347_("eventX", event.f_82479_);
        tag.m_128347_("eventY", event.f_82480_);
        tag.m_128347_("eventZ", event.f_82481_);
        tag.m_128347_("eventDirX", direction.f_82479_);
        tag.m_128347_("eventDirY", direction.f_82480_);
        tag.m_128347_("eventDirZ", direction.f_82481_);
    }

    /**
     * Written in a fixed order that readSpawnData must read in exactly the same order and with the
     * same types. A missing owner is sent as a UUID with both halves zero, which the reader turns
     * back into an empty owner.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130077_(ownerUuid() == null ? new UUID(0L, 0L) : ownerUuid());
        buffer.m_130130_(ownerEntityId());
        buffer.writeByte(phase().networkId());
        buffer.m_130130_(phaseAge());
        buffer.writeInt(visualSeed());
        buffer.m_130130_(capturedEntityId());
        buffer.m_130130_(capturedTickCount());
        buffer.m_130130_(releasedEntityId());
        buffer.writeBoolean(originalCanUpdate());
        buffer.writeFloat((float) originalSpeed());
        buffer.writeFloat((float) originalAccelerationMagnitude());
        buffer.writeBoolean(originalNoGravity());
        buffer.writeBoolean(originalNoPhysics());
        buffer.writeDouble(eventPosition().f_82479_);
        buffer.writeDouble(eventPosition().f_82480_);
        buffer.writeDouble(eventPosition().f_82481_);
        buffer.writeDouble(eventDirection().f_82479_);
        buffer.writeDouble(eventDirection().f_82480_);
        buffer.writeDouble(eventDirection().f_82481_);
    }

    /**
     * Applies the same normalisation as loading: an unknown phase becomes WINDOW, negative ages,
     * counts and speeds become 0, and a zero seed becomes the fallback.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        UUID ownerUuid = buffer.m_130259_();
        this.f_19804_.m_135381_(DATA_OWNER_UUID,
                ownerUuid.getMostSignificantBits() == 0L && ownerUuid.getLeastSignificantBits() == 0L
                        ? Optional.empty()
                        : Optional.of(ownerUuid));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_PHASE, Phase.fromNetworkId(buffer.readByte()).networkId());
        this.f_19804_.m_135381_(DATA_PHASE_AGE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_CAPTURED_ENTITY_ID, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_CAPTURED_TICK_COUNT, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_RELEASED_ENTITY_ID, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_ORIGINAL_CAN_UPDATE, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_ORIGINAL_SPEED, Math.max(0.0F, buffer.readFloat()));
        this.f_19804_.m_135381_(DATA_ORIGINAL_ACCELERATION, Math.max(0.0F, buffer.readFloat()));
        this.f_19804_.m_135381_(DATA_ORIGINAL_NO_GRAVITY, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_ORIGINAL_NO_PHYSICS, buffer.readBoolean());
        setEventPosition(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        setEventDirection(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    /**
     * The Forge spawn packet is what causes writeSpawnData and readSpawnData to run, so a client
     * spawns with the server's full state.
     */
    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * For example, 0 becomes NON_ZERO_SEED_FALLBACK, while 7 stays 7.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * WINDOW and HOLDING are the only active phases; the other five are terminal and end in
     * expire. Each network id is both synced and saved, so changing one would change the meaning
     * of stored data.
     */
    public enum Phase {
        WINDOW(0, false),
        HOLDING(1, false),
        MANUAL_RELEASE(2, true),
        AUTO_RELEASE(3, true),
        EMPTY(4, true),
        OWNER_LOST(5, true),
        PROJECTILE_LOST(6, true);

        private final byte networkId;
        private final boolean terminal;

        Phase(int networkId, boolean terminal) {
            this.networkId = (byte) networkId;
            this.terminal = terminal;
        }

        public byte networkId() {
            return networkId;
        }

        public boolean isTerminal() {
            return terminal;
        }

        /**
         * Linear search over the seven values; for example, 9 matches none and returns WINDOW.
         */
        public static Phase fromNetworkId(int networkId) {
            for (Phase phase : values()) {
                if (phase.networkId == networkId) {
                    return phase;
                }
            }
            return WINDOW;
        }
    }

    /** Hooks observing the field's lifecycle, registered by game tests. */
    public interface LifecycleListener {
        /**
         * Every hook defaults to doing nothing, so a listener overrides only the events it needs.
         * This hook fires once per server tick that advances the age.
         */
        default void onPhaseAgeAdvanced(SpellReflectionFieldEntity field, Phase phase,
                                        int previousAge, int newAge) {
        }

        /**
         * Fires after the phase has become HOLDING at age 0; contactPoint is the stored event
         * point, after float rounding.
         */
        default void onCaptured(SpellReflectionFieldEntity field, Entity projectile, Vec3 contactPoint) {
        }

        /**
         * Fires after the phase and the released id are set, with the event values as they were
         * stored.
         */
        default void onReleased(SpellReflectionFieldEntity field, Phase terminalPhase,
                                Vec3 position, Vec3 direction) {
        }

        /**
         * Fires once, just before the field is removed; the age passed in equals the outro length
         * of that phase.
         */
        default void onExpired(SpellReflectionFieldEntity field, Phase terminalPhase, int phaseAge) {
        }
    }
}
