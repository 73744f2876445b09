/*
 * Computes the percentage chance that a cultivator's breakthrough succeeds and builds tooltip
 * lines that show it. A column index taken from the innate origin or the spirit root selects
 * entries in fixed chance tables. base then picks a table by realm, qi layer and sub-stage. total
 * adds pill, failure and essence-credit bonuses, and the difficulty clamps the sum. The
 * one-argument total decides the endless-qi case on its own.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class BreakthroughChance {
    /**
     * Chance for a mortal's first breakthrough, indexed by column; it also serves as row 0 of
     * MAJOR.
     */
    private static final int[] ENTRY = {60, 50, 20, 10, 4, 1, 0};
    /**
     * Per-column starting value for non-peak steps; base subtracts from it and never returns less
     * than 8.
     */
    private static final int[] MINOR = {80, 70, 45, 30, 18, 12, 14};
    /**
     * Peak chances with one row per realm ordinal and one column per aptitude column; a realm
     * whose ordinal is past the last row gets 95.
     */
    private static final int[][] MAJOR = {
            ENTRY,
            {40, 32, 14, 8, 4, 2, 1},
            {30, 24, 10, 6, 3, 2, 1},
            {22, 18, 8, 5, 3, 1, 1},
            {95, 95, 95, 95, 95, 95, 95},
            {16, 12, 6, 4, 2, 1, 1},
            {14, 10, 5, 3, 2, 1, 1},
            {12, 9, 4, 3, 2, 1, 1},
            {10, 8, 4, 2, 2, 1, 1}
    };

    private BreakthroughChance() {}

    /**
     * With an innate origin the column is 5 minus its grade, so a grade 3 origin gives column 2.
     * Otherwise the spirit root category decides: HIDDEN goes to 6 and unlisted categories go to
     * 5.
     */
    public static int column(CultivationData data) {
        if (data.getRace().hasInnateOrigin()) {
            return 5 - data.getInnateOrigin().grade();
        }
        return switch (data.getSpiritRoot().category()) {
            case MUTANT -> 0;
            case HEAVENLY -> 1;
            case DUAL -> 2;
            case TRIPLE -> 3;
            case QUADRUPLE -> 4;
            case HIDDEN -> 6;
            default -> 5;
        };
    }

    /**
     * True only at the peak of Nascent Soul; the tooltip then shows the trial line instead of a
     * chance.
     */
    public static boolean questionHeart(CultivationData data) {
        return data.getRealm() == Realm.NASCENT_SOUL && data.getSubStage() == SubStage.PEAK;
    }

    /**
     * Raw chance before bonuses and difficulty. Qi refining below layer 13 uses MINOR minus the
     * layer plus one, so column 2 at layer 5 gives 45 - 5 + 1 = 41. With endless qi, the row 1
     * value of MAJOR drops by 2 per layer over 12, counting at least one layer, with a floor of 1.
     * For example, column 1 at layer 15 gives 32 - 6 = 26.
     */
    public static double base(CultivationData data, boolean endlessQi) {
        Realm realm = data.getRealm();
        int column = column(data);
        if (realm == Realm.MORTAL) return ENTRY[column];
        if (realm == Realm.QI_REFINING) {
            if (endlessQi) return Math.max(1.0, MAJOR[1][column] - 2.0 * Math.max(1L, data.getQiLayer() - 12));
            if (data.getQiLayer() < 13L) return Math.max(8.0, MINOR[column] - data.getQiLayer() + 1);
        } else if (data.getSubStage() != SubStage.PEAK) {
            return Math.max(8.0, MINOR[column] - 3.0 * data.getSubStage().ordinal());
        }
        return realm.ordinal() < MAJOR.length ? MAJOR[realm.ordinal()][column] : 95.0;
    }

    public static double pillBonus(CultivationData data) { return data.getCultivationDifficulty().bonusPerStep() * (double) data.progression().pills(); }

    /**
     * EASY always succeeds, and a mortal in column 6 gets 0 until it has a pill or essence credit.
     * Otherwise the sum goes through the difficulty clamp. For example, NORMAL with base 41, two
     * pills and one failure gives 41 + 20 + 10 = 71, and the +15 offset makes 86.
     */
    public static double total(CultivationData data, boolean endlessQi) {
        if (data.getCultivationDifficulty() == CultivationDifficulty.EASY) return 100.0;
        if (data.getRealm() == Realm.MORTAL && column(data) == 6 && data.progression().pills() == 0
                && data.progression().credit("essence_chance") == 0) return 0.0;
        return data.getCultivationDifficulty().chance(base(data, endlessQi) + pillBonus(data) + failureBonus(data) + data.progression().credit("essence_chance"));
    }

    public static double failureBonus(CultivationData data) {
        return data.getCultivationDifficulty().bonusPerStep() * (double) data.progression().failures();
    }

    /**
     * Endless qi applies only in qi refining at layer 13 or above with the endless_qi foundation
     * chosen; the tooltip repeats this test so it shows the matching base.
     */
    public static double total(CultivationData data) {
        return total(data, data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 13L && data.progression().selectedFoundation().equals("endless_qi"));
    }

    /**
     * From qi layer 14 on, the qi gathering pill is named again instead of the realm's own pill.
     */
    public static String pillId(CultivationData data) {
        return data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 14L ? "qi_gathering_pill" : pillId(data.getRealm());
    }

    /**
     * The first line always shows the column's ENTRY and MINOR values. NPCs get a fixed line. The
     * Nascent Soul peak, realms past tribulation transcendence, and that realm's peak get the
     * trial line. All other cases show base, total and the cap.
     */
    public static List<Component> aptitudeTooltip(CultivationData data, boolean npc) {
        List<Component> lines = new ArrayList<>();
        int column = column(data);
        lines.add(Component.m_237110_("progression.teldavo_cultivation.chance.aptitude", ENTRY[column], MINOR[column]).m_130940_(ChatFormatting.GOLD));
        if (npc) {
            lines.add(Component.m_237115_("progression.teldavo_cultivation.chance.npc").m_130940_(ChatFormatting.GRAY));
        } else if (!questionHeart(data) && data.getRealm().ordinal() <= Realm.TRIBULATION_TRANSCENDENCE.ordinal()
                && (data.getRealm() != Realm.TRIBULATION_TRANSCENDENCE || data.getSubStage() != SubStage.PEAK)) {
            boolean endless = data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 13L && data.progression().selectedFoundation().equals("endless_qi");
            // Locale.ROOT keeps the decimal separator a dot whatever the player's locale.
            lines.add(Component.m_237110_("progression.teldavo_cultivation.chance.current", String.format(Locale.ROOT, "%.1f", base(data, endless)), String.format(Locale.ROOT, "%.1f", total(data)), data.getCultivationDifficulty().chanceCap()).m_130940_(ChatFormatting.GRAY));
        } else {
            lines.add(Component.m_237115_("progression.teldavo_cultivation.chance.trial").m_130940_(ChatFormatting.GRAY));
        }
        return lines;
    }

    /**
     * Realms not listed map to an empty string.
     */
    public static String pillId(Realm realm) {
        return switch (realm) {
            case MORTAL -> "qi_gathering_pill";
            case QI_REFINING -> "zhuji_dan";
            case FOUNDATION_BUILDING -> "jiedan_pill";
            case GOLDEN_CORE -> "nascent_transformation_pill";
            case NASCENT_SOUL -> "soul_transformation_pill";
            case SOUL_FORMATION -> "void_return_pill";
            case VOID_REFINING -> "body_integration_pill";
            case BODY_INTEGRATION -> "mahayana_pill";
            case MAHAYANA -> "tribulation_guiding_pill";
            case TRIBULATION_TRANSCENDENCE -> "ascension_pill";
            default -> "";
        };
    }
}
