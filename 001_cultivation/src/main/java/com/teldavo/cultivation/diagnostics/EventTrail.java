package com.teldavo.cultivation.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A bounded ring buffer of the most recent significant events, shown as the
 * "last events before the stall" section of a stall capture.
 *
 * <p>Thread-safety: {@link #add} is safe to call from any thread and takes no
 * lock. Writers claim a unique sequence number from an atomic counter and
 * publish their entry into its slot with a single array store. Because neither
 * recording nor snapshotting takes a lock, a capture taken on the watchdog
 * thread cannot deadlock against locks held by the stalled thread.
 *
 * <p>Invariants:
 * <ul>
 *   <li>Capacity is fixed at construction and counted in entries. Memory is
 *       O(capacity) regardless of how many events are recorded.</li>
 *   <li>The oldest entries are overwritten first; the trail holds at most the
 *       most recent {@code min(recorded, capacity)} entries.</li>
 *   <li>Entries are immutable records.</li>
 * </ul>
 */
public final class EventTrail {
    /** Smallest accepted capacity. */
    public static final int MIN_CAPACITY = 16;
    /** Largest accepted capacity. */
    public static final int MAX_CAPACITY = 8192;

    private final Entry[] slots;
    private final AtomicLong recorded = new AtomicLong();

    public EventTrail(int capacity) {
        // Capacity is clamped to the range: 0 becomes 16, 10_000 becomes 8192, and the default 512
        // is unchanged.
        int bounded = Math.max(MIN_CAPACITY, Math.min(MAX_CAPACITY, capacity));
        this.slots = new Entry[bounded];
    }

    public int capacity() {
        return slots.length;
    }

    /** Total events recorded since construction or the last {@link #clear}. */
    public long recorded() {
        return recorded.get();
    }

    /** Records one event. Lock-free; safe from any thread. */
    public void add(long gameTime, String category, String message) {
        // Each writer gets a unique sequence even under contention, and its slot is that sequence
        // modulo capacity.
        long sequence = recorded.getAndIncrement();
        // floorMod keeps the index non-negative. With capacity 16, sequence 35 maps to slot 3.
        int index = (int) Math.floorMod(sequence, (long) slots.length);
        slots[index] = new Entry(
                sequence,
                System.currentTimeMillis(),
                gameTime,
                Thread.currentThread().getName(),
                category == null ? "?" : category,
                message == null ? "" : message);
    }

    /**
     * The retained tail in chronological order (oldest retained first). Safe to
     * call from any thread; the returned list is a point-in-time snapshot.
     */
    public List<Entry> snapshot() {
        long total = recorded.get();
        int size = (int) Math.min(total, (long) slots.length);
        List<Entry> ordered = new ArrayList<>(size);
        // With 600 recorded and capacity 512, sequences 88 through 599 are read.
        long first = total - size;
        for (long sequence = first; sequence < total; sequence++) {
            Entry entry = slots[(int) Math.floorMod(sequence, (long) slots.length)];
            // The slot may have advanced a full ring since we read `total`; that
            // entry is newer and will appear in a later, larger snapshot instead.
            if (entry != null && entry.sequence() >= first) {
                ordered.add(entry);
            }
        }
        // Sorting by sequence keeps the list chronological even when a slot holds a later entry
        // than the one expected.
        ordered.sort((left, right) -> Long.compare(left.sequence(), right.sequence()));
        // The returned list is unmodifiable.
        return List.copyOf(ordered);
    }

    /** Drops all retained entries and resets the counter. */
    public void clear() {
        // After clear, recorded() is 0 and snapshot is empty until new events are added.
        Arrays.fill(slots, null);
        recorded.set(0L);
    }

    /** One retained event. */
    public record Entry(long sequence, long epochMillis, long gameTime, String thread, String category, String message) {
    }
}
