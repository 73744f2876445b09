package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.QiElement;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stacking rules for multiple active techniques.
 *
 * <p>Summed bonuses are capped:
 * <ul>
 *   <li>Melee: ATK +15, DEF +15</li>
 *   <li>HP:   +20</li>
 *   <li>Crit: +30</li>
 *   <li>Qi absorb range: +12</li>
 *   <li>Regen / min: +6</li>
 *   <li>Undead bonus damage: +10</li>
 *   <li>Cost multipliers have a lower bound (wood 40%, qi 50%)</li>
 *   <li>Other multipliers and element multipliers: only the highest one survives</li>
 * </ul>
 * Attack, defense and HP of higher-grade sources are added outside the caps.</p>
 */
public final class TechniqueStackingRules {

    private TechniqueStackingRules() {}

    /** Caps: ATK +15, DEF +15, HP +20, Crit +30, Absorb +12, Regen +6, Undead +10. */
    public static final int CAP_ATTACK = 15;

    public static final int CAP_DEFENSE = 15;
    public static final int CAP_MAX_HP = 20;
    public static final int CAP_CRIT = 30;
    public static final int CAP_ABSORB_RANGE = 12;
    public static final int CAP_REGEN = 6;
    public static final int CAP_UNDEAD = 10;

    /** Lower limit of the wood spell cost multiplier, so stacking cannot bring it to zero. */
    public static final double FLOOR_WOOD_COST = 0.40;

    /** Lower limit of the qi cost multiplier. */
    public static final double FLOOR_QI_COST = 0.50;

    /**
     * Proportional scaling of a single {@link Technique.Bonus}.
     */
    public static Technique.Bonus scale(Technique.Bonus b, double factor) {
        // A null bonus or a factor of exactly 1.0 returns the same instance, so callers may get
        // back the object they passed in.
        if (b == null || factor == 1.0) return b;
        // Integer stats are rounded half up: attack 5 at factor 1.5 gives 7.5, stored as 8.
        // Multipliers scale only their distance from 1.0, so qiAbsorbMult 1.4 at factor 0.5
        // becomes 1.2. The two chances are clamped to 1.0, and the cost multipliers keep their
        // floors, so wood 0.6 at factor 2.0 gives 0.2 and is raised to 0.40.
        Technique.Bonus.Builder out = Technique.Bonus.builder()
                .attack((int) Math.round(b.attack * factor))
                .defense((int) Math.round(b.defense * factor))
                .critRate((int) Math.round(b.critRate * factor))
                .maxHp((int) Math.round(b.maxHp * factor))
                .qiAbsorbRange((int) Math.round(b.qiAbsorbRange * factor))
                .autoRegenPerMinute((int) Math.round(b.autoRegenPerMinute * factor))
                .undeadBonusDamage((int) Math.round(b.undeadBonusDamage * factor))
                // Multipliers: scale the deviation from 1.0
                .qiAbsorbMult(1.0 + (b.qiAbsorbMult - 1.0) * factor)
                .moveSpeed(b.moveSpeed * factor)
                .fallDamageReduce(Math.min(1.0, b.fallDamageReduce * factor))
                .alchemyTierUpChance(Math.min(1.0, b.alchemyTierUpChance * factor))
                .refiningTierUpChance(Math.min(1.0, b.refiningTierUpChance * factor))
                .woodSpellCostMult(Math.max(FLOOR_WOOD_COST,
                        1.0 + (b.woodSpellCostMult - 1.0) * factor))
                .maxQiMult(1.0 + (b.maxQiMult - 1.0) * factor)
                .qiCostMult(Math.max(FLOOR_QI_COST,
                        1.0 + (b.qiCostMult - 1.0) * factor))
                // Flags are kept unchanged
                .nightVision(b.nightVision).waterBreathing(b.waterBreathing)
                .fireResistance(b.fireResistance).knockbackResist(b.knockbackResist)
                .blockAllPotions(b.blockAllPotions).fireImmune(b.fireImmune)
                .qiCostHalve(b.qiCostHalve).woodSpellCostHalve(b.woodSpellCostHalve)
                .photosynthesis(b.photosynthesis).forestShelter(b.forestShelter)
                .damageHalve(b.damageHalve);
        // This runs after the other fields because element multipliers are set per element rather
        // than as one builder call.
        for (QiElement e : QiElement.values()) {
            // Element multipliers also scale their deviation from 1.0
            out.elementSpellMult(e, 1.0 + (b.spellMultFor(e) - 1.0) * factor);
        }
        return out.build();
    }

    /** Aggregate bonus of all active techniques, without a scaled main technique. */
    public static Technique.Bonus aggregate(List<Technique> active) {
        // An empty or null list yields Technique.Bonus.NONE, so the result is never null.
        if (active == null || active.isEmpty()) return Technique.Bonus.NONE;
        // A null main technique with scale 1.0 means no entry is ever scaled.
        return aggregateWithMain(active, null, 1.0);
    }

    /**
     * Aggregate bonus of all active techniques, scaling the main technique's bonus by {@code mainScale}.
     */
    public static Technique.Bonus aggregateWithMain(List<Technique> active,
                                                    Technique mainTechnique,
                                                    double mainScale) {
        return aggregateWithMain(active, mainTechnique, mainScale, Technique::bonus);
    }

    /**
     * Aggregate bonus of all active techniques, scaling the main technique's bonus by {@code mainScale}.
     *
     * @param mainScale  multiplier applied to the main technique's bonus
     * @param bonusProvider supplies the bonus of each technique
     */
    public static Technique.Bonus aggregateWithMain(List<Technique> active,
                                                    Technique mainTechnique,
                                                    double mainScale,
                                                    Function<Technique, Technique.Bonus> bonusProvider) {
        // By default, techniques whose grade rank is above 4 count as higher-grade sources. Their
        // attack, defense and HP bypass the caps.
        return aggregateWithMain(active, mainTechnique, mainScale, bonusProvider,
                t -> t.grade().rank() > 4);
    }

    /**
     * Aggregate bonus of all active techniques; attack, defense and HP of techniques matching
     * {@code honghuangSource} are added without a cap, all other sources are capped when stacked.
     */
    public static Technique.Bonus aggregateWithMain(List<Technique> active,
                                                    Technique mainTechnique,
                                                    double mainScale,
                                                    Function<Technique, Technique.Bonus> bonusProvider,
                                                    Predicate<Technique> honghuangSource) {
        if (active == null || active.isEmpty()) return Technique.Bonus.NONE;
        // Summed stats start at 0. Max-taken multipliers start at 1.0, so a value below 1.0 can
        // never lower them. Cost multipliers also start at 1.0 but are multiplied together.
        int atk = 0, def = 0, crit = 0, hp = 0, absorbR = 0, regen = 0, undead = 0;
        int higherAtk = 0, higherDef = 0, higherHp = 0;
        double absorbMult = 1.0;
        double moveSpeed = 0.0;
        double fallDmgReduce = 0.0;
        double alchemyTierUp = 0.0;
        double refiningTierUp = 0.0;
        double woodCostMult = 1.0;
        double maxQiMult = 1.0;
        double qiCostMult = 1.0;
        boolean night = false, water = false, fire = false, knock = false, blockPot = false;
        boolean fireImmune = false, qiCostHalve = false, woodCostHalve = false;
        boolean photosyn = false, forestShelter = false, damageHalve = false;
        // This is indexed by QiElement ordinal, and every element starts neutral at 1.0.
        double[] elemMult = new double[QiElement.values().length];
        Arrays.fill(elemMult, 1.0);

        // Only the first entry that is the same instance as mainTechnique is scaled. A second
        // occurrence of that instance adds its unscaled bonus.
        boolean mainUsed = false;
        for (Technique t : active) {
            if (t == null) continue;
            Technique.Bonus b = bonusProvider.apply(t);
            if (!mainUsed && t == mainTechnique && mainScale != 1.0) {
                b = scale(b, mainScale);
                mainUsed = true;
            }
            // Higher-grade sources keep separate attack, defense and HP totals, but their crit,
            // range, regen and undead values still count toward the shared caps.
            if (honghuangSource.test(t)) {
                higherAtk += b.attack;
                higherDef += b.defense;
                higherHp += b.maxHp;
            } else {
                atk += b.attack;
                def += b.defense;
                hp += b.maxHp;
            }
            crit += b.critRate;
            absorbR += b.qiAbsorbRange;
            regen += b.autoRegenPerMinute;
            undead += b.undeadBonusDamage;
            // For these values only the highest single technique applies. Two techniques with
            // absorb 1.3 and 1.5 give 1.5, not a combined value.
            absorbMult = Math.max(absorbMult, b.qiAbsorbMult);
            moveSpeed = Math.max(moveSpeed, b.moveSpeed);
            fallDmgReduce = Math.max(fallDmgReduce, b.fallDamageReduce);
            alchemyTierUp = Math.max(alchemyTierUp, b.alchemyTierUpChance);
            refiningTierUp = Math.max(refiningTierUp, b.refiningTierUpChance);
            // Cost multipliers compound. Two techniques at 0.7 give 0.49, which the floor below
            // raises to 0.50 for qi but leaves at 0.49 for wood.
            woodCostMult *= b.woodSpellCostMult;
            maxQiMult = Math.max(maxQiMult, b.maxQiMult);
            qiCostMult *= b.qiCostMult;
            night |= b.nightVision;
            water |= b.waterBreathing;
            fire |= b.fireResistance;
            knock |= b.knockbackResist;
            blockPot |= b.blockAllPotions;
            fireImmune |= b.fireImmune;
            qiCostHalve |= b.qiCostHalve;
            woodCostHalve |= b.woodSpellCostHalve;
            photosyn |= b.photosynthesis;
            forestShelter |= b.forestShelter;
            damageHalve |= b.damageHalve;
            for (QiElement e : QiElement.values()) {
                elemMult[e.ordinal()] = Math.max(elemMult[e.ordinal()], b.spellMultFor(e));
            }
        }
        // Caps are applied to the summed totals, not to each technique. Capped attack 10 + 8 = 18
        // becomes 15, and an uncapped higher-grade 20 then makes 35. Only an upper bound is
        // applied, so negative sums pass through.
        atk = Math.min(atk, CAP_ATTACK);
        def = Math.min(def, CAP_DEFENSE);
        crit = Math.min(crit, CAP_CRIT);
        hp = Math.min(hp, CAP_MAX_HP);
        absorbR = Math.min(absorbR, CAP_ABSORB_RANGE);
        regen = Math.min(regen, CAP_REGEN);
        undead = Math.min(undead, CAP_UNDEAD);
        // The floor is applied once, to the final product, so intermediate values may go below it.
        woodCostMult = Math.max(FLOOR_WOOD_COST, woodCostMult);
        qiCostMult = Math.max(FLOOR_QI_COST, qiCostMult);

        Technique.Bonus.Builder out = Technique.Bonus.builder()
                .attack(atk + higherAtk).defense(def + higherDef)
                .critRate(crit).maxHp(hp + higherHp).qiAbsorbRange(absorbR)
                .autoRegenPerMinute(regen).undeadBonusDamage(undead)
                .qiAbsorbMult(absorbMult)
                .moveSpeed(moveSpeed)
                .fallDamageReduce(fallDmgReduce)
                .alchemyTierUpChance(alchemyTierUp)
                .refiningTierUpChance(refiningTierUp)
                .woodSpellCostMult(woodCostMult)
                .maxQiMult(maxQiMult).qiCostMult(qiCostMult)
                .nightVision(night).waterBreathing(water)
                .fireResistance(fire).knockbackResist(knock)
                .blockAllPotions(blockPot)
                .fireImmune(fireImmune).qiCostHalve(qiCostHalve).woodSpellCostHalve(woodCostHalve)
                .photosynthesis(photosyn).forestShelter(forestShelter)
                .damageHalve(damageHalve);
        for (QiElement e : QiElement.values()) {
            out.elementSpellMult(e, elemMult[e.ordinal()]);
        }
        return out.build();
    }
}
