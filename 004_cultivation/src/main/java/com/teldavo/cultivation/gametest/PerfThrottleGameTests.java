package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The shared cadence scaffolding may trade frequency for bounded CPU, but it must never trade a
 * changed truth for a stale answer.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PerfThrottleGameTests {
    /**
     * Every test in this class uses this one batch name.
     */
    private static final String BATCH = "perfThrottleBatch";

    // Chunk coordinates of a chunk reserved for the cold-goal navigation test.
    private static final int NAV_COLD_X = -62920;
    private static final int NAV_COLD_Z = -62400;

    private PerfThrottleGameTests() {
    }

    /**
     * A bit-identical geometry returns the cached result and writes nothing, so a partial write can
     * survive behind an unchanged intent key. The periodic audit must heal a claimed cell that was
     * mutated without reaching the block hooks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void auditReclaimsAClaimedCellMutatedWithoutOnRemove(GameTestHelper helper) {
        // The owner stands at the centre of a block, so the shell is built around a fixed point
        // inside the test cell.
        ServerLevel level = helper.m_177100_();
        ServerPlayer owner = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000151601"), "shield_raw_probe")
        );
        BlockPos local = helper.m_177449_(new BlockPos(4, 14, 4));
        owner.m_7678_(local.m_123341_() + 0.5, local.m_123342_(), local.m_123343_() + 0.5, 0.0F, 0.0F);
        try {
            // Zeroes the reconcile counter so runs left over from earlier tests don't carry into
            // this one.
            PersonalSpiritShieldHandler.drainPersonalReconcileRunsForGameTest();
            PersonalSpiritShieldHandler.BarrierUpdateResult first =
                    PersonalSpiritShieldHandler.armOrdinaryShieldAndUpdateForGameTest(owner);
            Set<BlockPos> shell = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(owner);
            helper.m_246336_(first != null && !shell.isEmpty(),
                    "The ordinary shield must materialise a physical shell");
            // Any shell cell will do; the iteration order doesn't matter to the test.
            BlockPos cell = shell.iterator().next();

            // The raw section write bypasses Block.onRemove, so the cell turns to air while the
            // claim stays recorded.
            LevelChunk chunk = level.m_46745_(cell);
            // The section write takes section-local coordinates, so each axis is masked to 0..15.
            // A negative coordinate works as well, e.g. -3 & 15 = 13.
            chunk.m_183278_(chunk.m_151564_(cell.m_123342_()))
                    .m_62986_(cell.m_123341_() & 15, cell.m_123342_() & 15, cell.m_123343_() & 15,
                            Blocks.f_50016_.m_49966_());
            // This checks the setup: if the claim had been dropped, the heal loop below would
            // prove nothing.
            helper.m_246336_(level.m_8055_(cell).m_60795_()
                            && PersonalSpiritShieldHandler.activeBarrierBlocksForTest(owner).contains(cell),
                    "A raw section write must leave the cell air while the claim is still recorded (no onRemove)");

            // Steady state: nobody touches the geometry. The next full reconcile, at the latest the
            // next audit cycle, must notice and re-place a valid shield block.
            boolean healed = false;
            // Capped at 45 updates so a heal that never comes ends the loop. The count is reported
            // in the failure message to show how many updates a heal took.
            int rounds = 0;
            while (rounds < 45 && !healed) {
                PersonalSpiritShieldHandler.armOrdinaryShieldAndUpdateForGameTest(owner);
                healed = level.m_8055_(cell)
                        .m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
                rounds++;
            }
            helper.m_246336_(healed,
                    "A claimed cell mutated without onRemove must be re-placed within the audit cycle; rounds=" + rounds);
        } finally {
            // Runs even when a check throws, so the shell cells and the fake player don't outlive
            // this test and reach the rest of the batch.
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, owner);
        }
        // Reached only after cleanup, so a pass never leaves barrier cells behind.
        helper.m_177412_();
    }

    /**
     * A standing carrier must not pay a geometry rebuild per tick: bit-identical inputs return the
     * cached result and the full reconcile runs only once. The periodic audit must still notice
     * externally destroyed barrier blocks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void stationaryShieldSkipsRecomputeAndSelfHeals(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer owner = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000014891"), "shield_probe")
        );
        BlockPos local = helper.m_177449_(new BlockPos(4, 14, 4));
        owner.m_7678_(local.m_123341_() + 0.5, local.m_123342_(), local.m_123343_() + 0.5, 0.0F, 0.0F);
        try {
            // Zeroed here, so the single expected run at the count below is the one from the first
            // arming call.
            PersonalSpiritShieldHandler.drainPersonalReconcileRunsForGameTest();

            PersonalSpiritShieldHandler.BarrierUpdateResult first =
                    PersonalSpiritShieldHandler.armOrdinaryShieldAndUpdateForGameTest(owner);
            Set<BlockPos> shell = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(owner);
            helper.m_246336_(first != null && !shell.isEmpty(),
                    "The ordinary shield must materialise a physical shell");

            // Standing still: the same cached instance flows back out.
            for (int round = 0; round < 5; round++) {
                PersonalSpiritShieldHandler.BarrierUpdateResult again =
                        PersonalSpiritShieldHandler.armOrdinaryShieldAndUpdateForGameTest(owner);
                // Identity, not equality: a rebuilt result with equal contents still fails this
                // check.
                helper.m_246336_(again == first,
                        "A bit-identical geometry must return the identical cached result (round " + round + ")");
            }
            // One run from the first update plus none from the five cached rounds gives 1.
            int reconcileRuns = PersonalSpiritShieldHandler.drainPersonalReconcileRunsForGameTest();
            helper.m_246336_(reconcileRuns == 1,
                    "Five stationary updates must run exactly one full reconcile (old code: 6); runs=" + reconcileRuns);

            // External destruction of a desired cell must still heal on the next full reconcile.
            BlockPos broken = shell.iterator().next();
            level.m_7731_(broken, Blocks.f_50016_.m_49966_(), 3);
            PersonalSpiritShieldHandler.BarrierUpdateResult healed =
                    PersonalSpiritShieldHandler.armOrdinaryShieldAndUpdateForGameTest(owner);
            // A new result instance shows that the heal went through a full reconcile and not the
            // cache.
            helper.m_246336_(healed != first
                            && level.m_8055_(broken).m_60713_(
                                    ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                    "An externally broken cell must be healed by the next full reconcile");

            // The permanent-hole tripwire: a desired cell cleared to air by another mod never changes
            // the geometry, so only the audit can notice. It must re-place a valid shield block within
            // one cycle.
            Set<BlockPos> shellNow = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(owner);
            BlockPos probeCell = shellNow.iterator().next();
            // Fill the cell with terrain and let one update see it.
            level.m_7731_(probeCell, Blocks.f_50069_.m_49966_(), 3);
            // Records the result after one update has seen stone in the cell; the move check at
            // the end compares against it.
            PersonalSpiritShieldHandler.BarrierUpdateResult updated =
                    PersonalSpiritShieldHandler.armOrdinaryShieldAndUpdateForGameTest(owner);
            // Clear the terrain to air; the geometry stays unchanged.
            level.m_7731_(probeCell, Blocks.f_50016_.m_49966_(), 3);
            boolean healedBack = false;
            int round = 0;
            while (round < 45 && !healedBack) {
                PersonalSpiritShieldHandler.armOrdinaryShieldAndUpdateForGameTest(owner);
                healedBack = level.m_8055_(probeCell).m_60713_(
                        ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
                round++;
            }
            helper.m_246336_(healedBack,
                    "A desired cell cleared of terrain must be reclaimed within the audit cycle (permanent-hole tripwire)");

            // A genuine geometry change must bypass the cache and rebuild.
            owner.m_7678_(local.m_123341_() + 0.5 + 3, local.m_123342_(), local.m_123343_() + 0.5, 0.0F, 0.0F);
            PersonalSpiritShieldHandler.BarrierUpdateResult moved =
                    PersonalSpiritShieldHandler.armOrdinaryShieldAndUpdateForGameTest(owner);
            helper.m_246336_(moved != updated,
                    "A moved owner must trigger a genuine geometry rebuild");
        } finally {
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, owner);
        }
        // Checked after the finally block, so it sees the state left by clearShieldForTest.
        helper.m_246336_(PersonalSpiritShieldHandler.activeBarrierBlocksForTest(owner).isEmpty(),
                "Cleanup must release every barrier cell");
        helper.m_177412_();
    }

    /**
     * Sixty ticks of the same goal must collapse to at most six real {@code moveTo} calls, the rest
     * skipped by the cooldown.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void journeyNavigationReusesPathsUnderThrottle(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = spawnNavProbe(helper, level, new BlockPos(2, 2, 2));
        BlockPos start = helper.m_177449_(new BlockPos(2, 2, 2));
        // The goal is 40 blocks along X from the start.
        BlockPos goal = start.m_7918_(40, 0, 0);
        // A path must exist, or the backoff would legitimately intervene before the budget matters.
        for (int i = 0; i <= 41; i++) {
            level.m_7731_(start.m_7918_(i, -1, 0), Blocks.f_50069_.m_49966_(), 3);
        }
        // Zeroed so the counters read at issue 60 count only these issues.
        npc.drainSectJourneyNavCounters();

        // Issue the same goal once per tick for sixty ticks, then check the counters.
        AtomicInteger driven = new AtomicInteger(0);
        helper.m_177423_(() -> {
            // After the 60th issue, later invocations of this runnable do nothing.
            if (driven.get() >= 60) {
                return;
            }
            npc.moveOnSectJourney(goal, 0.9);
            // Only the 60th invocation goes on to read the counters and run the checks.
            if (driven.incrementAndGet() < 60) {
                return;
            }
            String line = npc.drainSectJourneyNavCounters();
            // A missing key yields -1, which fails both lower bounds below.
            int issued = counter(line, "issued");
            int skipCd = counter(line, "skipCd");
            npc.m_146870_();
            // 60 issues with at most 6 real ones leaves at least 54 skips; the bound of 50 leaves
            // a small margin.
            helper.m_246336_(issued >= 1 && issued <= 6 && skipCd >= 50,
                    "Sixty identical-goal issues must collapse to <=6 real moveTo calls "
                            + "(old code: 60/60); " + line);
            helper.m_177412_();
        });
    }

    /**
     * A traveller boxed in must back off instead of re-running A* every tick, while a freshly chosen
     * goal must still get through immediately.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 300)
    public static void unreachableGoalBacksOffAndGoalChangePenetrates(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Sealed pit: stone walls on all four sides, a roof and a floor.
        BlockPos pit = helper.m_177449_(new BlockPos(4, 3, 4));
        // Walls at x±1 and z±1 for dy 0..2, a roof at dy 3 and a floor below. This leaves a sealed
        // column one block wide and three tall.
        for (int dy = 0; dy <= 2; dy++) {
            level.m_7731_(pit.m_7918_(1, dy, 0), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(pit.m_7918_(-1, dy, 0), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(pit.m_7918_(0, dy, 1), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(pit.m_7918_(0, dy, -1), Blocks.f_50069_.m_49966_(), 3);
        }
        level.m_7731_(pit.m_7918_(0, 3, 0), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pit.m_7495_(), Blocks.f_50069_.m_49966_(), 3);

        WanderingCultivatorEntity npc = spawnNavProbeAt(helper, level, pit);
        // 20 blocks along X, outside the sealed pit.
        BlockPos goal = pit.m_7918_(20, 0, 0);
        npc.drainSectJourneyNavCounters();

        AtomicInteger driven = new AtomicInteger(0);
        AtomicReference<String> backoffLine = new AtomicReference<>();
        helper.m_177423_(() -> {
            // Invocations 1..100 issue the unreachable goal. Invocation 101 issues a different
            // goal and runs the checks.
            int n = driven.incrementAndGet();
            if (n <= 100) {
                npc.moveOnSectJourney(goal, 0.9);
                if (n == 100) {
                    // Drained at issue 100, so the counters read after issue 101 count that one
                    // issue alone.
                    backoffLine.set(npc.drainSectJourneyNavCounters());
                }
                return;
            }
            // A genuinely different goal must penetrate the backoff in the same tick.
            npc.moveOnSectJourney(goal.m_7918_(0, 0, 25), 0.9);
            String penetration = npc.drainSectJourneyNavCounters();
            String backoff = backoffLine.get();
            int issued = counter(backoff, "issued");
            int unreach = counter(backoff, "unreach");
            int skipBo = counter(backoff, "skipBo");
            int penetrated = counter(penetration, "issued");
            npc.m_146870_();
            // Of 100 issues, at most 16 may be real and at least 40 must be skipped by the
            // backoff.
            helper.m_246336_(unreach >= 1 && skipBo >= 40 && issued <= 16,
                    "A trapped traveller must back off instead of re-running A* every tick "
                            + "(old code: 100/100); " + backoff);
            helper.m_246336_(penetrated >= 1,
                    "A changed goal must penetrate the backoff immediately; " + penetration);
            helper.m_177412_();
        });
    }

    /**
     * Travel toward a goal whose chunk is not resident must never synchronously load it. Path length
     * is unknowable without the chunk, so the gate is wall time: each issue stays bounded and the
     * chunk never materialises.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void nonResidentGoalNeverLoadsSynchronously(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // If the chunk were already present, the final check couldn't tell whether navigation had
        // loaded it.
        helper.m_246336_(level.m_7726_().m_7131_(NAV_COLD_X, NAV_COLD_Z) == null,
                "The reserved nav chunk must start truly unloaded");
        WanderingCultivatorEntity npc = spawnNavProbe(helper, level, new BlockPos(2, 2, 2));
        // Centre block column of the reserved chunk.
        BlockPos coldGoal = new BlockPos((NAV_COLD_X << 4) + 8, 80, (NAV_COLD_Z << 4) + 8);

        npc.drainSectJourneyNavCounters();
        for (int round = 0; round < 20; round++) {
            // Each call is timed separately; 50,000,000 ns is 50 ms.
            long start = System.nanoTime();
            npc.moveOnSectJourney(coldGoal, 0.9);
            long elapsed = System.nanoTime() - start;
            helper.m_246336_(elapsed < 50_000_000L,
                    "Cold-goal navigation must stay bounded; ms=" + (elapsed / 1_000_000L));
        }
        String line = npc.drainSectJourneyNavCounters();
        npc.m_146870_();
        // Checked once, after all 20 issues.
        helper.m_246336_(level.m_7726_().m_7131_(NAV_COLD_X, NAV_COLD_Z) == null,
                "Cold-goal navigation must not load the chunk in any form; " + line);
        helper.m_177412_();
    }

    /**
     * Issues made while airborne must neither touch navigation nor arm a backoff, else the traveller
     * freezes after landing; the first grounded issue must go through at once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void airborneIssueNeverArmsBackoff(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = spawnNavProbe(helper, level, new BlockPos(2, 6, 2));
        // Reverses the true set in spawnNavProbeAt, so the five issues below count as airborne.
        npc.m_6853_(false);
        // A real ground path, so a grounded issue can succeed.
        BlockPos start = helper.m_177449_(new BlockPos(2, 2, 2));
        // i runs 0..21 inclusive, laying 22 stone blocks from the start to one block past the
        // goal.
        for (int i = 0; i <= 21; i++) {
            level.m_7731_(start.m_7918_(i, -1, 0), Blocks.f_50069_.m_49966_(), 3);
        }
        BlockPos goal = start.m_7918_(20, 0, 0);

        npc.drainSectJourneyNavCounters();
        for (int round = 0; round < 5; round++) {
            npc.moveOnSectJourney(goal, 0.9);
        }
        String air = npc.drainSectJourneyNavCounters();
        // The check needs 0, not "absent": a line without either key yields -1 and fails.
        helper.m_246336_(counter(air, "issued") == 0 && counter(air, "unreach") == 0,
                "Airborne issues must neither touch navigation nor arm backoff "
                        + "(broken throttle: unreach=5, 80t freeze after landing); " + air);

        npc.m_6853_(true);
        npc.moveOnSectJourney(goal, 0.9);
        String landed = npc.drainSectJourneyNavCounters();
        npc.m_146870_();
        // Exactly one: the first grounded issue must not be skipped, and it must not be counted
        // twice.
        helper.m_246336_(counter(landed, "issued") == 1,
                "The first grounded issue after landing must go through immediately; " + landed);
        helper.m_177412_();
    }

    private static WanderingCultivatorEntity spawnNavProbe(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos local
    ) {
        // Converts test-local coordinates to absolute ones.
        return spawnNavProbeAt(helper, level, helper.m_177449_(local));
    }

    private static WanderingCultivatorEntity spawnNavProbeAt(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos pos
    ) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // Records the failure, then throws, so no caller gets a null NPC.
        if (npc == null) {
            helper.m_177284_("Nav probe NPC must be creatable");
            throw new IllegalStateException("no npc");
        }
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.m_6853_(true);
        npc.makeEphemeralForGameTest();
        helper.m_246336_(level.m_7967_(npc), "Nav probe must enter the level");
        return npc;
    }

    /** Reads {@code key=value} out of a comma-separated counter line, or -1 if absent. */
    private static int counter(String line, String key) {
        // Splits on "," and then on "=" without trimming, so " key=1" won't match "key". The first
        // matching part wins, and a non-numeric value throws NumberFormatException.
        for (String part : line.split(",")) {
            String[] kv = part.split("=");
            if (kv.length == 2 && kv[0].equals(key)) {
                return Integer.parseInt(kv[1]);
            }
        }
        return -1;
    }
}
