/*
 * Runs a ground-hugging wave projectile through three synced visual states: TRAVEL, then IMPACT or
 * DISSIPATE, then removal. In TRAVEL each server tick ramps the speed up, glides the wave along
 * terrain with SurgingWaveGrounding, and sweeps a fan of nine offset rays against protection
 * barriers, blocks and living entities. The nearest contact damages and knocks back an entity,
 * stops on a block, or is absorbed by a barrier. State, state start time, launch direction and
 * impact data sit in synced entity data, so clients derive formation and impact progress from game
 * time; save data and spawn data carry the rest. Optional carried evolutions can steer, split,
 * pierce and change damage, and the countermeasure methods replay the same sweep without applying
 * an impact.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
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
 * Implements the extra spawn-data interface so the client copy gets damage, speed, lifetime and
 * owner id along with the entity, not only the synced fields.
 */
public class SurgingWaveProjectileEntity extends Projectile implements IEntityAdditionalSpawnData {
    /**
     * SPEED is the per-tick step at full formation before travelTicksAtImpact-independent speed
     * multiplier; the wave starts at INITIAL_SPEED_FACTOR of it and eases up over FORMATION_TICKS.
     * IMPACT_LIFETIME and DISSIPATE_LIFETIME are the ticks each terminal state lasts before
     * removal, and MAX_LIFETIME caps the ticks spent in TRAVEL.
     */
    public static final double SPEED = 0.66D;
    public static final int FORMATION_TICKS = 5;
    public static final int IMPACT_LIFETIME = 24;
    public static final int DISSIPATE_LIFETIME = 12;
    public static final int MAX_LIFETIME = 52;
    /**
     * Four visual waves, nominally five ticks apart; impactWaveDelayTicks compresses that spacing
     * when the wave hits early, and the sound schedule follows the same delays.
     */
    public static final int VISUAL_WAVE_COUNT = 4;
    public static final int VISUAL_WAVE_INTERVAL_TICKS = 5;

    /**
     * The byte id is what is synced and saved; fromNetworkId maps any unknown id back to TRAVEL,
     * so a corrupt value restarts rather than crashes.
     */
    public enum VisualState {
        TRAVEL(0),
        IMPACT(1),
        DISSIPATE(2);

        private final int networkId;

        VisualState(int networkId) {
            this.networkId = networkId;
        }

        private byte networkId() {
            return (byte) networkId;
        }

        private static VisualState fromNetworkId(int networkId) {
            return switch (networkId) {
                case 1 -> IMPACT;
                case 2 -> DISSIPATE;
                default -> TRAVEL;
            };
        }
    }

    /**
     * Records why the wave stopped; TIMEOUT is only set by beginDissipate and NONE while
     * travelling. Unknown ids decode to NONE.
     */
    public enum ImpactKind {
        NONE(0),
        ENTITY(1),
        BLOCK(2),
        BARRIER(3),
        TIMEOUT(4);

        private final int networkId;

        ImpactKind(int networkId) {
            this.networkId = networkId;
        }

        private byte networkId() {
            return (byte) networkId;
        }

        private static ImpactKind fromNetworkId(int networkId) {
            return switch (networkId) {
                case 1 -> ENTITY;
                case 2 -> BLOCK;
                case 3 -> BARRIER;
                case 4 -> TIMEOUT;
                default -> NONE;
            };
        }
    }

    /**
     * DATA_STATE_START_TIME holds the game time at which the current visual state began, or -1
     * before any transition, in which case stateAge falls back to the entity tick count.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> DATA_STATE_START_TIME =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The launch direction is stored as three floats; launchDirection renormalises it on read, so
     * small float drift does not change length.
     */
    private static final EntityDataAccessor<Float> DATA_LAUNCH_X =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Y =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Z =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Chooses between full 3D direction (reflected spell) and horizontal-only, ground-snapped
     * travel; setLaunchDirection and launchDirection both branch on it, so it must be set before
     * the direction is written.
     */
    private static final EntityDataAccessor<Boolean> DATA_REFLECTED_FREE_FLIGHT =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Byte> DATA_IMPACT_KIND =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Number of travel ticks completed when the impact began; impactWaveDelayTicks uses it to
     * tighten the cascade of impact waves after a short flight.
     */
    private static final EntityDataAccessor<Integer> DATA_TRAVEL_TICKS_AT_IMPACT =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Outward surface normal at the contact, default straight up; read back through impactNormal,
     * which falls back to the reversed launch direction if the stored vector is near zero.
     */
    private static final EntityDataAccessor<Float> DATA_IMPACT_NORMAL_X =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_IMPACT_NORMAL_Y =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_IMPACT_NORMAL_Z =
            SynchedEntityData.m_135353_(SurgingWaveProjectileEntity.class, EntityDataSerializers.f_135029_);

    /**
     * INITIAL_SPEED_FACTOR scales the first-tick speed, LAUNCH_FORWARD_OFFSET places the spawn
     * ahead of the caster, and the three BLOCK_SWEEP offsets are the half-extents of the swept
     * cross-section at full formation (sideways, above and below the path).
     */
    private static final double INITIAL_SPEED_FACTOR = 0.28D;
    private static final double LAUNCH_FORWARD_OFFSET = 1.5D;
    private static final double KNOCKBACK_STRENGTH = 0.9D;
    private static final double BLOCK_SWEEP_LATERAL_OFFSET = 0.84D;
    private static final double BLOCK_SWEEP_UP_OFFSET = 1.22D;
    private static final double BLOCK_SWEEP_DOWN_OFFSET = 0.58D;
    /**
     * After this many travel ticks the impact waves keep their full five-tick spacing; earlier
     * impacts interpolate down toward NEAR_IMPACT_SPACING_SCALE.
     */
    private static final int FULL_CASCADE_TRAVEL_TICKS = 15;
    private static final float NEAR_IMPACT_SPACING_SCALE = 0.47F;

    /**
     * Damage is kept non-negative by setDamage and applySpellReflection but is read raw from save
     * and spawn data.
     */
    private float damage = 7.0F;
    /**
     * Always within 0.25 to 3.375 when set through setTravelSpeedMultiplier, load or spawn data;
     * non-finite input becomes 1.
     */
    private double travelSpeedMultiplier = 1.0D;
    /**
     * Counts server TRAVEL ticks; incremented before the MAX_LIFETIME check, so the wave
     * dissipates on its 53rd travel tick.
     */
    private int lifetime;
    /**
     * Client-side owner network id from spawn data, held until that entity is present in the
     * client level; 0 means nothing pending.
     */
    private int pendingOwnerEntityId;
    /**
     * Set once the one-time sweep from the owner's eye to the spawn point has run (or been
     * skipped), so it never repeats after save, load or splitting.
     */
    private boolean launchClearanceChecked;
    /**
     * Highest wave index whose birth sound has played, and highest wave whose impact sound has
     * played; -1 means no impact sound yet. They keep each sound to one play across ticks and
     * reloads.
     */
    private int lastWaveBirthSound = 0;
    private int lastImpactSoundWave = -1;
    /**
     * Position at launch, used as the visual origin of the wave; not synced through entity data,
     * only through save and spawn data.
     */
    @Nullable
    private Vec3 visualLaunchAnchor;
    @Nullable
    private TalismanCarriedEvolutions carriedEvolutions;

    /**
     * Scales damage by the carried evolutions' barrier multiplier before any barrier handler sees
     * it; without evolutions the damage passes through unchanged.
     */
    private float evolvedBarrierDamage(float damage) {
        return carriedEvolutions == null ? damage : damage * carriedEvolutions.barrierDamageMultiplier();
    }

    /**
     * Both constructors end up here; the one taking an owner adds it after the registered entity
     * type is used.
     */
    public SurgingWaveProjectileEntity(EntityType<? extends SurgingWaveProjectileEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = false;
    }

    public SurgingWaveProjectileEntity(Level level, LivingEntity owner) {
        this(ModEntities.SURGING_WAVE_PROJECTILE.get(), level);
        this.m_5602_(owner);
    }

    /**
     * Returns a unit vector, or +Z for null, non-finite or near-zero input. Example: (3, 0, 4)
     * gives (0.6, 0, 0.8); (0, 0, 0) gives (0, 0, 1).
     */
    public static Vec3 safeDirection(Vec3 direction) {
        if (direction == null
                || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() < 1.0E-6D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }

        return direction.m_82541_();
    }

    /**
     * Drops the Y component and normalises what is left; if that is missing or near zero it builds
     * a direction from the caster's yaw instead. Example: a straight-down vector with a caster at
     * yaw 90 gives (-1, 0, about 0); with no caster, yaw 0 gives (0, 0, 1). Y of the input is
     * ignored, so it need not be finite.
     */
    public static Vec3 horizontalLaunchDirection(@Nullable LivingEntity caster, Vec3 direction) {
        if (direction != null
                && Double.isFinite(direction.f_82479_)
                && Double.isFinite(direction.f_82481_)) {
            Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
            if (horizontal.m_82556_() >= 1.0E-6D) {
                return horizontal.m_82541_();
            }
        }

        float yaw = caster == null ? 0.0F : caster.m_146908_();
        double radians = yaw * ((float) Math.PI / 180F);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    /**
     * Places the spawn point 1.5 blocks ahead of the caster along the horizontal launch direction,
     * then lets SurgingWaveGrounding settle it onto terrain with the caster's Y as the fallback
     * height.
     */
    public static Vec3 launchPosition(LivingEntity caster, Vec3 direction) {
        Vec3 dir = horizontalLaunchDirection(caster, direction);
        Vec3 horizontal = caster.m_20182_().m_82549_(dir.m_82490_(LAUNCH_FORWARD_OFFSET));
        return SurgingWaveGrounding.snapLaunchPosition(
                caster.m_9236_(), horizontal, caster.m_20186_(), caster);
    }

    /**
     * Negative damage becomes zero.
     */
    public void setDamage(float damage) {
        this.damage = Math.max(0.0F, damage);
    }

    public float damage() {
        return damage;
    }

    /**
     * Clamped rather than rejected; example: 5.0 becomes 3.375 and NaN becomes 1.0.
     */
    public void setTravelSpeedMultiplier(double multiplier) {
        this.travelSpeedMultiplier = Double.isFinite(multiplier)
                ? Mth.m_14008_(multiplier, 0.25D, 3.375D)
                : 1.0D;
    }

    public void attachCarriedEvolutions(@Nullable
                                         TalismanCarriedEvolutions carried) {
        this.carriedEvolutions = carried;
    }

    /**
     * Clears the reflected flag before setLaunchDirection, which reads it, so a relaunched wave is
     * always horizontal. It then records the visual anchor, makes sure a seed exists and restarts
     * TRAVEL at the current game time. The starting velocity is the slow first-tick speed; at
     * multiplier 1 that is 0.66 × 0.28 ≈ 0.185 blocks per tick.
     */
    public void launch(Vec3 direction) {
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT, false);
        Vec3 dir = horizontalLaunchDirection(owner, direction);
        this.setLaunchDirection(dir);
        this.visualLaunchAnchor = finitePosition(this.m_20182_());
        this.ensureVisualSeed();
        this.lastWaveBirthSound = 0;
        this.transitionTo(VisualState.TRAVEL, ImpactKind.NONE, Vec3.f_82478_);
        this.m_20256_(dir.m_82490_(SPEED * this.travelSpeedMultiplier * INITIAL_SPEED_FACTOR));
        this.updateRotationFromMotion(dir);
    }

    /**
     * Runs one full collision resolution between two given points with flat surfaces at the ray
     * heights, no step allowance and no terrain support, and returns whether an impact was
     * handled.
     */
    public boolean resolveTravelCollisionForGameTest(ServerLevel server, Vec3 start, Vec3 end) {
        LivingEntity owner = this.getOwnerEntity(server);
        return this.resolveTravelCollision(
                server,
                start,
                end,
                owner,
                start.f_82480_,
                end.f_82480_,
                0.0D,
                false,
                false);
    }

    /**
     * Turns the wave onto the horizontal part of the given velocity while keeping it grounded.
     * Grounded travel recomputes its step from currentTravelSpeed each tick, so the direction is
     * what lasts; the velocity itself is what carried evolutions read back when steering. The
     * speed is floored at 0.0001 so the stored motion is never zero.
     */
    public void applyMagneticDeflection(Vec3 velocity) {
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT, false);
        Vec3 dir = horizontalLaunchDirection(null, velocity);
        this.setLaunchDirection(dir);
        double speed = velocity == null ? 0.0D : velocity.m_82553_();
        this.m_20256_(dir.m_82490_(Math.max(0.0001D, speed)));
        this.updateRotationFromMotion(dir);
        this.f_19812_ = true;
    }

    /**
     * Ignores null or near-zero input. Otherwise hands the wave to the new owner, scales damage by
     * the multiplier (both clamped to at least zero; example 8 damage × 0.5 gives 4) and switches
     * to free flight along the full 3D velocity, whose length reflectedTravelSpeed then reuses
     * every tick.
     */
    public void applySpellReflection(
            LivingEntity newOwner, Vec3 velocity, float reflectedDamageMultiplier) {
        if (newOwner == null || velocity == null || velocity.m_82556_() < 1.0E-8D) {
            return;
        }

        this.m_5602_(newOwner);
        this.pendingOwnerEntityId = newOwner.m_19879_();
        this.damage = Math.max(0.0F, this.damage * Math.max(0.0F, reflectedDamageMultiplier));
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT, true);
        Vec3 direction = safeDirection(velocity);
        this.setLaunchDirection(direction);
        this.m_20256_(direction.m_82490_(Math.max(0.0001D, velocity.m_82553_())));
        this.updateRotationFromMotion(direction);
        this.f_19812_ = true;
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
     * Delay after impact start at which a wave fires. Example: impact after 3 travel ticks gives
     * progress 0.2 and spacing 0.47 + 0.2 × 0.53 = 0.576, so wave 3 fires at 3 × 5 × 0.576 = 8.64
     * ticks; after 15 or more ticks wave 3 fires at 15. Indices outside 0 to 3 are clamped.
     */
    public float impactWaveDelayTicks(int waveIndex) {
        int clampedWave = Mth.m_14045_(waveIndex, 0, VISUAL_WAVE_COUNT - 1);
        float travelProgress = Mth.m_14036_(
                this.travelTicksAtImpact() / (float) FULL_CASCADE_TRAVEL_TICKS,
                0.0F,
                1.0F);
        float spacingScale = Mth.m_14179_(
                travelProgress,
                NEAR_IMPACT_SPACING_SCALE,
                1.0F);
        return clampedWave * VISUAL_WAVE_INTERVAL_TICKS * spacingScale;
    }

    public long stateStartGameTime() {
        return this.f_19804_.m_135370_(DATA_STATE_START_TIME);
    }

    /**
     * Age within the current state in ticks, using the synced start time so server and client
     * agree. With no start time yet (-1) it uses the entity's tick count; the result is never
     * negative.
     */
    public float stateAge(float partialTick) {
        long start = this.stateStartGameTime();
        if (start < 0L) {
            return Math.max(0.0F, this.f_19797_ + partialTick);
        }

        long elapsed = this.m_9236_().m_46467_() - start;
        return Math.max(0.0F, elapsed + partialTick);
    }

    /**
     * Eases from 0 to 1 over the first five ticks of TRAVEL with smoothStep; example: age 2.5
     * gives 0.5. Any other state counts as fully formed.
     */
    public float formationProgress(float partialTick) {
        if (this.state() != VisualState.TRAVEL) {
            return 1.0F;
        }

        return smoothStep(Mth.m_14036_(this.stateAge(partialTick) / FORMATION_TICKS, 0.0F, 1.0F));
    }

    /**
     * Backdates the state start by FORMATION_TICKS so formationProgress reads 1 straight away.
     */
    public void setFullFormationForGameTest() {
        this.f_19804_.m_135381_(DATA_STATE_START_TIME, this.m_9236_().m_46467_() - FORMATION_TICKS);
    }

    /**
     * Linear 0 to 1 over IMPACT_LIFETIME ticks; 0 outside IMPACT.
     */
    public float impactProgress(float partialTick) {
        if (this.state() != VisualState.IMPACT) {
            return 0.0F;
        }

        return Mth.m_14036_(this.stateAge(partialTick) / IMPACT_LIFETIME, 0.0F, 1.0F);
    }

    /**
     * Linear 0 to 1 over DISSIPATE_LIFETIME ticks; 0 outside DISSIPATE.
     */
    public float dissipateProgress(float partialTick) {
        if (this.state() != VisualState.DISSIPATE) {
            return 0.0F;
        }

        return Mth.m_14036_(this.stateAge(partialTick) / DISSIPATE_LIFETIME, 0.0F, 1.0F);
    }

    public boolean isImpacted() {
        return this.state() == VisualState.IMPACT;
    }

    /**
     * In free flight the stored vector is normalised as is. Otherwise it is flattened; a stored
     * vertical vector then falls back to +Z, since no caster is passed.
     */
    public Vec3 launchDirection() {
        Vec3 stored = new Vec3(
                this.f_19804_.m_135370_(DATA_LAUNCH_X),
                this.f_19804_.m_135370_(DATA_LAUNCH_Y),
                this.f_19804_.m_135370_(DATA_LAUNCH_Z));
        return this.reflectedFreeFlight() ? safeDirection(stored) : horizontalLaunchDirection(null, stored);
    }

    public boolean reflectedFreeFlight() {
        return this.f_19804_.m_135370_(DATA_REFLECTED_FREE_FLIGHT);
    }

    /**
     * Predicts the next travel step without moving. Free flight, or no level, gives a straight
     * step. Grounded travel goes through the same grounding step tickTravel uses, so the result
     * includes stepping up or down and stopping at walls.
     */
    public Vec3 predictedMovementForCountermeasure(ServerLevel server) {
        Vec3 movement = this.launchDirection().m_82490_(
                this.reflectedFreeFlight() ? this.reflectedTravelSpeed() : this.currentTravelSpeed());
        if (this.reflectedFreeFlight() || server == null) {
            return movement;
        }

        Vec3 oldPos = this.m_20182_();
        Vec3 horizontalTarget = oldPos.m_82520_(movement.f_82479_, 0.0D, movement.f_82481_);
        SurgingWaveGrounding.GroundingResult grounding = SurgingWaveGrounding.resolveStep(
                server, oldPos, horizontalTarget, this,
                pos -> this.isAuthorizedPassThroughBarrier(server, pos, oldPos));
        return grounding.carrierPosition().m_82546_(oldPos);
    }

    /**
     * Before the first travel tick, returns the owner-eye-to-spawn segment that tickTravel will
     * sweep once; null when that sweep is done, in free flight, or without a living owner.
     */
    @Nullable
    public CountermeasureSweep predictedLaunchClearanceForCountermeasure() {
        if (this.launchClearanceChecked || this.reflectedFreeFlight()) {
            return null;
        }

        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        return owner == null ? null : new CountermeasureSweep(owner.m_146892_(), this.m_20182_());
    }

    /**
     * A null movement is treated as zero, which collisionOffsets orients along +Z.
     */
    public Vec3[] predictedCollisionOffsetsForCountermeasure(Vec3 movement) {
        return collisionOffsets(movement == null ? Vec3.f_82478_ : movement,
                this.collisionFormationScale());
    }

    /**
     * Mirrors resolveTravelCollision's surface rules for a segment and reports, as fractions 0 to
     * 1 along it, the nearest hard contact (barrier or block) and the nearest living contact, with
     * NaN for none. Nothing is consumed, damaged or moved. Segments shorter than 1e-5 blocks
     * return NONE.
     */
    public PredictedTerminalContact predictedTerminalContactForCountermeasure(ServerLevel server,
            Vec3 start, Vec3 end) {
        if (server == null || start == null || end == null
                || end.m_82546_(start).m_82556_() < 1.0E-10D) {
            return PredictedTerminalContact.NONE;
        }

        Vec3[] offsets = this.predictedCollisionOffsetsForCountermeasure(end.m_82546_(start));
        LivingEntity owner = this.getOwnerEntity(server);
        SectProtectionDomeHandler.BarrierHit barrier =
                this.findVolumeBarrierHit(server, start, end, owner, offsets);
        double currentSurface;
        double nextSurface;
        double stepAllowance;
        boolean endpointColumnsOnly;
        boolean allowTerrainSupport;
        // Matches the launch-clearance call in tickTravel: surfaces run from the owner's Y to the
        // spawn surface and only the endpoint columns can count as ground.
        if (this.isPredictedLaunchClearance(start, end, owner)) {
            currentSurface = owner.m_20186_();
            nextSurface = end.f_82480_ - SurgingWaveGrounding.CARRIER_HEIGHT;
            stepAllowance = 0.0D;
            endpointColumnsOnly = true;
            allowTerrainSupport = true;
        } else if (this.reflectedFreeFlight()) {
            currentSurface = start.f_82480_;
            nextSurface = end.f_82480_;
            stepAllowance = 0.0D;
            endpointColumnsOnly = false;
            allowTerrainSupport = false;
        } else {
            Vec3 horizontalTarget = new Vec3(end.f_82479_, start.f_82480_, end.f_82481_);
            SurgingWaveGrounding.GroundingResult grounding = SurgingWaveGrounding.resolveStep(
                    server, start, horizontalTarget, this,
                    pos -> this.isAuthorizedPassThroughBarrier(server, pos, start));
            currentSurface = start.f_82480_ - SurgingWaveGrounding.CARRIER_HEIGHT;
            nextSurface = grounding.surfaceY();
            stepAllowance = nextSurface < currentSurface - 1.0E-6D ? 0.0D : SurgingWaveGrounding.MAX_STEP_UP;
            endpointColumnsOnly = false;
            allowTerrainSupport = true;
        }
        BlockHitResult block = this.findVolumeBlockHit(server, start, end, offsets,
                currentSurface, nextSurface, stepAllowance, endpointColumnsOnly, allowTerrainSupport);
        EntityHitResult entity = this.findVolumeEntityHit(server, start, end, offsets);
        // Missing hits become NaN so minFinite and the caller can tell "none" from a real
        // fraction.
        double barrierFraction = barrier == null ? Double.NaN : barrier.fraction();
        double blockFraction = block == null ? Double.NaN
                : collisionFraction(start, end, block.m_82450_());
        double livingFraction = entity == null ? Double.NaN
                : collisionFraction(start, end, entity.m_82450_());
        return new PredictedTerminalContact(
                minFinite(barrierFraction, blockFraction),
                livingFraction);
    }

    /**
     * Minimum that skips non-finite values; example (NaN, 0.3) gives 0.3 and (NaN, NaN) gives NaN.
     */
    private static double minFinite(double first, double second) {
        if (!Double.isFinite(first)) {
            return second;
        }
        if (!Double.isFinite(second)) {
            return first;
        }
        return Math.min(first, second);
    }

    public record CountermeasureSweep(Vec3 start, Vec3 end) {
    }

    /**
     * Fractions along the swept segment; NaN means no contact of that kind.
     */
    public record PredictedTerminalContact(double hardFraction, double livingFraction) {
        private static final PredictedTerminalContact NONE =
                new PredictedTerminalContact(Double.NaN, Double.NaN);
    }

    /**
     * Recognises the clearance segment by its endpoints matching the owner's eye and this wave's
     * position within 1e-4 blocks (squared distance under 1e-8).
     */
    private boolean isPredictedLaunchClearance(Vec3 start, Vec3 end, @Nullable LivingEntity owner) {
        return !this.launchClearanceChecked
                && !this.reflectedFreeFlight()
                && owner != null
                && start.m_82557_(owner.m_146892_()) < 1.0E-8D
                && end.m_82557_(this.m_20182_()) < 1.0E-8D;
    }

    /**
     * Near-zero stored normals fall back to the reversed launch direction.
     */
    public Vec3 impactNormal() {
        Vec3 normal = new Vec3(
                this.f_19804_.m_135370_(DATA_IMPACT_NORMAL_X),
                this.f_19804_.m_135370_(DATA_IMPACT_NORMAL_Y),
                this.f_19804_.m_135370_(DATA_IMPACT_NORMAL_Z));
        return normalizedOrFallback(normal, this.launchDirection().m_82490_(-1.0D));
    }

    /**
     * Zero means not yet assigned; ensureVisualSeed never stores 0.
     */
    public int visualSeed() {
        return this.f_19804_.m_135370_(DATA_VISUAL_SEED);
    }

    /**
     * Falls back to the current position, or the origin if that is not finite, when no finite
     * anchor is stored.
     */
    public Vec3 visualLaunchAnchor() {
        return isFinite(this.visualLaunchAnchor)
                ? this.visualLaunchAnchor
                : finitePosition(this.m_20182_());
    }

    public boolean isEntityImpact() {
        return this.state() == VisualState.IMPACT && this.impactKind() == ImpactKind.ENTITY;
    }

    /**
     * Only a living owner counts; any other owner type gives null.
     */
    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        Entity entity = this.m_19749_();
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Start time -1 marks "no transition yet" for stateAge; the defaults face +Z and point the
     * impact normal up.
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
     * Owner resolution runs first so a client copy can pick up its owner even while frozen. Under
     * time stasis, the server pushes the state start time forward one tick per paused tick so
     * every progress value stays frozen, and nothing else runs, including the base tick.
     */
    @Override
    public void m_8119_() {
        this.resolvePendingOwner();
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            long start = this.stateStartGameTime();
            if (!this.m_9236_().f_46443_ && start >= 0L) {
                this.f_19804_.m_135381_(DATA_STATE_START_TIME, start + 1L);
            }
            return;
        }

        // Captured before the base tick so sweeps start from where the wave stood at the start of
        // this tick.
        Vec3 oldPos = this.m_20182_();
        super.m_8119_();
        // Collision, damage and state changes run only on the server; clients just animate from
        // synced data.
        if (this.m_9236_().f_46443_) {
            return;
        }

        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        switch (this.state()) {
            case TRAVEL -> this.tickTravel(server, oldPos);
            // Impact sounds are scheduled from state age; the entity is removed once
            // IMPACT_LIFETIME ticks have passed.
            case IMPACT -> {
                this.tickImpactSounds(server);
                if (this.stateAge(0.0F) >= IMPACT_LIFETIME) {
                    this.m_146870_();
                }
            }
            case DISSIPATE -> {
                if (this.stateAge(0.0F) >= DISSIPATE_LIFETIME) {
                    this.m_146870_();
                }
            }
        }
    }

    /**
     * Travel ends in DISSIPATE at the current position once more than MAX_LIFETIME travel ticks
     * have passed.
     */
    private void tickTravel(ServerLevel server, Vec3 oldPos) {
        this.lifetime++;
        if (this.lifetime > MAX_LIFETIME) {
            this.beginDissipate(this.m_20182_());
            return;
        }

        // Waves 1 to 3 are born at travel ticks 5, 10 and 15; the sound is placed back along the
        // launch line by the distance covered in the previous ticks, close to where the visual
        // wave forms. From tick 20 a faint loop plays every 10 ticks.
        if (this.lifetime == 5 || this.lifetime == 10 || this.lifetime == 15) {
            Vec3 visualBirth = this.m_20182_().m_82546_(
                    this.launchDirection().m_82490_(this.completedTravelDistance(this.lifetime - 1)));
            playWaveBirthSound(server, visualBirth, this.impactSoundSource(server), this.lifetime / FORMATION_TICKS);
            this.lastWaveBirthSound = this.lifetime / FORMATION_TICKS;
        } else if (this.lifetime >= 20 && this.lifetime % 10 == 0) {
            playTravelLoopSound(server, this.m_20182_(), this.impactSoundSource(server));
        }

        LivingEntity owner = this.getOwnerEntity(server);
        // Evolutions may change velocity while ticking, so the launch direction is rebuilt from
        // the velocity afterwards. A successful split discards this wave; the children carry on.
        if (this.carriedEvolutions != null) {
            this.carriedEvolutions.tickCarried(server, this, owner);
            Vec3 steered = this.m_20184_();
            this.setLaunchDirection(this.reflectedFreeFlight()
                    ? safeDirection(steered)
                    : horizontalLaunchDirection(owner, steered));
            if (this.carriedEvolutions.shouldSplitNow()
                    && this.carriedEvolutions.performSplit(server, this, owner,
                    this::createSplitChild)) {
                this.m_146870_();
                return;
            }
        }

        // Free flight keeps its own speed; grounded travel follows the formation ramp.
        Vec3 movement = this.launchDirection().m_82490_(
                this.reflectedFreeFlight() ? this.reflectedTravelSpeed() : this.currentTravelSpeed());
        // One-time sweep from the owner's eye to the spawn point, so a wave spawned past a wall or
        // barrier hits it instead of starting on the far side. It is marked done even without an
        // owner, and is skipped entirely in free flight.
        if (!this.launchClearanceChecked && !this.reflectedFreeFlight()) {
            this.launchClearanceChecked = true;
            if (owner != null) {
                Vec3 clearanceStart = owner.m_146892_();
                double spawnSurface = oldPos.f_82480_ - SurgingWaveGrounding.CARRIER_HEIGHT;
                if (this.resolveTravelCollision(
                        server,
                        clearanceStart,
                        oldPos,
                        owner,
                        owner.m_20186_(),
                        spawnSurface,
                        0.0D,
                        true,
                        true)) {
                    return;
                }
            }
        }
        // Free flight moves in a straight line with no grounding; the collision check runs before
        // the move, so a hit stops it at the contact.
        if (this.reflectedFreeFlight()) {
            Vec3 newPos = oldPos.m_82549_(movement);
            if (this.resolveTravelCollision(
                    server,
                    oldPos,
                    newPos,
                    owner,
                    oldPos.f_82480_,
                    newPos.f_82480_,
                    0.0D,
                    false,
                    false)) {
                return;
            }
            this.m_20256_(movement);
            this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
            this.updateRotationFromMotion(this.launchDirection());
            return;
        }

        // Grounded step: only the horizontal part of the movement is asked for, and grounding
        // decides the new height. Stepping down gets no step allowance; level ground or a climb
        // gets MAX_STEP_UP.
        Vec3 horizontalTarget = oldPos.m_82520_(movement.f_82479_, 0.0D, movement.f_82481_);
        SurgingWaveGrounding.GroundingResult grounding = SurgingWaveGrounding.resolveStep(
                server, oldPos, horizontalTarget, this,
                pos -> this.isAuthorizedPassThroughBarrier(server, pos, oldPos));
        Vec3 newPos = grounding.carrierPosition();
        double currentSurface = oldPos.f_82480_ - SurgingWaveGrounding.CARRIER_HEIGHT;
        double stepAllowance = grounding.surfaceY() < currentSurface - 1.0E-6D ? 0.0D : SurgingWaveGrounding.MAX_STEP_UP;
        if (this.resolveTravelCollision(
                server,
                oldPos,
                newPos,
                owner,
                currentSurface,
                grounding.surfaceY(),
                stepAllowance,
                false,
                true)) {
            return;
        }
        // A wall that grounding reports but no ray hit still ends the wave, as a block impact on
        // the face turned against travel at the old height.
        if (grounding.blockedByWall() && grounding.wallBlock() != null) {
            Vec3 direction = this.launchDirection();
            Direction face = Direction.m_122372_(
                    (float) -direction.f_82479_,
                    0.0F,
                    (float) -direction.f_82481_);
            Vec3 hit = wallFaceContact(grounding.wallBlock(), direction, oldPos.f_82480_);
            this.onImpact(server, new BlockHitResult(
                    hit,
                    face,
                    grounding.wallBlock(),
                    false));
            return;
        }

        // Velocity is set to the actual displacement, including height changes, before the
        // position is moved.
        this.m_20256_(newPos.m_82546_(oldPos));
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
        this.updateRotationFromMotion(this.launchDirection());
    }

    /**
     * Filter for entity sweeps: server only, living, alive, not spectating and pickable, not the
     * owner (also compared by UUID), not already pierced, and allowed by the soul-state,
     * sect-combat and own-dome rules.
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        if (!super.m_5603_(entity)) {
            return false;
        }

        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return false;
        }

        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_5833_() || !living.m_6087_()) {
            return false;
        }

        if (this.m_150171_(living)) {
            return false;
        }
        Entity ownerEntity = this.m_19749_();
        if (ownerEntity != null && ownerEntity.m_20148_().equals(living.m_20148_())) {
            return false;
        }
        if (this.carriedEvolutions != null
                && this.carriedEvolutions.hasPierced(living.m_20148_())) {
            return false;
        }

        LivingEntity owner = this.getOwnerEntity(server);
        return SoulStateHandler.canOrdinaryAffect(owner, living)
                && SectCombatHandler.canTargetOffensiveEffect(owner, living)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(living, owner);
    }

    /**
     * Split callback: refuses without a living owner or a reachable launch surface at the origin.
     * The child copies damage, scales speed (clamped again by the setter) and takes the child
     * evolution state. Clearance is marked done after launch so the child does not sweep from the
     * far-away owner's eye.
     */
    @Nullable
    private Entity createSplitChild(ServerLevel level, Vec3 origin, Vec3 direction,
                                    double speedScale, TalismanCarriedEvolutions childState) {
        LivingEntity owner = this.getOwnerEntity(level);
        if (owner == null) {
            return null;
        }
        double fallbackSurfaceY = origin.f_82480_ - SurgingWaveGrounding.CARRIER_HEIGHT;
        if (!SurgingWaveGrounding.hasReachableLaunchSurface(
                level, origin, fallbackSurfaceY, this)) {
            return null;
        }
        Vec3 grounded = SurgingWaveGrounding.snapLaunchPosition(
                level, origin, fallbackSurfaceY, this);
        SurgingWaveProjectileEntity child = new SurgingWaveProjectileEntity(level, owner);
        child.setDamage(this.damage);
        child.setTravelSpeedMultiplier(this.travelSpeedMultiplier * speedScale);
        child.attachCarriedEvolutions(childState);
        child.m_6034_(grounded.f_82479_, grounded.f_82480_, grounded.f_82481_);
        child.launch(horizontalLaunchDirection(owner, direction));
        child.launchClearanceChecked = true;
        return child;
    }

    /**
     * Core contact resolution for one step. It returns true when the step ended in an impact or
     * pierce, and false when the wave may move on. Each finder returns its nearest hit along the
     * nine-ray volume, and their fractions are compared with a 1e-6 tolerance.
     */
    private boolean resolveTravelCollision(ServerLevel server,
                                           Vec3 start,
                                           Vec3 end,
                                           @Nullable LivingEntity owner,
                                           double currentSurfaceY,
                                           double nextSurfaceY,
                                           double stepAllowance,
                                           boolean endpointColumnsOnly,
                                           boolean allowTerrainSupport) {
        Vec3[] offsets = collisionOffsets(end.m_82546_(start),
                this.collisionFormationScale());
        SectProtectionDomeHandler.BarrierHit barrierHit =
                this.findVolumeBarrierHit(server, start, end, owner, offsets);
        BlockHitResult blockHit = this.findVolumeBlockHit(
                server, start, end, offsets, currentSurfaceY, nextSurfaceY,
                stepAllowance, endpointColumnsOnly, allowTerrainSupport);
        EntityHitResult entityHit = this.findVolumeEntityHit(server, start, end, offsets);
        if (barrierHit == null && blockHit == null && entityHit == null) {
            return false;
        }

        double barrierFraction = barrierHit == null
                ? Double.POSITIVE_INFINITY : barrierHit.fraction();
        double blockFraction = blockHit == null
                ? Double.POSITIVE_INFINITY
                : collisionFraction(start, end, blockHit.m_82450_());
        double entityFraction = entityHit == null
                ? Double.POSITIVE_INFINITY
                : collisionFraction(start, end, entityHit.m_82450_());
        // If a personal shield hit and a block hit fall on the same shell block at the same
        // fraction, the barrier path wins, so the shield handler rather than the plain block path
        // takes the contact.
        boolean authoritativePersonalCellTie = barrierHit != null
                && barrierHit.isPersonalShield()
                && blockHit != null
                && barrierHit.personalShieldHit() != null
                && barrierHit.personalShieldHit().shellBlockPos().equals(blockHit.m_82425_())
                && Math.abs(blockFraction - barrierFraction) <= 1.0E-6D;
        // On ties within 1e-6, block beats barrier and entity, and barrier beats entity. Example:
        // barrier 0.4, block 0.4, entity 0.2 gives the entity, because the block is not within
        // tolerance of 0.2.
        if (!authoritativePersonalCellTie
                && blockFraction <= barrierFraction + 1.0E-6D
                && blockFraction <= entityFraction + 1.0E-6D) {
            this.onImpact(server, blockHit);
        } else if (barrierFraction <= entityFraction + 1.0E-6D) {
            // If the barrier declines the hit, the nearer of entity and block is used instead;
            // with neither, the step is treated as clear.
            if (!SectProtectionDomeHandler.consumeProjectileBarrierHit(
                    server, barrierHit, this.evolvedBarrierDamage(this.damage), this)) {
                HitResult fallback = entityFraction + 1.0E-6D < blockFraction
                        ? entityHit : blockHit;
                if (fallback == null) {
                    return false;
                }
                this.onImpact(server, fallback);
                return true;
            }
            this.beginImpact(
                    server,
                    barrierHit.hitPos(),
                    ImpactKind.BARRIER,
                    this.barrierNormal(barrierHit),
                    false);
        } else {
            this.onImpact(server, entityHit);
        }
        return true;
    }

    /**
     * Earliest barrier contact over all rays; a later ray replaces the best only if it is more
     * than 1e-7 earlier, so ties keep the earlier offset, starting with the centre ray. Every ray
     * passes the centre start as origin.
     */
    @Nullable
    private SectProtectionDomeHandler.BarrierHit findVolumeBarrierHit(
            ServerLevel server, Vec3 start, Vec3 end, @Nullable LivingEntity owner, Vec3[] offsets) {
        SectProtectionDomeHandler.BarrierHit best = null;
        for (Vec3 offset : offsets) {
            SectProtectionDomeHandler.BarrierHit hit = SectProtectionDomeHandler.findProjectileBarrier(
                    server,
                    this,
                    start.m_82549_(offset),
                    end.m_82549_(offset),
                    owner,
                    0.0D,
                    start);
            if (hit != null && (best == null || hit.fraction() < best.fraction() - 1.0E-7D)) {
                best = hit;
            }
        }
        return best;
    }

    /**
     * The entity's three previous-position fields are set to the sweep start for the duration of
     * the queries and restored in finally, so they survive even if a query throws.
     */
    @Nullable
    private BlockHitResult findVolumeBlockHit(ServerLevel server,
                                              Vec3 start,
                                              Vec3 end,
                                              Vec3[] offsets,
                                              double currentSurfaceY,
                                              double nextSurfaceY,
                                              double stepAllowance,
                                              boolean endpointColumnsOnly,
                                              boolean allowTerrainSupport) {
        double savedXOld = this.f_19790_;
        double savedYOld = this.f_19791_;
        double savedZOld = this.f_19792_;
        this.f_19790_ = start.f_82479_;
        this.f_19791_ = start.f_82480_;
        this.f_19792_ = start.f_82481_;
        try {
            BlockSweepHit best = new BlockSweepHit(null, Double.POSITIVE_INFINITY);
            for (Vec3 offset : offsets) {
                best = nearerBlockHit(server, start, end, offset, best, currentSurfaceY, nextSurfaceY,
                        stepAllowance, endpointColumnsOnly, allowTerrainSupport);
            }
            return best.hit();
        } finally {
            this.f_19790_ = savedXOld;
            this.f_19791_ = savedYOld;
            this.f_19792_ = savedZOld;
        }
    }

    /**
     * Walks one offset ray and keeps the earlier of its hit and current. It may skip up to 16
     * blocks that are passable barriers or count as terrain support before giving up and keeping
     * current. Fractions are measured along the offset ray, which has the same length as the
     * centre ray, so the rays compare directly.
     */
    private BlockSweepHit nearerBlockHit(ServerLevel server, Vec3 start, Vec3 end,
                                         Vec3 offset, BlockSweepHit current,
                                         double currentSurfaceY, double nextSurfaceY,
                                         double stepAllowance, boolean endpointColumnsOnly,
                                         boolean allowTerrainSupport) {
        Vec3 rayStart = start.m_82549_(offset);
        Vec3 rayEnd = end.m_82549_(offset);
        Vec3 rayDirection = rayEnd.m_82546_(rayStart).m_82541_();
        Vec3 cursor = rayStart;
        for (int skipped = 0; skipped < 16; skipped++) {
            BlockHitResult result = server.m_45547_(new ClipContext(
                    cursor, rayEnd, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (result.m_6662_() == HitResult.Type.MISS) {
                return current;
            }

            // A barrier this wave may pass is crossed. The block right behind it is clipped
            // directly, because the next clip would start on its face and could miss it.
            if (this.isAuthorizedPassThroughBarrier(server, result.m_82425_(), start)) {
                Vec3 boundary = advanceToBlockExit(result.m_82450_(), rayEnd, result.m_82425_());
                BlockHitResult adjacentHit = clipAdjacentBlockAfterBarrier(
                        server, boundary, rayEnd, rayDirection, result.m_82425_(), start);
                if (adjacentHit != null) {
                    double fraction = collisionFraction(rayStart, rayEnd, adjacentHit.m_82450_());
                    return fraction < current.fraction()
                            ? new BlockSweepHit(adjacentHit, fraction)
                            : current;
                }

                // Moves the cursor 1e-4 past the exit face, or to the ray end if less is left; the
                // ray stops if the cursor did not move, so it cannot loop in place.
                double remaining = boundary.m_82554_(rayEnd);
                Vec3 advanced = remaining <= 1.0E-4D
                        ? rayEnd
                        : boundary.m_82549_(rayDirection.m_82490_(1.0E-4D));
                if (advanced.m_82557_(cursor) < 1.0E-12D) {
                    return current;
                }
                cursor = advanced;
                continue;
            }

            // Ground the wave is riding on is skipped the same way, so the floor under a grounded
            // wave never counts as a hit.
            if (allowTerrainSupport
                    && isTerrainSupport(server, result, rayStart, rayEnd, currentSurfaceY,
                    nextSurfaceY, stepAllowance, endpointColumnsOnly, start, end)) {
                Vec3 boundary = advanceToBlockExit(result.m_82450_(), rayEnd, result.m_82425_());
                double remaining = boundary.m_82554_(rayEnd);
                Vec3 advanced = remaining <= 1.0E-4D
                        ? rayEnd
                        : boundary.m_82549_(rayDirection.m_82490_(1.0E-4D));
                if (advanced.m_82557_(cursor) < 1.0E-12D) {
                    return current;
                }
                cursor = advanced;
                continue;
            }

            double fraction = collisionFraction(rayStart, rayEnd, result.m_82450_());
            return fraction < current.fraction()
                    ? new BlockSweepHit(result, fraction)
                    : current;
        }

        return current;
    }

    /**
     * Barrier blocks never count as ground, so a wave cannot slide over a shield shell; everything
     * else is decided by SurgingWaveGrounding with the same pass-through rule.
     */
    private boolean isTerrainSupport(ServerLevel server, BlockHitResult hit,
                                     Vec3 rayStart, Vec3 rayEnd,
                                     double currentSurfaceY, double nextSurfaceY,
                                     double stepAllowance, boolean endpointColumnsOnly,
                                     Vec3 sweepOrigin, Vec3 sweepEnd) {
        BlockPos pos = hit.m_82425_();
        if (PersonalSpiritShieldHandler.isPersonalShieldBlock(server, pos)
                || isSectBarrierBlock(server, pos)) {
            return false;
        }
        return SurgingWaveGrounding.isGroundSupport(server, hit, rayStart, rayEnd,
                sweepOrigin, sweepEnd, this, currentSurfaceY, nextSurfaceY, stepAllowance,
                endpointColumnsOnly,
                candidate -> this.isAuthorizedPassThroughBarrier(server, candidate, sweepOrigin));
    }

    /**
     * Contact point on the wall face turned against the dominant horizontal axis of travel.
     * Example: block (10, 64, 5) and travel along +X gives (10, y, 5.5); along -X gives (11, y,
     * 5.5).
     */
    private static Vec3 wallFaceContact(BlockPos blockPos, Vec3 direction, double y) {
        double x = blockPos.m_123341_() + 0.5D;
        double z = blockPos.m_123343_() + 0.5D;
        if (Math.abs(direction.f_82479_) >= Math.abs(direction.f_82481_)) {
            x = direction.f_82479_ >= 0.0D
                    ? blockPos.m_123341_() : blockPos.m_123341_() + 1.0D;
        } else {
            z = direction.f_82481_ >= 0.0D
                    ? blockPos.m_123343_() : blockPos.m_123343_() + 1.0D;
        }
        return new Vec3(x, y, z);
    }

    /**
     * Clips the block just past a crossed barrier. The probe 1e-4 beyond the boundary locates that
     * block; it is skipped if it is the same barrier, another passable barrier or has no collision
     * shape. The clip starts 1e-5 before the boundary so a ray that begins exactly on the face
     * still registers.
     */
    @Nullable
    private BlockHitResult clipAdjacentBlockAfterBarrier(ServerLevel server, Vec3 boundary,
                                                         Vec3 rayEnd, Vec3 direction,
                                                         BlockPos skippedBarrierPos,
                                                         Vec3 sweepOrigin) {
        if (boundary.m_82557_(rayEnd) < 1.0E-12D) {
            return null;
        }
        Vec3 probe = boundary.m_82549_(direction.m_82490_(1.0E-4D));
        BlockPos adjacentPos = BlockPos.m_274446_(probe);
        if (adjacentPos.equals(skippedBarrierPos)
                || this.isAuthorizedPassThroughBarrier(server, adjacentPos, sweepOrigin)) {
            return null;
        }

        BlockState state = server.m_8055_(adjacentPos);
        VoxelShape shape = state.m_60742_(server, adjacentPos, CollisionContext.m_82750_(this));
        if (shape.m_83281_()) {
            return null;
        }
        return shape.m_83220_(
                boundary.m_82546_(direction.m_82490_(1.0E-5D)),
                rayEnd,
                adjacentPos);
    }

    /**
     * Applies only to personal shield blocks and sect barrier blocks; ordinary blocks return
     * false. Sect barriers are checked against the sweep origin, which decides whether the wave is
     * leaving the protected area.
     */
    private boolean isAuthorizedPassThroughBarrier(ServerLevel server, BlockPos blockPos,
                                                   Vec3 sweepOrigin) {
        boolean personalBarrier = PersonalSpiritShieldHandler.isPersonalShieldBlock(server, blockPos);
        boolean sectBarrier = server.m_8055_(blockPos).m_60734_() instanceof SectProtectionBarrierBlock;
        if (!personalBarrier && !sectBarrier) {
            return false;
        }
        return (personalBarrier
                && PersonalSpiritShieldHandler.projectileMayPassPersonalShield(server, blockPos, this))
                || (sectBarrier
                && SectProtectionDomeHandler.projectileMayPassBarrierOutwardFrom(
                server, blockPos, this, sweepOrigin));
    }

    /**
     * Point where the ray leaves the block, found per axis from the face it heads toward. Example:
     * hit (10.0, 64.5, 5.5) in block (10, 64, 5) heading +X gives (11, 64.5, 5.5). The advance is
     * clamped to the remaining length, so it never passes rayEnd.
     */
    private static Vec3 advanceToBlockExit(Vec3 hit, Vec3 rayEnd, BlockPos blockPos) {
        Vec3 remaining = rayEnd.m_82546_(hit);
        double remainingDistance = remaining.m_82553_();
        if (remainingDistance < 1.0E-8D) {
            return rayEnd;
        }

        Vec3 direction = remaining.m_82490_(1.0D / remainingDistance);
        double exitDistance = Double.POSITIVE_INFINITY;
        if (direction.f_82479_ > 1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (blockPos.m_123341_() + 1.0D - hit.f_82479_) / direction.f_82479_);
        } else if (direction.f_82479_ < -1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (blockPos.m_123341_() - hit.f_82479_) / direction.f_82479_);
        }
        if (direction.f_82480_ > 1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (blockPos.m_123342_() + 1.0D - hit.f_82480_) / direction.f_82480_);
        } else if (direction.f_82480_ < -1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (blockPos.m_123342_() - hit.f_82480_) / direction.f_82480_);
        }
        if (direction.f_82481_ > 1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (blockPos.m_123343_() + 1.0D - hit.f_82481_) / direction.f_82481_);
        } else if (direction.f_82481_ < -1.0E-8D) {
            exitDistance = nearerPositive(exitDistance,
                    (blockPos.m_123343_() - hit.f_82481_) / direction.f_82481_);
        }
        if (!Double.isFinite(exitDistance)) {
            exitDistance = remainingDistance;
        }
        double advance = Mth.m_14008_(exitDistance, 0.0D, remainingDistance);
        return hit.m_82549_(direction.m_82490_(advance));
    }

    /**
     * Ignores non-positive and tiny distances, so a hit lying on the exit face does not give a
     * zero-length exit.
     */
    private static double nearerPositive(double current, double candidate) {
        return Double.isFinite(candidate) && candidate > 1.0E-7D
                ? Math.min(current, candidate)
                : current;
    }

    /**
     * Broad box spans every ray, grown by 0.05, and candidates pass through the hit filter. Each
     * candidate gets its earliest fraction over all rays (a ray starting inside its box counts as
     * 0), measured along the centre segment. The nearest wins; ties within 1e-6 go to the box
     * centre closest to start.
     */
    @Nullable
    private EntityHitResult findVolumeEntityHit(ServerLevel server, Vec3 start, Vec3 end, Vec3[] offsets) {
        AABB scan = new AABB(start, end);
        for (Vec3 offset : offsets) {
            scan = scan.m_82367_(new AABB(start.m_82549_(offset), end.m_82549_(offset)));
        }
        scan = scan.m_82400_(0.05D);
        LivingEntity nearest = null;
        Vec3 nearestPoint = null;
        double nearestFraction = Double.POSITIVE_INFINITY;
        double nearestCenterDistance = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : server.m_6443_(LivingEntity.class, scan, this::m_5603_)) {
            AABB contactBox = candidate.m_20191_();
            Vec3 point = null;
            double candidateFraction = Double.POSITIVE_INFINITY;
            for (Vec3 offset : offsets) {
                Vec3 rayStart = start.m_82549_(offset);
                Vec3 rayEnd = end.m_82549_(offset);
                Vec3 rayPoint;
                if (contactBox.m_82390_(rayStart)) {
                    rayPoint = rayStart;
                } else {
                    Optional<Vec3> clipped = contactBox.m_82371_(rayStart, rayEnd);
                    if (clipped.isEmpty()) {
                        continue;
                    }
                    rayPoint = clipped.get();
                }
                double fraction = collisionFraction(start, end, rayPoint);
                if (fraction < candidateFraction) {
                    candidateFraction = fraction;
                    point = rayPoint;
                }
            }
            if (point == null) {
                continue;
            }
            double centerDistance = start.m_82557_(candidate.m_20191_().m_82399_());
            if (candidateFraction < nearestFraction - 1.0E-6D
                    || (Math.abs(candidateFraction - nearestFraction) <= 1.0E-6D
                    && centerDistance < nearestCenterDistance)) {
                nearest = candidate;
                nearestPoint = point;
                nearestFraction = candidateFraction;
                nearestCenterDistance = centerDistance;
            }
        }
        return nearest == null ? null : new EntityHitResult(nearest, nearestPoint);
    }

    /**
     * Nine ray offsets for the wave's cross-section: centre, both side edges, top and bottom
     * edges, and four corners pulled in to 74% sideways and 72% vertically. Example at scale 1
     * heading +Z: x ±0.84, y +1.22 and -0.58, corners (±0.6216, 0.8784) and (±0.6216, -0.4176).
     */
    private static Vec3[] collisionOffsets(Vec3 travel, double formationScale) {
        Vec3 direction = travel.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : travel.m_82541_();
        double horizontalSqr = direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_;
        // Sideways is horizontal and perpendicular to travel; vertical travel falls back to the X
        // axis so the cross product below stays valid.
        Vec3 lateral = horizontalSqr < 1.0E-8D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(direction.f_82481_, 0.0D, -direction.f_82479_).m_82541_();
        Vec3 vertical = direction.m_82537_(lateral).m_82541_();
        double scale = Mth.m_14008_(formationScale, 0.0D, 1.0D);
        Vec3 lateralEdge = lateral.m_82490_(BLOCK_SWEEP_LATERAL_OFFSET * scale);
        Vec3 lateralInset = lateral.m_82490_(BLOCK_SWEEP_LATERAL_OFFSET * 0.74D * scale);
        Vec3 upEdge = vertical.m_82490_(BLOCK_SWEEP_UP_OFFSET * scale);
        Vec3 downEdge = vertical.m_82490_(-BLOCK_SWEEP_DOWN_OFFSET * scale);
        Vec3 upperInset = vertical.m_82490_(BLOCK_SWEEP_UP_OFFSET * 0.72D * scale);
        Vec3 lowerInset = vertical.m_82490_(-BLOCK_SWEEP_DOWN_OFFSET * 0.72D * scale);
        return new Vec3[]{
                Vec3.f_82478_,
                lateralEdge,
                lateralEdge.m_82490_(-1.0D),
                upEdge,
                downEdge,
                lateralInset.m_82549_(upperInset),
                lateralInset.m_82490_(-1.0D).m_82549_(upperInset),
                lateralInset.m_82549_(lowerInset),
                lateralInset.m_82490_(-1.0D).m_82549_(lowerInset)
        };
    }

    /**
     * Collision width grows with formation: 0.18 when the eased value is 0.005 or less, otherwise
     * 0.28 + 0.72 × value, reaching 1 at full formation. Example: formation 0.5 eases to 0.5 twice
     * over, giving 0.64.
     */
    private double collisionFormationScale() {
        float rendererFormation = smoothStep(this.formationProgress(0.0F));
        // 前端轮廓在渲染成形度上再平滑一次。
        float leadFormation = smoothStep(rendererFormation);
        return leadFormation <= 0.005F ? 0.18D : 0.28D + leadFormation * 0.72D;
    }

    /**
     * Projects the hit onto the travel segment and clamps to 0 to 1. Example: start (0,0,0), end
     * (0,0,2), hit (0.5,1,1) gives 0.5; a zero-length segment gives 0.
     */
    private static double collisionFraction(Vec3 start, Vec3 end, Vec3 hit) {
        Vec3 travel = end.m_82546_(start);
        double lengthSqr = travel.m_82556_();
        if (lengthSqr < 1.0E-8D) {
            return 0.0D;
        }
        return Mth.m_14008_(hit.m_82546_(start).m_82526_(travel) / lengthSqr, 0.0D, 1.0D);
    }

    /**
     * Turns one chosen hit into its result: barrier blocks pass evolved damage to their handler,
     * plain blocks stop the wave, and living targets take damage and knockback.
     */
    private void onImpact(ServerLevel server, HitResult result) {
        Vec3 hitPos = result.m_82450_();
        LivingEntity owner = this.getOwnerEntity(server);
        if (result instanceof BlockHitResult blockHit) {
            Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            if (PersonalSpiritShieldHandler.isPersonalShieldBlock(server, blockHit.m_82425_())) {
                PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(
                        server, blockHit.m_82425_(), hitPos, this, this.evolvedBarrierDamage(this.damage));
                this.beginImpact(server, hitPos, ImpactKind.BARRIER, normal, false);
                return;
            }
            if (isSectBarrierBlock(server, blockHit.m_82425_())) {
                SectProtectionDomeHandler.onBarrierTouched(server, blockHit.m_82425_(), hitPos,
                        this.evolvedBarrierDamage(this.damage));
                this.beginImpact(server, hitPos, ImpactKind.BARRIER, normal, false);
                return;
            }
            this.beginImpact(
                    server,
                    hitPos,
                    ImpactKind.BLOCK,
                    normal,
                    false);
            return;
        }

        // The entity rules are checked again here, with the apply-effect sect rule rather than the
        // targeting rule the sweep filter used; a target that fails falls through to a plain block
        // impact.
        if (result instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity target
                && target.m_6084_()
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) {
            ImpactContact contact = this.resolveEntityImpactContact(target, result.m_82450_());
            hitPos = contact.position();
            // Evolutions may rewrite damage per target; health is read before the hit so
            // afterDamage can compare it.
            float outgoing = this.carriedEvolutions == null
                    ? this.damage
                    : this.carriedEvolutions.modifyOutgoingDamage(target, this.damage);
            float healthBefore = target.m_21223_();
            boolean struckTarget = target.m_6469_(
                    SpellDamageSourceHelper.indirectSpell(this, owner), outgoing);
            // Evolution follow-ups run whether or not the damage landed.
            if (this.carriedEvolutions != null) {
                this.carriedEvolutions.afterDamage(
                        server, owner, target, healthBefore, struckTarget, hitPos);
                this.carriedEvolutions.applyContactPull(server, owner, hitPos);
            }
            if (struckTarget) {
                Vec3 direction = this.launchDirection();
                if (!DharmaBodyControlImmunityHandler.isImmune(
                        target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                    // The launch direction is passed negated, so the push follows the wave's
                    // travel; it applies only when damage landed and the target lacks
                    // forced-movement immunity.
                    target.m_147240_(
                            KNOCKBACK_STRENGTH, -direction.f_82479_, -direction.f_82481_);
                    target.f_19864_ = true;
                }
            }
            // A pierce keeps TRAVEL and nudges the wave 0.04 past the contact, staying at carrier
            // height unless in free flight; the hit filter then skips targets hasPierced reports.
            if (this.carriedEvolutions != null
                    && this.carriedEvolutions.tryPierceThrough(target)) {
                Vec3 continuation = this.reflectedFreeFlight()
                        ? hitPos
                        : new Vec3(hitPos.f_82479_, this.m_20182_().f_82480_, hitPos.f_82481_);
                continuation = continuation.m_82549_(this.launchDirection().m_82490_(0.04D));
                this.m_6034_(continuation.f_82479_, continuation.f_82480_, continuation.f_82481_);
                return;
            }
            this.beginImpact(server, hitPos, ImpactKind.ENTITY, contact.normal(), struckTarget);
            return;
        }

        this.beginImpact(
                server,
                hitPos,
                ImpactKind.BLOCK,
                this.launchDirection().m_82490_(-1.0D),
                false);
    }

    /**
     * A block counts as a sect barrier if it is the barrier block itself or a shell block some
     * dome claims.
     */
    private static boolean isSectBarrierBlock(ServerLevel server, BlockPos blockPos) {
        return server.m_8055_(blockPos).m_60734_() instanceof SectProtectionBarrierBlock
                || SectProtectionDomeHandler.domeOwningProtectedShell(server, blockPos) != null;
    }

    /**
     * Picks the box face nearest the swept entry point, with the outward normal; exact ties keep
     * the earlier face in the order -X, +X, -Y, +Y, -Z, +Z. The point is clamped into the box and
     * then pinned to that face. Example: box x 0 to 1, entry x 0.1 and otherwise central gives the
     * -X face at x 0. A non-finite entry uses the fallback.
     */
    private ImpactContact resolveEntityImpactContact(LivingEntity target, Vec3 sweptEntry) {
        AABB targetBox = target.m_20191_();
        AABB sweptTarget = targetBox;
        if (!Double.isFinite(sweptEntry.f_82479_)
                || !Double.isFinite(sweptEntry.f_82480_)
                || !Double.isFinite(sweptEntry.f_82481_)) {
            return this.fallbackEntityImpactContact(targetBox);
        }

        Vec3 point = sweptEntry;
        double best = point.f_82479_ - sweptTarget.f_82288_;
        Vec3 normal = new Vec3(-1.0D, 0.0D, 0.0D);

        double distance = sweptTarget.f_82291_ - point.f_82479_;
        if (distance < best) {
            best = distance;
            normal = new Vec3(1.0D, 0.0D, 0.0D);
        }
        distance = point.f_82480_ - sweptTarget.f_82289_;
        if (distance < best) {
            best = distance;
            normal = new Vec3(0.0D, -1.0D, 0.0D);
        }
        distance = sweptTarget.f_82292_ - point.f_82480_;
        if (distance < best) {
            best = distance;
            normal = new Vec3(0.0D, 1.0D, 0.0D);
        }
        distance = point.f_82481_ - sweptTarget.f_82290_;
        if (distance < best) {
            best = distance;
            normal = new Vec3(0.0D, 0.0D, -1.0D);
        }
        distance = sweptTarget.f_82293_ - point.f_82481_;
        if (distance < best) {
            normal = new Vec3(0.0D, 0.0D, 1.0D);
        }

        double x = Mth.m_14008_(point.f_82479_, targetBox.f_82288_, targetBox.f_82291_);
        double y = Mth.m_14008_(point.f_82480_, targetBox.f_82289_, targetBox.f_82292_);
        double z = Mth.m_14008_(point.f_82481_, targetBox.f_82290_, targetBox.f_82293_);
        if (normal.f_82479_ < 0.0D) {
            x = targetBox.f_82288_;
        } else if (normal.f_82479_ > 0.0D) {
            x = targetBox.f_82291_;
        } else if (normal.f_82480_ < 0.0D) {
            y = targetBox.f_82289_;
        } else if (normal.f_82480_ > 0.0D) {
            y = targetBox.f_82292_;
        } else if (normal.f_82481_ < 0.0D) {
            z = targetBox.f_82290_;
        } else {
            z = targetBox.f_82293_;
        }
        return new ImpactContact(new Vec3(x, y, z), normal);
    }

    /**
     * Uses the dominant axis of the reversed launch direction as the face, with ties going to X
     * and then Y, and places the contact at the centre of that face.
     */
    private ImpactContact fallbackEntityImpactContact(AABB targetBox) {
        Vec3 outward = this.launchDirection().m_82490_(-1.0D);
        double ax = Math.abs(outward.f_82479_);
        double ay = Math.abs(outward.f_82480_);
        double az = Math.abs(outward.f_82481_);
        Vec3 normal;
        if (ax >= ay && ax >= az) {
            normal = new Vec3(Math.copySign(1.0D, outward.f_82479_), 0.0D, 0.0D);
        } else if (ay >= az) {
            normal = new Vec3(0.0D, Math.copySign(1.0D, outward.f_82480_), 0.0D);
        } else {
            normal = new Vec3(0.0D, 0.0D, Math.copySign(1.0D, outward.f_82481_));
        }
        Vec3 center = targetBox.m_82399_();
        Vec3 position = new Vec3(
                normal.f_82479_ < 0.0D
                        ? targetBox.f_82288_
                        : normal.f_82479_ > 0.0D ? targetBox.f_82291_ : center.f_82479_,
                normal.f_82480_ < 0.0D
                        ? targetBox.f_82289_
                        : normal.f_82480_ > 0.0D ? targetBox.f_82292_ : center.f_82480_,
                normal.f_82481_ < 0.0D
                        ? targetBox.f_82290_
                        : normal.f_82481_ > 0.0D ? targetBox.f_82293_ : center.f_82481_);
        return new ImpactContact(position, normal);
    }

    /**
     * For a dome hit the normal points from the dome's block centre out through the hit point;
     * otherwise, or if that is near zero, it is the reversed launch direction.
     */
    private Vec3 barrierNormal(SectProtectionDomeHandler.BarrierHit hit) {
        if (hit.dome() != null) {
            Vec3 center = Vec3.m_82512_(hit.dome().m_58899_());
            return normalizedOrFallback(hit.hitPos().m_82546_(center), this.launchDirection().m_82490_(-1.0D));
        }
        return this.launchDirection().m_82490_(-1.0D);
    }

    /**
     * Only a travelling wave can begin an impact, so the first contact wins and later calls do
     * nothing. It freezes position and motion, records the travel ticks for cascade spacing, and
     * plays wave 0 at once, marking it played.
     */
    private void beginImpact(ServerLevel server, Vec3 pos, ImpactKind kind, Vec3 normal,
                             boolean heavy) {
        if (this.state() != VisualState.TRAVEL) {
            return;
        }
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.f_19804_.m_135381_(DATA_TRAVEL_TICKS_AT_IMPACT, Math.max(0, this.lifetime));
        this.transitionTo(VisualState.IMPACT, kind, normal);
        this.lastImpactSoundWave = 0;
        playImpactWaveSound(server, pos, this.impactSoundSource(server), 0, heavy);
    }

    /**
     * Timeout end: no sound, and the normal faces back along the launch direction.
     */
    private void beginDissipate(Vec3 pos) {
        if (this.state() != VisualState.TRAVEL) {
            return;
        }
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.transitionTo(VisualState.DISSIPATE, ImpactKind.TIMEOUT, this.launchDirection().m_82490_(-1.0D));
    }

    /**
     * Waves not yet born in travel (impact before tick 15) get their birth sound one tick before
     * their impact delay; then each wave's impact sound plays once its delay is reached. Example:
     * impact at travel tick 6 gives spacing 0.682, so wave 2 is born at 5.82 and strikes at 6.82,
     * and wave 3 strikes at 10.23.
     */
    private void tickImpactSounds(ServerLevel server) {
        float age = this.stateAge(0.0F);
        for (int wave = this.lastWaveBirthSound + 1; wave < VISUAL_WAVE_COUNT; wave++) {
            float birthAge = Math.max(0.0F, this.impactWaveDelayTicks(wave) - 1.0F);
            if (age + 1.0E-4F < birthAge) {
                break;
            }
            playWaveBirthSound(server, this.m_20182_(), this.impactSoundSource(server), wave);
            this.lastWaveBirthSound = wave;
        }

        for (int wave = this.lastImpactSoundWave + 1; wave < VISUAL_WAVE_COUNT; wave++) {
            if (age + 1.0E-4F < this.impactWaveDelayTicks(wave)) {
                break;
            }
            // The last wave, and every wave of an entity impact, plays heavier.
            playImpactWaveSound(
                    server,
                    this.m_20182_(),
                    this.impactSoundSource(server),
                    wave,
                    wave == VISUAL_WAVE_COUNT - 1 || this.isEntityImpact());
            this.lastImpactSoundWave = wave;
        }
    }

    /**
     * Every transition restamps the start time at the current game time, so progress for the new
     * state starts at zero on all clients.
     */
    private void transitionTo(VisualState nextState, ImpactKind kind, Vec3 normal) {
        this.f_19804_.m_135381_(DATA_STATE, nextState.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_TIME, this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_IMPACT_KIND, kind.networkId());
        this.setImpactNormal(normalizedOrFallback(normal, this.launchDirection().m_82490_(-1.0D)));
    }

    /**
     * Lerps from 0.28 to 1 of SPEED × multiplier by formation; at multiplier 1 that is 0.1848 up
     * to 0.66.
     */
    private double currentTravelSpeed() {
        double formation = this.formationProgress(0.0F);
        return SPEED * this.travelSpeedMultiplier
                * Mth.m_14139_(formation, INITIAL_SPEED_FACTOR, 1.0D);
    }

    /**
     * Reuses the current speed in free flight; a near-zero or non-finite velocity falls back to
     * the ramped speed.
     */
    private double reflectedTravelSpeed() {
        double speed = this.m_20184_().m_82553_();
        return Double.isFinite(speed) && speed >= 1.0E-4D
                ? speed
                : this.currentTravelSpeed();
    }

    /**
     * Sums the per-tick ramped speeds for ages 1 to ticks, replaying straight-line travel. Example
     * at multiplier 1 with 2 ticks: 0.2342 + 0.3521 ≈ 0.586 blocks.
     */
    private double completedTravelDistance(int ticks) {
        double distance = 0.0D;
        for (int age = 1; age <= Math.max(0, ticks); age++) {
            float progress = Mth.m_14036_(age / (float) FORMATION_TICKS, 0.0F, 1.0F);
            double formation = smoothStep(progress);
            distance += SPEED * this.travelSpeedMultiplier
                    * Mth.m_14139_(formation, INITIAL_SPEED_FACTOR, 1.0D);
        }
        return distance;
    }

    /**
     * Estimates a missing launch anchor by stepping back along the launch direction by the
     * distance of the travel ticks so far (clamped 0 to 52). It keeps the higher of the two Y
     * values and returns the current position if the result is not finite.
     */
    private Vec3 legacyVisualLaunchAnchor() {
        Vec3 current = finitePosition(this.m_20182_());
        int completedTicks = Mth.m_14045_(this.lifetime, 0, MAX_LIFETIME);
        Vec3 projected = current.m_82546_(
                this.launchDirection().m_82490_(this.completedTravelDistance(completedTicks)));
        if (!isFinite(projected)) {
            return current;
        }

        return new Vec3(projected.f_82479_,
                Math.max(current.f_82480_, projected.f_82480_),
                projected.f_82481_);
    }

    private void restoreVisualLaunchAnchor(Vec3 anchor) {
        this.visualLaunchAnchor = isFinite(anchor)
                ? anchor
                : this.legacyVisualLaunchAnchor();
    }

    private static Vec3 finitePosition(Vec3 position) {
        return isFinite(position) ? position : Vec3.f_82478_;
    }

    private static boolean isFinite(@Nullable Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Cubic ease 3v² - 2v³: 0 stays 0, 0.5 stays 0.5, 1 stays 1; callers clamp the input first.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Branches on the reflected flag, so callers set that flag first; grounded directions are
     * flattened, using the owner's yaw as the fallback.
     */
    private void setLaunchDirection(Vec3 direction) {
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        Vec3 dir = this.reflectedFreeFlight()
                ? safeDirection(direction)
                : horizontalLaunchDirection(owner, direction);
        this.f_19804_.m_135381_(DATA_LAUNCH_X, (float) dir.f_82479_);
        this.f_19804_.m_135381_(DATA_LAUNCH_Y, (float) dir.f_82480_);
        this.f_19804_.m_135381_(DATA_LAUNCH_Z, (float) dir.f_82481_);
    }

    private void setImpactNormal(Vec3 normal) {
        this.f_19804_.m_135381_(DATA_IMPACT_NORMAL_X, (float) normal.f_82479_);
        this.f_19804_.m_135381_(DATA_IMPACT_NORMAL_Y, (float) normal.f_82480_);
        this.f_19804_.m_135381_(DATA_IMPACT_NORMAL_Z, (float) normal.f_82481_);
    }

    private static Vec3 normalizedOrFallback(Vec3 value, Vec3 fallback) {
        if (value.m_82556_() >= 1.0E-6D) {
            return value.m_82541_();
        }
        return safeDirection(fallback);
    }

    /**
     * Zero marks an unassigned seed, so a random draw of 0 is stored as 1; an existing seed is
     * never replaced.
     */
    private void ensureVisualSeed() {
        if (this.visualSeed() != 0) {
            return;
        }

        int seed = this.f_19796_.m_188502_();
        if (seed == 0) {
            seed = 1;
        }
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, seed);
    }

    /**
     * Client only: the owner id from spawn data is retried on every tick until that entity is in
     * the client level, then cleared.
     */
    private void resolvePendingOwner() {
        if (!this.m_9236_().f_46443_ || this.pendingOwnerEntityId == 0 || this.m_19749_() != null) {
            return;
        }

        Entity owner = this.m_9236_().m_6815_(this.pendingOwnerEntityId);
        if (owner != null) {
            this.m_5602_(owner);
            this.pendingOwnerEntityId = 0;
        }
    }

    /**
     * An ownerless wave, or one cast by a player, plays under the player sound category; any other
     * living owner uses the hostile category.
     */
    private SoundSource impactSoundSource(ServerLevel server) {
        LivingEntity owner = this.getOwnerEntity(server);
        return owner == null || owner instanceof Player
                ? SoundSource.PLAYERS
                : SoundSource.HOSTILE;
    }

    /**
     * Three layered sounds at fixed volume and pitch for the cast.
     */
    public static void playLaunchSound(ServerLevel server, Vec3 pos, SoundSource source) {
        server.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_12517_,
                source,
                0.58F,
                1.18F);
        server.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_11822_,
                source,
                0.18F,
                1.48F);
        server.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_12278_,
                source,
                0.34F,
                1.24F);
    }

    /**
     * Each later wave is louder and lower. Example wave 3: volume 0.64 at pitch 0.94, second layer
     * 0.3328 at pitch 0.89.
     */
    private static void playWaveBirthSound(ServerLevel server, Vec3 pos, SoundSource source, int waveIndex) {
        float strength = 0.28F + waveIndex * 0.12F;
        server.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_12278_,
                source,
                strength,
                1.18F - waveIndex * 0.08F);
        server.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_12517_,
                source,
                strength * 0.52F,
                1.10F - waveIndex * 0.07F);
    }

    private static void playTravelLoopSound(ServerLevel server, Vec3 pos, SoundSource source) {
        server.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_11822_,
                source,
                0.10F,
                1.72F);
    }

    /**
     * Volume grows by 0.16 per wave plus 0.08 when heavy; pitch falls by 0.09 per wave. Example
     * heavy wave 3: 1.04 at pitch 0.85, plus the extra low layer only the last wave gets.
     */
    private static void playImpactWaveSound(ServerLevel server,
                                            Vec3 pos,
                                            SoundSource source,
                                            int waveIndex,
                                            boolean heavy) {
        float strength = 0.48F + waveIndex * 0.16F + (heavy ? 0.08F : 0.0F);
        server.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_12278_,
                source,
                strength,
                1.12F - waveIndex * 0.09F);
        server.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_12518_,
                source,
                strength * 0.42F,
                1.18F - waveIndex * 0.08F);
        if (waveIndex == VISUAL_WAVE_COUNT - 1) {
            server.m_6263_(
                    null,
                    pos.f_82479_,
                    pos.f_82480_,
                    pos.f_82481_,
                    SoundEvents.f_11913_,
                    source,
                    0.18F,
                    0.62F);
        }
    }

    /**
     * Yaw is atan2(x, z) and pitch is atan2(-y, horizontal length), both in degrees
     * (57.2957763671875 is 180/π). Example: (1, 0, 0) gives yaw 90 and pitch 0.
     */
    private void updateRotationFromMotion(Vec3 movement) {
        final Vec3 dir = safeDirection(movement);

        float yaw = (float) (Mth.m_14136_(dir.f_82479_, dir.f_82481_) * 57.2957763671875D);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        float pitch = (float) (Mth.m_14136_(-dir.f_82480_, horizontal) * 57.2957763671875D);
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }

    /**
     * Restores from saved data and accepts tags that lack the newer keys. A missing clearance flag
     * counts as done once the wave has travelled. A missing speed multiplier is 1, and any loaded
     * value is clamped as in the setter.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        this.lifetime = tag.m_128451_("lifetime");
        this.damage = tag.m_128441_("damage") ? tag.m_128457_("damage") : this.damage;
        double loadedSpeedMultiplier = tag.m_128441_("travel_speed_multiplier")
                ? tag.m_128459_("travel_speed_multiplier")
                : 1.0D;
        this.travelSpeedMultiplier = Double.isFinite(loadedSpeedMultiplier)
                ? Mth.m_14008_(loadedSpeedMultiplier, 0.25D, 3.375D)
                : 1.0D;
        this.launchClearanceChecked = tag.m_128441_("launch_clearance_checked")
                ? tag.m_128471_("launch_clearance_checked")
                : this.lifetime > 0;

        VisualState loadedState;
        long loadedStart;
        // State start is an absolute game time. Tags without visual_state rebuild it from the
        // impacted flag and impact_ticks, or as travel backdated by up to FORMATION_TICKS so
        // formation continues.
        if (tag.m_128441_("visual_state")) {
            loadedState = VisualState.fromNetworkId(tag.m_128445_("visual_state"));
            loadedStart = tag.m_128441_("state_start_game_time")
                    ? tag.m_128454_("state_start_game_time")
                    : this.m_9236_().m_46467_();
        } else if (tag.m_128471_("impacted")) {
            loadedState = VisualState.IMPACT;
            loadedStart = this.m_9236_().m_46467_() - Math.max(0, tag.m_128451_("impact_ticks"));
        } else {
            loadedState = VisualState.TRAVEL;
            int visualFlightTicks = Math.min(FORMATION_TICKS, Math.max(0, this.lifetime));
            loadedStart = this.m_9236_().m_46467_() - visualFlightTicks;
        }
        this.f_19804_.m_135381_(DATA_STATE, loadedState.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_TIME, loadedStart);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, tag.m_128441_("visual_seed") ? tag.m_128451_("visual_seed") : 0);

        // Restored before setLaunchDirection, which reads it to decide whether to flatten the
        // direction.
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT,
                tag.m_128471_("reflected_free_flight"));

        // Launch direction comes from the saved vector, else the current motion if not near zero,
        // else the entity's yaw and pitch.
        Vec3 loadedLaunch;
        if (tag.m_128441_("launch_x") && tag.m_128441_("launch_y") && tag.m_128441_("launch_z")) {
            loadedLaunch = new Vec3(tag.m_128457_("launch_x"), tag.m_128457_("launch_y"), tag.m_128457_("launch_z"));
        } else if (this.m_20184_().m_82556_() >= 1.0E-6D) {
            loadedLaunch = this.m_20184_();
        } else {
            double yaw = this.m_146908_() * ((float) Math.PI / 180F);
            double pitch = this.m_146909_() * ((float) Math.PI / 180F);
            double horizontal = Math.cos(pitch);
            loadedLaunch = new Vec3(
                    Math.sin(yaw) * horizontal,
                    -Math.sin(pitch),
                    Math.cos(yaw) * horizontal);
        }
        this.setLaunchDirection(loadedLaunch);

        // The anchor and impact normal are rebuilt after the launch direction, since both fall
        // back to values derived from it.
        if (tag.m_128441_("visual_launch_x")
                && tag.m_128441_("visual_launch_y")
                && tag.m_128441_("visual_launch_z")) {
            this.restoreVisualLaunchAnchor(new Vec3(
                    tag.m_128459_("visual_launch_x"),
                    tag.m_128459_("visual_launch_y"),
                    tag.m_128459_("visual_launch_z")));
        } else {
            this.visualLaunchAnchor = this.legacyVisualLaunchAnchor();
        }

        ImpactKind loadedKind = tag.m_128441_("impact_kind")
                ? ImpactKind.fromNetworkId(tag.m_128445_("impact_kind"))
                : loadedState == VisualState.IMPACT ? ImpactKind.BLOCK : ImpactKind.NONE;
        this.f_19804_.m_135381_(DATA_IMPACT_KIND, loadedKind.networkId());
        this.f_19804_.m_135381_(DATA_TRAVEL_TICKS_AT_IMPACT,
                tag.m_128441_("impact_travel_ticks")
                        ? tag.m_128451_("impact_travel_ticks")
                        : loadedState == VisualState.IMPACT ? Math.max(0, this.lifetime) : 0);
        this.setImpactNormal(normalizedOrFallback(
                new Vec3(
                        tag.m_128457_("impact_normal_x"),
                        tag.m_128457_("impact_normal_y"),
                        tag.m_128457_("impact_normal_z")),
                this.launchDirection().m_82490_(-1.0D)));
        // Missing sound markers default to "no impact sound played" and to the births already due
        // at this lifetime, capped at wave 3.
        this.lastImpactSoundWave = tag.m_128441_("last_impact_sound_wave")
                ? tag.m_128451_("last_impact_sound_wave")
                : -1;
        this.lastWaveBirthSound = tag.m_128441_("last_wave_birth_sound")
                ? tag.m_128451_("last_wave_birth_sound")
                : Mth.m_14045_(this.lifetime / FORMATION_TICKS, 0, VISUAL_WAVE_COUNT - 1);
        // Evolutions are restored only if saved; the seed is ensured last in case the saved one
        // was 0 or missing.
        this.carriedEvolutions = tag.m_128441_("CarriedEvolutions")
                ? TalismanCarriedEvolutions.load(tag.m_128469_("CarriedEvolutions")) : null;
        this.ensureVisualSeed();
    }

    /**
     * Writes every key the loader reads, with launch direction and normal as floats and the anchor
     * as doubles.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("lifetime", this.lifetime);
        tag.m_128350_("damage", this.damage);
        tag.m_128347_("travel_speed_multiplier", this.travelSpeedMultiplier);
        tag.m_128379_("launch_clearance_checked", this.launchClearanceChecked);
        tag.m_128344_("visual_state", this.state().networkId());
        tag.m_128356_("state_start_game_time", this.stateStartGameTime());
        tag.m_128405_("visual_seed", this.visualSeed());
        tag.m_128379_("reflected_free_flight", this.reflectedFreeFlight());

        Vec3 launch = this.launchDirection();
        tag.m_128350_("launch_x", (float) launch.f_82479_);
        tag.m_128350_("launch_y", (float) launch.f_82480_);
        tag.m_128350_("launch_z", (float) launch.f_82481_);

        Vec3 visualLaunch = this.visualLaunchAnchor();
        tag.m_128347_("visual_launch_x", visualLaunch.f_82479_);
        tag.m_128347_("visual_launch_y", visualLaunch.f_82480_);
        tag.m_128347_("visual_launch_z", visualLaunch.f_82481_);

        tag.m_128344_("impact_kind", this.impactKind().networkId());
        tag.m_128405_("impact_travel_ticks", this.travelTicksAtImpact());
        tag.m_128405_("last_wave_birth_sound", this.lastWaveBirthSound);
        tag.m_128405_("last_impact_sound_wave", this.lastImpactSoundWave);
        Vec3 normal = this.impactNormal();
        tag.m_128350_("impact_normal_x", (float) normal.f_82479_);
        tag.m_128350_("impact_normal_y", (float) normal.f_82480_);
        tag.m_128350_("impact_normal_z", (float) normal.f_82481_);
        if (this.carriedEvolutions != null) {
            tag.m_128365_("CarriedEvolutions", this.carriedEvolutions.save());
        }
    }

    /**
     * Returns false for the same query the hit filter requires targets to pass.
     */
    @Override
    public boolean m_6087_() {
        return false;
    }

    /**
     * Uses the Forge spawning packet so writeSpawnData's payload reaches the client.
     */
    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private record BlockSweepHit(@Nullable BlockHitResult hit, double fraction) {
    }

    private record ImpactContact(Vec3 position, Vec3 normal) {
    }

    /**
     * Field order here must match readSpawnData exactly; the owner goes last as a network id, with
     * 0 for none.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.damage);
        buffer.writeDouble(this.travelSpeedMultiplier);
        buffer.m_130130_(this.lifetime);
        buffer.writeByte(this.state().networkId());
        buffer.writeLong(this.stateStartGameTime());
        buffer.writeInt(this.visualSeed());
        buffer.writeBoolean(this.reflectedFreeFlight());
        Vec3 launch = this.launchDirection();
        buffer.writeFloat((float) launch.f_82479_);
        buffer.writeFloat((float) launch.f_82480_);
        buffer.writeFloat((float) launch.f_82481_);
        Vec3 visualLaunch = this.visualLaunchAnchor();
        buffer.writeDouble(visualLaunch.f_82479_);
        buffer.writeDouble(visualLaunch.f_82480_);
        buffer.writeDouble(visualLaunch.f_82481_);
        buffer.writeByte(this.impactKind().networkId());
        buffer.m_130130_(this.travelTicksAtImpact());
        Vec3 normal = this.impactNormal();
        buffer.writeFloat((float) normal.f_82479_);
        buffer.writeFloat((float) normal.f_82480_);
        buffer.writeFloat((float) normal.f_82481_);
        buffer.writeBoolean(this.launchClearanceChecked);
        Entity owner = this.m_19749_();
        buffer.m_130130_(owner == null ? 0 : owner.m_19879_());
    }

    /**
     * Reads in writeSpawnData's order. The reflected flag is set before the launch direction, the
     * speed is clamped again, and owner resolution is tried at once and retried each tick if the
     * owner is not present yet.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.damage = buffer.readFloat();
        double loadedSpeedMultiplier = buffer.readDouble();
        this.travelSpeedMultiplier = Double.isFinite(loadedSpeedMultiplier)
                ? Mth.m_14008_(loadedSpeedMultiplier, 0.25D, 3.375D)
                : 1.0D;
        this.lifetime = buffer.m_130242_();
        this.f_19804_.m_135381_(DATA_STATE, buffer.readByte());
        this.f_19804_.m_135381_(DATA_STATE_START_TIME, buffer.readLong());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, buffer.readInt());
        this.f_19804_.m_135381_(DATA_REFLECTED_FREE_FLIGHT, buffer.readBoolean());
        this.setLaunchDirection(new Vec3(
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()));
        this.restoreVisualLaunchAnchor(new Vec3(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()));
        this.f_19804_.m_135381_(DATA_IMPACT_KIND, buffer.readByte());
        this.f_19804_.m_135381_(DATA_TRAVEL_TICKS_AT_IMPACT, buffer.m_130242_());
        this.setImpactNormal(normalizedOrFallback(
                new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                this.launchDirection().m_82490_(-1.0D)));
        this.launchClearanceChecked = buffer.readBoolean();
        this.pendingOwnerEntityId = buffer.m_130242_();
        this.resolvePendingOwner();
    }
}
