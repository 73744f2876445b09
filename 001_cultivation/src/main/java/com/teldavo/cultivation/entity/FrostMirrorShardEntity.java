/*
 * A short-lived ice shard projectile that the server flies by hand: configure places it at its
 * owner's mid-height and aims it at a fixed speed, and each update then advances it one step. The
 * last step is clamped to an 8-block range, and the shard ends after 24 active updates or once it
 * stops moving. Each step is checked first against sect protection barriers, then against blocks
 * and living entities filtered by canHitTarget. Any hit goes to onImpact, which may damage and
 * slow the target and always ends the shard. Hits per target are rationed through a
 * FrostMirrorArmorEntity found by UUID, unless a spell reflection has cut the shard loose. Damage,
 * seed, index, owner id and age live in synced entity data and are also written to saves and to
 * the spawn packet.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FrostMirrorShardEntity extends Projectile implements IEntityAdditionalSpawnData {
    /**
     * Length of the velocity set by configure. With MAX_RANGE 8 the range is used up on the
     * seventh step: six steps cover 7.08 and the seventh is clamped to 0.92. Velocities given to
     * applySpellReflection are not rescaled to this.
     */
    public static final double SPEED = 1.18D;
    public static final double MAX_RANGE = 8.0D;
    /**
     * Passed to the controller on every hit check; the per-target count itself is kept by the
     * controller, not by the shard.
     */
    public static final int MAX_HITS_PER_TARGET = 3;
    public static final int SLOW_TICKS = 30;
    /**
     * Compared with the age after it is incremented, so the shard can step at most 24 times; at
     * SPEED the range runs out first.
     */
    private static final int MAX_LIFETIME = 24;
    public static final double BARRIER_REACH_RADIUS = 0.24D;
    /**
     * Replaces a zero seed everywhere, so the synced seed never reads 0, and serves as the default
     * before configure runs.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x46525348;

    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SHARD_INDEX =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Incremented only on the server; clients read it to alternate trail particles.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Null before configure and after a reflection; while null and not reflected, canHitTarget
     * refuses every target.
     */
    @Nullable
    private UUID controllerUuid;
    /**
     * Set only by applySpellReflection; it lets hits skip the controller's per-target cap.
     */
    private boolean independentlyReflected;
    /**
     * Sum of the steps actually taken; the impact step is not added. It is saved so a reloaded
     * shard keeps its remaining range.
     */
    private double travelledDistance;

    public FrostMirrorShardEntity(EntityType<? extends FrostMirrorShardEntity> entityType, Level level) {
        super(entityType, level);
        // Set in the constructor, so every instance, including ones built from the registered
        // type, has these flags before its first update.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public FrostMirrorShardEntity(Level level) {
        this(ModEntities.FROST_MIRROR_SHARD.get(), level);
    }

    /**
     * Returns without change if owner or controller is null, leaving damage 4 and zero velocity;
     * the first update then ends the shard because its movement is below 0.0001.
     */
    public void configure(
            LivingEntity owner,
            FrostMirrorArmorEntity controller,
            float damage,
            Vec3 direction,
            int shardIndex,
            int visualSeed
    ) {
        if (owner == null || controller == null) {
            return;
        }
        this.m_5602_(owner);
        this.controllerUuid = controller.m_20148_();
        // Negative damage and shard index are stored as 0, and a zero seed is replaced, so the
        // getters and saves see the same ranges.
        this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, damage));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_SHARD_INDEX, Math.max(0, shardIndex));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);

        // Starts at 0.52 of the owner's height above its position; a 1.8-tall owner launches 0.936
        // up.
        Vec3 launch = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.52D, 0.0D);
        this.m_6034_(launch.f_82479_, launch.f_82480_, launch.f_82481_);
        // Normalised first so the velocity always has length SPEED; a null or near-zero direction
        // falls back to +Z.
        Vec3 safeDirection = safeDirection(direction);
        this.m_20256_(safeDirection.m_82490_(SPEED));
        updateRotationFromMotion(safeDirection);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_DAMAGE, 4.0F);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_SHARD_INDEX, 0);
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
    }

    public float damage() {
        return Math.max(0.0F, this.f_19804_.m_135370_(DATA_DAMAGE));
    }

    public double remainingRange() {
        return Math.max(0.0D, MAX_RANGE - this.travelledDistance);
    }

    /**
     * Hands the shard to a new owner and scales its damage by the multiplier, with a negative
     * multiplier treated as 0; for example 6 damage × 0.5 gives 3. The velocity is used as given,
     * not normalised. Age and travelled distance are kept, so the remaining lifetime and range
     * carry over. A null owner, or a null or near-zero velocity, leaves the shard unchanged.
     */
    public void applySpellReflection(LivingEntity newOwner, Vec3 velocity, float reflectedDamageMultiplier) {
        if (newOwner == null || velocity == null || velocity.m_82556_() < 1.0E-8D) {
            return;
        }
        this.m_5602_(newOwner);
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, newOwner.m_19879_());
        this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, damage() * Math.max(0.0F, reflectedDamageMultiplier)));
        this.controllerUuid = null;
        this.independentlyReflected = true;
        this.m_20256_(velocity);
        updateRotationFromMotion(velocity);
        this.f_19812_ = true;
    }

    public int getVisualSeed() {
        return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public int getShardIndex() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_SHARD_INDEX));
    }

    public int getOwnerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    public int getActiveAge() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    @Override
    public void m_8119_() {
        // Returning before the age is incremented means a frozen shard keeps its remaining
        // lifetime.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        // Captured before the base update so the sweep below starts where the shard was at the
        // start of this update.
        Vec3 oldPos = this.m_20182_();
        super.m_8119_();
        // The client only draws particles; movement, hits and age are handled on the server alone.
        if (this.m_9236_().f_46443_) {
            spawnTrailParticles();
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        int nextAge = getActiveAge() + 1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);

        Vec3 movement = this.m_20184_();
        double movementLength = movement.m_82553_();
        double remainingRange = MAX_RANGE - this.travelledDistance;
        // Ends a stalled, expired or range-exhausted shard. The small tolerance absorbs a floating
        // remainder left after a clamped step.
        if (movementLength < 0.0001D || nextAge > MAX_LIFETIME || remainingRange <= 1.0E-7D) {
            this.m_146870_();
            return;
        }

        // Clamp the final step so the shard never travels past its maximum range.
        boolean reachesRangeLimit = movementLength >= remainingRange;
        // Example: after 7.08 travelled the remaining range is 0.92, so a 1.18 step is scaled by
        // 0.92/1.18 to length 0.92.
        Vec3 sweepMovement = reachesRangeLimit ? movement.m_82490_(remainingRange / movementLength) : movement;
        Vec3 newPos = oldPos.m_82549_(sweepMovement);
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        // Keeps the synced owner id current, for instance when a saved id no longer matches the
        // owner's live id after a reload.
        if (owner != null && getOwnerEntityId() != owner.m_19879_()) {
            this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        }

        // Runs before the block and entity search, so a barrier crossed by the clamped segment
        // stops the shard before anything behind it is hit.
        var barrierHit = SectProtectionDomeHandler.touchProjectileBarrier(
                server,
                this,
                oldPos,
                newPos,
                owner,
                damage(),
                BARRIER_REACH_RADIUS
        );
        if (barrierHit != null) {
            spawnImpactFx(server, barrierHit.hitPos(), false);
            this.m_146870_();
            return;
        }
        // The hit search below follows the current motion, so the clamped step is stored first to
        // keep that search from reaching past the range.
        if (reachesRangeLimit) {
            this.m_20256_(sweepMovement);
        }

        // On a hit, onImpact ends the shard; the distance is not added and the position is not
        // moved here.
        HitResult hit = ProjectileUtil.m_278158_(this, this::canHitTarget);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            onImpact(server, hit);
            return;
        }

        this.travelledDistance += sweepMovement.m_82553_();
        // The position is set from the start position plus the sweep, not from the velocity the
        // base update applied.
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
        updateRotationFromMotion(sweepMovement);
        if (reachesRangeLimit) {
            this.m_146870_();
        }
    }

    /**
     * Filter for the hit search. It rejects non-living, dead, excluded or non-pickable entities,
     * the owner (matched by UUID), and targets barred by soul, sect or own-dome rules. Last it
     * asks the controller through canHitTargetWithShard; the hit is claimed later in onImpact. If
     * the controller cannot be found, a non-reflected shard hits no entity and flies until its
     * range or lifetime ends.
     */
    private boolean canHitTarget(Entity entity) {
        if (!(this.m_9236_() instanceof ServerLevel server)
                || !(entity instanceof LivingEntity living)
                || !living.m_6084_()
                || living.m_5833_()
                || !living.m_6087_()) {
            return false;
        }
        Entity ownerEntity = this.m_19749_();
        if (ownerEntity != null && ownerEntity.m_20148_().equals(living.m_20148_())) {
            return false;
        }
        LivingEntity owner = ownerEntity instanceof LivingEntity ownerLiving ? ownerLiving : null;
        if (!SoulStateHandler.canOrdinaryAffect(owner, living)
                || !SectCombatHandler.canTargetOffensiveEffect(owner, living)
                || SectProtectionDomeHandler.isEntityProtectedByOwnDome(living)) {
            return false;
        }
        FrostMirrorArmorEntity controller = controller(server);
        return independentlyReflected || (controller != null && controller.canHitTargetWithShard(
                living.m_20148_(),
                MAX_HITS_PER_TARGET
        ));
    }

    /**
     * Barrier blocks are told the shard's damage and get the small effect. Any other block or
     * entity hit gets the larger effect and ends the shard, even when no damage is dealt. The
     * target checks are repeated here on the actual hit.
     */
    private void onImpact(ServerLevel server, HitResult result) {
        Vec3 hitPos = result.m_82450_();
        if (result instanceof BlockHitResult blockHit && isBarrierBlock(server, blockHit.m_82425_())) {
            SectProtectionDomeHandler.onBarrierTouched(server, blockHit.m_82425_(), hitPos, this.damage());
            spawnImpactFx(server, hitPos, false);
            this.m_146870_();
            return;
        }

        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        if (result instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity target
                && target.m_6084_()
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target)) {
            FrostMirrorArmorEntity controller = controller(server);
            if (independentlyReflected || (controller != null && controller.tryClaimShardHit(
                    target.m_20148_(),
                    MAX_HITS_PER_TARGET
            ))) {
                // Bypass hurt cooldown so several shards can land in quick succession;
                // restore it if the hit was rejected.
                int previousInvulnerableTime = target.f_19802_;
                // Example: a target with 10 cooldown ticks is set to 0 for this hit; if the hit is
                // refused it goes back to max(current, 10).
                target.f_19802_ = 0;
                boolean hurt = target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), damage());
                if (hurt) {
                    // Applied only when damage landed: amplifier 0 for SLOW_TICKS (30) ticks.
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOW_TICKS, 0, false, true, true));
                } else {
                    target.f_19802_ = Math.max(target.f_19802_, previousInvulnerableTime);
                }
            }
        }
        spawnImpactFx(server, hitPos, true);
        this.m_146870_();
    }

    /**
     * True for the barrier block itself or for any block a dome claims as part of its protected
     * shell.
     */
    private static boolean isBarrierBlock(ServerLevel server, BlockPos blockPos) {
        return server.m_8055_(blockPos).m_60734_() instanceof SectProtectionBarrierBlock
                || SectProtectionDomeHandler.domeOwningProtectedShell(server, blockPos) != null;
    }

    @Nullable
    private FrostMirrorArmorEntity controller(ServerLevel server) {
        if (controllerUuid == null) {
            return null;
        }
        Entity entity = server.m_8791_(controllerUuid);
        return entity instanceof FrostMirrorArmorEntity armor ? armor : null;
    }

    /**
     * Skipped at near-zero velocity, where normalising is undefined. One particle is placed 0.28
     * behind the shard, drifting backward with a slight rise, and a second is added on even ages.
     */
    private void spawnTrailParticles() {
        Vec3 velocity = this.m_20184_();
        if (velocity.m_82556_() < 1.0E-8D) {
            return;
        }
        Vec3 direction = velocity.m_82541_();
        Vec3 tail = this.m_20182_().m_82546_(direction.m_82490_(0.28D));
        this.m_9236_().m_7106_(
                ParticleTypes.f_175821_,
                tail.f_82479_,
                tail.f_82480_,
                tail.f_82481_,
                -direction.f_82479_ * 0.025D,
                -direction.f_82480_ * 0.025D + 0.006D,
                -direction.f_82481_ * 0.025D
        );
        if ((getActiveAge() & 1) == 0) {
            this.m_9236_().m_7106_(
                    ParticleTypes.f_123796_,
                    tail.f_82479_,
                    tail.f_82480_,
                    tail.f_82481_,
                    -direction.f_82479_ * 0.012D,
                    0.003D,
                    -direction.f_82481_ * 0.012D
            );
        }
    }

    /**
     * The flag picks 7 particles and a louder sound over 4 and quieter. Barrier touches pass
     * false; plain blocks and entities pass true.
     */
    private void spawnImpactFx(ServerLevel server, Vec3 position, boolean entityHit) {
        server.m_8767_(
                ParticleTypes.f_175821_,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                entityHit ? 7 : 4,
                0.12D,
                0.12D,
                0.12D,
                0.035D
        );
        server.m_6263_(
                null,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                SoundEvents.f_11983_,
                SoundSource.NEUTRAL,
                entityHit ? 0.28F : 0.18F,
                1.72F
        );
    }

    private static Vec3 safeDirection(Vec3 direction) {
        return direction == null || direction.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
    }

    private void updateRotationFromMotion(Vec3 movement) {
        Vec3 direction = safeDirection(movement);
        // 57.2957763671875 converts radians to degrees. Yaw comes from atan2(x, z) and pitch from
        // atan2(-y, horizontal length), so (0,0,1) gives 0/0 and (1,0,0) gives yaw 90.
        float yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875D);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875D);
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("controller")) {
            this.controllerUuid = tag.m_128342_("controller");
        }
        this.travelledDistance = Math.max(0.0D, tag.m_128459_("travelledDistance"));
        this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, tag.m_128457_("damage")));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        this.f_19804_.m_135381_(DATA_SHARD_INDEX, Math.max(0, tag.m_128451_("shardIndex")));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("ownerEntityId"));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, tag.m_128451_("activeAge")));
        this.independentlyReflected = tag.m_128471_("independentlyReflected");
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        if (controllerUuid != null) {
            tag.m_128362_("controller", controllerUuid);
        }
        tag.m_128347_("travelledDistance", travelledDistance);
        tag.m_128350_("damage", damage());
        tag.m_128405_("visualSeed", getVisualSeed());
        tag.m_128405_("shardIndex", getShardIndex());
        tag.m_128405_("ownerEntityId", getOwnerEntityId());
        tag.m_128405_("activeAge", getActiveAge());
        tag.m_128379_("independentlyReflected", independentlyReflected);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeFloat(damage());
        buffer.writeInt(getVisualSeed());
        buffer.m_130130_(getShardIndex());
        buffer.m_130130_(getOwnerEntityId());
        buffer.m_130130_(getActiveAge());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, buffer.readFloat()));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_SHARD_INDEX, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, buffer.m_130242_()));
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Keeps the stored and reported seed from ever being 0.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }
}
