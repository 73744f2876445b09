/*
 * A short-lived frost projectile that flies in a straight line from its owner and damages and
 * slows living targets. A configure call launches it; after that the server tick sweeps each step
 * against sect barriers and entities, clamps travel to a fixed range, and ends the shard on its
 * first hit. While it is still bound to its armor controller, the controller's per-target hit
 * budget decides which targets it may strike. A reflection clears that binding and lets the shard
 * hit freely for its new owner. Damage, visual seed, index, owner id and age are synced to
 * clients, which only draw trail particles.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellOriginCarrier;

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

/** A crystal shard projectile launched from a frost-mirror armor. */
public final class FrostMirrorShardEntity extends Projectile
        implements IEntityAdditionalSpawnData, SpellOriginCarrier {
    /**
     * Tags damage from this shard as coming from the frost mirror armor spell.
     */
    @Override public Spell originatingSpell() { return Spell.FROST_MIRROR_ARMOR; }

    /**
     * Blocks per tick. At 1.18 the 8-block range runs out on the seventh step: six full steps
     * cover 7.08, leaving 0.92.
     */
    public static final double SPEED = 1.18D;
    public static final double MAX_RANGE = 8.0D;
    public static final int MAX_HITS_PER_TARGET = 3;
    public static final int SLOW_TICKS = 30;
    /**
     * Server-tick cap. At full speed the range ends the shard first, so this mainly bounds slow
     * reflected shards: at 0.2 per tick, 24 ticks cover only 4.8 blocks.
     */
    private static final int MAX_LIFETIME = 24;

    /** Shard-sized reach used for barrier contact sweeps. */
    public static final double BARRIER_REACH_RADIUS = 0.24D;
    /**
     * Substituted whenever a seed of zero is stored or read, so the synced visual seed is never
     * zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x46525348;

    /**
     * Synced to clients and clamped to zero or more on every read and write. Each time the shard
     * reaches a barrier it passes this value to the barrier handler.
     */
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class,
                    EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SHARD_INDEX =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class,
                    EntityDataSerializers.f_135028_);
    /**
     * Numeric id of the owner, kept for clients; the server tick rewrites it whenever the actual
     * owner's id differs.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class,
                    EntityDataSerializers.f_135028_);
    /**
     * Server tick count, synced so clients can pace the trail particles.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(FrostMirrorShardEntity.class,
                    EntityDataSerializers.f_135028_);

    /**
     * UUID of the armor entity that launched the shard. It is null after a reflection, or when
     * configure never ran.
     */
    @Nullable private UUID controllerUuid;
    /**
     * Set by a reflection and saved; while true, the controller's hit budget is skipped in both
     * the targeting check and the impact.
     */
    private boolean independentlyReflected;
    /**
     * Sum of the per-tick sweep lengths, never above MAX_RANGE.
     */
    private double travelledDistance;

    public FrostMirrorShardEntity(EntityType<? extends FrostMirrorShardEntity> type,
                                  Level level) {
        // Turns off block physics and gravity, because the tick moves the shard itself by setting
        // its position.
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
    }

    public FrostMirrorShardEntity(Level level) {
        this(ModEntities.FROST_MIRROR_SHARD.get(), level);
    }

    /** Exposes the production barrier-contact check to game tests. */
    public static boolean resolvesBarrierForGameTest(ServerLevel level,
                                                    FrostMirrorShardEntity shard,
                                                    Vec3 oldPos, Vec3 newPos,
                                                    LivingEntity owner,
                                                    HitResult terminalHit) {
        return SectProtectionDomeHandler.touchProjectileBarrier(
                level, shard, oldPos, newPos, owner, shard.damage(),
                BARRIER_REACH_RADIUS, terminalHit) != null;
    }

    /**
     * Must run before the first server tick. If owner or controller is null it returns early, the
     * velocity stays zero, and the first tick discards the shard.
     */
    public void configure(LivingEntity owner,
                          FrostMirrorArmorEntity controller,
                          float damage,
                          Vec3 direction,
                          int shardIndex,
                          int visualSeed) {
        if (owner == null || controller == null) return;
        m_5602_(owner);
        this.controllerUuid = controller.m_20148_();
        f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, damage));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        f_19804_.m_135381_(DATA_SHARD_INDEX, Math.max(0, shardIndex));
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);

        // Launches from 52% of the owner's height; for a 1.8-block-tall owner that is 0.936 above
        // the feet.
        Vec3 launch = owner.m_20182_().m_82520_(0.0D,
                owner.m_20206_() * 0.52D, 0.0D);
        m_6034_(launch.f_82479_, launch.f_82480_, launch.f_82481_);
        // A missing or near-zero direction falls back to +Z, so the velocity always has length
        // SPEED.
        Vec3 safeDirection = safeDirection(direction);
        m_20256_(safeDirection.m_82490_(SPEED));
        updateRotationFromMotion(safeDirection);
    }

    /**
     * Defaults used before configure or load: 4 damage, the fallback seed, and zeros for
     * everything else.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_DAMAGE, 4.0F);
        f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        f_19804_.m_135372_(DATA_SHARD_INDEX, 0);
        f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, 0);
        f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
    }

    public float damage() {
        return Math.max(0.0F, f_19804_.m_135370_(DATA_DAMAGE));
    }

    /**
     * Example: after 7.08 travelled this returns 0.92.
     */
    public double remainingRange() {
        return Math.max(0.0D, MAX_RANGE - travelledDistance);
    }

    /**
     * Hands the shard to a new owner after a reflection.
     *
     * <p>The shard detaches from its controller and no longer shares the
     * controller's per-target hit budget.</p>
     */
    public void applySpellReflection(LivingEntity newOwner, Vec3 velocity,
                                     float reflectedDamageMultiplier) {
        // Rejects a zero or near-zero velocity so a reflected shard never stalls; a stall would
        // make the tick's movement check discard it.
        if (newOwner == null || velocity == null || velocity.m_82556_() < 1.0E-8D) {
            return;
        }
        m_5602_(newOwner);
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, newOwner.m_19879_());
        // Example: 4 damage with multiplier 0.5 becomes 2. A negative multiplier is clamped to 0,
        // which leaves the shard harmless.
        f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, damage()
                * Math.max(0.0F, reflectedDamageMultiplier)));
        this.controllerUuid = null;
        this.independentlyReflected = true;
        m_20256_(velocity);
        updateRotationFromMotion(velocity);
        // Marks the new motion so it is sent to clients right away.
        this.f_19812_ = true;
    }

    public int getVisualSeed() {
        return nonZeroSeed(f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public int getShardIndex() {
        return Math.max(0, f_19804_.m_135370_(DATA_SHARD_INDEX));
    }

    public int getOwnerEntityId() {
        return f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    public int getActiveAge() {
        return Math.max(0, f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    /**
     * Per-tick update. On clients it only draws particles; on the server it ages the shard,
     * computes a range-clamped sweep, checks barriers and hits, and then moves the shard or ends
     * it.
     */
    @Override
    public void m_8119_() {
        // While time is stopped nothing runs: the age does not advance and no distance is counted.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;

        // Taken before the superclass tick so that the barrier sweep starts at this tick's
        // starting position.
        Vec3 oldPos = m_20182_();
        super.m_8119_();

        // Clients return before the age is incremented, so they only see the age the server syncs.
        if (m_9236_().f_46443_) {
            spawnTrailParticles();
            return;
        }
        if (!(m_9236_() instanceof ServerLevel server)) return;

        // The age advances before the end checks, so a shard whose 25th tick begins is discarded
        // at once.
        int nextAge = getActiveAge() + 1;
        f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        Vec3 movement = m_20184_();
        double movementLength = movement.m_82553_();
        double remainingRange = MAX_RANGE - travelledDistance;
        if (movementLength < 0.0001D
                || nextAge > MAX_LIFETIME
                || remainingRange <= 1.0E-7D) {
            m_146870_();
            return;
        }

        // Example: 0.92 remaining with speed 1.18 scales the step by 0.92/1.18 to exactly 0.92,
        // and the shard is discarded after that move.
        boolean reachesRangeLimit = movementLength >= remainingRange;
        Vec3 sweepMovement = reachesRangeLimit
                ? movement.m_82490_(remainingRange / movementLength) : movement;
        Vec3 newPos = oldPos.m_82549_(sweepMovement);
        // Refreshes the synced owner id each tick from the live owner. This matters after loading
        // a save, where the stored numeric id may no longer match.
        LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
        if (owner != null && getOwnerEntityId() != owner.m_19879_()) {
            f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        }
        if (reachesRangeLimit) {
            // Make the hit sweep and the entity's final displacement describe
            // the same range-limited segment.
            m_20256_(sweepMovement);
        }

        // Check the barrier along the whole start-to-end sweep, not only the
        // end position.
        HitResult hit = ProjectileUtil.m_278158_(this,
                this::canHitTarget);
        // The vanilla hit result is passed in as well, so the barrier handler can take the
        // terminal hit into account along the segment.
        SectProtectionDomeHandler.BarrierHit barrierHit =
                SectProtectionDomeHandler.touchProjectileBarrier(server, this,
                        oldPos, newPos, owner, damage(), BARRIER_REACH_RADIUS, hit);
        // A barrier contact takes priority over any entity or block hit in the same tick and ends
        // the shard with the smaller effect.
        if (barrierHit != null) {
            spawnImpactFx(server, barrierHit.hitPos(), false);
            m_146870_();
            return;
        }
        // Any non-miss result goes to onImpact, which always discards the shard.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            onImpact(server, hit);
            return;
        }
        // Distance is counted only when the shard actually moves. Impact ticks return before this
        // and leave the position unchanged.
        travelledDistance += sweepMovement.m_82553_();
        m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
        updateRotationFromMotion(sweepMovement);
        if (reachesRangeLimit) {
            m_146870_();
        }
    }

    /**
     * Filter for the move sweep. It excludes the owner (matched by UUID), dead, spectator and
     * non-pickable entities, and targets rejected by the soul, sect-combat or own-dome rules.
     */
    private boolean canHitTarget(Entity entity) {
        if (!(m_9236_() instanceof ServerLevel server)
                || !(entity instanceof LivingEntity target)
                || !target.m_6084_() || target.m_5833_() || !target.m_6087_()) {
            return false;
        }

        Entity ownerEntity = m_19749_();
        if (ownerEntity != null && ownerEntity.m_20148_().equals(target.m_20148_())) {
            return false;
        }
        LivingEntity owner = ownerEntity instanceof LivingEntity living
                ? living : null;
        if (!SoulStateHandler.canOrdinaryAffect(owner, target)
                || !SectCombatHandler.canTargetOffensiveEffect(owner, target)
                || SectProtectionDomeHandler.isEntityProtectedByOwnDome(
                target, owner)) {
            return false;
        }
        // Controller-owned shards need the controller's per-target hit budget;
        // reflected shards skip it.
        FrostMirrorArmorEntity controller = controller(server);
        // Because && binds tighter than ||, a reflected shard passes regardless of controller. A
        // bound shard fails if its controller can no longer be found, for example when it is
        // unloaded or removed.
        return independentlyReflected
                || controller != null
                && controller.canHitTargetWithShard(target.m_20148_(),
                        MAX_HITS_PER_TARGET);
    }

    /**
     * Block hits on a barrier block, or on a block that a dome's protected shell owns, go to the
     * barrier handler with this shard's damage. Other hits must pass the impact-time rules and
     * claim a hit from the controller's budget before dealing damage.
     */
    private void onImpact(ServerLevel server, HitResult result) {
        Vec3 hitPos = result.m_82450_();
        if (result instanceof BlockHitResult blockHit
                && isBarrierBlock(server, blockHit.m_82425_())) {
            SectProtectionDomeHandler.onBarrierTouched(server, blockHit.m_82425_(),
                    hitPos, damage());
            spawnImpactFx(server, hitPos, false);
            m_146870_();
            return;
        }

        LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
        if (result instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity target
                && target.m_6084_() && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(
                target, owner)) {
            // The sweep filter only checks the budget; this claim is the step that actually spends
            // one of the three hits for this target.
            FrostMirrorArmorEntity controller = controller(server);
            if (independentlyReflected || controller != null
                    && controller.tryClaimShardHit(target.m_20148_(),
                            MAX_HITS_PER_TARGET)) {
                // Ignore invulnerability frames left by other sources; restore
                // them if the hit is rejected.
                int previousInvulnerableTime = target.f_19802_;
                // Example: if a target had 10 invulnerable ticks from another source and this hit
                // is refused, it ends with at least 10 again.
                target.f_19802_ = 0;
                boolean hurt = target.m_6469_(SpellDamageSourceHelper.markIce(
                        SpellDamageSourceHelper.indirectSpell(this, owner)), damage());
                if (hurt) {
                    // Slowness at the lowest amplifier for SLOW_TICKS (1.5 s), applied only when
                    // the damage landed.
                    ImmortalBodyEffects.add(target,
                            new MobEffectInstance(MobEffects.f_19597_,
                                    SLOW_TICKS, 0, false, true, true), owner);
                } else {
                    target.f_19802_ = Math.max(
                            target.f_19802_, previousInvulnerableTime);
                }
            }
        }
        // Every non-barrier impact, including a plain block or a refused target, gets the larger
        // burst and louder sound and ends the shard.
        spawnImpactFx(server, hitPos, true);
        m_146870_();
    }

    /**
     * A position counts as a barrier if its block is a barrier block, or if a dome claims the
     * position as part of its protected shell.
     */
    private static boolean isBarrierBlock(ServerLevel server, BlockPos blockPos) {
        return server.m_8055_(blockPos).m_60734_()
                instanceof SectProtectionBarrierBlock
                || SectProtectionDomeHandler.domeOwningProtectedShell(
                server, blockPos) != null;
    }

    /**
     * Looks up the controller by UUID in the server level each time it is needed. Anything missing
     * or of another type returns null.
     */
    @Nullable
    private FrostMirrorArmorEntity controller(ServerLevel server) {
        if (this.controllerUuid == null) {
            return null;
        }
        Entity entity = server.m_8791_(this.controllerUuid);
        return entity instanceof FrostMirrorArmorEntity armor ? armor : null;
    }

    /**
     * Client-only trail drawn 0.28 blocks behind the shard, drifting slightly backwards. The
     * second particle type appears only on even synced ages, so on every other tick.
     */
    private void spawnTrailParticles() {
        Vec3 velocity = m_20184_();
        if (velocity.m_82556_() < 1.0E-8D) return;
        Vec3 direction = velocity.m_82541_();
        Vec3 tail = m_20182_().m_82546_(direction.m_82490_(0.28D));
        m_9236_().m_7106_(ParticleTypes.f_175821_, tail.f_82479_, tail.f_82480_, tail.f_82481_,
                -direction.f_82479_ * 0.025D,
                -direction.f_82480_ * 0.025D + 0.006D,
                -direction.f_82481_ * 0.025D);
        if ((getActiveAge() & 1) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123796_, tail.f_82479_, tail.f_82480_, tail.f_82481_,
                    -direction.f_82479_ * 0.012D, 0.003D, -direction.f_82481_ * 0.012D);
        }
    }

    /**
     * Block-barrier contacts use 4 particles at volume 0.18; other impacts use 7 particles at
     * volume 0.28. The sound plays at the same high pitch in both cases.
     */
    private void spawnImpactFx(ServerLevel server, Vec3 position, boolean entityHit) {
        server.m_8767_(ParticleTypes.f_175821_,
                position.f_82479_, position.f_82480_, position.f_82481_,
                entityHit ? 7 : 4, 0.12D, 0.12D, 0.12D, 0.035D);
        server.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_11983_, SoundSource.NEUTRAL,
                entityHit ? 0.28F : 0.18F, 1.72F);
    }

    /**
     * Normalizes the vector, or returns unit +Z for null or near-zero input.
     */
    private static Vec3 safeDirection(Vec3 direction) {
        if (direction == null || direction.m_82556_() < 1.0E-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return direction.m_82541_();
    }

    /**
     * Derives yaw and pitch in degrees from the motion. Example: direction (1,0,0) gives
     * atan2(1,0)=90° yaw and 0° pitch; (0,-1,0) gives 90° pitch.
     */
    private void updateRotationFromMotion(Vec3 movement) {
        Vec3 direction = safeDirection(movement);
        float yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_)
                * 57.2957763671875D);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal)
                * 57.2957763671875D);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    /**
     * Keys missing from the tag read as 0 or false. That gives a zero range used, zero damage, the
     * fallback seed and no reflection flag; the controller stays null if its UUID is absent.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("controller")) {
            this.controllerUuid = tag.m_128342_("controller");
        }
        this.travelledDistance = Math.max(0.0D, tag.m_128459_("travelledDistance"));
        f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, tag.m_128457_("damage")));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        f_19804_.m_135381_(DATA_SHARD_INDEX, Math.max(0, tag.m_128451_("shardIndex")));
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("ownerEntityId"));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, tag.m_128451_("activeAge")));
        this.independentlyReflected = tag.m_128471_("independentlyReflected");
    }

    /**
     * Writes the same keys that the load method reads. The controller UUID is written only while
     * the shard is still bound.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        if (this.controllerUuid != null) {
            tag.m_128362_("controller", this.controllerUuid);
        }
        tag.m_128347_("travelledDistance", travelledDistance);
        tag.m_128350_("damage", damage());
        tag.m_128405_("visualSeed", getVisualSeed());
        tag.m_128405_("shardIndex", getShardIndex());
        tag.m_128405_("ownerEntityId", getOwnerEntityId());
        tag.m_128405_("activeAge", getActiveAge());
        tag.m_128379_("independentlyReflected", independentlyReflected);
    }

    /**
     * The field order here must match readSpawnData exactly. Damage and seed are written as
     * fixed-size values, and index, owner id and age as variable-length ints.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeFloat(damage());
        buffer.writeInt(getVisualSeed());
        buffer.m_130130_(getShardIndex());
        buffer.m_130130_(getOwnerEntityId());
        buffer.m_130130_(getActiveAge());
    }

    /**
     * Applies the same clamps and zero-seed replacement as the setters, so client values obey the
     * same ranges as the server's.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, buffer.readFloat()));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        f_19804_.m_135381_(DATA_SHARD_INDEX, Math.max(0, buffer.m_130242_()));
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, buffer.m_130242_()));
    }

    /**
     * Reports the shard as pickable, so ray picks and hit filters that require pickability can
     * select it.
     */
    @Override
    public boolean m_6087_() {
        return true;
    }

    /**
     * Uses the platform's spawn packet, which carries the extra spawn data written above.
     */
    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }
}
