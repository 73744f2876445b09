/*
 * Applies armor-set bonuses to combat and to a once-per-call upkeep tick, for owners that
 * EquipmentOwnerRules lets use ordinary equipment. modifyOutgoingDamage and modifyIncomingDamage
 * each pass one running damage value through a fixed chain of stages: single-piece effects, then
 * the Fumo, Qingcen or Yinluo helpers, then this class's own set rules. Each rule reads the
 * owner's SetLoadout from EquipmentSetService and its scaled stats from ArmorSetBonusScaling, and
 * gates on the piece count. afterAdmittedDamage handles on-hit effects using the damage actually
 * settled, and tickSecond handles regeneration, the Linghu speed modifier and cleansing. The only
 * shared state is the fixed attribute-modifier id, whose modifier lives on each entity's speed
 * attribute.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.tianku.YinluoSetEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor below stops instances from being created.
 */
public final class AdvancedArmorSetEffectService {

    /**
     * Piece count that unlocks the four-piece tiers (Shihun execute, Maoshan, Lihuo fire
     * resistance, Tianji); the two- and three-piece tiers use literal counts in each check.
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
     * Any failed guard returns the input untouched, so callers can apply this unconditionally.
     * Otherwise each stage receives the previous stage's result. Example: 10 damage from a source
     * that is both in tag f_268745_ and a mod spell, with Lihuo 10% and Taixuan 5%: 10 → 11 →
     * 11.55.
     */
    public static float modifyOutgoingDamage(LivingEntity actor, LivingEntity target, DamageSource source, float amount) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(actor)
                || target == null
                || source == null
                || amount <= 0F
                || SpellDamageSourceHelper.isBodyArt(source)) {
            return amount;
        }

        float result = ArmorSinglePieceEffects.outgoing(actor, source, amount);
        result = FumoSetEffects.outgoing(actor, target, result);
        // The Qingcen value is divided by 100 and added to 1, so a value of 20 turns 10 damage
        // into 12. This only applies to sources of type DamageTypes.f_268739_.
        if (source.m_276093_(DamageTypes.f_268739_)) {
            result *= (float) (1.0D + QingcenSetEffects.value(actor, 2) / 100.0D);
        }
        result = applyLihuo(actor, source, result);
        result = applyTaixuan(actor, source, result);
        result = applyShihunExecute(actor, target, result);
        result = applyXuesha(actor, result);
        result = applyMaoshan(actor, target, source, result);
        // Clamps the chain's result to zero or above, and falls back to the original amount if a
        // stage produced NaN or infinity.
        return finiteNonNegative(result, amount);
    }

    private static float applyLihuo(LivingEntity actor, DamageSource source, float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.LIHUO);
        // The outgoing Lihuo bonus needs three pieces and a source in tag f_268745_. The
        // four-piece Lihuo rule is in modifyIncomingDamage instead.
        if (loadout.pieceCount() < 3 || !source.m_269533_(DamageTypeTags.f_268745_)) {
            return amount;
        }
        ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(loadout);
        return amount * (float) (1.0D + stats.fireDamagePercent() / 100.0D);
    }

    private static float applyTaixuan(LivingEntity actor, DamageSource source, float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.TAIXUAN);
        // Two Taixuan pieces boost mod-spell damage, but body-art spell sources are excluded.
        if (loadout.pieceCount() < 2
                || !SpellDamageSourceHelper.isModSpell(source)
                || SpellDamageSourceHelper.isBodyArt(source)) {
            return amount;
        }
        ArmorSetBonusScaling.TaixuanStats stats = ArmorSetBonusScaling.taixuan(loadout);
        return amount * (float) (1.0D + stats.spellDamagePercent() / 100.0D);
    }

    private static float applyShihunExecute(LivingEntity actor, LivingEntity target, float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.SHIHUN);
        if (loadout.pieceCount() < FULL_SET_PIECES) {
            return amount;
        }
        ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(loadout);
        // The m_21233_ > 0 check keeps a zero-capacity target from counting as below the
        // threshold. Example: threshold 30% of m_21233_ 20 is 6; a target at m_21223_ 5 qualifies,
        // so with execute 20%, 10 damage becomes 12.
        if (stats.executeDamagePercent() <= 0D
                || target.m_21233_() <= 0F
                || target.m_21223_() > target.m_21233_() * (float) (stats.executeThresholdPercent() / 100.0D)) {
            return amount;
        }
        return amount * (float) (1.0D + stats.executeDamagePercent() / 100.0D);
    }

    private static float applyXuesha(LivingEntity actor, float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.XUESHA);
        if (loadout.pieceCount() < 2) {
            return amount;
        }
        // Stats depend on the actor's morality from NpcFavorabilityHelper, so the same gear can
        // give different numbers to different owners.
        ArmorSetBonusScaling.XueshaStats stats = ArmorSetBonusScaling.xuesha(loadout, NpcFavorabilityHelper.moralityOf(actor));
        float result = amount;
        // The morality bonus and the low-m_21223_ bonus are independent and multiply together.
        // Example: 10% and 8% on 10 damage gives 10 × 1.10 × 1.08 = 11.88.
        if (stats.evilDamagePercent() > 0D) {
            result *= (float) (1.0D + stats.evilDamagePercent() / 100.0D);
        }
        if (actor.m_21223_() <= actor.m_21233_()
                * (float) (stats.healthThresholdPercent() / 100.0D)) {
            result *= (float) (1.0D + stats.damagePercent() / 100.0D);
        }
        return result;
    }

    private static float applyMaoshan(LivingEntity actor, LivingEntity target, DamageSource source, float amount) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.MAOSHAN);
        if (loadout.pieceCount() < FULL_SET_PIECES) {
            return amount;
        }
        ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(loadout);
        // The full-set multiplier is chosen by the stats from two flags: whether the source counts
        // as lightning and whether the target implements Enemy.
        return amount * (float) stats.multiplier(isLightning(source), target instanceof Enemy);
    }

    public static float modifyIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(target) || source == null || amount <= 0F) {
            return amount;
        }

        // The single-piece reduction runs first and its result feeds Yinluo; Fumo and Qingcen then
        // see the reduced value.
        float result = YinluoSetEffects.incoming(
                target,
                source,
                ArmorSinglePieceEffects.incoming(target, amount));
        result = FumoSetEffects.incoming(target, source, result);
        result = QingcenSetEffects.incoming(target, source, result);

        // Two Cangming pieces give fire and projectile reductions. Both can apply to one source,
        // and their sum is capped at 75%. Example: 15 + 10 = 25%, so damage is multiplied by 0.75.
        EquipmentSetService.SetLoadout cangming = loadout(target, EquipmentSet.CANGMING);
        if (cangming.pieceCount() >= 2) {
            ArmorSetBonusScaling.CangmingStats stats = ArmorSetBonusScaling.cangming(cangming);
            double reduction = 0D;
            if (source.m_269533_(DamageTypeTags.f_268745_)) {
                reduction += stats.fireReductionPercent();
            }
            // Counts as projectile either through tag f_268524_ or when m_7640_ returns a
            // Projectile, so untagged projectile hits are still covered.
            if (source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile) {
                reduction += stats.projectileReductionPercent();
            }
            result *= (float) (1.0D - Math.min(0.75D, reduction / 100.0D));
        }

        EquipmentSetService.SetLoadout taisu = loadout(target, EquipmentSet.TAISU);
        if (taisu.pieceCount() >= 2 && SpellDamageSourceHelper.isModSpell(source)) {
            ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(taisu);
            // Two Taisu pieces reduce mod-spell damage, and this reduction is capped at 75% on its
            // own.
            result *= (float) (1.0D - Math.min(0.75D, stats.spellReductionPercent() / 100.0D));
        }

        EquipmentSetService.SetLoadout lihuo = loadout(target, EquipmentSet.LIHUO);
        // The four-piece Lihuo bonus is a fire resistance, capped at 75%. It is separate from the
        // three-piece outgoing fire bonus.
        if (lihuo.pieceCount() >= FULL_SET_PIECES && source.m_269533_(DamageTypeTags.f_268745_)) {
            ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(lihuo);
            result *= (float) (1.0D - Math.min(0.75D, stats.fireResistPercent() / 100.0D));
        }

        EquipmentSetService.SetLoadout xuesha = loadout(target, EquipmentSet.XUESHA);
        // The incoming Xuesha reduction needs three pieces and uses the target's own morality.
        // Only a positive reduction is applied.
        if (xuesha.pieceCount() >= 3) {
            ArmorSetBonusScaling.XueshaStats stats = ArmorSetBonusScaling.xuesha(
                    xuesha, NpcFavorabilityHelper.moralityOf(target));
            if (stats.evilReductionPercent() > 0D) {
                result *= (float) (1.0D - Math.min(0.75D, stats.evilReductionPercent() / 100.0D));
            }
        }

        EquipmentSetService.SetLoadout tianji = loadout(target, EquipmentSet.TIANJI);
        if (tianji.pieceCount() >= FULL_SET_PIECES) {
            ArmorSetBonusScaling.TianjiStats stats = ArmorSetBonusScaling.tianji(tianji);
            if (stats.damageReductionPercent() > 0D) {
                // Tianji's flat reduction has a lower cap (60%) than the other reductions.
                result *= (float) (1.0D - Math.min(0.60D, stats.damageReductionPercent() / 100.0D));
            }
            // The Tianji shadow is considered only if the hit would leave m_21223_ below 30% of
            // m_21233_. Because of the &&, tryTianjiShadow is only invoked in that case. Example:
            // m_21233_ 40 gives a threshold of 12; m_21223_ 20 taking 10 would leave 10, so a
            // successful shadow halves the hit to 5.
            float threshold = target.m_21233_() * 0.30F;
            if (target.m_21223_() - result < threshold
                    && EquipmentSetEffectService.tryTianjiShadow(target, source, stats)) {
                result *= 0.50F;
            }
        }
        return finiteNonNegative(result, amount);
    }

    /** 疾行属性修饰符 ID */
    private static final UUID LINGHU_SPEED_ID =
            UUID.fromString("5f0c1a52-6c2e-4b8f-9c3a-1616a0b1c2d3");

    /** 妖血体质判定（玩家走 Capability；NPC修士走其种族） */
    public static boolean demonBlooded(LivingEntity entity) {
        // Players without the capability, or with no race set, count as not demon-blooded.
        if (entity instanceof Player player) {
            return CultivationCapability.get(player)
                    .map(data -> data.getRace() != null && data.getRace().hasBeastBloodline())
                    .orElse(false);
        }
        // NPC cultivators are judged by their own race. Any other entity returns false.
        if (entity instanceof CultivatorLike like) {
            return like.race() != null && like.race().hasBeastBloodline();
        }
        return false;
    }

    /** 麟狐疾行：按套装加移动速度，妖血体质再 ×1.5 */
    private static void tickLinghuFoxStep(LivingEntity owner) {
        // Entities without the m_21051_ attribute instance are skipped entirely.
        AttributeInstance speed = owner.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        // Stats are read even when no Linghu pieces are worn, so a zero result below clears the
        // modifier left by earlier gear.
        ArmorSetBonusScaling.LinghuStats stats = ArmorSetBonusScaling.linghu(loadout(owner, EquipmentSet.LINGHU));
        // Example: moveSpeedPercent 10 on a demon-blooded owner gives 0.10 × 1.5 = 0.15.
        double amount = stats.moveSpeedPercent() / 100.0D * (demonBlooded(owner) ? 1.5D : 1.0D);
        AttributeModifier current = speed.m_22111_(LINGHU_SPEED_ID);
        // With no bonus, the existing modifier is removed so unequipping stops the speed boost.
        if (amount <= 0D) {
            if (current != null) {
                speed.m_22120_(LINGHU_SPEED_ID);
            }
            return;
        }
        // An unchanged value is left alone, which avoids re-adding the modifier every second. The
        // tolerance absorbs floating-point noise.
        if (current != null && Math.abs(current.m_22218_() - amount) < 1.0E-9D) {
            return;
        }
        // Removing first means the fixed id ends up with exactly one modifier holding the new
        // value, instead of stacking.
        if (current != null) {
            speed.m_22120_(LINGHU_SPEED_ID);
        }
        // MULTIPLY_TOTAL scales the final speed by (1 + amount), so 0.15 means 15% faster.
        speed.m_22118_(new AttributeModifier(
                LINGHU_SPEED_ID, "teldavo_linghu_fox_step", amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /** 麟狐套：妖修法门伤害 +N%，青丘狐族追加 ×1.1 */
    public static double linghuSpellMultiplier(LivingEntity caster, Spell spell) {
        // Returns the neutral multiplier 1.0 for null input, non-beast arts or ineligible casters,
        // so callers can multiply by the result unconditionally.
        if (caster == null || spell == null
                || !isBeastArt(spell)
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(caster)) {
            return 1.0D;
        }
        ArmorSetBonusScaling.LinghuStats stats = ArmorSetBonusScaling.linghu(loadout(caster, EquipmentSet.LINGHU));
        if (stats.beastArtDamagePercent() <= 0D) {
            return 1.0D;
        }
        // Example: 20% with a Qingqiu fox caster gives 1.20 × 1.10 = 1.32.
        double multiplier = 1.0D + stats.beastArtDamagePercent() / 100.0D;
        if (QingqiuFoxRules.isFox(caster)) {
            multiplier *= 1.10D;
        }
        return multiplier;
    }

    /** 妖族专属法术或妖血法术视为妖修法门 */
    public static boolean isBeastArt(Spell spell) {
        return spell != null && (spell.isBeastExclusive() || spell.isDemonBloodSpell());
    }

    /**
     * 怪物对目标的索敌距离倍率：隐身 ×0.15；
     * 潜行时按天机套的潜匿比例缩短，最低 ×0.25。
     */
    public static double acquisitionRangeMultiplier(LivingEntity target) {
        // A null target gets the neutral multiplier.
        if (target == null) {
            return 1.0D;
        }
        // The m_20145_ case wins before any Tianji stat is read, whether or not gear is worn.
        if (target.m_20145_()) {
            return 0.15D;
        }
        // The Tianji reduction applies only while m_6144_ is true and the target can use
        // equipment.
        if (!target.m_6144_() || !EquipmentOwnerRules.canUseOrdinaryEquipment(target)) {
            return 1.0D;
        }
        ArmorSetBonusScaling.TianjiStats stats = ArmorSetBonusScaling.tianji(loadout(target, EquipmentSet.TIANJI));
        if (stats.stealthRangePercent() <= 0D) {
            return 1.0D;
        }
        // Example: stealthRangePercent 40 gives 0.60; 90 would give 0.10 but is clamped to 0.25.
        return Math.max(0.25D, 1.0D - stats.stealthRangePercent() / 100.0D);
    }

    /** 发动者附近这么大范围内正在追这个人的生物一并丢弃目标 */
    private static final double ESCAPE_CLEAR_TARGET_RADIUS = 48.0D;

    /**
     * 施放遁术时触发：按天机套给出的隐身时长隐身，并甩脱附近追敌。
     */
    public static void onEscapeCast(LivingEntity caster) {
        // Only runs on a ServerLevel, since target clearing and particles there require it.
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(caster)) {
            return;
        }
        ArmorSetBonusScaling.TianjiStats stats = ArmorSetBonusScaling.tianji(loadout(caster, EquipmentSet.TIANJI));
        // Without an escape duration from Tianji stats, the spell cast has no set effect.
        if (stats.escapeInvisibleTicks() <= 0) {
            return;
        }
        concealFromHunters(level, caster, stats.escapeInvisibleTicks());
    }

    /**
     * 隐身 {@code ticks} tick，令附近所有正在追这个人的 Mob 丢弃目标，并放出烟雾粒子。
     *
     * @param level   所在世界
     * @param subject 隐身对象，也是清除追敌的中心
     * @param ticks   隐身时长
     */
    public static void concealFromHunters(ServerLevel level, LivingEntity subject, int ticks) {
        // The duration is floored at 1 tick so a zero or negative request still applies the
        // effect. The amplifier is 0.
        subject.m_7292_(new MobEffectInstance(
                MobEffects.f_19609_,
                Math.max(1, ticks), 0, false, false, true));
        // The search box is the subject's bounding box grown by 48 blocks on every side.
        AABB box = subject.m_20191_().m_82400_(ESCAPE_CLEAR_TARGET_RADIUS);
        // Only mobs whose m_5448_ is this subject are cleared; mobs hunting others keep their
        // target.
        for (Mob mob
                : level.m_6443_(Mob.class, box,
                m -> m.m_5448_() == subject)) {
            mob.m_6710_(null);
        }
        // Particles are centred at half the subject's m_20206_ above its position.
        Vec3 center = subject.m_20182_().m_82520_(0.0D, subject.m_20206_() * 0.5D, 0.0D);
        level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_, 24, 0.4D, 0.5D, 0.4D, 0.02D);
    }

    public static void afterAdmittedDamage(
            ServerLevel level,
            LivingEntity actor,
            LivingEntity target,
            DamageSource source,
            float admittedDamage) {
        // A null or non-positive admitted damage means nothing landed, so no on-hit effect fires.
        if (level == null || target == null || source == null || admittedDamage <= 0F) {
            return;
        }

        // Self-inflicted damage and attackers without equipment rights trigger nothing, even if
        // the target has a qualifying set.
        boolean activeActor = actor != null
                && actor != target
                && EquipmentOwnerRules.canUseOrdinaryEquipment(actor);
        boolean activeTarget = EquipmentOwnerRules.canUseOrdinaryEquipment(target);
        if (!activeActor) {
            return;
        }

        // There is no piece-count check here; the ignite duration from the Lihuo stats alone
        // decides whether it fires.
        applyLihuoIgnite(level, actor, target);
        // Cangming reads the target's set and slows the attacker, so it also requires the target
        // to be eligible.
        if (activeTarget) {
            applyCangmingSlow(level, actor, target);
        }
        // Life steal and qi refund use the admitted damage, not the pre-reduction amount.
        applyShihunHeal(level, actor, admittedDamage);
        applyTaixuanQiVamp(level, actor, source, admittedDamage);
        // Runs last, so it sees the actor after applyShihunHeal has changed its m_21223_.
        showThemedParticles(level, actor, target, source);
    }

    /** 太玄套：法术伤害按实际结算伤害回复灵气 */
    private static void applyTaixuanQiVamp(ServerLevel level, LivingEntity actor, DamageSource source,
                                             float admittedDamage) {
        // Only mod-spell damage refunds qi.
        if (!SpellDamageSourceHelper.isModSpell(source)) {
            return;
        }
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.TAIXUAN);
        ArmorSetBonusScaling.TaixuanStats stats = ArmorSetBonusScaling.taixuan(loadout);
        if (stats.qiVampPercent() <= 0D) {
            return;
        }
        // Floored to whole qi. Example: 37 admitted at 10% gives 3.7, refunding 3; under 10 damage
        // at 10% refunds nothing.
        long refund = (long) Math.floor(admittedDamage * stats.qiVampPercent() / 100.0D);
        if (refund <= 0L) {
            return;
        }
        EquipmentQiRestorationHelper.restore(actor, refund);
        level.m_8767_(ParticleTypes.f_123809_,
                actor.m_20185_(), actor.m_20186_() + actor.m_20206_() * 0.6D, actor.m_20189_(),
                4, 0.22D, 0.28D, 0.22D, 0.02D);
    }

    /** 噬魂套是否带有击杀回复 */
    public static boolean hasCommittedKillReward(LivingEntity killer) {
        // Lets callers check for a kill reward without granting anything.
        if (killer == null || !EquipmentOwnerRules.canUseOrdinaryEquipment(killer)) {
            return false;
        }
        EquipmentSetService.SetLoadout loadout = loadout(killer, EquipmentSet.SHIHUN);
        return ArmorSetBonusScaling.shihun(loadout).killRestorePercent() > 0D;
    }

    /** 噬魂套击杀后按比例回复生命与灵气 */
    public static void afterCommittedKill(ServerLevel level, LivingEntity killer) {
        if (level == null || !EquipmentOwnerRules.canUseOrdinaryEquipment(killer)) {
            return;
        }
        EquipmentSetService.SetLoadout loadout = loadout(killer, EquipmentSet.SHIHUN);
        ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(loadout);
        if (stats.killRestorePercent() <= 0D) {
            return;
        }
        // The same percentage is used for both health and qi.
        float healthShare = (float) (stats.killRestorePercent() / 100.0D);
        // Healing is skipped at full m_21223_, but the qi share below is still granted. Example at
        // 5%: m_21233_ 40 heals 2; a max qi of 1000 restores 50.
        if (killer.m_21223_() < killer.m_21233_()) {
            killer.m_5634_(killer.m_21233_() * healthShare);
        }
        long qiShare = (long) Math.floor(EquipmentQiRestorationHelper.maxQi(killer) * healthShare);
        if (qiShare > 0L) {
            EquipmentQiRestorationHelper.restore(killer, qiShare);
        }
        level.m_8767_(ParticleTypes.f_235898_, killer.m_20185_(),
                killer.m_20186_() + killer.m_20206_() * 0.6D, killer.m_20189_(), 12, 0.3D, 0.4D, 0.3D, 0.03D);
    }

    /** 太素套治疗倍率，只计正向加成 */
    public static float healingMultiplier(LivingEntity owner) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            return 1.0F;
        }
        EquipmentSetService.SetLoadout loadout = loadout(owner, EquipmentSet.TAISU);
        ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(loadout);
        // Negative healing bonuses are ignored, so the result is never below 1.0. Example: 15
        // gives 1.15.
        return (float) (1.0D + Math.max(0D, stats.healingBonusPercent()) / 100.0D);
    }

    private static void applyLihuoIgnite(ServerLevel level, LivingEntity actor, LivingEntity target) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.LIHUO);
        ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(loadout);
        if (stats.igniteTicks() <= 0) {
            return;
        }
        // Keeps the longer of the remaining m_20094_ value and the set's ignite ticks, so a hit
        // never shortens an existing burn.
        int existing = Math.max(0, target.m_20094_());
        target.m_7311_(Math.max(existing, stats.igniteTicks()));
        level.m_8767_(ParticleTypes.f_123744_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(),
                6, 0.28D, 0.32D, 0.28D, 0.02D);
    }

    private static void applyCangmingSlow(ServerLevel level, LivingEntity actor, LivingEntity target) {
        // The stats come from the defender's Cangming set, but the effect lands on the attacker.
        EquipmentSetService.SetLoadout loadout = loadout(target, EquipmentSet.CANGMING);
        ArmorSetBonusScaling.CangmingStats stats = ArmorSetBonusScaling.cangming(loadout);
        if (stats.attackerSlowTicks() <= 0) {
            return;
        }
        // The slow has amplifier 0 and is routed through ImmortalBodyEffects.add with the defender
        // passed alongside.
        ImmortalBodyEffects.add(
                actor,
                new MobEffectInstance(MobEffects.f_19597_,
                        stats.attackerSlowTicks(), 0, false, true, true),
                target);
        level.m_8767_(ParticleTypes.f_123769_,
                actor.m_20185_(), actor.m_20186_() + actor.m_20206_() * 0.45D, actor.m_20189_(),
                8, 0.32D, 0.30D, 0.32D, 0.02D);
    }

    private static void applyShihunHeal(ServerLevel level, LivingEntity actor, float admittedDamage) {
        EquipmentSetService.SetLoadout loadout = loadout(actor, EquipmentSet.SHIHUN);
        ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(loadout);
        // Example: 20 admitted at 3% life steal heals 0.6. A non-positive result or a full
        // m_21223_ skips the heal and its particles.
        float heal = admittedDamage * (float) (stats.lifeStealPercent() / 100.0D);
        if (heal <= 0F || actor.m_21223_() >= actor.m_21233_()) {
            return;
        }
        actor.m_5634_(heal);
        level.m_8767_(ParticleTypes.f_123746_,
                actor.m_20185_(), actor.m_20186_() + actor.m_20206_() * 0.55D, actor.m_20189_(),
                5, 0.22D, 0.30D, 0.22D, 0.01D);
    }

    private static void showThemedParticles(
            ServerLevel level, LivingEntity actor, LivingEntity target, DamageSource source) {
        // Taixuan particles need two pieces and a mod-spell source, matching the outgoing bonus's
        // piece count.
        if (active(actor, EquipmentSet.TAIXUAN) && SpellDamageSourceHelper.isModSpell(source)) {
            level.m_8767_(ParticleTypes.f_123809_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(),
                    5, 0.24D, 0.30D, 0.24D, 0.02D);
        }
        // Mirrors applyXuesha's conditions, but evaluates them at this later point, so the
        // low-m_21223_ branch can differ from the one used for the damage.
        EquipmentSetService.SetLoadout xuesha = loadout(actor, EquipmentSet.XUESHA);
        ArmorSetBonusScaling.XueshaStats blood = ArmorSetBonusScaling.xuesha(
                xuesha, NpcFavorabilityHelper.moralityOf(actor));
        if (xuesha.pieceCount() >= 2 && (blood.evilDamagePercent() > 0D
                || actor.m_21223_() <= actor.m_21233_()
                * (float) (blood.healthThresholdPercent() / 100.0D))) {
            level.m_8767_(ParticleTypes.f_123798_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(),
                    4, 0.20D, 0.26D, 0.20D, 0.03D);
        }
        // Maoshan particles show whenever either flag could affect the multiplier.
        if (loadout(actor, EquipmentSet.MAOSHAN).pieceCount() >= FULL_SET_PIECES
                && (isLightning(source) || target instanceof Enemy)) {
            level.m_8767_(ParticleTypes.f_175830_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(),
                    5, 0.25D, 0.32D, 0.25D, 0.03D);
        }
    }

    /**
     * Returns true only when a harmful effect was actually removed; the other upkeep steps always
     * run first for eligible owners.
     */
    public static boolean tickSecond(ServerLevel level, LivingEntity owner) {
        if (level == null || !EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            return false;
        }

        ArmorSinglePieceEffects.tickSecond(owner);
        tickMaoshanQiRegen(owner);
        tickCangmingWaterMastery(owner);
        tickLinghuFoxStep(owner);
        EquipmentSetService.SetLoadout loadout = loadout(owner, EquipmentSet.TAISU);
        ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(loadout);
        if (!stats.cleansesHarmfulEffect()) {
            return false;
        }
        // 每秒只清除一个负面效果
        MobEffect harmful = null;
        // Takes the first HARMFUL entry in the order m_21220_ returns them.
        for (MobEffectInstance instance : owner.m_21220_()) {
            if (instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                harmful = instance.m_19544_();
                break;
            }
        }
        // A failed removal counts as no cleanse, so no particles are shown and false is returned.
        if (harmful == null || !owner.m_21195_(harmful)) {
            return false;
        }
        Vec3 center = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.5D, 0.0D);
        level.m_8767_(ParticleTypes.f_175828_,
                center.f_82479_, center.f_82480_, center.f_82481_, 10, 0.35D, 0.45D, 0.35D, 0.03D);
        return true;
    }

    private static void tickMaoshanQiRegen(LivingEntity owner) {
        EquipmentSetService.SetLoadout loadout = loadout(owner, EquipmentSet.MAOSHAN);
        ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(loadout);
        if (stats.qiRegenPercent() <= 0D) {
            return;
        }
        // Example: a max qi of 2000 at 1% restores 20 per call. Fractions are floored, and a zero
        // result restores nothing.
        long amount = (long) Math.floor(EquipmentQiRestorationHelper.maxQi(owner)
                * stats.qiRegenPercent() / 100.0D);
        if (amount > 0L) {
            EquipmentQiRestorationHelper.restore(owner, amount);
        }
    }

    private static void tickCangmingWaterMastery(LivingEntity owner) {
        EquipmentSetService.SetLoadout loadout = loadout(owner, EquipmentSet.CANGMING);
        ArmorSetBonusScaling.CangmingStats stats = ArmorSetBonusScaling.cangming(loadout);
        if (stats.waterBreathing()) {
            // The 500-tick duration is reapplied on every call, so the effect stays topped up
            // while the set is worn.
            owner.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 500, 0, false, false, true));
        }
        // Regenerates a share of m_21233_ per call, only while below it.
        if (stats.healthRegenPercent() > 0D && owner.m_21223_() < owner.m_21233_()) {
            owner.m_5634_(owner.m_21233_() * (float) (stats.healthRegenPercent() / 100.0D));
        }
    }

    public static boolean isLightning(DamageSource source) {
        // Lightning is either a lightning mod spell or DamageTypes.f_268450_. A null source
        // returns false.
        return source != null && (SpellDamageSourceHelper.isLightningSpell(source)
                || source.m_276093_(DamageTypes.f_268450_));
    }

    private static EquipmentSetService.SetLoadout loadout(LivingEntity owner, EquipmentSet set) {
        return EquipmentSetService.setLoadout(owner, set);
    }

    private static boolean active(LivingEntity owner, EquipmentSet set) {
        // Two pieces is the lowest tier used by any set here.
        return loadout(owner, set).pieceCount() >= 2;
    }

    private static float finiteNonNegative(float value, float fallback) {
        // Example: NaN with a fallback of 8 returns 8; -3 returns 0.
        return Float.isFinite(value) ? Math.max(0F, value) : Math.max(0F, fallback);
    }
}
