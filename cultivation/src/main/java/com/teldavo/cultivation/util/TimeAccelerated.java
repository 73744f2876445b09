package com.teldavo.cultivation.util;

/**
 * Something whose per-tick progress can be run ahead by time acceleration (beasts, cultivator
 * NPCs, beast capability progress). The time-acceleration handler hands out extra ticks from a
 * shared budget; each implementation decides how many it actually applies (the entities cap one
 * call at 99).
 */
public interface TimeAccelerated {
    /** Runs {@code extraTicks} ticks of accelerated progress at once; zero or less does nothing. */
    void advanceAcceleratedTicks(int extraTicks);
}
