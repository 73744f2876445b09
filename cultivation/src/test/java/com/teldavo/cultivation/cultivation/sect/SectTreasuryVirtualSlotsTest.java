/*
 * Creates a generated sect, places a container block as its registered treasury, adds eight of one
 * item to the warehouse and projects the treasury. It then checks that the block's container stays
 * empty. Next it saves the data to a tag, finds this sect's record in the "sects" list, and checks
 * that treasuryVirtualSchemaVersion is 3. Reloading the tag must then show the eight items in the
 * first virtual slot, and the finally block clears the block and removes the sect record.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The sect warehouse lives only in the saved data: a treasury prop stays empty, and a save carries the virtual schema. */
class SectTreasuryVirtualSlotsTest {
    @Test
    void projectingTheTreasuryLeavesThePropEmptyAndTheSaveCarriesTheVirtualSchema() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        String id = data.createIsolatedGeneratedSectForGameTest(host.level, 162_001L, new BlockPos(162_000, 100, 10), false, 1).id;
        BlockPos treasury = new BlockPos(162_008, 100, 10);
        try {
            host.level.m_7731_(treasury, Blocks.f_50618_.m_49966_(), 3);
            data.registerTreasuryContainer(id, treasury);
            data.addWarehouseStackForGameTest(id, new ItemStack(Items.f_42415_, 8));
            data.projectTreasury(host.level, id);
            // Projection must leave the block's own container empty, even though the warehouse
            // holds eight items.
            assertTrue(((Container) host.level.m_7702_(treasury)).m_7983_(), "the prop holds no warehouse goods");

            // Type 10 selects the compound entries of the list, one per sect.
            ListTag sects = data.m_7176_(new CompoundTag()).m_128437_("sects", 10);
            CompoundTag record = new CompoundTag();
            // Scans for the record whose id matches; if none matches, record stays the empty tag
            // created just above.
            for (int i = 0; i < sects.size(); i++) if (id.equals(sects.m_128728_(i).m_128461_("id"))) record = sects.m_128728_(i);
            assertEquals(3, record.m_128451_("treasuryVirtualSchemaVersion"));
            // A fresh save goes through load, so a count of 8 shows the slot survived
            // serialisation rather than living only in the current object.
            assertEquals(8, SectSavedData.load(data.m_7176_(new CompoundTag())).treasuryVirtualSlots(id).get(0).m_41613_());
        } finally {
            // Removing the block and the sect record here keeps a failed assertion from leaving
            // them for later tests.
            host.level.m_7731_(treasury, Blocks.f_50016_.m_49966_(), 3);
            data.removeGeneratedSectRecordForGameTest(id);
        }
    }
}
