/*
 * Defines five rarity bands, each with inclusive ranges for chest weights, NPC chances and
 * single-roll chances, and holds the mod's natural-loot constants. Each constant is passed through
 * chestWeight or npcChance, which return the value unchanged or throw IllegalStateException.
 * Because these are static initializers that run after the enum constants exist, an out-of-band
 * value makes the class fail to initialize the first time anything uses it, including
 * NaturalLootNpcRules.
 */
package com.teldavo.cultivation.loot;

/**
 * Rarity bands for natural drops: each band admits a range of chest weights, NPC chances and single-roll chances,
 * and the constants below are checked against their band when the class loads.
 */
public enum NaturalLootRarity {
    /**
     * The Integer.MAX_VALUE ceiling admits any weight from 100 upward.
     */
    COMMON(100, Integer.MAX_VALUE, 0.25f, 1.00f, 0.000, 0.000),
    UNCOMMON(40, 99, 0.10f, 0.24f, 0.000, 0.000),
    RARE(10, 39, 0.03f, 0.09f, 0.000, 0.000),
    /**
     * VERY_RARE and LEGENDARY are the only bands with a nonzero single-roll range.
     */
    VERY_RARE(1, 9, 0.004f, 0.012f, 0.003, 0.012),
    /**
     * No chest weight can pass this band, because admitsChestWeight also requires a weight above
     * zero. Only NPC chances above 0 and no greater than 1e-6 pass.
     */
    LEGENDARY(0, 0, 0.000f, 0.000f, 0.0001, 0.0010);

    private final int chestWeightMin;
    private final int chestWeightMax;
    private final float npcChanceMin;
    private final float npcChanceMax;
    private final double singleRollMin;
    private final double singleRollMax;

    NaturalLootRarity(int chestWeightMin, int chestWeightMax, float npcChanceMin, float npcChanceMax,
                      double singleRollMin, double singleRollMax) {
        this.chestWeightMin = chestWeightMin;
        this.chestWeightMax = chestWeightMax;
        this.npcChanceMin = npcChanceMin;
        this.npcChanceMax = npcChanceMax;
        this.singleRollMin = singleRollMin;
        this.singleRollMax = singleRollMax;
    }

    public int chestWeightMin() { return chestWeightMin; }

    public int chestWeightMax() { return chestWeightMax; }

    public float npcChanceMin() { return npcChanceMin; }

    public float npcChanceMax() { return npcChanceMax; }

    public double singleRollMin() { return singleRollMin; }

    public double singleRollMax() { return singleRollMax; }

    public boolean admitsChestWeight(int weight) {
        // The weight > 0 test rejects zero even where the band minimum is 0.
        return weight > 0 && weight >= chestWeightMin && weight <= chestWeightMax;
    }

    public boolean admitsNpcChance(float chance) {
        // The 1e-6 tolerance lets float literals at a band edge pass despite rounding; for
        // example, UNCOMMON accepts 0.24f and 0.10f. Zero and negative chances are always
        // rejected.
        return chance > 0.0f && chance >= npcChanceMin - 1.0E-6f && chance <= npcChanceMax + 1.0E-6f;
    }

    public boolean admitsSingleRoll(double chance) {
        // Uses a tighter 1e-9 tolerance because these values are doubles.
        return chance > 0.0 && chance >= singleRollMin - 1.0E-9 && chance <= singleRollMax + 1.0E-9;
    }

    /**
     * Returns its argument, so a checked constant can be declared in one expression.
     */
    public int chestWeight(int weight) {
        if (!admitsChestWeight(weight)) {
            throw new IllegalStateException(name() + " chest weight out of band: " + weight);
        }
        return weight;
    }

    public float npcChance(float chance) {
        if (!admitsNpcChance(chance)) {
            throw new IllegalStateException(name() + " NPC chance out of band: " + chance);
        }
        return chance;
    }

    public double singleRoll(double chance) {
        if (!admitsSingleRoll(chance)) {
            throw new IllegalStateException(name() + " single-roll chance out of band: " + chance);
        }
        return chance;
    }

    /**
     * 60 passes UNCOMMON's 40 to 99 range. Moving a value outside its band fails class
     * initialization.
     */
    public static final int CHEST_BEAST_MANUAL_GROUP = UNCOMMON.chestWeight(60);
    public static final int CHEST_DEMON_BLOOD_BOOK_GROUP = UNCOMMON.chestWeight(40);
    public static final int CHEST_ARRAY_GROUP = RARE.chestWeight(30);
    public static final int CHEST_SEED_GROUP_EACH = VERY_RARE.chestWeight(1);
    public static final int CHEST_COPPER_COIN = RARE.chestWeight(10);
    public static final int CHEST_TALISMAN_BRUSH_GROUP = VERY_RARE.chestWeight(6);
    public static final int CHEST_QI_GATHERING_PILL = VERY_RARE.chestWeight(6);
    public static final int CHEST_COMPENDIUM = VERY_RARE.chestWeight(3);
    public static final int CHEST_WRITING_BRUSH = VERY_RARE.chestWeight(2);
    public static final int CHEST_MARROW_CLEANSING_PILL = VERY_RARE.chestWeight(2);

    /**
     * The band check sees the unscaled 0.25. The stored chance is two thirds of it, about 0.167,
     * and the same scaling gives 0.22 for 0.33 and about 0.267 for 0.40.
     */
    public static final float NPC_MORTAL_QI_GATHERING_PILL = (float) (COMMON.npcChance(0.25f) * (2.0 / 3.0));
    public static final float NPC_QI_REFINING_QI_GATHERING_PILL = (float) (COMMON.npcChance(0.33f) * (2.0 / 3.0));
    public static final float NPC_FOUNDATION_QI_GATHERING_PILL = (float) (COMMON.npcChance(0.40f) * (2.0 / 3.0));
    public static final float NPC_MORTAL_SEEDS = COMMON.npcChance(0.30f);
    public static final float NPC_MORTAL_COMPENDIUM = UNCOMMON.npcChance(0.10f);
    public static final float NPC_MORTAL_WRITING_BRUSH = UNCOMMON.npcChance(0.10f);
    public static final float NPC_FOUNDATION_ARRAY = RARE.npcChance(0.08f);
    public static final float NPC_FOUNDATION_TALISMAN_BRUSH = RARE.npcChance(0.06f);
    public static final float NPC_GOLDEN_CORE_MARROW_CLEANSING_PILL = RARE.npcChance(0.03f);
    public static final float NPC_DEMON_BEAST_MANUAL = UNCOMMON.npcChance(0.22f);
    public static final float NPC_DEMON_BLOOD_BOOK = RARE.npcChance(0.08f);

}
