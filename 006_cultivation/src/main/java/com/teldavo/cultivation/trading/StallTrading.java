/*
 * Simulates stall purchases on copied item lists and writes back only a plan that has fully
 * succeeded. inventory() snapshots a player into a 37-entry list: 36 main slots, then the m_21206_
 * stack at index 36. planLots then tries one lot at a time on a fresh copy. For each lot it
 * removes non-coin prices exactly, pays copper-valued prices through coins() with change, and
 * inserts the product. commit() copies the accepted list back into the player.
 */
package com.teldavo.cultivation.trading;

import com.teldavo.cultivation.registry.ModItems;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class StallTrading {
    private StallTrading() {}

    /**
     * Value in copper units: 1 for COPPER_COIN, 9 for COIN_STRING, 81 for COIN_GUAN, and 0 for
     * anything else or any stack where m_41782_ holds, so such stacks are never counted or spent
     * as money.
     */
    public static int coinValue(ItemStack item) {
        if (item.m_41782_()) return 0;
        if (item.m_150930_(ModItems.COPPER_COIN.get())) return 1;
        if (item.m_150930_(ModItems.COIN_STRING.get())) return 9;
        if (item.m_150930_(ModItems.COIN_GUAN.get())) return 81;
        return 0;
    }

    /**
     * Every stack is copied, so planning never touches live items; commit() relies on this order,
     * with main slots first and the m_21206_ stack last.
     */
    public static List<ItemStack> inventory(Player player) {
        List<ItemStack> result = new ArrayList<>();
        player.m_150109_().f_35974_.forEach(stack -> result.add(stack.m_41777_()));
        result.add(player.m_21206_().m_41777_());
        return result;
    }

    /**
     * Expects inventory()'s layout with at least 37 entries: indices 0 to 35 return to the main
     * slots and index 36 goes into slot 0 of f_35976_.
     */
    public static void commit(Player player, List<ItemStack> inventory) {
        for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, inventory.get(i));
        player.m_150109_().f_35976_.set(0, inventory.get(36));
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    public static int insert(List<ItemStack> inventory, ItemStack item, int amount) {
        // Only the first 36 entries receive items, so index 36 of an inventory() list is never
        // filled.
        return insert(inventory, item, amount, Math.min(36, inventory.size()));
    }

    /**
     * Changes the list and its stacks in place and returns how many items were placed; callers
     * compare this with the request. Pass 0 tops up stacks that match by m_150942_ before pass 1
     * fills empty slots. For example, 100 items, one match 20 short of its limit and a limit of 64
     * place 20 there, then 64 and 16 in two empty slots.
     */
    private static int insert(List<ItemStack> inventory, ItemStack item, int amount, int slots) {
        int remaining = amount;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < slots && remaining > 0; i++) {
                ItemStack slot = inventory.get(i);
                if (pass == 0 && !slot.m_41619_() && ItemStack.m_150942_(slot, item)) {
                    // Math.max keeps an over-full stack from giving a negative move.
                    int moved = Math.min(remaining, Math.max(0, slot.m_41741_() - slot.m_41613_()));
                    slot.m_41769_(moved);
                    remaining -= moved;
                } else if (pass == 1 && slot.m_41619_()) {
                    int moved = Math.min(remaining, item.m_41741_());
                    inventory.set(i, item.m_255036_(moved));
                    remaining -= moved;
                }
            }
        }
        return amount - remaining;
    }

    /**
     * Checks the total before removing anything, so a shortfall returns false with the list
     * untouched. After the check cost.count fits in a long, so longValueExact cannot throw.
     */
    private static boolean exact(List<ItemStack> inventory, StallAmount cost) {
        long have = 0;
        for (ItemStack stack : inventory) {
            if (cost.matches(stack)) have += stack.m_41613_();
        }
        if (cost.count.compareTo(BigInteger.valueOf(have)) > 0) return false;
        long left = cost.count.longValueExact();
        for (ItemStack stack : inventory) {
            if (left <= 0 || !cost.matches(stack)) continue;
            int n = (int) Math.min(left, stack.m_41613_());
            stack.m_41774_(n);
            left -= n;
        }
        return true;
    }

    // Pays with the smallest coins first, then returns any change as strings and single coins.
    private static boolean coins(List<ItemStack> inventory, BigInteger price, int slots) {
        // Every entry is summed, index 36 included, and a price above the total fails before any
        // stack changes.
        long total = 0;
        for (ItemStack stack : inventory) total += (long) coinValue(stack) * stack.m_41613_();
        if (price.compareTo(BigInteger.valueOf(total)) > 0) return false;
        long needed = price.longValueExact();
        long paid = 0;
        for (int value : new int[]{1, 9, 81}) {
            for (ItemStack stack : inventory) {
                if (coinValue(stack) == value && paid < needed) {
                    // Takes enough coins of this value to cover the rest, rounded up, so the last
                    // value used can overpay. Price 10 with two copper, one string and one guan:
                    // both copper (paid 2), then one string (paid 11); the guan stays and the
                    // change is 1.
                    int n = (int) Math.min(stack.m_41613_(), (needed - paid + value - 1) / value);
                    stack.m_41774_(n);
                    paid += (long) n * value;
                }
            }
        }
        long change = paid - needed;
        // Tries the most strings first, then fewer strings with more singles, each on a fresh
        // copy, until both fit in the first slots entries; change 76 starts at 8 strings and 4
        // singles. On failure the spent coins stay removed from inventory, which planLots then
        // discards.
        for (int strings = (int) (change / 9); strings >= 0; strings--) {
            int singles = (int) (change - strings * 9);
            List<ItemStack> candidate = inventory.stream().map(ItemStack::m_41777_)
                    .collect(Collectors.toCollection(ArrayList::new));
            if (insert(candidate, new ItemStack((ItemLike) ModItems.COIN_STRING.get()), strings, slots) != strings) continue;
            if (insert(candidate, new ItemStack((ItemLike) ModItems.COPPER_COIN.get()), singles, slots) != singles) continue;
            inventory.clear();
            inventory.addAll(candidate);
            return true;
        }
        return false;
    }

    /**
     * The list after count successful lots; with count 0 it equals the source.
     */
    public record Plan(List<ItemStack> inventory, int count) {}

    public static Plan plan(List<ItemStack> source, ItemStack product, BigInteger stock, List<StallAmount> prices, int requested) {
        return plan(source, product, stock, prices, requested, Math.min(36, source.size()));
    }

    public static Plan plan(List<ItemStack> source, ItemStack product, BigInteger stock, List<StallAmount> prices, int requested, int insertionSlots) {
        return planLots(source, product, stock, prices, requested, insertionSlots, 1);
    }

    public static Plan planLots(List<ItemStack> source, ItemStack product, BigInteger stock,
            List<StallAmount> prices, int requested, int insertionSlots, int lotSize) {
        int slots = Math.max(0, Math.min(insertionSlots, source.size()));
        List<ItemStack> accepted = source.stream().map(ItemStack::m_41777_).collect(Collectors.toCollection(ArrayList::new));
        // Sets count 0 unless there are prices, a product, positive stock, a lot size from 1 to
        // MAX_SALE_AMOUNT, and room for one full lot; a lot of 200 with limit 64 needs 4 slots.
        if (prices.isEmpty() || product.m_41619_() || lotSize < 1 || lotSize > TradingStallBlockEntity.MAX_SALE_AMOUNT
                || stock.signum() <= 0 || lotSize > (long) slots * product.m_41741_()) return new Plan(accepted, 0);
        int count = 0;
        // Caps at 64 lots, requested and whole lots in stock: requested 10, stock 25 and lot 4
        // give 6.
        int limit = Math.min(64, Math.min(requested, stock.divide(BigInteger.valueOf(lotSize)).min(BigInteger.valueOf(64)).intValue()));
        for (int n = 0; n < limit; n++) {
            // Each lot works on a copy of the lots accepted so far, and the first failure ends the
            // loop while keeping earlier lots.
            List<ItemStack> candidate = accepted.stream().map(ItemStack::m_41777_).collect(Collectors.toCollection(ArrayList::new));
            boolean enough = true;
            BigInteger copper = BigInteger.ZERO;
            for (StallAmount price : prices) {
                // Prices worth one copper are pooled and paid together by coins(); every other
                // price is removed exactly by exact().
                if (coinValue(price.item) == 1) copper = copper.add(price.count);
                else if (!exact(candidate, price)) { enough = false; break; }
            }
            if (!enough || (copper.signum() > 0 && !coins(candidate, copper, slots))) break;
            if (insert(candidate, product, lotSize, slots) != lotSize) break;
            accepted = candidate;
            count++;
        }
        return new Plan(accepted, count);
    }
}
