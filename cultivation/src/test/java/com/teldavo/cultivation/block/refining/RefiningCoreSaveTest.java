/*
 * Checks that a refining core read back from its saved tag keeps each stack in the slot it was
 * saved from. Items are placed in input slot 2 and in slot INPUT_SLOTS, the first slot after the
 * inputs. The tag goes into a new entity bound to the same level. Both stacks must return to their
 * own slots, with slot 0 still empty.
 */
package com.teldavo.cultivation.block.refining;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A refining core read back from its save holds each stack in the slot it was saved from. */
class RefiningCoreSaveTest {
    @Test
    void theOutputStaysInItsSlotThroughASave() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(138_400, 64, 20);
        try {
            host.level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) host.level.m_7702_(pos);
            core.getIoContainer().m_6836_(2, new ItemStack(Items.f_42415_, 3));
            core.getIoContainer().m_6836_(RefiningCoreBlockEntity.INPUT_SLOTS, new ItemStack(Items.f_42388_));
            CompoundTag saved = core.m_187480_();

            // A new entity, not the original, reads the tag, so the slots it reports come only
            // from the save.
            RefiningCoreBlockEntity reloaded = new RefiningCoreBlockEntity(pos, host.level.m_8055_(pos));
            reloaded.m_142339_(host.level);
            reloaded.m_142466_(saved);
            assertTrue(reloaded.getIoContainer().m_8020_(RefiningCoreBlockEntity.INPUT_SLOTS).m_150930_(Items.f_42388_),
                    "the output keeps its slot");
            assertTrue(reloaded.getIoContainer().m_8020_(2).m_150930_(Items.f_42415_));
            // Slot 0 staying empty shows the load does not pack stacks toward the front.
            assertTrue(reloaded.getIoContainer().m_8020_(0).m_41619_());
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
