package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.Locale;

import net.minecraft.world.item.Item;

/**
 * A Golden Core preparation material. Taken at Foundation Building it counts toward the golden
 * core route: the pills, blood and fruit kinds have their own counters; the demonic kinds are
 * route credit under their own id. The two Qi kinds (earth evil, heaven clear) are refined,
 * not eaten.
 */
public class GoldenCoreMaterialItem extends Item {
    public enum Kind {
        TRUE_BLOOD, EARTH_EVIL_QI, HEAVEN_CLEAR_QI, CREATION_FRUIT, JIEDAN_PILL, BLOOD_JIEDAN_PILL,
        DEMONIC_MARROW, FIEND_HEART, SOUL_RESIDUE, NETHER_SOUL_JADE;

        /** Route-credit id of the kinds without a counter. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Kind kind;

    public GoldenCoreMaterialItem(Item.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind == null ? Kind.JIEDAN_PILL : kind;
    }

    public Kind kind() {
        return kind;
    }

    /** Whether the material is swallowed (pills, blood, fruit) rather than refined (the Qi kinds). */
    public boolean edible() {
        return kind != Kind.EARTH_EVIL_QI && kind != Kind.HEAVEN_CLEAR_QI;
    }

    /** Cultivation (Qi) a dose of this kind gives. */
    public static long cultivationGain(Kind kind) {
        if (kind == null) return 0L;
        return switch (kind) {
            case JIEDAN_PILL, BLOOD_JIEDAN_PILL -> 2_000L;
            case CREATION_FRUIT -> 3_000L;
            case TRUE_BLOOD -> 1_500L;
            case EARTH_EVIL_QI, HEAVEN_CLEAR_QI -> 1_000L;
            default -> 500L;
        };
    }

    /** The material works only while preparing for the Golden Core (at Foundation Building). */
    public boolean canApply(CultivationData data) {
        return data != null && data.getRealm() == Realm.FOUNDATION_BUILDING;
    }

    /** The Jiedan pills also raise the next breakthrough's chance. */
    public boolean grantsChance(CultivationData data) {
        return (kind == Kind.JIEDAN_PILL || kind == Kind.BLOOD_JIEDAN_PILL) && canApply(data);
    }

    /**
     * Counts one dose toward the golden core route. Returns the new count (or credit) of this
     * kind, or -1 (nothing changed) when the material cannot apply.
     */
    public int applyPreparation(CultivationData data) {
        if (!canApply(data)) return -1;
        long count;
        switch (kind) {
            case TRUE_BLOOD -> { data.addTrueBloodUsed(1); count = data.getTrueBloodUsed(); }
            case EARTH_EVIL_QI -> { data.addEarthEvilQiUsed(1); count = data.getEarthEvilQiUsed(); }
            case HEAVEN_CLEAR_QI -> { data.addHeavenClearQiUsed(1); count = data.getHeavenClearQiUsed(); }
            case CREATION_FRUIT -> { data.addCreationFruitEaten(1); count = data.getCreationFruitEaten(); }
            case JIEDAN_PILL -> { data.addJiedanPillUsed(1); count = data.getJiedanPillUsed(); }
            case BLOOD_JIEDAN_PILL -> { data.addBloodJiedanPillUsed(1); count = data.getBloodJiedanPillUsed(); }
            default -> {
                data.progression().addCredit(kind.id(), 1L);
                count = data.progression().credit(kind.id());
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, count);
    }
}
