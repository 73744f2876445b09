/*
 * Holds the compiled evolution totals for a talisman: nine fixed components plus a map of counts
 * for other TalismanEvolutionType values. The constructor validates every value and copies the
 * map, so each instance is immutable and stays within the limits. NONE is the neutral bundle, with
 * multipliers at 1 and counts at 0. applications and has read only the map.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public record TalismanEvolutionBundle(
        int damageMultiplier,
        int destructionMultiplier,
        int splitApplications,
        int delayTicks,
        boolean homing,
        int pierceCount,
        int potencyBonus,
        int durationMultiplier,
        int pullApplications,
        Map<TalismanEvolutionType, Integer> extraApplications
) {
    public static final TalismanEvolutionBundle NONE = new TalismanEvolutionBundle(
            1, 1, 0, 0, false, 0, 0, 1, 0, Map.of());

    /**
     * Shorthand for bundles with no extra evolutions; it delegates with an empty map.
     */
    public TalismanEvolutionBundle(
            int damageMultiplier,
            int destructionMultiplier,
            int splitApplications,
            int delayTicks,
            boolean homing,
            int pierceCount,
            int potencyBonus,
            int durationMultiplier,
            int pullApplications
    ) {
        this(
                damageMultiplier,
                destructionMultiplier,
                splitApplications,
                delayTicks,
                homing,
                pierceCount,
                potencyBonus,
                durationMultiplier,
                pullApplications,
                Map.of()
        );
    }

    public TalismanEvolutionBundle(
            int damageMultiplier,
            int destructionMultiplier,
            int splitApplications,
            int delayTicks,
            boolean homing,
            int pierceCount,
            int potencyBonus,
            int durationMultiplier,
            int pullApplications,
            Map<TalismanEvolutionType, Integer> extraApplications
    ) {
        // Ranges: the three multipliers run from 1 to 8, splitApplications, pierceCount,
        // potencyBonus and pullApplications from 0 to 3, and delayTicks from 0 to 300; homing is
        // unchecked. A single value out of range rejects the whole bundle.
        if (damageMultiplier < 1
                || damageMultiplier > 8
                || destructionMultiplier < 1
                || destructionMultiplier > 8
                || splitApplications < 0
                || splitApplications > 3
                || delayTicks < 0
                || delayTicks > 300
                || pierceCount < 0
                || pierceCount > 3
                || potencyBonus < 0
                || potencyBonus > 3
                || durationMultiplier < 1
                || durationMultiplier > 8
                || pullApplications < 0
                || pullApplications > 3) {
            throw new IllegalArgumentException("Talisman evolution bundle is outside compiler limits");
        }
        // Copying into an EnumMap and wrapping it cuts the record off from later changes to the
        // caller's map and keeps the entries in enum order. A null map counts as empty. Each entry
        // needs a non-null key, a count from 1 to 3 and a type that isLegacyField does not catch,
        // so a zero count must be left out rather than stored.
        var copy = new EnumMap<TalismanEvolutionType, Integer>(TalismanEvolutionType.class);
        if (extraApplications != null) {
            for (var entry : extraApplications.entrySet()) {
                var type = entry.getKey();
                var count = entry.getValue();
                if (type == null || count == null || count < 1 || count > 3 || isLegacyField(type)) {
                    throw new IllegalArgumentException("Talisman extra evolution payload is outside compiler limits");
                }
                copy.put(type, count);
            }
        }
        // Because this is the full canonical constructor, every component has to be assigned here
        // by hand.
        this.extraApplications = Collections.unmodifiableMap(copy);
        this.damageMultiplier = damageMultiplier;
        this.destructionMultiplier = destructionMultiplier;
        this.splitApplications = splitApplications;
        this.delayTicks = delayTicks;
        this.homing = homing;
        this.pierceCount = pierceCount;
        this.potencyBonus = potencyBonus;
        this.durationMultiplier = durationMultiplier;
        this.pullApplications = pullApplications;
    }

    /**
     * Types caught by isLegacyField never appear in the map, so, for example,
     * applications(DAMAGE_X2) is 0 even when damageMultiplier is 4.
     */
    public int applications(TalismanEvolutionType type) {
        return type == null ? 0 : extraApplications.getOrDefault(type, 0);
    }

    public boolean has(TalismanEvolutionType type) {
        return applications(type) > 0;
    }

    /**
     * These nine types share their names with the nine scalar components; every other type, such
     * as ECHO or BLAST, is kept in the map.
     */
    private static boolean isLegacyField(TalismanEvolutionType type) {
        return switch (type) {
            case DAMAGE_X2,
                    DESTRUCTION_X2,
                    SPLIT,
                    DELAY,
                    HOMING,
                    PIERCE_PLUS_ONE,
                    POTENCY_PLUS_ONE,
                    DURATION_X2,
                    PULL -> true;
            default -> false;
        };
    }
}
