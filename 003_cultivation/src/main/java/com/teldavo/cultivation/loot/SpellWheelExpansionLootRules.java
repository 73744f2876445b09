/*
 * Sets the chest-only chance for the spell wheel expansion seal and maps a uniform roll to it; the
 * chance is held to the LEGENDARY single-roll band when the class loads.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * 法术轮盘扩容令的天然掉落规则（传说档独立概率，仅箱子来源）。
 */
public final class SpellWheelExpansionLootRules {
    private SpellWheelExpansionLootRules() {
    }

    // =====================================================================
    // 箱子掷骰 — 传说档
    // =====================================================================

    /** 箱子 0.1%（单次掷骰）。 */
    public static final double CHEST_SEAL = NaturalLootRarity.LEGENDARY.singleRoll(0.001);

    public static List<Item> chestItems() {
        return List.of(ModItems.SPELL_WHEEL_EXPANSION_SEAL.get());
    }

    /** [0,1) 线性映射：命中封印区间落封印。 */
    public static @Nullable Item rollChestSeal(double chest) {
        // The seal owns [0, 0.001): 0.0005 returns it, while 0.001, a negative roll or NaN returns
        // null.
        return (chest >= 0.0 && !(chest >= CHEST_SEAL))
                ? ModItems.SPELL_WHEEL_EXPANSION_SEAL.get() : null;
    }
}
