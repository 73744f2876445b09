/*
 * Holds only the latest slow-tick sample, each publish replacing the last, until the tick thread
 * consumes it once the following tick completes.
 */
package com.teldavo.cultivation.diagnostics;

import java.util.concurrent.atomic.AtomicReference;

public final class SlowTickSampleBuffer {
    private final AtomicReference<SlowTickStackFormatter.Sample> pending =
            new AtomicReference<>();

    public void publish(SlowTickStackFormatter.Sample sample) {
        pending.set(sample);
    }

    public SlowTickStackFormatter.Sample consumeForCompletedTick(long completedTick) {
        SlowTickStackFormatter.Sample sample = pending.get();
        if (sample == null || sample.sampleTick() >= completedTick) return null;
        if (!pending.compareAndSet(sample, null)) return null;
        // The CAS clears stale samples too. Example: completedTick 100 returns a sample from tick
        // 99 but discards one from tick 97.
        return sample.sampleTick() == completedTick - 1 ? sample : null;
    }
}
