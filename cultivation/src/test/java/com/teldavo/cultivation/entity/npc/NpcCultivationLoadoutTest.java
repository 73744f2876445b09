/*
 * Checks that loot an NPC still owes from its cultivation loadout reaches its corpse in stacks
 * that a slot may legally hold. Three non-stacking swords are queued as one oversized stack. After
 * the move, the corpse must yield exactly three single swords, and the NPC's death-loot snapshot
 * must list none.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Loot a dead NPC still owes from its cultivation loadout reaches its corpse split into legal stacks. */
class NpcCultivationLoadoutTest {
    @Test
    void anOversizedLoadoutRecoveryEntersTheCorpseInLegalStacks() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
        try {
            npc.m_6034_(22_100.5, 70, 100.5);
            corpse.m_6034_(22_100.5, 70, 100.5);
            // The recovery is queued before the corpse is set up from this NPC, so it is still
            // owed when the loot is moved.
            npc.addCultivationLoadoutRecoveryForGameTest(new ItemStack(Items.f_42383_, 3)); // swords do not stack
            corpse.setupNpcCorpse(npc);
            assertTrue(npc.moveDeathLootToCorpse(corpse));
            // Each take removes one matching stack, so three takes drain the swords and a fourth
            // finds only an empty stack.
            for (int i = 0; i < 3; i++) {
                assertEquals(1, corpse.takeLootStack(s -> s.m_150930_(Items.f_42383_)).m_41613_(), "one sword a slot");
            }
            assertTrue(corpse.takeLootStack(s -> s.m_150930_(Items.f_42383_)).m_41619_(), "three swords, no more");
            // The snapshot is read after the move, so any sword still listed would mean the NPC
            // was not cleared of what it handed over.
            assertTrue(npc.currentDeathLootSnapshot().stream().noneMatch(s -> s.m_150930_(Items.f_42383_)), "the NPC owes nothing now");
        } finally {
            npc.m_146870_();
            corpse.m_146870_();
        }
    }
}
