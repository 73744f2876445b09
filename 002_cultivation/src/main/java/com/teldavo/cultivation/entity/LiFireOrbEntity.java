/*
 * Launches a flame orb from a point, makes it rise on each server tick with growing speed, then
 * bursts it into fireball projectiles aimed at nearby creatures. launch builds and spawns the orb
 * with clamped settings. Each server tick updates the synced ascent age, checks the owner, moves
 * the orb up unless a solid block is in the way, and calls detonate once a stop condition holds.
 * detonate picks targets with acquireTargets, aims each bolt with boltDirection, spawns it with
 * spawnBolt, then removes the orb. Clients only draw flames; the seed and ascent age reach them
 * through synced entity data.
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

public final class LiFireOrbEntity extends Entity {
    /**
     * Height above launchY at which the orb bursts. With a clear sky the rise speed reaches
     * MAX_RISE near tick 22 after about 9.4 blocks of climb, so the 24 blocks are passed around
     * tick 32, well before MAX_ASCENT_TICKS.
     */
    public static final double BURST_HEIGHT = 24.0;
    public static final int MAX_ASCENT_TICKS = 70;
    public static final double HUNT_RADIUS = 26.0;
    /**
     * Per-tick climb at launch. It is multiplied by RISE_ACCELERATION on every tick and capped at
     * MAX_RISE: 0.06, then 0.0696, then 0.0807, and so on.
     */
    public static final double INITIAL_RISE = 0.06;
    public static final double RISE_ACCELERATION = 1.16;
    public static final double MAX_RISE = 1.45;
    public static final int MAX_BOLTS = 16;
    /**
     * Replaces a zero visual seed, so visualSeed never returns 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1279676242;

    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED = SynchedEntityData.m_135353_(
            LiFireOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ASCENT_AGE = SynchedEntityData.m_135353_(
            LiFireOrbEntity.class, EntityDataSerializers.f_135028_);

    @Nullable
    private UUID ownerUuid;
    /**
     * Y of the launch point. The burst-height check measures from here, not from the current
     * position.
     */
    private double launchY;
    private double rise = INITIAL_RISE;
    private int boltCount = 6;
    private int damageMultiplier = 1;
    private int destructionMultiplier = 1;
    private int ascentTicks;
    private boolean burst;

    /**
     * Gravity and collision physics are turned off, so the orb moves only by the explicit position
     * updates in the server tick.
     */
    public LiFireOrbEntity(EntityType<? extends LiFireOrbEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Nullable
    public static LiFireOrbEntity launch(
            ServerLevel level,
            LivingEntity owner,
            Vec3 origin,
            int boltCount,
            int damageMultiplier,
            int destructionMultiplier
    ) {
        // A missing argument or a NaN or infinite coordinate gives null before any entity is
        // created.
        if (level == null || owner == null || origin == null
                || !Double.isFinite(origin.f_82479_) || !Double.isFinite(origin.f_82480_)
                || !Double.isFinite(origin.f_82481_)) {
            return null;
        }
        LiFireOrbEntity orb = ModEntities.LI_FIRE_ORB.get().m_20615_(level);
        if (orb == null) {
            return null;
        }
        orb.ownerUuid = owner.m_20148_();
        orb.launchY = origin.f_82480_;
        // Bolt count is clamped to 1..MAX_BOLTS and both multipliers to 1..8. A request for 0
        // bolts still fires one, and a multiplier of 20 becomes 8.
        orb.boltCount = Mth.m_14045_(boltCount, 1, MAX_BOLTS);
        orb.damageMultiplier = Mth.m_14045_(damageMultiplier, 1, 8);
        orb.destructionMultiplier = Mth.m_14045_(destructionMultiplier, 1, 8);
        int seed = owner.m_217043_().m_188502_();
        orb.f_19804_.m_135381_(DATA_VISUAL_SEED, seed == 0 ? NON_ZERO_SEED_FALLBACK : seed);
        orb.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // Returns null when the level refuses the entity, so callers get an orb only if it
        // actually joined the world.
        return level.m_7967_(orb) ? orb : null;
    }

    @Override
    protected void m_8097_() {
        // Default values for the synced slots. launch and load overwrite the seed afterwards.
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

    public int boltCount() {
        return this.boltCount;
    }

    @Override
    public void m_8119_() {
        // While time is stopped the whole tick is skipped, including the ascent counter, so stasis
        // does not use up MAX_ASCENT_TICKS.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            spawnClientFlames();
            return;
        }
        // The counter is raised before any other check, so a tick that discards the orb still
        // counts.
        this.f_19804_.m_135381_(DATA_ASCENT_AGE, ++this.ascentTicks);
        LivingEntity owner = resolveOwner(serverLevel);
        // A missing, dead or rejected owner discards the orb without releasing any bolts.
        if (owner == null || !owner.m_6084_()) {
            this.m_146870_();
            return;
        }
        this.rise = Math.min(MAX_RISE, this.rise * RISE_ACCELERATION);
        double nextY = this.m_20186_() + this.rise;
        BlockPos nextPos = BlockPos.m_274561_(this.m_20185_(), nextY, this.m_20189_());
        // A ceiling is a solid block at the next position. The loaded check comes first so an
        // unloaded chunk is never read.
        boolean ceiling = serverLevel.m_46805_(nextPos)
                && serverLevel.m_8055_(nextPos).m_280555_();
        // Rising into an unloaded chunk removes the orb silently, with no burst.
        if (!serverLevel.m_46805_(nextPos)) {
            this.m_146870_();
            return;
        }
        // When blocked, the orb stays in place this tick, and the ceiling flag then makes it burst
        // below the block.
        if (!ceiling) {
            this.m_6034_(this.m_20185_(), nextY, this.m_20189_());
        }
        serverLevel.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                10, 0.45, 0.45, 0.45, 0.02);
        serverLevel.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() - 0.6, this.m_20189_(),
                4, 0.25, 0.15, 0.25, 0.01);
        // Any one of these stop conditions triggers the burst: a block above, 70 ticks, 24 blocks
        // of climb, or two blocks under the build height limit.
        if (ceiling
                || this.ascentTicks >= MAX_ASCENT_TICKS
                || this.m_20186_() - this.launchY >= BURST_HEIGHT
                || this.m_20186_() >= serverLevel.m_151558_() - 2) {
            detonate(serverLevel, owner);
        }
    }

    private void detonate(ServerLevel serverLevel, LivingEntity owner) {
        // The burst flag stops a second release of bolts if detonate is reached again before the
        // removal takes effect.
        if (this.burst) {
            return;
        }
        this.burst = true;
        Vec3 origin = this.m_20182_();
        List<LivingEntity> hunted = acquireTargets(serverLevel, owner, origin);
        int released = 0;
        for (int index = 0; index < this.boltCount; index++) {
            // Targets are shared round-robin. With 6 bolts and 2 targets, bolts 0, 2 and 4 hunt
            // the nearest target and bolts 1, 3 and 5 hunt the other. With no targets, every bolt
            // gets a null target and a fan direction.
            LivingEntity target = hunted.isEmpty() ? null : hunted.get(index % hunted.size());
            Vec3 direction = boltDirection(origin, target, index);
            if (spawnBolt(serverLevel, owner, origin, direction, target)) {
                released++;
            }
        }
        serverLevel.m_8767_(ParticleTypes.f_123813_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                6, 1.4, 1.4, 1.4, 0.0);
        serverLevel.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                90, 2.2, 2.2, 2.2, 0.22);
        serverLevel.m_8767_(ParticleTypes.f_123756_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                18, 1.6, 1.6, 1.6, 0.06);
        serverLevel.m_6263_(
                null,
                origin.f_82479_,
                origin.f_82480_,
                origin.f_82481_,
                SoundEvents.f_11913_,
                SoundSource.PLAYERS,
                2.6F,
                0.86F
        );
        // A fainter extra sound plays only when no bolt could be spawned.
        if (released <= 0) {
            serverLevel.m_6263_(
                    null,
                    origin.f_82479_,
                    origin.f_82480_,
                    origin.f_82481_,
                    SoundEvents.f_11937_,
                    SoundSource.PLAYERS,
                    0.6F,
                    0.8F
            );
        }
        // The orb is removed after every burst, whether or not any bolt was released.
        this.m_146870_();
    }

    private List<LivingEntity> acquireTargets(ServerLevel serverLevel, LivingEntity owner, Vec3 origin) {
        // The box is inflated by the radius, then the filter keeps only living entities inside the
        // 26-block sphere, so creatures in the box corners are dropped.
        AABB search = new AABB(origin, origin).m_82400_(HUNT_RADIUS);
        List<LivingEntity> hostiles = new ArrayList<>();
        List<LivingEntity> neutrals = new ArrayList<>();
        for (LivingEntity candidate : serverLevel.m_6443_(
                LivingEntity.class,
                search,
                entity -> entity.m_6084_() && entity.m_20238_(origin) <= HUNT_RADIUS * HUNT_RADIUS
        )) {
            // Candidates the projectile class refuses as homing targets for this owner are skipped
            // before sorting.
            if (!TalismanProjectileEntity.canAcquireHomingTarget(owner, candidate)) {
                continue;
            }
            if (candidate instanceof Enemy) {
                hostiles.add(candidate);
            } else {
                neutrals.add(candidate);
            }
        }
        Comparator<LivingEntity> nearest = Comparator.comparingDouble(entity -> entity.m_20238_(origin));
        hostiles.sort(nearest);
        neutrals.sort(nearest);
        List<LivingEntity> ordered = new ArrayList<>(hostiles.size() + neutrals.size());
        ordered.addAll(hostiles);
        // Neutral creatures become targets only when no hostile is in range. With one hostile and
        // five neutrals, every bolt goes to the hostile.
        if (hostiles.isEmpty()) {
            ordered.addAll(neutrals);
        }
        // Keeps at most boltCount of the nearest targets, so each target gets at least one bolt.
        return ordered.size() <= boltCount ? ordered : ordered.subList(0, boltCount);
    }

    private Vec3 boltDirection(Vec3 origin, @Nullable LivingEntity target, int index) {
        if (target != null) {
            Vec3 toward = target.m_20191_().m_82399_().m_82546_(origin);
            // A target whose centre is within about 0.001 blocks of the orb gives no usable
            // direction and falls through to the fan.
            if (toward.m_82556_() > 1.0E-6D) {
                return toward.m_82541_();
            }
        }
        // No target: spread bolts evenly around the orb, angled downward
        double angle = 6.2831855F * index / Math.max(1, boltCount);
        // The fixed -0.55 vertical part tilts each bolt about 29 degrees below horizontal after
        // normalising.
        return new Vec3(Math.cos(angle), -0.55, Math.sin(angle)).m_82541_();
    }

    private boolean spawnBolt(
            ServerLevel serverLevel,
            LivingEntity owner,
            Vec3 origin,
            Vec3 direction,
            @Nullable LivingEntity target
    ) {
        TalismanProjectileEntity bolt = ModEntities.TALISMAN_PROJECTILE.get().m_20615_(serverLevel);
        if (bolt == null) {
            return false;
        }
        // Each bolt starts 1.1 blocks out from the orb along its direction. It carries the orb's
        // clamped multipliers and, when there is a target, that target's UUID.
        bolt.configureManifestation(
                owner,
                new CompoundTag(),
                0,
                TalismanManifestationType.FIREBALL,
                new TalismanEvolutionBundle(damageMultiplier, destructionMultiplier, 0, 0, true, 0, 0, 1, 0),
                origin.m_82549_(direction.m_82490_(1.1)),
                direction,
                1.15,
                TalismanExecutionGuard.Context.root(),
                target == null ? null : target.m_20148_(),
                null,
                TalismanExecutionSource.SPELL
        );
        return serverLevel.m_7967_(bolt);
    }

    private void spawnClientFlames() {
        // Three flame particles per client tick, each placed up to 0.55 blocks from the centre on
        // every axis and drifting slowly downward.
        for (int index = 0; index < 3; index++) {
            this.m_9236_().m_7106_(
                    ParticleTypes.f_123744_,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 1.1,
                    this.m_20186_() + (this.f_19796_.m_188500_() - 0.5) * 1.1,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 1.1,
                    0.0,
                    -0.02,
                    0.0
            );
        }
    }

    @Nullable
    private LivingEntity resolveOwner(ServerLevel serverLevel) {
        if (this.ownerUuid == null) {
            return null;
        }
        Entity entity = serverLevel.m_8791_(this.ownerUuid);
        if (entity instanceof LivingEntity living) {
            // An owner that is found counts only if the soul-state check passes with it as both
            // source and subject; otherwise the orb treats it as absent.
            return SoulStateHandler.canOrdinaryAffect(living, living) ? living : null;
        }
        return null;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.ownerUuid = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.launchY = tag.m_128459_("LaunchY");
        // Saved values are clamped to the same ranges as launch, so an edited or corrupt tag
        // cannot give a larger bolt count, stronger multipliers or a faster climb.
        this.rise = Mth.m_14008_(tag.m_128459_("Rise"), INITIAL_RISE, MAX_RISE);
        this.boltCount = Mth.m_14045_(tag.m_128451_("BoltCount"), 1, MAX_BOLTS);
        this.damageMultiplier = Mth.m_14045_(tag.m_128451_("DamageMultiplier"), 1, 8);
        this.destructionMultiplier = Mth.m_14045_(tag.m_128451_("DestructionMultiplier"), 1, 8);
        // Ascent ticks cap at MAX_ASCENT_TICKS, so a reloaded orb that was near the limit bursts
        // on its first full tick once the owner is found.
        this.ascentTicks = Mth.m_14045_(tag.m_128451_("AscentTicks"), 0, MAX_ASCENT_TICKS);
        this.burst = tag.m_128471_("Burst");
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, tag.m_128451_("VisualSeed") == 0
                ? NON_ZERO_SEED_FALLBACK : tag.m_128451_("VisualSeed"));
        // The synced age is re-sent from the loaded counter so clients see the restored progress.
        this.f_19804_.m_135381_(DATA_ASCENT_AGE, this.ascentTicks);
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        if (this.ownerUuid != null) {
            tag.m_128362_("Owner", this.ownerUuid);
        }
        tag.m_128347_("LaunchY", this.launchY);
        tag.m_128347_("Rise", this.rise);
        tag.m_128405_("BoltCount", this.boltCount);
        tag.m_128405_("DamageMultiplier", this.damageMultiplier);
        tag.m_128405_("DestructionMultiplier", this.destructionMultiplier);
        tag.m_128405_("AscentTicks", this.ascentTicks);
        tag.m_128379_("Burst", this.burst);
        // Saves through visualSeed, so the stored seed is never 0.
        tag.m_128405_("VisualSeed", this.visualSeed());
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawning packet so clients create the orb with the mod's entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
