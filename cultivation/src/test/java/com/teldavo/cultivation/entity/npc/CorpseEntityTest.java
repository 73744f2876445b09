/*
 * Checks how a slain wandering cultivator's loot reaches its corpse. From 50 low spirit stones the
 * corpse receives 10, while 3 of another item pass whole. Afterwards the cultivator's death-loot
 * snapshot is empty. The take helper counts what the corpse holds by drawing matching stacks until
 * none remain.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A slain NPC's corpse receives a fifth of its spirit stones and the rest of its loot whole. */
class CorpseEntityTest {
    /**
     * Repeatedly takes a matching stack out of the corpse and adds up the counts; it stops at the
     * first empty stack and returns 0 when nothing matches.
     */
    private static int take(CorpseEntity corpse, Item item) {
        int total = 0;
        for (ItemStack stack = corpse.takeLootStack(s -> s.m_150930_(item)); !stack.m_41619_();
                stack = corpse.takeLootStack(s -> s.m_150930_(item))) {
            total += stack.m_41613_();
        }
        return total;
    }

    @Test
    void theCorpseKeepsOneFifthOfTheSpiritStonesAndEveryOtherItem() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
        try {
            npc.m_6034_(42_100.5, 70, 100.5);
            corpse.m_6034_(42_100.5, 70, 100.5);
            npc.m_35311_().m_6211_();
            // With 50 stones, one fifth gives the 10 asserted below.
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 50));
            npc.m_35311_().m_6836_(1, new ItemStack(Items.f_42406_, 3));
            corpse.setupNpcCorpse(npc);
            // The corpse must already be set up from this cultivator before the loot moves.
            assertTrue(npc.moveDeathLootToCorpse(corpse));
            assertEquals(10, take(corpse, ModItems.LOW_SPIRIT_STONE.get()), "50 stones leave 10");
            assertEquals(3, take(corpse, Items.f_42406_), "other loot passes whole");
            assertTrue(npc.currentDeathLootSnapshot().isEmpty(), "the NPC owes nothing now");
        } finally {
            npc.m_146870_();
            corpse.m_146870_();
        }
    }
}
