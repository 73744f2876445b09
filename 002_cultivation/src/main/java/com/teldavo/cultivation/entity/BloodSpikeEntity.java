/*
 * Moves a blood-spike projectile on the server in straight steps. Each step is checked for a
 * protection barrier, a blocking block and a hittable living entity, and the spike acts on
 * whichever comes first. Flight ends once the travelled distance reaches MAX_RANGE, the update
 * count passes MAX_LIFETIME, or the speed drops to nothing; expiry leaves a small dust puff.
 * Launch direction and visual seed live in synced entity data, while damage, distance used, owner
 * and carried evolutions are fields that go to NBT and into the spawn payload. Optional
 * TalismanCarriedEvolutions can scale damage, split the spike into children, pull on contact and
 * let it pierce a victim.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.event.BloodSpikeHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Physical projectile representation of a blood spike. */
public final class BloodSpikeEntity extends Projectile implements IEntityAdditionalSpawnData {
    /**
     * Speed that launch sets, in blocks per update; with MAX_RANGE 24, a straight flight at this
     * speed ends after 10 full steps (2.4 × 10 = 24).
     */
    public static final double SPEED = 2.4D;
    public static final double MAX_RANGE = 24.0D;

    /**
     * Caps updates independently of range, so a spike slowed by evolutions or reflection can
     * expire here before it uses up MAX_RANGE.
     */
    private static final int MAX_LIFETIME = 40;
    /**
     * Reach handed to the dome barrier search for every movement segment.
     */
    public static final double BARRIER_REACH_RADIUS = 0.42D;
    /**
     * Grows the swept entity-scan box on each side, so targets beside the path are considered as
     * well as those on it.
     */
    private static final double COLLISION_INFLATION = 0.38D;
    /**
     * Squared-length threshold: points this close count as the same point, and reflection
     * velocities shorter than 1e-4 are rejected.
     */
    private static final double COLLISION_EPSILON_SQR = 1.0E-8D;
    /**
     * Tolerance when comparing hit fractions; an entity and a block at effectively the same
     * fraction resolve to the entity.
     */
    private static final double CONTACT_FRACTION_EPSILON = 1.0E-7D;
    /**
     * Serves as the minimum speed kept after reflection, the nudge past a barrier block's exit
     * face, and the slack for treating the range as used up.
     */
    private static final double ADVANCE_EPSILON = 1.0E-4D;
    /**
     * Number of passable barrier blocks one ray-cast may step over before the next barrier block
     * it meets is returned as blocking.
     */
    private static final int MAX_AUTHORIZED_BARRIER_SKIPS = 16;

    /**
     * Zero means the seed is unset, so the setters store 1 whenever 0 is asked for.
     */
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(BloodSpikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Launch direction components, synced so that both sides agree; the default is +z (0,0,1).
     */
    private static final EntityDataAccessor<Float> DATA_LAUNCH_X =
            SynchedEntityData.m_135353_(BloodSpikeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Y =
            SynchedEntityData.m_135353_(BloodSpikeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Z =
            SynchedEntityData.m_135353_(BloodSpikeEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Dark red dust used for both impacts and expiry.
     */
    private static final DustParticleOptions BLOOD_DUST =
            new DustParticleOptions(new Vector3f(0.48F, 0.012F, 0.022F), 1.0F);

    /**
     * Kept next to the direct owner, so the owner can still be found by UUID after the direct
     * reference is missing, for example after loading from NBT.
     */
    @Nullable private UUID ownerUuid;
    /**
     * Numeric id of an owner that has not been looked up yet; 0 means none.
     */
    private int pendingOwnerEntityId;
    /**
     * Base damage; setDamage keeps it finite and non-negative.
     */
    private float damage = 15.0F;
    /**
     * Number of server updates that have run so far.
     */
    private int lifetime;
    /**
     * Distance used so far, out of MAX_RANGE.
     */
    private double travelledDistance;
    /**
     * Null when the spike carries no evolutions; each use checks for null first.
     */
    @Nullable private TalismanCarriedEvolutions carriedEvolutions;

    /**
     * Scales damage only for barrier hits; for example, 15 with a multiplier of 2 becomes 30
     * against a barrier.
     */
    private float evolvedBarrierDamage(float baseDamage) {
        return carriedEvolutions == null
                ? baseDamage
                : baseDamage * carriedEvolutions.barrierDamageMultiplier();
    }

    /**
     * Accepts null to drop any evolutions; split children receive their own state through this.
     */
    public void attachCarriedEvolutions(@Nullable TalismanCarriedEvolutions carried) {
        this.carriedEvolutions = carried;
    }

    /**
     * Constructor used by the entity type; owner, direction and speed are set afterwards through
     * setBloodOwner and launch.
     */
    public BloodSpikeEntity(EntityType<? extends BloodSpikeEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Also records the owner's UUID and numeric id through setBloodOwner.
     */
    public BloodSpikeEntity(Level level, LivingEntity owner) {
        this(ModEntities.BLOOD_SPIKE.get(), level);
        setBloodOwner(owner);
    }

    /**
     * Always returns a unit vector. Null, non-finite or near-zero input (squared length under
     * 1e-6) falls back to +z (0,0,1), so callers never normalize a zero vector.
     */
    public static Vec3 safeDirection(@Nullable Vec3 direction) {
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
     * Offsets a caster point by 0.86 along the cleaned direction and by -0.12 on y; for example,
     * direction (0,0,1) shifts the point by (0,-0.12,0.86).
     */
    public static Vec3 launchPosition(LivingEntity caster, Vec3 direction) {
        Vec3 normalized = safeDirection(direction);
        return caster.m_146892_().m_82549_(normalized.m_82490_(0.86D)).m_82520_(0.0D, -0.12D, 0.0D);
    }

    /**
     * Sets the direct owner and caches both its UUID and numeric id; null clears both.
     */
    public void setBloodOwner(@Nullable LivingEntity owner) {
        m_5602_(owner);
        this.ownerUuid = owner == null ? null : owner.m_20148_();
        this.pendingOwnerEntityId = owner == null ? 0 : owner.m_19879_();
    }

    @Nullable public UUID ownerUuid() { return ownerUuid; }

    /**
     * Tries the direct owner first, if it is living, and refreshes the UUID from it. Otherwise it
     * looks the UUID up in the level, re-setting the direct owner and pending id on success. It
     * returns null when neither step yields a living entity.
     */
    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        Entity directOwner = m_19749_();
        if (directOwner instanceof LivingEntity living) {
            this.ownerUuid = living.m_20148_();
            return living;
        }
        if (ownerUuid == null) return null;
        Entity resolved = level.m_8791_(ownerUuid);
        if (resolved instanceof LivingEntity living) {
            m_5602_(living);
            pendingOwnerEntityId = living.m_19879_();
            return living;
        }
        return null;
    }

    /**
     * NaN, infinities and negatives all become 0; for example, -3 is stored as 0.
     */
    public void setDamage(float damage) {
        this.damage = Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F;
    }
    public float damage() { return damage; }
    public double travelledDistance() { return travelledDistance; }
    /**
     * Never negative; for example, after 20 travelled it returns 4.
     */
    public double remainingRange() { return Math.max(0.0D, MAX_RANGE - travelledDistance); }

    public int visualSeed() { return this.f_19804_.m_135370_(DATA_VISUAL_SEED); }
    /**
     * Zero is reserved for "unset", so a requested 0 is stored as 1.
     */
    public void setVisualSeed(int visualSeed) {
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, visualSeed == 0 ? 1 : visualSeed);
    }

    /**
     * Re-normalizes the synced floats, so a zero or corrupt value still gives a unit vector.
     */
    public Vec3 launchDirection() {
        return safeDirection(new Vec3(
                this.f_19804_.m_135370_(DATA_LAUNCH_X),
                this.f_19804_.m_135370_(DATA_LAUNCH_Y),
                this.f_19804_.m_135370_(DATA_LAUNCH_Z)));
    }

    /**
     * Stores the cleaned direction, picks a seed if none is set, sets velocity to SPEED along the
     * direction and aligns the rotation. Split children call this before their position and
     * velocity are overridden.
     */
    public void launch(Vec3 direction) {
        Vec3 normalized = safeDirection(direction);
        setLaunchDirection(normalized);
        ensureVisualSeed();
        m_20256_(normalized.m_82490_(SPEED));
        updateRotationFromMotion(normalized);
        this.f_19812_ = true;
    }

    /**
     * Hands the spike to a new owner and redirects it. The call is ignored when the owner or
     * velocity is null, or the velocity's squared length is under 1e-8. Damage is scaled by the
     * multiplier, floored at 0. Speed keeps the given velocity's length, with ADVANCE_EPSILON as
     * the minimum.
     */
    public void applySpellReflection(
            LivingEntity newOwner,
            Vec3 newVelocity,
            float damageMultiplier) {
        if (newOwner == null
                || newVelocity == null
                || newVelocity.m_82556_() < COLLISION_EPSILON_SQR) {
            return;
        }
        setBloodOwner(newOwner);
        setDamage(this.damage * Math.max(0.0F, damageMultiplier));
        Vec3 direction = safeDirection(newVelocity);
        setLaunchDirection(direction);
        m_20256_(direction.m_82490_(Math.max(ADVANCE_EPSILON, newVelocity.m_82553_())));
        updateRotationFromMotion(direction);
        this.f_19812_ = true;
    }

    /**
     * Defaults are seed 0 (unset) and direction +z.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, 0);
        this.f_19804_.m_135372_(DATA_LAUNCH_X, 0.0F);
        this.f_19804_.m_135372_(DATA_LAUNCH_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_LAUNCH_Z, 1.0F);
    }

    /**
     * Each update resolves the owner on both sides, and stasis may skip the rest. On the server it
     * then checks lifetime, speed and range, runs evolution hooks, and tests one segment of at
     * most remainingRange against barrier, entity and block contacts before moving.
     */
    @Override
    public void m_8119_() {
        resolvePendingOwner();
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;

        // Captured before the parent update runs; the segment for this update is measured from
        // this point.
        Vec3 oldPosition = m_20182_();
        super.m_8119_();
        // Clients stop here; movement and hits are decided only on the server.
        if (m_9236_().f_46443_) return;
        if (!(m_9236_() instanceof ServerLevel level)) return;

        // The check below uses >, so the update that raises lifetime to 41 is the first to expire.
        this.lifetime++;
        Vec3 movement = m_20184_();
        double speed = movement.m_82553_();
        double remainingRange = remainingRange();
        if (this.lifetime > MAX_LIFETIME || !isFinite(movement)
                || speed < 1.0E-6D || remainingRange <= ADVANCE_EPSILON) {
            expire(level, oldPosition);
            return;
        }
        LivingEntity owner = getOwnerEntity(level);
        // Evolutions may change the velocity or split the spike; after a successful split the
        // parent is removed and only the children go on.
        if (carriedEvolutions != null) {
            carriedEvolutions.tickCarried(level, this, owner);
            if (carriedEvolutions.shouldSplitNow()
                    && carriedEvolutions.performSplit(
                    level, this, owner, this::createSplitChild)) {
                this.m_146870_();
                return;
            }
            // Read again because tickCarried may have changed the velocity.
            movement = m_20184_();
            speed = movement.m_82553_();
            if (speed < 1.0E-6D) {
                expire(level, oldPosition);
                return;
            }
        }
        // Shortens the last step so it ends exactly at MAX_RANGE; for example, speed 2.4 with 1.0
        // left scales the movement by 1.0/2.4, giving a step of length 1.0.
        double travel = Math.min(speed, remainingRange);
        Vec3 delta = movement.m_82490_(travel / speed);
        Vec3 newPosition = oldPosition.m_82549_(delta);
        Vec3 velocity = delta;
        // Velocity becomes this step's actual delta, including any shortening.
        m_20256_(velocity);

        // All three searches use the same segment, and each result becomes a fraction along it; a
        // missing hit counts as infinity.
        SectProtectionDomeHandler.BarrierHit barrierHit =
                SectProtectionDomeHandler.findProjectileBarrier(
                        level, this, oldPosition, newPosition, owner, BARRIER_REACH_RADIUS);
        // The segment start also serves as the point from which outward passage through a sect
        // barrier is judged.
        BlockHitResult blockHit = firstBlockingBlock(
                level, oldPosition, newPosition, oldPosition);
        EntityHitResult entityHit = firstEntityHit(level, oldPosition, newPosition, delta);
        double barrierFraction = barrierHit == null
                ? Double.POSITIVE_INFINITY
                : barrierHit.fraction();
        double blockFraction = blockHit == null
                ? Double.POSITIVE_INFINITY
                : segmentFraction(oldPosition, newPosition, blockHit.m_82450_());
        double entityFraction = entityHit == null
                ? Double.POSITIVE_INFINITY
                : segmentFraction(oldPosition, newPosition, entityHit.m_82450_());
        // The entity wins when it lies at most CONTACT_FRACTION_EPSILON farther along than the
        // block; otherwise the block hit, which may be null, is the terminal hit.
        HitResult terminalHit = entityHit != null
                && entityFraction <= blockFraction + CONTACT_FRACTION_EPSILON
                ? entityHit : blockHit;

        // A barrier counts only if it comes before the terminal contact and the dome accepts the
        // hit; if the dome refuses, the entity and block checks below still run.
        if (barrierPrecedesTerminal(
                level, this, oldPosition, newPosition, barrierHit, terminalHit)) {
            if (SectProtectionDomeHandler.consumeProjectileBarrierHit(
                    level, barrierHit, evolvedBarrierDamage(damage), this)) {
                Vec3 contact = barrierHit.hitPos();
                // Adds only the part of the step up to the barrier, clamped to 0..1; for example,
                // a fraction of 0.25 on a 2.4 step adds 0.6.
                travelledDistance += travel * Math.max(
                        0.0D, Math.min(1.0D, barrierFraction));
                m_6034_(contact.f_82479_, contact.f_82480_, contact.f_82481_);
                spawnImpactPresentation(level, contact, false);
                this.m_146870_();
                return;
            }
        }

        // An entity contact wins when it lies no farther along the segment than the block contact.
        if (entityHit != null
                && entityFraction <= blockFraction + CONTACT_FRACTION_EPSILON) {
            Vec3 contact = entityHit.m_82450_();
            // Distance to the contact, never more than the step length.
            travelledDistance += Math.min(travel, oldPosition.m_82554_(contact));
            m_6034_(contact.f_82479_, contact.f_82480_, contact.f_82481_);
            resolveEntityImpact(level, owner, entityHit, contact);
            return;
        }
        if (blockHit != null) {
            Vec3 contact = blockHit.m_82450_();
            travelledDistance += Math.min(travel, oldPosition.m_82554_(contact));
            m_6034_(contact.f_82479_, contact.f_82480_, contact.f_82481_);
            resolveBlockImpact(level, blockHit, contact);
            return;
        }

        // No contact was found, so the whole step is taken.
        travelledDistance += travel;
        m_6034_(newPosition.f_82479_, newPosition.f_82480_, newPosition.f_82481_);
        updateRotationFromMotion(velocity);
        // The epsilon lets a total that rounds just short of 24 still expire; for example,
        // 23.99995 + 0.0001 ≥ 24.
        if (travelledDistance + ADVANCE_EPSILON >= MAX_RANGE) expire(level, newPosition);
    }

    /** True when the barrier is reached before the terminal entity or block contact. */
    private static boolean barrierPrecedesTerminal(
            ServerLevel level,
            Entity projectile,
            Vec3 start,
            Vec3 end,
            @Nullable SectProtectionDomeHandler.BarrierHit barrier,
            @Nullable HitResult terminalHit) {
        return barrier != null
                && !PersonalSpiritShieldHandler.terminalContactPrecedesProjectileBarrier(
                level, projectile, start, end, barrier, terminalHit);
    }

    /**
     * Projects the point onto start→end and returns its fraction, clamped to 0..1; a zero-length
     * segment returns 0. For example, start (0,0,0), end (2,0,0) and point (0.5,1,0) give a dot
     * product of 1 over a squared length of 4, so 0.25.
     */
    private static double segmentFraction(
            Vec3 start, Vec3 end, Vec3 point) {
        Vec3 movement = end.m_82546_(start);
        double lengthSqr = movement.m_82556_();
        if (lengthSqr <= 1.0E-12D) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D,
                point.m_82546_(start).m_82526_(movement) / lengthSqr));
    }

    @Nullable
    private EntityHitResult firstEntityHit(
            ServerLevel level, Vec3 start, Vec3 end, Vec3 movement) {
        // The scan box is the current bounding box extended by the movement and inflated by
        // COLLISION_INFLATION; the predicate below filters the candidates.
        AABB scan = this.m_20191_().m_82369_(movement).m_82400_(COLLISION_INFLATION);
        return ProjectileUtil.m_37304_(
                level, this, start, end, scan, this::m_5603_);
    }

    /**
     * Only a LivingEntity that passes the state and stasis checks qualifies, and only when a
     * living owner resolves. An ownerless spike hits no entity, and the owner itself is always
     * excluded.
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        if (!(this.m_9236_() instanceof ServerLevel level)
                || !(entity instanceof LivingEntity target)
                || !target.m_6084_()
                || target.m_213877_()
                || target.m_5833_()
                || !target.m_6087_()
                || TimeStasisHandler.isEntityStopped(target)) {
            return false;
        }
        LivingEntity owner = getOwnerEntity(level);
        return owner != null && owner != target
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner);
    }

    /**
     * Ray-casts from start to end, stepping through barrier blocks this spike may
     * pass, at most MAX_AUTHORIZED_BARRIER_SKIPS times.
     */
    @Nullable
    private BlockHitResult firstBlockingBlock(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            Vec3 authoritativeBarrierStart) {
        // A zero-length segment has nothing to hit.
        Vec3 movement = end.m_82546_(start);
        if (movement.m_82556_() < 1.0E-12D) return null;
        Vec3 direction = movement.m_82541_();
        Vec3 raycastStart = start;
        // Makes up to MAX_AUTHORIZED_BARRIER_SKIPS + 1 casts. Each passable barrier block moves
        // the start just past its exit face before casting again. A non-passable block, the last
        // attempt, or no forward progress returns that hit.
        for (int attempt = 0; attempt <= MAX_AUTHORIZED_BARRIER_SKIPS; attempt++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    raycastStart, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() == HitResult.Type.MISS) return null;
            BlockPos blockPos = hit.m_82425_();
            if (!mayPassBarrierBlock(level, blockPos, authoritativeBarrierStart)) return hit;
            if (attempt == MAX_AUTHORIZED_BARRIER_SKIPS) return hit;
            Vec3 exit = advanceToBlockExit(hit.m_82450_(), end, blockPos, direction);
            // Snaps to the end when the exit lies within 1e-4 of it.
            if (exit.m_82557_(end) <= COLLISION_EPSILON_SQR) {
                exit = end;
            } else {
                // Step just past the exit face.
                exit = exit.m_82549_(direction.m_82490_(ADVANCE_EPSILON));
            }
            // Stops a loop in place when the exit point did not move.
            if (exit.m_82557_(raycastStart) <= COLLISION_EPSILON_SQR) return hit;
            raycastStart = exit;
        }
        return null;
    }

    /**
     * Personal shield blocks are checked first and decide on their own; sect barrier blocks are
     * judged from barrierStart; every other block blocks.
     */
    private boolean mayPassBarrierBlock(
            ServerLevel level,
            BlockPos blockPos,
            Vec3 barrierStart) {
        if (PersonalSpiritShieldHandler.isPersonalShieldBlock(level, blockPos)) {
            return PersonalSpiritShieldHandler.projectileMayPassPersonalShield(
                    level, blockPos, this);
        }
        if (level.m_8055_(blockPos).m_60734_()
                instanceof SectProtectionBarrierBlock) {
            return SectProtectionDomeHandler.projectileMayPassBarrierOutwardFrom(
                    level, blockPos, this, barrierStart);
        }
        return false;
    }

    /**
     * Applies evolution damage changes and lets BloodSpikeHandler resolve the hit, then runs the
     * evolution follow-ups. The spike is removed unless a carried evolution lets it pierce the
     * victim. A non-living hit only shows impact effects.
     */
    private void resolveEntityImpact(
            ServerLevel level, @Nullable LivingEntity owner,
            EntityHitResult hit, Vec3 contact) {
        boolean damagedBody = false;
        LivingEntity piercedVictim = null;
        if (hit.m_82443_() instanceof LivingEntity target) {
            float outgoingDamage = carriedEvolutions == null ? damage :
                    carriedEvolutions.modifyOutgoingDamage(target, damage);
            // Health is read before the hit so that evolutions can compare it afterwards.
            float healthBefore = target.m_21223_();
            BloodSpikeHandler.TargetHitResult result =
                    BloodSpikeHandler.resolveTargetHit(
                            level, this, owner, target, contact, outgoingDamage);
            damagedBody = result.damagedBody();
            if (carriedEvolutions != null) {
                carriedEvolutions.afterDamage(
                        level, owner, target, healthBefore, damagedBody, contact);
                carriedEvolutions.applyContactPull(level, owner, contact);
                piercedVictim = target;
            }
        }
        spawnImpactPresentation(level, contact, damagedBody);
        // piercedVictim is set only when evolutions exist, so carriedEvolutions is non-null here;
        // on a pierce the spike stays alive at the contact point.
        if (piercedVictim != null
                && carriedEvolutions.tryPierceThrough(piercedVictim)) {
            return;
        }
        this.m_146870_();
    }

    /**
     * Factory handed to performSplit; it returns null without a living owner. The child copies
     * base damage, takes its own evolution state, and launches along the direction to get a seed
     * and rotation. It is then placed at origin with speed max(0.3, parent speed) × speedScale;
     * for example, a parent speed of 0.2 and a scale of 0.8 give 0.24.
     */
    @Nullable
    private Entity createSplitChild(ServerLevel level, Vec3 origin,
                                    Vec3 direction, double speedScale,
                                    TalismanCarriedEvolutions childState) {
        LivingEntity owner = getOwnerEntity(level);
        if (owner == null) return null;
        BloodSpikeEntity child = new BloodSpikeEntity(level, owner);
        child.damage = this.damage;
        child.attachCarriedEvolutions(childState);
        child.launch(direction);
        child.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        child.m_20256_(direction.m_82490_(
                Math.max(0.3D, m_20184_().m_82553_()) * speedScale));
        return child;
    }

    /**
     * Personal shield hits receive base damage, sect barrier hits receive evolution-scaled damage,
     * and other blocks only show effects. The spike is removed in every case.
     */
    private void resolveBlockImpact(ServerLevel level, BlockHitResult hit, Vec3 contact) {
        BlockPos blockPos = hit.m_82425_();
        if (PersonalSpiritShieldHandler.isPersonalShieldBlock(level, blockPos)) {
            PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(
                    level, blockPos, contact, this, damage);
        } else if (isSectBarrierBlock(level, blockPos)) {
            SectProtectionDomeHandler.onBarrierTouched(
                    level, blockPos, contact, evolvedBarrierDamage(damage));
        }
        spawnImpactPresentation(level, contact, false);
        this.m_146870_();
    }

    /**
     * Counts both the barrier block itself and any position that a dome reports as part of its
     * protected shell.
     */
    private static boolean isSectBarrierBlock(ServerLevel level, BlockPos blockPos) {
        return level.m_8055_(blockPos).m_60734_() instanceof SectProtectionBarrierBlock
                || SectProtectionDomeHandler.domeOwningProtectedShell(level, blockPos) != null;
    }

    /**
     * Body hits get more dust (22 instead of 12), a faster spread, an extra particle burst and
     * louder, lower sounds. The sound source is PLAYERS for a player or a missing owner, and
     * HOSTILE otherwise.
     */
    private void spawnImpactPresentation(
            ServerLevel level, Vec3 contact, boolean bodyHit) {
        int bloodCount = bodyHit ? 22 : 12;
        level.m_8767_(BLOOD_DUST, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                bloodCount, 0.34D, 0.30D, 0.34D, bodyHit ? 0.065D : 0.035D);
        if (bodyHit) {
            level.m_8767_(ParticleTypes.f_123798_, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    6, 0.28D, 0.22D, 0.28D, 0.08D);
        }
        LivingEntity owner = getOwnerEntity(level);
        SoundSource source = owner == null || owner instanceof Player
                ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_12388_, source, bodyHit ? 0.76F : 0.48F, bodyHit ? 0.52F : 0.78F);
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_12313_, source, bodyHit ? 0.58F : 0.28F, 0.62F);
    }

    /**
     * Used when the range, lifetime or speed runs out: the spike leaves a five-particle puff and
     * is removed.
     */
    private void expire(ServerLevel level, Vec3 position) {
        level.m_8767_(BLOOD_DUST, position.f_82479_, position.f_82480_, position.f_82481_,
                5, 0.16D, 0.14D, 0.16D, 0.018D);
        this.m_146870_();
    }

    /**
     * Cleans the direction again, so the stored floats always form a unit vector.
     */
    private void setLaunchDirection(Vec3 direction) {
        Vec3 normalized = safeDirection(direction);
        this.f_19804_.m_135381_(DATA_LAUNCH_X, (float) normalized.f_82479_);
        this.f_19804_.m_135381_(DATA_LAUNCH_Y, (float) normalized.f_82480_);
        this.f_19804_.m_135381_(DATA_LAUNCH_Z, (float) normalized.f_82481_);
    }

    /**
     * Picks a random non-zero seed only once; an existing seed is kept, so a relaunch keeps the
     * same look.
     */
    private void ensureVisualSeed() {
        if (visualSeed() != 0) return;
        int seed = this.f_19796_.m_188502_();
        setVisualSeed(seed == 0 ? 1 : seed);
    }

    /**
     * Runs on both sides. It looks up the pending numeric id in the level and, once that resolves
     * to a living entity, sets the owner and clears the id; otherwise it tries again on the next
     * call.
     */
    private void resolvePendingOwner() {
        if (m_19749_() != null || pendingOwnerEntityId <= 0) return;
        Entity entity = m_9236_().m_6815_(pendingOwnerEntityId);
        if (entity instanceof LivingEntity living) {
            m_5602_(living);
            this.ownerUuid = living.m_20148_();
            pendingOwnerEntityId = 0;
        }
    }

    /**
     * Derives yaw and pitch in degrees from the unit direction, where the factor turns radians
     * into degrees; for example, (0,0,1) gives a yaw of 0 and a pitch of 0.
     */
    private void updateRotationFromMotion(Vec3 movement) {
        Vec3 direction = safeDirection(movement);
        float yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875D);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875D);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    private static boolean isFinite(Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }

    /**
     * For each axis with a non-negligible direction, computes the distance along the direction to
     * the block's far face on that axis. It takes the nearest non-negative distance, clamped to
     * what is left before rayEnd. For example, hit (3.2,0.5,0.5) in block (3,0,0) heading (1,0,0)
     * gives (4 - 3.2)/1 = 0.8, so the exit is (4.0,0.5,0.5).
     */
    private static Vec3 advanceToBlockExit(
            Vec3 hit, Vec3 rayEnd, BlockPos blockPos, Vec3 direction) {
        double remainingDistance = hit.m_82554_(rayEnd);
        if (remainingDistance < COLLISION_EPSILON_SQR) return rayEnd;
        double exitDistance = Double.POSITIVE_INFINITY;
        if (direction.f_82479_ > 1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance,
                    (blockPos.m_123341_() + 1.0D - hit.f_82479_) / direction.f_82479_);
        } else if (direction.f_82479_ < -1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance,
                    (blockPos.m_123341_() - hit.f_82479_) / direction.f_82479_);
        }
        if (direction.f_82480_ > 1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance,
                    (blockPos.m_123342_() + 1.0D - hit.f_82480_) / direction.f_82480_);
        } else if (direction.f_82480_ < -1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance,
                    (blockPos.m_123342_() - hit.f_82480_) / direction.f_82480_);
        }
        if (direction.f_82481_ > 1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance,
                    (blockPos.m_123343_() + 1.0D - hit.f_82481_) / direction.f_82481_);
        } else if (direction.f_82481_ < -1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance,
                    (blockPos.m_123343_() - hit.f_82481_) / direction.f_82481_);
        }
        // With no usable axis, the whole remaining distance is used.
        if (!Double.isFinite(exitDistance)) exitDistance = remainingDistance;
        return hit.m_82549_(direction.m_82490_(Mth.m_14008_(
                exitDistance, 0.0D, remainingDistance)));
    }

    /**
     * Ignores non-finite or clearly negative candidates; small negatives within
     * CONTACT_FRACTION_EPSILON count as 0.
     */
    private static double nearerPositive(double current, double candidate) {
        if (!Double.isFinite(candidate)
                || candidate < -CONTACT_FRACTION_EPSILON) return current;
        return Math.min(current, Math.max(0.0D, candidate));
    }

    /**
     * Missing or invalid fields fall back to defaults: damage keeps its current value,
     * travelledDistance is clamped to 0..24, and the direction defaults to +z. The owner is
     * restored only as a UUID; getOwnerEntity finds the entity later.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.lifetime = Math.max(0, tag.m_128451_("lifetime"));
        this.damage = tag.m_128441_("damage") && Float.isFinite(tag.m_128457_("damage"))
                ? Math.max(0.0F, tag.m_128457_("damage")) : this.damage;
        this.travelledDistance = tag.m_128441_("travelledDistance")
                ? Mth.m_14008_(tag.m_128459_("travelledDistance"), 0.0D, MAX_RANGE) : 0.0D;
        if (tag.m_128403_("owner")) this.ownerUuid = tag.m_128342_("owner");
        setVisualSeed(tag.m_128441_("visualSeed") ? tag.m_128451_("visualSeed") : visualSeed());
        setLaunchDirection(new Vec3(
                tag.m_128441_("launchX") ? tag.m_128459_("launchX") : 0.0D,
                tag.m_128441_("launchY") ? tag.m_128459_("launchY") : 0.0D,
                tag.m_128441_("launchZ") ? tag.m_128459_("launchZ") : 1.0D));
        this.carriedEvolutions = TalismanCarriedEvolutions.load(
                tag.m_128469_("CarriedEvolutions"));
    }

    /**
     * Writes the same keys the reader expects; evolutions are written only when present.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("lifetime", lifetime);
        tag.m_128350_("damage", damage);
        tag.m_128347_("travelledDistance", travelledDistance);
        if (ownerUuid != null) tag.m_128362_("owner", ownerUuid);
        tag.m_128405_("visualSeed", visualSeed());
        Vec3 direction = launchDirection();
        tag.m_128347_("launchX", direction.f_82479_);
        tag.m_128347_("launchY", direction.f_82480_);
        tag.m_128347_("launchZ", direction.f_82481_);
        if (carriedEvolutions != null) {
            tag.m_128365_("CarriedEvolutions", carriedEvolutions.save());
        }
    }

    /**
     * The field order must match readSpawnData exactly. The owner's numeric id is written plus one
     * so that 0 can mean no owner; for example, id 57 is sent as 58.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeFloat(damage);
        buffer.writeInt(lifetime);
        buffer.writeDouble(travelledDistance);
        buffer.writeInt(visualSeed());
        Vec3 direction = launchDirection();
        buffer.writeDouble(direction.f_82479_);
        buffer.writeDouble(direction.f_82480_);
        buffer.writeDouble(direction.f_82481_);
        Vec3 velocity = m_20184_();
        buffer.writeDouble(velocity.f_82479_);
        buffer.writeDouble(velocity.f_82480_);
        buffer.writeDouble(velocity.f_82481_);
        buffer.writeBoolean(ownerUuid != null);
        if (ownerUuid != null) buffer.m_130077_(ownerUuid);
        Entity owner = m_19749_();
        buffer.m_130130_(owner == null ? 0 : owner.m_19879_() + 1);
    }

    /**
     * Reads the fields in the order they were written and clamps each again. The decoded owner id
     * is resolved at once, and again on later updates if the owner is not present yet.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        setDamage(buffer.readFloat());
        this.lifetime = Math.max(0, buffer.readInt());
        this.travelledDistance = Mth.m_14008_(buffer.readDouble(), 0.0D, MAX_RANGE);
        setVisualSeed(buffer.readInt());
        setLaunchDirection(new Vec3(
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        m_20256_(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        this.ownerUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
        int encodedOwnerId = buffer.m_130242_();
        this.pendingOwnerEntityId = encodedOwnerId <= 0 ? 0 : encodedOwnerId - 1;
        resolvePendingOwner();
    }

    @Override public boolean m_6087_() { return true; }
    /**
     * Uses the Forge spawning packet so that the additional spawn data above is sent along with
     * the entity.
     */
    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
