/*
 * Holds the fixed stats for each kind of siege machine: a base block id, a spirit flag, and
 * per-tier numbers for damage, reload, range, cost, capacity and blast. Spirit kinds read their
 * stats from five-entry arrays, so a tier outside 0–4 throws ArrayIndexOutOfBoundsException.
 * Non-spirit kinds ignore the tier, and they have zero cost and zero capacity.
 */
package com.teldavo.cultivation.siege;

public enum SiegeKind {
    BALLISTA("siege_ballista", false),
    CANNON("siege_cannon", false),
    TREBUCHET("fire_trebuchet", false),
    SPIRIT_BALLISTA("lingnu_crossbow", true),
    SPIRIT_CANNON("lingnu_cannon", true);

    public final String id;
    public final boolean spirit;

    SiegeKind(String id, boolean spirit) {
        this.id = id;
        this.spirit = spirit;
    }

    public String blockId(int tier) {
        // Only spirit kinds get a tier suffix: SPIRIT_CANNON at tier 2 gives "lingnu_cannon_high",
        // while BALLISTA gives "siege_ballista" at any tier.
        return id + (spirit ? "_" + new String[] {"low", "mid", "high", "supreme", "immortal"}[tier] : "");
    }

    public float damage(int tier) {
        return switch (this) {
            case BALLISTA -> 18.0f;
            case CANNON -> 32.0f;
            case TREBUCHET -> 52.0f;
            case SPIRIT_BALLISTA -> new float[] {32, 64, 120, 220, 380}[tier];
            case SPIRIT_CANNON -> new float[] {48, 95, 180, 320, 560}[tier];
        };
    }

    public int reload(int tier) {
        return switch (this) {
            case BALLISTA -> 60;
            case CANNON -> 100;
            case TREBUCHET -> 390;
            case SPIRIT_BALLISTA -> new int[] {50, 44, 38, 32, 26}[tier];
            case SPIRIT_CANNON -> new int[] {100, 90, 80, 70, 60}[tier];
        };
    }

    public int range(int tier) {
        if (spirit) {
            return new int[] {80, 112, 144, 192, 256}[tier];
        }
        // Among non-spirit kinds, only BALLISTA falls through to 160.
        return this == TREBUCHET ? 450 : this == CANNON ? 320 : 160;
    }

    public long cost(int tier) {
        if (!spirit) {
            return 0;
        }
        // The cannon triples the base cost: tier 3 costs 64 for SPIRIT_BALLISTA and 64 * 3 = 192
        // for SPIRIT_CANNON.
        return new long[] {8, 16, 32, 64, 128}[tier] * (this == SPIRIT_CANNON ? 3 : 1);
    }

    public long capacity(int tier) {
        return spirit ? new long[] {1000, 3000, 8000, 18000, 40000}[tier] : 0;
    }

    public float blast(int tier) {
        return this == SPIRIT_CANNON
                ? new float[] {2, 2.5f, 3, 3.5f, 4}[tier]
                : this == CANNON ? 5.2f : this == TREBUCHET ? 9.0f : 0.0f;
    }

    public double speed() {
        // BALLISTA and both spirit kinds share the fallback values here and in gravity: a slow,
        // nearly flat 3.2 speed with 0.006 gravity.
        return this == TREBUCHET ? 7.4 : this == CANNON ? 6.0 : 3.2;
    }

    public double gravity() {
        return this == TREBUCHET ? 0.08 : this == CANNON ? 0.06 : 0.006;
    }

    public int minimumRange() {
        return spirit ? 0 : this == TREBUCHET ? 80 : this == CANNON ? 48 : 16;
    }

    public boolean arcing() {
        // SiegeMenu also keys on this: arcing kinds get a longer reach and the terrain-damage
        // toggle.
        return this == TREBUCHET || this == CANNON;
    }

    public int releaseDelay() {
        return this == TREBUCHET ? 25 : 1;
    }
}
