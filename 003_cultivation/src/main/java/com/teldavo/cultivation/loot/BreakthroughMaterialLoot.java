/*
 * Ties each breakthrough material to a lazily fetched item, a minimum realm and three drop
 * chances. eligible gates a material by comparing realm major ranks, and forItem maps an item back
 * to its rule by scanning the constants.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/**
 * 突破材料的掉落规则：宝箱、库存与死亡掉落的概率，以及所需的最低境界。
 */
public enum BreakthroughMaterialLoot {
    /**
     * Going down the list, both chest and stock chances fall, from 0.05 and 0.25 to 0.001 and
     * 0.01; only DHARMA_BONE and DAO_TRACE have a non-zero death chance, 0.05 each.
     */
    NASCENT_PILL(ModItems.NASCENT_BREAKTHROUGH_PILL, Realm.GOLDEN_CORE,
            0.05D, 0.25F, 0.0F),
    HEART_PILL(ModItems.QUESTION_HEART_PILL, Realm.NASCENT_SOUL,
            0.03D, 0.15F, 0.0F),
    VOID_CRYSTAL(ModItems.VOID_CRYSTAL, Realm.SOUL_FORMATION,
            0.01D, 0.05F, 0.0F),
    DHARMA_BONE(ModItems.DHARMA_BONE, Realm.BODY_INTEGRATION,
            0.005D, 0.03F, 0.05F),
    DAO_TRACE(ModItems.DAO_TRACE, Realm.MAHAYANA,
            0.003D, 0.02F, 0.05F),
    TRIBULATION_STONE(ModItems.TRIBULATION_STONE, Realm.TRIBULATION_TRANSCENDENCE,
            0.001D, 0.01F, 0.0F);

    /** 筑基库存的出现概率与数量范围。 */
    public static final float FOUNDATION_STOCK_CHANCE = 0.35F;
    public static final int FOUNDATION_STOCK_MIN = 2;
    public static final int FOUNDATION_STOCK_MAX = 5;

    /** 龙龟掉落虚空晶的概率。 */
    public static final float LONGGUI_VOID_CHANCE = 0.05F;

    /**
     * Held as a Supplier, so the item is only fetched when item() is called, and it is fetched
     * again on each call.
     */
    private final Supplier<Item> item;
    private final Realm minimumRealm;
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

    public double chestChance() {
        return chestChance;
    }

    public float stockChance() {
        return stockChance;
    }

    public float deathChance() {
        return deathChance;
    }

    public boolean eligible(Realm realm) {
        // Only majorRank is compared, so any realm whose major rank equals or exceeds the
        // minimum's passes.
        return realm.majorRank() >= minimumRealm.majorRank();
    }

    /**
     * Compares by identity against each rule's item() in declaration order; any item without a
     * rule returns null, so callers must check the result.
     */
    public static BreakthroughMaterialLoot forItem(Item item) {
        for (BreakthroughMaterialLoot rule : values()) {
            if (rule.item() == item) {
                return rule;
            }
        }
        return null;
    }
}
