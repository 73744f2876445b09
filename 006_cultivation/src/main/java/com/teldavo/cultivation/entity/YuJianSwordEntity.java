/*
 * Runs one sword of the ring through two server-side phases. While guarding, each tick recomputes
 * its spot on a circle in front of the owner with orbitPosition. After ORBIT_TICKS it flies, with
 * the ring centre advancing from chargeOrigin along lockedAim by FLIGHT_SPEED per tick while the
 * angle keeps turning. Every move is first swept by collideCharge, which checks dome barriers,
 * unloaded area, blocks, and living targets; targets are pierced and then ignored for 10 ticks
 * through the pierced map. Reflection jumps straight into flight without moving the sword. age,
 * phase, aim, origin and pierced ids are saved to NBT.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellOriginCarrier;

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

/**
 * 御剑术刀环中的一把剑：先在 owner 前方绕环护卫 {@link #ORBIT_TICKS} tick，
 * 之后沿锁定方向成环飞出，穿透生物，撞到方块或护阵罩即消失。
 */
public class YuJianSwordEntity extends SwordProjectileEntity implements SpellOriginCarrier {
    /**
     * Divides the full turn into start phases, so index k begins at k/7 of 2π.
     */
    public static final int SWORD_COUNT = 7;
    /** 护卫（绕环）阶段的 tick 数，之后转为飞出。 */
    public static final int ORBIT_TICKS = 34;

    /** 飞出阶段每 tick 的前进距离。 */
    public static final double FLIGHT_SPEED = 1.0;

    /** 刀环半径。 */
    public static final double ORBIT_RADIUS = 1.26;
    /** 环心相对 owner 的初始前向偏移。 */
    public static final double START_TRAVEL = 0.7;
    /** 环绕角速度（rad/s）。 */
    public static final double ORBIT_OMEGA = 3.05;

    /** 飞出阶段额外叠加的角速度（rad/s）。 */
    public static final double FLY_OMEGA_GAIN = 2.35;
    /** 每把剑最长存在的 tick 数。 */
    private static final int MAX_LIFE = 200;

    /**
     * Slot in the ring; it only sets the starting phase in orbitAngle.
     */
    private int index;
    /**
     * Ticks counted by this sword; it drives the phase switch, ring angle, pierce deadlines and
     * lifetime.
     */
    private int age;
    /**
     * False while guarding. It becomes true at ORBIT_TICKS or on reflection and never turns back.
     */
    private boolean charging;
    private boolean stuck;
    @Override public Spell originatingSpell() { return Spell.SWORD_RING; }

    /**
     * Kept normalised by safeAim wherever it is set from a direction; defaults to +Z.
     */
    private Vec3 lockedAim = new Vec3(0, 0, 1);
    /**
     * Flight-phase ring centre for age == ORBIT_TICKS; meaningful only once charging is true.
     */
    private Vec3 chargeOrigin = Vec3.f_82478_;
    /**
     * Target UUID mapped to the age at which it may be hit again.
     */
    private final Map<UUID, Integer> pierced = new HashMap<>();

    /** 刀被反弹后速度改变，环绕/飞出轨迹须跟着重定向。 */
    @Override
    public void applySpellReflection(LivingEntity reflector, Vec3 newVelocity, float damageMultiplier) {
        super.applySpellReflection(reflector, newVelocity, damageMultiplier);
        redirectOrbit(newVelocity);
    }

    @Override
    public void applyMagneticReflection(LivingEntity reflector, Vec3 newVelocity, float damageMultiplier) {
        super.applyMagneticReflection(reflector, newVelocity, damageMultiplier);
        redirectOrbit(newVelocity);
    }

    /**
     * Example: reflected at age 50 at position P. chargeOrigin becomes P minus the ring offset for
     * age 50 minus aim*16. The next tick at age 51 then places the sword on the new line with no
     * jump. Reflecting during orbit pushes age up to 34, so the angle does jump. Clearing pierced
     * lets earlier targets be hit again.
     */
    private void redirectOrbit(Vec3 newVelocity) {
        charging = true;
        lockedAim = safeAim(newVelocity);
        // 转入飞出阶段，并反推 chargeOrigin，使当前位置保持连续、不跳变。
        age = Math.max(age, ORBIT_TICKS);
        Vec3 t0Pos = ringOffset(Vec3.f_82478_, lockedAim, orbitAngle(age, index), ORBIT_RADIUS);
        chargeOrigin = m_20182_().m_82546_(t0Pos).m_82546_(lockedAim.m_82490_((age - ORBIT_TICKS) * FLIGHT_SPEED));
        pierced.clear();
    }

    /** 预测下一 tick 的位移：护卫阶段按环绕公式，飞出阶段按飞行环心公式。 */
    @Override
    public Vec3 predictedMovementForCountermeasure() {
        // The guard formula needs a live owner. Without one the flight formula runs even before
        // charging, using whatever chargeOrigin holds.
        LivingEntity o = resolveOwner();
        if (!charging && o != null) {
            return orbitPosition(o.m_20182_(), lockedAim, age + 1, index).m_82546_(m_20182_());
        }
        Vec3 origin = chargeOrigin.m_82549_(lockedAim.m_82490_((age + 1 - ORBIT_TICKS) * FLIGHT_SPEED));
        return ringOffset(origin, lockedAim, orbitAngle(age + 1, index), ORBIT_RADIUS).m_82546_(m_20182_());
    }

    public YuJianSwordEntity(EntityType<? extends YuJianSwordEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Places the sword at its ring spot for tick 0, so the seven indices appear already spread
     * around the circle.
     */
    public YuJianSwordEntity(Level level, LivingEntity owner, int index, Vec3 initialAim, float damage) {
        super(ModEntities.YU_JIAN_SWORD.get(), level);
        this.index = index;
        this.lockedAim = safeAim(initialAim);
        this.setOwnerUuid(owner.m_20148_());
        this.setDirectHitDamage(damage);
        this.markNoTerrain();
        // 出生即落在环上的位置。
        Vec3 initial = orbitPosition(owner.m_20182_(), this.lockedAim, 0, index);
        m_6034_(initial.f_82479_, initial.f_82480_, initial.f_82481_);
        m_20256_(this.lockedAim.m_82490_(0.05));
    }

    @Override
    public void m_8119_() {
        // Skips the whole tick while time is stopped, so age does not advance.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        // Clients only run the parent tick; all placement below is server-side.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }

        // Previous coordinates are stored before moving so interpolation covers this tick's step.
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        age++;
        f_19797_++;

        // Example: a target hit at age 40 gets deadline 50 and is removed here when age reaches
        // 50.
        pierced.values().removeIf(deadline -> deadline <= age);
        // With MAX_LIFE 200 the sword is discarded on the tick age becomes 201.
        if (age > MAX_LIFE) {
            m_146870_();
            return;
        }

        if (stuck) {
            m_20256_(Vec3.f_82478_);
            return;
        }

        LivingEntity owner = resolveOwner();
        // A missing or dead owner ends the sword in either phase.
        if (owner == null || !owner.m_6084_()) {
            m_146870_();
            return;
        }

        if (!charging) {
            // 护卫阶段：移到环上位置前先沿路径做碰撞检测。
            Vec3 aim = lockedAim;
            lockedAim = aim;
            Vec3 pos = orbitPosition(owner != null ? owner.m_20182_() : m_20182_(), aim, age, index);
            // The cast holds because clients returned above. A true result means the sword is gone
            // or stopped, so it must not be moved.
            if (collideCharge((ServerLevel) m_9236_(), m_20182_(), pos, owner)) return;
            m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            m_20256_(aim.m_82490_(0.08));
            // On the switch tick the sword still sits on the guard circle. chargeOrigin equals
            // that circle's centre, and orbitAngle uses one formula for both phases, so the flight
            // path starts from the same ring.
            if (age >= ORBIT_TICKS) {
                charging = true;
                // 飞出起点 = owner 位置上方 1.02 再向前 0.7。
                Vec3 basePos = (owner != null) ? owner.m_20182_() : m_20182_();
                Vec3 head = basePos.m_82520_(0.0, 1.02, 0.0);
                chargeOrigin = head.m_82549_(aim.m_82490_(START_TRAVEL));
            }
            return;
        }

        // 飞出阶段：环心 = chargeOrigin + lockedAim*(age-ORBIT_TICKS)。
        int sinceCharge = age - ORBIT_TICKS;
        // Example: at age 44, sinceCharge is 10 and the centre is 10 blocks along the aim from
        // chargeOrigin.
        Vec3 centerPos = chargeOrigin.m_82549_(lockedAim.m_82490_(sinceCharge * FLIGHT_SPEED));

        double az = orbitAngle(age, index);
        Vec3 newPos = ringOffset(centerPos, lockedAim, az, ORBIT_RADIUS);
        Vec3 oldPos = m_20182_();
        // Velocity reports only the forward drift; the actual step also includes the ring
        // rotation.
        Vec3 newVel = lockedAim.m_82490_(FLIGHT_SPEED);
        m_20256_(newVel);

        // 先沿 old→new 线段检测碰撞，再移动。
        if (m_9236_() instanceof ServerLevel serverLevel) {
            if (collideCharge(serverLevel, oldPos, newPos, owner)) return;
        }

        m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
    }

    /** 沿 oldPos→newPos 检测护阵罩、方块与生物碰撞：
     *  生物被穿透并记入 {@link #pierced}（age+10 tick 内不再命中）；撞罩或方块即消失。
     *  返 true 表示刀已被移除或停住，调用方须立即返回。 */
    private boolean collideCharge(ServerLevel level, Vec3 oldPos, Vec3 newPos, LivingEntity owner) {
        SectProtectionDomeHandler.BarrierHit wall = SectProtectionDomeHandler.touchProjectileBarrier(
            level, this, oldPos, newPos, owner, this.getDirectHitDamage(), 0.75, null);
        if (wall != null) {
            impactOnBarrier(wall.hitPos());
            return true;
        }
        // The segment box is widened by 0.35. If any block in it is not loaded, the sword is
        // removed rather than moved.
        AABB sweep = new AABB(oldPos, newPos).m_82400_(0.35);
        if (!level.m_46832_(BlockPos.m_274561_(sweep.f_82288_, sweep.f_82289_, sweep.f_82290_),
            BlockPos.m_274561_(sweep.f_82291_, sweep.f_82292_, sweep.f_82293_))) {
            // 扫掠区域未加载：直接移除。
            this.m_146870_();
            return true;
        }
        // Only collision shapes count and fluids are ignored. Entities are tested only up to the
        // block hit, so nothing behind a wall is pierced.
        BlockHitResult blockHit = level.m_45547_(new ClipContext(oldPos, newPos,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 blockHitLoc = blockHit.m_6662_() == HitResult.Type.MISS ? newPos : blockHit.m_82450_();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, sweep, this::canPierce)) {
            AABB box = target.m_20191_().m_82400_(0.25);
            // Hits when the start lies inside the target's box widened by 0.25 or the segment
            // crosses it. The crossing point, or else the start, becomes the hit position.
            Optional<Vec3> inb = box.m_82371_(oldPos, blockHitLoc);
            if (box.m_82390_(oldPos) || inb.isPresent()) {
                pierceLiving(level, target, owner, inb.orElse(oldPos));
                // pierceLiving may have removed the sword through a shield interception; then the
                // loop must stop.
                if (m_213877_()) return true;
            }
        }
        // The block check comes after the entity loop, so targets in front of a wall are still
        // pierced in the same tick.
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            m_6034_(blockHitLoc.f_82479_, blockHitLoc.f_82480_, blockHitLoc.f_82481_);
            impactBlock(level, blockHitLoc);
            return true;
        }
        return false;
    }

    /**
     * Excludes this sword, dead or non-living entities, the owner, spectators, and anything
     * pierced within the last 10 ticks.
     */
    private boolean canPierce(Entity entity) {
        if (entity == this || !entity.m_6084_() || !(entity instanceof LivingEntity)) return false;
        UUID ownerUuid = this.getOwnerUuid();
        if (ownerUuid != null && ownerUuid.equals(entity.m_20148_())) return false;
        if (entity.m_5833_()) return false;
        if (pierced.containsKey(entity.m_20148_())) return false;
        return true;
    }

    /** 命中活生物：记录穿透期限（age+10），造成伤害，播放碰撞效果。 */
    private void pierceLiving(ServerLevel level, LivingEntity target, LivingEntity owner, Vec3 hitPos) {
        // The deadline is recorded before the permission checks, so a target they refuse is also
        // skipped for 10 ticks and still gets the clash effect.
        pierced.put(target.m_20148_(), age + 10);
        // A null owner bypasses canHarm only; the later checks still receive null as owner.
        if (target.m_6084_() && (owner == null || SummonOwnerRules.canHarm(level, owner, target))
            && SoulStateHandler.canOrdinaryAffect(owner, target)
            && SectCombatHandler.canApplyOffensiveEffect(owner, target)
            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) {
            // A shield that absorbs the hit consumes the sword, and no clash effect is spawned.
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, hitPos, this.getDirectHitDamage(), this, owner,
                SpellDamageSourceHelper.swordRing(this, owner))) {
                this.m_146870_();
                return;
            }
            target.m_6469_(SpellDamageSourceHelper.swordRing(this, owner), this.getDirectHitDamage());
        }
        spawnClash(level, hitPos);
    }

    /** 命中方块：原地出效果，转 stuck 并移除。调用方需先把位置设到 hitPos。 */
    private void impactBlock(ServerLevel level, Vec3 hitPos) {
        spawnClash(level, hitPos);
        this.stuck = true;
        this.m_146870_();
        this.m_20256_(Vec3.f_82478_);
    }

    /** 撞上护阵罩：出效果，转 stuck 并移除。 */
    @Override
    public void impactOnBarrier(Vec3 hitPos) {
        if (m_9236_() instanceof ServerLevel level) spawnClash(level, hitPos);
        this.stuck = true;
        this.m_146870_();
        this.m_20256_(Vec3.f_82478_);
    }

    /**
     * Three particle bursts at the hit point plus one sound with a random pitch between 1.25 and
     * 1.5.
     */
    private static void spawnClash(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123808_,
            pos.f_82479_, pos.f_82480_, pos.f_82481_, 18, 0.35, 0.25, 0.35, 0.08);
        level.m_8767_(ParticleTypes.f_123797_,
            pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, 0.25, 0.18, 0.25, 0.05);
        level.m_8767_(ModParticles.AMBIENT_QI_METAL.get(),
            pos.f_82479_, pos.f_82480_, pos.f_82481_, 14, 0.32, 0.22, 0.32, 0.04);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
            SoundEvents.f_12317_, SoundSource.PLAYERS, 0.8F, 1.25F + level.f_46441_.m_188501_() * 0.25F);
    }

    /**
     * Only a server level can look up the owner. The result is null on the client or when the UUID
     * is unset, unknown or not a living entity.
     */
    private LivingEntity resolveOwner() {
        UUID ownerUuid = this.getOwnerUuid();
        if (ownerUuid != null && m_9236_() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.m_8791_(ownerUuid);
            return entity instanceof LivingEntity living ? living : null;
        }
        return null;
    }

    /** 护卫阶段位置：环心 = owner 位置上方 1.02 + look*0.7，在垂直于 look 的圆上取 now 时的角度。 */
    public static Vec3 orbitPosition(Vec3 owner, Vec3 look, int now, int index) {
        Vec3 right = safeAim(look);
        Vec3 head = owner.m_82520_(0.0, 1.02, 0.0);
        Vec3 center = head.m_82549_(right.m_82490_(START_TRAVEL));
        return ringOffset(center, right, orbitAngle(now, index), ORBIT_RADIUS);
    }

    /// 当前环绕角度：按序号均分起始相位，{@link #ORBIT_OMEGA} rad/s，飞出后再叠加 {@link #FLY_OMEGA_GAIN} rad/s。
    public static double orbitAngle(int now, int index) {
        double tSec = now / 20.0;
        double flyTicks = Math.max(0, now - ORBIT_TICKS);
        double flySec = flyTicks / 20.0;
        return (index / (double) SWORD_COUNT) * Math.PI * 2.0
            + ORBIT_OMEGA * tSec
            + FLY_OMEGA_GAIN * flySec;
    }

    /** 以 center 为圆心、垂直于 look 的圆上角度 ang 处的点：center + right*cos + up*sin。 */
    public static Vec3 ringOffset(Vec3 center, Vec3 look, double ang, double r) {
        // The right axis is world-up crossed with aim. When aim is nearly vertical that cross is
        // almost zero, so +X is used instead, and up is then aim crossed with right.
        Vec3 aim = safeAim(look);
        Vec3 upWorld = new Vec3(0, 1, 0);
        Vec3 right = upWorld.m_82537_(aim);
        if (right.m_82556_() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = aim.m_82537_(right).m_82541_();
        return center.m_82549_(right.m_82490_(Math.cos(ang) * r))
            .m_82549_(up.m_82490_(Math.sin(ang) * r));
    }

    /**
     * A null or near-zero vector falls back to +Z; any other vector is normalised.
     */
    public static Vec3 safeAim(Vec3 look) {
        if (look == null || look.m_82556_() < 1.0e-6) return new Vec3(0, 0, 1);
        return look.m_82541_();
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        // Only the pierced UUIDs are written; their deadlines are rebuilt on load.
        super.m_7380_(tag);
        tag.m_128405_("index", index);
        tag.m_128405_("age", age);
        tag.m_128379_("charging", charging);
        tag.m_128379_("stuck", stuck);
        tag.m_128347_("aimX", lockedAim.f_82479_);
        tag.m_128347_("aimY", lockedAim.f_82480_);
        tag.m_128347_("aimZ", lockedAim.f_82481_);
        tag.m_128347_("ox", chargeOrigin.f_82479_);
        tag.m_128347_("oy", chargeOrigin.f_82480_);
        tag.m_128347_("oz", chargeOrigin.f_82481_);
        ListTag piercedTag = new ListTag();
        for (UUID id : pierced.keySet()) piercedTag.add(NbtUtils.m_129226_(id));
        tag.m_128365_("pierced", piercedTag);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Keys absent from the tag read back as 0 or false.
        index = tag.m_128451_("index");
        age = tag.m_128451_("age");
        charging = tag.m_128471_("charging");
        stuck = tag.m_128471_("stuck");
        lockedAim = new Vec3(tag.m_128459_("aimX"), tag.m_128459_("aimY"), tag.m_128459_("aimZ"));
        chargeOrigin = new Vec3(tag.m_128459_("ox"), tag.m_128459_("oy"), tag.m_128459_("oz"));
        pierced.clear();
        // 读回的穿透记录一律以读档时 age+10 为期限。
        for (Tag t : tag.m_128437_("pierced", 11)) {
            pierced.put(NbtUtils.m_129233_(t), age + 10);
        }
    }
}
