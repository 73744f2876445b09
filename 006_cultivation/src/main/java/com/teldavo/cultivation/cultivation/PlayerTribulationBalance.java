package com.teldavo.cultivation.cultivation;

/**
 * Shared scaling for tribulation strikes on players and companions. Damage is based on a fixed
 * reference body rather than the current health.
 */
public final class PlayerTribulationBalance {
    private PlayerTribulationBalance() {}

    /** A fixed 20-point body plus automatic Zhenyuan attributes and realm health; current HP never participates. */
    public static double referenceHealth(CultivationData data) {
        int looseLevel = data.getLooseImmortalTribulations();
        double attrs = CultivationData.computeAutomaticZhenyuanAttrPerStat(
            data.getRealm(), data.getSubStage());
        if (data.isLooseImmortal()) attrs += LooseImmortalBonusHelper
            .automaticZhenyuanAttributesTotalForLevel(looseLevel);
        // The floor of 20 keeps negative bonuses from shrinking the reference below the fixed
        // body.
        return Math.max(20.0, 20.0 + attrs +
            RealmVitalityCurve.healthBonus(data.getRealm(), data.getSubStage(), looseLevel));
    }

    public static float strikeDamage(CultivationData data, float maxHealth) {
        // Players take three times the base strike damage plus 36% of their surplus health.
        return strikeDamage(data, maxHealth, 3.0, 0.36);
    }

    public static float companionStrikeDamage(CultivationData data, float maxHealth) {
        // Companions take the base strike damage plus 18% of their surplus health.
        return strikeDamage(data, maxHealth, 1.0, 0.18);
    }

    private static float strikeDamage(CultivationData data, float maxHealth,
                                      double baseMultiplier, double surplusHealthRate) {
        double base = data.getCurrentTribulationStrikeDamage();
        double maxHp = base * baseMultiplier;
        // A non-positive base means no damage at all; the 1.0 floor at the end is never reached.
        if (maxHp <= 0.0D) return 0.0F;

        // Health above four times the reference body adds a share of the surplus.
        if (Float.isFinite(maxHealth) && maxHealth > 0.0F) {
            // For example, a reference of 30 gives a threshold of 120, so a maximum health of 200
            // adds 0.36 * 80 = 28.8.
            maxHp += surplusHealthRate * Math.max(0.0D, maxHealth - referenceHealth(data) * 4.0D);
            // A single bolt never exceeds 45% of maximum health.
            maxHp = Math.min(maxHp, maxHealth * 0.45D);
        }

        if (data.isLooseImmortalTribulationActive()) {
            // The strike index runs from 0 when 9 or more strikes remain up to 8 when 1 or fewer
            // remain. For example, 8 remaining gives index 1 and a factor of 1.04375.
            int strike = Math.max(0, Math.min(8,
                9 - data.getTribulationStrikesRemaining()));
            double progress = strike / 8.0D;
            // Later strikes of a loose-immortal tribulation hit up to 35% harder.
            maxHp *= 1.0D + 0.35D * progress;
        }
        // Mutant lightning roots take half damage.
        if (data.getSpiritRoot() == SpiritRoot.MUTANT_LIGHTNING) maxHp *= 0.50D;
        // Once the base is positive, every strike deals at least 1 damage, capped to the float
        // range.
        return (float) Math.min(Float.MAX_VALUE, Math.max(1.0D, maxHp));
    }

    /** Caps the share of incoming damage that Qi may absorb. */
    public static float maxQiAbsorption(CultivationData data, float incoming, float ordinary) {
        float cap = 0.60F;
        if (data.isLooseImmortal()) {
            int level = Math.max(0, data.getLooseImmortalTribulations() - 1);
            // The cap starts at 0.65 and drops 0.0025 per tribulation after the first, reaching
            // its 0.55 floor at 41 tribulations.
            cap = Math.max(0.55F, 0.65F - 0.0025F * level);
        }
        return Math.min(ordinary, incoming * cap);
    }

    /** Caps the share of incoming damage that a companion's Qi may absorb. */
    public static float companionMaxQiAbsorption(CultivationData data, float incoming, float ordinary) {
        float cap = 0.90F;
        if (data.isLooseImmortal()) {
            int level = data.getLooseImmortalTribulations();
            // A loose immortal starts at 0.96, above the ordinary 0.90 companion cap, and reaches
            // 0.90 after 6 tribulations.
            cap = Math.max(0.90F, 0.96F - 0.01F * level);
        }
        return Math.min(ordinary, incoming * cap);
    }

    /** Body defense never reduces a strike below half of the incoming damage. */
    public static float afterBodyDefense(float incoming, float ordinary) {
        return Math.max(ordinary, incoming * 0.50F);
    }

    public static float companionAfterBodyDefense(float incoming, float ordinary) {
        // A companion's body defense never reduces a strike below a quarter of the incoming
        // damage.
        return Math.max(ordinary, incoming * 0.25F);
    }
}
