/*
 * Builds an alchemy furnace at an isolated sect, reconciles it as the alchemy workshop and
 * registers one NPC as the sect's only elder, then one department tick must place him in alchemy
 * and leave enforcement with no elder. The finally block discards the elder, clears every placed
 * block and removes the sect record.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A sect's only elder works the alchemy furnace; the Enforcement Hall staffs from those left over. */
class SectDepartmentStaffingTest {
    @Test
    void aLoneElderIsStaffedToAlchemyBeforeEnforcement() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(162_200, 100, 20);
        String id = data.createIsolatedGeneratedSectForGameTest(host.level, 162_003L, center, false, 10).id;
        BlockPos core = center.m_7918_(0, 2, 0);
        BlockState coreState = ModBlocks.ALCHEMY_CORE.get().m_49966_();
        List<BlockPos> placed = new ArrayList<>(List.of(core));
        WanderingCultivatorEntity elder = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            host.level.m_7731_(core, coreState, 3);
            for (AlchemyFurnaceStructure.RequiredBlock required : AlchemyFurnaceStructure.requiredBlocks(coreState)) {
                host.level.m_7731_(core.m_121955_(required.offset()), required.block().m_49966_(), 3);
                placed.add(core.m_121955_(required.offset()));
            }
            // The workshop is reconciled before the elder joins, so the alchemy department exists
            // when staffing runs.
            assertTrue(data.reconcileLoadedWorkshopForGameTest(host.level, id, SectDepartmentType.ALCHEMY, core));
            // Two and a half blocks along x from the centre, at its height.
            elder.m_6034_(162_202.5D, 100.0D, 20.5D);
            host.level.m_7967_(elder);
            // Registered with no hall, so the department he works in is left to the staffing tick.
            data.registerNpcMember(elder, id, SectRole.ELDER, center, null, null, null);
            data.tickDepartmentsForGameTest(host.level);
            // A single tick is enough: the lone elder goes to alchemy, and enforcement gets none.
            assertEquals(1, data.departmentRoleCountForGameTest(id, SectDepartmentType.ALCHEMY, SectRole.ELDER));
            assertEquals(0, data.departmentRoleCountForGameTest(id, SectDepartmentType.ENFORCEMENT, SectRole.ELDER));
        } finally {
            elder.m_146870_();
            for (BlockPos pos : placed) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            data.removeGeneratedSectRecordForGameTest(id);
        }
    }
}
