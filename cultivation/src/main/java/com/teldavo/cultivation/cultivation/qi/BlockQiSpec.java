package com.teldavo.cultivation.cultivation.qi;

import com.teldavo.cultivation.cultivation.QiElement;

/**
 * The natural Qi of one kind of block: its element, the most Qi one block holds, how much it
 * regains per second, and how often (orbs per second, per block) it breathes an orb out.
 */
public record BlockQiSpec(QiElement element, int maxQi, double regenPerSec, double baseEmitRate) {
}
