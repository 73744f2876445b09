package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.util.SpellBalanceTable;

/** Scales player tribulation strike damage and its qi and body-defense reductions. */
public final class PlayerTribulationBalance {
    private PlayerTribulationBalance() {}

    /** Expected maximum health from the realm's automatic attributes and realm health bonus. */
    public static double referenceHealth(CultivationData data) {
        // The result is never below 20. Loose immortals add their level's automatic attributes.
        int trials = data.getLooseImmortalTribulations();
        double automatic = CultivationData.computeAutomaticZhenyuanAttrPerStat(
                data.getRealm(), data.getSubStage());
        if (data.isLooseImmortal()) {
            automatic += LooseImmortalBonusHelper.automaticZhenyuanAttributesTotalForLevel(trials);
        }
        return Math.max(20.0D, 20.0D + automatic
                + SpellBalanceTable.realmMaxHealthBonus(data.getRealm(), trials));
    }

    /**
     * Adds damage for health far above the reference, capped at 45 percent of maximum health.  The result
     * is at least 1 and at most Float.MAX_VALUE.
     */
    public static float strikeDamage(CultivationData data, float actualMaxHealth) {
        double damage = data.getCurrentTribulationStrikeDamage();
        if (damage <= 0.0D) return 0.0F;
        if (Float.isFinite(actualMaxHealth) && actualMaxHealth > 0.0F) {
            // Extra damage applies only above four times the reference health. For example, a
            // reference of 50 and a maximum of 300 adds 0.18 × 100 = 18.
            double marginalAdvantage = Math.max(0.0D,
                    actualMaxHealth - 4.0D * referenceHealth(data));
            damage += 0.18D * marginalAdvantage;
            // The cap also limits the base damage, not only the added part.
            damage = Math.min(damage, actualMaxHealth * 0.45D);
        }
        if (data.isLooseImmortalTribulationActive()) {
            // Up to thirty-five percent more damage as the strikes of the round are used up.
            int completed = Math.max(0, Math.min(
                    LooseImmortalBonusHelper.BOLTS_PER_WAVE - 1,
                    LooseImmortalBonusHelper.BOLTS_PER_WAVE
                            - data.getTribulationStrikesRemaining()));
            double progress = completed / (LooseImmortalBonusHelper.BOLTS_PER_WAVE - 1D);
            damage *= 1.0D + 0.35D * progress;
        }
        // Halving comes after the 45 percent cap; the floor of 1 still applies.
        if (data.getSpiritRoot() == SpiritRoot.MUTANT_LIGHTNING) damage *= 0.5D;
        return (float) Math.min(Float.MAX_VALUE, Math.max(1.0D, damage));
    }

    /** Limits the share of the strike that qi can absorb; loose immortals have a different cap. */
    public static float maxQiAbsorption(CultivationData data, float base, float cultivationFactor) {
        float cap = data.isLooseImmortal()
                ? Math.max(0.90F, 0.96F - 0.01F * data.getLooseImmortalTribulations())
                : 0.90F;
        return Math.min(cultivationFactor, base * cap);
    }

    /** Body defense never lowers the damage below a quarter of the incoming amount. */
    public static float afterBodyDefense(float payloadAfterResistance, float reducedLethalPayload) {
        // For example, a payload of 100 is never reduced below 25.
        return Math.max(reducedLethalPayload, payloadAfterResistance * 0.25F);
    }
}
