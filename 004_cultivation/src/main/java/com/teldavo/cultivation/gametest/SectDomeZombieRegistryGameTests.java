package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the dome registry is self-healing: a removed dome that is still registered must be
 * evicted by the registry queries instead of being returned.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDomeZombieRegistryGameTests {
    private SectDomeZombieRegistryGameTests() {}

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneDomeBatch",
            m_177047_ = 2L,
            m_177042_ = 40)
    public static void removedDomeIsEvictedFromEveryRegistryQuery(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        // This test places no players; it only queries points against the registry.
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = MirrorWaterCloneGameTestFixtures.prepareProtectionDome(
                helper,
                level,
                corePos,
                flagPos,
                4);
        try {
            // The probe point is the centre of the core block on x and z, one block above it. It
            // sits at the dome centre and so inside radius 4.
            double insideX = corePos.m_123341_() + 0.5D;
            double insideY = corePos.m_123342_() + 1.0D;
            double insideZ = corePos.m_123343_() + 0.5D;
            helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                    "The live dome must be registered after activation");
            // This confirms the probe point is inside while the dome is live. A later null can
            // then only come from eviction, not from a bad point.
            helper.m_246336_(SectProtectionDomeHandler.domeContaining(level, insideX, insideY, insideZ) == core,
                    "The live dome must be returned for an inside point");

            // Remove the block entity, then register it again to reproduce a leaked registry entry.
            core.m_7651_();
            // Registering after removal puts a removed entity back into the registry, so the query
            // below must be what drops it.
            SectProtectionDomeHandler.registerDome(core);

            // A removed dome must never answer the query.
            helper.m_246336_(SectProtectionDomeHandler.domeContaining(level, insideX, insideY, insideZ) == null,
                    "A removed dome must be evicted by the query, not returned as a zombie");
            // Checked after the query, because the eviction is expected to happen inside the query
            // itself.
            helper.m_246336_(!SectProtectionDomeHandler.isDomeRegistered(core),
                    "Self-healing must have removed the zombie from the registry");
            // Idempotent: the eviction path must be safe against an already-clean registry.
            helper.m_246336_(SectProtectionDomeHandler.domeContaining(level, insideX, insideY, insideZ) == null,
                    "Eviction must be idempotent on repeated queries");

            helper.m_177412_();
        } finally {
            // The core was already removed here, so only the registry is cleared, and that runs
            // even when a check fails.
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
    }
}
