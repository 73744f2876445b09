/*
 * Supplies every per-tier number for refined artifacts: finished attack and spell values, values
 * shifted from an anchor tier, effect multipliers, item rarity, and armor and shield stats. The
 * arrays are read by the tier's ordinal through index, so each one keeps five entries in LOW, MID,
 * HIGH, SUPREME, IMMORTAL order. The switch-based methods cover the same five tiers. Every public
 * method rejects a null tier with IllegalArgumentException through requireTier. All members are
 * static, and no table is written after the class is set up.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;

import net.minecraft.world.item.Rarity;

/**
 * 法宝等阶属性的统一来源：成品数值、锚点换算、效果倍率、稀有度以及防具/盾牌属性。
 */
public final class ArtifactTierScaling {
    // 各阶成品数值，按 LOW..IMMORTAL 排列。
    private static final int[] MATURE_ATTACK = {10, 12, 15, 17, 20};
    private static final int[] MATURE_SPELL_BONUS = {10, 20, 30, 40, 50};
    private static final int[] MATURE_SPELL_QI_REDUCTION = {5, 7, 10, 15, 20};

    // 防具各阶属性。
    // 顺序为 boots, leggings, chestplate, helmet。
    private static final int[] ARMOR_DURABILITY = {14, 20, 28, 36, 44};
    /**
     * Each row is picked by tier ordinal and holds four per-piece defense points. armorDefense
     * hands out a clone, so callers cannot change a row.
     */
    private static final int[][] ARMOR_DEFENSE = {
            {1, 3, 5, 1}, {2, 5, 6, 2}, {3, 6, 8, 3}, {4, 7, 9, 4}, {4, 8, 10, 4}
    };
    private static final int[] ARMOR_ENCHANTMENT = {10, 15, 18, 21, 24};
    private static final float[] ARMOR_TOUGHNESS = {0f, 1f, 2f, 3f, 4f};
    private static final float[] ARMOR_KNOCKBACK = {0f, 0.02f, 0.04f, 0.07f, 0.10f};

    private ArtifactTierScaling() {
    }

    public static int matureAttack(ItemTier tier) { return MATURE_ATTACK[index(tier)]; }
    public static int matureSpellBonus(ItemTier tier) { return MATURE_SPELL_BONUS[index(tier)]; }
    public static int matureSpellQiReduction(ItemTier tier) { return MATURE_SPELL_QI_REDUCTION[index(tier)]; }

    /** 以锚点阶的数值加上参考表中的阶差，推导同一族其他阶的数值。 */
    public static int anchoredAttack(ItemTier tier, ItemTier anchorTier,
                                     int anchorValue) {
        // The minimum of 1 keeps attack positive. Example: a family whose MID item has attack 13
        // gets 13 + 15 - 12 = 16 at HIGH. Anchored at HIGH with value 3, LOW gives 3 + 10 - 15 =
        // -2, which is raised to 1.
        return anchoredInt(tier, anchorTier, anchorValue, MATURE_ATTACK, 1);
    }

    public static int anchoredSpellBonus(ItemTier tier, ItemTier anchorTier,
                                         int anchorValue) {
        // Spell bonus may fall to 0 but not below. Example: anchored at MID with value 25, SUPREME
        // gives 25 + 40 - 20 = 45.
        return anchoredInt(tier, anchorTier, anchorValue, MATURE_SPELL_BONUS, 0);
    }

    /**
     * 按与锚点阶的阶差做加性偏移，结果不低于 0。
     */
    public static float anchoredEffect(ItemTier tier, ItemTier anchorTier,
                                       float anchorValue, float perTierDelta) {
        requireTier(tier);
        requireTier(anchorTier);
        // Example: anchor HIGH, value 0.1, step 0.05, target LOW gives 0.1 + (0 - 2) × 0.05 = 0,
        // and anything lower is clamped to 0.
        return Math.max(0f, anchorValue
                + (tier.ordinal() - anchorTier.ordinal()) * perTierDelta);
    }

    /**
     * Integer twin of the float version, with the same tier-distance arithmetic and a floor of 0.
     */
    public static int anchoredEffect(ItemTier tier, ItemTier anchorTier,
                                     int anchorValue, int perTierDelta) {
        requireTier(tier);
        requireTier(anchorTier);
        return Math.max(0, anchorValue
                + (tier.ordinal() - anchorTier.ordinal()) * perTierDelta);
    }

    public static double effectMultiplier(ItemTier tier) {
        return switch (requireTier(tier)) {
            case LOW -> 0.75d;
            case MID -> 1.00d;
            case HIGH -> 1.25d;
            case SUPREME -> 1.50d;
            case IMMORTAL -> 2.00d;
        };
    }

    /** 相对锚点阶的效果倍率。 */
    public static double effectMultiplier(ItemTier tier, ItemTier anchorTier) {
        // This is the ratio of the two absolute multipliers, so the anchor tier itself yields 1.
        // IMMORTAL against MID gives 2.0 / 1.0 = 2.0, and LOW against HIGH gives 0.75 / 1.25 =
        // 0.6.
        return effectMultiplier(requireTier(tier)) / effectMultiplier(requireTier(anchorTier));
    }

    public static Rarity rarity(ItemTier tier) {
        return switch (requireTier(tier)) {
            case LOW -> Rarity.COMMON;
            case MID -> Rarity.UNCOMMON;
            case HIGH -> Rarity.RARE;
            case SUPREME, IMMORTAL -> Rarity.EPIC;
        };
    }

    public static int armorDurability(ItemTier tier) { return ARMOR_DURABILITY[index(tier)]; }
    /**
     * Durability lost per hit is one percent of max damage, at least 1, but never more than the
     * incoming amount and never negative. Example: amount 5 with maxDamage 250 gives min(5, max(1,
     * 2)) = 2. maxDamage 50 gives 1, and a negative amount gives 0.
     */
    public static int armorDurabilityLossPerHit(int amount, int maxDamage) { return Math.max(0, Math.min(amount, Math.max(1, maxDamage / 100))); }
    public static int[] armorDefense(ItemTier tier) { return ARMOR_DEFENSE[index(tier)].clone(); }
    public static int armorEnchantment(ItemTier tier) { return ARMOR_ENCHANTMENT[index(tier)]; }
    public static float armorToughness(ItemTier tier) { return ARMOR_TOUGHNESS[index(tier)]; }
    public static float armorKnockbackResistance(ItemTier tier) { return ARMOR_KNOCKBACK[index(tier)]; }

    public static int shieldDurability(ItemTier tier) {
        return switch (requireTier(tier)) {
            case LOW -> 384;
            case MID -> 640;
            case HIGH -> 896;
            case SUPREME -> 1536;
            case IMMORTAL -> 3072;
        };
    }

    public static double shieldAttackBonus(ItemTier tier) {
        return switch (requireTier(tier)) {
            case LOW -> 3d;
            case MID -> 4d;
            case HIGH -> 5d;
            case SUPREME -> 7d;
            case IMMORTAL -> 9d;
        };
    }

    /**
     * Relies on ItemTier ordinals 0 to 4 matching the array order above.
     */
    private static int index(ItemTier tier) {
        return requireTier(tier).ordinal();
    }

    private static int anchoredInt(ItemTier tier, ItemTier anchorTier,
                                   int anchorValue, int[] reference, int minimum) {
        int targetIndex = index(tier);
        int anchorIndex = index(anchorTier);
        // Only the difference between two reference entries is added, so the anchor value sets the
        // level and the table only sets the step between tiers.
        return Math.max(minimum, anchorValue + reference[targetIndex]
                - reference[anchorIndex]);
    }

    private static ItemTier requireTier(ItemTier tier) {
        if (tier == null) {
            throw new IllegalArgumentException("artifact tier must not be null");
        }
        return tier;
    }
}
