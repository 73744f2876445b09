/*
 * Works out stall purchases on copied inventories so that nothing reaches the player until commit.
 * inventory gives 37 copies, the entries of f_35974_ followed by one from m_21206_, and commit
 * writes that same layout back. plan tries one unit at a time: non-coin prices are taken exactly,
 * all copper-valued prices are summed and paid in coins with change, and the product is inserted.
 * It stops at the first unit that cannot be paid or placed.
 */
package com.teldavo.cultivation.trading;

import com.teldavo.cultivation.registry.ModItems;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class StallTrading {
    private StallTrading() {}

    public static int coinValue(ItemStack stack) {
        // A stack for which m_41782_ is true is never money. Otherwise a string is worth 9 coins
        // and a guan 81, so 2 strings and 3 coins are worth 21.
        if (stack.m_41782_()) return 0;
        if (stack.m_150930_(ModItems.COPPER_COIN.get())) return 1;
        if (stack.m_150930_(ModItems.COIN_STRING.get())) return 9;
        if (stack.m_150930_(ModItems.COIN_GUAN.get())) return 81;
        return 0;
    }

    public static List<ItemStack> inventory(Player player) {
        List<ItemStack> result = new ArrayList<>();
        player.m_150109_().f_35974_.forEach(stack -> result.add(stack.m_41777_()));
        result.add(player.m_21206_().m_41777_());
        return result;
    }

    public static void commit(Player player, List<ItemStack> inventory) {
        // The list must have at least 37 entries: indices 0 to 35 fill the slots and index 36
        // fills slot 0 of f_35976_.
        for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, inventory.get(i));
        player.m_150109_().f_35976_.set(0, inventory.get(36));
        player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
    }

    public static int insert(List<ItemStack> inventory, ItemStack product, int requested) {
        // Limiting to the first 36 entries keeps products out of index 36, the extra entry that
        // commit writes separately.
        return insert(inventory, product, requested, Math.min(36, inventory.size()));
    }

    private static int insert(List<ItemStack> inventory, ItemStack product, int requested, int usableSlots) {
        int remaining = requested;
        // Pass 0 tops up matching stacks and pass 1 fills empty entries. For 70 requested with a
        // matching stack at 60 of 64, pass 0 adds 4, then pass 1 puts 64 in one empty entry and 2
        // in the next. The return value can be less than requested.
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < usableSlots && remaining > 0; i++) {
            ItemStack stack = inventory.get(i);
            if (pass == 0 && !stack.m_41619_() && ItemStack.m_150942_(stack, product)) {
                // The max with 0 keeps an overfull stack from producing a negative move.
                int moved = Math.min(remaining, Math.max(0, stack.m_41741_() - stack.m_41613_()));
                stack.m_41769_(moved); remaining -= moved;
            } else if (pass == 1 && stack.m_41619_()) {
                int moved = Math.min(remaining, product.m_41741_());
                inventory.set(i, product.m_255036_(moved)); remaining -= moved;
            }
        }
        return requested - remaining;
    }

    private static boolean exact(List<ItemStack> inventory, StallAmount price) {
        long have = 0; for (ItemStack stack : inventory) if (price.matches(stack)) have += stack.m_41613_();
        // Nothing is removed when the total is short, and because the price is at most have here,
        // longValueExact cannot throw.
        if (price.count.compareTo(BigInteger.valueOf(have)) > 0) return false;
        long left = price.count.longValueExact();
        // Matching stacks are used up in list order until the price is covered.
        for (ItemStack stack : inventory) if (left > 0 && price.matches(stack)) {
            int n = (int) Math.min(left, stack.m_41613_()); stack.m_41774_(n); left -= n;
        }
        return true;
    }

    private static boolean coins(List<ItemStack> inventory, BigInteger price, int usableSlots) {
        long total = 0; for (ItemStack stack : inventory) total += (long) coinValue(stack) * stack.m_41613_();
        if (price.compareTo(BigInteger.valueOf(total)) > 0) return false;
        long needed = price.longValueExact(), paid = 0;
        // Smaller coins are spent first, each stack rounding up. For a price of 10 with 3 coins
        // and 2 strings, all 3 coins go, then one string, so paid is 12 and change is 2.
        for (int unit : new int[]{1, 9, 81}) for (ItemStack stack : inventory) if (coinValue(stack) == unit && paid < needed) {
            int n = (int) Math.min(stack.m_41613_(), (needed - paid + unit - 1) / unit); stack.m_41774_(n); paid += (long) n * unit;
        }
        long change = paid - needed;
        // Splits with more strings are tried first, each on a fresh copy. Change 20 tries 2
        // strings and 2 coins, then 1 and 11, then 0 and 20. It fails only when no split fits in
        // usableSlots, and then the inventory is left unchanged.
        for (int strings = (int) (change / 9); strings >= 0; strings--) {
            int singles = (int) change - strings * 9;
            List<ItemStack> candidate = inventory.stream().map(ItemStack::m_41777_).collect(Collectors.toCollection(ArrayList::new));
            if (insert(candidate, new ItemStack(ModItems.COIN_STRING.get()), strings, usableSlots) == strings
                    && insert(candidate, new ItemStack(ModItems.COPPER_COIN.get()), singles, usableSlots) == singles) {
                inventory.clear(); inventory.addAll(candidate); return true;
            }
        }
        return false;
    }

    public record Plan(List<ItemStack> inventory, int count) {}

    public static Plan plan(List<ItemStack> source, ItemStack product, BigInteger stock,
                            List<StallAmount> prices, int requested) {
        return plan(source, product, stock, prices, requested, Math.min(36, source.size()));
    }

    public static Plan plan(List<ItemStack> source, ItemStack product, BigInteger stock,
                            List<StallAmount> prices, int requested, int usableSlots) {
        int usable = Math.max(0, Math.min(usableSlots, source.size()));
        List<ItemStack> accepted = source.stream().map(ItemStack::m_41777_).collect(Collectors.toCollection(ArrayList::new));
        // Stock is capped at 64 before intValue, so a very large BigInteger stock still gives at
        // most 64. A requested value of 0 or less skips the loop.
        int count = 0, limit = Math.min(64, Math.min(requested, stock.min(BigInteger.valueOf(64)).intValue()));
        if (prices.isEmpty() || product.m_41619_()) return new Plan(accepted, 0);
        for (int n = 0; n < limit; n++) {
            // Each unit works on a fresh copy of the accepted state, so a unit that fails partway
            // leaves the result of the earlier units intact.
            List<ItemStack> candidate = accepted.stream().map(ItemStack::m_41777_).collect(Collectors.toCollection(ArrayList::new));
            boolean enough = true; BigInteger copper = BigInteger.ZERO;
            for (StallAmount price : prices) {
                // Only copper-valued prices are pooled, so a price set in strings or guan is taken
                // as that exact item.
                if (coinValue(price.item) == 1) copper = copper.add(price.count);
                else if (!exact(candidate, price)) { enough = false; break; }
            }
            if (!enough || copper.signum() > 0 && !coins(candidate, copper, usable)
                    || insert(candidate, product, 1, usable) != 1) break;
            accepted = candidate; count++;
        }
        return new Plan(accepted, count);
    }
}
