/*
 * Defines a thrown spell bullet that flies almost straight, draws trail particles on the client
 * and settles every hit on the server. Each server tick checks the lifetime limit, then asks
 * SectProtectionDomeHandler whether the path covered this tick touched a barrier, then advances
 * any carried evolutions, which may split the bullet into children built by createSplitChild.
 * Entity hits pass soul-state, sect-combat and own-dome checks before the evolutions scale the
 * damage, and a successful pierce keeps the bullet alive. The synced visual scale also scales the
 * hitbox, and the scale, lifetime, damage and evolutions are saved to and restored from the entity
 * tag.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 宝石弹：投掷类法术弹。
 * <p>
 * 命中目标后造成一次伤害并消失；可携带禁术进化（穿透、分裂等），由进化状态决定额外行为。
 */
public class StoneBulletEntity extends ThrowableItemProjectile {

    /**
     * Synced scale factor that multiplies the dimensions returned by m_6972_, so both sides size
     * the bullet from the same value.
     */
    private static final EntityDataAccessor<Float> DATA_VISUAL_SCALE =
            SynchedEntityData.m_135353_(StoneBulletEntity.class, EntityDataSerializers.f_135029_);

    public void setVisualScale(float scale) {
        // Non-finite input such as NaN falls back to 1.0, and finite input is bounded by 1.0 and
        // 3.375 through Mth.m_14036_, so 0.5 is stored as 1.0 and 5 as 3.375.
        f_19804_.m_135381_(DATA_VISUAL_SCALE,
                Float.isFinite(scale) ? Mth.m_14036_(scale, 1.0F, 3.375F) : 1.0F);
        // Called here directly and again from m_7350_ whenever this key changes.
        m_6210_();
    }

    public float visualScale() {
        return f_19804_.m_135370_(DATA_VISUAL_SCALE);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The default of 1.0 is registered after super, so a bullet spawned without a stored scale
        // keeps its base size.
        this.f_19804_.m_135372_(DATA_VISUAL_SCALE, 1.0F);
    }

    @Override
    public EntityDimensions m_6972_(@NotNull Pose pose) {
        // Example: with a scale of 2.0, the superclass dimensions for the same pose are doubled.
        return super.m_6972_(pose).m_20388_(visualScale());
    }

    @Override
    public void m_7350_(@NotNull EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_VISUAL_SCALE.equals(key)) m_6210_();
    }

    /** 宝石弹默认伤害。 */
    private static final float GEM_BULLET_DAMAGE = 20.0F;
    /** 安全超时：飞行 100 tick（约 5 秒）后自动消散。 */
    private static final int MAX_LIFETIME = 100;
    /**
     * Radius passed to touchProjectileBarrier together with this tick's start and end positions.
     */
    public static final double BARRIER_REACH_RADIUS = 0.55;

    private float damage = GEM_BULLET_DAMAGE;
    private int lifetime = 0;

    /** 携带的禁术进化；为 null 时等同普通宝石弹。 */
    @Nullable
    private TalismanCarriedEvolutions carriedEvolutions;

    /** 对屏障的伤害按携带进化的屏障倍率缩放。 */
    private float evolvedBarrierDamage(float baseline) {
        // With no evolutions the barrier receives the raw damage; otherwise, for example, 20
        // damage with a multiplier of 1.5 becomes 30.
        return carriedEvolutions == null ? baseline
                : baseline * carriedEvolutions.barrierDamageMultiplier();
    }

    /** 挂接本弹携带的进化状态。 */
    public void attachCarriedEvolutions(@Nullable TalismanCarriedEvolutions source) {
        this.carriedEvolutions = source;
    }

    public StoneBulletEntity(EntityType<? extends StoneBulletEntity> type, Level level) {
        super(type, level);
    }

    public StoneBulletEntity(Level level, LivingEntity shooter) {
        super(ModEntities.STONE_BULLET.get(), shooter, level);
    }

    /**
     * Negative values are floored to 0, and getDamage returns this base value before any evolution
     * changes it.
     */
    public void setDamage(float damage) { this.damage = Math.max(0F, damage); }
    public float getDamage() { return damage; }
    /** The damage this bullet deals to the target, after its carried evolutions. */
    public float damageAgainst(LivingEntity target) { return carriedEvolutions == null ? damage : carriedEvolutions.modifyOutgoingDamage(target, damage); }

    @Override
    protected @NotNull Item m_7881_() {
        return Items.f_151087_;
    }

    @Override
    public void m_8119_() {
        // 时间停止时暂停本弹的 tick。
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        // The position is taken before super moves the bullet, so the barrier check below tests
        // the whole segment travelled this tick and not only its end point.
        Vec3 tickStart = this.m_20182_();
        super.m_8119_();

        // 客户端只渲染拖尾粒子；命中结算只在服务端进行。
        if (this.m_9236_().f_46443_) {
            spawnTrailParticles();
            return;
        }

        if (this.m_213877_()) return;

        // 安全超时：长时间没命中，直接自然消散。
        this.lifetime++;
        // Only server ticks that get this far are counted, so paused ticks are not; with
        // MAX_LIFETIME at 100, the bullet ends on the 101st counted tick.
        if (this.lifetime > MAX_LIFETIME) {
            this.m_146870_();
            return;
        }

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            Entity ownerEnt = this.m_19749_();
            // The shooter is null when the owner is missing or not living, and that null is passed
            // on to the barrier and evolution calls.
            LivingEntity shooter = ownerEnt instanceof LivingEntity le ? le : null;
            SectProtectionDomeHandler.BarrierHit hit = SectProtectionDomeHandler.touchProjectileBarrier(
                    serverLevel, this, tickStart, this.m_20182_(), shooter,
                    evolvedBarrierDamage(this.damage), BARRIER_REACH_RADIUS);
            // Barrier contact ends the bullet before the evolutions tick, so a bullet stopped by a
            // dome cannot split on the same tick.
            if (hit != null) {
                this.m_146870_();
                return;
            }

            // 每 tick 推进携带的进化；满足分裂条件且分裂成功时母弹消失。
            if (carriedEvolutions != null) {
                carriedEvolutions.tickCarried(serverLevel, this, shooter);
                // performSplit is tried only when shouldSplitNow is true, and if it returns false
                // the parent keeps flying.
                if (carriedEvolutions.shouldSplitNow()
                        && carriedEvolutions.performSplit(serverLevel, this, shooter, this::createSplitChild)) {
                    this.m_146870_();
                }
            }
        }
    }

    /** 分裂回调：以同一施法者生成子弹，继承伤害与子进化状态，速度取母弹速度（至少 0.3）乘以倍率。
     *  由 {@link TalismanCarriedEvolutions#performSplit} 调用。 */
    @Nullable
    private Entity createSplitChild(ServerLevel serverLevel, Vec3 pos, Vec3 dir,
                                    double speedFactor, TalismanCarriedEvolutions childEvo) {
        // Without a living owner no child is made, and null goes back to performSplit.
        if (!(this.m_19749_() instanceof LivingEntity owner)) return null;
        StoneBulletEntity child = new StoneBulletEntity(serverLevel, owner);
        // Children copy the parent's base damage, not the value after evolution changes.
        child.setDamage(this.damage);
        child.attachCarriedEvolutions(childEvo);
        child.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // Speed uses the parent's current speed with a floor of 0.3: a parent at 0.2 with a factor
        // of 1.5 gives 0.45, and a parent at 1.0 gives 1.5. These figures assume dir has unit
        // length, since it is scaled directly.
        child.m_20256_(dir.m_82490_(Math.max(0.3, this.m_20184_().m_82553_()) * speedFactor));
        return child;
    }

    @Override
    protected void m_5790_(@NotNull EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().f_46443_) return;
        if (result.m_82443_() instanceof LivingEntity target && target.m_6084_()) {
            // 撞到施法者自身时直接消散，不造成伤害。
            Entity caster = this.m_19749_();
            // The owner is matched by its m_20148_ value rather than by reference.
            if (caster != null && caster.m_20148_().equals(target.m_20148_())) {
                this.m_146870_();
                return;
            }
            LivingEntity owner = caster instanceof LivingEntity le ? le : null;
            // Damage and the evolution hooks run only if all three checks pass; if any check
            // fails, the impact effects still play and the bullet may still pierce.
            if (SoulStateHandler.canOrdinaryAffect(owner, target)
                    && SectCombatHandler.canApplyOffensiveEffect(owner, target)
                    && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) {
                float outgoing = carriedEvolutions == null ? damage : carriedEvolutions.modifyOutgoingDamage(target, damage);
                // Health is read before the hit, so afterDamage gets the value from before the hit
                // and whether m_6469_ reported success.
                float health = target.m_21223_();
                boolean dealt = target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), outgoing);
                if (carriedEvolutions != null && this.m_9236_() instanceof ServerLevel lvl) {
                    carriedEvolutions.afterDamage(lvl, owner, target, health, dealt, result.m_82450_());
                    carriedEvolutions.applyContactPull(lvl, owner, result.m_82450_());
                }
            }
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                spawnImpactFx(serverLevel, result.m_82450_());
            }
            // 穿透成功时不消失，继续飞行。
            if (carriedEvolutions != null && carriedEvolutions.tryPierceThrough(target)) {
                // Returning here skips removal, so the bullet keeps flying after the target.
                return;
            }
            this.m_146870_();
        } else {
            // A target that is not a living entity, or that fails the m_6084_ check, ends the
            // bullet with no damage and no impact effects.
            this.m_146870_();
        }
    }

    @Override
    protected void m_8060_(@NotNull BlockHitResult result) {
        super.m_8060_(result);
        if (this.m_9236_().f_46443_) return;
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            spawnImpactFx(serverLevel, result.m_82450_());
        }
        // Block hits end the bullet whatever its evolutions are.
        this.m_146870_();
    }

    @Override
    protected float m_7139_() {
        return 0.02F; // 极小重力，弹道保持平直
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // A missing VisualScale falls back to 1.0, and passing stored values through
        // setVisualScale applies the same bounds again.
        setVisualScale(tag.m_128441_("VisualScale") ? tag.m_128457_("VisualScale") : 1.0F);
        // A missing key reads as 0, which restarts the timeout.
        this.lifetime = tag.m_128451_("lifetime");
        // Damage keeps its default of 20 when the key is absent.
        if (tag.m_128441_("damage")) this.damage = tag.m_128457_("damage");
        // This runs even when no evolutions were saved, in which case load receives an empty
        // compound, and whatever it returns replaces the field.
        this.carriedEvolutions = TalismanCarriedEvolutions.load(tag.m_128469_("CarriedEvolutions"));
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("VisualScale", visualScale());
        tag.m_128405_("lifetime", this.lifetime);
        tag.m_128350_("damage", this.damage);
        // Evolutions are written only when present; an absent key leads to the empty-compound case
        // on load.
        if (carriedEvolutions != null) {
            tag.m_128365_("CarriedEvolutions", carriedEvolutions.save());
        }
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet is used so the client can create this mod entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** 拖尾：弹尾方块碎屑 + 逆飞行方向飘散的粒子。 */
    private void spawnTrailParticles() {
        Vec3 v = this.m_20184_();
        double speed = v.m_82553_();
        // Near-zero speed skips the trail and avoids dividing by a tiny length when normalising
        // below.
        if (speed < 0.01) return;
        Vec3 dir = v.m_82490_(1.0 / speed);
        // The tail point sits 0.25 blocks behind the position, against the flight direction.
        Vec3 tail = this.m_20182_().m_82546_(dir.m_82490_(0.25));
        this.m_9236_().m_7106_(
                new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_152588_.m_49966_()),
                tail.f_82479_, tail.f_82480_, tail.f_82481_, 0, 0, 0);
        // Each axis is offset by up to ±0.06, and the particle drifts backwards at 0.04 times the
        // unit direction.
        this.m_9236_().m_7106_(ParticleTypes.f_123797_,
                tail.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                tail.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                tail.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                -dir.f_82479_ * 0.04, -dir.f_82480_ * 0.04, -dir.f_82481_ * 0.04);
    }

    /** 命中效果：方块碎屑与粒子，并播放命中音效。 */
    private void spawnImpactFx(ServerLevel serverLevel, Vec3 pos) {
        // Sent from the server: 14 block-fragment particles, then 8 of the second type, spread
        // 0.18 around the hit point.
        serverLevel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152588_.m_49966_()),
                pos.f_82479_, pos.f_82480_, pos.f_82481_, 14, 0.18, 0.18, 0.18, 0.08);
        serverLevel.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                8, 0.18, 0.18, 0.18, 0.05);
        // The sound is played with a null player argument, at volume 0.55 and pitch 1.35.
        serverLevel.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvents.f_12442_, SoundSource.PLAYERS, 0.55F, 1.35F);
    }
}
