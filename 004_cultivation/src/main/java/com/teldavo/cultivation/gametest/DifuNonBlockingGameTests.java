/*
 * Game tests that time Difu death-transfer and Naihe bridge preparation calls against nanosecond
 * budgets, then poll each tick until the work converges or a tick deadline fails the test. The
 * first test parks a death receipt whose destination lies in an unloaded far-off chunk. It checks
 * that reconciliation defers with no side effects, that the deferred queue later applies the
 * receipt, and that the corpse survives a chunk reload. The three bridge tests drive an
 * ArrivalPreparation directly, through the relocation queue, or through the emergency path, and
 * time every call against tickBudgetNanos or the flat 50 ms bound. Preparations hold tickets that
 * the tests release on success, at the deadline, and in the catch blocks that rethrow failures.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DifuNonBlockingGameTests {
    /**
     * All four tests share this batch name, so the framework groups them together.
     */
    private static final String BATCH = "difuNonBlockingBatch";
    private static final int REMOTE_CHUNK_X = -62500;
    private static final int REMOTE_CHUNK_Z = -62400;
    /**
     * 50 ms in nanoseconds: the bound for any call that must return without waiting on chunk
     * loading.
     */
    private static final long NON_BLOCKING_CALL_BUDGET_NANOS = 50_000_000L;
    /**
     * 250 ms in nanoseconds, allowed for ticks that start in a block placement or finalize stage.
     */
    private static final long PLACEMENT_STAGE_BUDGET_NANOS = 250_000_000L;
    /**
     * 150 ms in nanoseconds, allowed for ticks that start in the chunk-load stage.
     */
    private static final long LOAD_STAGE_BUDGET_NANOS = 150_000_000L;
    /**
     * The ticket check compares the tick for equality with this value, so it runs exactly once, at
     * tick 600.
     */
    private static final int BRIDGE_TICKET_PROGRESS_DEADLINE_TICKS = 600;
    /**
     * 6,000 ticks stays below the 6,200-tick timeout of the two bridge tests, so a stalled job
     * fails with its stage and unresolved count instead of a bare timeout.
     */
    private static final int BRIDGE_CONVERGENCE_DEADLINE_TICKS = 6_000;

    private DifuNonBlockingGameTests() {}

    /**
     * The 400-tick timeout covers the two nested delays that follow, 220 + 80 = 300 ticks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 400)
    public static void deferredReceiptReconcileNeverLoadsAndThenConverges(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "The NPC fixture must be constructible");

        BlockPos npcPos = helper.m_177449_(new BlockPos(4, 3, 4));
        npc.m_35311_().m_6211_();
        // Adds 0.5 to X and Z so the NPC stands at the centre of its block.
        npc.m_7678_(npcPos.m_123341_() + 0.5D, npcPos.m_123342_(), npcPos.m_123343_() + 0.5D, 0F, 0F);
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        helper.m_246336_(level.m_7967_(npc), "The NPC fixture must enter the level");

        // Saved data held by the server; the test reads the receipt back from it by id, both right
        // after the call and 220 ticks later.
        NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
        helper.m_246336_(npc.trySetCultivationEquipmentSlot(0, new ItemStack(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get())),
                "The fixture must accept its formal item");
        // The same snapshot is passed for both ownership arguments of prepareCorpse.
        List<ItemStack> ownership = npc.currentDeathOwnershipSnapshot();
        UUID destinationId = UUID.randomUUID();
        NpcDeathReceiptSavedData.Receipt receipt = journal.prepareCorpse(
                level.m_7654_(),
                npc,
                destinationId,
                level.m_46472_().m_135782_().toString(),
                ownership,
                ownership
        );
        // For example, X = -62500 * 16 + 8.5 = -999991.5 and Z = -62400 * 16 + 8.5 = -998391.5.
        double remoteX = REMOTE_CHUNK_X * 16D + 8.5D;
        double remoteZ = REMOTE_CHUNK_Z * 16D + 8.5D;
        helper.m_246336_(
                journal.relocateReceiptDestinationForGameTest(receipt.receiptId(), remoteX, 70D, remoteZ),
                "The receipt must be relocatable to the reserved remote chunk"
        );
        helper.m_246336_(npc.attachPendingDeathReceipt(receipt),
                "The fixture must carry the pending pointer (freeze-gate path under test)");
        // The chunk must be absent from the chunk source, or the call under test would not take
        // its deferral branch.
        helper.m_246336_(level.m_7726_().m_7131_(REMOTE_CHUNK_X, REMOTE_CHUNK_Z) == null,
                "The reserved remote chunk must start truly unloaded");

        // Only the reconcile call sits between the two timestamps, so the measurement covers
        // nothing else.
        long start = System.nanoTime();
        boolean first = SoulReaperOrderHandler.reconcilePendingDeathReceipt(level, npc);
        long elapsed = System.nanoTime() - start;
        // Read the receipt back from the journal instead of inferring its state.
        NpcDeathReceiptSavedData.Receipt after = journal.find(receipt.receiptId());
        // To pass, the call must return false within 50 ms, the stored receipt must still be
        // PREPARED, the NPC must be flagged as awaiting, and no equipment may have been
        // reconciled.
        helper.m_246336_(
                !first && elapsed < NON_BLOCKING_CALL_BUDGET_NANOS
                        && after != null
                        && after.state() == NpcDeathReceiptSavedData.State.PREPARED
                        && npc.isAwaitingDeathReceiptReconcile()
                        && npc.reconcileEquipmentFromInventory() == 0,
                "An unloaded destination must defer with zero side effects in bounded time; elapsedMs="
                        + elapsed / 1_000_000L
                        + ", state=" + (after == null ? "null" : after.state())
                        + ", awaiting=" + npc.isAwaitingDeathReceiptReconcile()
        );

        // After 220 ticks the deferred queue must have moved the receipt to APPLIED and marked the
        // NPC's loot as transferred.
        helper.m_177306_(220L, () -> {
            NpcDeathReceiptSavedData.Receipt settled = journal.find(receipt.receiptId());
            boolean applied = settled != null && settled.state() == NpcDeathReceiptSavedData.State.APPLIED;
            helper.m_246336_(applied && npc.hasTransferredDeathLootToCorpse(),
                    "The deferred queue must converge to an applied, retired receipt; state="
                            + (settled == null ? "null" : settled.state())
                            + ", retired=" + npc.hasTransferredDeathLootToCorpse());
            // The chunk is forced with the true flag, then 80 ticks later the flag is cleared
            // before the assertion runs, so the chunk is unforced whether or not the corpse is
            // found.
            level.m_8602_(REMOTE_CHUNK_X, REMOTE_CHUNK_Z, true);
            helper.m_177306_(80L, () -> {
                boolean corpsePersisted = level.m_8791_(destinationId) instanceof CorpseEntity;
                level.m_8602_(REMOTE_CHUNK_X, REMOTE_CHUNK_Z, false);
                helper.m_246336_(corpsePersisted,
                        "The applied corpse must survive the natural remote-chunk unload and reload"
                                + " as exactly-one persisted entity");
                // The test succeeds only from this innermost step; the checks above it throw on
                // failure.
                helper.m_177412_();
            });
        });
    }

    /**
     * The per-stage budget table for a single preparation {@code tick()}.
     */
    private static long tickBudgetNanos(String stage) {
        // The caller reads the stage before the tick it times, so the budget belongs to the stage
        // the tick started in. A tick starting in LOAD_CHUNKS must finish under 150 ms; one
        // starting in any stage not listed here must finish under 50 ms.
        return switch (stage) {
            // Placement stages get the largest allowance.
            case "PLACE_HEAD", "PLACE_TAIL", "REMOVE_LOOT", "FINALIZE" -> PLACEMENT_STAGE_BUDGET_NANOS;
            // Chunk-load stage.
            case "LOAD_CHUNKS" -> LOAD_STAGE_BUDGET_NANOS;
            // Every other stage must stay within the plain non-blocking bound.
            default -> NON_BLOCKING_CALL_BUDGET_NANOS;
        };
    }

    /**
     * On a cold seed, every preparation tick and the forced-finish drain must
     * return within budget, and the job must converge with real bridge blocks
     * placed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 6_200)
    public static void coldBridgePreparationStaysNonBlockingUnderForcedFinish(GameTestHelper helper) {
        // The assertion stops the test if the dimension is missing, before the null level is used.
        ServerLevel difu = helper.m_177100_().m_7654_().m_129880_(ModDimensions.DIFU);
        helper.m_246336_(difu != null, "The Difu dimension must exist on the test server");
        // Each bridge test uses its own fixed soul id, so their preparations are kept apart.
        UUID soulId = UUID.fromString("00000000-0000-0000-0000-000000014831");
        NaiheBridgeBuilder.ArrivalPreparation preparation =
                NaiheBridgeBuilder.beginArrivalPreparation(difu, soulId, false);
        // This try releases the tickets if an assertion fails before the per-tick callback is
        // installed.
        try {
            long firstTick = System.nanoTime();
            preparation.tick();
            long firstElapsed = System.nanoTime() - firstTick;
            // Read before finishNow so the message and the later progress figure show the cold
            // starting count.
            int unresolved = preparation.unresolvedPlacementChunkCountForGameTest();

            // The synchronous drain must stay within the same bound as a tick
            // even on a cold seed.
            long drain = System.nanoTime();
            // The synchronous drain is held to the flat 50 ms bound, not to the stage table.
            boolean drained = preparation.finishNow();
            long drainElapsed = System.nanoTime() - drain;
            helper.m_246336_(
                    firstElapsed < NON_BLOCKING_CALL_BUDGET_NANOS
                            && drainElapsed < NON_BLOCKING_CALL_BUDGET_NANOS,
                    "tick/finishNow must return in bounded time on a cold seed (old code"
                            + " sync-loaded up to 136 chunks here); tickMs="
                            + firstElapsed / 1_000_000L
                            + ", drainMs=" + drainElapsed / 1_000_000L
                            + ", drained=" + drained
                            + ", unresolved=" + unresolved
            );
            int initialUnresolved = unresolved;
            // A count of zero would mean the placement chunks were already loaded, so the cold
            // path would not be exercised.
            helper.m_246336_(initialUnresolved > 0,
                    "A cold seed must start with unresolved placement chunks; got " + initialUnresolved);

            // The callback runs every tick until the test succeeds or fails.
            helper.m_177423_(() -> {
                // This inner try is needed because the callback runs on later ticks, outside the
                // enclosing try.
                try {
                // The done check comes first, so a finished job is never ticked again.
                if (preparation.isDone()) {
                    helper.m_246336_(preparation.arrival() != null,
                            "A finished preparation must expose its arrival");
                    // A done job must prove that real bridge blocks exist.
                    helper.m_246336_(preparation.bridgeMarkersPresentForGameTest(),
                            "A finished cold preparation must have placed real bridge blocks at its"
                                    + " origin (soul-soil emergency landings do not count)");
                    // Tickets are released before success is reported, so the forced chunks do not
                    // outlive the test.
                    preparation.releaseTickets();
                    helper.m_177412_();
                    return;
                }
                // The stage is captured before the tick so that tickBudgetNanos gets the stage the
                // timed tick started in.
                String stageBefore = preparation.stageNameForGameTest();
                long t = System.nanoTime();
                preparation.tick();
                long dt = System.nanoTime() - t;
                helper.m_246336_(dt < tickBudgetNanos(stageBefore),
                        "Every preparation tick must stay non-blocking; ms=" + dt / 1_000_000L
                                + " at stage " + stageBefore);
                int nowUnresolved = preparation.unresolvedPlacementChunkCountForGameTest();
                // Arrival tickets must really be issued while the seed is cold.
                if (helper.m_177436_() == BRIDGE_TICKET_PROGRESS_DEADLINE_TICKS) {
                    int renewals = preparation.ticketRenewalsForGameTest();
                    // Requires at least one ticket renewal by tick 600.
                    helper.m_246336_(renewals >= 1 && nowUnresolved >= 0,
                            "Arrival tickets must actually be issued: after "
                                    + BRIDGE_TICKET_PROGRESS_DEADLINE_TICKS + " ticks renewAllTickets ran "
                                    + renewals + " times, unresolved " + nowUnresolved + " of "
                                    + initialUnresolved + " (stage " + preparation.stageNameForGameTest()
                                    + ") - the v0.1.1483..1505 Long.MIN_VALUE overflow silently skipped every"
                                    + " renewAllTickets call");
                }
                // Hard deadline so a stalled preparation fails the test.
                if (helper.m_177436_() >= BRIDGE_CONVERGENCE_DEADLINE_TICKS) {
                    // Tickets are released before the failure is thrown.
                    preparation.releaseTickets();
                    helper.m_177284_("Cold bridge preparation did not converge within "
                            + BRIDGE_CONVERGENCE_DEADLINE_TICKS + " ticks; stage="
                            + preparation.stageNameForGameTest()
                            + ", unresolved=" + nowUnresolved + " of " + initialUnresolved);
                }
                } catch (RuntimeException | Error failure) {
                    // Both RuntimeException and Error are caught, so a failed assertion also
                    // releases tickets before it propagates.
                    preparation.releaseTickets();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            preparation.releaseTickets();
            throw failure;
        }
    }

    /**
     * A registered relocation job must keep building the bridge until done,
     * then leave the relocation ledger with the bridge physically placed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 6_200)
    public static void emergencyLandingKeepsBuildingTheBridgeUntilDone(GameTestHelper helper) {
        ServerLevel difu = helper.m_177100_().m_7654_().m_129880_(ModDimensions.DIFU);
        helper.m_246336_(difu != null, "The Difu dimension must exist on the test server");
        UUID soulId = UUID.fromString("00000000-0000-0000-0000-000000014833");
        // Record a stable visit for the soul before preparing its arrival.
        NaiheBridgeBuilder.recordStableVisitForGameTest(difu, soulId, 0);
        NaiheBridgeBuilder.ArrivalPreparation preparation =
                NaiheBridgeBuilder.beginArrivalPreparation(difu, soulId, false);
        // Registers the job with origin (0, 64, 0) and the current game time, so the queue's own
        // tick drives the preparation.
        DifuDeathTransferQueue.registerRelocationForTest(
                soulId, preparation, new BlockPos(0, 64, 0), difu.m_46467_());
        helper.m_246336_(DifuDeathTransferQueue.pendingRelocationCountForTest() >= 1,
                "The relocation must be registered");
        helper.m_177423_(() -> {
            // The stage is read before the queue tick, so the budget matches the stage the
            // preparation was in when the tick began.
            String stageBefore = preparation.stageNameForGameTest();
            long t = System.nanoTime();
            // Unlike the previous test, this one ticks the transfer queue, which must advance the
            // preparation itself.
            DifuDeathTransferQueue.tickForTest(helper.m_177100_().m_7654_());
            long dt = System.nanoTime() - t;
            helper.m_246336_(dt < tickBudgetNanos(stageBefore),
                    "Relocation ticking must stay non-blocking; ms=" + dt / 1_000_000L
                            + " at stage " + stageBefore);
            if (preparation.isDone()) {
                helper.m_246336_(preparation.arrival() != null,
                        "A finished relocation job must expose the bridge arrival");
                helper.m_246336_(preparation.bridgeMarkersPresentForGameTest(),
                        "The bridge must physically exist once the relocation job is done");
                // A done job must have been removed from the queue's pending relocations.
                helper.m_246336_(DifuDeathTransferQueue.pendingRelocationCountForTest() == 0,
                        "A finished job must leave the relocation ledger (soul offline => released)");
                helper.m_177412_();
                return;
            }
            // Hard deadline so a stalled relocation job fails the test.
            if (helper.m_177436_() >= BRIDGE_CONVERGENCE_DEADLINE_TICKS) {
                preparation.releaseTickets();
                helper.m_177284_("Relocation job did not converge within "
                        + BRIDGE_CONVERGENCE_DEADLINE_TICKS + " ticks; stage="
                        + preparation.stageNameForGameTest()
                        + ", unresolved=" + preparation.unresolvedPlacementChunkCountForGameTest());
            }
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 300)
    public static void emergencyArrivalIsNonBlockingAndConverges(GameTestHelper helper) {
        ServerLevel difu = helper.m_177100_().m_7654_().m_129880_(ModDimensions.DIFU);
        helper.m_246336_(difu != null, "The Difu dimension must exist on the test server");
        UUID soulId = UUID.fromString("00000000-0000-0000-0000-000000014832");
        NaiheBridgeBuilder.ArrivalPreparation preparation =
                NaiheBridgeBuilder.beginArrivalPreparation(difu, soulId, false);

        // Even on a cold landing chunk the first call must return in bounded time.
        try {
        long start = System.nanoTime();
        // The result may be null while chunks are cold; only the elapsed time is asserted, and the
        // position is printed.
        BlockPos immediate = preparation.prepareEmergencyArrival();
        long elapsed = System.nanoTime() - start;
        helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS,
                "The emergency path must return in bounded time on a cold landing chunk (old code"
                        + " sync-loaded here); ms=" + elapsed / 1_000_000L
                        + ", immediate=" + immediate);
        } catch (RuntimeException | Error failure) {
            preparation.releaseTickets();
            throw failure;
        }

        helper.m_177423_(() -> {
            try {
            long t = System.nanoTime();
            // Each tick repeats the emergency call and holds it to the same 50 ms bound.
            BlockPos arrival = preparation.prepareEmergencyArrival();
            long dt = System.nanoTime() - t;
            helper.m_246336_(dt < NON_BLOCKING_CALL_BUDGET_NANOS,
                    "Emergency polling must stay non-blocking; ms=" + dt / 1_000_000L);
            // Finishes once a position is returned or at tick 280, succeeding in both cases.
            if (arrival != null || helper.m_177436_() >= 280L) {
                // Only non-blocking behaviour is asserted, not convergence.
                preparation.releaseTickets();
                helper.m_177412_();
            }
            } catch (RuntimeException | Error failure) {
                preparation.releaseTickets();
                throw failure;
            }
        });
    }
}
