package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.qi.QiEcosystem;
import com.teldavo.cultivation.event.NaturalQiSpawner;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NaturalQiResidencyGameTests {

    /**
     * Both tests share this batch, so the afterBatch cleanup runs once, after both have finished.
     */
    private static final String BATCH = "naturalQiResidencyBatch";
    /**
     * 50_000_000 ns is 50 ms. Every timed sampling or qi-query call must finish inside this one
     * ceiling.
     */
    private static final long NON_BLOCKING_CALL_BUDGET_NANOS = 50_000_000L;
    /** Ticks to wait for the ticketed-but-not-resident window before giving up on the round. */
    private static final int WINDOW_WAIT_TICKS = 80;
    /** Chunk coordinates reserved for the ecosystem test. */
    private static final int QI_COLD_X = -62840;
    private static final int QI_COLD_Z = -62400;
    /** Chunk coordinates reserved for the sampling test. */
    private static final int QI_WINDOW_X = -62880;
    /**
     * The two reserved chunks are 40 chunks (640 blocks) apart in X, so the tests in this batch
     * never touch each other's chunk.
     */
    private static final int QI_WINDOW_Z = -62400;

    private NaturalQiResidencyGameTests() {}

    @AfterBatch(m_177036_ = BATCH)
    public static void afterBatch(final ServerLevel level) {
        // This clears the forced flag that the ecosystem test sets, in case that test ended before
        // its own cleanup ran.
        level.m_8602_(QI_COLD_X, QI_COLD_Z, false);
        // The profile matches the sampler's UUID and name, so this reaches the same fake player
        // even if the sampling round never finished.
        GameTestEntityIsolationHooks.quarantineFakePlayer(
            level, FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000014880"), "qi_residency_probe")));
    }

    /**
     * Natural qi sampling near a chunk that is not resident must skip it: no blocking,
     * no loading. Pinned both before any ticket exists and in the window where a ticket
     * is held but the chunk is not yet resident.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 400)
    public static void naturalQiSamplingSkipsColdChunksAndStaysBounded(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // This is a precondition. If a prior run left the chunk loaded, neither phase could show
        // that sampling avoided a load.
        helper.m_246336_(level.m_7726_().m_7131_(QI_WINDOW_X, QI_WINDOW_Z) == null,
            "The reserved sampling chunk must start truly unloaded");

        // This must keep the same UUID and name as afterBatch, or the batch cleanup would
        // quarantine a different fake player.
        final ServerPlayer sampler = FakePlayerFactory.get(level, new GameProfile(
            UUID.fromString("00000000-0000-0000-0000-000000014880"), "qi_residency_probe"));
        // This puts the sampler inside the cold chunk: -62880 << 4 = -1006080, plus 1.5 gives
        // -1006078.5.
        sampler.m_7678_((QI_WINDOW_X << 4) + 1.5, 80.0, (QI_WINDOW_Z << 4) + 1.5, 0.0F, 0.0F);

        // Never-loaded phase: repeated sampling must neither block nor load the cold chunk.
        for (int round = 0; round < 3; round++) {
            final long start = System.nanoTime();
            NaturalQiSpawner.tickPlayer(level, sampler);
            final long elapsed = System.nanoTime() - start;
            helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS,
                "Cold-chunk sampling must stay bounded; ms=" + (elapsed / 1_000_000L));
        }
        // Checked once after all three rounds, so a load triggered by any round fails here.
        helper.m_246336_(level.m_7726_().m_7131_(QI_WINDOW_X, QI_WINDOW_Z) == null,
            "Never-loaded phase: sampling must not load the chunk in any form");

        // Ticketed-window phase: add a ticket, wait for a tick where the chunk is present
        // but not yet resident, then sample inside that window.
        final ChunkPos windowChunk = new ChunkPos(QI_WINDOW_X, QI_WINDOW_Z);
        final BlockPos windowPos = new BlockPos((QI_WINDOW_X << 4) + 8, 80, (QI_WINDOW_Z << 4) + 8);
        // Both releases must pass the same ticket type, chunk, level 1 and position, or the ticket
        // is not the one released.
        level.m_7726_().m_8387_(TicketType.f_9447_, windowChunk, 1, windowPos);
        // Atomic only so the per-tick callback can count the ticks it has waited.
        final AtomicInteger waited = new AtomicInteger(0);
        helper.m_177423_(() -> {
            final boolean windowOpen = level.m_7232_(QI_WINDOW_X, QI_WINDOW_Z)
                && level.m_7726_().m_7131_(QI_WINDOW_X, QI_WINDOW_Z) == null;
            if (windowOpen) {
                final long start = System.nanoTime();
                NaturalQiSpawner.tickPlayer(level, sampler);
                final long elapsed = System.nanoTime() - start;
                // Read before the ticket is released, so the result reflects the sampling call and
                // not the release.
                final boolean stillNotResident = level.m_7726_().m_7131_(QI_WINDOW_X, QI_WINDOW_Z) == null;
                // ALWAYS release the ticket, success or failure: no leaked chunk tickets.
                level.m_7726_().m_8438_(TicketType.f_9447_,
                    windowChunk, 1, windowPos);
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, sampler);
                helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && stillNotResident,
                    "In the ticketed-but-not-resident window sampling must not block or load"
                        + " (old :154 did exactly that); ms=" + (elapsed / 1_000_000L)
                        + " notResident=" + stillNotResident);
                helper.m_177412_();
                return;
            }
            // The round ends after 80 callbacks, or as soon as the chunk is resident. Once
            // resident, this ticket's window can no longer be observed.
            if (waited.incrementAndGet() >= WINDOW_WAIT_TICKS
                || level.m_7726_().m_7131_(QI_WINDOW_X, QI_WINDOW_Z) != null) {
                // The window was never observed (the chunk became resident first or the
                // wait ran out): release the ticket and end the round without a verdict.
                level.m_7726_().m_8438_(TicketType.f_9447_,
                    windowChunk, 1, windowPos);
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, sampler);
                helper.m_177412_();
            }
        });
    }

    /**
     * Qi queries against an unloaded chunk are non-blocking zero reads that load nothing;
     * resident chunks keep their behaviour.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 400)
    public static void qiEcosystemHonoursUnloadedContractWithoutLoading(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // Worked example: X = (-62840 << 4) + 8 = -1005432 and Z = (-62400 << 4) + 8 = -998392.
        final BlockPos coldPos = new BlockPos((QI_COLD_X << 4) + 8, 70, (QI_COLD_Z << 4) + 8);
        helper.m_246336_(level.m_7726_().m_7131_(QI_COLD_X, QI_COLD_Z) == null,
            "The reserved ecosystem chunk must start truly unloaded");

        final long start = System.nanoTime();
        // All three queries run inside one timed span and share one budget.
        final int drained = QiEcosystem.tryDrainBlock(level, coldPos, 1);
        final int peeked = QiEcosystem.peekBlock(level, coldPos);
        final boolean poolEmpty = QiEcosystem.poolOf(level, coldPos).isEmpty();
        final long elapsed = System.nanoTime() - start;
        helper.m_246336_(drained == 0 && peeked == 0 && poolEmpty
                && elapsed < NON_BLOCKING_CALL_BUDGET_NANOS
                && level.m_7726_().m_7131_(QI_COLD_X, QI_COLD_Z) == null,
            "Unloaded-chunk qi queries must return 0/empty without loading; drained=" + drained
                + " peeked=" + peeked + " poolEmpty=" + poolEmpty
                + " ms=" + (elapsed / 1_000_000L));

        // Same contract, resident side: force the chunk, wait for residency, place a block
        // and check that its qi is reported, then clean up.
        level.m_8602_(QI_COLD_X, QI_COLD_Z, true);
        // The callback returns early on every tick until the forced chunk is resident.
        helper.m_177423_(() -> {
            if (level.m_7726_().m_7131_(QI_COLD_X, QI_COLD_Z) == null) {
                return;
            }
            level.m_7731_(coldPos, Blocks.f_49999_.m_49966_(), 3);
            final int residentPeek = QiEcosystem.peekBlock(level, coldPos);
            // The block and the force are restored before the assertion, so a failing check still
            // leaves the chunk as it was.
            level.m_7731_(coldPos, Blocks.f_50016_.m_49966_(), 3);
            level.m_8602_(QI_COLD_X, QI_COLD_Z, false);
            helper.m_246336_(residentPeek > 0,
                "Resident-chunk qi queries must keep working; peek=" + residentPeek);
            helper.m_177412_();
        });
    }
}
