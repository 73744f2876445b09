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
 * Checks the dome protection queries: an attacker in the same dome bypasses the victim's
 * protection, an outside attacker does not, and the queries never charge dome Qi.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDomeSameDomeDamageGameTests {
    private SectDomeSameDomeDamageGameTests() {}

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneDomeBatch",
            m_177047_ = 2L,
            m_177042_ = 40)
    public static void sameDomeAttackerBypassesDomeProtectionQueries(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        // Dome centred at (8,8) with radius 4 in test-relative space; the victim stands inside
        // the wall, the insider sits inside as well, the outsider far past the dome bounds.
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        // Victim (9,7) and insider (7,7) are each about 1.4 blocks from the centre, so both are
        // inside radius 4.
        ServerPlayer victim = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper,
                level,
                "00000000-0000-0000-0000-000000014801",
                "SameDomeVictim",
                new BlockPos(9, 3, 7));
        ServerPlayer insider = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper,
                level,
                "00000000-0000-0000-0000-000000014802",
                "SameDomeInsider",
                new BlockPos(7, 3, 7));
        // The outsider at (22,8) is 14 blocks from the centre on x, well past radius 4.
        ServerPlayer outsider = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper,
                level,
                "00000000-0000-0000-0000-000000014803",
                "SameDomeOutsider",
                new BlockPos(22, 3, 8));
        FormationCorePlateBlockEntity core = MirrorWaterCloneGameTestFixtures.prepareProtectionDome(
                helper,
                level,
                corePos,
                flagPos,
                4);
        // Snapshot taken before any query, so the final comparison covers all four protection
        // calls, including the attacker-less overload.
        long domeQiBefore = core.getCurrentQi();
        try {
            // Checked before the predicates, so a false protection result cannot come from a dome
            // that was never registered.
            helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                    "The protection dome must be live before any predicate is judged");

            // Same-dome attacker (an insider): the bypass must clear the victim.
            helper.m_246336_(!SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, insider),
                    "A same-dome attacker must bypass the victim's dome protection (v0.1.938 melee contract, mirrored to spell/AoE sites)");
            // Outside attacker: a victim inside the dome must still be protected.
            helper.m_246336_(SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, outsider),
                    "An outside attacker must still be nullified against a protected insider");
            // The attacker-less overload keeps protecting the insider.
            helper.m_246336_(SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim),
                    "The attacker-less legacy overload must keep protecting the insider");
            // A victim standing outside every dome is never protected.
            helper.m_246336_(!SectProtectionDomeHandler.isEntityProtectedByOwnDome(outsider, victim),
                    "A victim standing outside every dome must never be protected");

            // The queries are pure reads: no Qi charged by the protection scans.
            helper.m_246336_(core.getCurrentQi() == domeQiBefore,
                    "Pure protection queries must never charge dome Qi; qi=" + core.getCurrentQi() + "/" + domeQiBefore);

            // Reached only after every check has held, including the unchanged Qi.
            helper.m_177412_();
        } finally {
            // Cleanup runs even on failure. The core is deactivated and the registry cleared so
            // the dome does not stay live for other tests in the batch. Only then are the players
            // removed.
            core.deactivate();
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, outsider);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, insider);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, victim);
        }
    }
}
