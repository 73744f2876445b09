/*
 * Feeds DeferredServerTickQueue through its two schedule forms, one with a tick delay and one
 * without. The host is advanced one tick at a time to see when each task runs, and the test checks
 * the cap on how many tasks run in a single tick.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** Work put off to the server tick. */
class DeferredServerTickQueueTest {
    @Test
    void aDelayedTaskRunsOnItsTickAndAFailingTaskDoesNotStopTheOthers() {
        Launcher host = TestHost.get();
        List<String> ran = new ArrayList<>();
        // A delay of 3 means the third host tick: after ticks 1 and 2, only "first" has run.
        DeferredServerTickQueue.schedule(3, () -> ran.add("third"));
        // The throwing task is queued ahead of "first", so "first" still running shows the failure
        // is caught and the queue goes on.
        DeferredServerTickQueue.schedule(() -> {
            throw new IllegalStateException("a broken task");
        });
        DeferredServerTickQueue.schedule(() -> ran.add("first"));
        host.tick(1);
        assertEquals(List.of("first"), ran);
        host.tick(1);
        assertEquals(List.of("first"), ran);
        host.tick(1);
        assertEquals(List.of("first", "third"), ran);
    }

    @Test
    void atMostOneThousandTwentyFourTasksRunInOneTick() {
        Launcher host = TestHost.get();
        AtomicInteger count = new AtomicInteger();
        for (int i = 0; i < 1500; i++) {
            DeferredServerTickQueue.schedule(count::incrementAndGet);
        }
        host.tick(1);
        // Tasks that other work left waiting share the same tick budget.
        assertTrue(count.get() <= 1024 && count.get() > 1000, "the tick budget caps the batch: " + count.get());
        host.tick(1);
        // The 476 or more tasks left over all run on the next tick.
        assertEquals(1500, count.get());
    }
}
