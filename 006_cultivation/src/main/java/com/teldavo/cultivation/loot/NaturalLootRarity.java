/*
 * Sorts loot tuning values into five rarity bands, each with a range for chest weights, NPC drop
 * chances and single-roll chances. Each public constant below runs its value through chestWeight
 * or npcChance, which throws IllegalStateException if the value falls outside that rarity's band.
 * A mis-tuned constant therefore fails as soon as the enum class is first initialized, not later
 * during play.
 */
package com.teldavo.cultivation.loot;

public enum NaturalLootRarity {
    /**
     * COMMON's single-roll band runs from 0 to 0, so admitsSingleRoll accepts only positive values
     * no larger than the 0.000000001 tolerance.
     */
    COMMON(100, Integer.MAX_VALUE, 0.250f, 1.000f, 0.000, 0.000),
    UNCOMMON(40, 99, 0.100f, 0.240f, 0.000, 0.000),
    RARE(10, 39, 0.030f, 0.090f, 0.000, 0.000),
    VERY_RARE(1, 9, 0.004f, 0.012f, 0.003, 0.012),
    /**
     * LEGENDARY admits no chest weight at all, because admitsChestWeight needs weight > 0 and
     * weight <= 0 at once. Its real range is single rolls from 0.0001 to 0.001.
     */
    LEGENDARY(0, 0, 0.000f, 0.000f, 0.0001, 0.001);

    /**
     * These initializers run after the enum constants exist, in declaration order. Each one
     * returns its argument unchanged when it is in band: RARE.chestWeight(30) lies within 10..39,
     * so it yields 30.
     */
    public static final int CHEST_BEAST_MANUAL_GROUP = UNCOMMON.chestWeight(60);
    public static final int CHEST_DEMON_BLOOD_BOOK_GROUP = UNCOMMON.chestWeight(40);
    public static final int CHEST_ARRAY_GROUP = RARE.chestWeight(30);
    public static final int CHEST_SEED_GROUP_EACH = VERY_RARE.chestWeight(1);
    public static final int CHEST_COPPER_COIN = RARE.chestWeight(10);
    public static final int CHEST_TALISMAN_BRUSH_GROUP = VERY_RARE.chestWeight(6);
    public static final int CHEST_QI_GATHERING_PILL = RARE.chestWeight(12);
    public static final int CHEST_COMPENDIUM = VERY_RARE.chestWeight(3);
    public static final int CHEST_WRITING_BRUSH = VERY_RARE.chestWeight(2);
    public static final int CHEST_MARROW_CLEANSING_PILL = VERY_RARE.chestWeight(2);

    /**
     * Only the base 0.250 is checked against COMMON; the scaled result is not re-checked. For
     * example, 0.25 * (2/3) * 2 = 0.3333, and Math.min keeps any result from going above 1.0.
     */
    public static final float NPC_MORTAL_QI_GATHERING_PILL =
            (float) Math.min(1.0, COMMON.npcChance(0.250f) * (2.0 / 3.0) * 2.0);
    public static final float NPC_QI_REFINING_QI_GATHERING_PILL =
            (float) Math.min(1.0, COMMON.npcChance(0.330f) * (2.0 / 3.0) * 2.0);
    /**
     * 0.400 * (2/3) * 2 = 0.5333, still under the 1.0 cap.
     */
    public static final float NPC_FOUNDATION_QI_GATHERING_PILL =
            (float) Math.min(1.0, COMMON.npcChance(0.400f) * (2.0 / 3.0) * 2.0);
    public static final float NPC_MORTAL_SEEDS = COMMON.npcChance(0.300f);
    public static final float NPC_MORTAL_COMPENDIUM = UNCOMMON.npcChance(0.100f);
    public static final float NPC_MORTAL_WRITING_BRUSH = UNCOMMON.npcChance(0.100f);
    public static final float NPC_FOUNDATION_ARRAY = RARE.npcChance(0.080f);
    public static final float NPC_FOUNDATION_TALISMAN_BRUSH = RARE.npcChance(0.060f);
    /**
     * 0.030 sits exactly on RARE's lower edge, and the tolerance in admitsNpcChance keeps float
     * rounding from rejecting it.
     */
    public static final float NPC_GOLDEN_CORE_MARROW_CLEANSING_PILL = RARE.npcChance(0.030f);
    public static final float NPC_DEMON_BEAST_MANUAL = UNCOMMON.npcChance(0.220f);
    public static final float NPC_DEMON_BLOOD_BOOK = RARE.npcChance(0.080f);

    private final int chestWeightMin;
    private final int chestWeightMax;
    private final float npcChanceMin;
    private final float npcChanceMax;
    private final double singleRollMin;
    private final double singleRollMax;

    NaturalLootRarity(int chestWeightMin, int chestWeightMax,
                      float npcChanceMin, float npcChanceMax,
                      double singleRollMin, double singleRollMax) {
        this.chestWeightMin = chestWeightMin;
        this.chestWeightMax = chestWeightMax;
        this.npcChanceMin = npcChanceMin;
        this.npcChanceMax = npcChanceMax;
        this.singleRollMin = singleRollMin;
        this.singleRollMax = singleRollMax;
    }

    public boolean admitsChestWeight(int weight) {
        // The weight > 0 test rejects zero even for a band whose minimum is 0.
        return weight > 0 && weight >= chestWeightMin && weight <= chestWeightMax;
    }

    public boolean admitsNpcChance(float chance) {
        // The 0.000001 slack on both edges lets values that land on a boundary pass despite float
        // rounding; zero and negative chances still fail.
        return chance > 0.0f
                && chance >= npcChanceMin - 0.000001f
                && chance <= npcChanceMax + 0.000001f;
    }

    public boolean admitsSingleRoll(double chance) {
        return chance > 0.0
                && chance >= singleRollMin - 0.000000001
                && chance <= singleRollMax + 0.000000001;
    }

    /**
     * Serves only as a validating pass-through; its single caller pattern is the static constants
     * above.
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
     * These accessors return the raw bounds, without the tolerance the admits methods add.
     */
    public int chestWeightMin() { return chestWeightMin; }
    public int chestWeightMax() { return chestWeightMax; }
    public float npcChanceMin() { return npcChanceMin; }
    public float npcChanceMax() { return npcChanceMax; }
    public double singleRollMin() { return singleRollMin; }
    public double singleRollMax() { return singleRollMax; }
}
