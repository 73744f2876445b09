/*
 * Runs QiSpringDeathLoot.copyForDeath over one trader stock for twenty fixed victim ids and
 * checks, for each, that the spirit stones drop whole, the pill total falls in a few-percent
 * window, a repeat call gives the same total and no empty stack appears. The stock's own pill
 * total is checked afterwards.
 */
package com.teldavo.cultivation.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A trader's death leaves its goods whole but only one to five in a hundred of its Qi Spring pills, the same each time. */
class QiSpringDeathLootTest {
    private static int pills(List<ItemStack> stacks) {
        return stacks.stream().filter(s -> s.m_150930_(ModItems.PILL_QI_SPRING_LOW.get()) || s.m_150930_(ModItems.PILL_QI_SPRING_MID.get()))
                .mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void otherGoodsDropWholeAndThePillsShrinkToAFewPercentFixedByTheVictim() {
        TestHost.get();
        // Pills total 64 + 64 + 64 + 58 = 314 across two grades; the empty last entry must not
        // reappear in the drops.
        List<ItemStack> stock = List.of(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 40),
                new ItemStack(ModItems.PILL_QI_SPRING_LOW.get(), 64), new ItemStack(ModItems.PILL_QI_SPRING_MID.get(), 64),
                new ItemStack(ModItems.PILL_QI_SPRING_LOW.get(), 64), new ItemStack(ModItems.PILL_QI_SPRING_MID.get(), 58), ItemStack.f_41583_);
        for (int n = 0; n < 20; n++) {
            // Each n gives a distinct, fixed id, so every run checks the same twenty victims.
            UUID victim = new UUID(n * 7919L, n * 104_729L);
            List<ItemStack> drops = QiSpringDeathLoot.copyForDeath(victim, stock);
            // Index 0 relies on copyForDeath keeping the stock's order, with the stones first.
            assertEquals(40, drops.get(0).m_41613_(), "the spirit stones drop whole");
            int kept = pills(drops);
            // 1 % of 314 is 3.14 and 5 % is 15.7; the test widens 3..15 by one each side,
            // accepting 2..16 kept pills.
            assertTrue(kept >= 3 - 1 && kept <= 15 + 1, "1 to 5 percent of 314 pills: " + kept);
            assertEquals(kept, pills(QiSpringDeathLoot.copyForDeath(victim, stock)), "the same victim leaves the same");
            assertTrue(drops.stream().noneMatch(ItemStack::m_41619_), "no empty stacks");
        }
        assertEquals(64 + 64 + 64 + 58, pills(stock), "the trader's own stock is left untouched");
    }
}
