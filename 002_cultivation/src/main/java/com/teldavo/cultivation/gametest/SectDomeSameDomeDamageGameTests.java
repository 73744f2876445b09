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
 * Same-dome damage exemption contract.
 *
 * <p>The attacker-aware {@link SectProtectionDomeHandler#isEntityProtectedByOwnDome}
 * predicate must let an attacker standing inside the victim's own dome through,
 * while an attacker from outside the dome is still rejected and the
 * attacker-less overload keeps protecting the insider.
 *
 * <p>Only pure predicate reads run; the live registered protection dome is
 * cleared in {@code finally} and all probe players are cleaned up.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDomeSameDomeDamageGameTests {

    /**
     * Holder for static game tests only; never instantiated.
     */
    private SectDomeSameDomeDamageGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneDomeBatch",
            m_177047_ = 2L,
            m_177042_ = 40)
    public static void sameDomeAttackerBypassesDomeProtectionQueries(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        // Core at (8,3,8) with its flag two blocks away at (8,3,6). Both are converted through the
        // helper before use, as are the player spots below.
        BlockPos rawCorePos = new BlockPos(8, 3, 8);
        BlockPos rawFlagPos = new BlockPos(8, 3, 6);
        BlockPos corePos = helper.m_177449_(rawCorePos);
        BlockPos flagPos = helper.m_177449_(rawFlagPos);
        // Victim stands inside the dome-on sect's territory; insider shares that
        // dome; outsider is far outside every territory.
        ServerPlayer sameDomeVictim = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000014801", "SameDomeVictim",
                new BlockPos(9, 3, 7));
        // Victim (9,3,7) and insider (7,3,7) are each one block from the core in x and z. The
        // UUIDs only have to differ from each other.
        ServerPlayer sameDomeInsider = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000014802", "SameDomeInsider",
                new BlockPos(7, 3, 7));
        // Fourteen blocks from the core along x. The same player is the attacker in contracts 2
        // and 4.
        ServerPlayer outsideAttacker = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000014803", "SameDomeOutsider",
                new BlockPos(22, 3, 8));
        FormationCorePlateBlockEntity core = MirrorWaterCloneGameTestFixtures.prepareProtectionDome(
                helper, level, corePos, flagPos, 4);
        // Baseline dome Qi; the pure predicate reads below must never spend any.
        long domeQiBefore = core.getCurrentQi();
        try {
            // Checked first, so the negative results in contracts 1 and 4 cannot pass just because
            // no dome exists.
            helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                    "The protection dome must be live before any predicate is judged");
            // ---- Contract 1 — same-dome victim vs same-dome source is NOT
            // dome-protected. ----
            helper.m_246336_(!SectProtectionDomeHandler.isEntityProtectedByOwnDome(sameDomeVictim, sameDomeInsider),
                    "A same-dome attacker must bypass the victim's dome protection (v0.1.938 melee contract, mirrored to spell/AoE sites)");
            // ---- Contract 2 — out-of-dome source vs the same insider IS
            // protected, so the exemption is identity-specific and the predicate
            // is not a blanket pass. ----
            helper.m_246336_(SectProtectionDomeHandler.isEntityProtectedByOwnDome(sameDomeVictim, outsideAttacker),
                    "An outside attacker must still be nullified against a protected insider");
            // ---- Contract 3 — the attacker-less overload stays fully
            // protective. ----
            helper.m_246336_(SectProtectionDomeHandler.isEntityProtectedByOwnDome(sameDomeVictim),
                    "The attacker-less legacy overload must keep protecting the insider");
            // ---- Contract 4 — a victim standing OUTSIDE every dome is never
            // protected. ----
            helper.m_246336_(!SectProtectionDomeHandler.isEntityProtectedByOwnDome(outsideAttacker, sameDomeVictim),
                    "A victim standing outside every dome must never be protected");
            // ---- Contract 5 — the four predicate reads above are side-effect
            // free: they never spend the dome's Qi budget. ----
            helper.m_246336_(core.getCurrentQi() == domeQiBefore,
                    "Pure protection queries must never charge dome Qi; qi=" + core.getCurrentQi() + "/" + domeQiBefore);
            helper.m_177412_();
        } finally {
            // The core is deactivated and the registry is also cleared explicitly, so no live dome
            // from this test reaches later tests in the level.
            core.deactivate();
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, outsideAttacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, sameDomeInsider);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, sameDomeVictim);
        }
    }
}
