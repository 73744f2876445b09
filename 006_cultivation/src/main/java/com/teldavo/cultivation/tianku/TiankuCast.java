/*
 * Runs one Tianku technique on the server as a companion entity of its caster. configure binds the
 * cast to a caster, picks a target within 64 blocks, sets the aim point and fixes the damage once.
 * Each tick then checks that the caster may still act, runs the bound spell's timeline keyed on
 * age, and discards the cast once TiankuRules.duration is reached. Owner, spell, age, last punch
 * tick and aim point are copied into synced data, so the client reads them through owner(),
 * originatingSpell(), age(), lastPunch() and aim(). All hits go through TiankuCombat.strike with
 * this cast passed along.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.util.LiveEntityCount;
import com.teldavo.cultivation.util.SpellOriginCarrier;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

/** 天骷技法的施放实体：跟随施法者，并按绑定技能的时间轴结算效果与伤害。 */
public final class TiankuCast extends Entity implements SpellOriginCarrier {
    /**
     * Synced slots mirror server state for the renderer; OWNER holds the caster's numeric entity
     * id, because the client resolves the caster by that id rather than by UUID.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(TiankuCast.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SPELL = SynchedEntityData.m_135353_(TiankuCast.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(TiankuCast.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> PUNCH = SynchedEntityData.m_135353_(TiankuCast.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.m_135353_(TiankuCast.class, EntityDataSerializers.f_268676_);
    /**
     * These fields live only on the server and are never synced; ownerId and targetId are set in
     * configure, and punchTarget in punch.
     */
    private UUID ownerId;
    private UUID targetId;
    private int age;
    private UUID punchTarget;
    /**
     * A value of -1 means no punch is pending; it can never match age, which starts at 0 and only
     * grows.
     */
    private int punchDue = -1;
    private float damage;
    private boolean restored;

    public TiankuCast(EntityType<? extends TiankuCast> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Each cast is reported to the shared live-entity counter as soon as it enters the world.
        LiveEntityCount.TIANKU_CAST.added(this);
    }

    @Override
    protected void m_8097_() {
        // PUNCH starts at -100 so that lastPunch() reads as long past before any punch happens;
        // SPELL defaults to barrage until configure overwrites it.
        f_19804_.m_135372_(OWNER, -1);
        f_19804_.m_135372_(SPELL, Spell.TIANKU_BARRAGE.ordinal());
        f_19804_.m_135372_(AGE, 0);
        f_19804_.m_135372_(PUNCH, -100);
        f_19804_.m_135372_(AIM, new Vector3f());
    }

    /**
     * Only the server holds ownerId, so on the client this falls back to resolving the caster
     * through the synced id; it returns null when neither is available.
     */
    public UUID ownerId() {
        LivingEntity e = owner();
        return ownerId != null ? ownerId : e == null ? null : e.m_20148_();
    }

    public LivingEntity owner() {
        // Client and server use different lookups: the client uses the synced int id, and the
        // server uses the stored UUID. Any result that is not a LivingEntity becomes null.
        Entity found = m_9236_().f_46443_ ? m_9236_().m_6815_(f_19804_.m_135370_(OWNER))
                : ownerId == null ? null : ((ServerLevel) m_9236_()).m_8791_(ownerId);
        return found instanceof LivingEntity living ? living : null;
    }

    @Override public Spell originatingSpell() {
        // Ordinals outside the barrage-to-guard range, inclusive, fall back to barrage, so a bad
        // synced value never indexes an unrelated spell.
        int i = f_19804_.m_135370_(SPELL);
        return i >= Spell.TIANKU_BARRAGE.ordinal() && i <= Spell.TIANKU_GUARD.ordinal()
                ? Spell.values()[i] : Spell.TIANKU_BARRAGE;
    }

    /**
     * The server counts ticks in its own field, while the client only sees the copy pushed at the
     * end of each tick.
     */
    public int age() { return m_9236_().f_46443_ ? f_19804_.m_135370_(AGE) : age; }
    public int lastPunch() { return f_19804_.m_135370_(PUNCH); }
    public Vec3 aim() {
        Vector3f v = f_19804_.m_135370_(AIM);
        return new Vec3(v.x, v.y, v.z);
    }
    /** 本体投影之外的技法会接管施法者的骨架动画。 */
    public boolean controlsBody() { return originatingSpell() != Spell.TIANKU_AVATAR; }

    /**
     * This must run on the server before the first tick, or ownerId stays null and the tick
     * discards the cast. With no target found, the aim point is the caster's eye position plus 20
     * times its look vector, so it sits 20 blocks straight ahead. Damage is scaled here once and
     * is not recomputed later.
     */
    public void configure(LivingEntity caster, Spell spell) {
        ownerId = caster.m_20148_();
        f_19804_.m_135381_(OWNER, caster.m_19879_());
        f_19804_.m_135381_(SPELL, spell.ordinal());
        m_146884_(caster.m_20182_());
        m_146922_(caster.m_146908_());
        LivingEntity t = TiankuCombat.target(caster, 64);
        targetId = t == null ? null : t.m_20148_();
        Vec3 point = t == null ? caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(20)) : t.m_20191_().m_82399_();
        f_19804_.m_135381_(AIM, point.m_252839_());
        damage = SpellScalingHelper.scaledDamageFloat(caster, spell, spell.damage());
    }

    /**
     * Example: a punch at age 18 sets PUNCH to 18 for the client swing, sets punchDue to 23 and
     * aims at the target's centre. The avatar branch then resolves the hit five ticks later, at
     * age 23.
     */
    public void punch(LivingEntity target) {
        punchTarget = target.m_20148_();
        punchDue = age + 5;
        f_19804_.m_135381_(PUNCH, age);
        f_19804_.m_135381_(AIM, target.m_20191_().m_82399_().m_252839_());
    }

    /**
     * Each victim must pass TiankuRules.canHit, be in the caster's line of sight, and have no
     * block collider on the ray from the centre to its eyes. At most 24 entities are taken from
     * the box, in the order the level returns them.
     */
    private void area(LivingEntity caster, Vec3 center, double radius, float mult) {
        // The box is a cube with half-width radius around the centre, not a sphere, so corners
        // reach farther than radius.
        for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                entity -> TiankuRules.canHit(caster, entity)).stream().limit(24).toList()) {
            if (!caster.m_142582_(victim)) continue;
            if (m_9236_().m_45547_(new ClipContext(center, victim.m_146892_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster)).m_6662_() != HitResult.Type.MISS) continue;
            TiankuCombat.strike(caster, victim, originatingSpell(), damage * mult, this);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Timelines and damage run only on the server; the client just keeps the base tick.
        if (m_9236_().f_46443_) return;
        LivingEntity owner = owner();
        Spell spell = originatingSpell();
        // A restored cast, a dead or removed owner, an owner that MoyuanCombat forbids from
        // acting, or an owner more than 96 blocks away (squared 9216) ends the cast immediately.
        if (restored || owner == null || !owner.m_6084_() || owner.m_213877_() || !MoyuanCombat.actionAllowed(owner)
                || m_20280_(owner) > 96 * 96) {
            m_146870_();
            return;
        }
        // The orb requires an active avatar belonging to the same owner.
        if (spell == Spell.TIANKU_ORB && TiankuCombat.avatar(owner) == null) {
            m_146870_();
            return;
        }
        if (spell == Spell.TIANKU_AVATAR) {
            // The avatar charges upkeep of 1 at ages 20, 40, 60 and so on, and ends if payment
            // fails, the owner is in last stand, or the realm no longer qualifies.
            if (HantianLastStand.active(owner) || !TiankuRules.main(owner)
                    || !TiankuRules.eligible(TiankuRules.realm(owner), spell)
                    || age > 0 && age % 20 == 0 && !TiankuRules.pay(owner, 1)) {
                m_146870_();
                return;
            }
            m_146884_(owner.m_20182_());
            m_146922_(owner.m_146908_());
            // 本体每 18 游戏刻对 20 格内的目标发动一次拳振。
            if (owner instanceof Mob mob && mob.m_5448_() != null && age % 18 == 0
                    && owner.m_20280_(mob.m_5448_()) < 400) punch(mob.m_5448_());
            // The victim is looked up again at impact, and range and sight are rechecked, so a
            // target that left the 20-block range in the five-tick delay is spared; it takes half
            // damage. Clearing punchTarget limits each punch to one hit.
            if (age == punchDue && punchTarget != null) {
                Entity punched = ((ServerLevel) m_9236_()).m_8791_(punchTarget);
                if (punched instanceof LivingEntity victim && owner.m_20280_(victim) <= 400
                        && owner.m_142582_(victim)) {
                    TiankuCombat.strike(owner, victim, spell, damage / 2, this);
                }
                punchTarget = null;
            }
        } else if (spell == Spell.TIANKU_ESCAPE) {
            // With a mob target, the escape moves directly away from it (owner position minus
            // target position, normalised); otherwise it follows the owner's look direction.
            Vec3 direction = owner.m_20154_();
            if (owner instanceof Mob mob && mob.m_5448_() != null) {
                direction = owner.m_20182_().m_82546_(mob.m_5448_().m_20182_()).m_82541_();
            }
            // Ticks 6 through 29 give 24 dash ticks, each setting velocity to 1.8 blocks along the
            // direction.
            if (age >= 6 && age < 30) {
                Vec3 step = direction.m_82490_(1.8);
                Vec3 dest = owner.m_20182_().m_82549_(step);
                BlockPos pos = BlockPos.m_274446_(dest);
                // The dash only applies if the destination block is loaded, inside the world
                // border, and the owner's box moved by the step collides with nothing; otherwise
                // the owner is stopped for that tick.
                if (m_9236_().m_46805_(pos) && m_9236_().m_6857_()
                        .m_61937_(pos) && m_9236_().m_45756_(owner,
                        owner.m_20191_().m_82383_(step))) {
                    owner.m_20256_(step);
                    owner.f_19864_ = true;
                    owner.f_19789_ = 0;
                } else owner.m_20256_(Vec3.f_82478_);
            }
            // From tick 30, velocity is quartered each tick, so 1.8 falls to 0.45 and then to
            // 0.1125.
            if (age >= 30) owner.m_20256_(owner.m_20184_().m_82490_(0.25));
            m_146884_(owner.m_20182_());
        } else {
            if (spell == Spell.TIANKU_GUARD) m_146884_(owner.m_20182_());
            // The aim keeps tracking the target while it is alive and within 64 blocks; after that
            // it stays at the last synced point.
            Entity target = targetId == null ? null : ((ServerLevel) m_9236_()).m_8791_(targetId);
            if (target instanceof LivingEntity living && living.m_6084_() && owner.m_20280_(living) <= 64 * 64) {
                f_19804_.m_135381_(AIM, living.m_20191_().m_82399_().m_252839_());
            }
            // Six barrage hits of 0.22 each, about 1.32 times the damage in total if all land.
            if (spell == Spell.TIANKU_BARRAGE && (age == 72 || age == 75 || age == 77 || age == 85
                    || age == 86 || age == 90)) area(owner, aim(), 2, .22f);
            // Claw pulses at ages 48, 56, 64, 72, 80 and 88 give six hits of 0.24 each.
            if (spell == Spell.TIANKU_CLAW && age >= 48 && age <= 88 && age % 8 == 0) area(owner, aim(), 3, .24f);
            // The domain pulses at ages 40, 60, 80, 100 and 120, centred on the cast itself rather
            // than the aim point.
            if (spell == Spell.TIANKU_DOMAIN && age >= 40 && age <= 128 && age % 20 == 0) {
                area(owner, m_20182_(), 14, .25f);
                // 领域每 20 游戏刻对范围内可命中的目标施加虚弱。
                for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(14),
                        entity -> TiankuRules.canHit(owner, entity)).stream().limit(24).toList()) {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0));
                }
            }
            // Tether pulses at ages 74, 86, 98 and 110; each one also pulls the tracked target
            // toward the owner at a speed of 0.35, unless the target is in last stand.
            if (spell == Spell.TIANKU_TETHER && age >= 74 && age <= 110 && age % 12 == 2) {
                area(owner, aim(), 1.5, .30f);
                if (target instanceof LivingEntity victim && TiankuRules.canHit(owner, victim)
                        && owner.m_142582_(victim) && !HantianLastStand.active(victim)) {
                    victim.m_20256_(owner.m_20182_().m_82546_(victim.m_20182_()).m_82541_().m_82490_(0.35));
                    victim.f_19864_ = true;
                }
            }
            if (spell == Spell.TIANKU_APPARITION && age == 151) area(owner, aim(), 5, 1.0f);
            // Orb blasts land at ages 159, 169 and 179, with a radius of 8 and 0.40 damage each.
            if (spell == Spell.TIANKU_ORB && age >= 159 && age <= 179 && age % 10 == 9) area(owner, aim(), 8, .40f);
        }
        // age grows after the timeline, so the first tick runs at age 0, and the synced copy is
        // one ahead of the value the timeline just used.
        age++;
        f_19804_.m_135381_(AGE, age);
        if (age >= TiankuRules.duration(spell)) m_146870_();
    }

    /**
     * Only the owner and spell are saved; because loading marks the cast restored, the saved data
     * is never used to resume it.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
        tag.m_128359_("Spell", originatingSpell().id());
    }
    @Override protected void m_7378_(CompoundTag tag) { restored = true; /* 重新载入的效果在下一刻即被移除 */ }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * The cast stays renderable within 192 blocks (squared 36864).
     */
    @Override public boolean m_6783_(double dist) { return dist < 192 * 192; }
}
