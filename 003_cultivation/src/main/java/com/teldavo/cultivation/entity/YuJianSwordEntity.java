/*
 * A flying-sword projectile that first circles its owner on a ring and then charges forward along
 * a locked aim. The sword's slot index and age feed orbitAngle, and ringOffset places the sword on
 * a circle perpendicular to the aim. While orbiting, the ring centre sits 1.02 blocks above the
 * owner's feet and 0.7 blocks ahead of them. Once age reaches 34, the centre instead moves from
 * chargeOrigin along the aim at one block per tick while the ring spins faster. Each server tick
 * sweeps the step from the old position to the new one against dome barriers, chunk loading,
 * blocks and living targets. A per-target cooldown map prevents repeat hits, and reflections
 * switch the sword straight into the charge.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/** 御剑：七剑绕主人成环旋转，环转 34 tick 后沿锁定方向整体冲出；失主即消失。 */
public class YuJianSwordEntity extends SwordProjectileEntity {

    /**
     * Splits the full turn into equal phase slots in orbitAngle: indices 0 to 6 start 2π/7 ≈ 0.898
     * rad apart.
     */
    public static final int SWORD_COUNT = 7;
    /**
     * The age at which orbiting ends; it is also the zero point for flight distance, measured as
     * age minus this value.
     */
    public static final int ORBIT_TICKS = 34;
    /**
     * Multiplied by elapsed ticks, so this is the number of blocks the ring centre advances per
     * tick while charging.
     */
    public static final double FLIGHT_SPEED = 1.0;

    /** 剑环半径（格）。 */
    public static final double ORBIT_RADIUS = 1.26;
    /** 环心沿瞄准方向前移的距离（格）。 */
    public static final double START_TRAVEL = 0.7;
    /** 等角速度环转角（弧度/秒）。 */
    public static final double ORBIT_OMEGA = 3.05;
    /** 冲刺阶段额外的环转角速度（弧度/秒）。 */
    public static final double FLY_OMEGA_GAIN = 2.35;

    /**
     * Any sword older than 200 ticks is discarded, whatever its state.
     */
    private static final int MAX_LIFE = 200;

    /**
     * The ring slot; it only sets the phase offset in orbitAngle.
     */
    private int index;
    /**
     * Server-tick counter; it drives both the ring angle and the charge distance.
     */
    private int age;
    /**
     * Set by the orbit timeout or by a reflection; apart from loading a save, nothing in this
     * class clears it.
     */
    private boolean charging;
    /**
     * Set on a block or barrier impact; tick then only zeroes the motion.
     */
    private boolean stuck;
    /**
     * 锁定的瞄准方向。
     */
    private Vec3 lockedAim = new Vec3(0, 0, 1);

    /**
     * 冲刺起点的环心世界坐标。
     */
    private Vec3 chargeOrigin = Vec3.ZERO;

    /**
     * Maps a target UUID to the age at which that target may be hit again; tick removes entries
     * once they expire.
     */
    private final Map<UUID, Integer> pierced = new HashMap<>();

    /** 反弹后沿新方向直接进入冲刺。 */
    @Override
    public void applySpellReflection(LivingEntity owner, Vec3 velocity, float damageMultiplier) {
        super.applySpellReflection(owner, velocity, damageMultiplier);
        redirectOrbit(velocity);
    }

    @Override
    public void applyMagneticReflection(LivingEntity owner, Vec3 velocity, float damageMultiplier) {
        super.applyMagneticReflection(owner, velocity, damageMultiplier);
        redirectOrbit(velocity);
    }

    /**
     * Rebuilds chargeOrigin so that the ring position at the current angle equals the sword's
     * current position. On the next tick the centre then lies one aim step further, and the sword
     * continues without jumping.
     */
    private void redirectOrbit(Vec3 velocity) {
        charging = true;
        lockedAim = safeAim(velocity);
        // Raising age to at least 34 keeps the flight-tick count non-negative and turns on the
        // extra spin in orbitAngle. For example, age 20 becomes 34, so the flight term in
        // chargeOrigin is zero.
        age = Math.max(age, ORBIT_TICKS);
        Vec3 offset = ringOffset(Vec3.ZERO, lockedAim, orbitAngle(age, index), ORBIT_RADIUS);
        chargeOrigin = position().subtract(offset).subtract(lockedAim.scale((age - ORBIT_TICKS) * FLIGHT_SPEED));
        // Clears the cooldowns, so targets hit before the reflection can be hit again on the new
        // path.
        pierced.clear();
    }

    /** 预测下一 tick 的位移：环转阶段跟随主人，冲刺阶段按轨迹外推。 */
    @Override
    public Vec3 predictedMovementForCountermeasure() {
        LivingEntity owner = resolveOwner();
        // Charging swords, and swords with no resolvable owner, are extrapolated along the charge
        // line at age + 1.
        if (charging || owner == null) {
            Vec3 center = chargeOrigin.add(lockedAim.scale((age + 1 - ORBIT_TICKS) * FLIGHT_SPEED));
            return ringOffset(center, lockedAim, orbitAngle(age + 1, index), ORBIT_RADIUS)
                    .subtract(position());
        }
        // An orbiting sword is predicted to move to its next ring slot around the owner's current
        // position.
        return orbitPosition(owner.position(), lockedAim, age + 1, index).subtract(position());
    }

    public YuJianSwordEntity(EntityType<? extends YuJianSwordEntity> type, Level level) {
        super(type, level);
    }

    public YuJianSwordEntity(Level level, LivingEntity owner, int index, Vec3 orbitWord, float damage) {
        super(ModEntities.YU_JIAN_SWORD.get(), level);
        this.index = index;
        this.lockedAim = safeAim(orbitWord);
        setOwnerUuid(owner.getUUID());
        setDirectHitDamage(damage);
        markNoTerrain();
        // 起点即环上位，首动无瞬移。
        Vec3 start = orbitPosition(owner.position(), lockedAim, 0, index);
        this.setPos(start.x, start.y, start.z);
        this.setDeltaMovement(lockedAim.scale(0.05));
    }

    @Override
    public void tick() {
        // 时停中不前进、不碰撞。
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        // The client only runs the superclass tick; positioning and hits happen on the server.
        if (level().isClientSide()) {
            super.tick();
            return;
        }
        // The previous position is saved before moving, for interpolation between ticks.
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        age++;
        tickCount++;
        // For example, a target hit at age 40 gets expiry 50 and becomes hittable again once age
        // reaches 50.
        pierced.values().removeIf(until -> until <= age);
        if (age > MAX_LIFE) {
            discard();
            return;
        }
        if (stuck) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        LivingEntity owner = resolveOwner();
        // Each sword checks on its own and vanishes once its owner is missing or dead.
        if (owner == null || !owner.isAlive()) {
            discard();
            return;
        }
        if (!charging) {
            Vec3 aim = lockedAim;
            lockedAim = aim;
            Vec3 pos = orbitPosition(owner == null ? position() : owner.position(), aim, age, index);
            // The orbit step is swept as well, so swords can hit entities and blocks while
            // circling; the cast holds because the client has already returned.
            if (collideCharge((ServerLevel) level(), position(), pos, owner)) {
                return;
            }
            this.setPos(pos.x, pos.y, pos.z);
            this.setDeltaMovement(aim.scale(0.08));
            // On the tick that age reaches 34, chargeOrigin becomes the same ring centre
            // orbitPosition used, so the charge starts from the current ring. At age 35 the centre
            // is one block further along the aim.
            if (age >= ORBIT_TICKS) {
                charging = true;
                Vec3 ownerPos = owner == null ? position() : owner.position();
                Vec3 anchor = ownerPos.add(0.0D, 1.02D, 0.0D);
                chargeOrigin = anchor.add(aim.scale(START_TRAVEL));
            }
            return;
        }
        // For example, at age 44 flyTicks is 10, so the centre is 10 blocks past chargeOrigin, and
        // the angle gains 2.35 × 0.5 = 1.175 rad of extra spin.
        double flyTicks = age - ORBIT_TICKS;
        Vec3 center = chargeOrigin.add(lockedAim.scale(flyTicks * FLIGHT_SPEED));
        double ang = orbitAngle(age, index);
        Vec3 pos = ringOffset(center, lockedAim, ang, ORBIT_RADIUS);
        Vec3 oldPos = position();
        Vec3 newPos = pos;
        // The velocity follows the centre's straight motion, not the spiral the sword actually
        // traces.
        this.setDeltaMovement(lockedAim.scale(FLIGHT_SPEED));
        if (level() instanceof ServerLevel server && collideCharge(server, oldPos, newPos, owner)) {
            return;
        }
        this.setPos(newPos.x, newPos.y, newPos.z);
    }

    /**
     * Checks, in order: dome barrier, loaded chunks across the swept box, block clip, then living
     * targets up to the block hit point. Returns true when the sword was stopped or removed, and
     * the caller must not move it.
     */
    private boolean collideCharge(
            ServerLevel server,
            Vec3 oldPos,
            Vec3 newPos,
            LivingEntity owner) {
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler
                .touchProjectileBarrier(server, this, oldPos, newPos, owner, getDirectHitDamage(), 0.75, null);
        if (barrier != null) {
            impactOnBarrier(barrier.hitPos());
            return true;
        }
        AABB sweep = new AABB(oldPos, newPos).inflate(0.35);
        // Rather than move into unloaded chunks, the sword is discarded.
        if (!server.hasChunksAt(
                BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
                BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
            discard();
            return true;
        }
        BlockHitResult blockHit = server.clip(new ClipContext(
                oldPos,
                newPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this));
        // Targets are only tested up to the block hit point, so entities behind a wall are not
        // pierced.
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? newPos : blockHit.getLocation();
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, sweep, this::canPierce)) {
            AABB box = target.getBoundingBox().inflate(0.25);
            Optional<Vec3> hit = box.clip(oldPos, end);
            // A target counts as hit if the padded box contains the start point or the path
            // crosses it; a start inside the box uses oldPos as the hit point.
            if (!box.contains(oldPos) && hit.isEmpty()) {
                continue;
            }
            pierceLiving(server, target, owner, hit.orElse(oldPos));
            // A spirit shield can discard the sword inside pierceLiving, and that ends the sweep.
            if (isRemoved()) {
                return true;
            }
        }
        if (blockHit.getType() != HitResult.Type.MISS) {
            this.setPos(end.x, end.y, end.z);
            impactBlock(server, end);
            return true;
        }
        return false;
    }

    private boolean canPierce(Entity entity) {
        // Excludes the sword itself, dead or non-living entities, the owner, spectators and any
        // target still on cooldown.
        if (entity == this || !entity.isAlive() || !(entity instanceof LivingEntity)) {
            return false;
        }
        UUID owner = getOwnerUuid();
        return (owner == null || !owner.equals(entity.getUUID()))
                && !entity.isSpectator()
                && !pierced.containsKey(entity.getUUID());
    }

    private void pierceLiving(
            ServerLevel server,
            LivingEntity target,
            LivingEntity owner,
            Vec3 pos) {
        // The cooldown is recorded before the harm checks, so a target that cannot be harmed is
        // also skipped for 10 ticks.
        pierced.put(target.getUUID(), age + 10);
        if (target.isAlive()
                && (owner == null || SummonOwnerRules.canHarm(server, owner, target))
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) {
            // A shield interception consumes the sword instead of dealing damage.
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    target, pos, getDirectHitDamage(), this, owner)) {
                discard();
                return;
            }
            target.hurt(
                    SpellDamageSourceHelper.swordRing(this, owner),
                    getDirectHitDamage());
        }
        // The clash effects play even when no damage was applied.
        spawnClash(server, pos);
    }

    private void impactBlock(ServerLevel server, Vec3 pos) {
        spawnClash(server, pos);
        // Setting stuck before discarding makes any further tick only zero the motion.
        stuck = true;
        discard();
        this.setDeltaMovement(Vec3.ZERO);
    }

    /** 撞上护罩即停下并消失，不会穿罩而过。 */
    @Override
    public void impactOnBarrier(Vec3 hitPos) {
        if (level() instanceof ServerLevel server) {
            spawnClash(server, hitPos);
        }
        stuck = true;
        discard();
        this.setDeltaMovement(Vec3.ZERO);
    }

    private static void spawnClash(ServerLevel server, Vec3 pos) {
        // The particle counts are 18, 10 and 14, with small spreads, and the sweep sound has a
        // randomized pitch from 1.25 to 1.5.
        server.sendParticles(ParticleTypes.ENCHANTED_HIT, pos.x, pos.y, pos.z, 18, 0.35, 0.25, 0.35, 0.08);
        server.sendParticles(ParticleTypes.CRIT, pos.x, pos.y, pos.z, 10, 0.25, 0.18, 0.25, 0.05);
        server.sendParticles(ModParticles.AMBIENT_QI_METAL.get(), pos.x, pos.y, pos.z, 14, 0.32, 0.22, 0.32, 0.04);
        server.playSound(null, pos.x, pos.y, pos.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8F, 1.25F + server.random.nextFloat() * 0.25F);
    }

    private LivingEntity resolveOwner() {
        UUID owner = getOwnerUuid();
        // Returns null on the client or when no owner UUID is stored; in that case tick discards
        // the sword.
        if (owner == null || !(level() instanceof ServerLevel server)) return null;
        Entity entity = server.getEntity(owner);
        return entity instanceof LivingEntity living ? living : null;
    }

    /** 环位目的地：主身高度绕 look 轴环转。{@code age}=自发后龄，{@code index}=槽。 */
    public static Vec3 orbitPosition(Vec3 ownerPos, Vec3 look, int age, int index) {
        // The anchor is 1.02 blocks above the owner's feet and 0.7 blocks ahead along the
        // normalized aim, matching the charge start set in tick.
        Vec3 aim = safeAim(look);
        Vec3 anchor = ownerPos.add(0.0D, 1.02D, 0.0D);
        anchor = anchor.add(aim.scale(START_TRAVEL));
        return ringOffset(anchor, aim, orbitAngle(age, index), ORBIT_RADIUS);
    }

    /** 环位等角角度——冲刺后叠加额外自转。 */
    public static double orbitAngle(int age, int index) {
        // For example, index 3 at age 20: 2π·3/7 ≈ 2.693 plus 3.05 × 1 s gives ≈ 5.743 rad. Before
        // age 34 the flight term is 0.
        double seconds = age / 20.0D;
        double flyTicks = Math.max(0, age - ORBIT_TICKS);
        double flySeconds = flyTicks / 20.0D;
        return ((double) index / SWORD_COUNT) * (Math.PI * 2D)
                + ORBIT_OMEGA * seconds
                + FLY_OMEGA_GAIN * flySeconds;
    }

    /** 绕 center 沿 look 轴在角 ang 处径向环位。 */
    public static Vec3 ringOffset(Vec3 center, Vec3 look, double ang, double radius) {
        // Builds a basis perpendicular to the aim. For aim +z, right is (1,0,0) and up is (0,1,0),
        // so angle 0 lies to the right and π/2 lies above.
        Vec3 aim = safeAim(look);
        Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
        Vec3 right = worldUp.cross(aim);
        // A vertical aim makes the cross product with world up near zero, so +x is used as the
        // right axis instead.
        if (right.lengthSqr() < 1.0E-6) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.normalize();
        Vec3 up = aim.cross(right).normalize();
        return center
                .add(right.scale(Math.cos(ang) * radius))
                .add(up.scale(Math.sin(ang) * radius));
    }

    /** 归一化瞄准方向；为空或零长时落回 +z。 */
    public static Vec3 safeAim(Vec3 look) {
        // Treats vectors with a squared length below 1e-6 as zero.
        if (look == null || look.lengthSqr() < 1.0E-6) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return look.normalize();
    }

    /**
     * Saves the phase, the aim, the charge origin and the cooldown target IDs, but not their
     * expiry ages.
     */
    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("index", index);
        tag.putInt("age", age);
        tag.putBoolean("charging", charging);
        tag.putBoolean("stuck", stuck);
        tag.putDouble("aimX", lockedAim.x);
        tag.putDouble("aimY", lockedAim.y);
        tag.putDouble("aimZ", lockedAim.z);
        tag.putDouble("ox", chargeOrigin.x);
        tag.putDouble("oy", chargeOrigin.y);
        tag.putDouble("oz", chargeOrigin.z);
        ListTag list = new ListTag();
        for (UUID id : pierced.keySet()) list.add(NbtUtils.createUUID(id));
        tag.put("pierced", list);
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        index = tag.getInt("index");
        age = tag.getInt("age");
        charging = tag.getBoolean("charging");
        stuck = tag.getBoolean("stuck");
        lockedAim = new Vec3(tag.getDouble("aimX"), tag.getDouble("aimY"), tag.getDouble("aimZ"));
        chargeOrigin = new Vec3(tag.getDouble("ox"), tag.getDouble("oy"), tag.getDouble("oz"));
        pierced.clear();
        // Each restored target receives a fresh 10-tick cooldown from the loaded age, whatever it
        // had left; each UUID is read back from the int-array form that createUUID writes.
        for (Tag entry : tag.getList("pierced", Tag.TAG_INT_ARRAY)) {
            pierced.put(NbtUtils.loadUUID(entry), age + 10);
        }
    }
}
