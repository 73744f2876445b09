package com.teldavo.cultivation.cultivation.qi;

import com.teldavo.cultivation.cultivation.ItemTier;

/**
 * Grade of a spirit vein core block: its Qi capacity, the Qi each absorbed orb adds and the Qi it
 * supplies per second to the formation around it. Names match {@code CoreTier} (worldgen stores
 * the name and reads it with valueOf).
 */
public enum SpiritVeinCoreTier {
    LOW(ItemTier.LOW, 10_000L, 1, 5L),
    MID(ItemTier.MID, 50_000L, 2, 20L),
    HIGH(ItemTier.HIGH, 200_000L, 4, 80L),
    SUPREME(ItemTier.SUPREME, 1_000_000L, 8, 300L),
    IMMORTAL(ItemTier.IMMORTAL, 5_000_000L, 16, 1_000L);

    private final ItemTier itemTier;
    private final long maxQi;
    private final int orbGain;
    private final long supplyPerSecond;

    SpiritVeinCoreTier(ItemTier itemTier, long maxQi, int orbGain, long supplyPerSecond) {
        this.itemTier = itemTier;
        this.maxQi = maxQi;
        this.orbGain = orbGain;
        this.supplyPerSecond = supplyPerSecond;
    }

    public ItemTier itemTier() { return itemTier; }

    public long maxQi() { return maxQi; }

    /** Qi added per absorbed Qi orb. */
    public int orbGain() { return orbGain; }

    public long supplyPerSecond() { return supplyPerSecond; }
}
