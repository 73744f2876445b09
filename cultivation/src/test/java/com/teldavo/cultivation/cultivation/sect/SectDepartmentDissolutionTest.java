/*
 * Builds a complete alchemy furnace at an isolated sect, reconciles it as the sect's alchemy
 * workshop and ticks departments so a herb order is raised, then breaks one furnace block and
 * ticks again. The first test checks the department turns inactive and its herb requirement drops
 * to zero; the second fills the warehouse first and follows the order's three-stone escrow into
 * the refund overflow and back once a slot frees. Every block placed is kept in placed and
 * cleared, and the sect record removed, in finally.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** When its last furnace breaks, a department's unaccepted shortage order is withdrawn with it. */
class SectDepartmentDissolutionTest {
    @Test
    void aDissolvedAlchemyHallWithdrawsItsUntakenHerbOrder() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(162_300, 100, 20);
        String id = data.createIsolatedGeneratedSectForGameTest(host.level, 162_004L, center, false, 10).id;
        // The core sits two blocks above the centre.
        BlockPos core = center.m_7918_(0, 2, 0);
        BlockState coreState = ModBlocks.ALCHEMY_CORE.get().m_49966_();
        List<BlockPos> placed = new ArrayList<>(List.of(core));
        try {
            host.level.m_7731_(core, coreState, 3);
            // Each required block goes at its offset from the core and is added to placed, so
            // index 0 is the core and index 1 the first required block.
            for (AlchemyFurnaceStructure.RequiredBlock required : AlchemyFurnaceStructure.requiredBlocks(coreState)) {
                host.level.m_7731_(core.m_121955_(required.offset()), required.block().m_49966_(), 3);
                placed.add(core.m_121955_(required.offset()));
            }
            // Reconciling must find a valid workshop at the core for the department to exist.
            assertTrue(data.reconcileLoadedWorkshopForGameTest(host.level, id, SectDepartmentType.ALCHEMY, core));
            data.tickDepartmentsForGameTest(host.level);
            // The first department tick raises a herb order equal to the department's input buffer
            // target.
            assertEquals(SectDepartmentType.ALCHEMY.inputBufferTarget(), data.taskRequiredItemCountForGameTest(id, ModItems.HERB.get()));

            // Removing one required block breaks the furnace, and the next tick dissolves the
            // department.
            host.level.m_7731_(placed.get(1), Blocks.f_50016_.m_49966_(), 3);
            data.tickDepartmentsForGameTest(host.level);
            assertFalse(data.departmentActiveForGameTest(id, SectDepartmentType.ALCHEMY));
            assertEquals(0, data.taskRequiredItemCountForGameTest(id, ModItems.HERB.get()));
        } finally {
            for (BlockPos pos : placed) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            data.removeGeneratedSectRecordForGameTest(id);
        }
    }

    /** The herb order escrows three low stones; withdrawn into a full warehouse they wait in the overflow until a slot frees. */
    @Test
    void aWithdrawnOrdersEscrowWaitsInTheOverflowUntilTheWarehouseHasRoom() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(260_000, 100, 20);
        String id = data.createIsolatedGeneratedSectForGameTest(host.level, 260_001L, center, false, 10).id;
        BlockPos core = center.m_7918_(0, 2, 0);
        BlockState coreState = ModBlocks.ALCHEMY_CORE.get().m_49966_();
        List<BlockPos> placed = new ArrayList<>(List.of(core));
        try {
            host.level.m_7731_(core, coreState, 3);
            for (AlchemyFurnaceStructure.RequiredBlock required : AlchemyFurnaceStructure.requiredBlocks(coreState)) {
                host.level.m_7731_(core.m_121955_(required.offset()), required.block().m_49966_(), 3);
                placed.add(core.m_121955_(required.offset()));
            }
            // Three low spirit stones are put in the warehouse; the first department tick takes
            // all three into the herb order's escrow, leaving zero.
            data.addWarehouseStackForGameTest(id, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
            assertTrue(data.reconcileLoadedWorkshopForGameTest(host.level, id, SectDepartmentType.ALCHEMY, core));
            data.tickDepartmentsForGameTest(host.level);
            assertEquals(0, data.warehouseItemCountForGameTest(id, ModItems.LOW_SPIRIT_STONE.get()));

            // One full stack per warehouse slot leaves no room for the returned stones.
            for (int slot = 0; slot < SectSavedData.WAREHOUSE_CAPACITY; slot++) {
                data.addWarehouseStackForGameTest(id, new ItemStack(Items.f_42594_, 64));
            }
            host.level.m_7731_(placed.get(1), Blocks.f_50016_.m_49966_(), 3);
            data.tickDepartmentsForGameTest(host.level);
            // Withdrawn into a full warehouse, all three stones wait in the escrow refund overflow
            // and none reach the warehouse.
            assertEquals(3, data.systemEscrowRefundItemCountForGameTest(id, ModItems.LOW_SPIRIT_STONE.get()));
            assertEquals(0, data.warehouseItemCountForGameTest(id, ModItems.LOW_SPIRIT_STONE.get()));

            // Removing one stack frees a slot; the next tick moves all three stones into the
            // warehouse and empties the overflow.
            data.removeWarehouseItemsForGameTest(id, Items.f_42594_, 64);
            data.tickDepartmentsForGameTest(host.level);
            assertEquals(0, data.systemEscrowRefundItemCountForGameTest(id, ModItems.LOW_SPIRIT_STONE.get()));
            assertEquals(3, data.warehouseItemCountForGameTest(id, ModItems.LOW_SPIRIT_STONE.get()));
        } finally {
            for (BlockPos pos : placed) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            data.removeGeneratedSectRecordForGameTest(id);
        }
    }
}
