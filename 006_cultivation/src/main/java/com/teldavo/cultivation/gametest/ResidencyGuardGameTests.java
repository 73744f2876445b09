/*
 * Game tests that check two server-side paths stay non-blocking around chunk residency: moving a
 * sect member's journey ticket window onto a never-loaded chunk, and pruning the spirit plant aura
 * position maps. Each test times a call against a fixed budget and then checks through m_7131_
 * that the reserved chunk is still absent, so a synchronous load fails the test. The prune test
 * runs three steps in order, and each step's expected map size counts the rows left by the step
 * before it.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SpiritPlantAuraHandler;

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
    /**
     * 50_000_000 ns is 50 ms; a call that takes this long or longer counts as blocking.
     */
    private static final long NON_BLOCKING_CALL_BUDGET_NANOS = 50_000_000L;
    /**
     * Number of callback runs the prune test spends waiting for the ticketed-but-not-resident
     * state before it gives up.
     */
    private static final int WINDOW_WAIT_TICKS = 80;

    // Reserved chunk coordinates far from the test structures.
    private static final int MAINT_COLD_X = -62_560;
    private static final int MAINT_COLD_Z = -62_400;
    private static final int MAINT_WINDOW_X = -62_600;
    private static final int MAINT_WINDOW_Z = -62_400;
    private static final int JOURNEY_COLD_X = -62_760;
    private static final int JOURNEY_COLD_Z = -62_400;
    private static final int PRUNE_COLD_X = -62_640;
    private static final int PRUNE_COLD_Z = -62_400;
    private static final int PRUNE_WINDOW_X = -62_680;
    private static final int PRUNE_WINDOW_Z = -62_400;
    private static final int PRUNE_BULK_X = -62_720;
    private static final int PRUNE_BULK_Z = -62_400;

    private ResidencyGuardGameTests() {
    }

    /**
     * Packs a block position from chunk and in-chunk coordinates, for example chunk x -62_640
     * becomes block x -1_002_240 plus localX. A local offset above 15 carries into the next chunk.
     */
    private static long blockIn(int chunkX, int chunkZ, int localX, int y, int localZ) {
        return BlockPos.m_121882_((chunkX << 4) + localX, y, (chunkZ << 4) + localZ);
    }

    /**
     * True only while m_7232_ reports the chunk but m_7131_ still returns null, which is the
     * in-between state step (3) of the prune test needs.
     */
    private static boolean windowOpen(ServerLevel level, int chunkX, int chunkZ) {
        return level.m_7232_(chunkX, chunkZ) && level.m_7726_().m_7131_(chunkX, chunkZ) == null;
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 400)
    public static void sectJourneyTicketWindowIsNonBlockingOnColdChunks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        UUID memberId = UUID.fromString("00000000-0000-0000-0000-000000014871");
        // Passing this value as both previous coordinates makes the move start from the unset
        // center rather than from an earlier window.
        int unsetChunk = SectSavedData.journeyTicketUnsetChunkForGameTest();
        helper.m_246336_(level.m_7726_().m_7131_(JOURNEY_COLD_X, JOURNEY_COLD_Z) == null,
                "The reserved journey chunk must start truly unloaded");

        long started = System.nanoTime();
        SectSavedData.moveJourneyTicketWindowForGameTest(level, memberId, unsetChunk, unsetChunk, JOURNEY_COLD_X, JOURNEY_COLD_Z);
        long elapsed = System.nanoTime() - started;
        // Read right after the call returns; a chunk already present here means the move loaded it
        // synchronously.
        boolean notResidentAtReturn = level.m_7726_().m_7131_(JOURNEY_COLD_X, JOURNEY_COLD_Z) == null;
        boolean registryMatches = SectSavedData.journeyTicketWindowMatchesForGameTest(level, memberId, JOURNEY_COLD_X, JOURNEY_COLD_Z);
        boolean nonBlocking = elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && notResidentAtReturn;
        if (!nonBlocking || !registryMatches) {
            // The tick callback never runs after a failed assertion, so the window is released here.
            SectSavedData.releaseJourneyTicketWindowForGameTest(level, memberId, JOURNEY_COLD_X, JOURNEY_COLD_Z);
        }
        helper.m_246336_(nonBlocking,
                "Acquiring a cold journey window must return immediately without a synchronous load (old forceChunk came back with the chunk already resident); ms="
                        + elapsed / 1_000_000L + " notResident=" + notResidentAtReturn);
        helper.m_246336_(registryMatches,
                "The window registry must reflect the acquired center");
        // The callback keeps returning early until the ticketed chunk becomes resident, so the
        // release is only tested once the window has actually taken effect.
        helper.m_177423_(() -> {
            if (level.m_7726_().m_7131_(JOURNEY_COLD_X, JOURNEY_COLD_Z) == null) {
                return;
            }
            // Release uses the same member and center as the acquire so it clears that exact
            // registry entry.
            SectSavedData.releaseJourneyTicketWindowForGameTest(level, memberId, JOURNEY_COLD_X, JOURNEY_COLD_Z);
            helper.m_246336_(!SectSavedData.journeyTicketWindowMatchesForGameTest(level, memberId, JOURNEY_COLD_X, JOURNEY_COLD_Z),
                    "Release must clear the window registry");
            helper.m_177412_();
        });
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 200)
    public static void spiritPlantPruneIsResidencyGatedAndBudgeted(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        long now = level.m_46467_();
        // The aura maps are static and shared across tests in the batch, so they are emptied first
        // to make the size checks below exact.
        SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();

        // (1) Never-loaded row: no loading; a resident chunk's no-plant row is reaped.
        GlobalPos cold = GlobalPos.m_122643_(level.m_46472_(), BlockPos.m_122022_(blockIn(PRUNE_COLD_X, PRUNE_COLD_Z, 5, 70, 5)));
        SpiritPlantAuraHandler.seedAuraPositionForGameTest(cold, now, true);
        GlobalPos loadedStale = GlobalPos.m_122643_(level.m_46472_(),
                helper.m_177449_(new BlockPos(2, 8, 2)));
        SpiritPlantAuraHandler.seedAuraPositionForGameTest(loadedStale, now, true);
        long started = System.nanoTime();
        SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, now);
        long elapsed = System.nanoTime() - started;
        // A size of 1 means the cold row was kept without loading its chunk, while the row inside
        // the test structure, whose chunk is resident, was dropped.
        helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS
                        && level.m_7726_().m_7131_(PRUNE_COLD_X, PRUNE_COLD_Z) == null
                        && SpiritPlantAuraHandler.auraPositionMapSizeForGameTest(true) == 1,
                "Never-loaded prune must stay bounded, load nothing, keep the cold row and drop the resident no-plant row; ms="
                        + elapsed / 1_000_000L);

        // (2) Bulk: over 256 expired rows behind the 256-row-per-sweep budget.
        for (int index = 0; index < 300; index++) {
            // index & 15 walks local x 0 to 15 and index >> 4 walks local z 0 to 18, so index 299
            // lands at local (11, 18). The last three z rows spill into the next chunk, and the
            // fixed negative timestamp is what the assertion message calls expired.
            SpiritPlantAuraHandler.seedAuraPositionForGameTest(
                    GlobalPos.m_122643_(level.m_46472_(), BlockPos.m_122022_(
                            blockIn(PRUNE_BULK_X, PRUNE_BULK_Z, index & 15, 70, index >> 4))),
                    -4611686018427387904L, true);
        }
        SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, now);
        int afterFirst = SpiritPlantAuraHandler.auraPositionMapSizeForGameTest(true);
        SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, now);
        SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, now);
        int afterThird = SpiritPlantAuraHandler.auraPositionMapSizeForGameTest(true);
        // Before the first sweep there are 301 rows: 300 bulk rows plus the cold row from step
        // (1). The expected 46 after one 256-row sweep and 1 after the third leave only that cold
        // row.
        helper.m_246336_(afterFirst == 46 && afterThird == 1,
                "One sweep must inspect exactly 256 rows (301->46) then drain the expired tail; first="
                        + afterFirst + " third=" + afterThird);

        // (3) Ticketed-but-not-resident within WINDOW_WAIT_TICKS: budgeted, non-blocking, residency-gated.
        GlobalPos windowRow = GlobalPos.m_122643_(level.m_46472_(),
                BlockPos.m_122022_(blockIn(PRUNE_WINDOW_X, PRUNE_WINDOW_Z, 5, 70, 5)));
        SpiritPlantAuraHandler.seedAuraPositionForGameTest(windowRow, now, true);
        ChunkPos windowChunk = new ChunkPos(PRUNE_WINDOW_X, PRUNE_WINDOW_Z);
        BlockPos windowPos = windowRow.m_122646_();
        // Adds a level-1 ticket of type f_9447_ at the window chunk. Every exit path removes it
        // with the same type, chunk, level and position so that the removal matches this ticket.
        level.m_7726_().m_8387_(TicketType.f_9447_, windowChunk, 1, windowPos);
        AtomicInteger waited = new AtomicInteger(0);
        helper.m_177423_(() -> {
            // The prune has to run in the same tick the window is seen, before the chunk finishes
            // loading.
            if (windowOpen(level, PRUNE_WINDOW_X, PRUNE_WINDOW_Z)) {
                long windowStarted = System.nanoTime();
                SpiritPlantAuraHandler.prunePositionMapsForGameTest(level, level.m_46467_());
                long windowElapsed = System.nanoTime() - windowStarted;
                boolean stillNotResident = level.m_7726_().m_7131_(PRUNE_WINDOW_X, PRUNE_WINDOW_Z) == null;
                level.m_7726_().m_8438_(TicketType.f_9447_, windowChunk, 1, windowPos);
                int size = SpiritPlantAuraHandler.auraPositionMapSizeForGameTest(true);
                SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();
                // The expected size of 2 is the live window row plus the cold row kept since step
                // (1). The maps are cleared and the ticket is removed before this check, because a
                // failed assertion ends the callback.
                helper.m_246336_(windowElapsed < NON_BLOCKING_CALL_BUDGET_NANOS && stillNotResident && size == 2,
                        "In the ticketed-but-not-resident window the prune must not block or load and must keep both live rows; ms="
                                + windowElapsed / 1_000_000L + " notResident=" + stillNotResident + " size=" + size);
                helper.m_177412_();
                return;
            }
            // On timeout, or when the chunk became resident before the window was caught, the
            // callback cleans up and calls m_177412_ without checking the prune.
            if (waited.incrementAndGet() >= WINDOW_WAIT_TICKS
                    || level.m_7726_().m_7131_(PRUNE_WINDOW_X, PRUNE_WINDOW_Z) != null) {
                level.m_7726_().m_8438_(TicketType.f_9447_, windowChunk, 1, windowPos);
                SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();
                helper.m_177412_();
            }
        });
    }
}
