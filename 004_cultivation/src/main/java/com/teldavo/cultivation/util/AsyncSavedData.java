/*
 * Base for saved data whose routine saves are captured as a Snapshot on the server thread, then
 * serialized, written, read back and compared on one background writer thread, and only after that
 * committed. A revision counter, bumped on each forced-dirty call, lets a finished write clear the
 * dirty flag only when nothing changed after capture. Routine saves keep at most one write in
 * flight per instance. A save-all command or server stop instead flushes synchronously, waiting
 * for both the older write and a fresh one. Event handlers collect finished writes at each tick
 * end, flush before server levels unload, and drain and shut down the writer when the server
 * stops.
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

/**
 * Captures owned entity data on the server thread and writes listener-frozen
 * snapshots behind an explicit durability boundary.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
@SuppressWarnings("removal")
public abstract class AsyncSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final long SNAPSHOT_WARN_NANOS = 25_000_000L;
    /**
     * Number of capture-and-wait rounds flushCapturedGenerations tries before it refuses the
     * commit and returns false.
     */
    private static final int SHUTDOWN_ATTEMPTS = 3;
    /**
     * After a failed queue or write, routine saves wait this long (5 seconds) before capturing
     * again. Explicit flushes ignore this delay.
     */
    private static final long RETRY_DELAY_NANOS = 5_000_000_000L;
    /**
     * Every instance that has been saved or flushed at least once. Instances are compared by
     * identity, so distinct instances that compare equal are still tracked separately. Tick
     * polling walks this set, and server stop drains and clears it.
     */
    private static final Set<AsyncSavedData> ACTIVE =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Created lazily by writer() and replaced after shutdown. Its single thread runs writes in
     * submission order.
     */
    private static ExecutorService writer;
    /**
     * Set by the first stopping handler and cleared on server start or after stop. While it is
     * true, every save is flushed synchronously instead of queued.
     */
    private static boolean stopping;

    /**
     * Counts forced-dirty calls. pendingRevision holds its value from the moment the in-flight
     * snapshot was captured.
     */
    private long revision;
    private long pendingRevision;
    private long lastSnapshotNanos;
    private long successfulWrites;
    /**
     * System.nanoTime deadline; queueSave does not capture again before it.
     */
    private long retryAfterNanos;
    /**
     * At most one in-flight write per instance. pending and pendingSnapshot are always set and
     * cleared together. destination keeps the last file, used by the level-unload flush and by
     * logs.
     */
    private Future<CompoundTag> pending;
    private File destination;
    private Snapshot pendingSnapshot;

    /** Payload is serialized off-thread; committed runs only after read-back. */
    public record Snapshot(Supplier<CompoundTag> payload, Runnable committed) {}

    /** Owned containers must be deeply frozen here and their effects live after. */
    protected abstract Snapshot captureSaveSnapshot();

    /** Returns false when no snapshot can be taken; the data then stays dirty. */
    protected boolean canSaveSnapshot() { return true; }

    /**
     * Bumping the revision on every forced call, even when the flag is already set, lets
     * pollCompletedSave detect changes made after a snapshot was taken. A false argument leaves
     * the revision unchanged.
     */
    @Override public void m_77760_(boolean forceDirty) {
        if (forceDirty) revision++;
        super.m_77760_(forceDirty);
    }

    /**
     * A save-all command or the stopping path flushes and blocks; any other save only queues. A
     * failed flush during save-all fails the command with commands.save.failed. During stopping it
     * only leaves the data dirty, so shutdown continues.
     */
    @Override public void m_77757_(@NotNull File file) {
        requireServerThread();
        boolean explicit = ExplicitSavedDataSave.isActive(
                ServerLifecycleHooks.getCurrentServer());
        if (!stopping && !explicit) { queueSave(file); return; }
        if (!flushSavedData(file) && explicit && !stopping) {
            throw new CommandRuntimeException(
                    Component.m_237115_("commands.save.failed"));
        }
    }

    /**
     * Polls first so a write that has just finished frees the slot. Nothing is captured while the
     * data is clean, while a write is in flight, before the retry deadline, or when the subclass
     * refuses.
     */
    private void queueSave(File file) {
        try {
            destination = file; ACTIVE.add(this);
            pollCompletedSave();
            if (!m_77764_() || pending != null || System.nanoTime() < retryAfterNanos
                    || !canSaveSnapshot()) return;
            // The revision is read before capture, so anything marked dirty during capture keeps
            // the data dirty after this write completes.
            long snapshotRevision = revision;
            submitSnapshot(captureSnapshot(file), snapshotRevision, file);
        } catch (Throwable t) {
            // Any throwable, including an Error from capture or a rejected submit, starts the
            // retry delay. The dirty flag is left as it was.
            retryAfterNanos = System.nanoTime() + RETRY_DELAY_NANOS;
            LOGGER.warn("Could not queue SavedData {}; keeping dirty for the next save", file, t);
        }
    }

    /**
     * Times only the subclass capture on the server thread; the payload supplier runs later on the
     * writer thread.
     */
    private Snapshot captureSnapshot(File destination) {
        requireServerThread();
        long start = System.nanoTime();
        Snapshot snapshot = captureSaveSnapshot();
        lastSnapshotNanos = System.nanoTime() - start;
        if (lastSnapshotNanos > SNAPSHOT_WARN_NANOS)
            LOGGER.warn("SavedData snapshot {} took {} ms before background serialization",
                    destination.getName(), lastSnapshotNanos / 1_000_000.0);
        return snapshot;
    }

    /**
     * Fields are assigned only after submit returns, so a rejected submit leaves no pending write
     * behind.
     */
    private void submitSnapshot(Snapshot snapshot, long snapshotRevision, File destination) {
        Future<CompoundTag> future = writer().submit(
                () -> writeAndVerify(snapshot, destination));
        pendingRevision = snapshotRevision;
        pendingSnapshot = snapshot;
        pending = future;
    }

    /**
     * Runs on the writer thread. A mismatch between the written tag and the "data" compound read
     * back becomes an IOException. That fails the future, and pollCompletedSave then keeps the
     * data dirty.
     */
    private static CompoundTag writeAndVerify(Snapshot snapshot, File destination) throws IOException {
        CompoundTag tag = snapshot.payload().get();
        AtomicSavedDataFile.writePayload(tag, destination);
        if (!NbtPayloadEquality.matches(tag, NbtIo.m_128937_(destination).m_128469_("data")))
            throw new IOException("SavedData read-back did not match its frozen snapshot: " + destination);
        return tag;
    }

    /**
     * Returns immediately unless the in-flight write has finished. The slot is cleared before the
     * result is inspected, so a failed write never blocks the next one. An exception from the
     * committed callback is handled like a write failure.
     */
    public final void pollCompletedSave() {
        requireServerThread();
        if (pending == null || !pending.isDone()) return;
        Future<CompoundTag> done = pending;
        Snapshot snapshot = pendingSnapshot;
        pending = null; pendingSnapshot = null;
        try {
            done.get();
            snapshot.committed().run();
            successfulWrites++;
            // Only clear the dirty flag if nothing changed after the snapshot was captured.
            if (revision == pendingRevision) super.m_77760_(false);
        } catch (InterruptedException interrupted) {
            // The write is not confirmed durable; keep dirty so a later save retries.
            super.m_77760_(true);
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted verifying SavedData {}; retaining dirty state",
                    destination, interrupted);
        } catch (ExecutionException | RuntimeException failed) {
            super.m_77760_(true);
            retryAfterNanos = System.nanoTime() + RETRY_DELAY_NANOS;
            LOGGER.warn("Background SavedData write failed for {}; keeping dirty for retry",
                    destination, failed);
        }
    }

    /**
     * Blocking save used by explicit saves, stopping and level unload. It returns true only when
     * the data ends clean with no write in flight.
     */
    public final boolean flushSavedData(File file) {
        requireServerThread();
        destination = file; ACTIVE.add(this);
        if (flushCapturedGenerations(file)) return true;
        return false;
    }

    /**
     * Each attempt captures a new snapshot if the data is dirty, waits for any older write, then
     * submits the new snapshot and waits for it too. The loop repeats when something marked the
     * data dirty again, such as a change after capture or a failed write, up to SHUTDOWN_ATTEMPTS
     * times.
     */
    private boolean flushCapturedGenerations(File file) {
        for (int attempt = 0; attempt < SHUTDOWN_ATTEMPTS; attempt++) {
            Snapshot current = null;
            long currentRevision = revision; boolean capturedState = true;
            try {
                if (m_77764_()) {
                    // A refused or failed capture forces the data dirty at the end of the attempt,
                    // so the attempt cannot report success.
                    if (!canSaveSnapshot()) capturedState = false;
                    else current = captureSnapshot(file);
                }
            } catch (RuntimeException failed) {
                capturedState = false; LOGGER.warn(
                        "Could not capture explicit SavedData boundary {}", file, failed);
            }
            // Waiting out the older write before submitting keeps its completion from being
            // collected after the newer snapshot's.
            Future<CompoundTag> barrier = pending;
            if (barrier != null) { awaitDurabilityBoundary(barrier, file); pollCompletedSave(); }
            if (current != null) try {
                submitSnapshot(current, currentRevision, file);
                awaitDurabilityBoundary(pending, file); pollCompletedSave();
            } catch (RuntimeException failed) {
                // A failed submit or wait keeps the data dirty, so the next attempt or a later
                // save retries.
                super.m_77760_(true);
                LOGGER.warn("Could not submit explicit SavedData boundary {}", file, failed);
            }
            if (!capturedState) super.m_77760_(true);
            // Success needs both a clear dirty flag and an empty write slot.
            if (!m_77764_() && pending == null) return true;
        }
        LOGGER.warn("SavedData {} could not be flushed after {} attempts; "
                + "durable commit refused", file, SHUTDOWN_ATTEMPTS);
        return false;

    }

    /**
     * With no server running, the server is null and no thread check is made.
     */
    private static void requireServerThread() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && !server.m_18695_()) throw new IllegalStateException(
                "SavedData snapshots and completion callbacks belong to the server thread");
    }

    /**
     * Waits out any in-flight write, then stops tracking this instance and clears its dirty flag,
     * so tick polling and shutdown no longer touch the fixture.
     */
    public final void releaseForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer())
            throw new IllegalStateException("SavedData fixture release is GameTest-only");
        if (pending != null) {
            awaitDurabilityBoundary(pending, destination); pollCompletedSave();
        }
        ACTIVE.remove(this); destination = null; super.m_77760_(false);
    }

    /**
     * Keeps waiting after interrupts instead of abandoning a write mid-flight, and restores the
     * interrupt flag afterwards. Write failures are ignored here because the pollCompletedSave
     * that follows handles them.
     */
    private static void awaitDurabilityBoundary(Future<CompoundTag> future, File file) {
        boolean interrupted = false;
        try { while (true) try { future.get(); return; }
        catch (InterruptedException r) { interrupted = true; }
        catch (ExecutionException ignored) { return; } }
        finally { if (interrupted) { Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted while flushing SavedData {}; waited for its writer before close", file); } }
    }

    public final long lastSnapshotNanosForGameTest() { return lastSnapshotNanos; }
    public final long successfulWritesForGameTest() { return successfulWrites; }
    public final boolean hasPendingSaveForGameTest() { return pending != null; }

    /**
     * Unlike awaitDurabilityBoundary, an interrupt aborts the wait with an exception. A failed
     * write is left for pollCompletedSave to keep dirty.
     */
    public final void awaitPendingSaveForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException(
                "SavedData await seam is GameTest-only");
        if (pending == null) return;
        try { pending.get(); } catch (InterruptedException r) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted waiting for a fixture save", r); }
        catch (ExecutionException r) { /* poll retains it dirty */ }
        pollCompletedSave();
    }

    /**
     * Daemon threads do not keep the JVM alive. A shut-down executor is replaced, so the next
     * server session gets a fresh writer.
     */
    private static ExecutorService writer() {
        if (writer == null || writer.isShutdown()) writer = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "teldavo-saved-data-writer");
            thread.setDaemon(true); return thread; });
        return writer;
    }

    /**
     * Collects finished writes for every tracked instance on the server thread once per tick, at
     * the END phase only.
     */
    @SubscribeEvent public static void pollAtTickEnd(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (AsyncSavedData data : ACTIVE) data.pollCompletedSave();
    }

    @SubscribeEvent public static void beginServerSession(ServerAboutToStartEvent event) { stopping = false; }

    /**
     * HIGHEST priority, so lower-priority handlers of the stopping event already see stopping set.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beginFinalSave(ServerStoppingEvent event) { stopping = true; }

    /**
     * Every tracked instance is flushed whenever any server level unloads. Iterates a copy because
     * flushSavedData adds to ACTIVE.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void flushBeforeLevelClose(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;
        for (AsyncSavedData data : Set.copyOf(ACTIVE))
            if (data.destination != null) data.flushSavedData(data.destination);
    }

    /**
     * Waits for writes still pending and warns about data left dirty without writing it. It then
     * clears tracking, shuts down the writer and resets stopping for the next session.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void flushAtServerStopped(ServerStoppedEvent event) {
        for (AsyncSavedData data : Set.copyOf(ACTIVE)) {
            if (data.pending != null) {
                LOGGER.error("SavedData writer remained pending after world close: {}",
                        data.destination);
                awaitDurabilityBoundary(data.pending, data.destination); data.pollCompletedSave();
            }
            if (data.m_77764_()) LOGGER.warn("SavedData {} remained dirty at world close; "
                    + "no new write is allowed after the session lock is released",
                    data.destination);
        }
        ACTIVE.clear();
        if (writer != null) writer.shutdown();
        writer = null; stopping = false;
    }
}
