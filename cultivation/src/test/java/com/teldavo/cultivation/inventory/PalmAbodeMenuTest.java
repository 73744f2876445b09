/*
 * Checks PalmAbodeMenu for a garden plan. The menu's open data is an NBT tag with the plan's kind,
 * packed position, identity and revision. Menu slot 0 is the single-token input, and menu slots 1
 * and 2 are inventory slots 9 and 10. Only a matching token goes into the input, and closing the
 * menu gives it back. With no core at the plan's position, both the validity check and build are
 * denied.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class PalmAbodeMenuTest {
    private static PalmAbodeMenu gardenMenu(Launcher host) {
        CompoundTag data = new CompoundTag();
        data.m_128359_("Kind", SectConstructionPlan.Kind.GARDEN.id);
        // The position is stored packed into a long.
        data.m_128356_("Pos", new BlockPos(12010, 64, 10).m_121878_());
        data.m_128362_("Identity", java.util.UUID.randomUUID());
        data.m_128356_("Revision", 1L);
        return new PalmAbodeMenu(3, host.player.m_150109_(), data);
    }

    @Test
    void theInputTakesOneMatchingTokenAndGivesItBackOnClose() {
        Launcher host = TestHost.get();
        Inventory inv = host.player.m_150109_();
        // Copies of inventory slots 9 and 10, put back in finally.
        ItemStack[] saved = {inv.m_8020_(9).m_41777_(), inv.m_8020_(10).m_41777_()};
        try {
            inv.m_6836_(9, new ItemStack(ModItems.PALM_ABODE_ANY.get(), 3));
            inv.m_6836_(10, new ItemStack(ModItems.PALM_ABODES.get(SectConstructionPlan.Kind.RESIDENCE).get()));
            PalmAbodeMenu menu = gardenMenu(host);

            // Menu slot 2 is inventory slot 10, which holds a residence token, so the click moves
            // nothing and the token stays.
            assertTrue(menu.m_7648_(host.player, 2).m_41619_(), "a residence token does not build a garden");
            assertEquals(1, inv.m_8020_(10).m_41613_());
            // Menu slot 1 is inventory slot 9, which holds an any-kind token, so one is taken and
            // 3 drop to 2.
            assertFalse(menu.m_7648_(host.player, 1).m_41619_());
            assertEquals(1, menu.input.m_8020_(0).m_41613_());
            assertEquals(2, inv.m_8020_(9).m_41613_());
            // The input already holds one token, so a second click moves nothing.
            assertTrue(menu.m_7648_(host.player, 1).m_41619_(), "the input holds a single token");

            // Closing the menu returns the input token to slot 9, bringing it back from 2 to 3.
            menu.m_6877_(host.player);
            assertTrue(menu.input.m_8020_(0).m_41619_());
            assertEquals(3, inv.m_8020_(9).m_41613_());
        } finally {
            inv.m_6836_(9, saved[0]);
            inv.m_6836_(10, saved[1]);
        }
    }

    @Test
    void buildingWithoutACoreIsDenied() {
        Launcher host = TestHost.get();
        PalmAbodeMenu menu = gardenMenu(host);
        // With no core at 12010 64 10 the menu is already invalid.
        assertFalse(menu.m_6875_(host.player));
        assertEquals("denied", menu.build());
        // Button 1 is refused as well.
        assertFalse(menu.m_6366_(host.player, 1));
    }
}
