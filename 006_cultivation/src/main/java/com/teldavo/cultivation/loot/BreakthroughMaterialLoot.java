/*
 * Holds drop rates and minimum realms for six key breakthrough materials across the chest,
 * NPC-stock and death channels. The built-in rates are scaled by the shared 2/3
 * GENERATION_MULTIPLIER. The natural* methods instead read per-item rules from
 * BreakthroughLootConfig. Static helpers decide whether any item counts as a breakthrough
 * material. They compute a realm-capped natural NPC stock chance, which SealedStockScope then
 * adjusts. They also decide whether a weighted draw of an item is accepted.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.config.BreakthroughLootConfig;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.tower.SealedStockScope;
import com.teldavo.cultivation.item.EternalQiPillItem;
import com.teldavo.cultivation.item.ProgressionPillItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

/**
 * 关键突破材料在"自然生成 / NPC库存 / 尸体掉落"三条渠道上的掉率档位。
 */
public enum BreakthroughMaterialLoot {
    /** 凝神丹（金丹起）：库存掉率最高。 */
    NASCENT_PILL(ModItems.NASCENT_BREAKTHROUGH_PILL, Realm.GOLDEN_CORE, 0.05, 0.25F, 0.0F),
    /** 问心丹（元婴起）。 */
    HEART_PILL(ModItems.QUESTION_HEART_PILL, Realm.NASCENT_SOUL, 0.03, 0.15F, 0.0F),
    /** 虚空结晶（化神起）。 */
    VOID_CRYSTAL(ModItems.VOID_CRYSTAL, Realm.SOUL_FORMATION, 0.01, 0.05F, 0.0F),
    /** 法身骨（合体起）。 */
    DHARMA_BONE(ModItems.DHARMA_BONE, Realm.BODY_INTEGRATION, 0.005, 0.03F, 0.05F),
    /** 道痕（大乘起）：击败宿主有小概率掉落。 */
    DAO_TRACE(ModItems.DAO_TRACE, Realm.MAHAYANA, 0.003, 0.02F, 0.05F),
    /** 渡劫源石（渡劫起）。 */
    TRIBULATION_STONE(ModItems.TRIBULATION_STONE, Realm.TRIBULATION_TRANSCENDENCE, 0.001, 0.01F, 0.0F);

    /** 自然渠道统一降档系数（2/3）。 */
    public static final double GENERATION_MULTIPLIER = 0.6666666666666666;
    public static final float FOUNDATION_BASE_STOCK_CHANCE = 0.35F;
    /**
     * Equals FOUNDATION_BASE_STOCK_CHANCE scaled by 2/3: 0.35 × 2/3 ≈ 0.2333.
     */
    public static final float FOUNDATION_STOCK_CHANCE = 0.23333333F;
    public static final int FOUNDATION_STOCK_MIN = 2;
    public static final int FOUNDATION_STOCK_MAX = 5;
    /**
     * Equals 0.05 × 2/3 ≈ 0.0333, the same value VOID_CRYSTAL.stockChance() returns.
     */
    public static final float LONGGUI_VOID_CHANCE = 0.033333335F;

    /**
     * Held as a supplier and resolved on each item() call, so the enum constants can be built
     * before the item registry is filled.
     */
    private final Supplier<Item> item;
    private final Realm minimumRealm;
    /**
     * The three rates are stored unscaled; only DHARMA_BONE and DAO_TRACE have a nonzero death
     * rate.
     */
    private final double chestChance;
    private final float stockChance;
    private final float deathChance;

    BreakthroughMaterialLoot(Supplier<Item> item, Realm minimumRealm,
                             double chestChance, float stockChance, float deathChance) {
        this.item = item;
        this.minimumRealm = minimumRealm;
        this.chestChance = chestChance;
        this.stockChance = stockChance;
        this.deathChance = deathChance;
    }

    public Item item() {
        return item.get();
    }

    public Realm minimumRealm() {
        return minimumRealm;
    }

    /** 箱子掉率：内置值乘以统一的 2/3 降档。 */
    public double chestChance() {
        // Example: NASCENT_PILL's 0.05 becomes 0.05 × 2/3 ≈ 0.0333.
        return chestChance * GENERATION_MULTIPLIER;
    }

    /** NPC 库存掉率：内置值乘以统一的 2/3 降档。 */
    public float stockChance() {
        // The product is computed in double and then narrowed; for example, NASCENT_PILL's 0.25
        // gives ≈ 0.1667.
        return (float) (stockChance * GENERATION_MULTIPLIER);
    }

    /** 未乘降档系数的库存基线。 */
    public float baseStockChance() {
        return stockChance;
    }

    /** 死亡掉率：内置值乘以统一的 2/3 降档。 */
    public float deathChance() {
        // A zero built-in rate stays zero, while DHARMA_BONE's 0.05 becomes ≈ 0.0333.
        return (float) (deathChance * GENERATION_MULTIPLIER);
    }

    public double naturalChestChance() {
        // Looks up the configured rule for this material's item and combines its chest rate with
        // the configured chest multiplier through BreakthroughLootConfig.chance.
        return BreakthroughLootConfig.chance(BreakthroughLootConfig.rule(item()).chestChance(), BreakthroughLootConfig.CHEST_MULTIPLIER);
    }

    public float naturalDeathChance() {
        return (float) BreakthroughLootConfig.chance(BreakthroughLootConfig.rule(item()).deathChance(), BreakthroughLootConfig.DEATH_DROP_MULTIPLIER);
    }

    /** 内置值，不随配置变化。 */
    public float playerDeathChance() {
        // Unlike deathChance(), this skips the 2/3 scaling, so DHARMA_BONE gives 0.05 here and ≈
        // 0.0333 there.
        return deathChance;
    }

    public static boolean isMaterial(Item item) {
        // A null item is never a material. Otherwise the item matches by class (progression or
        // eternal-qi pills), by being one of this enum's items, or by being one of eleven named
        // items.
        return item != null && (item instanceof ProgressionPillItem || item instanceof EternalQiPillItem || forItem(item) != null
                || item == ModItems.ZHUJI_DAN.get() || item == ModItems.BLOOD_SPIRIT_PILL.get()
                || item == ModItems.FOUNDATION_SECRET.get() || item == ModItems.DAO_FOUNDATION_FRUIT.get()
                || item == ModItems.JIEDAN_PILL.get() || item == ModItems.BLOOD_JIEDAN_PILL.get()
                || item == ModItems.ALL_CREATURES_TRUE_BLOOD.get() || item == ModItems.EARTH_EVIL_QI.get() || item == ModItems.HEAVEN_CLEAR_QI.get()
                || item == ModItems.NINGZHEN_CREATION_FRUIT.get() || item == ModItems.BLOOD_TRANSFORMATION_TALISMAN.get());
    }

    public static float naturalStockChance(Item item, float originalChance) {
        // 由 SealedStockScope 对基础概率做二次裁定。
        return SealedStockScope.chance(item, baseNaturalStockChance(item, originalChance));
    }

    private static float baseNaturalStockChance(Item item, float originalChance) {
        BreakthroughLootConfig.Rule rule = BreakthroughLootConfig.rule(item);
        if (rule != null) {
            // Per-item realm caps. Items without an explicit cap get 0, which turns the realm
            // scaling off below.
            double realmCap = item == ModItems.JIEDAN_PILL.get() ? 0.78D
                    : item == ModItems.BLOOD_JIEDAN_PILL.get() ? 0.34D
                    : item == ModItems.ALL_CREATURES_TRUE_BLOOD.get() ? 0.30D
                    : item == ModItems.EARTH_EVIL_QI.get() ? 0.32D
                    : item == ModItems.BLOOD_TRANSFORMATION_TALISMAN.get()
                    || item == ModItems.HEAVEN_CLEAR_QI.get() || item instanceof EternalQiPillItem ? 0.28D
                    : item == ModItems.NINGZHEN_CREATION_FRUIT.get() ? 0.24D : 0.0D;
            // The original chance is expressed as a fraction of the cap, clamped to [0,1]. For
            // example, JIEDAN_PILL at 0.39 gives 0.39 / 0.78 = 0.5. With cap 0 the scale is 1, and
            // originalChance is ignored.
            double realmScale = realmCap == 0.0D ? 1.0D : Math.min(1.0D, Math.max(0.0D, originalChance / realmCap));
            // Multiplies the scale by the configured NPC stock chance and the configured
            // multiplier, each read through ModCommonConfig.lootValue, then clamps to [0,1]. For
            // example, 0.5 × 0.4 × 1.0 = 0.2.
            return (float) Math.min(1.0D, Math.max(0.0D, realmScale * ModCommonConfig.lootValue(rule.npcStockChance())
                    * ModCommonConfig.lootValue(BreakthroughLootConfig.NPC_STOCK_MULTIPLIER)));
        }
        // With no rule, materials keep 2/3 of the original chance (0.3 becomes 0.2) and other
        // items keep it unchanged.
        return isMaterial(item) ? (float) (originalChance * GENERATION_MULTIPLIER) : originalChance;
    }

    /**
     * These are the same eleven items that isMaterial lists by name; enum materials and the pill
     * classes are excluded.
     */
    public static boolean usesOriginalStockCount(Item item) {
        return item == ModItems.ZHUJI_DAN.get() || item == ModItems.BLOOD_SPIRIT_PILL.get()
                || item == ModItems.FOUNDATION_SECRET.get() || item == ModItems.DAO_FOUNDATION_FRUIT.get()
                || item == ModItems.JIEDAN_PILL.get() || item == ModItems.BLOOD_JIEDAN_PILL.get()
                || item == ModItems.ALL_CREATURES_TRUE_BLOOD.get() || item == ModItems.EARTH_EVIL_QI.get() || item == ModItems.HEAVEN_CLEAR_QI.get()
                || item == ModItems.NINGZHEN_CREATION_FRUIT.get() || item == ModItems.BLOOD_TRANSFORMATION_TALISMAN.get();
    }

    public static boolean acceptWeightedDraw(Item item, RandomSource random) {
        BreakthroughLootConfig.Rule rule = BreakthroughLootConfig.rule(item);
        // With a rule, a uniform double draw must fall below the configured acceptance rate scaled
        // by the chest multiplier.
        if (rule != null) return random.m_188500_() < BreakthroughLootConfig.chance(rule.weightedAcceptance(), BreakthroughLootConfig.CHEST_MULTIPLIER);
        // Without a rule, non-materials are always accepted and consume no draw; materials pass
        // two times in three.
        return !isMaterial(item) || random.m_188500_() < GENERATION_MULTIPLIER;
    }

    public boolean eligible(Realm realm) {
        // Only major ranks are compared, so any realm with the same major rank as the minimum
        // qualifies.
        return realm.majorRank() >= minimumRealm.majorRank();
    }

    public static BreakthroughMaterialLoot forItem(Item item) {
        // Linear scan in declaration order; returns null when no constant's item matches.
        for (BreakthroughMaterialLoot rule : values()) if (rule.item() == item) return rule;
        return null;
    }
}
