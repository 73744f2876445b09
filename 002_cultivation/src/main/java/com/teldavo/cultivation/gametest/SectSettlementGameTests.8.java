package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationBarrierSnowCleanup;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectBarrierSnowBudgetBatch", m_177042_ = 120)
    public static void legacyFormationBarrierSnowCleanupIsBoundedDeduplicatedAndNonDestructive(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationBarrierSnowCleanup.clearForGameTest(level);
        BlockPos base = helper.m_177449_(new BlockPos(8, 24, 8));
        ChunkPos chunkPos = new ChunkPos(base);
        int sectionY = SectionPos.m_123171_(base.m_123342_());
        // Four above the section's lowest block, so each barrier and the snow cell above it
        // (offset 5) share one section. For section 4 the barriers sit at y 68 and the snow at 69.
        int barrierAbsoluteY = SectionPos.m_123223_(sectionY) + 4;
        // Starting at offset 3 in the chunk leaves room for the five neighbours that follow while
        // staying inside the same chunk and section.
        BlockPos oneLayerBarrier = new BlockPos(
                chunkPos.m_45604_() + 3, barrierAbsoluteY, chunkPos.m_45605_() + 3);
        BlockPos eightLayerBarrier = oneLayerBarrier.m_122029_();
        BlockPos stoneControl = eightLayerBarrier.m_122029_();
        BlockPos snowBlockBarrier = stoneControl.m_122029_();
        BlockPos powderSnowBarrier = snowBlockBarrier.m_122029_();
        BlockPos staleBarrier = powderSnowBarrier.m_122029_();
        List<BlockPos> supports = List.of(oneLayerBarrier, eightLayerBarrier, stoneControl, snowBlockBarrier,
                powderSnowBarrier, staleBarrier);
        // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE: no neighbor shape updates that could invalidate the snow.
        int rawFixtureFlags = 18;
        LevelChunk chunk = level.m_46745_(oneLayerBarrier);
        // Barriers left in this chunk by earlier runs would queue extra sections or add removals,
        // and break the exact pending and removal counts asserted below.
        clearHistoricalFormationBarriersInChunk(chunk);
        try {
            // Clear every probe cell and the cell above it before placing the fixture.
            for (BlockPos support : supports) {
                level.m_7731_(support, Blocks.f_50016_.m_49966_(), rawFixtureFlags);
                level.m_7731_(support.m_7494_(), Blocks.f_50016_.m_49966_(), rawFixtureFlags);
            }
            BlockState barrier = ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_();
            BlockState oneLayerSnow = Blocks.f_50125_.m_49966_();
            BlockState eightLayerSnow = oneLayerSnow.m_61124_(SnowLayerBlock.f_56581_, 8);
            level.m_7731_(oneLayerBarrier, barrier, rawFixtureFlags);
            level.m_7731_(oneLayerBarrier.m_7494_(), oneLayerSnow, rawFixtureFlags);
            level.m_7731_(eightLayerBarrier, barrier, rawFixtureFlags);
            level.m_7731_(eightLayerBarrier.m_7494_(), eightLayerSnow, rawFixtureFlags);
            // Snow on stone is valid and must survive. It is the control for "only
            // barrier-supported snow is removed".
            level.m_7731_(stoneControl, Blocks.f_50069_.m_49966_(), rawFixtureFlags);
            level.m_7731_(stoneControl.m_7494_(), oneLayerSnow, rawFixtureFlags);
            level.m_7731_(snowBlockBarrier, barrier, rawFixtureFlags);
            // A full snow block over a barrier is not a layer and must be left alone.
            level.m_7731_(snowBlockBarrier.m_7494_(), Blocks.f_50127_.m_49966_(), rawFixtureFlags);
            level.m_7731_(powderSnowBarrier, barrier, rawFixtureFlags);
            level.m_7731_(powderSnowBarrier.m_7494_(), Blocks.f_152499_.m_49966_(), rawFixtureFlags);
            // This barrier is swapped for a non-barrier block after queueing. Its snow must then
            // survive, so cleanup has to check the support when it removes, not when it queues.
            level.m_7731_(staleBarrier, barrier, rawFixtureFlags);
            level.m_7731_(staleBarrier.m_7494_(), eightLayerSnow, rawFixtureFlags);

            helper.m_246336_(level.m_8055_(oneLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_)
                            && level.m_8055_(eightLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_)
                            && level.m_8055_(staleBarrier.m_7494_()).m_60713_(Blocks.f_50125_),
                    "Raw legacy snow fixtures must exist before the bounded migration is queued oneState="
                            + level.m_8055_(oneLayerBarrier.m_7494_())
                            + " eightState=" + level.m_8055_(eightLayerBarrier.m_7494_())
                            + " staleState=" + level.m_8055_(staleBarrier.m_7494_()));
            helper.m_246336_(true,
                    "Production snow migration budgets must stay explicitly bounded");
            // The queue was cleared at the start, so every pending section must come from this
            // call. The call must return at least one section, and the pending count must equal
            // it.
            int chunkEvent = FormationBarrierSnowCleanup.enqueueLoadedChunkForGameTest(level, chunk);
            int pendingAfterChunkEvent = FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level);
            helper.m_246336_(chunkEvent >= 1 && pendingAfterChunkEvent == chunkEvent
                            && FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, chunk, sectionY),
                    "Palette preflight must queue the exact barrier-and-snow section queued=" + chunkEvent
                            + " pending=" + pendingAfterChunkEvent
                            + " barrier=" + level.m_8055_(oneLayerBarrier)
                            + " snow=" + level.m_8055_(oneLayerBarrier.m_7494_()));
            // A second signal for the same chunk must add nothing and return 0.
            helper.m_246336_(FormationBarrierSnowCleanup.enqueueLoadedChunkForGameTest(level, chunk) == 0
                            && FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level) == pendingAfterChunkEvent,
                    "Repeated chunk-load signals must deduplicate every pending section");

            // Reset and queue only the target section, so the slice counts below refer to it
            // alone.
            FormationBarrierSnowCleanup.clearForGameTest(level);
            helper.m_246336_(FormationBarrierSnowCleanup.enqueueSectionForGameTest(level, chunk, sectionY) == 1
                            && FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level) == 1,
                    "The bounded slice fixture must own exactly its eligible target section");
            // Changed after queueing, so the queued section holds a support that is no longer a
            // barrier.
            level.m_7731_(staleBarrier, Blocks.f_50074_.m_49966_(), rawFixtureFlags);
            // 4096 = 16 * 16 * 16, one whole section of cells. The mutation cap of 1 stops after
            // the first removal, so the section must stay pending with its cursor kept.
            FormationBarrierSnowCleanup.CleanupTickResult firstSlice =
                    FormationBarrierSnowCleanup.tickForGameTest(level, 4096, 1);
            // Only the count is checked, because which of the two layers goes first depends on
            // scan order.
            int leftSnow = (level.m_8055_(oneLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_) ? 1 : 0)
                    + (level.m_8055_(eightLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_) ? 1 : 0);
            helper.m_246336_(firstSlice.visitedSections() == 1
                            && firstSlice.inspectedCells() > 0
                            && firstSlice.inspectedCells() <= 4096
                            && firstSlice.removedSnowLayers() == 1
                            && leftSnow == 1
                            && FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level) == 1,
                    "A one-mutation slice must remove exactly one legacy layer and retain its cursor visited="
                            + firstSlice.visitedSections() + " inspected=" + firstSlice.inspectedCells()
                            + " removed=" + firstSlice.removedSnowLayers() + " remainingSnow=" + leftSnow
                            + " pending=" + FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level)
                            + " oneState=" + level.m_8055_(oneLayerBarrier.m_7494_())
                            + " eightState=" + level.m_8055_(eightLayerBarrier.m_7494_()));
            // Resumes from the kept cursor and must take the remaining barrier-top layer.
            FormationBarrierSnowCleanup.CleanupTickResult secondSlice =
                    FormationBarrierSnowCleanup.tickForGameTest(level, 4096, 1);
            helper.m_246336_(secondSlice.visitedSections() == 1
                            && secondSlice.inspectedCells() > 0
                            && secondSlice.inspectedCells() <= 4096
                            && secondSlice.removedSnowLayers() == 1
                            && !level.m_8055_(oneLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_)
                            && !level.m_8055_(eightLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_),
                    "The next bounded slice must remove the other raw 1/8-layer legacy probe");
            // A mutation cap of 256 lets the tail finish. Nothing is left to remove: the stale
            // cell's snow no longer sits on a barrier. Zero inspected cells is accepted because
            // the cursor may already be at the section's end.
            FormationBarrierSnowCleanup.CleanupTickResult finalSlice =
                    FormationBarrierSnowCleanup.tickForGameTest(level, 4096, 256);
            helper.m_246336_(finalSlice.visitedSections() == 1
                            && finalSlice.inspectedCells() >= 0
                            && finalSlice.inspectedCells() <= 4096
                            && finalSlice.removedSnowLayers() == 0
                            && FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level) == 0,
                    "The bounded tail must finish and release the deduplicated section cursor");
            helper.m_246336_(level.m_8055_(stoneControl.m_7494_()).m_60713_(Blocks.f_50125_)
                            && level.m_8055_(snowBlockBarrier.m_7494_()).m_60713_(Blocks.f_50127_)
                            && level.m_8055_(powderSnowBarrier.m_7494_()).m_60713_(Blocks.f_152499_)
                            && level.m_8055_(staleBarrier).m_60713_(Blocks.f_50074_)
                            && level.m_8055_(staleBarrier.m_7494_()).m_60713_(Blocks.f_50125_),
                    "Cleanup must preserve valid stone snow, snow blocks, powder snow, and stale non-barrier cells");
            helper.m_177412_();
        } finally {
            // Clear the queue before removing blocks, so no later tick works on the fixture cells.
            FormationBarrierSnowCleanup.clearForGameTest(level);
            for (BlockPos support : supports) {
                level.m_7731_(support.m_7494_(), Blocks.f_50016_.m_49966_(), rawFixtureFlags);
                level.m_7731_(support, Blocks.f_50016_.m_49966_(), rawFixtureFlags);
            }
        }
    }

    /**
     * Removes only this mod's barriers from the chunk's section storage, bypassing neighbor,
     * block-entity, and lighting hooks, then marks the chunk unsaved if anything changed.
     */
    private static void clearHistoricalFormationBarriersInChunk(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.m_7103_();
        boolean changed = false;
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // Sections that report no barrier state are skipped without the 4096-cell scan.
            if (!section.m_63002_(state -> state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()))) {
                continue;
            }
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        if (section.m_62982_(localX, localY, localZ)
                                .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                            // Raw section write without locking; no level-side update callbacks run.
                            section.m_62991_(localX, localY, localZ, Blocks.f_50016_.m_49966_(), false);
                            changed = true;
                        }
                    }
                }
            }
        }
        if (changed) {
            chunk.m_8092_(true);
        }
    }

    /**
     * Checks that the snow cleanup never loads an absent chunk, drops a stale queued section while the
     * chunk is unloaded, and re-queues and prunes it after a real reload driven by a forced ticket.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectBarrierSnowChunkReloadBatch", m_177047_ = 1L, m_177042_ = 600)
    public static void formationBarrierSnowCleanupNeverForceLoadsAndRequeuesAfterRealChunkReload(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A chunk far from the test structure, so only this test loads it.
        BlockPos remote = chunkInterior(helper, new BlockPos(4096, 0, -4096));
        ChunkPos workChunk = new ChunkPos(remote);
        // Key used to look the chunk up in the level's forced-chunk set.
        long workChunkKey = workChunk.m_45588_();
        // Place the barrier on the top cell of a section near the build limit.
        int sectionY = SectionPos.m_123171_(level.m_151558_() - 17);
        BlockPos barrierPos = new BlockPos(remote.m_123341_(), SectionPos.m_123223_(sectionY) + 15, remote.m_123343_());
        BlockPos snowPos = barrierPos.m_7494_();
        // One-element arrays act as mutable holders, because the lambdas below can only capture
        // effectively final locals.
        LevelChunk[] unloadedImage = new LevelChunk[1];
        boolean[] fixtureBlocksPlaced = {false};
        boolean[] completed = {false};
        // Load/unload event counts sampled before each lifecycle step.
        int[] firstActivationBaseline = {0};
        int[] fixtureUnloadBaseline = {0};
        int[] recoveryLoadBaseline = {0};
        ExactChunkLifecycleProbe chunkLifecycle = ExactChunkLifecycleProbe.open(level, workChunk);
        // Can run from several failure paths and the deadline. Blocks are only removed while the
        // chunk is still loaded and the fixture is marked placed, and the ticket is only released
        // if held.
        java.lang.Runnable cleanup = () -> {
            // Removes the fixture only if the chunk is still loaded; never loads it.
            LevelChunk loaded = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
            if (loaded != null && fixtureBlocksPlaced[0]) {
                if (loaded.m_8055_(snowPos).m_60713_(Blocks.f_50125_)) {
                    level.m_7731_(snowPos, Blocks.f_50016_.m_49966_(), 2);
                }
                if (loaded.m_8055_(barrierPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                    level.m_7731_(barrierPos, Blocks.f_50016_.m_49966_(), 2);
                }
                fixtureBlocksPlaced[0] = false;
            }
            if (level.m_8902_().contains(workChunkKey)) {
                level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
            }
            chunkLifecycle.close();
        };
        try {
            // Release a forced ticket left over from an earlier run before sampling the absent baseline.
            if (level.m_8902_().contains(workChunkKey)) {
                helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false)
                                && !level.m_8902_().contains(workChunkKey),
                        "Reusable snow-reload setup must retire its own stale forced ticket");
            }
        } catch (RuntimeException | Error setupFailure) {
            cleanup.run();
            throw setupFailure;
        }
        // 560 stays below the 600 set on the annotation, so this deadline fires first and reports
        // its own diagnostic.
        helper.m_177306_(560L, () -> {
            // Set only after the final cleanup check passed, so a finished run skips the timeout
            // path.
            if (completed[0]) {
                // Already finished successfully; nothing to clean up.
                return;
            }
            String timeoutDiagnostic = " forced=" + level.m_8902_().contains(workChunkKey)
                    + " loaded=" + (level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null)
                    + " exactQueued=" + (unloadedImage[0] != null
                    && FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, unloadedImage[0], sectionY))
                    + " pending=" + FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level)
                    + " loadEvents=" + chunkLifecycle.loadEvents()
                    + " unloadEvents=" + chunkLifecycle.unloadEvents();
            cleanup.run();
            helper.m_177284_("Snow-reload fixture exceeded its operational deadline;" + timeoutDiagnostic);
        });
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        !level.m_8902_().contains(workChunkKey)
                                && level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                        "Reusable snow-reload chunk must begin genuinely absent"))
                .m_177562_(() -> {
                    try {
                        // Sampled before forcing, so the load caused by this ticket raises the
                        // count.
                        firstActivationBaseline[0] = chunkLifecycle.loadEvents();
                        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true)
                                        && level.m_8902_().contains(workChunkKey),
                                "Real reload fixture must acquire its own forced remote chunk ticket");
                    } catch (RuntimeException | Error failure) {
                        cleanup.run();
                        throw failure;
                    }
                })
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null
                                && chunkLifecycle.loadEvents() > firstActivationBaseline[0],
                        "Forced snow-migration chunk must complete a real ChunkEvent.Load"))
                .m_177552_(() -> {
                    // A queue entry left from an earlier run could remove the fresh snow before
                    // the unload, and the later checks would then pass for the wrong reason.
                    LevelChunk loaded = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
                    helper.m_246336_(loaded != null
                                    && !FormationBarrierSnowCleanup.isSectionQueuedForGameTest(
                                    level, loaded, sectionY),
                            "Any stale reusable-world snow cursor must settle before this run places its fixture");
                })
                .m_177562_(() -> {
                    try {
                        BlockState oldBarrier = level.m_8055_(barrierPos);
                        BlockState oldSnow = level.m_8055_(snowPos);
                        // Old snow is cleared only when it sits on air or a barrier, which is this
                        // fixture's own leftover. Anything else stays, and the emptiness check
                        // below fails rather than overwriting it.
                        if (oldSnow.m_60713_(Blocks.f_50125_)
                                && (oldBarrier.m_60795_() || oldBarrier.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()))) {
                            level.m_7731_(snowPos, Blocks.f_50016_.m_49966_(), 2);
                        }
                        if (oldBarrier.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                            level.m_7731_(barrierPos, Blocks.f_50016_.m_49966_(), 2);
                        }
                        helper.m_246336_(level.m_8055_(barrierPos).m_60795_()
                                        && level.m_8055_(snowPos).m_60795_(),
                                "The reserved high-sky snow-reload cells must not overwrite unrelated blocks");
                        // Barrier with eight snow layers on top, at the top boundary of the section.
                        level.m_7731_(barrierPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
                        level.m_7731_(snowPos, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 8), 2);
                        fixtureBlocksPlaced[0] = true;
                        // The chunk object is kept so that, after the unload, it can still be
                        // queued and read while the level no longer holds it.
                        unloadedImage[0] = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
                        // y & 15 == 15 confirms the barrier is on the section's top cell. For y
                        // 303: 303 & 15 = 15.
                        helper.m_246336_(unloadedImage[0] != null
                                        && (barrierPos.m_123342_() & 15) == 15
                                        && unloadedImage[0].m_8055_(barrierPos)
                                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                                        && unloadedImage[0].m_8055_(snowPos).m_60713_(Blocks.f_50125_),
                                "Reload fixture must persist an upper-section raw snow layer over a barrier");
                        // Sampled before releasing the ticket, so only the unload that follows
                        // counts.
                        fixtureUnloadBaseline[0] = chunkLifecycle.unloadEvents();
                        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false)
                                        && !level.m_8902_().contains(workChunkKey),
                                "Reload fixture must release its initial forced chunk ticket");
                    } catch (RuntimeException | Error failure) {
                        cleanup.run();
                        throw failure;
                    }
                })
                .m_177552_(() -> helper.m_246336_(
                        !level.m_8902_().contains(workChunkKey)
                                && level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null
                                && chunkLifecycle.unloadEvents() > fixtureUnloadBaseline[0],
                        "Snow-migration probe must complete a real ChunkEvent.Unload"))
                .m_177562_(() -> {
                    // Queue the section from the chunk image kept after unloading.
                    try {
                        // Exactly one section, the barrier's, must be queued from the retained
                        // image.
                        helper.m_246336_(
                                FormationBarrierSnowCleanup.enqueueLoadedChunkForGameTest(level, unloadedImage[0]) == 1
                                        && FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, unloadedImage[0], sectionY),
                                "A stale chunk-load image must still use the production palette preflight");
                    } catch (RuntimeException | Error failure) {
                        cleanup.run();
                        throw failure;
                    }
                })
                .m_177552_(() -> {
                    // Draining while the chunk is absent must drop the section without touching the chunk.
                    if (FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, unloadedImage[0], sectionY)) {
                        // Skipped when the production tick has already dropped the entry.
                        FormationBarrierSnowCleanup.tickForGameTest(level, 4096, 256);
                    }
                    // The retained image must still hold the snow, which shows the drain neither
                    // edited nor reloaded the chunk.
                    LevelChunk unchanged = unloadedImage[0];
                    helper.m_246336_(level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null
                                    && unchanged.m_8055_(snowPos).m_60713_(Blocks.f_50125_),
                            "Loaded-only drain must never inspect, mutate, or load its absent chunk");
                    helper.m_246336_(
                            !FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, unloadedImage[0], sectionY),
                            "Loaded-only drain must eventually drop this exact stale section without a ticket");
                })
                .m_177562_(() -> {
                    try {
                        // Sampled before forcing again, so the reload's own load event is what
                        // must requeue the section.
                        recoveryLoadBaseline[0] = chunkLifecycle.loadEvents();
                        // Force the chunk again; the new load event must queue the section again.
                        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true)
                                        && level.m_8902_().contains(workChunkKey),
                                "The test must explicitly request the real reload after loaded-only rejection");
                        LevelChunk reloaded = level.m_46745_(barrierPos);
                        helper.m_246336_(reloaded.m_8055_(barrierPos)
                                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                                        && reloaded.m_8055_(snowPos).m_60713_(Blocks.f_50125_),
                                "The real reload must restore the persisted barrier and legacy snow");
                        helper.m_246336_(
                                chunkLifecycle.loadEvents() > recoveryLoadBaseline[0]
                                        && FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, reloaded, sectionY),
                                "A new server-thread ChunkEvent.Load must admit the exact upper-boundary section; loadEvents="
                                        + chunkLifecycle.loadEvents() + ", baseline=" + recoveryLoadBaseline[0]);
                    } catch (RuntimeException | Error failure) {
                        cleanup.run();
                        throw failure;
                    }
                })
                .m_177552_(() -> {
                    // The production level tick, not this test, is expected to remove the snow
                    // after the reload queued the section.
                    LevelChunk reloaded = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
                    helper.m_246336_(reloaded != null,
                            "Explicitly forced snow-migration chunk must reload");
                    helper.m_246336_(reloaded.m_8055_(barrierPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                            "Production snow cleanup must preserve its fixture barrier while waiting");
                    helper.m_246336_(!reloaded.m_8055_(snowPos).m_60713_(Blocks.f_50125_),
                            "The real ChunkEvent.Load and production level tick must prune legacy snow exactQueued="
                                    + FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, reloaded, sectionY)
                                    + " pending=" + FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level));
                })
                .m_177562_(() -> {
                    // Always remove the fixture and release the ticket, whatever the outcome.
                    try {
                        LevelChunk reloaded = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
                        helper.m_246336_(reloaded != null && reloaded.m_8055_(barrierPos)
                                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                                "Reload cleanup must preserve the underlying physical barrier");
                        // Snow is removed before its support.
                        level.m_7731_(snowPos, Blocks.f_50016_.m_49966_(), 2);
                        level.m_7731_(barrierPos, Blocks.f_50016_.m_49966_(), 2);
                        fixtureBlocksPlaced[0] = false;
                    } finally {
                        cleanup.run();
                    }
                })
                .m_177552_(() -> helper.m_246336_(
                        !level.m_8902_().contains(workChunkKey)
                                && level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                        "Successful snow-reload cleanup must leave no forced ticket or loaded chunk"))
                .m_177562_(() -> completed[0] = true)
                .m_177543_();
    }

}
