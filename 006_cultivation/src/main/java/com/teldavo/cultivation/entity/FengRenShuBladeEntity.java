/*
 * Spawns and drives one of six wind blades fired together. Each blade fades in beside its caster
 * on a staggered schedule, then flies a fixed fan-shaped path, piercing living entities until it
 * hits a block or a protective barrier, or its flight time runs out. The static helpers
 * pathOffset, pathDirection and worldAnchor depend only on aim, blade index and flight time, so
 * the server places the blade from a stored origin instead of adding up velocity, and other code
 * can predict or preview a blade with the same math. Server ticks advance the synced age, hold the
 * blade at the caster's eye until its launch tick, then move it and run barrier, block and entity
 * checks; client ticks only record trail points and emit particles. Owner, index, age and fade
 * timing travel as synced entity data, while aim, origin, damage and the launched flag go through
 * save data and spawn data, each written and read in matching order.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.ElementalSpellCarrier;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FengRenShuBladeEntity extends Entity implements IEntityAdditionalSpawnData, ElementalSpellCarrier {
    /**
     * Indices outside 0..5 are clamped wherever the per-blade tables are read, so every table
     * below needs exactly this many entries.
     */
    public static final int BLADE_COUNT = 6;
    /**
     * Clamp bounds used by setAppearTiming; every PREVIEW_APPEAR_START entry (0..4) and
     * PREVIEW_APPEAR_TICKS entry (2..6) already lies inside them, so the tables pass through
     * unchanged.
     */
    public static final int APPEAR_START_MIN = 0;
    public static final int APPEAR_START_MAX = 4;
    public static final int APPEAR_TICKS_MIN = 2;
    public static final int APPEAR_TICKS_MAX = 6;
    public static final int GATHER_TICKS = 6;
    /**
     * Flight length after launch: tick discards a blade once age minus launch tick exceeds this,
     * and lifeFade fades it over the last three of these ticks.
     */
    public static final int MAX_FLIGHT_TICKS = 24;
    /**
     * Cap on trailHistory; rememberTrail drops the oldest points beyond this many.
     */
    public static final int TRAIL_HISTORY_LIMIT = 8;
    /**
     * Blocks moved along the aim per flight tick; pathOffset multiplies it by flight time, so
     * after 10 ticks a blade is 8.8 blocks past its start slot.
     */
    public static final double FLIGHT_SPEED = 0.88;
    /**
     * Distance from the caster's eye to the path origin, measured along the aim.
     */
    public static final double START_DISTANCE = 0.85;
    public static final double BARRIER_REACH_RADIUS = 0.85;
    /**
     * Strength passed to the knockback call in pierceLiving.
     */
    public static final double KNOCKBACK = 0.42;
    /**
     * Roll added per tick in rollRad, in radians: 20 ticks add 0.36.
     */
    public static final float ROLL_SPEED = 0.018F;
    public static final float BASE_ROLL = 0.0F;

    /**
     * Fixed values: every blade reports the wind-blade spell and the wood element, whoever owns
     * it.
     */
    @Override
    public Spell originatingSpell() {
        return Spell.WIND_BLADE;
    }

    @Override
    public SpellElement spellElement() {
        return SpellElement.WOOD;
    }

    /** 每把飞刃独立的出现起点（tick），6 刃错开再齐射 */
    public static final int[] PREVIEW_APPEAR_START = {0, 3, 1, 4, 2, 1};
    /** 每把飞刃独立的淡入时长（tick） */
    public static final int[] PREVIEW_APPEAR_TICKS = {3, 5, 2, 6, 4, 3};
    /** 各刃在该 tick 完成淡入并正式开始击发 */
    public static final int[] APPEAR_DELAY = {
        PREVIEW_APPEAR_START[0] + PREVIEW_APPEAR_TICKS[0],
        PREVIEW_APPEAR_START[1] + PREVIEW_APPEAR_TICKS[1],
        PREVIEW_APPEAR_START[2] + PREVIEW_APPEAR_TICKS[2],
        PREVIEW_APPEAR_START[3] + PREVIEW_APPEAR_TICKS[3],
        PREVIEW_APPEAR_START[4] + PREVIEW_APPEAR_TICKS[4],
        PREVIEW_APPEAR_START[5] + PREVIEW_APPEAR_TICKS[5]
    };

    /**
     * Per-blade slot in the fan, read by clamped index: START_ALONG is the head start along the
     * aim, LATERAL the sideways offset, HEIGHT the offset on the derived up axis, and ROLL_BIAS a
     * fixed roll added in rollRad.
     */
    public static final float[] START_ALONG = {0.20F, 1.10F, 0.55F, 1.40F, 0.35F, 0.90F};
    public static final float[] LATERAL = {-0.82F, 0.74F, -0.18F, 0.52F, -0.58F, 0.22F};
    public static final float[] HEIGHT = {0.40F, 0.02F, 0.66F, -0.10F, 0.24F, 0.50F};
    public static final float[] ROLL_BIAS = {0.10F, -0.08F, 0.14F, -0.12F, 0.06F, -0.16F};

    /**
     * Synced so clients can resolve the owner; the server also keeps ownerUuid and prefers it when
     * set.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(FengRenShuBladeEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Owner's numeric entity id, refreshed on reflection; it is not written to save data, so after
     * a reload it holds the default 0.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(FengRenShuBladeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_INDEX =
            SynchedEntityData.m_135353_(FengRenShuBladeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Advanced only on the server in tick and synced, so client fade, roll and launched() follow
     * it.
     */
    private static final EntityDataAccessor<Integer> DATA_AGE =
            SynchedEntityData.m_135353_(FengRenShuBladeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Per-blade fade-in start and length; outside the defaults they are written through
     * setAppearTiming, which clamps them.
     */
    private static final EntityDataAccessor<Integer> DATA_APPEAR_START =
            SynchedEntityData.m_135353_(FengRenShuBladeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_APPEAR_TICKS =
            SynchedEntityData.m_135353_(FengRenShuBladeEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Server-side owner; null on a client, where ownerUuid() falls back to DATA_OWNER.
     */
    private UUID ownerUuid;
    /**
     * Stays 5 when save data has no damage key.
     */
    private float damage = 5.0F;
    /**
     * Unit aim vector fixed at cast or on reflection; every path computation is relative to it.
     */
    private Vec3 lockedAim = new Vec3(0.0, 0.0, 1.0);
    /**
     * World anchor that path offsets are added to; re-anchored to the owner's eye on each
     * pre-launch tick, then left fixed for the flight.
     */
    private Vec3 pathOrigin = Vec3.f_82478_;
    /**
     * UUIDs already struck, so each entity is hit at most once per flight; cleared on reflection.
     */
    private final Set<UUID> pierced = new HashSet<>();
    /**
     * Set on the server once the launch tick is reached; clients use launched(), which also checks
     * age.
     */
    private boolean launched;
    /**
     * Positions with the newest first, filled by rememberTrail on both sides.
     */
    private final Deque<Vec3> trailHistory = new ArrayDeque<>();

    public FengRenShuBladeEntity(EntityType<? extends FengRenShuBladeEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity: tick sets the position straight from the path, and
        // collideFlight does the collision checks itself.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Builds blade number index of a cast; the raw index is synced, but table lookups clamp it, so
     * index 9 takes blade 5's fade timing.
     */
    public FengRenShuBladeEntity(Level level, LivingEntity owner, int index, Vec3 aim, float damage) {
        this(ModEntities.FENG_REN_SHU_BLADE.get(), level);
        this.ownerUuid = owner.m_20148_();
        // Negative damage is floored to 0.
        this.damage = Math.max(0.0F, damage);
        this.lockedAim = safeAim(aim);
        // Origin sits 0.85 blocks ahead of the owner's eye along the normalised aim.
        this.pathOrigin = worldAnchor(owner.m_146892_(), lockedAim);
        this.f_19804_.m_135381_(DATA_OWNER, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_INDEX, index);
        int i = Mth.m_14045_(index, 0, BLADE_COUNT - 1);
        setAppearTiming(PREVIEW_APPEAR_START[i], PREVIEW_APPEAR_TICKS[i]);

        // Start slot: equals pathOrigin plus the zero-flight offset, because both use the same eye
        // anchor and normalised aim.
        Vec3 spawn = launchPosition(owner, aim, index);
        this.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        Vec3 dir = pathDirection(lockedAim, index, 0.0F);
        // Slow 0.04 drift along the path, the same hold velocity tick sets before launch.
        this.m_20256_(dir.m_82490_(0.04));
        updateRotationFromMotion(dir);
    }

    /** 第 index 把开始实体化并正式飞出的 tick */
    public static int launchTick(int index) {
        // Same sum as APPEAR_DELAY; for blade 1, start 3 plus fade 5 gives 8.
        int i = Mth.m_14045_(index, 0, BLADE_COUNT - 1);
        return PREVIEW_APPEAR_START[i] + PREVIEW_APPEAR_TICKS[i];
    }

    public static int maxAppearDelay() {
        // Matches the latest launch tick in the tables: blade 3 starts at 4 and fades for 6.
        return 10;
    }

    public static int lifetimeTicks() {
        // 10 + 24 = 34 ticks; tick discards any blade whose age goes past this.
        return maxAppearDelay() + MAX_FLIGHT_TICKS;
    }

    public void setAppearTiming(int start, int ticks) {
        // Out-of-range values are pulled into bounds: a start of 7 becomes 4 and a fade of 1
        // becomes 2.
        this.f_19804_.m_135381_(DATA_APPEAR_START, Mth.m_14045_(start, APPEAR_START_MIN, APPEAR_START_MAX));
        this.f_19804_.m_135381_(DATA_APPEAR_TICKS, Mth.m_14045_(ticks, APPEAR_TICKS_MIN, APPEAR_TICKS_MAX));
    }

    public int appearStart() {
        return this.f_19804_.m_135370_(DATA_APPEAR_START);
    }

    public int appearTicks() {
        // Floored at 1 so appear01 never divides by zero.
        return Math.max(1, this.f_19804_.m_135370_(DATA_APPEAR_TICKS));
    }

    public int launchAt() {
        // Equals launchTick(index) when the timing came from the tables; tick compares age with it
        // to release the blade.
        return appearStart() + appearTicks();
    }

    public static Vec3 safeAim(Vec3 look) {
        // Null or near-zero vectors (squared length under 1e-6) fall back to +Z, so callers always
        // get a unit vector.
        if (look == null || look.m_82556_() < 1.0E-6) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return look.m_82541_();
    }

    public static Vec3 worldAnchor(Vec3 eye, Vec3 look) {
        return eye.m_82549_(safeAim(look).m_82490_(START_DISTANCE));
    }

    /** 每把飞刃相对锚点的扇形偏移，并随飞行时间沿瞄准方向前进 */
    public static Vec3 pathOffset(Vec3 look, int index, float flyTicks) {
        Vec3 aim = safeAim(look);
        int i = Mth.m_14045_(index, 0, BLADE_COUNT - 1);
        Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
        // Frame built from the aim: sideways is world up crossed with aim, and up is aim crossed
        // with that sideways axis.
        Vec3 right = worldUp.m_82537_(aim);
        // Aiming straight up or down makes the cross product vanish, so +X serves as the sideways
        // axis.
        if (right.m_82556_() < 1.0E-6) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.m_82541_();
        Vec3 up = aim.m_82537_(right).m_82541_();
        // t runs from 0 to 1 over the flight and only drives the height wobble.
        float t = Mth.m_14036_(flyTicks / (float) MAX_FLIGHT_TICKS, 0.0F, 1.0F);
        // Example: blade 0 at flight tick 10 is 0.20 + 10 × 0.88 = 9.0 blocks along the aim.
        double along = START_ALONG[i] + flyTicks * FLIGHT_SPEED;
        double x = LATERAL[i];
        // Wobble of at most 0.05 blocks, phase-shifted by 1.7 radians per blade so the blades do
        // not bob in step.
        double y = HEIGHT[i] + 0.05 * Math.sin(t * Math.PI + i * 1.7);
        return aim.m_82490_(along).m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y));
    }

    public static Vec3 pathDirection(Vec3 look, int index, float flyTicks) {
        // Direction from a finite difference over half a tick; the sideways offset is constant, so
        // the result is the aim tilted only by the height wobble.
        Vec3 a = pathOffset(look, index, flyTicks);
        Vec3 b = pathOffset(look, index, flyTicks + 0.5F);
        return safeAim(b.m_82546_(a));
    }

    public static Vec3 launchPosition(LivingEntity caster, Vec3 look, int index) {
        Vec3 aim = safeAim(look);
        // Same hold position the constructor and tick use: the eye anchor plus the zero-flight
        // offset.
        return worldAnchor(caster.m_146892_(), aim).m_82549_(pathOffset(aim, index, 0.0F));
    }

    public int index() {
        return this.f_19804_.m_135370_(DATA_INDEX);
    }

    public int ageTicks() {
        return this.f_19804_.m_135370_(DATA_AGE);
    }

    /**
     * Displacement expected over the next server tick, for countermeasure code; zero while the
     * blade is held.
     */
    public Vec3 predictedMovementForCountermeasure() {
        if (!launched) {
            return Vec3.f_82478_;
        }
        // ageTicks() + 1 − launchAt is the flight time the next tick will use, since tick
        // increments age before computing it.
        return pathOrigin.m_82549_(pathOffset(
                lockedAim, index(), ageTicks() + 1 - launchAt())).m_82546_(this.m_20182_());
    }

    public float damage() {
        return damage;
    }

    public boolean launched() {
        // The age test lets clients, whose launched field comes only from spawn data, treat the
        // blade as launched once the synced age reaches its launch tick.
        return launched || ageTicks() >= launchAt();
    }

    /** 淡入进度 0→1，按本刃的起点与时长 */
    public float appear01(float partialTick) {
        // Example: blade 1 starts at 3 and fades for 5; at age 5 with partial tick 0.5, (5.5 − 3)
        // / 5 = 0.5.
        float local = ageTicks() + partialTick - appearStart();
        return Mth.m_14036_(local / appearTicks(), 0.0F, 1.0F);
    }

    public float rollRad(float partialTick) {
        int i = Mth.m_14045_(index(), 0, BLADE_COUNT - 1);
        // Unclamped and growing with age: blade 2 at age 10 rolls 0.14 + 10 × 0.018 = 0.32
        // radians.
        return BASE_ROLL + ROLL_BIAS[i] + (ageTicks() + partialTick) * ROLL_SPEED;
    }

    public float lifeFade(float partialTick) {
        // Fades only over the last three flight ticks: at flight 22 with partial 0.5, remain is
        // 1.5 and the result is 0.5. Before launch fly is negative, so the result is 1.
        int fly = ageTicks() - launchAt();
        float remain = MAX_FLIGHT_TICKS - (fly + partialTick);
        if (remain >= 3.0F) {
            return 1.0F;
        }
        return Mth.m_14036_(remain / 3.0F, 0.0F, 1.0F);
    }

    public Deque<Vec3> getTrailHistory() {
        // Returns the live deque, so callers see and can change the same history.
        return trailHistory;
    }

    @Nullable
    public UUID ownerUuid() {
        if (ownerUuid != null) {
            return ownerUuid;
        }
        // Client path: ownerUuid is unset there, so the synced value is used.
        return this.f_19804_.m_135370_(DATA_OWNER).orElse(null);
    }

    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        UUID id = ownerUuid();
        if (id == null) {
            return null;
        }
        // The UUID lookup searches only this level, so an owner in another dimension or not loaded
        // gives null.
        Entity entity = level.m_8791_(id);
        if (entity instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    /**
     * Hands the blade to a new owner and sends it off along newVelocity; a null owner or a null or
     * zero velocity leaves everything unchanged.
     */
    public void applyMagneticReflection(LivingEntity newOwner, Vec3 newVelocity, float damageMultiplier) {
        if (newOwner == null || newVelocity == null || newVelocity.m_82556_() < 1.0E-8) {
            return;
        }
        this.ownerUuid = newOwner.m_20148_();
        this.f_19804_.m_135381_(DATA_OWNER, Optional.of(newOwner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ID, newOwner.m_19879_());
        // Damage is scaled, with a negative multiplier treated as 0.
        this.damage = Math.max(0.0F, damage * Math.max(0.0F, damageMultiplier));
        this.lockedAim = safeAim(newVelocity);
        // Origin is chosen so that origin plus the zero-flight offset equals the current position,
        // so the new path starts where the blade is.
        this.pathOrigin = this.m_20182_().m_82546_(pathOffset(
                lockedAim, index(), 0.0F));
        this.launched = true;
        // Setting age to the launch tick restarts the 24-tick flight budget; the next tick moves
        // the blade to flight time 1.
        this.f_19804_.m_135381_(DATA_AGE, launchAt());
        // Clearing lets the blade strike entities it already hit, including its former owner, who
        // is no longer excluded by canPierce.
        this.pierced.clear();

        Vec3 dir = pathDirection(lockedAim, index(), 0.0F);
        // The path sets position on the next tick; this velocity feeds rotation, trail particles
        // and knockback direction.
        this.m_20256_(dir.m_82490_(FLIGHT_SPEED));
        updateRotationFromMotion(dir);
        // Flags the motion change so it is sent to clients.
        this.f_19812_ = true;
    }

    public void applySpellReflection(LivingEntity newOwner, Vec3 newVelocity, float damageMultiplier) {
        // Spell reflection behaves exactly like magnetic reflection.
        applyMagneticReflection(newOwner, newVelocity, damageMultiplier);
    }

    /** 飞刃碰上宗门防御墙：播放碰撞效果后消失 */
    public void impactOnBarrier(Vec3 hitPos) {
        if (this.m_9236_() instanceof ServerLevel server) {
            // Effects only play on the server, but the blade is discarded on either side.
            spawnClash(server, hitPos);
        }
        this.m_146870_();
    }

    @Override
    public void m_8119_() {
        // Checked before any aging, so a paused blade neither moves nor uses up its lifetime.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime((Entity) this)) {
            return;
        }
        // The client only records trail points and emits particles; position comes from the
        // server.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            rememberTrail();
            spawnTrailParticles();
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        super.m_8119_();
        // Age advances before the lifetime check, so the blade is discarded on the tick its age
        // reaches 35 or its flight passes MAX_FLIGHT_TICKS.
        int age = ageTicks() + 1;
        this.f_19804_.m_135381_(DATA_AGE, age);
        int idx = index();
        int launchAt = launchAt();

        // Blade 0 (launch tick 3) is ended by the flight limit at age 28; blade 3 (launch tick 10)
        // reaches both limits at age 35.
        if (age > lifetimeTicks() || age - launchAt > MAX_FLIGHT_TICKS) {
            this.m_146870_();
            return;
        }

        // Looked up every tick; with no owner the held blade stays where it is, and hits skip only
        // the canHarm check.
        LivingEntity owner = getOwnerEntity(server);
        if (!launched) {
            if (owner != null) {
                // Re-anchoring on each held tick keeps the blade at the caster's eye as they move,
                // while lockedAim stays fixed.
                pathOrigin = worldAnchor(owner.m_146892_(), lockedAim);
                Vec3 hold = pathOrigin.m_82549_(pathOffset(lockedAim, idx, 0.0F));
                Vec3 holdDir = pathDirection(lockedAim, idx, 0.0F);
                this.m_6034_(hold.f_82479_, hold.f_82480_, hold.f_82481_);
                this.m_20256_(holdDir.m_82490_(0.04));
                updateRotationFromMotion(holdDir);
            }
            if (age < launchAt) {
                return;
            }
            // Launch runs on the tick age equals launchAt, then falls through to flight time 0,
            // whose target is the hold position, so the blade first moves on the following tick.
            launched = true;
            Vec3 launchDir = pathDirection(lockedAim, idx, 0.0F);
            this.m_20256_(launchDir.m_82490_(FLIGHT_SPEED));
            updateRotationFromMotion(launchDir);
            Vec3 here = this.m_20182_();
            // Pitch rises by 0.08 per blade index, so the six launch sounds differ.
            server.m_6263_(null, here.f_82479_, here.f_82480_, here.f_82481_,
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7F, 1.2F + idx * 0.08F);
            server.m_8767_(ParticleTypes.f_123766_, here.f_82479_, here.f_82480_, here.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            server.m_8767_(ParticleTypes.f_123796_, here.f_82479_, here.f_82480_, here.f_82481_, 6, 0.18, 0.10, 0.18, 0.02);
        }

        // Flight time since launch; the new position comes straight from pathOrigin rather than
        // from adding velocity.
        float fly = age - launchAt;
        Vec3 oldPos = this.m_20182_();
        Vec3 newPos = pathOrigin.m_82549_(pathOffset(lockedAim, idx, fly));
        Vec3 dir = pathDirection(lockedAim, idx, fly);
        this.m_20256_(dir.m_82490_(FLIGHT_SPEED));

        // 宗门防御墙：飞刃同样会被拦住
        SectProtectionDomeHandler.BarrierHit barrierHit = SectProtectionDomeHandler.touchProjectileBarrier(
                server, this, oldPos, newPos, owner, damage, BARRIER_REACH_RADIUS, null);
        // The barrier is tested before blocks and entities, so a blade it stops hits nothing
        // beyond it.
        if (barrierHit != null) {
            impactOnBarrier(barrierHit.hitPos());
            return;
        }

        // 方块与实体碰撞判定
        if (collideFlight(server, oldPos, newPos, owner)) {
            // The blade was discarded by a block, an unloaded chunk or an entity hit.
            return;
        }

        // Reached only when nothing stopped the blade: commit the move and record the trail point.
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
        updateRotationFromMotion(dir);
        rememberTrail();
    }

    /** 飞行中的方块 + 实体碰撞判定 */
    private boolean collideFlight(ServerLevel server, Vec3 oldPos, Vec3 newPos, LivingEntity owner) {
        // Box around the whole step, grown by 0.35, used both for the chunk test and for the
        // entity search.
        AABB sweep = new AABB(oldPos, newPos).m_82400_(0.35);
        // If any part of the sweep lies in unloaded chunks, the blade is discarded.
        if (!server.m_46832_(BlockPos.m_274561_(sweep.f_82288_, sweep.f_82289_, sweep.f_82290_),
                BlockPos.m_274561_(sweep.f_82291_, sweep.f_82292_, sweep.f_82293_))) {
            this.m_146870_();
            return true;
        }
        // Solid collision shapes stop the blade; fluids are ignored.
        BlockHitResult blockHit = server.m_45547_(new ClipContext(
                oldPos, newPos, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The entity segment is cut at the block hit, so entities behind a wall are not struck.
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? newPos : blockHit.m_82450_();
        // Entities are handled before the block hit, so a blade can pierce targets in front of a
        // wall and then break on it in the same tick.
        for (LivingEntity target : server.m_6443_(LivingEntity.class, sweep, this::canPierce)) {
            // Target boxes grow by 0.25; a target counts if the segment crosses the box or the
            // step starts inside it.
            AABB box = target.m_20191_().m_82400_(0.25);
            Optional<Vec3> hit = box.m_82371_(oldPos, end);
            if (!box.m_82390_(oldPos) && !hit.isPresent()) {
                continue;
            }
            // When the step starts inside the box there may be no crossing, so the hit point falls
            // back to the start of the step.
            pierceLiving(server, target, owner, hit.orElse(oldPos));
            // Stops once something during the hit has removed the blade.
            if (this.m_213877_()) {
                return true;
            }
        }
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            // Snaps to the block hit point so the clash effect and the final position match.
            this.m_6034_(end.f_82479_, end.f_82480_, end.f_82481_);
            spawnClash(server, end);
            this.m_146870_();
            return true;
        }
        return false;
    }

    /**
     * Filter for the entity search: excludes the blade itself, dead or non-living entities,
     * spectators, unpickable entities, the current owner and anything already pierced.
     */
    private boolean canPierce(Entity entity) {
        if (entity == this || !entity.m_6084_() || !(entity instanceof LivingEntity living)) {
            return false;
        }
        if (living.m_5833_() || !living.m_6087_()) {
            return false;
        }
        UUID ownerId = ownerUuid();
        if (ownerId != null && ownerId.equals(entity.m_20148_())) {
            return false;
        }
        return !pierced.contains(entity.m_20148_());
    }

    private void pierceLiving(ServerLevel server, LivingEntity target, LivingEntity owner, Vec3 pos) {
        // Recorded first, so the target is skipped on later ticks even when the checks below
        // refuse the hit.
        pierced.add(target.m_20148_());
        // Damage needs every check to pass: target alive, owner allowed to harm it (skipped for a
        // null owner), soul state, sect rules, the own-dome check, and no personal shield
        // intercepting the hit at pos.
        if (target.m_6084_()
                && (owner == null || SummonOwnerRules.canHarm(server, owner, target))
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)
                && !PersonalSpiritShieldHandler.interceptDirectSpellHit(
                target, pos, damage, this, owner,
                SpellDamageSourceHelper.indirectSpell(this, owner))) {
            target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), damage);
            if (!DharmaBodyControlImmunityHandler.isImmune(
                    target,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT,
                    owner)) {
                // Knockback pushes away from the given x and z, so the motion is negated to push
                // along the blade's travel; the aim is used when the blade is nearly still.
                Vec3 knock = this.m_20184_().m_82556_() > 1.0E-6 ? this.m_20184_() : lockedAim;
                target.m_147240_(KNOCKBACK, -knock.f_82479_, -knock.f_82481_);
            }
        }
        // The clash effect plays on every pierce, whether or not damage went through.
        spawnClash(server, pos);
    }

    /**
     * Shared impact effect for pierces, block hits and barrier hits: five particle bursts and two
     * sounds, the first with its pitch randomised between 1.35 and 1.55.
     */
    private void spawnClash(ServerLevel server, Vec3 pos) {
        server.m_8767_(ParticleTypes.f_123766_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        server.m_8767_(ParticleTypes.f_123796_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, 0.28, 0.16, 0.28, 0.04);
        server.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, 0.22, 0.16, 0.22, 0.06);
        server.m_8767_(ModParticles.AMBIENT_QI_WOOD.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 16, 0.32, 0.20, 0.32, 0.03);
        server.m_8767_(ParticleTypes.f_123749_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 12, 0.24, 0.14, 0.24, 0.02);
        server.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvents.f_12313_, SoundSource.PLAYERS, 0.55F, 1.35F + server.f_46441_.m_188501_() * 0.2F);
        server.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.45F, 1.55F);
    }

    private void spawnTrailParticles() {
        // Only launched, moving blades leave a trail; held blades do not.
        if (!launched() || this.m_20184_().m_82556_() < 1.0E-5) {
            return;
        }
        Vec3 dir = this.m_20184_().m_82541_();
        // Point 0.28 blocks behind the blade along its motion.
        Vec3 tail = this.m_20182_().m_82546_(dir.m_82490_(0.28));
        // 在刃尾（向后约 0.28 格）生成拖尾粒子，偶数 tick 额外补一颗
        this.m_9236_().m_7106_(ParticleTypes.f_123796_, tail.f_82479_, tail.f_82480_, tail.f_82481_,
                -dir.f_82479_ * 0.04, 0.01, -dir.f_82481_ * 0.04);
        this.m_9236_().m_7106_(ParticleTypes.f_123749_,
                tail.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.22,
                tail.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.22,
                tail.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.22,
                -dir.f_82479_ * 0.03, 0.02, -dir.f_82481_ * 0.03);
        // On every other client tick a third particle is added, so that layer runs at half rate.
        if ((this.f_19797_ & 1) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123748_,
                    tail.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.28,
                    tail.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.28,
                    tail.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.28,
                    -dir.f_82479_ * 0.02, 0.02, -dir.f_82481_ * 0.02);
        }
    }

    private void rememberTrail() {
        // Newest first, capped at TRAIL_HISTORY_LIMIT; on the client it runs every tick, on the
        // server only after an unobstructed move.
        trailHistory.addFirst(this.m_20182_());
        while (trailHistory.size() > TRAIL_HISTORY_LIMIT) {
            trailHistory.removeLast();
        }
    }

    private void updateRotationFromMotion(Vec3 movement) {
        Vec3 dir = safeAim(movement);
        // Yaw is atan2(x, z) in degrees: +Z gives 0 and +X gives 90.
        float yaw = (float) (Mth.m_14136_(dir.f_82479_, dir.f_82481_) * 57.2957763671875);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // Pitch is positive when heading down, since y is negated.
        float pitch = (float) (Mth.m_14136_(-dir.f_82480_, horizontal) * 57.2957763671875);
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }

    /**
     * Defaults use blade 0's timing until the constructor, loaded data or spawn data overwrites
     * them.
     */
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ID, 0);
        this.f_19804_.m_135372_(DATA_INDEX, 0);
        this.f_19804_.m_135372_(DATA_AGE, 0);
        this.f_19804_.m_135372_(DATA_APPEAR_START, PREVIEW_APPEAR_START[0]);
        this.f_19804_.m_135372_(DATA_APPEAR_TICKS, PREVIEW_APPEAR_TICKS[0]);
    }

    protected void m_7378_(@NotNull CompoundTag tag) {
        if (tag.m_128403_("owner")) {
            this.ownerUuid = tag.m_128342_("owner");
            this.f_19804_.m_135381_(DATA_OWNER, Optional.of(this.ownerUuid));
        }
        // A missing damage key keeps the field's default of 5.
        this.damage = tag.m_128441_("damage") ? tag.m_128457_("damage") : this.damage;
        this.f_19804_.m_135381_(DATA_INDEX, tag.m_128451_("index"));
        this.f_19804_.m_135381_(DATA_AGE, tag.m_128451_("age"));
        // Saves without timing keys fall back to the table entry for the clamped index.
        int loadedIndex = Mth.m_14045_(tag.m_128451_("index"), 0, BLADE_COUNT - 1);
        int start = tag.m_128441_("appearStart") ? tag.m_128451_("appearStart") : PREVIEW_APPEAR_START[loadedIndex];
        int ticks = tag.m_128441_("appearTicks") ? tag.m_128451_("appearTicks") : PREVIEW_APPEAR_TICKS[loadedIndex];
        setAppearTiming(start, ticks);
        this.launched = tag.m_128471_("launched");
        // A save without aim keys yields a zero vector, which safeAim turns into +Z when the path
        // is computed.
        this.lockedAim = new Vec3(tag.m_128459_("aimX"), tag.m_128459_("aimY"), tag.m_128459_("aimZ"));
        this.pathOrigin = new Vec3(tag.m_128459_("originX"), tag.m_128459_("originY"), tag.m_128459_("originZ"));
        this.pierced.clear();
        // Type 11 is the NBT int-array tag, the form each UUID is written in below.
        for (Tag entry : tag.m_128437_("pierced", 11)) {
            this.pierced.add(NbtUtils.m_129233_(entry));
        }
    }

    protected void m_7380_(@NotNull CompoundTag tag) {
        // The owner is left out when unknown, and loading then leaves it unset.
        if (ownerUuid() != null) {
            tag.m_128362_("owner", ownerUuid());
        }
        tag.m_128350_("damage", damage);
        tag.m_128405_("index", index());
        tag.m_128405_("age", ageTicks());
        tag.m_128405_("appearStart", appearStart());
        tag.m_128405_("appearTicks", appearTicks());
        tag.m_128379_("launched", launched);
        tag.m_128347_("aimX", lockedAim.f_82479_);
        tag.m_128347_("aimY", lockedAim.f_82480_);
        tag.m_128347_("aimZ", lockedAim.f_82481_);
        tag.m_128347_("originX", pathOrigin.f_82479_);
        tag.m_128347_("originY", pathOrigin.f_82480_);
        tag.m_128347_("originZ", pathOrigin.f_82481_);
        // The pierced set is saved so a reloaded blade still skips entities it already hit.
        ListTag piercedTag = new ListTag();
        for (UUID id : pierced) {
            piercedTag.add(NbtUtils.m_129226_(id));
        }
        tag.m_128365_("pierced", piercedTag);
    }

    /**
     * Field order must match readSpawnData exactly; owner and age are not sent here because they
     * arrive as synced data.
     */
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130130_(index());
        buffer.writeFloat(damage);
        buffer.writeDouble(lockedAim.f_82479_);
        buffer.writeDouble(lockedAim.f_82480_);
        buffer.writeDouble(lockedAim.f_82481_);
        buffer.writeDouble(pathOrigin.f_82479_);
        buffer.writeDouble(pathOrigin.f_82480_);
        buffer.writeDouble(pathOrigin.f_82481_);
        buffer.writeBoolean(launched);
        buffer.m_130130_(appearStart());
        buffer.m_130130_(appearTicks());
    }

    public void readSpawnData(FriendlyByteBuf additionalData) {
        // Reads in the order writeSpawnData wrote; the last two ints reach setAppearTiming as
        // start and then ticks because Java evaluates arguments left to right.
        this.f_19804_.m_135381_(DATA_INDEX, additionalData.m_130242_());
        this.damage = additionalData.readFloat();
        this.lockedAim = new Vec3(additionalData.readDouble(), additionalData.readDouble(), additionalData.readDouble());
        this.pathOrigin = new Vec3(additionalData.readDouble(), additionalData.readDouble(), additionalData.readDouble());
        this.launched = additionalData.readBoolean();
        setAppearTiming(additionalData.m_130242_(), additionalData.m_130242_());
    }

    @Override
    public boolean m_6087_() {
        // Always pickable, so hit checks and the pierce filter treat the blade as a target.
        return true;
    }

    /**
     * Reports the blade as immune to fire.
     */
    public boolean m_5825_() {
        return true;
    }

    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge spawn packet, which carries the writeSpawnData payload to clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
