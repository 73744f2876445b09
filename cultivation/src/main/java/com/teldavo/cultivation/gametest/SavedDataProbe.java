package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.util.AsyncSavedData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.nbt.CompoundTag;

/**
 * A minimal {@link AsyncSavedData} for the saved-data game tests: it saves an int {@code value}
 * and a free-form {@code extras} compound. A test can hold the background writer with
 * {@link #block} (the payload waits for the latch before it is produced) and learn of each
 * snapshot capture through {@link #capturedSignal}.
 */
public final class SavedDataProbe extends AsyncSavedData {
    /** The writer waits on this latch (at most {@link #BLOCK_LIMIT_SECONDS}) before producing a payload; null never waits. */
    public static final long BLOCK_LIMIT_SECONDS = 60L;

    public int value;
    public final CompoundTag extras = new CompoundTag();
    public volatile CountDownLatch block;
    public volatile CountDownLatch capturedSignal;
    /** How many snapshots were captured. */
    public volatile int captures;
    /** The thread that last produced a payload (the background writer). */
    public final AtomicReference<Thread> worker = new AtomicReference<>();

    @Override
    protected Snapshot captureSaveSnapshot() {
        // Frozen on the server thread; the writer only sees these copies.
        int frozenValue = value;
        CompoundTag frozenExtras = extras.m_6426_();
        CountDownLatch gate = block;
        CountDownLatch signal = capturedSignal;
        captures++;
        if (signal != null) signal.countDown();
        return new Snapshot(() -> {
            worker.set(Thread.currentThread());
            if (gate != null) {
                try {
                    gate.await(BLOCK_LIMIT_SECONDS, TimeUnit.SECONDS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            return write(new CompoundTag(), frozenValue, frozenExtras);
        }, () -> {});
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        return write(tag, value, extras.m_6426_());
    }

    private static CompoundTag write(CompoundTag tag, int value, CompoundTag extras) {
        tag.m_128405_("value", value);
        tag.m_128365_("extras", extras);
        return tag;
    }
}
