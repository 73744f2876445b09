package com.teldavo.cultivation.cultivation.qi.formation;

import com.teldavo.cultivation.cultivation.ItemTier;

/**
 * Grade of a formation core plate: its Qi capacity and tooltip tier. Names match
 * {@code SpiritVeinCoreTier} (worldgen stores the name and reads it with valueOf).
 */
public enum CoreTier {
    LOW(ItemTier.LOW, 10_000L),
    MID(ItemTier.MID, 50_000L),
    HIGH(ItemTier.HIGH, 200_000L),
    SUPREME(ItemTier.SUPREME, 1_000_000L),
    IMMORTAL(ItemTier.IMMORTAL, 5_000_000L);

    private final ItemTier itemTier;
    private final long maxQi;

    CoreTier(ItemTier itemTier, long maxQi) {
        this.itemTier = itemTier;
        this.maxQi = maxQi;
    }

    public ItemTier itemTier() { return itemTier; }

    public long maxQi() { return maxQi; }
}
