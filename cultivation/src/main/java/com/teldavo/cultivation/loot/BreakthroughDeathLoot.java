package com.teldavo.cultivation.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Copies death drops, thinning the breakthrough materials: each unit of a stack with a
 * BreakthroughMaterialLoot tier survives at that tier's natural death-drop chance. The rolls are
 * seeded from the victim's UUID, so the same body always drops the same. Other stacks are copied
 * unchanged, stacks thinned to nothing are left out, and the source list is not modified.
 */
public final class BreakthroughDeathLoot {
    /** Salt for the per-victim seed, so these rolls differ from the other death-drop rolls. */
    private static final long SEED_SALT = 0x42524B5448524F55L;

    private BreakthroughDeathLoot() {}

    public static List<ItemStack> copyForDeath(UUID victim, List<ItemStack> source) {
        RandomSource random = RandomSource.m_216335_(victim.getMostSignificantBits()
                ^ Long.rotateLeft(victim.getLeastSignificantBits(), 13) ^ SEED_SALT);
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : source) {
            if (stack.m_41619_()) continue;
            ItemStack copy = stack.m_41777_();
            BreakthroughMaterialLoot tier = BreakthroughMaterialLoot.forItem(stack.m_41720_());
            if (tier != null) {
                float chance = tier.naturalDeathChance();
                int kept = 0;
                for (int i = 0; i < stack.m_41613_(); i++) {
                    if (random.m_188501_() < chance) kept++;
                }
                copy.m_41764_(kept);
            }
            if (!copy.m_41619_()) result.add(copy);
        }
        return result;
    }
}
