/*
 * Combines the bonuses of a list of active techniques into one Bonus and enforces caps and floors
 * on the result. aggregateWithMain walks the list once: it sums integer stats, keeps the best
 * value of most multipliers and chances, multiplies cost multipliers and ORs the flags. It then
 * applies the caps and floors while building. scale weights one technique before it enters that
 * walk, and aggregate is the unweighted case. Caps are applied only here, so anything added to the
 * result later is not limited by them.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.QiElement;

import java.util.Arrays;
import java.util.List;

public final class TechniqueStackingRules {
    /**
     * Upper limits for the summed integer stats. Only sums above them are cut; negative sums pass
     * through.
     */
    public static final int CAP_ATTACK = 15;
    public static final int CAP_DEFENSE = 15;
    public static final int CAP_MAX_HP = 20;
    public static final int CAP_CRIT = 30;
    public static final int CAP_ABSORB_RANGE = 12;
    public static final int CAP_REGEN = 6;
    public static final int CAP_UNDEAD = 10;
    /**
     * Lowest allowed cost multipliers, shared by scale, aggregation and the resonance step.
     */
    public static final double FLOOR_WOOD_COST = 0.40D;
    public static final double FLOOR_QI_COST = 0.50D;

    private TechniqueStackingRules() {
    }

    /**
     * Scale every combat-relevant field of a bonus by {@code factor}.
     * Multipliers (absorb/cost/spellMult) scale in their delta from 1.0 so e.g. ×0.7 yields a weaker
     * absorb. Chance-like fields are capped at 1; cost multipliers keep their floors.
     */
    public static Technique.Bonus scale(Technique.Bonus b, double factor) {
        // Returns the same instance when there is nothing to change, and a null bonus stays null.
        if (b == null || factor == 1.0D) {
            return b;
        }
        // Integer stats are rounded half up after scaling, so attack 5 × 1.5 = 7.5 becomes 8.
        // Multipliers move their distance from 1.0: absorb 1.2 becomes 1.3. A cost of 0.6 at
        // factor 1.5 goes to 0.4, which the floor lifts to 0.5.
        Technique.Bonus.Builder out = Technique.Bonus.builder()
                .attack((int) Math.round(b.attack * factor))
                .defense((int) Math.round(b.defense * factor))
                .critRate((int) Math.round(b.critRate * factor))
                .maxHp((int) Math.round(b.maxHp * factor))
                .qiAbsorbRange((int) Math.round(b.qiAbsorbRange * factor))
                .autoRegenPerMinute((int) Math.round(b.autoRegenPerMinute * factor))
                .undeadBonusDamage((int) Math.round(b.undeadBonusDamage * factor))
                .qiAbsorbMult(1.0D + (b.qiAbsorbMult - 1.0D) * factor)
                .moveSpeed(b.moveSpeed * factor)
                .fallDamageReduce(Math.min(1.0D, b.fallDamageReduce * factor))
                .alchemyTierUpChance(Math.min(1.0D, b.alchemyTierUpChance * factor))
                .refiningTierUpChance(Math.min(1.0D, b.refiningTierUpChance * factor))
                .woodSpellCostMult(Math.max(FLOOR_WOOD_COST, 1.0D + (b.woodSpellCostMult - 1.0D) * factor))
                .maxQiMult(1.0D + (b.maxQiMult - 1.0D) * factor)
                .qiCostMult(Math.max(FLOOR_QI_COST, 1.0D + (b.qiCostMult - 1.0D) * factor))
                .nightVision(b.nightVision)
                .waterBreathing(b.waterBreathing)
                .fireResistance(b.fireResistance)
                .knockbackResist(b.knockbackResist)
                .blockAllPotions(b.blockAllPotions)
                .fireImmune(b.fireImmune)
                .qiCostHalve(b.qiCostHalve)
                .woodSpellCostHalve(b.woodSpellCostHalve)
                .photosynthesis(b.photosynthesis)
                .forestShelter(b.forestShelter)
                .damageHalve(b.damageHalve);
        // Spell multipliers also scale their distance from 1.0, so at factor 1.5 a value of 1.2
        // becomes 1.3 and 0.9 becomes 0.85.
        for (QiElement e : QiElement.values()) {
            out.elementSpellMult(e, 1.0D + (b.spellMultFor(e) - 1.0D) * factor);
        }
        return out.build();
    }

    public static Technique.Bonus aggregate(List<Technique> active) {
        // A null or empty list yields Bonus.NONE. Otherwise no technique is weighted, because a
        // null main never matches a listed technique.
        if (active == null || active.isEmpty()) {
            return Technique.Bonus.NONE;
        }
        return aggregateWithMain(active, null, 1.0D);
    }

    /**
     * Aggregate like {@link #aggregate}, but the first occurrence of {@code mainTechnique} contributes
     * scaled by {@code mainScale}. The scaled main bonus enters the same cap rules as any other technique.
     */
    public static Technique.Bonus aggregateWithMain(List<Technique> active, Technique mainTechnique, double mainScale) {
        if (active == null || active.isEmpty()) {
            return Technique.Bonus.NONE;
        }
        // Additive stats start at 0, while best-of multipliers and the compounded costs start at
        // 1.0. An entry whose multiplier is below 1.0 therefore cannot lower absorb, max qi or
        // spell power.
        int attack = 0;
        int defense = 0;
        int crit = 0;
        int maxHp = 0;
        int absorbRange = 0;
        int regen = 0;
        int undead = 0;
        double qiAbsorb = 1.0D;
        double moveSpeed = 0.0D;
        double fallReduce = 0.0D;
        double alchemyUp = 0.0D;
        double refiningUp = 0.0D;
        double woodCost = 1.0D;
        double maxQi = 1.0D;
        double qiCost = 1.0D;
        boolean nightVision = false;
        boolean waterBreathing = false;
        boolean fireResistance = false;
        boolean knockbackResist = false;
        boolean blockAllPotions = false;
        boolean fireImmune = false;
        boolean qiCostHalve = false;
        boolean woodCostHalve = false;
        boolean photosynthesis = false;
        boolean forestShelter = false;
        boolean damageHalve = false;
        // Best spell multiplier per element, indexed by ordinal and starting at 1.0.
        double[] elementMax = new double[QiElement.values().length];
        Arrays.fill(elementMax, 1.0D);

        // Ensures only the first occurrence of the main technique is scaled; further copies of it
        // in the list enter at full value.
        boolean mainScaled = false;
        for (Technique technique : active) {
            // Null entries are skipped. FRAGMENT is not filtered here, so its bonus counts like
            // any other.
            if (technique == null) {
                continue;
            }
            Technique.Bonus source = technique.bonus();
            // A scale of exactly 1.0 skips scaling entirely, which keeps aggregate unweighted.
            if (!mainScaled && technique == mainTechnique && mainScale != 1.0D) {
                source = scale(source, mainScale);
                mainScaled = true;
            }
            Technique.Bonus bonus = source;
            // Integer stats add up across techniques and are capped only once at the end, so
            // attacks of 10 and 8 give 18, stored as 15.
            attack += bonus.attack;
            defense += bonus.defense;
            crit += bonus.critRate;
            maxHp += bonus.maxHp;
            absorbRange += bonus.qiAbsorbRange;
            regen += bonus.autoRegenPerMinute;
            undead += bonus.undeadBonusDamage;
            // These take the single strongest source instead of summing, so absorb bonuses of 1.2
            // and 1.3 give 1.3.
            qiAbsorb = Math.max(qiAbsorb, bonus.qiAbsorbMult);
            moveSpeed = Math.max(moveSpeed, bonus.moveSpeed);
            fallReduce = Math.max(fallReduce, bonus.fallDamageReduce);
            alchemyUp = Math.max(alchemyUp, bonus.alchemyTierUpChance);
            refiningUp = Math.max(refiningUp, bonus.refiningTierUpChance);
            // Cost multipliers compound: 0.8 and 0.7 give 0.56, and a third 0.8 gives 0.448, which
            // the floor later raises to 0.50.
            woodCost *= bonus.woodSpellCostMult;
            maxQi = Math.max(maxQi, bonus.maxQiMult);
            qiCost *= bonus.qiCostMult;
            // A flag is on if any technique grants it.
            nightVision |= bonus.nightVision;
            waterBreathing |= bonus.waterBreathing;
            fireResistance |= bonus.fireResistance;
            knockbackResist |= bonus.knockbackResist;
            blockAllPotions |= bonus.blockAllPotions;
            fireImmune |= bonus.fireImmune;
            qiCostHalve |= bonus.qiCostHalve;
            woodCostHalve |= bonus.woodSpellCostHalve;
            photosynthesis |= bonus.photosynthesis;
            forestShelter |= bonus.forestShelter;
            damageHalve |= bonus.damageHalve;
            for (QiElement element : QiElement.values()) {
                elementMax[element.ordinal()] = Math.max(elementMax[element.ordinal()], bonus.spellMultFor(element));
            }
        }

        // Caps and floors are applied here, after every technique has been folded in, so a scaled
        // main technique is limited just like the rest.
        Technique.Bonus.Builder out = Technique.Bonus.builder()
                .attack(Math.min(attack, CAP_ATTACK))
                .defense(Math.min(defense, CAP_DEFENSE))
                .critRate(Math.min(crit, CAP_CRIT))
                .maxHp(Math.min(maxHp, CAP_MAX_HP))
                .qiAbsorbRange(Math.min(absorbRange, CAP_ABSORB_RANGE))
                .autoRegenPerMinute(Math.min(regen, CAP_REGEN))
                .undeadBonusDamage(Math.min(undead, CAP_UNDEAD))
                .qiAbsorbMult(qiAbsorb)
                .moveSpeed(moveSpeed)
                .fallDamageReduce(fallReduce)
                .alchemyTierUpChance(alchemyUp)
                .refiningTierUpChance(refiningUp)
                .woodSpellCostMult(Math.max(FLOOR_WOOD_COST, woodCost))
                .maxQiMult(maxQi)
                .qiCostMult(Math.max(FLOOR_QI_COST, qiCost))
                .nightVision(nightVision)
                .waterBreathing(waterBreathing)
                .fireResistance(fireResistance)
                .knockbackResist(knockbackResist)
                .blockAllPotions(blockAllPotions)
                .fireImmune(fireImmune)
                .qiCostHalve(qiCostHalve)
                .woodSpellCostHalve(woodCostHalve)
                .photosynthesis(photosynthesis)
                .forestShelter(forestShelter)
                .damageHalve(damageHalve);
        for (QiElement element : QiElement.values()) {
            out.elementSpellMult(element, elementMax[element.ordinal()]);
        }
        return out.build();
    }
}
