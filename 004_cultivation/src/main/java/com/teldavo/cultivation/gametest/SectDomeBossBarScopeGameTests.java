package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the dome Qi boss bar's viewer scope follows each player's own spatial relation to
 * the dome.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDomeBossBarScopeGameTests {
    /**
     * Not instantiable; it only holds the static game test below.
     */
    private SectDomeBossBarScopeGameTests() {}

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneDomeBatch",
            m_177047_ = 2L,
            m_177042_ = 40)
    public static void domeBossBarIsScopedToPlayersNearTheDome(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        // Dome centred at (8,8) in test-relative space with radius 4. The "near" probe stands
        // inside the dome; the "far" probe is ~160 blocks away.
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        // Near stands at (9,7), one block off the centre on x and z, about 1.4 blocks away and
        // well inside radius 4.
        ServerPlayer near = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper,
                level,
                "00000000-0000-0000-0000-000000014991",
                "DomeBarNear",
                new BlockPos(9, 3, 7));
        // Far stands at (168,8), 160 blocks from the centre on x, which is forty times the radius.
        ServerPlayer far = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper,
                level,
                "00000000-0000-0000-0000-000000014992",
                "DomeBarFar",
                new BlockPos(168, 3, 8));
        FormationCorePlateBlockEntity core = MirrorWaterCloneGameTestFixtures.prepareProtectionDome(
                helper,
                level,
                corePos,
                flagPos,
                4);
        try {
            // Checked first, so a later failure points at viewer scope rather than at a dome that
            // never went live.
            helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                    "The protection dome must be live before the viewer scope is judged");

            // Predicate: a player inside the dome is a viewer, a distant one is not.
            helper.m_246336_(SectProtectionDomeHandler.isDomeBossBarViewer(core, near),
                    "A player standing inside the dome must be a boss-bar viewer");
            helper.m_246336_(!SectProtectionDomeHandler.isDomeBossBarViewer(core, far),
                    "A player 160 blocks away must not be a boss-bar viewer");

            // Seed the far player into the shown bar, then show it again: the stale viewer
            // must be swept by the reconciliation.
            SectProtectionDomeHandler.showDomeBossBarForGameTest(level, core);
            // Seeding only works on a bar that already exists, so the first show must come before
            // it.
            helper.m_246336_(SectProtectionDomeHandler.seedDomeBossBarViewerForGameTest(level, corePos, far),
                    "The shown bar must exist so a stale viewer can be seeded into it");
            // The expected count of exactly 1 is the seeded far player alone, so the zero after
            // the second show can only come from removing him.
            helper.m_246336_(SectProtectionDomeHandler.domeBossBarViewerCountForGameTest(level, corePos) == 1,
                    "The seeded far player must be counted before the sweep");
            // This second show is the reconciliation pass that is expected to drop the
            // out-of-scope viewer.
            SectProtectionDomeHandler.showDomeBossBarForGameTest(level, core);
            int viewers = SectProtectionDomeHandler.domeBossBarViewerCountForGameTest(level, corePos);
            helper.m_246336_(viewers == 0,
                    "The per-tick reconciliation must sweep a viewer outside the dome's scope; viewers=" + viewers);

            helper.m_177412_();
        } finally {
            // Runs in finally, so both players are removed even when a check above fails.
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, near);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, far);
        }
    }
}
