/*
 * Runs NpcSpiritStoneDeathLoot.copyForDeath over a mixed drop list for one random NPC id and
 * checks the spirit-stone total, its repeatability for that id, that other items pass through and
 * that the input list is left as it was.
 */
package com.teldavo.cultivation.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class NpcSpiritStoneDeathLootTest {
    /**
     * Totals counts over every spirit-stone stack, so the check does not depend on how
     * copyForDeath splits or groups the stones.
     */
    private static int stones(List<ItemStack> drops) {
        return drops.stream().filter(s -> s.m_150930_(ModItems.LOW_SPIRIT_STONE.get())).mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void aSlainNpcKeepsAFifthOfItsSpiritStonesTheSameWayEveryTime() {
        TestHost.get();
        UUID npc = UUID.randomUUID();
        List<ItemStack> raw = List.of(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 7), new ItemStack(Items.f_42410_, 3),
                new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3), new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 40));
        List<ItemStack> drops = NpcSpiritStoneDeathLoot.copyForDeath(npc, raw);
        int kept = stones(drops);
        // 7 + 3 + 40 = 50 stones and 50 / 5 = 10; taking a fifth of each stack alone would give 1
        // + 0 + 8 = 9, so reaching 10 requires carrying the leftovers across stacks.
        assertEquals(10, kept, "one fifth of the 50 stones, the leftover units carried from stack to stack");
        assertEquals(kept, stones(NpcSpiritStoneDeathLoot.copyForDeath(npc, raw)), "the same NPC always yields the same count");
        assertEquals(3, drops.stream().filter(s -> s.m_150930_(Items.f_42410_)).mapToInt(ItemStack::m_41613_).sum(), "other drops pass as they are");
        // The first raw stack still holds 7, so copyForDeath works on copies.
        assertEquals(7, raw.get(0).m_41613_(), "the raw drops are not changed");
        // A zero-count stone stack produces an empty list rather than a zero-sized stack.
        assertTrue(NpcSpiritStoneDeathLoot.copyForDeath(npc, List.of(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 0))).isEmpty());
    }
}
