/*
 * Moves SavedData writing off the server thread. On a normal save the server thread only asks the
 * subclass for a Snapshot, and one daemon writer thread builds the NBT, writes it and reads it
 * back for comparison. Finished writes are applied on the server thread, at each tick end and at
 * the next save: the committed callback runs, and dirty is cleared only when nothing changed after
 * the capture. Explicit saves and saves made while stopping flush synchronously, with a bounded
 * number of retries. The shared static state (ACTIVE, the writer and stopping) follows server
 * lifecycle events from about-to-start to stopped.
 */
package com.teldavo.cultivation.util;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import net.minecraft.commands.CommandRuntimeException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public abstract class AsyncSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 25_000_000 ns is 25 ms; any capture slower than that is logged with its duration.
     */
    public static final long SNAPSHOT_WARN_NANOS = 25_000_000L;
    /**
     * Upper bound on synchronous flush rounds in flushCapturedGenerations.
     */
    private static final int SHUTDOWN_ATTEMPTS = 3;

    /**
     * Identity-based, so instances are tracked by reference whatever their equals does. An
     * instance joins on its first queued save or flush and leaves only through releaseForGameTest
     * or the clear after server stop.
     */
    private static final Set<AsyncSavedData> ACTIVE =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private static ExecutorService writer;
    private static boolean stopping;

    /**
     * Advanced by every dirty mark made through the overridden m_77760_. Internal calls go to
     * super so they do not advance it.
     */
    private long revision;
    /**
     * Revision captured for the write held in pending, compared with revision when that write
     * completes.
     */
    private long pendingRevision;
    private long lastSnapshotNanos;
    private long successfulWrites;
    /**
     * System.nanoTime deadline before which queueSave starts no write; set 5 seconds ahead after a
     * failure.
     */
    private long retryAfterNanos;
    private static final long RETRY_DELAY_NANOS = 5_000_000_000L;
    /**
     * At most one write is in flight per instance; null when there is none.
     */
    private Future<CompoundTag> pending;
    /**
     * Last file passed to a save or flush, reused by the unload flush and in log messages.
     */
    private File destination;
    private Snapshot pendingSnapshot;

    /**
     * payload 在后台写盘线程上生成要写入的 NBT；committed 在写盘并读回确认后于服务器线程运行。
     */
    public record Snapshot(Supplier<CompoundTag> payload, Runnable committed) {}

    protected abstract Snapshot captureSaveSnapshot();

    /** 子类可拒绝本次快照；被拒时数据保持 dirty，留待之后重试。 */
    protected boolean canSaveSnapshot() {
        return true;
    }

    // 每次标记 dirty 都推进 revision，用来判断写盘完成时快照是否仍是最新状态。
    @Override
    public void m_77760_(boolean dirty) {
        if (dirty) {
            revision++;
        }
        super.m_77760_(dirty);
    }

    @Override
    public void m_77757_(@NotNull File file) {
        requireServerThread();
        boolean explicit = ExplicitSavedDataSave.isActive(ServerLifecycleHooks.getCurrentServer());
        // 普通保存只排队到后台写盘；停服或显式保存时同步刷盘，显式保存失败则报错。
        if (stopping || explicit) {
            // While stopping, a failed flush is only logged inside flushCapturedGenerations. Only
            // an explicit save outside shutdown turns the failure into a command error.
            if (!flushSavedData(file) && explicit && !stopping) {
                throw new CommandRuntimeException(Component.m_237115_("commands.save.failed"));
            }
        } else {
            queueSave(file);
        }
    }

    /**
     * 运行期保存：服务器线程只捕获快照，序列化与写盘在后台线程完成。
     * 同一时刻最多一个写盘在途；失败后短暂退避再重试。
     */
    private void queueSave(File file) {
        try {
            destination = file;
            ACTIVE.add(this);
            // Polling first frees the slot, and can clear dirty if the previous write already
            // finished, so this save may have nothing new to write.
            pollCompletedSave();
            // No write starts while the data is clean, while a write is in flight, during the
            // retry back-off, or when the subclass refuses. In each case the state is left for a
            // later save.
            if (!m_77764_() || pending != null ||
                    System.nanoTime() < retryAfterNanos || !canSaveSnapshot()) {
                return;
            }
            // revision is read before the capture, so a change made during capture keeps the
            // data dirty.
            long capturedRevision = revision;
            submitSnapshot(captureSnapshot(file), capturedRevision, file);
        } catch (Throwable failure) {
            // 保持 dirty，并退避一段时间，避免每次保存都重放同一故障。
            retryAfterNanos = System.nanoTime() + RETRY_DELAY_NANOS;
            LOGGER.warn("Could not queue SavedData {}; keeping dirty for the next save", file, failure);
        }
    }

    private Snapshot captureSnapshot(File file) {
        requireServerThread();
        long started = System.nanoTime();
        Snapshot snapshot = captureSaveSnapshot();
        lastSnapshotNanos = System.nanoTime() - started;
        // Dividing by 1_000_000.0 gives fractional milliseconds; for example, 31_500_000 ns is
        // logged as 31.5 ms.
        if (lastSnapshotNanos > SNAPSHOT_WARN_NANOS) {
            LOGGER.warn("SavedData snapshot {} took {} ms before background serialization",
                    file.getName(), lastSnapshotNanos / 1_000_000.0);
        }
        return snapshot;
    }

    private void submitSnapshot(Snapshot snapshot, long capturedRevision, File file) {
        // The task is submitted before any field is set, so if submission throws, no half-recorded
        // pending write is left behind.
        Future<CompoundTag> submitted = writer().submit(() -> writeAndVerify(snapshot, file));
        pendingRevision = capturedRevision;
        pendingSnapshot = snapshot;
        pending = submitted;
    }

    private static CompoundTag writeAndVerify(Snapshot snapshot,
                                              File file) throws IOException {
        // The payload supplier runs here, on the writer thread, not on the server thread where the
        // snapshot was captured.
        CompoundTag payload = snapshot.payload().get();
        // 写盘后读回文件，与快照比对，不一致即视为写盘失败。
        AtomicSavedDataFile.writePayload(payload, file);
        // The comparison reads the compound stored under "data" in the file just written.
        if (!NbtPayloadEquality.matches(payload, NbtIo.m_128937_(file).m_128469_("data"))) {
            throw new IOException("SavedData read-back did not match its frozen snapshot: " + file);
        }
        return payload;
    }

    /** 在服务器线程上处理已完成的后台写盘。 */
    public final void pollCompletedSave() {
        requireServerThread();
        if (pending == null || !pending.isDone()) {
            return;
        }

        // pending and pendingSnapshot are cleared before get, so every outcome, success or
        // failure, frees the slot for the next save.
        Future<CompoundTag> completed = pending;
        Snapshot snapshot = pendingSnapshot;
        pending = null;
        pendingSnapshot = null;
        try {
            completed.get();
            // committed runs only after the write and the read-back succeeded. If it throws, the
            // RuntimeException branch keeps the data dirty and the write is not counted.
            snapshot.committed().run();
            successfulWrites++;

            // 快照之后没有新的修改时才清除 dirty。
            if (revision == pendingRevision) {
                // If the capture was at revision 7 and a change came during the write, revision is
                // 8 here, so the data stays dirty and the next save writes again.
                super.m_77760_(false);
            }
        } catch (InterruptedException interrupted) {
            // super is used so that restoring dirty does not advance revision.
            super.m_77760_(true);
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted verifying SavedData {}; retaining dirty state", destination, interrupted);
        } catch (ExecutionException | RuntimeException failure) {
            super.m_77760_(true);
            // Same back-off as queueSave: no new queued write for 5 seconds.
            retryAfterNanos = System.nanoTime() + RETRY_DELAY_NANOS;
            LOGGER.warn("Background SavedData write failed for {}; keeping dirty for retry", destination, failure);
        }
    }

    /**
     * 同步刷盘：等待在途写盘，再捕获并写入最新快照，最多尝试 {@link #SHUTDOWN_ATTEMPTS} 次。
     *
     * @param file 写入的目标文件
     * @return 数据已全部写盘且不再 dirty 时为 true
     */
    public final boolean flushSavedData(File file) {
        requireServerThread();
        destination = file;
        // Registering here lets the later unload and stop handlers reach this instance.
        ACTIVE.add(this);
        return flushCapturedGenerations(file);
    }

    private boolean flushCapturedGenerations(File file) {
        for (int attempt = 0; attempt < SHUTDOWN_ATTEMPTS; attempt++) {
            Snapshot latest = null;
            // Read before the capture, as in queueSave, so a change made during capture keeps the
            // data dirty after this write.
            long capturedRevision = revision;
            boolean captureFailed = false;
            try {
                if (m_77764_()) {
                    if (!canSaveSnapshot()) {
                        // 子类拒绝快照：保持 dirty。
                        captureFailed = true;
                    } else {
                        latest = captureSnapshot(file);
                    }
                }
            } catch (RuntimeException failure) {
                captureFailed = true;
                LOGGER.warn("Could not capture explicit SavedData boundary {}", file, failure);
            }
            // A write still in flight is awaited and applied before the new snapshot is submitted,
            // which keeps the single pending slot free.
            Future<CompoundTag> writing = pending;
            if (writing != null) {
                awaitDurabilityBoundary(writing, file);
                pollCompletedSave();
            }
            if (latest != null) {
                try {
                    submitSnapshot(latest, capturedRevision, file);
                    // Blocks the server thread until the write ends. pollCompletedSave then
                    // applies the result, or restores dirty on failure.
                    awaitDurabilityBoundary(pending, file);
                    pollCompletedSave();
                } catch (RuntimeException failure) {
                    super.m_77760_(true);
                    LOGGER.warn("Could not submit explicit SavedData boundary {}", file, failure);
                }
            }
            if (captureFailed) {
                super.m_77760_(true);
            }
            // Success needs clean data and no write left. Otherwise the loop captures and writes
            // again, up to SHUTDOWN_ATTEMPTS rounds.
            if (!m_77764_() && pending == null) {
                return true;
            }
        }
        LOGGER.warn("SavedData {} could not be flushed after {} attempts; durable commit refused",
                file, SHUTDOWN_ATTEMPTS);
        return false;
    }

    private static void requireServerThread() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server the check passes; while a server runs, any thread for which
        // m_18695_() is false is rejected.
        if (server != null && !server.m_18695_()) {
            throw new IllegalStateException("SavedData snapshots and completion callbacks belong to the server thread");
        }
    }

    /**
     * GameTest 专用：等待在途写盘后把本实例移出活跃集合并清除 dirty。
     */
    public final void releaseForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("SavedData fixture release is GameTest-only");
        }
        if (pending != null) {
            awaitDurabilityBoundary(pending, destination);
            pollCompletedSave();
        }
        ACTIVE.remove(this);
        destination = null;
        // super keeps revision unchanged while the flag is cleared.
        super.m_77760_(false);
    }

    private static void awaitDurabilityBoundary(Future<CompoundTag> writing, File file) {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // 被中断也继续等待，直到写盘结束。
                    writing.get();
                    return;
                } catch (InterruptedException residual) {
                    interrupted = true;
                } catch (ExecutionException failure) {
                    // 失败交给 pollCompletedSave 处理。
                    return;
                }
            }
        } finally {
            if (interrupted) {
                // The interrupt status is restored only after the write has finished, so the
                // caller still sees the interrupt.
                Thread.currentThread().interrupt();
                LOGGER.warn("Interrupted while flushing SavedData {}; waited for its writer before close", file);
            }
        }
    }

    /**
     * GameTest read-out of how long the last capture took; the next two report how many writes
     * were applied and whether one is in flight.
     */
    public final long lastSnapshotNanosForGameTest() {
        return lastSnapshotNanos;
    }

    public final long successfulWritesForGameTest() {
        return successfulWrites;
    }

    public final boolean hasPendingSaveForGameTest() {
        return pending != null;
    }

    public final void awaitPendingSaveForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("SavedData await seam is GameTest-only");
        }
        if (pending == null) {
            return;
        }
        try {
            // Unlike awaitDurabilityBoundary, an interrupt here ends the wait with an exception
            // instead of waiting on.
            pending.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted waiting for a fixture save", interrupted);
        } catch (ExecutionException ignoredForAssertion) {
            // 失败由随后的 pollCompletedSave 记录。
        }
        pollCompletedSave();
    }

    private static ExecutorService writer() {
        // One thread serves all instances, so writes run one at a time in submission order. After
        // flushAtServerStopped shuts it down, the next submit creates a fresh executor.
        if (writer == null || writer.isShutdown()) {
            writer = Executors.newSingleThreadExecutor(task ->
                    ModThreads.daemon(task, "teldavo-saved-data-writer"));
        }
        return writer;
    }

    @SubscribeEvent
    public static void pollAtTickEnd(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so completions are applied once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (AsyncSavedData data : ACTIVE) {
            // pollCompletedSave never changes ACTIVE, so the set is iterated directly here; the
            // unload and stop handlers iterate copies instead.
            data.pollCompletedSave();
        }
    }

    @SubscribeEvent
    public static void beginServerSession(ServerAboutToStartEvent event) {
        stopping = false;
    }

    /**
     * HIGHEST priority sets the flag before lower-priority stopping listeners run, so saves they
     * trigger take the synchronous path.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beginFinalSave(ServerStoppingEvent event) {
        stopping = true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void flushBeforeLevelClose(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }

        // 遍历副本，刷盘过程中 ACTIVE 可能被修改。
        for (AsyncSavedData data : Set.copyOf(ACTIVE)) {
            // Instances released by releaseForGameTest have no destination and are skipped.
            if (data.destination != null) {
                data.flushSavedData(data.destination);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void flushAtServerStopped(ServerStoppedEvent event) {
        for (AsyncSavedData data : Set.copyOf(ACTIVE)) {
            // A write still pending at this point is awaited and applied before the writer is shut
            // down.
            if (data.pending != null) {
                LOGGER.error("SavedData writer remained pending after world close: {}", data.destination);
                awaitDurabilityBoundary(data.pending, data.destination);
                data.pollCompletedSave();
            }
            if (data.m_77764_()) {
                LOGGER.warn("SavedData {} remained dirty at world close; no new write is allowed after the session lock is released",
                        data.destination);
            }
        }
        // Clearing ACTIVE and dropping the writer leaves nothing over for the next session;
        // beginServerSession also resets stopping.
        ACTIVE.clear();
        if (writer != null) {
            writer.shutdown();
        }
        writer = null;
        stopping = false;
    }
}
