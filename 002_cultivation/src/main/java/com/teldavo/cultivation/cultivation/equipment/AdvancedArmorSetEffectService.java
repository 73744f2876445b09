/*
 * Applies armor-set bonuses at several hook points: outgoing damage, incoming damage, after
 * admitted damage, after a kill, a periodic tick, and a healing multiplier. Each bonus looks up
 * the owner's SetLoadout for one EquipmentSet, feeds its lowest tier and piece count into
 * ArmorSetBonusScaling to get a stats record, and then acts on those stats. The damage modifiers
 * chain as multiplications and end in finiteNonNegative, so a non-finite result falls back to the
 * unmodified amount. Every method is static and keeps no state of its own; it only reads and
 * changes the entities passed in.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class AdvancedArmorSetEffectService {
    /**
     * Piece count needed for full-set effects: Shihun execute, the Maoshan multiplier and
     * particles, and Lihuo incoming fire resistance.
     */
    public static final int FULL_SET_PIECES = 4;
    public static final float LIHUO_FIRE_BONUS = 0.10F;
    public static final float TAIXUAN_SPELL_BONUS = 0.05F;
    public static final float CANGMING_FIRE_REDUCTION = 0.15F;
    public static final float CANGMING_PROJECTILE_REDUCTION = 0.10F;
    public static final float SHIHUN_LIFE_STEAL = 0.03F;
    public static final float TAISU_SPELL_REDUCTION = 0.10F;
    public static final float XUESHA_LOW_HEALTH_BONUS = 0.08F;
    public static final float MAOSHAN_LIGHTNING_BONUS = 0.15F;
    public static final float MAOSHAN_MONSTER_BONUS = 0.08F;
    public static final int ALIGNMENT_CAP = 500;

    private AdvancedArmorSetEffectService() {
    }

    /**
     * Returns amount untouched when the actor cannot use ordinary equipment, target or source is
     * null, or amount is not positive. Otherwise it multiplies in Lihuo, Taixuan, Shihun, Xuesha
     * and Maoshan bonuses in turn. For example, 100 damage with a 10% Lihuo bonus becomes 110, and
     * a further 5% Taixuan bonus makes it 115.5.
     */
    public static float modifyOutgoingDamage(
            LivingEntity actor,
            LivingEntity target,
            DamageSource source,
            float amount) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(actor)
                || target == null
                || source == null
                || amount <= 0.0F) {
            return amount;
        }
        float result = amount;
        result = applyLihuo(actor, source, result);
        result = applyTaixuan(actor, source, result);
        result = applyShihunExecute(actor, target, result);
        result = applyXuesha(actor, result);
        result = applyMaoshan(actor, target, source, result);
        // Guards against NaN or infinite products from the scaling stats and never returns a
        // negative value.
        return finiteNonNegative(result, amount);
    }

    private static float applyLihuo(LivingEntity actor, DamageSource source, float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.LIHUO);
        // The Lihuo outgoing bonus needs at least three pieces and a source in tag f_268745_.
        if (loadout.pieceCount() < 3 || !source.m_269533_(DamageTypeTags.f_268745_)) {
            return amount;
        }
        ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(
                loadout.lowestTier(), loadout.pieceCount());
        // Percent becomes a multiplier: a fireDamagePercent of 10 gives ×1.10.
        return amount * (float) (1.0D + stats.fireDamagePercent() / 100.0D);
    }

    private static float applyTaixuan(LivingEntity actor, DamageSource source, float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.TAIXUAN);
        // Taixuan needs two pieces and only boosts damage that SpellDamageSourceHelper marks as a
        // mod spell.
        if (loadout.pieceCount() < 2 || !SpellDamageSourceHelper.isModSpell(source)) {
            return amount;
        }
        ArmorSetBonusScaling.TaixuanStats stats = ArmorSetBonusScaling.taixuan(
                loadout.lowestTier(), loadout.pieceCount());
        return amount * (float) (1.0D + stats.spellDamagePercent() / 100.0D);
    }

    private static float applyShihunExecute(LivingEntity actor, LivingEntity target, float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.SHIHUN);
        if (loadout.pieceCount() < FULL_SET_PIECES) {
            return amount;
        }
        ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(
                loadout.lowestTier(), loadout.pieceCount());
        // Skips when there is no execute bonus or the target's m_21233_() is not positive, which
        // would make the threshold below meaningless.
        if (stats.executeDamagePercent() <= 0.0D || target.m_21233_() <= 0.0F) {
            return amount;
        }
        // The execute fires only at or under the threshold share. With executeThresholdPercent 30
        // and m_21233_() of 20, it applies when m_21223_() is 6 or less.
        if (target.m_21223_() > target.m_21233_() * (float) (stats.executeThresholdPercent() / 100.0D)) {
            return amount;
        }
        return amount * (float) (1.0D + stats.executeDamagePercent() / 100.0D);
    }

    private static float applyXuesha(LivingEntity actor, float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.XUESHA);
        if (loadout.pieceCount() < 2) {
            return amount;
        }
        // Xuesha stats also depend on the actor's morality, so the same armor can give different
        // bonuses to different owners.
        ArmorSetBonusScaling.XueshaStats stats = ArmorSetBonusScaling.xuesha(
                loadout.lowestTier(), loadout.pieceCount(), NpcFavorabilityHelper.moralityOf(actor));
        float result = amount;
        // The two Xuesha bonuses stack multiplicatively: 10% evil and 8% low-health gives
        // ×1.10×1.08 = ×1.188.
        if (stats.evilDamagePercent() > 0.0D) {
            result *= (float) (1.0D + stats.evilDamagePercent() / 100.0D);
        }
        if (actor.m_21223_() <= actor.m_21233_()
                * (float) (stats.healthThresholdPercent() / 100.0D)) {
            result *= (float) (1.0D + stats.damagePercent() / 100.0D);
        }
        return result;
    }

    private static float applyMaoshan(
            LivingEntity actor,
            LivingEntity target,
            DamageSource source,
            float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.MAOSHAN);
        if (loadout.pieceCount() < FULL_SET_PIECES) {
            return amount;
        }
        ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(
                loadout.lowestTier(), loadout.pieceCount());
        // The multiplier is chosen by two independent flags: a lightning source, and whether the
        // target implements Enemy.
        return amount * (float) stats.multiplier(
                isLightning(source), target instanceof Enemy);
    }

    /**
     * Each reduction multiplies the running result and is capped at 75%, so every stage keeps at
     * least a quarter of what reached it. The same eligibility and null or non-positive guards as
     * outgoing damage return amount unchanged.
     */
    public static float modifyIncomingDamage(
            LivingEntity target,
            DamageSource source,
            float amount) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(target)
                || source == null
                || amount <= 0.0F) {
            return amount;
        }
        float result = amount;
        EquipmentSetService.SetLoadout cangming = loadout(target, EquipmentSet.CANGMING);
        if (cangming.pieceCount() >= 2) {
            ArmorSetBonusScaling.CangmingStats stats = ArmorSetBonusScaling.cangming(
                    cangming.lowestTier(), cangming.pieceCount());
            // Fire and projectile reductions add before the cap, so a source matching both gets
            // both. For example, 15 + 10 = 25% gives ×0.75.
            double reduction = 0.0D;
            if (source.m_269533_(DamageTypeTags.f_268745_)) {
                reduction += stats.fireReductionPercent();
            }
            // A source counts as a projectile through tag f_268524_ or when m_7640_() is a
            // Projectile.
            if (source.m_269533_(DamageTypeTags.f_268524_)
                    || source.m_7640_() instanceof Projectile) {
                reduction += stats.projectileReductionPercent();
            }
            result *= (float) (1.0D - Math.min(0.75D, reduction / 100.0D));
        }

        EquipmentSetService.SetLoadout taisu = loadout(target, EquipmentSet.TAISU);
        if (taisu.pieceCount() >= 2 && SpellDamageSourceHelper.isModSpell(source)) {
            ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(
                    taisu.lowestTier(), taisu.pieceCount());
            result *= (float) (1.0D - Math.min(0.75D, stats.spellReductionPercent() / 100.0D));
        }

        EquipmentSetService.SetLoadout lihuo = loadout(target, EquipmentSet.LIHUO);
        // Lihuo fire resistance needs the full set, unlike the three-piece outgoing bonus.
        if (lihuo.pieceCount() >= FULL_SET_PIECES && source.m_269533_(DamageTypeTags.f_268745_)) {
            ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(
                    lihuo.lowestTier(), lihuo.pieceCount());
            result *= (float) (1.0D - Math.min(0.75D, stats.fireResistPercent() / 100.0D));
        }

        EquipmentSetService.SetLoadout xuesha = loadout(target, EquipmentSet.XUESHA);
        if (xuesha.pieceCount() >= 3) {
            ArmorSetBonusScaling.XueshaStats stats = ArmorSetBonusScaling.xuesha(
                    xuesha.lowestTier(), xuesha.pieceCount(), NpcFavorabilityHelper.moralityOf(target));
            // Applied only when positive, so a zero or negative evilReductionPercent never raises
            // incoming damage.
            if (stats.evilReductionPercent() > 0.0D) {
                result *= (float) (1.0D - Math.min(
                        0.75D, stats.evilReductionPercent() / 100.0D));
            }
        }
        return finiteNonNegative(result, amount);
    }

    /**
     * Does nothing unless there is an actor distinct from the target that can use equipment. The
     * target's eligibility gates only the Cangming slow, which reads the target's set and slows
     * the actor. Steps run in order: ignite, slow, life steal, qi refund, particles.
     */
    public static void afterAdmittedDamage(
            ServerLevel level,
            LivingEntity actor,
            LivingEntity target,
            DamageSource source,
            float admittedDamage) {
        if (level == null || target == null || source == null || admittedDamage <= 0.0F) {
            return;
        }
        boolean activeActor = actor != null
                && actor != target
                && EquipmentOwnerRules.canUseOrdinaryEquipment(actor);
        boolean activeTarget = EquipmentOwnerRules.canUseOrdinaryEquipment(target);
        if (!activeActor) {
            return;
        }
        applyLihuoIgnite(level, actor, target);
        if (activeTarget) {
            applyCangmingSlow(level, actor, target);
        }
        applyShihunHeal(level, actor, admittedDamage);
        applyTaixuanQiVamp(level, actor, source, admittedDamage);
        showThemedParticles(level, actor, target, source);
    }

    private static void applyTaixuanQiVamp(
            ServerLevel level,
            LivingEntity actor,
            DamageSource source,
            float admittedDamage) {
        // There is no piece-count check here; whether qi is refunded depends only on qiVampPercent
        // from the scaling.
        if (!SpellDamageSourceHelper.isModSpell(source)) {
            return;
        }
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.TAIXUAN);
        ArmorSetBonusScaling.TaixuanStats stats = ArmorSetBonusScaling.taixuan(
                loadout.lowestTier(), loadout.pieceCount());
        if (stats.qiVampPercent() <= 0.0D) {
            return;
        }
        // Floored to whole qi: 30 damage at 5% is 1.5, giving a refund of 1, and anything under 20
        // damage at 5% refunds nothing.
        long refund = (long) Math.floor(admittedDamage * stats.qiVampPercent() / 100.0D);
        if (refund <= 0L) {
            return;
        }
        EquipmentQiRestorationHelper.restore(actor, refund);
        level.m_8767_(ParticleTypes.f_123809_,
                actor.m_20185_(), actor.m_20186_() + actor.m_20206_() * 0.60D,
                actor.m_20189_(), 4, 0.22D, 0.28D, 0.22D, 0.02D);
    }

    /**
     * killRestorePercent is used as a share of both m_21233_() and maxQi. For example, 10% with
     * m_21233_() of 20 heals 2, and maxQi 500 restores 50.
     */
    public static void afterCommittedKill(ServerLevel level, LivingEntity killer) {
        if (level == null || !EquipmentOwnerRules.canUseOrdinaryEquipment(killer)) {
            return;
        }
        EquipmentSetService.SetLoadout loadout = loadout(killer, EquipmentSet.SHIHUN);
        ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(
                loadout.lowestTier(), loadout.pieceCount());
        if (stats.killRestorePercent() <= 0.0D) {
            return;
        }
        float healthShare = (float) (stats.killRestorePercent() / 100.0D);
        // Healing is skipped at full m_21223_(), but the qi share is still restored.
        if (killer.m_21223_() < killer.m_21233_()) {
            killer.m_5634_(killer.m_21233_() * healthShare);
        }
        long qiShare = (long) Math.floor(EquipmentQiRestorationHelper.maxQi(killer) * healthShare);
        if (qiShare > 0L) {
            EquipmentQiRestorationHelper.restore(killer, qiShare);
        }
        level.m_8767_(ParticleTypes.f_235898_,
                killer.m_20185_(), killer.m_20186_() + killer.m_20206_() * 0.60D,
                killer.m_20189_(), 12, 0.30D, 0.40D, 0.30D, 0.03D);
    }

    /**
     * Negative bonuses are clamped to 0, so the multiplier is never below 1.0; a
     * healingBonusPercent of 20 gives 1.2.
     */
    public static float healingMultiplier(LivingEntity owner) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            return 1.0F;
        }
        EquipmentSetService.SetLoadout loadout = loadout(owner, EquipmentSet.TAISU);
        ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(
                loadout.lowestTier(), loadout.pieceCount());
        return (float) (1.0D + Math.max(0.0D, stats.healingBonusPercent()) / 100.0D);
    }

    private static void applyLihuoIgnite(ServerLevel level, LivingEntity actor, LivingEntity target) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.LIHUO);
        ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(
                loadout.lowestTier(), loadout.pieceCount());
        if (stats.igniteTicks() <= 0) {
            return;
        }
        // Keeps the larger of the target's current m_20094_() (negatives treated as 0) and
        // igniteTicks, so a longer existing value is never shortened.
        int existing = Math.max(0, target.m_20094_());
        target.m_7311_(Math.max(existing, stats.igniteTicks()));
        level.m_8767_(ParticleTypes.f_123744_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(), 6, 0.28D, 0.32D, 0.28D, 0.02D);
    }

    private static void applyCangmingSlow(
            ServerLevel level,
            LivingEntity actor,
            LivingEntity target) {
        EquipmentSetService.SetLoadout loadout = loadout(target, EquipmentSet.CANGMING);
        ArmorSetBonusScaling.CangmingStats stats = ArmorSetBonusScaling.cangming(
                loadout.lowestTier(), loadout.pieceCount());
        if (stats.attackerSlowTicks() <= 0) {
            return;
        }
        // Applies effect f_19597_ to the attacker for attackerSlowTicks at amplifier 0, replacing
        // the value on each hit.
        actor.m_7292_(new MobEffectInstance(
                MobEffects.f_19597_, stats.attackerSlowTicks(), 0, false, true, true));
        level.m_8767_(ParticleTypes.f_123769_,
                actor.m_20185_(), actor.m_20186_() + actor.m_20206_() * 0.45D,
                actor.m_20189_(), 8, 0.32D, 0.30D, 0.32D, 0.02D);
    }

    private static void applyShihunHeal(ServerLevel level, LivingEntity actor, float admittedDamage) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.SHIHUN);
        ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(
                loadout.lowestTier(), loadout.pieceCount());
        // Proportional to admitted damage: 20 damage at a lifeStealPercent of 3 heals 0.6.
        float heal = admittedDamage * (float) (stats.lifeStealPercent() / 100.0D);
        // No heal or particles when the actor is already at or above m_21233_().
        if (heal <= 0.0F || actor.m_21223_() >= actor.m_21233_()) {
            return;
        }
        actor.m_5634_(heal);
        level.m_8767_(ParticleTypes.f_123746_,
                actor.m_20185_(), actor.m_20186_() + actor.m_20206_() * 0.55D,
                actor.m_20189_(), 5, 0.22D, 0.30D, 0.22D, 0.01D);
    }

    private static void showThemedParticles(
            ServerLevel level,
            LivingEntity actor,
            LivingEntity target,
            DamageSource source) {
        // Particles reflect the bonus conditions: Taixuan with two pieces on a mod spell, Xuesha
        // when either damage bonus would apply, and the Maoshan full set against lightning or an
        // Enemy.
        if (active(actor, EquipmentSet.TAIXUAN) && SpellDamageSourceHelper.isModSpell(source)) {
            level.m_8767_(ParticleTypes.f_123809_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D,
                    target.m_20189_(), 5, 0.24D, 0.30D, 0.24D, 0.02D);
        }
        EquipmentSetService.SetLoadout xuesha = loadout(actor, EquipmentSet.XUESHA);
        ArmorSetBonusScaling.XueshaStats blood = ArmorSetBonusScaling.xuesha(
                xuesha.lowestTier(), xuesha.pieceCount(), NpcFavorabilityHelper.moralityOf(actor));
        // Xuesha stats are computed even with fewer pieces, but the piece-count test comes first,
        // so they only matter at two or more pieces.
        if (xuesha.pieceCount() >= 2
                && (blood.evilDamagePercent() > 0.0D
                || actor.m_21223_() <= actor.m_21233_()
                * (float) (blood.healthThresholdPercent() / 100.0D))) {
            level.m_8767_(ParticleTypes.f_123798_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D,
                    target.m_20189_(), 4, 0.20D, 0.26D, 0.20D, 0.03D);
        }
        if (loadout(actor, EquipmentSet.MAOSHAN).pieceCount() >= FULL_SET_PIECES
                && (isLightning(source) || target instanceof Enemy)) {
            level.m_8767_(ParticleTypes.f_175830_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D,
                    target.m_20189_(), 5, 0.25D, 0.32D, 0.25D, 0.03D);
        }
    }

    /**
     * Maoshan qi regen and Cangming upkeep run before the Taisu check, so they happen whatever
     * Taisu gives. Returns true only when a harmful effect was actually removed.
     */
    public static boolean tickSecond(ServerLevel level, LivingEntity owner) {
        if (level == null || !EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            return false;
        }
        tickMaoshanQiRegen(owner);
        tickCangmingWaterMastery(owner);
        EquipmentSetService.SetLoadout loadout = loadout(owner, EquipmentSet.TAISU);
        ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(
                loadout.lowestTier(), loadout.pieceCount());
        if (!stats.cleansesHarmfulEffect()) {
            return false;
        }
        MobEffect harmful = null;
        // Takes the first HARMFUL effect in iteration order; the break means at most one effect is
        // cleansed per call.
        for (MobEffectInstance instance : owner.m_21220_()) {
            if (instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                harmful = instance.m_19544_();
                break;
            }
        }
        // Particles and true follow only when m_21195_ reports that something was removed.
        if (harmful != null && owner.m_21195_(harmful)) {
            Vec3 center = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.5D, 0.0D);
            level.m_8767_(ParticleTypes.f_175828_,
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    10, 0.35D, 0.45D, 0.35D, 0.03D);
            return true;
        }
        return false;
    }

    private static void tickMaoshanQiRegen(LivingEntity owner) {
        EquipmentSetService.SetLoadout loadout = loadout(owner, EquipmentSet.MAOSHAN);
        ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(
                loadout.lowestTier(), loadout.pieceCount());
        if (stats.qiRegenPercent() <= 0.0D) {
            return;
        }
        // Floored share of maxQi: 1000 max at 0.5% restores 5, and a result under 1 restores
        // nothing.
        long amount = (long) Math.floor(EquipmentQiRestorationHelper.maxQi(owner)
                * stats.qiRegenPercent() / 100.0D);
        if (amount > 0L) {
            EquipmentQiRestorationHelper.restore(owner, amount);
        }
    }

    private static void tickCangmingWaterMastery(LivingEntity owner) {
        EquipmentSetService.SetLoadout loadout = loadout(owner, EquipmentSet.CANGMING);
        ArmorSetBonusScaling.CangmingStats stats = ArmorSetBonusScaling.cangming(
                loadout.lowestTier(), loadout.pieceCount());
        if (stats.waterBreathing()) {
            // Refreshed on every call with a 500-tick duration and amplifier 0, as long as
            // waterBreathing stays true.
            owner.m_7292_(new MobEffectInstance(
                    MobEffects.f_19608_, 500, 0, false, false, true));
        }
        // Regen is a share of m_21233_(), given only while below it; 2% of 20 heals 0.4 per call.
        if (stats.healthRegenPercent() > 0.0D && owner.m_21223_() < owner.m_21233_()) {
            owner.m_5634_(owner.m_21233_()
                    * (float) (stats.healthRegenPercent() / 100.0D));
        }
    }

    /**
     * Null gives false. Otherwise a source counts as lightning if it is a lightning spell or has
     * damage type f_268450_.
     */
    public static boolean isLightning(DamageSource source) {
        return source != null && (SpellDamageSourceHelper.isLightningSpell(source)
                || source.m_276093_(DamageTypes.f_268450_));
    }

    private static EquipmentSetService.SetLoadout loadout(LivingEntity owner, EquipmentSet set) {
        return EquipmentSetService.setLoadout(owner, set);
    }

    private static boolean active(LivingEntity owner, EquipmentSet set) {
        // Two pieces is the minimum for any set to count as active here.
        return loadout(owner, set).pieceCount() >= 2;
    }

    private static float finiteNonNegative(float value, float fallback) {
        // NaN or infinite values fall back to fallback, and both paths clamp to zero or more.
        return Float.isFinite(value) ? Math.max(0.0F, value) : Math.max(0.0F, fallback);
    }
}
