/*
 * Runs a fire orb spawned by launch for an owner that rises each server tick without dealing
 * damage, then bursts once into fireball talisman bolts. Each server tick advances an accelerating
 * rise, emits particles and checks the burst conditions; the client only draws drifting flames.
 * Detonation picks up to boltCount targets, aims bolts at them in turn or in a downward ring, and
 * then discards the orb. Owner, launch height, rise speed, bolt settings, tick count and burst
 * flag persist through save and load, which clamps them to the same ranges launch uses. Visual
 * seed and ascent age are synced data for the client.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutionSource;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rising fire orb that deals no damage in flight; at a bounded height it bursts once into
 * TalismanProjectileEntity bolts aimed at nearby targets.
 */
public final class LiFireOrbEntity extends Entity {
    public static final double BURST_HEIGHT = 24.0D;
    public static final int MAX_ASCENT_TICKS = 70;
    public static final double HUNT_RADIUS = 26.0D;
    public static final double INITIAL_RISE = 0.06D;
    public static final double RISE_ACCELERATION = 1.16D;
    public static final double MAX_RISE = 1.45D;
    public static final int MAX_BOLTS = 16;

    /**
     * Stands in wherever a visual seed would be zero, so visualSeed never reports zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1279676242;
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(LiFireOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ASCENT_AGE =
            SynchedEntityData.m_135353_(LiFireOrbEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Resolved each tick through resolveOwner; a missing or rejected owner discards the orb.
     */
    @Nullable private UUID ownerUuid;
    private double launchY;
    /**
     * Per-tick climb in blocks, multiplied by RISE_ACCELERATION each server tick and capped at
     * MAX_RISE.
     */
    private double rise = INITIAL_RISE;
    private int boltCount = 6;
    private int damageMultiplier = 1;
    private int destructionMultiplier = 1;
    private int ascentTicks;
    /**
     * Set by the first detonate so the orb cannot release bolts twice.
     */
    private boolean burst;

    public LiFireOrbEntity(EntityType<? extends LiFireOrbEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Returns null for a null argument, a non-finite origin coordinate, a failed creation or a
     * spawn the level refuses. Bolt count is clamped to 1..16 and both multipliers to 1..8, so 0
     * becomes 1 and 40 bolts become 16.
     */
    @Nullable
    public static LiFireOrbEntity launch(ServerLevel level, LivingEntity owner, Vec3 origin,
                                         int boltCount, int damageMultiplier, int destructionMultiplier) {
        if (level == null || owner == null || origin == null
                || !Double.isFinite(origin.f_82479_)
                || !Double.isFinite(origin.f_82480_)
                || !Double.isFinite(origin.f_82481_)) {
            return null;
        }
        LiFireOrbEntity orb = ModEntities.LI_FIRE_ORB.get().m_20615_(level);
        if (orb == null) return null;
        orb.ownerUuid = owner.m_20148_();
        orb.launchY = origin.f_82480_;
        orb.boltCount = Mth.m_14045_(boltCount, 1, MAX_BOLTS);
        orb.damageMultiplier = Mth.m_14045_(damageMultiplier, 1, 8);
        orb.destructionMultiplier = Mth.m_14045_(destructionMultiplier, 1, 8);
        int seed = owner.m_217043_().m_188502_();
        // A zero from the owner's random source is swapped for the fallback.
        orb.f_19804_.m_135381_(DATA_VISUAL_SEED, seed == 0 ? NON_ZERO_SEED_FALLBACK : seed);
        orb.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        if (!level.m_7967_(orb)) return null;
        return orb;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_ASCENT_AGE, 0);
    }

    public int visualSeed() {
        int seed = this.f_19804_.m_135370_(DATA_VISUAL_SEED);
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    public int ascentAge() {
        // Negative synced values read as 0.
        return Math.max(0, this.f_19804_.m_135370_(DATA_ASCENT_AGE));
    }

    public int boltCount() { return this.boltCount; }

    @Override
    public void m_8119_() {
        // While time is stopped nothing below runs, so rise, age and burst checks all pause.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        super.m_8119_();
        // Client copies only draw flames; movement, owner checks and detonation happen on the
        // server.
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            spawnClientFlames();
            return;
        }
        // Pre-increment, so the first server tick publishes age 1.
        this.f_19804_.m_135381_(DATA_ASCENT_AGE, ++this.ascentTicks);
        LivingEntity owner = resolveOwner(level);
        if (owner == null || !owner.m_6084_()) {
            this.m_146870_();
            return;
        }
        // From 0.06 the rise is 0.0696 on the first tick and reaches the 1.45 cap on tick 22; in
        // open air the orb passes 24 blocks above launchY on tick 32, well before
        // MAX_ASCENT_TICKS.
        this.rise = Math.min(MAX_RISE, this.rise * RISE_ACCELERATION);
        double nextY = this.m_20186_() + rise;
        BlockPos nextPos = BlockPos.m_274561_(this.m_20185_(), nextY, this.m_20189_());
        // The residency test comes first in the condition, so the block state is only read at a
        // resident position.
        boolean blockedByCeiling = ChunkResidency.isResident(level, nextPos)
                && level.m_8055_(nextPos).m_280555_();
        // Leaving resident chunks discards the orb silently, without a burst.
        if (!ChunkResidency.isResident(level, nextPos)) {
            this.m_146870_();
            return;
        }
        // A blocking block at the next position leaves the orb in place and makes it burst on this
        // same tick.
        if (!blockedByCeiling) {
            this.m_6034_(this.m_20185_(), nextY, this.m_20189_());
        }
        level.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                10, 0.45D, 0.45D, 0.45D, 0.02D);
        level.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() - 0.6D, this.m_20189_(),
                4, 0.25D, 0.15D, 0.25D, 0.01D);
        // Burst triggers are a blocking ceiling, 70 ascent ticks, a climb of BURST_HEIGHT above
        // launchY, or coming within 2 blocks of the level's height limit.
        if (blockedByCeiling || ascentTicks >= MAX_ASCENT_TICKS
                || this.m_20186_() - launchY >= BURST_HEIGHT
                || this.m_20186_() >= level.m_151558_() - 2) {
            detonate(level, owner);
        }
    }

    private void detonate(ServerLevel level, LivingEntity owner) {
        if (burst) return;
        burst = true;
        Vec3 center = this.m_20182_();
        // Targets come back nearest first and already trimmed to boltCount.
        List<LivingEntity> hunted = acquireTargets(level, owner, center);
        int released = 0;
        for (int i = 0; i < boltCount; i++) {
            // Bolts cycle through the targets: with 6 bolts and 2 targets they alternate A, B, A,
            // B, A, B; with no targets every bolt gets a null target and flies in the ring
            // direction.
            LivingEntity target = hunted.isEmpty() ? null : hunted.get(i % hunted.size());
            Vec3 direction = boltDirection(center, target, i);
            if (spawnBolt(level, owner, center, direction, target)) released++;
        }
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_, 6, 1.4D, 1.4D, 1.4D, 0.0D);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 90, 2.2D, 2.2D, 2.2D, 0.22D);
        level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_, center.f_82481_, 18, 1.6D, 1.6D, 1.6D, 0.06D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 2.6F, 0.86F);
        // The extra quieter sound plays only when no bolt could be spawned.
        if (released <= 0) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11937_, SoundSource.PLAYERS, 0.6F, 0.8F);
        }
        this.m_146870_();
    }

    /**
     * Candidates must be alive, lie within a true sphere of HUNT_RADIUS inside the cubic search
     * box, and pass the projectile's homing check against the owner. Enemies are preferred: other
     * creatures are used only when no Enemy qualifies, never mixed in. Both lists are sorted by
     * squared distance to the burst point.
     */
    private List<LivingEntity> acquireTargets(ServerLevel level, LivingEntity owner, Vec3 center) {
        AABB box = new AABB(center, center).m_82400_(HUNT_RADIUS);
        List<LivingEntity> monsters = new ArrayList<>();
        List<LivingEntity> others = new ArrayList<>();
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, box,
                living -> living.m_6084_()
                        && living.m_20238_(center) <= HUNT_RADIUS * HUNT_RADIUS)) {
            if (!TalismanProjectileEntity.canAcquireHomingTarget(owner, candidate)) continue;
            if (candidate instanceof Enemy) monsters.add(candidate);
            else others.add(candidate);
        }
        Comparator<LivingEntity> byDistance = Comparator.comparingDouble(living -> living.m_20238_(center));
        monsters.sort(byDistance);
        others.sort(byDistance);
        List<LivingEntity> ordered = new ArrayList<>(monsters.size() + others.size());
        ordered.addAll(monsters);
        if (ordered.isEmpty()) ordered.addAll(others);
        return ordered.size() <= boltCount ? ordered : ordered.subList(0, boltCount);
    }

    /**
     * Aims at the centre of the target's bounding box. With no target, or a centre within 0.001
     * blocks of the burst point, it falls back to a ring: bolt i of n sits at 360*i/n degrees with
     * a fixed downward tilt, so 6 bolts spread 60 degrees apart, then normalised to unit length.
     */
    private Vec3 boltDirection(Vec3 center, @Nullable LivingEntity target, int index) {
        if (target != null) {
            Vec3 toward = target.m_20191_().m_82399_().m_82546_(center);
            if (toward.m_82556_() > 1.0E-6D) return toward.m_82541_();
        }
        double angle = 6.2831855F * index / Math.max(1, boltCount);
        return new Vec3(Math.cos(angle), -0.55D, Math.sin(angle)).m_82541_();
    }

    /**
     * Returns true only when a bolt was created and the level accepted it; detonate counts these
     * to choose its fallback sound.
     */
    private boolean spawnBolt(ServerLevel level, LivingEntity owner, Vec3 center,
                              Vec3 direction, @Nullable LivingEntity target) {
        TalismanProjectileEntity bolt = ModEntities.TALISMAN_PROJECTILE.get().m_20615_(level);
        if (bolt == null) return false;
        // The bolt starts 1.1 blocks out along its direction, so it begins clear of the orb's
        // centre, and carries the orb's damage and destruction multipliers plus the target's UUID
        // for homing.
        bolt.configureManifestation(owner, new CompoundTag(), 0,
                TalismanManifestationType.FIREBALL,
                new TalismanEvolutionBundle(damageMultiplier, destructionMultiplier, 0, 0, true, 0, 0, 1, 0),
                center.m_82549_(direction.m_82490_(1.1D)), direction, 1.15D,
                TalismanExecutionGuard.Context.root(),
                target == null ? null : target.m_20148_(), null,
                TalismanExecutionSource.SPELL);
        bolt.markTreasureOrigin();
        return level.m_7967_(bolt);
    }

    private void spawnClientFlames() {
        for (int i = 0; i < 3; i++) {
            this.m_9236_().m_7106_(ParticleTypes.f_123744_,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 1.1D,
                    this.m_20186_() + (this.f_19796_.m_188500_() - 0.5D) * 1.1D,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 1.1D,
                    0.0D, -0.02D, 0.0D);
        }
    }

    @Nullable
    private LivingEntity resolveOwner(ServerLevel level) {
        if (ownerUuid == null) return null;
        Entity entity = level.m_8791_(ownerUuid);
        if (entity instanceof LivingEntity living) {
            // The owner is passed as both arguments of the soul-state check; an owner that fails
            // it counts as absent.
            return SoulStateHandler.canOrdinaryAffect(living, living) ? living : null;
        }
        return null;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // Values are clamped here as in launch, so a damaged or edited tag cannot push rise, bolt
        // count, multipliers or tick count out of range; a missing Owner leaves the orb ownerless,
        // and the next server tick discards it.
        ownerUuid = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        launchY = tag.m_128459_("LaunchY");
        rise = Mth.m_14008_(tag.m_128459_("Rise"), INITIAL_RISE, MAX_RISE);
        boltCount = Mth.m_14045_(tag.m_128451_("BoltCount"), 1, MAX_BOLTS);
        damageMultiplier = Mth.m_14045_(tag.m_128451_("DamageMultiplier"), 1, 8);
        destructionMultiplier = Mth.m_14045_(tag.m_128451_("DestructionMultiplier"), 1, 8);
        ascentTicks = Mth.m_14045_(tag.m_128451_("AscentTicks"), 0, MAX_ASCENT_TICKS);
        burst = tag.m_128471_("Burst");
        // A zero or missing VisualSeed falls back like launch does, and the synced age is restored
        // from the clamped tick count.
        this.f_19804_.m_135381_(DATA_VISUAL_SEED,
                tag.m_128451_("VisualSeed") == 0 ? NON_ZERO_SEED_FALLBACK : tag.m_128451_("VisualSeed"));
        this.f_19804_.m_135381_(DATA_ASCENT_AGE, ascentTicks);
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        if (ownerUuid != null) tag.m_128362_("Owner", ownerUuid);
        tag.m_128347_("LaunchY", launchY);
        tag.m_128347_("Rise", rise);
        tag.m_128405_("BoltCount", boltCount);
        tag.m_128405_("DamageMultiplier", damageMultiplier);
        tag.m_128405_("DestructionMultiplier", destructionMultiplier);
        tag.m_128405_("AscentTicks", ascentTicks);
        tag.m_128379_("Burst", burst);
        // Saved through visualSeed, so a zero is never written.
        tag.m_128405_("VisualSeed", visualSeed());
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_5825_() { return true; }
    @Override @NotNull public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
