/*
 * Buys ordinary items for spirit stones using a fixed table that maps each accepted item to a unit
 * price in one of four stone tiers. The static block fills this table once. priceFor multiplies
 * the unit count by the offered stack size, caps the result at 64 stones of that tier, and returns
 * the ItemStack.f_41583_ constant to refuse an offer. isAccepted and allAccepted pass table
 * entries through the CultivationRandomPools forbidden-loot check, so an item in the table can
 * still be refused.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 百货回收定价表：硬编码单位价格（每个物品换几枚、哪一级的灵石）。
 * 全部走硬编码，不读配置。
 */
public final class SundryPricing {

    /**
     * The value stack's item is the stone tier and its count is the stones paid per single item.
     * These shared stacks are only read, and priceFor builds a new stack each time.
     */
    private static final Map<Item, ItemStack> UNIT_PRICE = new HashMap<>();

    /**
     * A second call for the same item replaces the earlier price.
     */
    private static void put(Item item, Item priceItem, int count) {
        UNIT_PRICE.put(item, new ItemStack(priceItem, count));
    }

    static {
        // Calls .get() on ModItems entries during class initialization, so this class must first
        // be used after those items resolve.
        put(Items.f_42416_, ModItems.LOW_SPIRIT_STONE.get(), 1);
        put(Items.f_41913_, ModItems.LOW_SPIRIT_STONE.get(), 9);
        put(Items.f_151050_, ModItems.LOW_SPIRIT_STONE.get(), 1);
        put(Items.f_42417_, ModItems.LOW_SPIRIT_STONE.get(), 2);
        put(Items.f_41912_, ModItems.LOW_SPIRIT_STONE.get(), 18);
        put(Items.f_151053_, ModItems.LOW_SPIRIT_STONE.get(), 2);
        put(Items.f_42415_, ModItems.MID_SPIRIT_STONE.get(), 1);
        put(Items.f_41959_, ModItems.MID_SPIRIT_STONE.get(), 9);
        put(Items.f_42616_, ModItems.LOW_SPIRIT_STONE.get(), 1);
        put(Items.f_42110_, ModItems.MID_SPIRIT_STONE.get(), 1);
        put(Items.f_42418_, ModItems.SUPREME_SPIRIT_STONE.get(), 1);
        put(Items.f_42419_, ModItems.HIGH_SPIRIT_STONE.get(), 1);
        put(Items.f_42791_, ModItems.SUPREME_SPIRIT_STONE.get(), 9);
        put(Items.f_42451_, ModItems.LOW_SPIRIT_STONE.get(), 1);
        put(Items.f_42153_, ModItems.LOW_SPIRIT_STONE.get(), 9);
        put(Items.f_42534_, ModItems.LOW_SPIRIT_STONE.get(), 1);
        put(Items.f_41854_, ModItems.LOW_SPIRIT_STONE.get(), 9);
        put(Items.f_42525_, ModItems.LOW_SPIRIT_STONE.get(), 1);
        put(Items.f_42054_, ModItems.LOW_SPIRIT_STONE.get(), 4);
        put(Items.f_42584_, ModItems.LOW_SPIRIT_STONE.get(), 5);
        put(Items.f_42545_, ModItems.MID_SPIRIT_STONE.get(), 1);
        put(Items.f_151049_, ModItems.LOW_SPIRIT_STONE.get(), 1);
        put(Items.f_42730_, ModItems.LOW_SPIRIT_STONE.get(), 2);
        put(Items.f_42686_, ModItems.SUPREME_SPIRIT_STONE.get(), 5);

        put(Items.f_42735_, ModItems.HIGH_SPIRIT_STONE.get(), 1);

        // A unit price of 64 already reaches the cap, so any stack of this item pays exactly 64.
        put(Items.f_42104_, ModItems.SUPREME_SPIRIT_STONE.get(), 64);
        put(Items.f_42716_, ModItems.SUPREME_SPIRIT_STONE.get(), 1);
        put(Items.f_42747_, ModItems.HIGH_SPIRIT_STONE.get(), 5);
        put(Items.f_42715_, ModItems.LOW_SPIRIT_STONE.get(), 3);
        put(Items.f_42593_, ModItems.LOW_SPIRIT_STONE.get(), 2);
        put(Items.f_42585_, ModItems.LOW_SPIRIT_STONE.get(), 4);
        put(Items.f_42586_, ModItems.LOW_SPIRIT_STONE.get(), 5);
        put(Items.f_42679_, ModItems.HIGH_SPIRIT_STONE.get(), 1);
        put(Items.f_42714_, ModItems.LOW_SPIRIT_STONE.get(), 2);
        put(Items.f_42748_, ModItems.LOW_SPIRIT_STONE.get(), 5);

        put(Items.f_42436_, ModItems.LOW_SPIRIT_STONE.get(), 5);
        put(Items.f_42437_, ModItems.HIGH_SPIRIT_STONE.get(), 1);
    }

    private SundryPricing() { }

    /**
     * 给定一组百货堆，算出对应的灵石出价堆：单价 × 数量，最多 64 枚；
     * 空堆、未命中或禁收 → 返回 {@link ItemStack#f_41583_} 作为"不收"信号。
     */
    public static ItemStack priceFor(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        // 禁炼的凡俗自然怪物掉落拒收。
        if (CultivationRandomPools.isForbiddenNaturalLootStack(stack)) return ItemStack.f_41583_;
        // Lookup is by item alone, so stack data such as count or tags does not change the unit
        // price.
        ItemStack unit = UNIT_PRICE.get(stack.m_41720_());
        if (unit == null) return ItemStack.f_41583_;
        // With a unit of 9 and a stack of 5 the total is 45. A stack of 8 gives 72, which is
        // capped to 64.
        int total = unit.m_41613_() * stack.m_41613_();
        if (total <= 0) return ItemStack.f_41583_;
        int cappedCount = Math.min(64, total);
        // The stones above 64 are lost, not converted to a higher tier.
        return new ItemStack(unit.m_41720_(), cappedCount);
    }

    /** 判断物品是否在收购表内且不属禁收。 */
    public static boolean isAccepted(Item item) {
        return !CultivationRandomPools.isForbiddenNaturalLootItem(item)
                && UNIT_PRICE.containsKey(item);
    }

    /** 收购表中所有不属禁收的物品。 */
    public static Set<Item> allAccepted() {
        // Returns a new set on each call, so callers may modify it without affecting the table.
        // Iteration order is unspecified.
        Set<Item> out = new HashSet<>();
        for (Item i : UNIT_PRICE.keySet()) {
            if (!CultivationRandomPools.isForbiddenNaturalLootItem(i)) {
                out.add(i);
            }
        }
        return out;
    }
}
