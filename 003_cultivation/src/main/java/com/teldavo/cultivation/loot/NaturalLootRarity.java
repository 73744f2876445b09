/*
 * Defines five rarity bands, each with an allowed range for chest weights, NPC chances and
 * single-roll chances, and checks loot constants against them. Each wrapper returns its argument
 * unchanged when it is in band and throws IllegalStateException otherwise. Constants here and in
 * other loot classes call the wrappers in static initializers, so an out-of-band value stops class
 * initialization instead of reaching play. Enum constants are created before the static fields,
 * which is why those fields can call the wrappers on them.
 */
package com.teldavo.cultivation.loot;

/**
 * 天然掉落 / NPC 搜刮共用稀有度权重门槛。
 *
 * <p>
 * 稀有度定义（与箱子抽取权重、NPC 搜刮概率绑定）：
 * <ul>
 * <li>普通：{@code weight >= 100}，或 NPC 概率 {@code >= 25%}</li>
 * <li>稀有：{@code 40 <= weight < 100}，或 NPC 概率 {@code 10%~24%}</li>
 * <li>极稀有：{@code 10 <= weight < 40}，或 NPC 概率 {@code 3%~9%}</li>
 * <li>顶尖：{@code 1 <= weight < 10}，或 NPC 概率 {@code 0.4%~1.2%}；独立概率 {@code 0.3%~1.2%}</li>
 * <li>传说：不接受箱子权重与 NPC 概率；仅独立概率 {@code 0.01%~0.1%}</li>
 * </ul>
 *
 * 所有权重/概率常量须落在本档定义的 [min, max] 区间内，见 {@link #chestWeight}/{@link #npcChance}/{@link #singleRoll}。
 */
public enum NaturalLootRarity {
    /** 普通：权重 100+，NPC 25%+ */
    COMMON(100, Integer.MAX_VALUE, 0.25f, 1.00f, 0.0, 0.0),
    /** 稀有：权重 40-99，NPC 10-24% */
    UNCOMMON(40, 99, 0.10f, 0.24f, 0.0, 0.0),
    /** 极稀有：权重 10-39，NPC 3-9% */
    RARE(10, 39, 0.03f, 0.09f, 0.0, 0.0),
    /** 顶尖：权重 1-9，NPC 0.4-1.2%，独立概率 0.3-1.2% */
    VERY_RARE(1, 9, 0.004f, 0.012f, 0.003, 0.012),
    /** 传说：仅独立概率 0.01-0.1% */
    LEGENDARY(0, 0, 0.0f, 0.0f, 0.0001, 0.001);

    private final int chestWeightMin;
    private final int chestWeightMax;
    private final float npcChanceMin;
    private final float npcChanceMax;
    /** 独立概率（单项掷骰/寿丹）区间；传说档 [0.01%, 0.1%]。 */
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

    /** 箱子加权抽取：该档仅允许落在 [min, max] 区间内的整数权重。 */
    public boolean admitsChestWeight(int weight) {
        // weight > 0 means LEGENDARY, whose band is 0 to 0, admits no chest weight at all.
        // COMMON's Integer.MAX_VALUE ceiling admits any weight of 100 or more.
        return weight > 0 && weight >= chestWeightMin && weight <= chestWeightMax;
    }

    /** NPC 搜刮：该档仅允许落在 [min, max] 区间内的概率。 */
    public boolean admitsNpcChance(float chance) {
        // The 1e-6 slack absorbs float rounding at the band edges. chance > 0 rejects zero and
        // negatives, and NaN fails every comparison.
        return chance > 0f && chance >= npcChanceMin - 1e-6f && chance <= npcChanceMax + 1e-6f;
    }

    /** 独立概率（单项掷骰/寿丹）：该档仅允许落在 [min, max] 区间内的概率。 */
    public boolean admitsSingleRoll(double chance) {
        // The same check as for NPC chances, with 1e-9 slack for doubles: VERY_RARE admits 0.003
        // to 0.012, and LEGENDARY admits 0.0001 to 0.001.
        return chance > 0.0 && chance >= singleRollMin - 1e-9 && chance <= singleRollMax + 1e-9;
    }

    /** 箱子权重的约束包装；越界时 fail-fast。 */
    public int chestWeight(int weight) {
        if (!admitsChestWeight(weight)) {
            // Thrown while the class holding the constant is initialized, so a mistyped weight
            // stops loading instead of changing drops.
            throw new IllegalStateException(this + " chest weight out of band: " + weight);
        }
        return weight;
    }

    /** NPC 概率的约束包装；越界时 fail-fast。 */
    public float npcChance(float chance) {
        if (!admitsNpcChance(chance)) {
            throw new IllegalStateException(this + " NPC chance out of band: " + chance);
        }
        return chance;
    }

    /** 独立概率的约束包装；越界时 fail-fast。 */
    public double singleRoll(double chance) {
        if (!admitsSingleRoll(chance)) {
            throw new IllegalStateException(this + " single-roll chance out of band: " + chance);
        }
        return chance;
    }

    public int chestWeightMin() { return chestWeightMin; }
    public int chestWeightMax() { return chestWeightMax; }
    public float npcChanceMin() { return npcChanceMin; }
    public float npcChanceMax() { return npcChanceMax; }
    public double singleRollMin() { return singleRollMin; }
    public double singleRollMax() { return singleRollMax; }

    // 箱子随机池：各组权重落在所属档次内。
    public static final int CHEST_BEAST_MANUAL_GROUP = UNCOMMON.chestWeight(60);
    public static final int CHEST_DEMON_BLOOD_BOOK_GROUP = UNCOMMON.chestWeight(40);
    public static final int CHEST_ARRAY_GROUP = RARE.chestWeight(30);

    // 珍稀掉落：每类档次受约束；权重位于档次内。
    public static final int CHEST_SEED_GROUP_EACH = VERY_RARE.chestWeight(1);
    /**
     * Copper coins sit at RARE's floor of 10, while each seed group uses VERY_RARE's floor of 1.
     */
    public static final int CHEST_COPPER_COIN = RARE.chestWeight(10);
    public static final int CHEST_TALISMAN_BRUSH_GROUP = VERY_RARE.chestWeight(6);
    public static final int CHEST_QI_GATHERING_PILL = VERY_RARE.chestWeight(6);

    // 顶尖掉落：权重位于档次内。
    public static final int CHEST_COMPENDIUM = VERY_RARE.chestWeight(3);
    public static final int CHEST_WRITING_BRUSH = VERY_RARE.chestWeight(2);
    public static final int CHEST_MARROW_CLEANSING_PILL = VERY_RARE.chestWeight(2);

    // NPC：常规物品只用普通/稀有/极稀有。
    public static final float NPC_MORTAL_QI_GATHERING_PILL = COMMON.npcChance(0.25f);
    public static final float NPC_MORTAL_SEEDS = COMMON.npcChance(0.30f);
    public static final float NPC_MORTAL_COMPENDIUM = UNCOMMON.npcChance(0.10f);
    public static final float NPC_MORTAL_WRITING_BRUSH = UNCOMMON.npcChance(0.10f);
    public static final float NPC_FOUNDATION_ARRAY = RARE.npcChance(0.08f);
    public static final float NPC_FOUNDATION_TALISMAN_BRUSH = RARE.npcChance(0.06f);
    /**
     * 0.03 is RARE's lowest NPC chance.
     */
    public static final float NPC_GOLDEN_CORE_MARROW_CLEANSING_PILL = RARE.npcChance(0.03f);

    // 本命血脉 NPC 随身：功法/血书受档次约束。
    public static final float NPC_DEMON_BEAST_MANUAL = UNCOMMON.npcChance(0.22f);
    public static final float NPC_DEMON_BLOOD_BOOK = RARE.npcChance(0.08f);
}
