/*
 * Moves a straight-flying blood spike on the server: each call of m_8119_ clips the motion to the
 * range left, tests the segment against protection barriers, targetable living entities and
 * blocks, then resolves the nearest contact through the handler classes and discards the spike.
 * Passable barrier blocks are skipped by clipping again past them. The owner is kept as a direct
 * reference, a UUID and a pending entity id, so it can be recovered after tag loading or spawning
 * on a client. Launch direction and a visual seed live in synced data, while damage, lifetime and
 * travelled distance are copied through the tag and the spawn buffer in a fixed order.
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

/**
 * 凝血杀伐术的血刺弹体：短寿命、直线飞行，视觉由暗红尘埃粒子构成。
 *
 * <p>每 tick 先比较护罩、实体与方块三种命中，取最近者；护罩命中在距离相同时优先。</p>
 */
public final class BloodSpikeEntity extends Projectile implements IEntityAdditionalSpawnData {
    /**
     * Distance per move at launch; at this speed a spike uses up MAX_RANGE in 10 moves.
     */
    public static final double SPEED = 2.40D;
    /**
     * Cap on the summed travelledDistance; remainingRange and the step clipping in m_8119_ keep
     * the total from going past it.
     */
    public static final double MAX_RANGE = 24.0D;

    /**
     * Server-side move limit; lifetime is incremented before the check, so the spike expires on
     * its 41st server call even if range is left, which matters mostly for slow reflected spikes.
     */
    private static final int MAX_LIFETIME = 40;
    public static final double BARRIER_REACH_RADIUS = 0.42D;
    /**
     * Grows the swept bounding box on every side before the entity scan, so entities grazing the
     * path are still tested.
     */
    private static final double COLLISION_INFLATION = 0.38D;
    /**
     * Tolerance on squared distances: a barrier wins ties against blocks and entities, an entity
     * wins ties against a block, and a cursor that moved less than this counts as stuck.
     */
    private static final double COLLISION_EPSILON_SQR = 1.0E-8D;
    /**
     * Nudge past a block face so the next clip starts outside the skipped block; also the floor
     * for reflected speed and the range left below which the spike expires.
     */
    private static final double ADVANCE_EPSILON = 1.0E-4D;
    /**
     * At most 16 passable barrier blocks are skipped per segment, which means up to 17 clips; a
     * passable barrier found on the last clip is reported as blocking.
     */
    private static final int MAX_AUTHORIZED_BARRIER_SKIPS = 16;

    /**
     * A seed of 0 means not yet assigned, which is why setVisualSeed never stores 0.
     */
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(BloodSpikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Launch direction components, always written through safeDirection and defaulting to (0, 0,
     * 1).
     */
    private static final EntityDataAccessor<Float> DATA_LAUNCH_X =
            SynchedEntityData.m_135353_(BloodSpikeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Y =
            SynchedEntityData.m_135353_(BloodSpikeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Z =
            SynchedEntityData.m_135353_(BloodSpikeEntity.class, EntityDataSerializers.f_135029_);

    private static final DustParticleOptions BLOOD_DUST =
            new DustParticleOptions(new Vector3f(0.48F, 0.012F, 0.022F), 1.0F);

    /**
     * Persisted owner identity; survives tag save and load, and lets getOwnerEntity find the owner
     * when the direct reference is gone.
     */
    @Nullable
    private UUID ownerUuid;
    /**
     * Entity id still waiting to be attached as owner; 0 means none, and resolvePendingOwner
     * clears it once the entity is found.
     */
    private int pendingOwnerEntityId;
    /**
     * Default damage, kept when a loaded tag has no valid damage value.
     */
    private float damage = 15.0F;
    private int lifetime;
    /**
     * Sum of the distances actually moved, clamped to [0, MAX_RANGE] when loaded or received.
     */
    private double travelledDistance;

    /**
     * Constructor for the entity type; without a later launch the synced defaults apply: seed 0
     * and direction (0, 0, 1).
     */
    public BloodSpikeEntity(EntityType<? extends BloodSpikeEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Binds the registered BLOOD_SPIKE type and fills all three owner fields through
     * setBloodOwner.
     */
    public BloodSpikeEntity(Level level, LivingEntity owner) {
        this(ModEntities.BLOOD_SPIKE.get(), level);
        setBloodOwner(owner);
    }

    /**
     * Null input, any non-finite component or a squared length below 1.0E-6 all fall back to (0,
     * 0, 1); otherwise the vector goes through m_82541_. Example: (0, 0.0005, 0) has squared
     * length 2.5E-7, so it becomes (0, 0, 1).
     */
    public static Vec3 safeDirection(@Nullable Vec3 direction) {
        if (direction == null || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_) || !Double.isFinite(direction.f_82481_)) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        // 长度平方低于 1.0E-6 时退回水平正向。
        return direction.m_82556_() < 1.0E-6D
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : direction.m_82541_();
    }

    /**
     * Start point lies 0.86 along the safe direction from the caster point given by m_146892_,
     * then 0.12 lower.
     */
    public static Vec3 launchPosition(LivingEntity caster, Vec3 direction) {
        Vec3 d = safeDirection(direction);
        return caster.m_146892_().m_82549_(d.m_82490_(0.86D)).m_82520_(0.0D, -0.12D, 0.0D);
    }

    /**
     * Sets the direct owner, UUID and pending id together; null clears all three, leaving pending
     * id 0 for none.
     */
    public void setBloodOwner(@Nullable LivingEntity owner) {
        this.m_5602_(owner);
        this.ownerUuid = owner == null ? null : owner.m_20148_();
        this.pendingOwnerEntityId = owner == null ? 0 : owner.m_19879_();
    }

    @Nullable
    public UUID ownerUuid() {
        return ownerUuid;
    }

    /**
     * Prefers the direct owner and refreshes the stored UUID from it; failing that, looks the UUID
     * up in the server level and reattaches the found entity with its id. A null result makes
     * m_5603_ reject every target.
     */
    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        var direct = this.m_19749_();
        if (direct instanceof LivingEntity living) {
            this.ownerUuid = living.m_20148_();
            return living;
        }
        if (ownerUuid == null) {
            return null;
        }
        var loaded = level.m_8791_(ownerUuid);
        if (loaded instanceof LivingEntity living) {
            this.m_5602_(living);
            this.pendingOwnerEntityId = living.m_19879_();
            return living;
        }
        return null;
    }

    /**
     * NaN or infinity becomes 0 and negatives clamp to 0; e.g. -3 gives 0, 20 stays 20.
     */
    public void setDamage(float damage) {
        this.damage = Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F;
    }

    public float damage() {
        return damage;
    }

    public double travelledDistance() {
        return travelledDistance;
    }

    /**
     * Never negative; e.g. travelledDistance 23.1 leaves 0.9.
     */
    public double remainingRange() {
        return Math.max(0.0D, MAX_RANGE - travelledDistance);
    }

    public int visualSeed() {
        return this.f_19804_.m_135370_(DATA_VISUAL_SEED);
    }

    /**
     * 0 is reserved for unassigned, so an incoming 0 is stored as 1.
     */
    public void setVisualSeed(int visualSeed) {
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, visualSeed == 0 ? 1 : visualSeed);
    }

    /**
     * Rebuilds the direction from the synced float components and sanitises it again, so an
     * all-zero or non-finite synced value reads as (0, 0, 1).
     */
    public Vec3 launchDirection() {
        return safeDirection(new Vec3(
                this.f_19804_.m_135370_(DATA_LAUNCH_X),
                this.f_19804_.m_135370_(DATA_LAUNCH_Y),
                this.f_19804_.m_135370_(DATA_LAUNCH_Z)));
    }

    /**
     * Records the sanitised direction, assigns a seed if none is set, sets motion to that
     * direction times SPEED and turns the rotation to match.
     */
    public void launch(Vec3 direction) {
        Vec3 d = safeDirection(direction);
        setLaunchDirection(d);
        ensureVisualSeed();
        this.m_20256_(d.m_82490_(SPEED));
        updateRotationFromMotion(d);
        this.f_19812_ = true;
    }

    /**
     * 反射血刺：换主人、按倍率缩放伤害，并以新速度重新飞行。
     */
    public void applySpellReflection(LivingEntity newOwner, Vec3 newVelocity, float damageMultiplier) {
        // A null owner, a null velocity or a velocity with squared length under 1.0E-8 leaves the
        // spike unchanged.
        if (newOwner == null || newVelocity == null || newVelocity.m_82556_() < 1.0E-8D) {
            return;
        }
        setBloodOwner(newOwner);
        // Negative multipliers become 0; e.g. damage 15 with multiplier 1.5 gives 22.5.
        setDamage(this.damage * Math.max(0.0F, damageMultiplier));
        Vec3 d = safeDirection(newVelocity);
        setLaunchDirection(d);
        // Uses the length of newVelocity rather than SPEED, floored at ADVANCE_EPSILON; lifetime
        // and travelledDistance are not reset, so the reflected spike only has the range it had
        // left.
        this.m_20256_(d.m_82490_(Math.max(ADVANCE_EPSILON, newVelocity.m_82553_())));
        updateRotationFromMotion(d);
        this.f_19812_ = true;
    }

    /**
     * Synced defaults: seed 0 for unassigned and direction (0, 0, 1), matching the safeDirection
     * fallback.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, 0);
        this.f_19804_.m_135372_(DATA_LAUNCH_X, 0.0F);
        this.f_19804_.m_135372_(DATA_LAUNCH_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_LAUNCH_Z, 1.0F);
    }

    /**
     * Owner resolution runs on both sides; a time-stasis pause returns before anything else, so
     * lifetime does not count while stopped. Movement and hit tests run only on a ServerLevel.
     */
    @Override
    public void m_8119_() {
        resolvePendingOwner();
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }

        // Taken before super.m_8119_ so the segment is measured from where this call began.
        Vec3 oldPosition = m_20182_();
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }

        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        lifetime++;
        Vec3 velocity = m_20184_();
        double oldSpeed = velocity.m_82553_();
        double remaining = remainingRange();
        // Expires on lifetime overrun, non-finite or near-zero motion, or range used up, with the
        // puff at the old position.
        if (lifetime > MAX_LIFETIME || !isFinite(velocity)
                || oldSpeed < 1.0E-6D || remaining <= ADVANCE_EPSILON) {
            expire(server, oldPosition);
            return;
        }

        // 单 tick 位移不超过剩余射程。
        double step = Math.min(oldSpeed, remaining);
        // Example: speed 2.4 with 1.0 range left gives delta = velocity × (1.0 / 2.4), a move of
        // 1.0; travelledDistance then reaches 24 and expire runs at the new position. The clipped
        // delta also becomes the motion.
        Vec3 delta = velocity.m_82490_(step / oldSpeed);
        Vec3 newPosition = oldPosition.m_82549_(delta);
        m_20256_(delta);

        // Looked up once and shared by the barrier query and the entity impact.
        LivingEntity owner = getOwnerEntity(server);
        var barrierHit = SectProtectionDomeHandler.findProjectileBarrier(
                server, this, oldPosition, newPosition, owner, BARRIER_REACH_RADIUS);
        // The old position doubles as the authorization origin for passing sect barriers outward.
        BlockHitResult blockHit = firstBlockingBlock(server, oldPosition, newPosition, oldPosition);
        EntityHitResult entityHit = firstEntityHit(server, oldPosition, newPosition, delta);
        // Squared distances from the old position; a missing hit counts as infinite so it never
        // wins a comparison.
        double barrierDistance = barrierHit == null
                ? Double.POSITIVE_INFINITY
                : oldPosition.m_82557_(barrierHit.hitPos());
        double blockDistance = blockHit == null
                ? Double.POSITIVE_INFINITY
                : oldPosition.m_82557_(blockHit.m_82450_());
        double entityDistance = entityHit == null
                ? Double.POSITIVE_INFINITY
                : oldPosition.m_82557_(entityHit.m_82450_());
        // The barrier is used only if consumeProjectileBarrierHit accepts it; on false the barrier
        // is ignored and the entity and block checks still run.
        if (barrierHit != null && barrierDistance <= blockDistance + COLLISION_EPSILON_SQR
                && barrierDistance <= entityDistance + COLLISION_EPSILON_SQR) {
            if (SectProtectionDomeHandler.consumeProjectileBarrierHit(server, barrierHit, damage)) {
                var contact = barrierHit.hitPos();
                // Credit is capped at step so rounding at the contact cannot exceed the clipped
                // move.
                travelledDistance += Math.min(step, oldPosition.m_82554_(contact));
                m_6034_(contact.f_82479_, contact.f_82480_, contact.f_82481_);
                spawnImpactPresentation(server, contact, false);
                m_146870_();
                return;
            }
        }

        // At equal distance the entity is hit; an entity behind a block loses to the block.
        if (entityHit != null && entityDistance <= blockDistance + COLLISION_EPSILON_SQR) {
            Vec3 contact = entityHit.m_82450_();
            travelledDistance += Math.min(step, oldPosition.m_82554_(contact));
            m_6034_(contact.f_82479_, contact.f_82480_, contact.f_82481_);
            resolveEntityImpact(server, owner, entityHit, contact);
            return;
        }
        if (blockHit != null) {
            Vec3 contact = blockHit.m_82450_();
            travelledDistance += Math.min(step, oldPosition.m_82554_(contact));
            m_6034_(contact.f_82479_, contact.f_82480_, contact.f_82481_);
            resolveBlockImpact(server, blockHit, contact);
            return;
        }

        // No contact: take the full clipped step and face the motion.
        travelledDistance += step;
        m_6034_(newPosition.f_82479_, newPosition.f_82480_, newPosition.f_82481_);
        updateRotationFromMotion(delta);
        // ADVANCE_EPSILON absorbs rounding, so a total of 23.99995 still expires here rather than
        // one call later.
        if (travelledDistance + ADVANCE_EPSILON >= MAX_RANGE) {
            expire(server, newPosition);
        }
    }

    /**
     * Scans the current bounding box extended by the move and grown by COLLISION_INFLATION, with
     * m_5603_ as the filter; returns whatever ProjectileUtil.m_37304_ picks on the segment, or
     * null.
     */
    @Nullable
    private EntityHitResult firstEntityHit(ServerLevel server, Vec3 start, Vec3 end, Vec3 movement) {
        AABB scan = m_20191_().m_82369_(movement).m_82400_(COLLISION_INFLATION);
        return ProjectileUtil.m_37304_(server, this, start, end, scan, this::m_5603_);
    }

    /**
     * Rejects anything not a LivingEntity, targets failing the m_6084_, m_213877_, m_5833_ or
     * m_6087_ tests, and targets stopped by time stasis. The rest pass only when an owner exists,
     * differs from the target and allows the soul-state, sect-combat and own-dome checks.
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        if (!(m_9236_() instanceof ServerLevel server) || !(entity instanceof LivingEntity target)
                || !target.m_6084_() || target.m_213877_() || target.m_5833_()
                || !target.m_6087_() || TimeStasisHandler.isEntityStopped(target)) {
            return false;
        }
        LivingEntity owner = getOwnerEntity(server);
        return owner != null && owner != target
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target);
    }

    /**
     * Clips collider blocks, ignoring fluids, from a cursor to end. When mayPassBarrierBlock
     * allows the hit block, the cursor moves past it and the clip repeats; the first blocking hit
     * is returned and a miss returns null.
     */
    @Nullable
    private BlockHitResult firstBlockingBlock(ServerLevel server, Vec3 start, Vec3 end, Vec3 authorizationOrigin) {
        Vec3 full = end.m_82546_(start);
        // A near-zero segment has no block hit.
        if (full.m_82556_() < 1.0E-12D) {
            return null;
        }
        Vec3 direction = full.m_82541_();
        Vec3 cursor = start;
        for (int skipped = 0; skipped <= MAX_AUTHORIZED_BARRIER_SKIPS; skipped++) {
            BlockHitResult hit = server.m_45547_(new ClipContext(
                    cursor,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    this));
            if (hit.m_6662_() == HitResult.Type.MISS || !mayPassBarrierBlock(
                    server, hit.m_82425_(), authorizationOrigin)) {
                return hit.m_6662_() == HitResult.Type.MISS ? null : hit;
            }
            // Skip budget spent: the passable block is reported as blocking.
            if (skipped == MAX_AUTHORIZED_BARRIER_SKIPS) {
                return hit;
            }
            // 穿出当前可通过的屏障方块，再继续寻找后面的阻挡方块。
            Vec3 boundary = advanceToBlockExit(hit.m_82450_(), end, hit.m_82425_(), direction);
            // Snaps to end when the exit is within tolerance of it; otherwise steps
            // ADVANCE_EPSILON beyond the exit face.
            Vec3 advanced = boundary.m_82557_(end) <= COLLISION_EPSILON_SQR
                    ? end
                    : boundary.m_82549_(direction.m_82490_(ADVANCE_EPSILON));
            // A cursor that did not move would clip the same block again, so the hit is returned
            // as blocking.
            if (advanced.m_82557_(cursor) <= COLLISION_EPSILON_SQR) {
                return hit;
            }
            cursor = advanced;
        }
        return null;
    }

    /**
     * Only personal shield blocks and SectProtectionBarrierBlock can be passable, each decided by
     * its own handler; the sect check uses the authorization origin. Any other block blocks.
     */
    private boolean mayPassBarrierBlock(ServerLevel server, BlockPos blockPos, Vec3 authorizationOrigin) {
        if (PersonalSpiritShieldHandler.isPersonalShieldBlock(server, blockPos)) {
            return PersonalSpiritShieldHandler.projectileMayPassPersonalShield(server, blockPos, this);
        }
        if (server.m_8055_(blockPos).m_60734_() instanceof SectProtectionBarrierBlock) {
            return SectProtectionDomeHandler.projectileMayPassBarrierOutwardFrom(
                    server, blockPos, this, authorizationOrigin);
        }
        return false;
    }

    /**
     * Damage goes through BloodSpikeHandler only for living targets, and its damagedBody result
     * selects the heavier impact effects; the spike is discarded either way.
     */
    private void resolveEntityImpact(ServerLevel server, @Nullable LivingEntity owner, EntityHitResult hit, Vec3 contact) {
        boolean damagedBody = false;
        if (hit.m_82443_() instanceof LivingEntity target) {
            damagedBody = BloodSpikeHandler.resolveTargetHit(server, this, owner, target, contact, damage).damagedBody();
        }
        spawnImpactPresentation(server, contact, damagedBody);
        m_146870_();
    }

    /**
     * Passes the damage to the personal shield handler first, else to the dome handler for sect
     * barriers; other blocks only get effects.
     */
    private void resolveBlockImpact(ServerLevel server, BlockHitResult hit, Vec3 contact) {
        BlockPos blockPos = hit.m_82425_();
        if (PersonalSpiritShieldHandler.isPersonalShieldBlock(server, blockPos)) {
            PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(
                    server, blockPos, contact, this, damage);
        } else if (isSectBarrierBlock(server, blockPos)) {
            SectProtectionDomeHandler.onBarrierTouched(server, blockPos, contact, damage);
        }
        spawnImpactPresentation(server, contact, false);
        m_146870_();
    }

    /**
     * Besides barrier blocks, also counts any block a dome reports as its protected shell.
     */
    private static boolean isSectBarrierBlock(ServerLevel server, BlockPos blockPos) {
        return server.m_8055_(blockPos).m_60734_() instanceof SectProtectionBarrierBlock
                || SectProtectionDomeHandler.domeOwningProtectedShell(server, blockPos) != null;
    }

    /**
     * Body hits use 22 dust particles with faster spread plus a burst of f_123798_; other impacts
     * use 12. Sounds play under PLAYERS when the owner is a player or unknown, otherwise under
     * HOSTILE.
     */
    private void spawnImpactPresentation(ServerLevel server, Vec3 contact, boolean bodyHit) {
        int bloodCount = bodyHit ? 22 : 12;
        server.m_8767_(BLOOD_DUST, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                bloodCount, 0.34D, 0.30D, 0.34D, bodyHit ? 0.065D : 0.035D);
        if (bodyHit) {
            server.m_8767_(ParticleTypes.f_123798_, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    6, 0.28D, 0.22D, 0.28D, 0.08D);
        }
        LivingEntity owner = getOwnerEntity(server);
        SoundSource source = owner == null || owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        server.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_12388_, source, bodyHit ? 0.76F : 0.48F, bodyHit ? 0.52F : 0.78F);
        server.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_12313_, source, bodyHit ? 0.58F : 0.28F, 0.62F);
    }

    /**
     * Small five-particle puff, then discard; used for lifetime, bad motion and range endings.
     */
    private void expire(ServerLevel server, Vec3 position) {
        server.m_8767_(BLOOD_DUST, position.f_82479_, position.f_82480_, position.f_82481_,
                5, 0.16D, 0.14D, 0.16D, 0.018D);
        m_146870_();
    }

    /**
     * Sanitises first, so the synced components always hold a safeDirection result.
     */
    private void setLaunchDirection(Vec3 direction) {
        Vec3 d = safeDirection(direction);
        this.f_19804_.m_135381_(DATA_LAUNCH_X, (float) d.f_82479_);
        this.f_19804_.m_135381_(DATA_LAUNCH_Y, (float) d.f_82480_);
        this.f_19804_.m_135381_(DATA_LAUNCH_Z, (float) d.f_82481_);
    }

    /**
     * Assigns a random seed only when none is set, so a seed from a tag or the spawn buffer is
     * kept.
     */
    private void ensureVisualSeed() {
        if (visualSeed() != 0) {
            return;
        }
        int seed = this.f_19796_.m_188502_();
        setVisualSeed(seed == 0 ? 1 : seed);
    }

    /**
     * Attaches the owner by entity id only while no direct owner is set; if the id is not found
     * yet, it is kept and retried on later calls.
     */
    private void resolvePendingOwner() {
        if (this.m_19749_() != null || pendingOwnerEntityId <= 0) {
            return;
        }
        var entity = this.m_9236_().m_6815_(pendingOwnerEntityId);
        if (entity instanceof LivingEntity living) {
            this.m_5602_(living);
            this.ownerUuid = living.m_20148_();
            this.pendingOwnerEntityId = 0;
        }
    }

    /**
     * Yaw comes from the horizontal components and pitch from the negated vertical against the
     * horizontal length, each scaled by 57.2957763671875 to turn radians into degrees.
     */
    private void updateRotationFromMotion(Vec3 movement) {
        Vec3 d = safeDirection(movement);
        float yaw = (float) (Mth.m_14136_(d.f_82479_, d.f_82481_) * 57.2957763671875D);
        double horizontal = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        float pitch = (float) (Mth.m_14136_(-d.f_82480_, horizontal) * 57.2957763671875D);
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }

    private static boolean isFinite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    /**
     * For each axis with motion, measures the distance along direction from the hit to the block's
     * far face, keeps the smallest and clamps it to the distance left to rayEnd. Example: block x
     * 5, hit x 5.2, direction (1, 0, 0): (5 + 1 - 5.2) / 1 = 0.8, so the exit lies 0.8 further.
     */
    private static Vec3 advanceToBlockExit(Vec3 hit, Vec3 rayEnd, BlockPos blockPos, Vec3 direction) {
        double remainingDistance = hit.m_82554_(rayEnd);
        if (remainingDistance < 1.0E-8D) {
            return rayEnd;
        }
        double exitDistance = Double.POSITIVE_INFINITY;
        if (direction.f_82479_ > 1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance, (blockPos.m_123341_() + 1.0D - hit.f_82479_) / direction.f_82479_);
        } else if (direction.f_82479_ < -1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance, (blockPos.m_123341_() - hit.f_82479_) / direction.f_82479_);
        }
        if (direction.f_82480_ > 1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance, (blockPos.m_123342_() + 1.0D - hit.f_82480_) / direction.f_82480_);
        } else if (direction.f_82480_ < -1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance, (blockPos.m_123342_() - hit.f_82480_) / direction.f_82480_);
        }
        if (direction.f_82481_ > 1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance, (blockPos.m_123343_() + 1.0D - hit.f_82481_) / direction.f_82481_);
        } else if (direction.f_82481_ < -1.0E-8D) {
            exitDistance = nearerPositive(
                    exitDistance, (blockPos.m_123343_() - hit.f_82481_) / direction.f_82481_);
        }
        // No axis gave a usable distance, so the exit is taken as rayEnd.
        if (!Double.isFinite(exitDistance)) {
            exitDistance = remainingDistance;
        }
        return hit.m_82549_(direction.m_82490_(Mth.m_14008_(exitDistance, 0.0D, remainingDistance)));
    }

    /**
     * Skips non-finite candidates and faces behind the hit beyond -1.0E-7; small negatives from
     * rounding count as 0.
     */
    private static double nearerPositive(double current, double candidate) {
        if (!Double.isFinite(candidate) || candidate < -1.0E-7D) {
            return current;
        }
        return Math.min(current, Math.max(0.0D, candidate));
    }

    /**
     * Absent or invalid values fall back: lifetime floored at 0, damage kept when absent or
     * non-finite, distance clamped to [0, MAX_RANGE], direction components defaulting to (0, 0,
     * 1). Only the UUID is restored, so getOwnerEntity finds the owner by UUID.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.lifetime = Math.max(0, tag.m_128451_("lifetime"));
        this.damage = tag.m_128441_("damage") && Float.isFinite(tag.m_128457_("damage"))
                ? Math.max(0.0F, tag.m_128457_("damage")) : this.damage;
        this.travelledDistance = tag.m_128441_("travelledDistance")
                ? Mth.m_14008_(tag.m_128459_("travelledDistance"), 0.0D, MAX_RANGE) : 0.0D;
        if (tag.m_128403_("owner")) {
            this.ownerUuid = tag.m_128342_("owner");
        }
        setVisualSeed(tag.m_128441_("visualSeed") ? tag.m_128451_("visualSeed") : visualSeed());
        setLaunchDirection(new Vec3(
                tag.m_128441_("launchX") ? tag.m_128459_("launchX") : 0.0D,
                tag.m_128441_("launchY") ? tag.m_128459_("launchY") : 0.0D,
                tag.m_128441_("launchZ") ? tag.m_128459_("launchZ") : 1.0D));
    }

    /**
     * Writes the same keys m_7378_ reads; the direction comes from the sanitised synced value.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("lifetime", lifetime);
        tag.m_128350_("damage", damage);
        tag.m_128347_("travelledDistance", travelledDistance);
        if (ownerUuid != null) {
            tag.m_128362_("owner", ownerUuid);
        }
        tag.m_128405_("visualSeed", visualSeed());
        Vec3 direction = launchDirection();
        tag.m_128347_("launchX", direction.f_82479_);
        tag.m_128347_("launchY", direction.f_82480_);
        tag.m_128347_("launchZ", direction.f_82481_);
    }

    /**
     * Field order must match readSpawnData exactly. The owner id is sent plus one so that 0 can
     * mean no owner.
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
        if (ownerUuid != null) {
            buffer.m_130077_(ownerUuid);
        }
        Entity owner = m_19749_();
        buffer.m_130130_(owner == null ? 0 : owner.m_19879_() + 1);
    }

    /**
     * Reads in the write order and applies the same clamps as tag loading; velocity is applied as
     * sent, and owner resolution is tried at once and again on later calls.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        setDamage(buffer.readFloat());
        lifetime = Math.max(0, buffer.readInt());
        travelledDistance = Mth.m_14008_(buffer.readDouble(), 0.0D, MAX_RANGE);
        setVisualSeed(buffer.readInt());
        setLaunchDirection(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        m_20256_(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        ownerUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
        int encodedOwnerId = buffer.m_130242_();
        // Example: encoded 8 gives id 7; encoded 0 gives none.
        pendingOwnerEntityId = encodedOwnerId <= 0 ? 0 : encodedOwnerId - 1;
        resolvePendingOwner();
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    /**
     * The NetworkHooks packet carries the extra data, so writeSpawnData and readSpawnData run when
     * the spike spawns on a client.
     */
    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
