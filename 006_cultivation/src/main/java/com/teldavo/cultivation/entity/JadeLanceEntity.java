/*
 * Drives a straight-flying lance spell projectile whose hits are resolved only on the server. The
 * launch method aims it at a constant speed and records its start point. Each call of m_8119_ then
 * advances one step along the velocity and checks, in order, the protection dome barrier, blocks
 * and living entities. When a hit is found, the settle methods freeze the lance at the hit point
 * and set hitConsumed. The lance then lingers for IMPACT_TICKS before removal. The damage value
 * sits in synced entity data so the client sees it, while the remaining state is kept in the save
 * tag.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.ElementalSpellCarrier;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 翡翠长枪投射物:以固定速度直线飞行,命中只在服务端结算(方块或实体),
 * 命中后停在命中点短暂留存再消失。
 */
public class JadeLanceEntity extends Projectile implements ElementalSpellCarrier {

    /** 飞行 tick 数。 */
    public static final int FLIGHT_TICKS = 17;

    /** 射程(格)。 */
    public static final double RANGE_BLOCKS = 12.0D;

    /** 每 tick 速度 = 射程 / 飞行 tick 数。 */
    public static final double SPEED_BLOCKS_PER_TICK = RANGE_BLOCKS / (double) FLIGHT_TICKS;

    /** 寿命 tick 数。 */
    public static final int LIFETIME_TICKS = FLIGHT_TICKS;

    /** 命中扫掠的碰撞半径。 */
    public static final double COLLIDER_RADIUS = 0.25D;

    /** 单施放者同时最大存活枪数。 */
    public static final int PER_CASTER_CAP = 20;

    /** 命中后留存的 tick 数。 */
    public static final int IMPACT_TICKS = 6;

    /** 查询与追踪的距离上限。 */
    public static final double MAX_TRACKING_RANGE = 48.0D;

    @Override public Spell originatingSpell() { return Spell.JADE_LANCES; }
    @Override public SpellElement spellElement() { return SpellElement.WATER; }

    /**
     * Damage is stored in synced entity data rather than a plain field, and it starts at 0 until
     * setDamage is called.
     */
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(JadeLanceEntity.class, EntityDataSerializers.f_135029_);

    private final AnimationState flightAnimation = new AnimationState();
    /**
     * lifetime counts server-side steps, one per call of m_8119_, and both the flight limit and
     * the lingering time after a hit are measured against it.
     */
    private int lifetime;
    /**
     * Once set, this stops any further damage, rejects every candidate target in m_5603_, and
     * excludes the lance from countLive.
     */
    private boolean hitConsumed;
    /**
     * Holds the value of lifetime at the moment of the hit, so the lingering time is lifetime
     * minus hitTick.
     */
    private int hitTick;
    @Nullable private Vec3 launchPos;

    public JadeLanceEntity(EntityType<? extends JadeLanceEntity> type, Level level) {
        super(type, level);
        f_19794_ = true; // 不参与物理碰撞
        m_20242_(true);
    }

    public JadeLanceEntity(Level level, LivingEntity owner) {
        this(ModEntities.JADE_LANCE.get(), level);
        m_5602_(owner);
        m_6034_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_());
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_DAMAGE, 0.0F);
    }

    /**
     * NaN and infinite values become 0 and negatives are clamped to 0, so the synced value is
     * never negative or non-finite.
     */
    public void setDamage(float damage) {
        this.f_19804_.m_135381_(DATA_DAMAGE, Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F);
    }

    public float getDamage() {
        return Math.max(0.0F, this.f_19804_.m_135370_(DATA_DAMAGE));
    }

    public AnimationState flightAnimationState() {
        return flightAnimation;
    }

    public int lifetimeTicks() { return lifetime; }

    public void recordLaunch() { this.launchPos = m_20182_(); }

    /**
     * Returns the squared distance from the launch point, or 0 if no launch point was recorded.
     */
    public double travelledSqr() {
        return launchPos == null ? 0.0D : m_20182_().m_82557_(launchPos);
    }

    @Override
    public void m_8119_() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        Vec3 current = this.m_20182_();
        // On the client the lance only moves by its velocity and starts the flight animation once,
        // keyed to the current tick count. Hits are never resolved here.
        if (this.m_9236_().f_46443_) {
            this.m_146884_(current.m_82549_(this.m_20184_()));
            if (!this.flightAnimation.m_216984_()) {
                this.flightAnimation.m_216977_(this.f_19797_);
            }
            return;
        }
        if (this.m_213877_()) {
            return;
        }
        // A lance not created through launch has no recorded start yet, so its first server step
        // adopts the current position.
        if (this.launchPos == null) {
            this.launchPos = current;
        }
        this.lifetime++;

        // Example: a hit with lifetime 5 sets hitTick to 5, and the lance is removed on the step
        // where lifetime reaches 11 (11 − 5 = 6).
        if (this.hitConsumed) {
            // 命中后留存若干 tick 再移除,此间不再结算伤害。
            if (this.lifetime - this.hitTick >= IMPACT_TICKS) {
                this.m_146870_();
            }
            return;
        }

        // lifetime is incremented before this check, so at most 17 movement steps occur. At 12 /
        // 17 ≈ 0.706 blocks each, this covers the 12-block range, and removal happens on the 18th
        // step.
        if (this.lifetime > FLIGHT_TICKS || !(this.m_9236_() instanceof ServerLevel level)) {
            this.m_146870_();
            return;
        }

        Vec3 next = current.m_82549_(this.m_20184_());
        // The lance is discarded rather than moved into a chunk that is not resident, or more than
        // 8 blocks past either vertical limit reported by the level.
        if (!ChunkResidency.isResident(level, BlockPos.m_274446_(next))
                || next.f_82480_ < level.m_141937_() - 8 || next.f_82480_ > level.m_151558_() + 8) {
            this.m_146870_();
            return;
        }
        // The box is captured before the move so that the entity sweep below can be built from the
        // pre-move position.
        AABB startBox = this.m_20191_();
        this.m_146884_(next);

        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        // A dome barrier hit takes precedence over both block and entity hits on the same step.
        SectProtectionDomeHandler.BarrierHit barrierHit = SectProtectionDomeHandler.touchProjectileBarrier(
                level, this, current, next, owner, this.getDamage(), COLLIDER_RADIUS);
        if (barrierHit != null) {
            settleBlockHit(level, barrierHit.hitPos());
            return;
        }

        BlockHitResult blockHit = level.m_45547_(new ClipContext(current, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // Squared distances from the step start are compared. A miss counts as Double.MAX_VALUE,
        // so any entity hit beats a missed block trace.
        double blockDistance = blockHit.m_6662_() == HitResult.Type.MISS ? Double.MAX_VALUE : blockHit.m_82450_().m_82557_(current);

        // The sweep box is the pre-move box stretched along this step's velocity and grown by
        // COLLIDER_RADIUS (0.25). Candidates pass through m_5603_.
        AABB collision = startBox.m_82369_(this.m_20184_()).m_82400_(COLLIDER_RADIUS);
        EntityHitResult entityHit = ProjectileUtil.m_37304_(level, this, current, next, collision, this::m_5603_);
        double entityDistance = entityHit == null ? Double.MAX_VALUE : entityHit.m_82450_().m_82557_(current);
        // An entity wins only when it is strictly closer than the block. On a tie, or for a
        // non-living hit, the block hit is used instead.
        if (entityHit != null && entityDistance < blockDistance && entityHit.m_82443_() instanceof LivingEntity living) {
            settleEntityHit(level, owner, living, entityHit.m_82450_());
            return;
        }
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            settleBlockHit(level, blockHit.m_82450_());
        }
    }

    /** 命中实体:停在命中点并结算伤害。 */
    private void settleEntityHit(ServerLevel level, @Nullable LivingEntity owner, LivingEntity target, Vec3 hitPos) {
        // The lance is stopped and marked before any of the filters below run. A hit that is
        // filtered, protected or shielded still consumes the lance without dealing damage.
        this.hitConsumed = true;
        this.hitTick = this.lifetime;
        this.m_20256_(Vec3.f_82478_);
        this.m_146884_(hitPos);

        // 施放者的命中过滤。
        if (owner != null && !XuanyuanDivineArts.hits(owner, target)) {
            return;
        }
        if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) {
            return;
        }
        float damage = this.getDamage();
        // The shield receives damage scaled by ProjectileReflectionSupport, while the unshielded
        // path below uses the raw damage value. If the shield intercepts, no damage, slow or
        // particles follow.
        boolean intercepted = PersonalSpiritShieldHandler.interceptDirectSpellHit(target, hitPos, ProjectileReflectionSupport.scaleGenericDamage(this, damage),
                owner, null, SpellDamageSourceHelper.indirectSpell(this, owner));
        if (intercepted) {
            return;
        }
        // Invulnerability frames are cleared so that lances arriving in quick succession each deal
        // damage.
        target.f_19802_ = 0; // 清除无敌帧
        // The slow effect and the particles are applied only if m_6469_ reports that the damage
        // landed.
        if (!target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), damage)) {
            return;
        }
        XuanyuanDivineArts.slow(owner, target, XuanyuanDivineArts.JADE_LANCE_SLOW_TICKS, XuanyuanDivineArts.JADE_LANCE_SLOW_AMPLIFIER);
        level.m_8767_(ParticleTypes.f_123769_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_,
                8, 0.15D, 0.15D, 0.15D, 0.05D);
    }

    /**
     * A block or barrier hit only stops the lance and spawns particles; it deals no damage.
     */
    private void settleBlockHit(ServerLevel level, Vec3 hitPos) {
        this.hitConsumed = true;
        this.hitTick = this.lifetime;
        this.m_20256_(Vec3.f_82478_);
        this.m_146884_(hitPos);
        level.m_8767_(ParticleTypes.f_123804_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_,
                6, 0.1D, 0.1D, 0.1D, 0.02D);
    }

    /** 该施放者当前存活且未命中的枪数。 */
    public static int countLive(ServerLevel level, LivingEntity owner) {
        if (level == null || owner == null) return 0;
        UUID ownerUuid = owner.m_20148_();
        // Only lances inside the owner's bounding box grown by 48 blocks are found. Lances that
        // are removed, already hit, ownerless or owned by a different UUID are not counted.
        return level.m_6443_(JadeLanceEntity.class, owner.m_20191_().m_82400_(MAX_TRACKING_RANGE),
                e -> !e.m_213877_() && !e.hitConsumed
                        && e.m_19749_() != null && ownerUuid.equals(e.m_19749_().m_20148_())).size();
    }

    /**
     * 从 {@code origin} 沿 {@code direction} 发射一支长枪;方向长度过小或生成失败时返回 null。
     */
    @Nullable
    public static JadeLanceEntity launch(ServerLevel level, LivingEntity owner, Vec3 origin, Vec3 direction, float damage) {
        // Null inputs, and directions whose squared length is under 1.0E-8, return null before any
        // entity is created, so normalizing never receives a near-zero vector.
        if (level == null || owner == null || direction.m_82556_() < 1.0E-8D) return null;
        JadeLanceEntity lance = new JadeLanceEntity(level, owner);
        lance.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        lance.setDamage(damage);
        // Direction length does not matter. The velocity is always normalized to
        // SPEED_BLOCKS_PER_TICK.
        Vec3 velocity = direction.m_82541_().m_82490_(SPEED_BLOCKS_PER_TICK);
        lance.m_20256_(velocity);
        // The two arc tangents are converted from radians to degrees to set the lance's rotation
        // from its velocity.
        lance.m_146922_((float) (Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * (180.0D / Math.PI)));
        lance.m_146926_((float) (Mth.m_14136_(velocity.f_82480_, velocity.m_165924_()) * (180.0D / Math.PI)));
        lance.recordLaunch();
        // If the level refuses to add the entity, the caller gets null instead of a lance that is
        // not in the world.
        if (!level.m_7967_(lance)) return null;
        return lance;
    }

    /**
     * Serves as the target filter for the entity sweep. It rejects everything once the lance has
     * hit, any non-living entity, entities failing m_6084_ or passing m_5603_'s m_5833_ check, the
     * owner (matched by UUID), other lances, and targets the owner's hit filter excludes. Only
     * then does it defer to the superclass.
     */
    @Override
    protected boolean m_5603_(@NotNull Entity target) {
        if (this.hitConsumed) return false;
        if (!(target instanceof LivingEntity living) || !living.m_6084_() || living.m_5833_()) return false;
        Entity owner = this.m_19749_();
        if (owner != null && owner.m_20148_().equals(target.m_20148_())) return false;
        if (target instanceof JadeLanceEntity) return false;
        if (owner instanceof LivingEntity ownerLiving && !XuanyuanDivineArts.hits(ownerLiving, living)) return false;
        return super.m_5603_(target);
    }

    /** 供测试:是否已命中。 */
    public boolean hitConsumedForGameTest() { return hitConsumed; }

    public static Spell spell() { return Spell.JADE_LANCES; }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // The launch point is written only when set, and reading checks for LaunchX before
        // restoring all three coordinates.
        tag.m_128405_("Lifetime", this.lifetime);
        tag.m_128350_("Damage", this.getDamage());
        tag.m_128379_("HitConsumed", this.hitConsumed);
        tag.m_128405_("HitTick", this.hitTick);
        if (this.launchPos != null) {
            tag.m_128347_("LaunchX", this.launchPos.f_82479_);
            tag.m_128347_("LaunchY", this.launchPos.f_82480_);
            tag.m_128347_("LaunchZ", this.launchPos.f_82481_);
        }
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Loaded values are clamped: lifetime and hitTick to at least 0, and damage through
        // setDamage's rules.
        this.lifetime = Math.max(0, tag.m_128451_("Lifetime"));
        this.setDamage(tag.m_128457_("Damage"));
        this.hitConsumed = tag.m_128471_("HitConsumed");
        this.hitTick = Math.max(0, tag.m_128451_("HitTick"));
        if (tag.m_128441_("LaunchX")) {
            this.launchPos = new Vec3(tag.m_128459_("LaunchX"), tag.m_128459_("LaunchY"), tag.m_128459_("LaunchZ"));
        }
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // A Forge spawning packet is used so the modded entity is created on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6783_(double distance) {
        // The threshold is compared with a squared distance: (48 × 2)² = 9216, which corresponds
        // to 96 blocks.
        double range = MAX_TRACKING_RANGE * 2.0D;
        return distance < range * range;
    }
}
