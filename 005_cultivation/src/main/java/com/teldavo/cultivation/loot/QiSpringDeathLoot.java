package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.item.QiSpringPillItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Copies death drops, keeping 1%-5% of each Qi-Spring pill stack; the percentage is seeded from the UUID and the
 * fractional remainder carries over between stacks. Other stacks are copied unchanged; the source list is not modified.
 */
public final class QiSpringDeathLoot {
    /**
     * This is the seed salt for the per-victim percentage and starting remainder.
     */
    private static final long SEED_SALT = 0x295514953505249L;
    private QiSpringDeathLoot() {}

    public static List<ItemStack> copyForDeath(UUID victim, List<ItemStack> source) {
        // The low half is rotated and a distinct salt is used, so this seed differs from the plain
        // XOR-of-halves NPC seeds.
        RandomSource random = RandomSource.m_216335_(victim.getMostSignificantBits()
                ^ Long.rotateLeft(victim.getLeastSignificantBits(), 21) ^ SEED_SALT);
        int percent = 1 + random.m_188503_(5);
        // The starting remainder is 0-99 and acts as a random rounding offset for the first pill
        // stack.
        long remainder = random.m_188503_(100);
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : source) {
            if (stack.m_41619_()) continue;
            ItemStack copy = stack.m_41777_();
            if (stack.m_41720_() instanceof QiSpringPillItem) {
                // Example: 64 pills at 3% with remainder 50 gives 242, so 2 are kept and 42
                // carries over. The long arithmetic keeps count * percent from overflowing.
                long numerator = (long) stack.m_41613_() * percent + remainder;
                copy.m_41764_((int) (numerator / 100L));
                remainder = numerator % 100L;
            }
            // Pill stacks rounded down to zero are dropped here.
            if (!copy.m_41619_()) result.add(copy);
        }
        return result;
    }
}
