/*
 * City size tiers, each with a block span and the palace and low-wall flags that depend on the
 * tier.
 */
package com.teldavo.cultivation.city;

public enum CitySize {
    LARGE(416), MEDIUM(336), SMALL(176);

    public final int blocks;

    CitySize(int blocks) {
        this.blocks = blocks;
    }

    public boolean hasPalace() {
        return this != SMALL;
    }

    public boolean lowWalls() {
        return this == SMALL;
    }

    public static CitySize forSeed(long seed) {
        // floorMod keeps negative seeds in 0..9; rolls 0-1 give LARGE, 2-5 MEDIUM and 6-9 SMALL,
        // so seed -3 rolls 7 and is SMALL.
        int roll = Math.floorMod(seed, 10);
        return roll < 2 ? LARGE : roll < 6 ? MEDIUM : SMALL;
    }
}
