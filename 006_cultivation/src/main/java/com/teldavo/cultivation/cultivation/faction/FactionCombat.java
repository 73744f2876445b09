/*
 * Applies faction rules to combat: blocking friendly fire, removing same-path creatures from
 * explosions, scaling spell damage by the shared fortune value, and healing evil attackers from
 * damage dealt. Both quote overloads and drain call preventFriendlyDamage first, so a blocked hit
 * gives zero damage and no heal. Fortune points come from FactionFortune, which turns them into a
 * charge tier of 0, 1 or 2. That tier selects the fixed ward and drain ratios. Attackers are
 * resolved through CombatAttackerResolver or SummonOwnerRules before any faction check.
 */
package com.teldavo.cultivation.cultivation.faction;

import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.fumo.FumoSquad;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** 侠义/魔道阵营战斗规则。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FactionCombat {
    private FactionCombat() {}

    /**
     * Returns true when the hit must be blocked. Self-hits, missing entities and non-server levels
     * are never blocked. A neutral target stays in play only when the attacker is a Fumo officer
     * or an owned summon. Even then it can only be blocked through FumoSquad.spares, because the
     * final check needs a non-neutral target whose path equals the actor's enabled path.
     */
    public static boolean preventFriendlyDamage(@Nullable LivingEntity attacker,
                                                @Nullable LivingEntity target) {
        if (attacker == null || target == null || attacker == target
                || !(target.m_9236_() instanceof ServerLevel level)) return false;
        var targetSide = FactionFortune.path(target);
        // Uses the attacker as passed, not the resolved actor, to decide whether a neutral target
        // is considered further.
        boolean officerTarget = targetSide == MoralityHelper.Path.NEUTRAL
                && ((attacker instanceof WanderingCultivatorEntity officer
                && officer.isFumoOfficer()) || attacker instanceof OwnedSummon);
        if (targetSide == MoralityHelper.Path.NEUTRAL && !officerTarget) return false;
        // Every later check uses this resolved actor instead of the raw attacker.
        var actor = SummonOwnerRules.combatActor(attacker, level);
        // 斗法双方之间不受友伤保护。
        if (SparRuntime.fightingPair(actor, target)) return false;
        if (actor instanceof WanderingCultivatorEntity npc
                && FumoSquad.spares(npc, target)) return true;
        return targetSide != MoralityHelper.Path.NEUTRAL
                && actor != target
                && FactionMembership.enabled(actor) == targetSide;
    }

    /** 爆炸无法选择目标：与爆炸者同道的生灵直接从受影响列表中除名。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Falls back to the explosion's second accessor when resolution yields null.
        var source = CombatAttackerResolver.resolve(level, event.getExplosion().m_253049_());
        if (source == null) source = event.getExplosion().m_252906_();
        var attacker = source;
        // The side comes from the attacker's enabled membership, while victims are compared by
        // FactionFortune.path.
        var side = FactionMembership.enabled(attacker);
        if (side == MoralityHelper.Path.NEUTRAL) return;
        // Handlers with lower priority run after this one and see the shortened list. The attacker
        // itself and its spar opponents are never removed.
        event.getAffectedEntities().removeIf(entity -> entity != attacker
                && entity instanceof LivingEntity living
                && FactionFortune.path(living) == side
                && !SparRuntime.fightingPair(attacker, living));
    }

    /** 按运气段返回减伤比例。 */
    public static double wardReduction(int points) {
        // Example: 5000 points give tier 1 and a 30% reduction; 1500 points give 10%, and 9000
        // give 60%.
        return switch (FactionFortune.charges(points)) {
            case 0 -> 0.10D;
            case 1 -> 0.30D;
            default -> 0.60D;
        };
    }

    /** 吸取比例只受运气段控制，与法术、境界及伤害量均无关。 */
    public static double drainRatio(int points) {
        // Example: 2000 points are still tier 0 (5%), while 2001 points move to tier 1 (15%).
        return switch (FactionFortune.charges(points)) {
            case 0 -> 0.05D;
            case 1 -> 0.15D;
            default -> 0.30D;
        };
    }

    /**
     * Lists the eight elements that count for the righteous damage bonus; every other element
     * returns false.
     */
    private static boolean elemental(SpellElement element) {
        return switch (element) {
            case METAL, WOOD, WOOD_FIRE, WATER, FIRE, EARTH, ICE, LIGHTNING -> true;
            default -> false;
        };
    }

    /**
     * Entry point that resolves the actor from the damage source. Non-server targets and
     * non-finite or non-positive amounts come back unchanged, without any resolution.
     */
    public static float quote(LivingEntity target, DamageSource source, float amount) {
        if (!(target.m_9236_() instanceof ServerLevel level) || !Float.isFinite(amount) || amount <= 0F) {
            return amount;
        }
        return quote(level, target, source, amount,
                CombatAttackerResolver.resolve(level, source));
    }

    /** 按实际损失为魔道攻击者回血。 */
    public static void drain(LivingEntity target, @Nullable LivingEntity attacker,
                             @Nullable DamageSource source, float actualLoss) {
        if (!(target.m_9236_() instanceof ServerLevel level) || !Float.isFinite(actualLoss)
                || actualLoss <= 0F || !FactionFortune.eligibleWorld(level)) return;
        // With no source, the passed attacker is mapped through combatActor; otherwise the source
        // alone decides the actor and the attacker argument is ignored.
        var actor = source == null ? SummonOwnerRules
                .combatActor(attacker, level)
                : CombatAttackerResolver.resolve(level, source);
        // Nothing happens when the actor is the target, fails the liveness check, or is already at
        // its health cap.
        if (actor == null || actor == target || !actor.m_6084_() || actor.m_21223_() >= actor.m_21233_()) return;
        if (preventFriendlyDamage(actor, target)) return;
        if (!FactionMembership.active(actor, MoralityHelper.Path.EVIL)
                || !SoulStateHandler.canOrdinaryAffect(actor, target)) return;
        // The heal equals the actual loss times the evil tier ratio. Example: righteous at 7000
        // leaves evil 3000 points, which is tier 1, so a loss of 20 heals 3.
        actor.m_5634_((float) (actualLoss * drainRatio(FactionFortune.points(
                level, MoralityHelper.Path.EVIL))));
    }

    /** 计算阵营运气修正后的伤害；友伤返回 0。 */
    public static float quote(ServerLevel level, LivingEntity target, DamageSource source,
                              float amount, @Nullable LivingEntity actor) {
        // NaN, infinities and non-positive amounts pass through untouched, before the
        // friendly-fire check.
        if (!Float.isFinite(amount) || amount <= 0F) return amount;
        if (preventFriendlyDamage(actor, target)) return 0F;
        // A frenzied target halves every incoming hit, including the sources that skip fortune
        // scaling below.
        double normal = FactionSurvival.isFrenzied(target)
                ? amount * 0.5D : amount;
        Spell spell = SpellDamageSourceHelper.originatingSpell(source);
        boolean exactSpellTrue = spell != null && source.m_276093_(BleedingHelper.TRUE_DAMAGE);
        // Outside eligible worlds, and for sources that are neither mod spells nor
        // spell-originated true damage, only the frenzy halving applies.
        if (!FactionFortune.eligibleWorld(level)
                || !(SpellDamageSourceHelper.isModSpell(source) || exactSpellTrue)) {
            return (float) normal;
        }
        // 法宝与体术伤害不受阵营运气修正。
        if (SpellDamageSourceHelper.isTreasure(source) || SpellDamageSourceHelper.isBodyArt(source)) return (float) normal;
        boolean elemental = elemental(SpellDamageSourceHelper.elementOf(source))
                || (spell != null && elemental(spell.element()));
        boolean talisman = SpellDamageSourceHelper.isDemonicPath(source)
                || SpellDamageSourceHelper.isBloodPath(source) || SpellDamageSourceHelper.isSoulPath(source);
        boolean poison = talisman || SpellDamageSourceHelper.isToxin(source)
                || spell == Spell.POISON_MIST || spell == Spell.WITHER_TOUCH;
        // The bonus multiplies by 1 plus the side's points over 10000. The evil branch is reached
        // only when the righteous branch does not apply, so an evil actor gains only through a
        // poison or talisman hit.
        if ((elemental || poison) && actor != null && actor != target) {
            if (elemental && FactionMembership.active(actor, MoralityHelper.Path.RIGHTEOUS)) {
                normal *= 1D + FactionFortune.points(level, MoralityHelper.Path.RIGHTEOUS) / 10_000D;
            } else if (poison
                    && FactionMembership.active(actor, MoralityHelper.Path.EVIL)) {
                normal *= 1D + FactionFortune.points(level, MoralityHelper.Path.EVIL) / 10_000D;
            }
        }
        // 侠义成员受魔道、血道、魂道伤害时按运气减免。
        if (talisman && FactionMembership.active(target, MoralityHelper.Path.RIGHTEOUS)) {
            normal *= 1D - wardReduction(FactionFortune.points(level, MoralityHelper.Path.RIGHTEOUS));
        }
        // Clamps to the largest float so the cast cannot produce infinity.
        return (float) Math.min(Float.MAX_VALUE, normal);
    }
}
