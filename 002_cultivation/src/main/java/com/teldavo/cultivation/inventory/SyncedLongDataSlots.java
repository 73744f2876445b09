/*
 * Carries a non-negative long through four 16-bit DataSlots: set splits it into words, lowest word
 * first, and get ORs them back at their shifts.
 */
package com.teldavo.cultivation.inventory;

import java.util.function.Consumer;

import net.minecraft.world.inventory.DataSlot;

/**
 * Synchronizes one non-negative 64-bit value through four unsigned 16-bit vanilla
 * {@link DataSlot}s.
 */
final class SyncedLongDataSlots {
    private static final int WORD_BITS = 16;
    private static final int WORD_MASK = 0xFFFF;
    private static final int WORD_COUNT = 4;

    private final DataSlot[] words = new DataSlot[WORD_COUNT];

    SyncedLongDataSlots() {
        for (int i = 0; i < this.words.length; i++) this.words[i] = DataSlot.m_39401_();
    }

    /** Registers the words in a fixed order, lowest word first. */
    void register(Consumer<DataSlot> registrar) {
        for (DataSlot word : this.words) registrar.accept(word);
    }

    void set(long value) {
        // Negative input is stored as 0.
        long safeValue = Math.max(0L, value);
        for (int i = 0; i < this.words.length; i++) {
            // Word i holds bits 16i to 16i+15; for example, 0x0001000200030004 becomes words 4, 3,
            // 2, 1.
            this.words[i].m_6422_((int) ((safeValue >>> (i * WORD_BITS)) & WORD_MASK));
        }
    }

    long get() {
        long value = 0L;
        for (int i = 0; i < this.words.length; i++) {
            // The mask keeps only the low 16 bits of each stored int, so a word read back as
            // negative cannot spill into higher words.
            value |= (((long) this.words[i].m_6501_()) & WORD_MASK) << (i * WORD_BITS);
        }
        // If the top word has bit 15 set, the long is negative, and this clamps it to 0.
        return Math.max(0L, value);
    }
}
