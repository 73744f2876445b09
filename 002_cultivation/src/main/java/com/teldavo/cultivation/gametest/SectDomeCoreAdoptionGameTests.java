/*
 * Checks whether a sect's saved data adopts a placed formation core plate as the sect's core. Each
 * test builds an isolated generated sect around the plate position, registers a 27 by 27 building
 * centred on it, places the plate, and checks the result after a 30-tick delay. In the first test
 * the building is a protection array and adoption is triggered explicitly, so the plate must
 * become the core. In the second the building is a main hall and the core must stay unset. Each
 * delayed task clears the plate in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDomeCoreAdoptionGameTests {
    /**
     * Passed as each test's m_177043_ value, which puts the adopting test and the guard test in
     * different groups because both use the same relative plate position.
     */
    public static final String BATCH = "sectDomeCoreAdoptionBatch";
    public static final String BATCH_GUARD = "sectDomeCoreAdoptionGuardBatch";

    private static final Logger LOGGER = LogUtils.getLogger();

    private SectDomeCoreAdoptionGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void orphanCoreInsideProtectionArrayBuildingIsAdopted(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos platePos = helper.m_177449_(new BlockPos(4, 4, 4));
        // Each test uses its own seed, and the fixture starts with no core, as the next check
        // confirms.
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 1_590_149_198L, platePos, true, 8);
        helper.m_246336_(data.corePos(sect.id) == null,
                "A fresh generated fixture must start without a registered core");
        // The offset of -13 and the size of 27 give a footprint from -13 to +13 around the plate,
        // centring it inside the building.
        data.registerBuilding(sect.id, "sect_protection_array",
                platePos.m_7918_(-13, 0, -13), 27, 27);
        // Flag 3 updates neighbours and sends the change to clients, so a block entity exists when
        // the delayed task runs.
        level.m_7731_(platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        helper.m_177306_(30L, () -> {
            try {
                BlockEntity blockEntity = level.m_7702_(platePos);
                // Adoption is triggered explicitly here; if the block entity is absent or of
                // another type, no adoption is attempted and the check below fails.
                if (blockEntity instanceof FormationCorePlateBlockEntity plateBe) {
                    data.configureGeneratedArrayCoreIfReady(level, plateBe);
                }
                BlockPos adopted = data.corePos(sect.id);
                helper.m_246336_(platePos.equals(adopted),
                        "The orphan plate must be adopted as the sect core; adopted=" + adopted);
                LOGGER.info("SectDomeCoreAdoption PASS: orphan core adopted sect={} pos={}", sect.id, adopted);
                helper.m_177412_();
            } finally {
                // Runs even when the assertion throws, so the plate never lingers for later tests.
                level.m_7731_(platePos, Blocks.f_50016_.m_49966_(), 3);
            }
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH_GUARD, m_177047_ = 1L, m_177042_ = 80)
    public static void plateOutsideProtectionArrayBuildingIsNeverAdopted(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos platePos = helper.m_177449_(new BlockPos(4, 4, 4));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 1_590_149_199L, platePos, true, 8);
        // The footprint matches the first test and only the building type differs, so any adoption
        // here would come from the type check alone.
        data.registerBuilding(sect.id, "sect_main_hall",
                platePos.m_7918_(-13, 0, -13), 27, 27);
        level.m_7731_(platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        helper.m_177306_(30L, () -> {
            try {
                // No configure call is made here; the core must still be unset after 30 ticks.
                helper.m_246336_(data.corePos(sect.id) == null,
                        "A plate outside the protection-array building must not be adopted");
                LOGGER.info("SectDomeCoreAdoption PASS: non-array building rejected adoption");
                helper.m_177412_();
            } finally {
                level.m_7731_(platePos, Blocks.f_50016_.m_49966_(), 3);
            }
        });
    }
}
