/*
 * Computes an artifact upgrade's success chance from the target tier, the refining rank and the
 * technique tier-up chance, and rolls it against a random source.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;

import net.minecraft.util.RandomSource;

/**
 * 法宝升阶炼制成功率的唯一规则。
 *
 * <p>成功率由目标阶的基础值、炼器等级加成与手法升阶概率折算共同决定，上限为 95%。</p>
 */
public final class RefiningUpgradeRules {
    private static final double RANK_BONUS_PER_LEVEL = 0.01;
    private static final double TECHNIQUE_CONVERSION = 0.25;
    private static final double MAX_SUCCESS_CHANCE = 0.95;

    private RefiningUpgradeRules() {
    }

    public static double baseSuccessChance(ItemTier targetTier) {
        if (targetTier == null) {
            return 0d;
        }
        return switch (targetTier) {
            case LOW -> 0d;
            case MID -> 0.80d;
            case HIGH -> 0.65d;
            case SUPREME -> 0.45d;
            case IMMORTAL -> 0.30d;
        };
    }

    /**
     * Example: target HIGH, rank ordinal 3 and technique 0.4 give 0.65 + 0.03 + 0.10 = 0.78. LOW
     * or null targets give 0, a null rank counts as APPRENTICE, and any sum above 0.95 is capped.
     */
    public static double successChance(ItemTier targetTier, RefiningRank rank, double techniqueTierUpChance) {
        double base = baseSuccessChance(targetTier);
        if (base <= 0d) {
            return 0d;
        }
        RefiningRank actualRank = rank == null ? RefiningRank.APPRENTICE : rank;
        double finiteTechnique = Double.isFinite(techniqueTierUpChance) ? techniqueTierUpChance : 0d;
        double technique = Math.max(0d, Math.min(1d, finiteTechnique));
        return Math.min(MAX_SUCCESS_CHANCE,
                base + actualRank.ordinal() * RANK_BONUS_PER_LEVEL + technique * TECHNIQUE_CONVERSION);
    }

    public static boolean roll(ItemTier targetTier, RefiningRank rank, double techniqueTierUpChance, RandomSource random) {
        if (random == null) {
            return false;
        }
        // A null random source always fails the roll. Otherwise the roll succeeds when
        // random.m_188500_() is below the chance.
        return random.m_188500_() < successChance(targetTier, rank, techniqueTierUpChance);
    }
}
