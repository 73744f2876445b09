/*
 * Defines the four WU bloodline grades with the combat, qi, revive and attribute numbers for each
 * grade, plus draw weights out of 1000. Callers look up a grade by its stored id, or draw one by
 * mapping a roll in 0..999 through the weights in declaration order. COMMON serves as the fallback
 * for unknown ids. The id also builds the translation keys for the grade's name and description.
 */
package com.teldavo.cultivation.cultivation.race;

import java.util.Random;

import net.minecraft.network.chat.Component;

/** 武族血脉等级与各项倍率，按千分权重抽取。 */
public enum WuBloodline {
    /**
     * Arguments follow the constructor order: id, health multiplier, recovery fraction, incoming
     * spell multiplier, attribute bonus, outgoing spell multiplier, max qi multiplier, revive
     * cooldown ticks, revive fraction, hits per point, weight. The weights 1+9+90+900 add up to
     * exactly the 1000 used by fromRoll. ELITE and COMMON have a revive cooldown and revive
     * fraction of 0.
     */
    ANCESTRAL("ancestral", 2.00D, 0.010D, 0.50D, 50, 0.50D, 0.50D, 6000, 1.00D, 1, 1),
    GREAT("great", 1.60D, 0.006D, 0.65D, 30, 0.65D, 0.65D, 9000, 0.75D, 2, 9),
    ELITE("elite", 1.30D, 0.003D, 0.80D, 15, 0.80D, 0.80D, 0, 0.00D, 4, 90),
    COMMON("common", 1.10D, 0.001D, 0.90D, 5, 0.90D, 0.90D, 0, 0.00D, 0, 900);

    private final String id;
    private final double maxHealthMultiplier;
    private final double healthRecoveryFraction;
    private final double incomingSpellMultiplier;
    private final int attributeBonus;
    private final double outgoingSpellMultiplier;
    private final double maxQiMultiplier;
    private final int reviveCooldownTicks;
    private final double reviveFraction;
    private final int hitsPerPoint;
    private final int weight;

    WuBloodline(String id, double maxHealthMultiplier, double healthRecoveryFraction,
                double incomingSpellMultiplier, int attributeBonus,
                double outgoingSpellMultiplier, double maxQiMultiplier,
                int reviveCooldownTicks, double reviveFraction, int hitsPerPoint, int weight) {
        this.id = id;
        this.maxHealthMultiplier = maxHealthMultiplier;
        this.healthRecoveryFraction = healthRecoveryFraction;
        this.incomingSpellMultiplier = incomingSpellMultiplier;
        this.attributeBonus = attributeBonus;
        this.outgoingSpellMultiplier = outgoingSpellMultiplier;
        this.maxQiMultiplier = maxQiMultiplier;
        this.reviveCooldownTicks = reviveCooldownTicks;
        this.reviveFraction = reviveFraction;
        this.hitsPerPoint = hitsPerPoint;
        this.weight = weight;
    }

    public String id() { return id; }
    /**
     * Both keys are built from the lowercase id, so changing an id also changes which translation
     * entries are looked up.
     */
    public Component displayName() { return Component.m_237115_("wu_bloodline.teldavo_cultivation." + id); }
    public Component description() { return Component.m_237115_("wu_bloodline.teldavo_cultivation." + id + ".desc"); }
    public double maxHealthMultiplier() { return maxHealthMultiplier; }
    public double healthRecoveryFraction() { return healthRecoveryFraction; }
    public double incomingSpellMultiplier() { return incomingSpellMultiplier; }
    public int attributeBonus() { return attributeBonus; }
    public double outgoingSpellMultiplier() { return outgoingSpellMultiplier; }
    public double maxQiMultiplier() { return maxQiMultiplier; }
    public int reviveCooldownTicks() { return reviveCooldownTicks; }
    public double reviveFraction() { return reviveFraction; }
    public int hitsPerPoint() { return hitsPerPoint; }
    public int drawWeight() { return weight; }

    /**
     * Matching is exact and case-sensitive; a null or unrecognised id returns COMMON instead of
     * null.
     */
    public static WuBloodline byId(String id) {
        for (WuBloodline value : values()) {
            if (value.id.equals(id)) return value;
        }
        return COMMON;
    }

    /**
     * Subtracting weights in declaration order gives the bands 0 → ANCESTRAL, 1..9 → GREAT, 10..99
     * → ELITE and 100..999 → COMMON. For example, roll 57 goes 56, then 47, then -43, which
     * selects ELITE. Reordering the constants therefore changes which rolls give which grade.
     */
    public static WuBloodline fromRoll(int roll) {
        int remaining = Math.floorMod(roll, 1000);
        for (WuBloodline value : values()) {
            remaining -= value.weight;
            if (remaining < 0) return value;
        }
        return COMMON;
    }

    /**
     * random is dereferenced without a null check, unlike the race draws in RaceDrawRules.
     */
    public static WuBloodline random(Random random) {
        return fromRoll(random.nextInt(1000));
    }
}
