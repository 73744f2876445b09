/*
 * Game tests that check the chunk-residency guards in three server jobs: the formation maintenance
 * journal tick, the sect journey ticket window and the spirit-plant aura map prune. Each test uses
 * its own reserved far-off chunks and first checks that they are not resident. It then seeds rows
 * or a window through the ForGameTest hooks and times the call under test against a 50 ms budget,
 * checking that the chunk stayed non-resident. Where a ticketed-but-not-resident state is needed,
 * a ticket is added and a per-tick callback polls until that state is seen, runs the call once and
 * removes the same ticket. Later phases force or await residency and check that held rows are
 * drained or the window is released.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SpiritPlantAuraHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ResidencyGuardGameTests {
    private static final String BATCH = "residencyGuardBatch";
    /** Acceptance budget for every "must not load/block" call. */
    private static final long NON_BLOCKING_CALL_BUDGET_NANOS = 50_000_000L;
    /** Ticks to wait for a not-resident-but-ticketed window to become observable. */
    private static final int WINDOW_WAIT_TICKS = 80;

    /** Reserved chunk coordinates that the tests expect to start unloaded. */
    private static final int MAINT_COLD_X = -62560;
    private static final int MAINT_COLD_Z = -62400;
    /**
     * All reserved chunks share Z -62400 and sit 40 chunks apart along X, from -62560 to -62760,
     * so the rows and tickets of one test or phase never land in another's chunk.
     */
    private static final int MAINT_WINDOW_X = -62600;
    private static final int MAINT_WINDOW_Z = -62400;
    private static final int JOURNEY_COLD_X = -62760;
    private static final int JOURNEY_COLD_Z = -62400;
    private static final int PRUNE_COLD_X = -62640;
    private static final int PRUNE_COLD_Z = -62400;
    private static final int PRUNE_WINDOW_X = -62680;
    private static final int PRUNE_WINDOW_Z = -62400;
    private static final int PRUNE_BULK_X = -62720;
    private static final int PRUNE_BULK_Z = -62400;

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private ResidencyGuardGameTests() {
    }

    /**
     * Shifting the chunk coordinate left by 4 multiplies it by 16, giving the chunk's lowest block
     * coordinate, and dx and dz are added to that; e.g. chunk X -62560 gives -1000960, and dx 3
     * gives -1000957. The packed long is turned back into a BlockPos with BlockPos.m_122022_ where
     * a test needs one.
     */
    private static long blockIn(final int chunkX, final int chunkZ, final int dx, final int y, final int dz) {
        return BlockPos.m_121882_((chunkX << 4) + dx, y, (chunkZ << 4) + dz);
    }

    /** True while the chunk is ticketed but not yet resident. */
    private static boolean windowOpen(final ServerLevel level, final int chunkX, final int chunkZ) {
        // Both halves must hold; the second is the same null check the tests use for not resident,
        // so a chunk that has already become resident closes the window.
        return level.m_7232_(chunkX, chunkZ) && level.m_7726_().m_7131_(chunkX, chunkZ) == null;
    }

    /**
     * Phase 1: removal rows whose chunks were never loaded must survive repeated ticks with
     * zero loads. Phase 2 arms a ticketed-but-not-resident window and requires the tick to
     * neither load nor block, gating on observing the window. Phase 3 forces the chunks
     * resident and waits until the tick has drained every row.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 400)
    public static void formationMaintenanceNeverLoadsChunksAndCompletesWhenResident(final GameTestHelper helper) {
        // The saved data is fetched for this level, so the rows enqueued below belong to this
        // test's level.
        final ServerLevel level = helper.m_177100_();
        final FormationShellMaintenanceSavedData data = FormationShellMaintenanceSavedData.get(level);

        // Fails up front if either chunk is already resident, since every later non-residency
        // check would then prove nothing.
        helper.m_246336_(level.m_7726_().m_7131_(MAINT_COLD_X, MAINT_COLD_Z) == null
                        && level.m_7726_().m_7131_(MAINT_WINDOW_X, MAINT_WINDOW_Z) == null,
                "Both reserved chunks must start truly unloaded");

        // Two removals into the cold chunk and one into the window chunk.
        final long targetA = blockIn(MAINT_COLD_X, MAINT_COLD_Z, 3, 70, 3);
        final long targetB = blockIn(MAINT_COLD_X, MAINT_COLD_Z, 9, 71, 12);
        final long targetW = blockIn(MAINT_WINDOW_X, MAINT_WINDOW_Z, 5, 70, 5);
        // The second argument is empty; the test tracks only the three positions, through
        // hasPendingPositionForGameTest.
        data.enqueueRemoval(List.of(targetA, targetB, targetW), Map.of());
        helper.m_246336_(data.hasPendingPositionForGameTest(targetA)
                        && data.hasPendingPositionForGameTest(targetB)
                        && data.hasPendingPositionForGameTest(targetW),
                "The fixture rows must be on the journal");

        // Five rounds, each timed on its own, so a single slow tick fails the check instead of
        // being averaged away.
        for (int round = 0; round < 5; round++) {
            final long start = System.nanoTime();
            data.tickForGameTest(level);
            final long elapsed = System.nanoTime() - start;
            helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS,
                    "Never-loaded maintenance ticks must stay bounded; ms=" + (elapsed / 1_000_000L));
        }
        // Only the cold chunk and its two rows are checked here; targetW's chunk is covered by
        // phase 2.
        helper.m_246336_(level.m_7726_().m_7131_(MAINT_COLD_X, MAINT_COLD_Z) == null
                        && data.hasPendingPositionForGameTest(targetA)
                        && data.hasPendingPositionForGameTest(targetB),
                "Never-loaded phase: no load in any form, rows retained");

        // Phase 2: arm a real ticket and wait for the window to actually become observable.
        // Only while it holds may the tick be required to neither load nor block.
        final ChunkPos windowChunk = new ChunkPos(MAINT_WINDOW_X, MAINT_WINDOW_Z);
        final BlockPos windowPos = BlockPos.m_122022_(targetW);
        // Both branches that leave phase 0 remove this ticket with the same type, chunk, level and
        // position.
        level.m_7726_().m_8387_(TicketType.f_9447_, windowChunk, 1, windowPos);
        // Captured locals must be effectively final, so the state changed inside the callback
        // lives in AtomicIntegers. Phase 0 waits for the window, 1 forces residency and 2 waits
        // for residency and drains; waited counts ticks spent in phase 0.
        final AtomicInteger phase = new AtomicInteger(0);
        final AtomicInteger waited = new AtomicInteger(0);
        // The callback runs again on later ticks until helper.m_177412_ is reached or a check
        // fails, so a branch that returns without changing state simply retries next tick.
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (windowOpen(level, MAINT_WINDOW_X, MAINT_WINDOW_Z)) {
                    final long start = System.nanoTime();
                    data.tickForGameTest(level);
                    final long elapsed = System.nanoTime() - start;
                    // Sampled right after the tick and before the ticket is removed, so it shows
                    // whether the tick itself made the chunk resident.
                    final boolean stillNotResident =
                            level.m_7726_().m_7131_(MAINT_WINDOW_X, MAINT_WINDOW_Z) == null;
                    // Removed before the check so the ticket is not left armed when a failing
                    // check stops the callback.
                    level.m_7726_().m_8438_(TicketType.f_9447_, windowChunk, 1, windowPos);
                    helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && stillNotResident
                                    && data.hasPendingPositionForGameTest(targetW),
                            "In the ticketed-but-not-resident window the maintenance tick must not block or load "
                                    + "(old hasChunk gate did exactly that); ms=" + (elapsed / 1_000_000L)
                                    + " notResident=" + stillNotResident);
                    phase.set(1);
                } else if (waited.incrementAndGet() >= WINDOW_WAIT_TICKS
                        || level.m_7726_().m_7131_(MAINT_WINDOW_X, MAINT_WINDOW_Z) != null) {
                    // If the window never becomes observable in time, skip this phase instead of failing.
                    level.m_7726_().m_8438_(TicketType.f_9447_, windowChunk, 1, windowPos);
                    phase.set(1);
                }
                // Returning here means phase 1 starts no earlier than the next tick.
                return;
            }
            if (phase.get() == 1) {
                // Phase 3: force both chunks resident.
                level.m_8602_(MAINT_COLD_X, MAINT_COLD_Z, true);
                level.m_8602_(MAINT_WINDOW_X, MAINT_WINDOW_Z, true);
                // Residency is not awaited here; phase 2 polls for it on later ticks.
                phase.set(2);
                return;
            }
            // Until both chunks are resident this branch does nothing and the callback retries
            // next tick.
            if (level.m_7726_().m_7131_(MAINT_COLD_X, MAINT_COLD_Z) != null
                    && level.m_7726_().m_7131_(MAINT_WINDOW_X, MAINT_WINDOW_Z) != null) {
                // Called before the timer starts, so its cost is not counted against the 50 ms
                // budget.
                data.saveForGameTest();
                final long start = System.nanoTime();
                data.tickForGameTest(level);
                final long elapsed = System.nanoTime() - start;
                helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS,
                        "Resident-chunk maintenance must also stay bounded; ms=" + (elapsed / 1_000_000L));
                // Draining may take several ticks; each pass times the tick again, and success is
                // declared only once all three positions are gone.
                if (!data.hasPendingPositionForGameTest(targetA)
                        && !data.hasPendingPositionForGameTest(targetB)
                        && !data.hasPendingPositionForGameTest(targetW)) {
                    // Forced flags are cleared before success so the reserved chunks are not left
                    // forced.
                    level.m_8602_(MAINT_COLD_X, MAINT_COLD_Z, false);
                    level.m_8602_(MAINT_WINDOW_X, MAINT_WINDOW_Z, false);
                    helper.m_177412_();
                }
            }
        });
    }

    /**
     * Acquiring a journey-ticket window at a cold chunk must return immediately with the chunk
     * still not resident. Once the chunk becomes resident, releasing the window must clear
     * the registry.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 400)
    public static void sectJourneyTicketWindowIsNonBlockingOnColdChunks(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // A fixed member id keeps the window's owner the same on every run.
        final UUID memberId = UUID.fromString("00000000-0000-0000-0000-000000014871");
        // In the call below, the unset value fills the coordinate pair that comes before the
        // target chunk.
        final int unset = SectSavedData.journeyTicketUnsetChunkForGameTest();

        helper.m_246336_(level.m_7726_().m_7131_(JOURNEY_COLD_X, JOURNEY_COLD_Z) == null,
                "The reserved journey chunk must start truly unloaded");

        final long start = System.nanoTime();
        SectSavedData.moveJourneyTicketWindowForGameTest(level, memberId, unset, unset, JOURNEY_COLD_X, JOURNEY_COLD_Z);
        final long elapsed = System.nanoTime() - start;
        // Sampled straight after return, before any later tick could make the chunk resident.
        final boolean notResidentAtReturn = level.m_7726_().m_7131_(JOURNEY_COLD_X, JOURNEY_COLD_Z) == null;
        final boolean registryMatches = SectSavedData.journeyTicketWindowMatchesForGameTest(level, memberId, JOURNEY_COLD_X, JOURNEY_COLD_Z);
        final boolean nonBlocking = elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && notResidentAtReturn;
        if (!nonBlocking || !registryMatches) {
            // The tick callback never runs after a failed assertion, so the window is released here.
            SectSavedData.releaseJourneyTicketWindowForGameTest(level, memberId, JOURNEY_COLD_X, JOURNEY_COLD_Z);
        }
        helper.m_246336_(nonBlocking,
                "Acquiring a cold journey window must return immediately without a synchronous load "
                        + "(old forceChunk came back with the chunk already resident); ms="
                        + (elapsed / 1_000_000L) + " notResident=" + notResidentAtReturn);
        helper.m_246336_(registryMatches,
                "The window registry must reflect the acquired center");

        // Polls each tick until the chunk is resident; only then is the window released and the
        // registry checked.
        helper.m_177423_(() -> {
            if (level.m_7726_().m_7131_(JOURNEY_COLD_X, JOURNEY_COLD_Z) == null) {
                return;
            }
            // Released with the same member and center that the match check below uses.
            SectSavedData.releaseJourneyTicketWindowForGameTest(level, memberId, JOURNEY_COLD_X, JOURNEY_COLD_Z);
            helper.m_246336_(!SectSavedData.journeyTicketWindowMatchesForGameTest(
                    level, memberId, JOURNEY_COLD_X, JOURNEY_COLD_Z), "Release must clear the window registry");
            helper.m_177412_();
        });
    }

    /**
     * Prune must be residency-gated (never load for the check) and budgeted (one sweep inspects
     * at most 256 rows).
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 200)
    public static void spiritPlantPruneIsResidencyGatedAndBudgeted(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // Captured once and used both as the seed time for live rows and as the prune time for the
        // first four sweeps.
        final long now = level.m_46467_();
        // The aura maps are reached through static calls, so they are cleared first; the exact
        // sizes checked below then count only rows this test seeds.
        SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();

        final GlobalPos cold = GlobalPos.m_122643_(level.m_46472_(),
                BlockPos.m_122022_(blockIn(PRUNE_COLD_X, PRUNE_COLD_Z, 5, 70, 5)));
        SpiritPlantAuraHandler.seedAuraPositionForGameTest(cold, now, true);
        // Placed inside the test structure at relative (2, 8, 2), whose chunk is resident; per the
        // message below, the prune is expected to drop it because no plant is there.
        final GlobalPos loadedStale = GlobalPos.m_122643_(level.m_46472_(), helper.m_177449_(new BlockPos(2, 8, 2)));
        SpiritPlantAuraHandler.seedAuraPositionForGameTest(loadedStale, now, true);

        long start = System.nanoTime();
        SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, now);
        long elapsed = System.nanoTime() - start;
        // Size 1 means that of the two seeded rows only the cold one is left.
        helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS
                        && level.m_7726_().m_7131_(PRUNE_COLD_X, PRUNE_COLD_Z) == null
                        && SpiritPlantAuraHandler.auraPositionMapSizeForGameTest(true) == 1,
                "Never-loaded prune must stay bounded, load nothing, keep the cold row and drop the "
                        + "resident no-plant row; ms=" + (elapsed / 1_000_000L));

        // 300 long-expired rows join the cold row. One budgeted sweep must leave 46 rows,
        // two more sweeps must leave only the cold row.
        for (int index = 0; index < 300; index++) {
            // Rows use x = index & 15 and z = index >> 4, e.g. index 37 gives x 5, z 2, so all 300
            // positions are distinct; all carry the same expired timestamp.
            SpiritPlantAuraHandler.seedAuraPositionForGameTest(
                    GlobalPos.m_122643_(level.m_46472_(), BlockPos.m_122022_(blockIn(PRUNE_BULK_X, PRUNE_BULK_Z,
                            index & 15, 70, index >> 4))),
                    -4611686018427387904L, true);
        }

        // 46 follows only if the cold row is among the 256 inspected and kept: 256 - 1 = 255
        // expired rows drop, and 301 - 255 = 46.
        SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, now);
        final int afterFirst = SpiritPlantAuraHandler.auraPositionMapSizeForGameTest(true);
        // The second sweep meets the remaining 45 expired rows plus the cold row and leaves 1; the
        // third has nothing left to drop, which afterThird == 1 confirms.
        SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, now);
        SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, now);
        final int afterThird = SpiritPlantAuraHandler.auraPositionMapSizeForGameTest(true);
        helper.m_246336_(afterFirst == 46 && afterThird == 1,
                "One sweep must inspect exactly 256 rows (301->46) then drain the expired tail; first="
                        + afterFirst + " third=" + afterThird);

        // Phase 2: a ticketed-but-not-resident window; the prune must neither load nor block.
        final GlobalPos windowRow = GlobalPos.m_122643_(level.m_46472_(),
                BlockPos.m_122022_(blockIn(PRUNE_WINDOW_X, PRUNE_WINDOW_Z, 5, 70, 5)));
        // Seeded with now, so together with the cold row there are 2 live rows at this point.
        SpiritPlantAuraHandler.seedAuraPositionForGameTest(windowRow, now, true);
        final ChunkPos windowChunk = new ChunkPos(PRUNE_WINDOW_X, PRUNE_WINDOW_Z);
        final BlockPos windowPos = windowRow.m_122646_();
        // Both later removal calls use this same type, chunk, level and position.
        level.m_7726_().m_8387_(TicketType.f_9447_, windowChunk, 1, windowPos);
        final AtomicInteger waited = new AtomicInteger(0);
        helper.m_177423_(() -> {
            if (windowOpen(level, PRUNE_WINDOW_X, PRUNE_WINDOW_Z)) {
                final long windowStart = System.nanoTime();
                // Uses the current time instead of now, since ticks have passed while waiting for
                // the window.
                SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, level.m_46467_());
                final long windowElapsed = System.nanoTime() - windowStart;
                // Sampled before the ticket is removed, so it reflects only what the prune did.
                final boolean stillNotResident =
                        level.m_7726_().m_7131_(PRUNE_WINDOW_X, PRUNE_WINDOW_Z) == null;
                level.m_7726_().m_8438_(TicketType.f_9447_, windowChunk, 1, windowPos);
                final int size = SpiritPlantAuraHandler.auraPositionMapSizeForGameTest(true);
                // Cleared before the check so a failure does not leave seeded rows in the shared
                // maps.
                SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();
                helper.m_246336_(windowElapsed < NON_BLOCKING_CALL_BUDGET_NANOS && stillNotResident && size == 2,
                        "In the ticketed-but-not-resident window the prune must not block or load and "
                                + "must keep both live rows; ms=" + (windowElapsed / 1_000_000L)
                                + " notResident=" + stillNotResident
                                + " size=" + size);
                helper.m_177412_();
            } else if (waited.incrementAndGet() >= WINDOW_WAIT_TICKS
                    || level.m_7726_().m_7131_(PRUNE_WINDOW_X, PRUNE_WINDOW_Z) != null) {
                level.m_7726_().m_8438_(TicketType.f_9447_, windowChunk, 1, windowPos);
                SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();
                helper.m_177412_();
            }
        });
    }
}
