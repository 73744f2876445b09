/*
 * Runs a spell wave that slides along the ground away from its caster, or flies straight after a
 * spell reflection, then plays an impact or dissipation phase before discarding itself. Each
 * server tick, tickTravel moves the wave, casts nine parallel rays built by collisionOffsets
 * against barriers, blocks and living entities, and handles the earliest contact through onImpact
 * or beginImpact. Phase, phase start time, direction, seed and impact data live in synced entity
 * data, so clients compute every progress value from game time. NBT and the spawn buffer carry the
 * same fields. The countermeasure methods rerun the same sweep to predict contact without moving
 * the wave.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ground-following wave projectile. The server sweeps a volume of offset rays
 * so collisions match the wide visible body; the synced state start time lets
 * every client render the travel, impact and dissipation phases alike.
 */
public class SurgingWaveProjectileEntity extends Projectile implements IEntityAdditionalSpawnData {
    /**
     * Blocks per tick at full formation. During formation the speed is scaled between
     * INITIAL_SPEED_FACTOR and 1, so a fresh wave moves 0.66 × 0.28 ≈ 0.185 blocks per tick.
     */
    public static final double SPEED = 0.66;
    /**
     * Ticks of TRAVEL phase age over which formationProgress climbs from 0 to 1; travel speed and
     * collision volume both follow it.
     */
    public static final int FORMATION_TICKS = 5;
    /**
     * Ticks spent in IMPACT before the server discards the wave; the longest impact wave delay, 15
     * ticks, falls inside it.
     */
    public static final int IMPACT_LIFETIME = 24;
    public static final int DISSIPATE_LIFETIME = 12;
    /**
     * Travel ticks allowed before tickTravel switches to DISSIPATE with ImpactKind.TIMEOUT; the
     * check is lifetime > 52, so 52 full travel ticks run.
     */
    public static final int MAX_LIFETIME = 52;
    /**
     * Number of stacked waves that the impact cascade and its sounds count through, indexed 0 to
     * 3.
     */
    public static final int VISUAL_WAVE_COUNT = 4;
    /**
     * Base spacing between waves. Wave birth sounds during travel fire at lifetime 5, 10 and 15,
     * and impact delays use multiples of it scaled by impactWaveDelayTicks.
     */
    public static final int VISUAL_WAVE_INTERVAL_TICKS = 5;

    /**
     * Phase of the wave as shown to clients; only the byte id crosses the network and NBT.
     */
    public enum VisualState {
        TRAVEL(0), IMPACT(1), DISSIPATE(2);

        private final int networkId;

        VisualState(int networkId) {
            this.networkId = networkId;
        }

        private byte networkId() {
            return (byte) networkId;
        }

        /**
         * Unknown ids map to TRAVEL, so bad or missing data leaves the wave in its starting phase.
         */
        private static VisualState fromNetworkId(int id) {
            return switch (id) {
                case 1 -> IMPACT;
                case 2 -> DISSIPATE;
                default -> TRAVEL;
            };
        }
    }

    /**
     * Why the wave stopped: NONE while travelling, and TIMEOUT only together with DISSIPATE.
     */
    public enum ImpactKind {
        NONE(0), ENTITY(1), BLOCK(2), BARRIER(3), TIMEOUT(4);

        private final int networkId;

        ImpactKind(int networkId) {
            this.networkId = networkId;
        }

        private byte networkId() {
            return (byte) networkId;
        }

        /**
         * Unknown ids decode to NONE.
         */
        private static ImpactKind fromNetworkId(int id) {
            return switch (id) {
                case 1 -> ENTITY;
                case 2 -> BLOCK;
                case 3 -> BARRIER;
                case 4 -> TIMEOUT;
                default -> NONE;
            };
        }
    }

    /**
     * Synced phase byte, written only by transitionTo, readAdditionalSaveData and readSpawnData.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Game time at which the current phase began, or -1 before launch. Every age and progress
     * value is computed from it, so shifting it shifts every animation and server timer.
     */
    private static final EntityDataAccessor<Long> DATA_STATE_START_TIME =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Random seed for the renderer; 0 means unset, and ensureVisualSeed replaces it.
     */
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Launch direction stored as three floats; outside free flight setLaunchDirection keeps its Y
     * at zero.
     */
    private static final EntityDataAccessor<Float> DATA_LAUNCH_X =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Y =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Z =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    /**
     * True after applySpellReflection. It changes how launch directions are normalised and
     * switches travel from ground following to straight flight.
     */
    private static final EntityDataAccessor<Boolean> DATA_REFLECTED_FREE_FLIGHT =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Byte> DATA_IMPACT_KIND =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Value of lifetime when the impact began; impactWaveDelayTicks uses it to squeeze wave
     * spacing after short travels.
     */
    private static final EntityDataAccessor<Integer> DATA_TRAVEL_TICKS_AT_IMPACT =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Outward surface normal at the impact point, normalised before storage.
     */
    private static final EntityDataAccessor<Float> DATA_IMPACT_NORMAL_X =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_IMPACT_NORMAL_Y =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_IMPACT_NORMAL_Z =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Fraction of SPEED used at zero formation; launch sets the initial velocity to 0.66 × 0.28.
     */
    private static final double INITIAL_SPEED_FACTOR = 0.28;
    /**
     * Distance in blocks ahead of the owner at which launchPosition places the spawn point before
     * grounding.
     */
    private static final double LAUNCH_FORWARD_OFFSET = 1.5;
    private static final double KNOCKBACK_STRENGTH = 0.9;
    /**
     * Half width of the collision volume to each side at full formation; the corner rays use 74%
     * of it.
     */
    private static final double BLOCK_SWEEP_LATERAL_OFFSET = 0.84;
    /**
     * Height of the top edge ray above the centre at full formation; the corner rays use 72% of
     * it.
     */
    private static final double BLOCK_SWEEP_UP_OFFSET = 1.22;
    /**
     * Depth of the bottom edge ray below the centre at full formation; the corner rays use 72% of
     * it.
     */
    private static final double BLOCK_SWEEP_DOWN_OFFSET = 0.58;
    /**
     * Travel ticks after which impact waves keep full spacing; also the lifetime at which the
     * third wave birth sound plays.
     */
    private static final int FULL_CASCADE_TRAVEL_TICKS = 15;
    /**
     * Spacing factor applied to impact waves when the wave hits at lifetime 0.
     */
    private static final float NEAR_IMPACT_SPACING_SCALE = 0.47F;

    /**
     * Damage dealt to an entity and passed to barriers; setDamage and applySpellReflection clamp
     * it at 0.
     */
    private float damage = 7.0F;
    /**
     * Server travel ticks counted by tickTravel; it is also saved and sent to clients.
     */
    private int lifetime;
    /**
     * Entity id of an owner the client still has to resolve; 0 means nothing is pending.
     */
    private int pendingOwnerEntityId;
    /**
     * Set on the first ground travel tick, so the sweep from the owner's eyes to the spawn point
     * runs only once.
     */
    private boolean launchClearanceChecked;
    /**
     * Index of the last wave whose birth sound has played; tickImpactSounds continues from the
     * next index.
     */
    private int lastWaveBirthSound = 0;
    /**
     * Index of the last wave whose impact sound has played; it stays -1 until beginImpact plays
     * wave 0.
     */
    private int lastImpactSoundWave = -1;
    /**
     * Origin the renderer draws the wave body from; collision does not use it.
     */
    @Nullable
    private Vec3 visualLaunchAnchor;

    public SurgingWaveProjectileEntity(final EntityType<? extends SurgingWaveProjectileEntity> type,
                                       final Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = false;
    }

    /**
     * Uses the registered entity type and sets the owner.
     */
    public SurgingWaveProjectileEntity(final Level level, final LivingEntity owner) {
        this(ModEntities.SURGING_WAVE_PROJECTILE.get(), level);
        this.m_5602_(owner);
    }

    /**
     * Returns a unit vector in the XZ plane. The look vector is flattened by dropping Y. If it is
     * null, non-finite or nearly vertical (squared length below 1e-6 after flattening), the
     * owner's yaw is used instead. A null owner counts as yaw 0, giving (0, 0, 1); yaw 90 gives
     * (-1, 0, 0).
     */
    public static Vec3 horizontalLaunchDirection(@Nullable final LivingEntity owner,
                                                 final Vec3 lookDirection) {
        if (lookDirection != null && Double.isFinite(lookDirection.f_82479_)
                && Double.isFinite(lookDirection.f_82481_)) {
            final Vec3 horizontal = new Vec3(lookDirection.f_82479_, 0.0D, lookDirection.f_82481_);
            if (horizontal.m_82556_() >= 1.0E-6D) {
                return horizontal.m_82541_();
            }
        }
        final float yaw = owner == null ? 0.0F : owner.m_146908_();
        final double radians = yaw * ((float) Math.PI / 180.0F);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    /**
     * Places the spawn point 1.5 blocks ahead of the owner along the flattened look direction,
     * then lets SurgingWaveGrounding settle it against the terrain, starting from the owner's Y.
     */
    public static Vec3 launchPosition(final LivingEntity owner, final Vec3 lookDirection) {
        final Vec3 direction = horizontalLaunchDirection(owner, lookDirection);
        final Vec3 horizontal = owner.m_20182_().m_82549_(direction.m_82490_(LAUNCH_FORWARD_OFFSET));
        return SurgingWaveGrounding.snapLaunchPosition(
                owner.m_9236_(), horizontal, owner.m_20186_(), owner);
    }

    /**
     * Negative damage is clamped to 0.
     */
    public void setDamage(final float damage) {
        this.damage = Math.max(0.0F, damage);
    }

    public float damage() {
        return this.damage;
    }

    /**
     * Starts travel from the current position. The free-flight flag is cleared before
     * setLaunchDirection because that method flattens the direction only when the flag is off.
     */
    public void launch(final Vec3 lookDirection) {
        final LivingEntity owner = this.m_19749_() instanceof LivingEntity living
                ? living : null;
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT, false);
        final Vec3 launchDirection = horizontalLaunchDirection(owner, lookDirection);
        this.setLaunchDirection(launchDirection);
        // Capture the visual origin once at launch; travel never recaptures it.
        this.visualLaunchAnchor = finitePosition(this.m_20182_());
        // An existing seed is kept, so relaunching does not change the wave's look.
        this.ensureVisualSeed();
        this.lastWaveBirthSound = 0;
        // Resets the phase start time to now, so formation restarts from zero.
        this.transitionTo(VisualState.TRAVEL, ImpactKind.NONE, Vec3.f_82478_);
        // The initial velocity matches the zero-formation travel speed computed by
        // currentTravelSpeed.
        this.m_20256_(launchDirection.m_82490_(SPEED * INITIAL_SPEED_FACTOR));
        this.updateRotationFromMotion(launchDirection);
    }

    /**
     * Applies magnetic deflection. The direction is limited to the horizontal
     * travel plane so the wave keeps following the ground.
     */
    public void applyMagneticDeflection(final Vec3 reflectedVelocity) {
        // Cleared first so setLaunchDirection flattens the new direction; a wave that was
        // reflected earlier goes back to ground following.
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT, false);
        final Vec3 direction = horizontalLaunchDirection(null, reflectedVelocity);
        this.setLaunchDirection(direction);
        // Keeps the reflected speed. A null or zero velocity becomes the floor of 1e-4, and
        // reflectedTravelSpeed only trusts speeds at or above that floor.
        final double speed = reflectedVelocity == null ? 0.0D
                : reflectedVelocity.m_82553_();
        this.m_20256_(direction.m_82490_(Math.max(1.0E-4D, speed)));
        this.updateRotationFromMotion(direction);
        this.f_19812_ = true;
    }

    /**
     * Hands the projectile to the reflecting entity, scales its damage and
     * switches it to free three-dimensional flight.
     */
    public void applySpellReflection(final LivingEntity returningOwner,
                                     final Vec3 reflectedDirection,
                                     final float damageMultiplier) {
        // A null owner, a null direction or a near-zero direction (squared length below 1e-8)
        // leaves the wave untouched.
        if (returningOwner == null || reflectedDirection == null
                || reflectedDirection.m_82556_() < 1.0E-8D) {
            return;
        }
        this.m_5602_(returningOwner);
        this.pendingOwnerEntityId = returningOwner.m_19879_();
        // A negative multiplier counts as 0, so damage stays at or above zero; for example 7 × 1.5
        // gives 10.5.
        this.damage = Math.max(0.0F, this.damage * Math.max(0.0F, damageMultiplier));
        // Set before setLaunchDirection, so the full 3D direction is kept instead of being
        // flattened.
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT, true);
        final Vec3 direction = safeDirection(reflectedDirection);
        this.setLaunchDirection(direction);
        this.m_20256_(direction.m_82490_(
                Math.max(1.0E-4D, reflectedDirection.m_82553_())));
        this.updateRotationFromMotion(direction);
        this.f_19812_ = true;
    }

    /**
     * Normalises any finite vector that is not tiny; otherwise returns +Z, so callers always get a
     * usable unit vector.
     */
    public static Vec3 safeDirection(final Vec3 direction) {
        if (direction == null || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_) || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() < 1.0E-6D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return direction.m_82541_();
    }

    public VisualState state() {
        return VisualState.fromNetworkId(this.f_19804_.m_135370_(DATA_STATE));
    }

    public ImpactKind impactKind() {
        return ImpactKind.fromNetworkId(this.f_19804_.m_135370_(DATA_IMPACT_KIND));
    }

    /**
     * Negative synced values read as 0.
     */
    public int travelTicksAtImpact() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_TRAVEL_TICKS_AT_IMPACT));
    }

    /**
     * Delay before the given wave reaches the impact point. Waves keep their
     * full spacing after a long travel; short travels compress the spacing
     * down to {@link #NEAR_IMPACT_SPACING_SCALE}.
     */
    public float impactWaveDelayTicks(final int wave) {
        // Example: an impact at lifetime 6 gives travel 6/15 = 0.4 and spacing 0.47 + 0.4 × 0.53 =
        // 0.682, so wave 2 arrives after 2 × 5 × 0.682 ≈ 6.8 ticks. At lifetime 15 or more, wave 3
        // arrives after 15 ticks. Wave indices outside 0–3 are clamped.
        final int safeWave = Mth.m_14045_(wave, 0, VISUAL_WAVE_COUNT - 1);
        final float travel = Mth.m_14036_(travelTicksAtImpact()
                / (float) FULL_CASCADE_TRAVEL_TICKS, 0.0F, 1.0F);
        final float spacing = Mth.m_14179_(travel, NEAR_IMPACT_SPACING_SCALE, 1.0F);
        return safeWave * VISUAL_WAVE_INTERVAL_TICKS * spacing;
    }

    public long stateStartGameTime() {
        return this.f_19804_.m_135370_(DATA_STATE_START_TIME);
    }

    /**
     * Ticks since the current phase began, including the partial tick for smooth rendering. While
     * the start time is still -1 it falls back to the entity's tick counter. The result is never
     * negative, even if game time lags behind the start time.
     */
    public float stateAge(final float partialTick) {
        final long state = this.stateStartGameTime();
        if (state < 0L) {
            return Math.max(0.0F, this.f_19797_ + partialTick);
        }
        final long gameTime = this.m_9236_().m_46467_();
        return Math.max(0.0F, (gameTime - state) + partialTick);
    }

    /**
     * Outside TRAVEL the wave counts as fully formed. Example: 2.5 ticks into travel the ratio is
     * 0.5 and smoothStep returns 0.5; at 1 tick, 0.2 maps to 0.104.
     */
    public float formationProgress(final float partialTick) {
        if (this.state() != VisualState.TRAVEL) {
            return 1.0F;
        }
        return smoothStep(Mth.m_14036_(
                this.stateAge(partialTick) / FORMATION_TICKS, 0.0F, 1.0F));
    }

    /** Marks the wave as fully formed, for game tests. */
    public void setFullFormationForGameTest() {
        // Moving the start time back 5 ticks makes formationProgress return 1 at once, so speed
        // and collision volume are at full size.
        this.f_19804_.m_135381_(DATA_STATE_START_TIME,
                this.m_9236_().m_46467_() - FORMATION_TICKS);
    }

    /**
     * Zero outside IMPACT; otherwise it rises linearly from 0 to 1 over the 24-tick impact phase.
     * dissipateProgress does the same over 12 ticks.
     */
    public float impactProgress(final float partialTick) {
        if (this.state() != VisualState.IMPACT) {
            return 0.0F;
        }
        return Mth.m_14036_(this.stateAge(partialTick) / IMPACT_LIFETIME, 0.0F, 1.0F);
    }

    public float dissipateProgress(final float partialTick) {
        if (this.state() != VisualState.DISSIPATE) {
            return 0.0F;
        }
        return Mth.m_14036_(this.stateAge(partialTick) / DISSIPATE_LIFETIME, 0.0F, 1.0F);
    }

    public boolean isImpacted() {
        return this.state() == VisualState.IMPACT;
    }

    /**
     * Normalises the stored floats again on read, using the same rule as setLaunchDirection: full
     * 3D in free flight, flattened otherwise.
     */
    public Vec3 launchDirection() {
        final Vec3 stored = new Vec3(
                this.f_19804_.m_135370_(DATA_LAUNCH_X),
                this.f_19804_.m_135370_(DATA_LAUNCH_Y),
                this.f_19804_.m_135370_(DATA_LAUNCH_Z));
        return this.reflectedFreeFlight()
                ? safeDirection(stored)
                : horizontalLaunchDirection(null, stored);
    }

    /** True after a spell reflection: the wave flies freely instead of following the ground. */
    public boolean reflectedFreeFlight() {
        return this.f_19804_.m_135370_(DATA_REFLECTED_FREE_FLIGHT);
    }

    /**
     * Predicts the displacement of the next server travel tick, for a
     * countermeasure that spawns before that tick runs.
     */
    public Vec3 predictedMovementForCountermeasure(final ServerLevel level) {
        // Uses the same speed choice as tickTravel: the velocity length in free flight, the
        // formation-scaled speed otherwise.
        final Vec3 movement = this.launchDirection().m_82490_(
                this.reflectedFreeFlight() ? this.reflectedTravelSpeed()
                        : this.currentTravelSpeed());
        // Free flight and a null level skip grounding and return the straight step.
        if (this.reflectedFreeFlight() || level == null) {
            return movement;
        }
        final Vec3 start = this.m_20182_();
        final Vec3 horizontalTarget = start.m_82520_(movement.f_82479_, 0.0D, movement.f_82481_);
        // Same grounding call as tickTravel, with the current position as the barrier sweep
        // origin, so the returned displacement matches the step the next tick takes if nothing
        // changes before then.
        final SurgingWaveGrounding.GroundingResult grounding =
                SurgingWaveGrounding.resolveStep(
                        level, start, horizontalTarget, this,
                        pos -> this.isAuthorizedPassThroughBarrier(level, pos, start));
        return grounding.carrierPosition().m_82546_(start);
    }

    /** One-time launch clearance span from the owner's eyes to the spawn point. */
    @Nullable
    public CountermeasureSweep predictedLaunchClearanceForCountermeasure() {
        // Returns null once the first travel tick has run the eye-to-spawn sweep, in free flight,
        // or when there is no living owner.
        if (this.launchClearanceChecked || this.reflectedFreeFlight()) {
            return null;
        }
        final LivingEntity owner = this.m_19749_() instanceof LivingEntity living
                ? living : null;
        if (owner == null) {
            return null;
        }
        return new CountermeasureSweep(owner.m_146892_(), this.m_20182_());
    }

    /**
     * A null movement is treated as zero, which makes collisionOffsets use +Z as forward.
     */
    public Vec3[] predictedCollisionOffsetsForCountermeasure(final Vec3 movement) {
        return collisionOffsets(movement == null ? Vec3.f_82478_ : movement,
                this.collisionFormationScale());
    }

    /**
     * Predicts the first hard (barrier or block) and living contact fractions
     * along the given sweep, using the same volume and rules as normal travel.
     */
    public PredictedTerminalContact predictedTerminalContactForCountermeasure(
            final ServerLevel level, final Vec3 travelStart, final Vec3 travelEnd) {
        // Null inputs, or a sweep shorter than 1e-5 blocks (squared length 1e-10), predict no
        // contact.
        if (level == null || travelStart == null || travelEnd == null
                || travelEnd.m_82546_(travelStart).m_82556_() < 1.0E-10D) {
            return PredictedTerminalContact.NONE;
        }
        final Vec3[] offsets = predictedCollisionOffsetsForCountermeasure(
                travelEnd.m_82546_(travelStart));
        final LivingEntity owner = this.getOwnerEntity(level);
        final SectProtectionDomeHandler.BarrierHit barrier = findVolumeBarrierHit(
                level, travelStart, travelEnd, owner, offsets);
        // Recognises the eye-to-spawn sweep by matching positions, so that sweep gets the same
        // surface inputs tickTravel uses for it.
        final boolean launchClearance =
                isPredictedLaunchClearance(travelStart, travelEnd, owner);
        final double currentSurface;
        final double nextSurface;
        final double maxSurfaceRise;
        final boolean revealedOnly;
        final boolean terrain;
        // Launch clearance: the current surface is the owner's Y, the next surface is 0.96 below
        // the spawn point, no rise is allowed, and only the revealed window counts.
        if (launchClearance) {
            currentSurface = owner.m_20186_();
            nextSurface = travelEnd.f_82480_ - 0.96D;
            maxSurfaceRise = 0.0D;
            revealedOnly = true;
            terrain = true;
        } else if (this.reflectedFreeFlight()) {
            currentSurface = travelStart.f_82480_;
            nextSurface = travelEnd.f_82480_;
            maxSurfaceRise = 0.0D;
            revealedOnly = false;
            terrain = false;
        } else {
            // Ground travel: resolves the horizontal step at the start height, then compares the
            // grounded surface with the current one, taken 0.96 below the carrier. A drop allows
            // no rise; otherwise a rise of up to 1.02 blocks counts as support.
            final Vec3 horizontalTarget =
                    new Vec3(travelEnd.f_82479_, travelStart.f_82480_, travelEnd.f_82481_);
            final SurgingWaveGrounding.GroundingResult grounding =
                    SurgingWaveGrounding.resolveStep(
                            level, travelStart, horizontalTarget, this,
                            pos -> this.isAuthorizedPassThroughBarrier(
                                    level, pos, travelStart));
            currentSurface = travelStart.f_82480_ - 0.96D;
            nextSurface = grounding.surfaceY();
            maxSurfaceRise = nextSurface < currentSurface - 1.0E-6D ? 0.0D : 1.02D;
            revealedOnly = false;
            terrain = true;
        }
        final BlockHitResult block = findVolumeBlockHit(
                level, travelStart, travelEnd, offsets, currentSurface,
                nextSurface, maxSurfaceRise, revealedOnly, terrain);
        final EntityHitResult entity = findVolumeEntityHit(
                level, travelStart, travelEnd, offsets);
        // Missing contacts are NaN, so callers must test them with isFinite. The hard fraction is
        // the nearer of the barrier and block contacts.
        final double barrierFraction = barrier == null
                ? Double.NaN : barrier.fraction();
        final double blockFraction = block == null
                ? Double.NaN
                : collisionFraction(travelStart, travelEnd, block.m_82450_());
        final double entityFraction = entity == null
                ? Double.NaN
                : collisionFraction(travelStart, travelEnd, entity.m_82450_());
        return new PredictedTerminalContact(
                minFinite(barrierFraction, blockFraction),
                entityFraction);
    }

    /**
     * Minimum of the finite values; when the first is not finite it returns the second, which may
     * be NaN.
     */
    private static double minFinite(final double first, final double second) {
        if (!Double.isFinite(first)) {
            return second;
        }
        if (!Double.isFinite(second)) {
            return first;
        }
        return Math.min(first, second);
    }

    /**
     * Fractions along the predicted sweep, 0 at the start and 1 at the end, or NaN where no
     * contact was found.
     */
    public record PredictedTerminalContact(double hardFraction,
                                           double livingFraction) {
        private static final PredictedTerminalContact NONE =
                new PredictedTerminalContact(Double.NaN, Double.NaN);
    }

    /**
     * Segment from the owner's eyes to the spawn point.
     */
    public record CountermeasureSweep(Vec3 start, Vec3 end) {}

    /**
     * True only for the exact sweep the first travel tick would run: not yet checked, not
     * reflected, starting within 1e-4 of the owner's eyes and ending within 1e-4 of the current
     * position.
     */
    private boolean isPredictedLaunchClearance(final Vec3 travelStart,
                                               final Vec3 travelEnd,
                                               @Nullable final LivingEntity owner) {
        return !this.launchClearanceChecked && !this.reflectedFreeFlight()
                && owner != null
                && travelStart.m_82557_(owner.m_146892_()) < 1.0E-8D
                && travelEnd.m_82557_(this.m_20182_()) < 1.0E-8D;
    }

    /**
     * Falls back to the reversed launch direction if the stored normal is near zero.
     */
    public Vec3 impactNormal() {
        final Vec3 stored = new Vec3(
                this.f_19804_.m_135370_(DATA_IMPACT_NORMAL_X),
                this.f_19804_.m_135370_(DATA_IMPACT_NORMAL_Y),
                this.f_19804_.m_135370_(DATA_IMPACT_NORMAL_Z));
        return normalizedOrFallback(stored, this.launchDirection().m_82490_(-1.0D));
    }

    public int visualSeed() {
        return this.f_19804_.m_135370_(DATA_VISUAL_SEED);
    }

    /** Finite visual launch origin, falling back to the current position. */
    public Vec3 visualLaunchAnchor() {
        return isFinite(this.visualLaunchAnchor)
                ? this.visualLaunchAnchor : finitePosition(this.m_20182_());
    }

    /**
     * True only during an IMPACT caused by a living entity; tickImpactSounds then uses the louder
     * variant for every wave.
     */
    public boolean isEntityImpact() {
        return this.state() == VisualState.IMPACT
                && this.impactKind() == ImpactKind.ENTITY;
    }

    @Nullable
    public LivingEntity getOwnerEntity(final ServerLevel level) {
        // Returns the owner only when it is a living entity, otherwise null.
        return this.m_19749_() instanceof LivingEntity livingOwner ? livingOwner : null;
    }

    /**
     * Registers defaults for every synced field: TRAVEL with start time -1, seed 0 (unset), launch
     * +Z, no free flight, impact kind NONE and impact normal +Y.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_STATE, VisualState.TRAVEL.networkId());
        this.f_19804_.m_135372_(DATA_STATE_START_TIME, -1L);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, 0);
        this.f_19804_.m_135372_(DATA_LAUNCH_X, 0.0F);
        this.f_19804_.m_135372_(DATA_LAUNCH_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_LAUNCH_Z, 1.0F);
        this.f_19804_.m_135372_(DATA_REFLECTED_FREE_FLIGHT, false);
        this.f_19804_.m_135372_(DATA_IMPACT_KIND, ImpactKind.NONE.networkId());
        this.f_19804_.m_135372_(DATA_TRAVEL_TICKS_AT_IMPACT, 0);
        this.f_19804_.m_135372_(DATA_IMPACT_NORMAL_X, 0.0F);
        this.f_19804_.m_135372_(DATA_IMPACT_NORMAL_Y, 1.0F);
        this.f_19804_.m_135372_(DATA_IMPACT_NORMAL_Z, 0.0F);
    }

    /**
     * Per-tick driver. While time is stopped the rest of the tick is skipped, and the server moves
     * the phase start time forward one tick, so stateAge, formation and the impact and dissipation
     * timers freeze instead of running on.
     */
    @Override
    public void m_8119_() {
        this.resolvePendingOwner();
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            final long startTime = this.stateStartGameTime();
            if (!this.m_9236_().f_46443_ && startTime >= 0L) {
                this.f_19804_.m_135381_(DATA_STATE_START_TIME, startTime + 1L);
            }
            return;
        }
        // Captured before the base tick, so the sweep starts where the wave was at the start of
        // the tick.
        final Vec3 previousPosition = this.m_20182_();
        super.m_8119_();
        // Clients only animate from synced data; all movement, collision and timers run on the
        // server.
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (!(this.m_9236_() instanceof final ServerLevel level)) {
            return;
        }
        switch (this.state()) {
            case TRAVEL -> this.tickTravel(level, previousPosition);
            // The wave is discarded after 24 ticks of IMPACT or 12 ticks of DISSIPATE, measured by
            // stateAge.
            case IMPACT -> {
                this.tickImpactSounds(level);
                if (this.stateAge(0.0F) >= IMPACT_LIFETIME) {
                    this.m_146870_();
                }
            }
            case DISSIPATE -> {
                if (this.stateAge(0.0F) >= DISSIPATE_LIFETIME) {
                    this.m_146870_();
                }
            }
            default -> {
            }
        }
    }

    /**
     * One server travel step, in this order: count lifetime and time out, play scheduled sounds,
     * run the one-time eye-to-spawn sweep, then either fly straight (reflected) or follow the
     * ground. Each collision check returns early once a contact is handled, so the wave does not
     * move on that tick.
     */
    private void tickTravel(final ServerLevel level,
                            final Vec3 previousPosition) {
        this.lifetime++;
        if (this.lifetime > MAX_LIFETIME) {
            this.beginDissipate(this.m_20182_());
            return;
        }

        // Birth sounds for waves 1, 2 and 3 play at lifetime 5, 10 and 15, each placed where its
        // wave was born by stepping back the distance covered in the earlier ticks. At lifetime 5
        // that is completedTravelDistance(4) ≈ 1.69 blocks behind the wave.
        if (this.lifetime == VISUAL_WAVE_INTERVAL_TICKS
                || this.lifetime == VISUAL_WAVE_INTERVAL_TICKS * 2
                || this.lifetime == FULL_CASCADE_TRAVEL_TICKS) {
            final Vec3 visualBirth = this.m_20182_().m_82546_(this.launchDirection()
                    .m_82490_(completedTravelDistance(this.lifetime - 1)));
            playWaveBirthSound(level, visualBirth, this.impactSoundSource(level),
                    this.lifetime / VISUAL_WAVE_INTERVAL_TICKS);
            this.lastWaveBirthSound = this.lifetime / VISUAL_WAVE_INTERVAL_TICKS;
        } else if (this.lifetime >= FORMATION_TICKS + VISUAL_WAVE_INTERVAL_TICKS * 3
                && this.lifetime % 10 == 0) {
            playTravelLoopSound(level, this.m_20182_(), this.impactSoundSource(level));
        }

        final Vec3 velocity = this.launchDirection().m_82490_(
                this.reflectedFreeFlight()
                        ? this.reflectedTravelSpeed()
                        : this.currentTravelSpeed());
        // The first ground travel tick sweeps from the owner's eyes to the spawn point, so a wall
        // between caster and spawn point stops the wave. The flag is set first so the sweep never
        // repeats.
        if (!this.launchClearanceChecked && !this.reflectedFreeFlight()) {
            this.launchClearanceChecked = true;
            final LivingEntity escapingOwner = this.getOwnerEntity(level);
            if (escapingOwner != null) {
                final Vec3 eyePosition = escapingOwner.m_146892_();
                final double currentLegacySurface = escapingOwner.m_20186_();
                final double nextLegacySurface = previousPosition.f_82480_ - 0.96D;
                if (this.resolveTravelCollision(level, eyePosition, previousPosition,
                        escapingOwner, currentLegacySurface, nextLegacySurface,
                        0.0D, true, true)) {
                    return;
                }
            }
        }

        final LivingEntity owner = this.getOwnerEntity(level);
        // Reflected waves skip grounding: take a straight step, check for collision, then move and
        // face the launch direction.
        if (this.reflectedFreeFlight()) {
            final Vec3 nextPosition = previousPosition.m_82549_(velocity);
            if (this.resolveTravelCollision(level, previousPosition, nextPosition,
                    owner, previousPosition.f_82480_, nextPosition.f_82480_, 0.0D, false, false)) {
                return;
            }
            this.m_20256_(velocity);
            this.m_6034_(nextPosition.f_82479_, nextPosition.f_82480_, nextPosition.f_82481_);
            this.updateRotationFromMotion(this.launchDirection());
            return;
        }
        // Ground step: SurgingWaveGrounding resolves the horizontal target into a carrier
        // position, a surface height and any blocking wall. Barriers the wave may pass are given
        // to it as a predicate.
        final Vec3 horizontalNext = previousPosition.m_82520_(
                velocity.f_82479_, 0.0D, velocity.f_82481_);
        final SurgingWaveGrounding.GroundingResult grounding =
                SurgingWaveGrounding.resolveStep(
                        level, previousPosition, horizontalNext, this,
                        pos -> this.isAuthorizedPassThroughBarrier(
                                level, pos, previousPosition));
        final Vec3 nextPosition = grounding.carrierPosition();
        // The current ground level is taken as 0.96 below the carrier. If the next surface is
        // lower, no upward rise counts as support; otherwise a rise of up to 1.02 blocks does.
        final double currentLegacySurface = previousPosition.f_82480_ - 0.96D;
        final double maxSurfaceRise =
                grounding.surfaceY() < currentLegacySurface - 1.0E-6D
                        ? 0.0D : 1.02D;
        if (this.resolveTravelCollision(level, previousPosition, nextPosition,
                owner, currentLegacySurface, grounding.surfaceY(),
                maxSurfaceRise, false, true)) {
            return;
        }
        // A wall reported by grounding, with no earlier sweep contact, becomes a block impact on
        // the face turned against travel, at the wall's entry plane and the height before the
        // step.
        if (grounding.blockedByWall() && grounding.wallBlock() != null) {
            final Vec3 direction = this.launchDirection();
            final Direction face = Direction.m_122372_(
                    (float) -direction.f_82479_, 0.0F, (float) -direction.f_82481_);
            onImpact(level, new BlockHitResult(
                    wallFaceContact(grounding.wallBlock(), direction,
                            previousPosition.f_82480_),
                    face, grounding.wallBlock(), false));
            return;
        }
        // Velocity is set to the actual grounded displacement, not the nominal speed.
        this.m_20256_(nextPosition.m_82546_(previousPosition));
        this.m_6034_(nextPosition.f_82479_, nextPosition.f_82480_, nextPosition.f_82481_);
        this.updateRotationFromMotion(this.launchDirection());
    }

    @Override
    protected boolean m_5603_(final Entity entity) {
        if (!super.m_5603_(entity)) {
            return false;
        }
        if (!(this.m_9236_() instanceof final ServerLevel level)) {
            return false;
        }
        if (!(entity instanceof final LivingEntity living)) {
            return false;
        }
        if (!living.m_6084_() || living.m_5833_() || !living.m_6087_()) {
            return false;
        }
        if (this.m_150171_(living)) {
            return false;
        }
        final Entity ownerEntity = this.m_19749_();
        if (ownerEntity != null
                && ownerEntity.m_20148_().equals(living.m_20148_())) {
            return false;
        }
        final LivingEntity owner = this.getOwnerEntity(level);
        return SoulStateHandler.canOrdinaryAffect(owner, living)
                && SectCombatHandler.canTargetOffensiveEffect(owner, living)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(living);
    }

    /**
     * Sweeps the wave's volume from start to end and handles the earliest
     * barrier, block or entity contact.
     */
    private boolean resolveTravelCollision(final ServerLevel level,
                                           final Vec3 start,
                                           final Vec3 end,
                                           @Nullable final LivingEntity owner,
                                           final double currentSurfaceY,
                                           final double nextSurfaceY,
                                           final double maxSurfaceRise,
                                           final boolean revealedWindowOnly,
                                           final boolean terrainSweep) {
        // Offsets are built from the direction of this segment, so the eye-to-spawn sweep gets a
        // volume aligned with that segment.
        final Vec3[] offsets = collisionOffsets(end.m_82546_(start),
                collisionFormationScale());
        final SectProtectionDomeHandler.BarrierHit barrier =
                findVolumeBarrierHit(level, start, end, owner, offsets);
        final BlockHitResult block = findVolumeBlockHit(
                level, start, end, offsets, currentSurfaceY, nextSurfaceY,
                maxSurfaceRise, revealedWindowOnly, terrainSweep);
        final EntityHitResult entity = findVolumeEntityHit(level, start, end,
                offsets);
        // With no contact of any kind, the caller goes on to move the wave.
        if (barrier == null && block == null && entity == null) {
            return false;
        }
        // Missing contacts become +infinity, so the comparisons below choose only among the
        // contacts that exist.
        final double barrierFraction = barrier == null
                ? Double.POSITIVE_INFINITY : barrier.fraction();
        final double blockFraction = block == null ? Double.POSITIVE_INFINITY
                : collisionFraction(start, end, block.m_82450_());
        final double entityFraction = entity == null ? Double.POSITIVE_INFINITY
                : collisionFraction(start, end, entity.m_82450_());

        // A block wins ties against barriers and entities.
        if (blockFraction <= barrierFraction + 1.0E-6D
                && blockFraction <= entityFraction + 1.0E-6D) {
            onImpact(level, block);
        } else if (barrierFraction <= entityFraction + 1.0E-6D) {
            // The barrier handler decides, given the wave's damage, whether it takes the hit.
            if (!SectProtectionDomeHandler.consumeProjectileBarrierHit(
                    level, barrier, this.damage)) {
                // The barrier did not take the hit: fall back to the nearer
                // entity or block contact, if any.
                final HitResult fallback = entityFraction + 1.0E-6D < blockFraction
                        ? entity : block;
                // With no fallback contact either, the wave keeps moving this tick as if nothing
                // blocked it.
                if (fallback == null) {
                    return false;
                }
                onImpact(level, fallback);
            } else {
                // A barrier impact takes its normal from the dome centre when the hit carries a
                // dome.
                this.beginImpact(level, barrier.hitPos(), ImpactKind.BARRIER,
                        barrierNormal(barrier), false);
            }
        } else {
            onImpact(level, entity);
        }
        // True means impact handling has run and the caller must not move the wave.
        return true;
    }

    @Nullable
    private SectProtectionDomeHandler.BarrierHit findVolumeBarrierHit(
            final ServerLevel level, final Vec3 start, final Vec3 end,
            @Nullable final LivingEntity owner, final Vec3[] offsets) {
        // Casts each offset ray against projectile barriers and keeps the earliest hit. A later
        // hit replaces it only if it is nearer by more than 1e-7, so on equal fractions the
        // earlier offset wins, with the centre ray first.
        SectProtectionDomeHandler.BarrierHit nearest = null;
        for (final Vec3 offset : offsets) {
            final SectProtectionDomeHandler.BarrierHit hit =
                    SectProtectionDomeHandler.findProjectileBarrier(
                            level, this, start.m_82549_(offset), end.m_82549_(offset),
                            owner, 0.0D, start);
            if (hit != null && (nearest == null
                    || hit.fraction() < nearest.fraction() - 1.0E-7D)) {
                nearest = hit;
            }
        }
        return nearest;
    }

    /**
     * Finds the nearest block contact of the swept volume. Barriers the wave
     * may pass are crossed, and the block behind them is clipped again so
     * walls or terrain beyond still stop the projectile.
     */
    @Nullable
    private BlockHitResult findVolumeBlockHit(final ServerLevel level,
                                              final Vec3 start, final Vec3 end,
                                              final Vec3[] offsets,
                                              final double currentSurfaceY,
                                              final double nextSurfaceY,
                                              final double maxSurfaceRise,
                                              final boolean revealedWindowOnly,
                                              final boolean terrainSweep) {
        // The three position fields are pointed at the sweep start while the clips run, and the
        // finally block restores them even if a clip throws.
        final double oldX = this.f_19790_;
        final double oldY = this.f_19791_;
        final double oldZ = this.f_19792_;
        this.f_19790_ = start.f_82479_;
        this.f_19791_ = start.f_82480_;
        this.f_19792_ = start.f_82481_;
        try {
            // Starts at infinity, so any real hit becomes the nearest.
            BlockSweepHit nearest = new BlockSweepHit(
                    null, Double.POSITIVE_INFINITY);
            for (final Vec3 offset : offsets) {
                nearest = nearerBlockHit(level, start, end, offset, nearest,
                        currentSurfaceY, nextSurfaceY, maxSurfaceRise,
                        revealedWindowOnly, terrainSweep);
            }
            return nearest.hit();
        } finally {
            this.f_19790_ = oldX;
            this.f_19791_ = oldY;
            this.f_19792_ = oldZ;
        }
    }

    /**
     * Walks one offset ray with at most 16 clips. A clip can miss (current is kept), hit a
     * passable barrier (check the block just behind it, else step past), hit terrain support (step
     * past it), or hit a solid contact, which replaces current if its fraction is smaller. If the
     * cursor cannot advance, or all 16 clips are used, current is kept.
     */
    private BlockSweepHit nearerBlockHit(final ServerLevel level,
                                         final Vec3 start, final Vec3 end,
                                         final Vec3 offset,
                                         final BlockSweepHit current,
                                         final double currentSurfaceY,
                                         final double nextSurfaceY,
                                         final double maxSurfaceRise,
                                         final boolean revealedWindowOnly,
                                         final boolean terrainSweep) {
        final Vec3 rayStart = start.m_82549_(offset);
        final Vec3 rayEnd = end.m_82549_(offset);
        final Vec3 direction = rayEnd.m_82546_(rayStart).m_82541_();
        Vec3 cursor = rayStart;
        for (int i = 0; i < 16; i++) {
            final BlockHitResult result = level.m_45547_(new ClipContext(
                    cursor, rayEnd, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (result.m_6662_() == HitResult.Type.MISS) {
                return current;
            }
            // Passable barriers are not contacts, but a solid block directly behind one still
            // stops the ray.
            if (this.isAuthorizedPassThroughBarrier(
                    level, result.m_82425_(), start)) {
                final Vec3 exit =
                        advanceToBlockExit(result.m_82450_(), rayEnd,
                                result.m_82425_());
                final BlockHitResult adjacentHit = clipAdjacentBlockAfterBarrier(
                        level, exit, rayEnd, direction,
                        result.m_82425_(), start);
                // A contact found behind the barrier ends this ray, whether or not it is nearer
                // than current.
                if (adjacentHit != null) {
                    final double fraction = collisionFraction(
                            rayStart, rayEnd, adjacentHit.m_82450_());
                    return fraction < current.fraction()
                            ? new BlockSweepHit(adjacentHit, fraction) : current;
                }
                // Within 1e-4 of the ray end the cursor jumps straight to the end; otherwise it
                // moves 1e-4 past the block exit.
                final double distanceRemaining = exit.m_82554_(rayEnd);
                final Vec3 nextCursor = distanceRemaining <= 1.0E-4D
                        ? rayEnd : exit.m_82549_(direction.m_82490_(1.0E-4D));
                // Stops endless looping on a block whose exit point is the cursor itself.
                if (nextCursor.m_82557_(cursor) < 1.0E-12D) {
                    return current;
                }
                cursor = nextCursor;
                continue;
            }
            // The support test is skipped in free flight, and shield or barrier blocks never count
            // as support.
            if (terrainSweep && this.isTerrainSupport(level, result, rayStart,
                    rayEnd, currentSurfaceY, nextSurfaceY, maxSurfaceRise,
                    revealedWindowOnly, start, end)) {
                // Walkable ground under the wide wave body is support, not a
                // hit; continue the ray past it.
                final Vec3 supportExit =
                        advanceToBlockExit(result.m_82450_(), rayEnd,
                                result.m_82425_());
                final double supportDistanceRemaining = supportExit.m_82554_(rayEnd);
                final Vec3 supportNextCursor =
                        supportDistanceRemaining <= 1.0E-4D
                                ? rayEnd : supportExit.m_82549_(direction.m_82490_(1.0E-4D));
                if (supportNextCursor.m_82557_(cursor) < 1.0E-12D) {
                    return current;
                }
                cursor = supportNextCursor;
                continue;
            }
            // A solid hit ends this ray. Fractions from different rays can be compared because
            // every offset is perpendicular to the movement.
            final double fraction = collisionFraction(
                    rayStart, rayEnd, result.m_82450_());
            return fraction < current.fraction()
                    ? new BlockSweepHit(result, fraction) : current;
        }
        return current;
    }

    /**
     * Shield and barrier blocks are never support, so they count as contacts unless passable.
     * Other blocks are judged by SurgingWaveGrounding against the surface heights and the rise
     * limit.
     */
    private boolean isTerrainSupport(final ServerLevel level,
                                     final BlockHitResult result,
                                     final Vec3 rayStart, final Vec3 rayEnd,
                                     final double currentSurfaceY,
                                     final double nextSurfaceY,
                                     final double maxSurfaceRise,
                                     final boolean revealedWindowOnly,
                                     final Vec3 originalStart,
                                     final Vec3 originalEnd) {
        final BlockPos pos = result.m_82425_();
        if (PersonalSpiritShieldHandler.isPersonalShieldBlock(level, pos)
                || isSectBarrierBlock(level, pos)) {
            return false;
        }
        return SurgingWaveGrounding.isGroundSupport(
                level, result, rayStart, rayEnd, originalStart, originalEnd, this,
                currentSurfaceY, nextSurfaceY, maxSurfaceRise, revealedWindowOnly,
                candidate -> this.isAuthorizedPassThroughBarrier(
                        level, candidate, originalStart));
    }

    /**
     * Contact point on the face the wave enters, on the dominant horizontal axis. Example:
     * direction (0.8, 0, 0.6) into the block at (10, 64, -3) gives x = 10 (its min-X face) and z =
     * -2.5 (the block centre), at the given height.
     */
    private static Vec3 wallFaceContact(final BlockPos pos, final Vec3 direction,
                                        final double y) {
        double x = pos.m_123341_() + 0.5D;
        double z = pos.m_123343_() + 0.5D;
        if (Math.abs(direction.f_82479_) >= Math.abs(direction.f_82481_)) {
            x = direction.f_82479_ >= 0.0D ? pos.m_123341_() : pos.m_123341_() + 1.0D;
        } else {
            z = direction.f_82481_ >= 0.0D ? pos.m_123343_() : pos.m_123343_() + 1.0D;
        }
        return new Vec3(x, y, z);
    }

    @Nullable
    private BlockHitResult clipAdjacentBlockAfterBarrier(final ServerLevel level,
                                                         final Vec3 exit,
                                                         final Vec3 rayEnd,
                                                         final Vec3 direction,
                                                         final BlockPos interiorBarrierPos,
                                                         final Vec3 originalStart) {
        // Probes 1e-4 past the barrier's exit. It returns null when the probe is still in the same
        // block, in another passable barrier, or in a block without collision. Otherwise it clips
        // that block's collision shape from just before the exit (1e-5 back) to the ray end, so a
        // face touching the exit is still found.
        if (exit.m_82557_(rayEnd) < 1.0E-12D) {
            return null;
        }
        final Vec3 probe = exit.m_82549_(direction.m_82490_(1.0E-4D));
        final BlockPos behindPos = BlockPos.m_274446_(probe);
        if (behindPos.equals(interiorBarrierPos)
                || this.isAuthorizedPassThroughBarrier(level, behindPos, originalStart)) {
            return null;
        }
        final BlockState behindState = level.m_8055_(behindPos);
        final VoxelShape shape =
                behindState.m_60742_(level, behindPos,
                        CollisionContext.m_82750_(this));
        if (shape.m_83281_()) {
            return null;
        }
        return shape.m_83220_(exit.m_82546_(direction.m_82490_(1.0E-5D)), rayEnd,
                behindPos);
    }

    private boolean isAuthorizedPassThroughBarrier(final ServerLevel level,
                                                   final BlockPos pos,
                                                   final Vec3 sweepOrigin) {
        // A block is passable only if it is a personal shield the handler lets this projectile
        // through, or a sect barrier block the dome handler lets it leave outward, judged from the
        // sweep origin. Every other block returns false.
        final boolean personalShield =
                PersonalSpiritShieldHandler.isPersonalShieldBlock(level, pos);
        final boolean sectBarrier =
                level.m_8055_(pos).m_60734_() instanceof SectProtectionBarrierBlock;
        if (!personalShield && !sectBarrier) {
            return false;
        }
        return (personalShield
                        && PersonalSpiritShieldHandler.projectileMayPassPersonalShield(
                                level, pos, this))
                || (sectBarrier
                        && SectProtectionDomeHandler.projectileMayPassBarrierOutwardFrom(
                                level, pos, this, sweepOrigin));
    }

    private static Vec3 advanceToBlockExit(final Vec3 entry, final Vec3 end,
                                           final BlockPos pos) {
        // Finds where the ray leaves the unit cell at pos, using the nearest positive slab exit
        // distance over the three axes. Example: entry (3.2, 64.5, 5.0) moving along +X exits at x
        // = 4, 0.8 further on. The distance is clamped to the remaining segment, so the result
        // never passes end; a segment under 1e-8 long returns end.
        final Vec3 segment = end.m_82546_(entry);
        final double segmentLength = segment.m_82553_();
        if (segmentLength < 1.0E-8D) {
            return end;
        }
        final Vec3 direction = segment.m_82490_(1.0D / segmentLength);
        double exitDistance = Double.POSITIVE_INFINITY;
        if (direction.f_82479_ > 1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (pos.m_123341_() + 1.0D - entry.f_82479_) / direction.f_82479_);
        } else if (direction.f_82479_ < -1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (pos.m_123341_() - entry.f_82479_) / direction.f_82479_);
        }
        if (direction.f_82480_ > 1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (pos.m_123342_() + 1.0D - entry.f_82480_) / direction.f_82480_);
        } else if (direction.f_82480_ < -1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (pos.m_123342_() - entry.f_82480_) / direction.f_82480_);
        }
        if (direction.f_82481_ > 1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (pos.m_123343_() + 1.0D - entry.f_82481_) / direction.f_82481_);
        } else if (direction.f_82481_ < -1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (pos.m_123343_() - entry.f_82481_) / direction.f_82481_);
        }
        // Happens when no axis has a positive exit distance; the whole segment is then used.
        if (!Double.isFinite(exitDistance)) {
            exitDistance = segmentLength;
        }
        exitDistance = Mth.m_14008_(exitDistance, 0.0D, segmentLength);
        return entry.m_82549_(direction.m_82490_(exitDistance));
    }

    private static double nearerPositive(final double current,
                                         final double candidate) {
        // Ignores non-finite candidates and those at or below 1e-7, so an exit plane the ray
        // already sits on is not chosen.
        return Double.isFinite(candidate) && candidate > 1.0E-7D
                ? Math.min(current, candidate) : current;
    }

    @Nullable
    private EntityHitResult findVolumeEntityHit(final ServerLevel level,
                                                final Vec3 start, final Vec3 end,
                                                final Vec3[] offsets) {
        // Candidates are gathered once from a box around all offset rays, grown by 0.05. For each
        // candidate the earliest contact over all rays counts, and a ray starting inside its box
        // counts as contact at its start. The smallest fraction wins; fractions within 1e-6 of
        // each other go to the candidate whose box centre is nearer the sweep start.
        AABB sweepBounds = new AABB(start, end);
        for (final Vec3 offset : offsets) {
            sweepBounds = sweepBounds.m_82367_(new AABB(start.m_82549_(offset), end.m_82549_(offset)));
        }
        sweepBounds = sweepBounds.m_82400_(0.05D);
        LivingEntity nearestEntity = null;
        Vec3 nearestHit = null;
        double nearestFraction = Double.POSITIVE_INFINITY;
        double nearestCenterDistance = Double.POSITIVE_INFINITY;
        for (final LivingEntity candidate : level.m_6443_(
                LivingEntity.class, sweepBounds, this::m_5603_)) {
            final AABB box = candidate.m_20191_();
            Vec3 candidateHit = null;
            double candidateFraction = Double.POSITIVE_INFINITY;
            for (final Vec3 offset : offsets) {
                final Vec3 offsetStart = start.m_82549_(offset);
                final Vec3 offsetEnd = end.m_82549_(offset);
                final Vec3 offsetHit;
                if (box.m_82390_(offsetStart)) {
                    offsetHit = offsetStart;
                } else {
                    final Optional<Vec3> clip = box.m_82371_(offsetStart, offsetEnd);
                    if (clip.isEmpty()) {
                        continue;
                    }
                    offsetHit = clip.get();
                }
                final double fraction = collisionFraction(start, end, offsetHit);
                if (fraction < candidateFraction) {
                    candidateFraction = fraction;
                    candidateHit = offsetHit;
                }
            }
            if (candidateHit == null) {
                continue;
            }
            final double centerDistance = start.m_82557_(candidate.m_20191_().m_82399_());
            if (candidateFraction < nearestFraction - 1.0E-6D
                    || (Math.abs(candidateFraction - nearestFraction) <= 1.0E-6D
                            && centerDistance < nearestCenterDistance)) {
                nearestEntity = candidate;
                nearestHit = candidateHit;
                nearestFraction = candidateFraction;
                nearestCenterDistance = centerDistance;
            }
        }
        return nearestEntity == null ? null
                : new EntityHitResult(nearestEntity, nearestHit);
    }

    /**
     * Ray offsets covering the wide wave body: centre, side edges, top and
     * bottom edges and four inset corners, scaled down while the wave forms.
     */
    private static Vec3[] collisionOffsets(final Vec3 movement,
                                           final double formationScale) {
        // A zero movement uses +Z as forward.
        final Vec3 forward = movement.m_82556_() < 1.0E-8D
                ? new Vec3(0.0D, 0.0D, 1.0D) : movement.m_82541_();
        // Right is the horizontal perpendicular of forward, falling back to +X for purely vertical
        // movement. Up is forward × right, so for travel along +Z, right is +X and up is +Y, and
        // every offset stays perpendicular to the movement.
        final Vec3 right = forward.f_82479_ * forward.f_82479_ + forward.f_82481_ * forward.f_82481_ < 1.0E-8D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_).m_82541_();
        final Vec3 up = forward.m_82537_(right).m_82541_();
        // At full scale the rays sit 0.84 to each side, 1.22 above and 0.58 below the centre, and
        // the four corners sit ±0.62 sideways with 0.88 up or 0.42 down.
        final double scale = Mth.m_14008_(formationScale, 0.0D, 1.0D);
        final Vec3 leftRight = right.m_82490_(BLOCK_SWEEP_LATERAL_OFFSET * scale);
        final Vec3 upperFront = right.m_82490_(BLOCK_SWEEP_LATERAL_OFFSET * 0.74D * scale);
        final Vec3 elevatedSide = up.m_82490_(BLOCK_SWEEP_UP_OFFSET * scale);
        final Vec3 lowerSide = up.m_82490_(-BLOCK_SWEEP_DOWN_OFFSET * scale);
        final Vec3 upperOffset = up.m_82490_(BLOCK_SWEEP_UP_OFFSET * 0.72D * scale);
        final Vec3 lowerOffset = up.m_82490_(-BLOCK_SWEEP_DOWN_OFFSET * 0.72D * scale);
        // Nine rays: centre, right, left, top, bottom, then the upper-right, upper-left,
        // lower-right and lower-left corners.
        return new Vec3[] {
                Vec3.f_82478_,
                leftRight,
                leftRight.m_82490_(-1.0D),
                elevatedSide,
                lowerSide,
                upperFront.m_82549_(upperOffset),
                upperFront.m_82490_(-1.0D).m_82549_(upperOffset),
                upperFront.m_82549_(lowerOffset),
                upperFront.m_82490_(-1.0D).m_82549_(lowerOffset)
        };
    }

    private double collisionFormationScale() {
        // Applies smoothStep twice more to the already smoothed formation progress. Example: at
        // half formation each step returns 0.5, giving 0.28 + 0.5 × 0.72 = 0.64. At launch the
        // phase is 0 and the 0.18 seed scale applies; a fully formed wave gets 1.0.
        final float rendererFormation = smoothStep(this.formationProgress(0.0F));
        final float authoritativePhase = smoothStep(rendererFormation);
        // A small seed volume before formation starts, then growing with it.
        return authoritativePhase <= 0.005F
                ? 0.18D : 0.28D + authoritativePhase * 0.72D;
    }

    private static double collisionFraction(final Vec3 start, final Vec3 end,
                                            final Vec3 point) {
        // Projects point onto the segment as a fraction, clamped to 0–1, so a point beside the
        // segment gets the fraction of its nearest segment point. A segment under 1e-4 long gives
        // 0.
        final Vec3 delta = end.m_82546_(start);
        final double lengthSqr = delta.m_82556_();
        if (lengthSqr < 1.0E-8D) {
            return 0.0D;
        }
        return Mth.m_14008_(point.m_82546_(start).m_82526_(delta) / lengthSqr, 0.0D, 1.0D);
    }

    private void onImpact(final ServerLevel level, final HitResult result) {
        // Turns a contact into an impact. Block contacts report shield or barrier hits to their
        // handlers with the damage and become BARRIER impacts; other blocks become BLOCK. A living
        // target that passes the affect rules takes spell damage. Any other case, including a
        // target that no longer passes those rules, ends as a BLOCK impact facing back along
        // travel.
        final Vec3 hitPos = result.m_82450_();
        final LivingEntity activeOwner = this.getOwnerEntity(level);

        if (result instanceof final BlockHitResult blockHit) {
            // The normal is the unit vector of the hit face.
            final Vec3 normal = Vec3.m_82528_(
                    blockHit.m_82434_().m_122436_());
            if (PersonalSpiritShieldHandler.isPersonalShieldBlock(
                    level, blockHit.m_82425_())) {
                PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(
                        level, blockHit.m_82425_(), hitPos, this, this.damage);
                this.beginImpact(level, hitPos, ImpactKind.BARRIER, normal, false);
            } else if (isSectBarrierBlock(level, blockHit.m_82425_())) {
                SectProtectionDomeHandler.onBarrierTouched(
                        level, blockHit.m_82425_(), hitPos, this.damage);
                this.beginImpact(level, hitPos, ImpactKind.BARRIER, normal, false);
            } else {
                this.beginImpact(level, hitPos, ImpactKind.BLOCK, normal, false);
            }
            return;
        }

        // The rules are checked again at hit time with canApplyOffensiveEffect, on top of the
        // target filter used during the sweep.
        if (result instanceof final EntityHitResult entityHit
                && entityHit.m_82443_() instanceof final LivingEntity target
                && target.m_6084_()
                && SoulStateHandler.canOrdinaryAffect(activeOwner, target)
                && SectCombatHandler.canApplyOffensiveEffect(activeOwner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target)) {
            final ImpactContact contact = resolveEntityImpactContact(
                    target, result.m_82450_());
            final Vec3 entityHitPos = contact.position();
            final boolean damaged = target.m_6469_(
                    SpellDamageSourceHelper.indirectSpell(this, activeOwner),
                    this.damage);
            // Knockback uses the negated horizontal launch components and happens only when the
            // damage call reports success; a successful hit also makes the first impact sound
            // louder.
            if (damaged) {
                final Vec3 launch = this.launchDirection();
                target.m_147240_(KNOCKBACK_STRENGTH, -launch.f_82479_, -launch.f_82481_);
                target.f_19864_ = true;
            }
            this.beginImpact(level, entityHitPos, ImpactKind.ENTITY,
                    contact.normal(), damaged);
            return;
        }
        this.beginImpact(level, hitPos, ImpactKind.BLOCK,
                this.launchDirection().m_82490_(-1.0D), false);
    }

    private static boolean isSectBarrierBlock(final ServerLevel level,
                                              final BlockPos pos) {
        // A block counts as a sect barrier if it is a barrier block or lies in a shell that some
        // dome protects.
        return level.m_8055_(pos).m_60734_() instanceof SectProtectionBarrierBlock
                || SectProtectionDomeHandler.domeOwningProtectedShell(level, pos) != null;
    }

    private ImpactContact resolveEntityImpactContact(final LivingEntity target,
                                                     final Vec3 sweptEntry) {
        // Picks the box face closest to the entry point; that face's outward axis is the normal.
        // The contact is the entry clamped into the box, then moved onto that face. Faces are
        // tried in the order min X, max X, min Y, max Y, min Z, max Z, and equal distances keep
        // the earlier face. Example: box (0,64,0)–(0.6,65.8,0.6) with entry (0.05, 65, 0.4) gives
        // normal -X and contact (0, 65, 0.4).
        final AABB box = target.m_20191_();
        // Use the box face nearest to the swept entry point.
        final AABB sweptBox = box;
        // A non-finite entry point cannot be measured, so the face is chosen from the travel
        // direction instead.
        if (!Double.isFinite(sweptEntry.f_82479_) || !Double.isFinite(sweptEntry.f_82480_)
                || !Double.isFinite(sweptEntry.f_82481_)) {
            return fallbackEntityImpactContact(box);
        }
        final Vec3 sweptPoint = sweptEntry;
        double nearestFace = sweptPoint.f_82479_ - sweptBox.f_82288_;
        Vec3 normal = new Vec3(-1.0D, 0.0D, 0.0D);
        final double east = sweptBox.f_82291_ - sweptPoint.f_82479_;
        if (east < nearestFace) {
            nearestFace = east;
            normal = new Vec3(1.0D, 0.0D, 0.0D);
        }
        final double bottom = sweptPoint.f_82480_ - sweptBox.f_82289_;
        if (bottom < nearestFace) {
            nearestFace = bottom;
            normal = new Vec3(0.0D, -1.0D, 0.0D);
        }
        final double top = sweptBox.f_82292_ - sweptPoint.f_82480_;
        if (top < nearestFace) {
            nearestFace = top;
            normal = new Vec3(0.0D, 1.0D, 0.0D);
        }
        final double south = sweptPoint.f_82481_ - sweptBox.f_82290_;
        if (south < nearestFace) {
            nearestFace = south;
            normal = new Vec3(0.0D, 0.0D, -1.0D);
        }
        final double north = sweptBox.f_82293_ - sweptPoint.f_82481_;
        if (north < nearestFace) {
            normal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        double x = Mth.m_14008_(sweptPoint.f_82479_, box.f_82288_, box.f_82291_);
        double y = Mth.m_14008_(sweptPoint.f_82480_, box.f_82289_, box.f_82292_);
        double z = Mth.m_14008_(sweptPoint.f_82481_, box.f_82290_, box.f_82293_);
        if (normal.f_82479_ < 0.0D) {
            x = box.f_82288_;
        } else if (normal.f_82479_ > 0.0D) {
            x = box.f_82291_;
        } else if (normal.f_82480_ < 0.0D) {
            y = box.f_82289_;
        } else if (normal.f_82480_ > 0.0D) {
            y = box.f_82292_;
        } else if (normal.f_82481_ < 0.0D) {
            z = box.f_82290_;
        } else {
            z = box.f_82293_;
        }
        return new ImpactContact(new Vec3(x, y, z), normal);
    }

    private ImpactContact fallbackEntityImpactContact(final AABB box) {
        // Without a finite entry point, use the face on the dominant axis
        // opposite the incoming flow.
        final Vec3 incoming = this.launchDirection().m_82490_(-1.0D);
        final double absX = Math.abs(incoming.f_82479_);
        final double absY = Math.abs(incoming.f_82480_);
        final double absZ = Math.abs(incoming.f_82481_);
        final Vec3 normal;
        if (absX >= absY && absX >= absZ) {
            normal = new Vec3(Math.copySign(1.0D, incoming.f_82479_), 0.0D, 0.0D);
        } else if (absY >= absZ) {
            normal = new Vec3(0.0D, Math.copySign(1.0D, incoming.f_82480_), 0.0D);
        } else {
            normal = new Vec3(0.0D, 0.0D, Math.copySign(1.0D, incoming.f_82481_));
        }
        final Vec3 center = box.m_82399_();
        final Vec3 position = new Vec3(
                normal.f_82479_ < 0.0D ? box.f_82288_
                        : normal.f_82479_ > 0.0D ? box.f_82291_ : center.f_82479_,
                normal.f_82480_ < 0.0D ? box.f_82289_
                        : normal.f_82480_ > 0.0D ? box.f_82292_ : center.f_82480_,
                normal.f_82481_ < 0.0D ? box.f_82290_
                        : normal.f_82481_ > 0.0D ? box.f_82293_ : center.f_82481_);
        return new ImpactContact(position, normal);
    }

    private Vec3 barrierNormal(final SectProtectionDomeHandler.BarrierHit barrier) {
        // The normal points from the dome's position to the hit point. With no dome, or when that
        // vector is near zero, it is the reversed launch direction.
        if (barrier.dome() != null) {
            final Vec3 center = Vec3.m_82512_(barrier.dome().m_58899_());
            return normalizedOrFallback(
                    barrier.hitPos().m_82546_(center), this.launchDirection().m_82490_(-1.0D));
        }
        return this.launchDirection().m_82490_(-1.0D);
    }

    private void beginImpact(final ServerLevel level, final Vec3 position,
                             final ImpactKind kind, final Vec3 normal,
                             final boolean strongHit) {
        // Only the first contact while in TRAVEL takes effect; later calls do nothing. It snaps to
        // the contact, stops motion, records the travel ticks for wave spacing, switches phase and
        // plays the wave 0 impact sound, louder when strongHit.
        if (this.state() != VisualState.TRAVEL) {
            return;
        }
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.f_19804_.m_135381_(DATA_TRAVEL_TICKS_AT_IMPACT,
                Math.max(0, this.lifetime));
        this.transitionTo(VisualState.IMPACT, kind, normal);
        // Wave 0 has sounded here, so tickImpactSounds starts from wave 1.
        this.lastImpactSoundWave = 0;
        playImpactWaveSound(level, position, this.impactSoundSource(level),
                0, strongHit);
    }

    private void beginDissipate(final Vec3 position) {
        // Runs only from TRAVEL: freezes the wave in place and starts the 12-tick dissipation with
        // kind TIMEOUT.
        if (this.state() != VisualState.TRAVEL) {
            return;
        }
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.transitionTo(VisualState.DISSIPATE, ImpactKind.TIMEOUT,
                this.launchDirection().m_82490_(-1.0D));
    }

    private void tickImpactSounds(final ServerLevel level) {
        // Plays sounds that are due as stateAge reaches each wave's time; each loop stops at the
        // first wave not yet due, and the index fields stop sounds repeating. Birth sounds come
        // one tick before arrival, picking up after the births already played in travel. Example:
        // an impact at lifetime 7 leaves birth index 1; spacing ≈ 0.717, so wave 2 is born near
        // 6.2 ticks and hits at 7.2, wave 3 at 9.8 and 10.8.
        final float impactAge = this.stateAge(0.0F);
        for (int index = this.lastWaveBirthSound + 1;
             index < VISUAL_WAVE_COUNT; index++) {
            final float scheduledBirth =
                    Math.max(0.0F, this.impactWaveDelayTicks(index) - 1.0F);
            if (impactAge + 0.0001F < scheduledBirth) {
                break;
            }
            playWaveBirthSound(level, this.m_20182_(), this.impactSoundSource(level), index);
            this.lastWaveBirthSound = index;
        }
        for (int index = this.lastImpactSoundWave + 1;
             index < VISUAL_WAVE_COUNT; index++) {
            if (impactAge + 0.0001F < this.impactWaveDelayTicks(index)) {
                break;
            }
            playImpactWaveSound(level, this.m_20182_(), this.impactSoundSource(level),
                    index, index == VISUAL_WAVE_COUNT - 1 || this.isEntityImpact());
            this.lastImpactSoundWave = index;
        }
    }

    private void transitionTo(final VisualState state, final ImpactKind kind,
                              final Vec3 normal) {
        // Every phase change passes through here: it sets the state, the start time (now), the
        // impact kind, and an impact normal that is normalised or falls back to the reversed
        // launch direction.
        this.f_19804_.m_135381_(DATA_STATE, state.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_TIME, this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_IMPACT_KIND, kind.networkId());
        this.setImpactNormal(normalizedOrFallback(
                normal, this.launchDirection().m_82490_(-1.0D)));
    }

    private double currentTravelSpeed() {
        // Example: at formation 0.5 the factor is 0.28 + 0.5 × 0.72 = 0.64, so the speed is 0.66 ×
        // 0.64 ≈ 0.42 blocks per tick.
        final double formation = this.formationProgress(0.0F);
        return SPEED * Mth.m_14139_(formation, INITIAL_SPEED_FACTOR, 1.0D);
    }

    private double reflectedTravelSpeed() {
        // Free flight keeps its own velocity length; below 1e-4 or non-finite, it falls back to
        // the formation speed.
        final double speed = this.m_20184_().m_82553_();
        return Double.isFinite(speed) && speed >= 1.0E-4D
                ? speed : this.currentTravelSpeed();
    }

    private static double completedTravelDistance(final int completedTicks) {
        // Sums the per-tick travel speeds for ticks 1 to completedTicks, rebuilding the formation
        // curve with tick/5 as the ratio. Example: 4 ticks give factors 0.355, 0.533, 0.747 and
        // 0.925, about 2.56 × 0.66 ≈ 1.69 blocks. From tick 5 on, each tick adds 0.66. Negative
        // counts give 0.
        double distance = 0.0D;
        for (int tick = 1; tick <= Math.max(0, completedTicks); tick++) {
            final float progress = Mth.m_14036_(
                    tick / (float) FORMATION_TICKS, 0.0F, 1.0F);
            final double formation = smoothStep(progress);
            distance += SPEED * Mth.m_14139_(formation, INITIAL_SPEED_FACTOR, 1.0D);
        }
        return distance;
    }

    /**
     * Estimates the launch anchor when none was stored, by stepping back along
     * the launch direction by the distance travelled so far.
     */
    private Vec3 legacyVisualLaunchAnchor() {
        // lifetime is clamped to 0–52. The result keeps the higher of the current and projected Y,
        // so the anchor never lies below the wave; a non-finite projection returns the current
        // position.
        final Vec3 current = finitePosition(this.m_20182_());
        final int travelTicks = Mth.m_14045_(this.lifetime, 0, MAX_LIFETIME);
        final Vec3 projected = current.m_82546_(
                this.launchDirection().m_82490_(completedTravelDistance(travelTicks)));
        if (!isFinite(projected)) {
            return current;
        }
        return new Vec3(projected.f_82479_, Math.max(current.f_82480_, projected.f_82480_),
                projected.f_82481_);
    }

    private void restoreVisualLaunchAnchor(final Vec3 savedAnchor) {
        // A non-finite saved anchor is rebuilt from lifetime and the launch direction.
        this.visualLaunchAnchor = isFinite(savedAnchor)
                ? savedAnchor : this.legacyVisualLaunchAnchor();
    }

    private static Vec3 finitePosition(final Vec3 value) {
        // A non-finite position becomes the origin.
        return isFinite(value) ? value : Vec3.f_82478_;
    }

    private static boolean isFinite(@Nullable final Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    private static float smoothStep(final float value) {
        // Cubic ease 3v² − 2v³, mapping 0 to 0, 0.5 to 0.5 and 1 to 1; callers pass input already
        // clamped to 0–1.
        return value * value * (3.0F - 2.0F * value);
    }

    private void setLaunchDirection(final Vec3 direction) {
        // The only writer of the launch fields. In free flight the full direction is kept through
        // safeDirection; otherwise it is flattened, using the owner's yaw when flattening leaves
        // nothing. Callers set the free-flight flag before calling.
        final LivingEntity owner = this.m_19749_() instanceof LivingEntity living
                ? living : null;
        final Vec3 safe = this.reflectedFreeFlight()
                ? safeDirection(direction)
                : horizontalLaunchDirection(owner, direction);
        this.f_19804_.m_135381_(DATA_LAUNCH_X, (float) safe.f_82479_);
        this.f_19804_.m_135381_(DATA_LAUNCH_Y, (float) safe.f_82480_);
        this.f_19804_.m_135381_(DATA_LAUNCH_Z, (float) safe.f_82481_);
    }

    private void setImpactNormal(final Vec3 normal) {
        // Expects an already normalised vector; every caller passes it through
        // normalizedOrFallback first.
        this.f_19804_.m_135381_(DATA_IMPACT_NORMAL_X, (float) normal.f_82479_);
        this.f_19804_.m_135381_(DATA_IMPACT_NORMAL_Y, (float) normal.f_82480_);
        this.f_19804_.m_135381_(DATA_IMPACT_NORMAL_Z, (float) normal.f_82481_);
    }

    private static Vec3 normalizedOrFallback(final Vec3 value, final Vec3 fallback) {
        // Falls back to the normalised fallback, or to +Z through safeDirection.
        if (value.m_82556_() >= 1.0E-6D) {
            return value.m_82541_();
        }
        return safeDirection(fallback);
    }

    private void ensureVisualSeed() {
        // 0 is the unset marker, so a random 0 is replaced by 1.
        if (this.visualSeed() != 0) {
            return;
        }
        final int generated = this.f_19796_.m_188502_();
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, generated == 0 ? 1 : generated);
    }

    private void resolvePendingOwner() {
        // Client only: resolves the owner id received with the spawn data once that entity exists
        // in the level, retrying each tick until it does, then clears the id.
        if (!this.m_9236_().f_46443_ || this.pendingOwnerEntityId == 0
                || this.m_19749_() != null) {
            return;
        }
        final Entity resolved = this.m_9236_().m_6815_(this.pendingOwnerEntityId);
        if (resolved != null) {
            this.m_5602_(resolved);
            this.pendingOwnerEntityId = 0;
        }
    }

    private SoundSource impactSoundSource(final ServerLevel level) {
        // Player owners, or no owner at all, use the player category; other living owners use the
        // hostile one.
        final LivingEntity activeOwner = this.getOwnerEntity(level);
        return activeOwner == null || activeOwner instanceof Player
                ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    public static void playLaunchSound(final ServerLevel level, final Vec3 position,
                                       final SoundSource source) {
        // Three layered sounds at fixed volumes and pitches.
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12517_, source, 0.58F, 1.18F);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_11822_, source, 0.18F, 1.48F);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12278_, source, 0.34F, 1.24F);
    }

    private static void playWaveBirthSound(final ServerLevel level,
                                           final Vec3 position,
                                           final SoundSource source, final int wave) {
        // Each wave is louder and lower than the one before: wave 1 plays at volume 0.40 and pitch
        // 1.10, wave 3 at 0.64 and 0.94, with a softer second layer.
        final float volume = 0.28F + wave * 0.12F;
        final float pitch = 1.18F - wave * 0.08F;
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12278_, source, volume, pitch);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12517_, source, volume * 0.52F,
                1.10F - wave * 0.07F);
    }

    private static void playTravelLoopSound(final ServerLevel level,
                                            final Vec3 position,
                                            final SoundSource source) {
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_11822_, source, 0.10F, 1.72F);
    }

    private static void playImpactWaveSound(final ServerLevel level,
                                            final Vec3 position,
                                            final SoundSource source, final int wave,
                                            final boolean strongerImpact) {
        // Example: wave 3 with a strong hit plays at volume 0.48 + 0.48 + 0.08 = 1.04 and pitch
        // 0.85. Only the last wave adds a third, deep layer.
        final float volume = 0.48F + wave * 0.16F + (strongerImpact ? 0.08F : 0.0F);
        final float pitch = 1.12F - wave * 0.09F;
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12278_, source, volume, pitch);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12518_, source, volume * 0.42F,
                1.18F - wave * 0.08F);
        if (wave == VISUAL_WAVE_COUNT - 1) {
            level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                    SoundEvents.f_11913_, source, 0.18F, 0.62F);
        }
    }

    private void updateRotationFromMotion(final Vec3 motion) {
        // Sets yaw and pitch in degrees from the unit direction. Horizontal travel along +Z gives
        // yaw 0 and pitch 0, and a zero vector is treated as +Z.
        final Vec3 direction = safeDirection(motion);
        final float yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_)
                * (180.0F / (float) Math.PI));
        final double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        final float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal)
                * (180.0F / (float) Math.PI));
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }

    @Override
    protected void m_7378_(@NotNull final CompoundTag tag) {
        // Loads saved state into the synced fields, with fallbacks for missing keys. Clearance
        // counts as done once lifetime is positive. Without a saved state, an impacted flag
        // rebuilds IMPACT from its tick count; otherwise TRAVEL resumes with the start time set
        // back by lifetime, up to 5 ticks. The direction comes from velocity or rotation, and the
        // anchor is estimated from travel.
        super.m_7378_(tag);
        this.lifetime = tag.m_128451_("lifetime");
        this.damage = tag.m_128441_("damage")
                ? tag.m_128457_("damage") : this.damage;
        this.launchClearanceChecked = tag.m_128441_("launch_clearance_checked")
                ? tag.m_128471_("launch_clearance_checked")
                : this.lifetime > 0;
        final VisualState savedState;
        final long savedStartTime;
        if (tag.m_128441_("visual_state")) {
            savedState = VisualState.fromNetworkId(tag.m_128445_("visual_state"));
            // A saved state without a start time restarts its timer at the current game time.
            savedStartTime = tag.m_128441_("state_start_game_time")
                    ? tag.m_128454_("state_start_game_time")
                    : this.m_9236_().m_46467_();
        } else if (tag.m_128471_("impacted")) {
            savedState = VisualState.IMPACT;
            savedStartTime = this.m_9236_().m_46467_()
                    - Math.max(0, tag.m_128451_("impact_ticks"));
        } else {
            savedState = VisualState.TRAVEL;
            savedStartTime = this.m_9236_().m_46467_() - Math.min(
                    FORMATION_TICKS, Math.max(0, this.lifetime));
        }
        this.f_19804_.m_135381_(DATA_STATE, savedState.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_TIME, savedStartTime);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED,
                tag.m_128441_("visual_seed") ? tag.m_128451_("visual_seed") : 0);
        // The free-flight flag is written before setLaunchDirection, so the direction is
        // normalised by the right rule.
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT,
                tag.m_128471_("reflected_free_flight"));
        final Vec3 savedLaunch;
        if (tag.m_128441_("launch_x") && tag.m_128441_("launch_y")
                && tag.m_128441_("launch_z")) {
            savedLaunch = new Vec3(tag.m_128457_("launch_x"), tag.m_128457_("launch_y"),
                    tag.m_128457_("launch_z"));
        } else if (this.m_20184_().m_82556_() >= 1.0E-6D) {
            savedLaunch = this.m_20184_();
        } else {
            // Rotation fallback, used when there is neither a saved direction nor a meaningful
            // velocity.
            final double yaw = this.m_146908_() * ((float) Math.PI / 180.0F);
            final double pitch = this.m_146909_() * ((float) Math.PI / 180.0F);
            final double horizontal = Math.cos(pitch);
            savedLaunch = new Vec3(Math.sin(yaw) * horizontal,
                    -Math.sin(pitch), Math.cos(yaw) * horizontal);
        }
        this.setLaunchDirection(savedLaunch);
        if (tag.m_128441_("visual_launch_x") && tag.m_128441_("visual_launch_y")
                && tag.m_128441_("visual_launch_z")) {
            this.restoreVisualLaunchAnchor(new Vec3(
                    tag.m_128459_("visual_launch_x"),
                    tag.m_128459_("visual_launch_y"),
                    tag.m_128459_("visual_launch_z")));
        } else {
            this.visualLaunchAnchor = this.legacyVisualLaunchAnchor();
        }
        // Older saves without a kind treat an impact as BLOCK.
        final ImpactKind savedImpactKind = tag.m_128441_("impact_kind")
                ? ImpactKind.fromNetworkId(tag.m_128445_("impact_kind"))
                : savedState == VisualState.IMPACT
                        ? ImpactKind.BLOCK : ImpactKind.NONE;
        this.f_19804_.m_135381_(DATA_IMPACT_KIND, savedImpactKind.networkId());
        this.f_19804_.m_135381_(DATA_TRAVEL_TICKS_AT_IMPACT,
                tag.m_128441_("impact_travel_ticks")
                        ? tag.m_128451_("impact_travel_ticks")
                        : savedState == VisualState.IMPACT
                                ? Math.max(0, this.lifetime) : 0);
        this.setImpactNormal(normalizedOrFallback(new Vec3(
                tag.m_128457_("impact_normal_x"), tag.m_128457_("impact_normal_y"),
                tag.m_128457_("impact_normal_z")), this.launchDirection().m_82490_(-1.0D)));
        this.lastImpactSoundWave = tag.m_128441_("last_impact_sound_wave")
                ? tag.m_128451_("last_impact_sound_wave") : -1;
        // A missing birth index is derived from lifetime: lifetime 12 gives 2, clamped to 0–3.
        this.lastWaveBirthSound = tag.m_128441_("last_wave_birth_sound")
                ? tag.m_128451_("last_wave_birth_sound")
                : Mth.m_14045_(this.lifetime / VISUAL_WAVE_INTERVAL_TICKS,
                        0, VISUAL_WAVE_COUNT - 1);
        // Makes sure the seed is nonzero even when the save had none.
        this.ensureVisualSeed();
    }

    @Override
    protected void m_7380_(@NotNull final CompoundTag tag) {
        // Writes every key readAdditionalSaveData reads. Direction and normal are saved after
        // normalisation, and the anchor in doubles.
        super.m_7380_(tag);
        tag.m_128405_("lifetime", this.lifetime);
        tag.m_128350_("damage", this.damage);
        tag.m_128379_("launch_clearance_checked",
                this.launchClearanceChecked);
        tag.m_128344_("visual_state", this.state().networkId());
        tag.m_128356_("state_start_game_time", this.stateStartGameTime());
        tag.m_128405_("visual_seed", this.visualSeed());
        tag.m_128379_("reflected_free_flight", this.reflectedFreeFlight());
        final Vec3 launchDirection = this.launchDirection();
        tag.m_128350_("launch_x", (float) launchDirection.f_82479_);
        tag.m_128350_("launch_y", (float) launchDirection.f_82480_);
        tag.m_128350_("launch_z", (float) launchDirection.f_82481_);
        final Vec3 anchor = this.visualLaunchAnchor();
        tag.m_128347_("visual_launch_x", anchor.f_82479_);
        tag.m_128347_("visual_launch_y", anchor.f_82480_);
        tag.m_128347_("visual_launch_z", anchor.f_82481_);
        tag.m_128344_("impact_kind", this.impactKind().networkId());
        tag.m_128405_("impact_travel_ticks", this.travelTicksAtImpact());
        tag.m_128405_("last_wave_birth_sound", this.lastWaveBirthSound);
        tag.m_128405_("last_impact_sound_wave", this.lastImpactSoundWave);
        final Vec3 impactNormal = this.impactNormal();
        tag.m_128350_("impact_normal_x", (float) impactNormal.f_82479_);
        tag.m_128350_("impact_normal_y", (float) impactNormal.f_82480_);
        tag.m_128350_("impact_normal_z", (float) impactNormal.f_82481_);
    }

    @Override
    public void writeSpawnData(final FriendlyByteBuf buffer) {
        // Full state for a client that starts tracking the wave mid-flight. readSpawnData must
        // read the fields in exactly this order and with the same encodings. The owner goes as an
        // entity id, 0 for none.
        buffer.writeFloat(this.damage);
        buffer.m_130130_(this.lifetime);
        buffer.writeByte(this.state().networkId());
        buffer.writeLong(this.stateStartGameTime());
        buffer.writeInt(this.visualSeed());
        buffer.writeBoolean(this.reflectedFreeFlight());
        final Vec3 launchDirection = this.launchDirection();
        buffer.writeFloat((float) launchDirection.f_82479_);
        buffer.writeFloat((float) launchDirection.f_82480_);
        buffer.writeFloat((float) launchDirection.f_82481_);
        final Vec3 anchor = this.visualLaunchAnchor();
        buffer.writeDouble(anchor.f_82479_);
        buffer.writeDouble(anchor.f_82480_);
        buffer.writeDouble(anchor.f_82481_);
        buffer.writeByte(this.impactKind().networkId());
        buffer.m_130130_(this.travelTicksAtImpact());
        final Vec3 impactNormal = this.impactNormal();
        buffer.writeFloat((float) impactNormal.f_82479_);
        buffer.writeFloat((float) impactNormal.f_82480_);
        buffer.writeFloat((float) impactNormal.f_82481_);
        buffer.writeBoolean(this.launchClearanceChecked);
        final Entity owner = this.m_19749_();
        buffer.m_130130_(owner == null ? 0 : owner.m_19879_());
    }

    @Override
    public void readSpawnData(final FriendlyByteBuf buffer) {
        // Mirrors writeSpawnData field for field. The free-flight flag is set before the launch
        // direction, so the direction is normalised by the right rule. The owner id is kept
        // pending and resolved now or on a later tick.
        this.damage = buffer.readFloat();
        this.lifetime = buffer.m_130242_();
        this.f_19804_.m_135381_(DATA_STATE, buffer.readByte());
        this.f_19804_.m_135381_(DATA_STATE_START_TIME, buffer.readLong());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, buffer.readInt());
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT, buffer.readBoolean());
        this.setLaunchDirection(new Vec3(buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat()));
        this.restoreVisualLaunchAnchor(new Vec3(
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        this.f_19804_.m_135381_(DATA_IMPACT_KIND, buffer.readByte());
        this.f_19804_.m_135381_(DATA_TRAVEL_TICKS_AT_IMPACT, buffer.m_130242_());
        this.setImpactNormal(normalizedOrFallback(new Vec3(
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                this.launchDirection().m_82490_(-1.0D)));
        this.launchClearanceChecked = buffer.readBoolean();
        this.pendingOwnerEntityId = buffer.m_130242_();
        this.resolvePendingOwner();
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawning packet, which carries the writeSpawnData payload to clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Contact point and outward normal for an entity impact.
     */
    private record ImpactContact(Vec3 position, Vec3 normal) {}

    /**
     * A block hit with its fraction along the ray; a null hit with infinite fraction means nothing
     * found yet.
     */
    private record BlockSweepHit(@Nullable BlockHitResult hit, double fraction) {
    }
}
