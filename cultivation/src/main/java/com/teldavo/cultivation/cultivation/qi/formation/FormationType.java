package com.teldavo.cultivation.cultivation.qi.formation;

import com.teldavo.cultivation.cultivation.ItemTier;

import java.util.Locale;

/** Kinds of formation flag a core plate can run; the id is the lower-case name. */
public enum FormationType {
    SECT_PROTECTION,
    STORAGE,
    LIFT,
    TELEPORT,
    MAZE,
    CRAFTING,
    FARM_HARVEST,
    FLIGHT_BAN,
    REJUVENATION,
    WITHER_GROWTH;

    private final String id = name().toLowerCase(Locale.ROOT);

    public String id() {
        return id;
    }

    public String translationKey() {
        return "formation.teldavo_cultivation." + id;
    }

    /**
     * Qi an active flag of this type drains per protected block per hour: a per-type base
     * (transport flags drain nothing while idle) rising by half the base per tier above LOW.
     */
    public double drainPerBlockPerHour(ItemTier tier) {
        double base = switch (this) {
            case SECT_PROTECTION -> 25.0;
            case STORAGE, LIFT, TELEPORT -> 0.0;
            case MAZE, FLIGHT_BAN, WITHER_GROWTH -> 10.0;
            case CRAFTING -> 5.0;
            case FARM_HARVEST -> 8.0;
            case REJUVENATION -> 12.5;
        };
        int step = tier == null ? 0 : tier.ordinal();
        return base * (1.0 + 0.5 * step);
    }

    /**
     * Qi a sect-protection dome pays per point of damage it absorbs, by flag tier:
     * 100 / 50 / 20 / 5 / 1 from LOW to IMMORTAL. A null tier pays as LOW.
     */
    public long sectProtectionQiPerDamage(ItemTier tier) {
        if (tier == null) return 100L;
        return switch (tier) {
            case LOW -> 100L;
            case MID -> 50L;
            case HIGH -> 20L;
            case SUPREME -> 5L;
            case IMMORTAL -> 1L;
        };
    }

    /** Storage, lift and teleport share the plate's spatial slot: each excludes the other two. */
    public boolean conflictsWith(FormationType other) {
        return other != null && other != this && isSpatial() && other.isSpatial();
    }

    private boolean isSpatial() {
        return this == STORAGE || this == LIFT || this == TELEPORT;
    }

    /**
     * Qi one lift journey costs the source plate; higher tiers cost strictly less
     * (20 at LOW). A null tier costs as LOW.
     */
    public static long liftTravelCost(ItemTier tier) {
        if (tier == null) return 20L;
        return switch (tier) {
            case LOW -> 20L;
            case MID -> 15L;
            case HIGH -> 10L;
            case SUPREME -> 5L;
            case IMMORTAL -> 2L;
        };
    }
}
