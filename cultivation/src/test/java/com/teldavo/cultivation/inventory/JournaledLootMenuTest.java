/*
 * Checks that a shift-click out of a corpse's JournaledLootMenu is one transaction that moves the
 * whole stack or nothing. While the corpse's persistent data holds the
 * FloatingSectInheritance.LOCK flag, the corpse refuses the commit and the player's count of low
 * spirit stones must stay the same. Once the flag is removed, the same click moves all 5 stones.
 * The helpers count the stones and open the menu, and finally closes the menu, discards the
 * corpse, puts the player back and empties his inventory.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.floating.FloatingSectInheritance;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Taking loot from remains is one transaction: it moves whole when the remains accept it, and not at all when they refuse. */
class JournaledLootMenuTest {
    private static int stones(Launcher host) {
        // The number of low spirit stones in the player's inventory, used to measure what a click
        // moved.
        return host.player.m_150109_().m_18947_(ModItems.LOW_SPIRIT_STONE.get());
    }

    private static JournaledLootMenu open(Launcher host, CorpseEntity corpse) {
        // Closing any open menu first makes sure the menu checked below is the one the corpse
        // opens.
        host.player.m_6915_();
        corpse.m_6096_(host.player, InteractionHand.MAIN_HAND);
        return assertInstanceOf(JournaledLootMenu.class, host.player.f_36096_);
    }

    @Test
    void aShiftClickTakesTheStackWholeAndACorpseLockedMeanwhileKeepsItAll() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
        try {
            corpse.m_6034_(19_500.5, 80, 200.5);
            host.level.m_7967_(corpse);
            host.player.m_6034_(19_501.5, 80, 200.5);
            // Puts 5 stones into the corpse's loot, and the result must be true.
            assertTrue(corpse.moveItemIntoLoot(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 5)));
            // The stone count before any click, so leftover stones do not upset the check.
            int before = stones(host);

            JournaledLootMenu menu = open(host, corpse);
            // The corpse is locked after the menu is already open.
            corpse.getPersistentData().m_128379_(FloatingSectInheritance.LOCK, true); // promised to a floating sect meanwhile
            // Menu slot 0 is the corpse's first loot slot.
            menu.m_7648_(host.player, 0);
            assertEquals(before, stones(host), "the refused commit rolls the whole move back");
            assertTrue(corpse.hasLoot());

            corpse.getPersistentData().m_128473_(FloatingSectInheritance.LOCK);
            // With the flag removed, the same click goes through in full.
            menu.m_7648_(host.player, 0);
            assertEquals(before + 5, stones(host));
            assertFalse(corpse.hasLoot());
        } finally {
            host.player.m_6915_();
            corpse.m_146870_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            // Empties the player's whole inventory, including the 5 stones taken.
            host.player.m_150109_().m_6211_();
        }
    }
}
