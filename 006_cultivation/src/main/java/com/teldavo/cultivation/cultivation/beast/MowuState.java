/*
 * Per-beast mutable state saved to and loaded from a CompoundTag: ten use counters capped at 5, a
 * command mode clamped to -1..5 and a food parity bit; acceptingFusion is not written by save, and
 * load resets it to false.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

public final class MowuState {
    private final int[] tolerance = new int[10];
    private int command = -1;
    public boolean acceptingFusion;
    private boolean foodHalf;

    /** Halves the food amount, carrying the odd remainder over between calls. */
    public long foodGain(long amount, boolean commit) {
        // With commit true, odd amounts alternate which call gets the spare unit: 5 yields 2, then
        // 3, then 2 again; commit false previews the gain without flipping the bit.
        long gain = amount / 2L + ((foodHalf && (amount & 1L) != 0L) ? 1 : 0);
        if (commit && (amount & 1L) != 0L) foodHalf = !foodHalf;
        return gain;
    }

    public int used(int inherited) { return inherited >= 0 && inherited < 10 ? tolerance[inherited] : 5; }

    public int consume(int inherited) {
        // Out-of-range indexes report 5 from used, so they always return 0; a success returns
        // inherited + 1, which is never 0.
        if (used(inherited) >= 5) return 0;
        ++tolerance[inherited];
        return inherited + 1;
    }

    public int mode() { return command; }

    public void mode(int value) { this.command = Math.max(-1, Math.min(5, value)); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("Tolerance", tolerance);
        tag.m_128405_("Command", command);
        tag.m_128379_("FoodHalf", foodHalf);
        return tag;
    }

    public void load(CompoundTag tag) {
        Arrays.fill(tolerance, 0);
        int[] saved = tag.m_128465_("Tolerance");
        // Saved arrays are trimmed or zero-padded to ten entries, and each value is clamped to
        // 0..5.
        for (int i = 0; i < Math.min(10, saved.length); ++i) tolerance[i] = Math.max(0, Math.min(5, saved[i]));
        command = tag.m_128441_("Command") ? Math.max(-1, Math.min(5, tag.m_128451_("Command"))) : -1;
        acceptingFusion = false;
        foodHalf = tag.m_128471_("FoodHalf");
    }
}
