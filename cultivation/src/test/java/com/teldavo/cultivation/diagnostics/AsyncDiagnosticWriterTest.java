/*
 * Drives an AsyncDiagnosticWriter through its byte budget, submission order, failure reporting and
 * closing. A held job blocks the background thread on a latch, so the later submissions are
 * measured against a budget that is still partly spent.
 */
package com.teldavo.cultivation.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class AsyncDiagnosticWriterTest {
    @Test
    void writesRunInTheBackgroundWithinTheirBudgetAndFailuresAreReported() throws Exception {
        List<String> written = new CopyOnWriteArrayList<>();
        List<String> reported = new CopyOnWriteArrayList<>();
        CountDownLatch hold = new CountDownLatch(1);
        // The budget is 1000 bytes, and the listener records each failure as its description
        // joined to the count passed with it.
        try (AsyncDiagnosticWriter writer = new AsyncDiagnosticWriter(4, 1000L, "h8-diag",
                (description, failure, count) -> reported.add(description + ":" + count))) {
            // This job stays pending until the latch opens, so its 600 bytes stay counted.
            assertTrue(writer.submit("held", 600L, () -> {
                try {
                    hold.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                written.add("held");
            }));
            assertFalse(writer.submit("too big", 500L, () -> written.add("too big")), "600 + 500 bytes is over the budget of 1000");
            // 600 + 399 = 999 bytes pending, one short of the budget.
            assertTrue(writer.submit("fits", 399L, () -> written.add("fits")));
            // With one byte charged for size zero, pending reaches exactly 1000, so a job that
            // brings the total up to the budget is still accepted.
            assertTrue(writer.submit("broken", 0L, () -> {
                throw new IOException("disk full");
            }), "a zero-size job still costs one byte and fits");
            // Only the "too big" job was refused.
            assertEquals(1L, writer.dropped());
            hold.countDown();
            assertTrue(writer.drain(5000L));
            assertEquals(List.of("held", "fits"), written, "jobs run in submission order");
            assertEquals(1L, writer.failed());
            assertEquals(List.of("broken:1"), reported);
            // Once drained, the bytes of every accepted job have been released.
            assertEquals(0L, writer.pendingBytes());
            writer.close();
            assertFalse(writer.submit("late", 1L, () -> written.add("late")), "a closed writer takes nothing");
        }
    }
}
