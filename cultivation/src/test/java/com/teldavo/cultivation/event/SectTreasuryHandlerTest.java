/*
 * Checks the treasury handler's event rules against a registered container of an isolated
 * generated sect. Piston and break events are posted on the Forge bus and their outcome is read
 * from cancellation and from SectSavedData. A direct call to rejectTreasuryAutomation shows that
 * goods put straight into a registered container are removed without crediting the warehouse.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.PistonEvent;
import org.junit.jupiter.api.Test;

/** A sect treasury container cannot be moved by a piston; breaking it unregisters it and records the loss. */
class SectTreasuryHandlerTest {
    @Test
    void aPistonAtATreasuryIsStoppedAndABreakUnregistersItWithAnEvent() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(host.level, 2413L,
                new BlockPos(24100, 64, 100), false, 1);
        BlockPos treasury = new BlockPos(24300, 70, 300);
        try {
            // Registration succeeds here even though no block was placed at the position.
            assertTrue(data.registerTreasuryContainer(sect.id, treasury));

            // The piston sits one block west of the treasury. Facing east it pushes toward the
            // treasury and is cancelled; the same piston facing west pushes away and is not.
            PistonEvent.Pre push = new PistonEvent.Pre(host.level, treasury.m_121945_(Direction.WEST), Direction.EAST,
                    PistonEvent.PistonMoveType.EXTEND);
            MinecraftForge.EVENT_BUS.post(push);
            assertTrue(push.isCanceled());
            PistonEvent.Pre away = new PistonEvent.Pre(host.level, treasury.m_121945_(Direction.WEST), Direction.WEST,
                    PistonEvent.PistonMoveType.EXTEND);
            MinecraftForge.EVENT_BUS.post(away);
            assertFalse(away.isCanceled());

            // A break cancelled earlier removes nothing.
            BlockEvent.BreakEvent refused = new BlockEvent.BreakEvent(host.level, treasury, host.level.m_8055_(treasury), host.player);
            // Because the event arrives already cancelled, the handler must leave the registration
            // in place.
            refused.setCanceled(true);
            MinecraftForge.EVENT_BUS.post(refused);
            assertEquals(sect.id, data.treasurySectIdAt(host.level, treasury));

            BlockEvent.BreakEvent broken = new BlockEvent.BreakEvent(host.level, treasury, host.level.m_8055_(treasury), host.player);
            MinecraftForge.EVENT_BUS.post(broken);
            // An uncancelled break goes through, unregisters the position and records exactly one
            // TREASURY_CONTAINER_BROKEN event.
            assertFalse(broken.isCanceled());
            assertNull(data.treasurySectIdAt(host.level, treasury));
            assertEquals(1, data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TREASURY_CONTAINER_BROKEN));
        } finally {
            data.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }

    /**
     * A chest is registered, and 3 items are written straight into its slot 0. The handler's sweep
     * must empty it and leave the warehouse count for that item at 0.
     */
    @Test
    void goodsWrittenStraightIntoATreasuryPropAreScrubbedWithoutCredit() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(host.level, 2254L,
                new BlockPos(225400, 64, 100), false, 1);
        BlockPos treasury = new BlockPos(225400, 70, 104);
        try {
            host.level.m_7731_(treasury, Blocks.f_50087_.m_49966_(), 3);
            assertTrue(data.registerTreasuryContainer(sect.id, treasury));
            Container prop = (Container) host.level.m_7702_(treasury);
            prop.m_6836_(0, new ItemStack(Items.f_42616_, 3));
            // Calling the handler method directly, rather than waiting for a tick, keeps the test
            // to this one sweep.
            SectTreasuryHandler.rejectTreasuryAutomation(host.level, data);
            assertTrue(prop.m_7983_(), "the prop is empty again");
            assertEquals(0, data.warehouseItemCountForGameTest(sect.id, Items.f_42616_));
        } finally {
            host.level.m_7731_(treasury, Blocks.f_50016_.m_49966_(), 3);
            data.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }
}
