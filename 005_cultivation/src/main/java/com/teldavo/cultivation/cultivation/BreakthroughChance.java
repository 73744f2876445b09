/*
 * Computes a cultivator's breakthrough success percentage and the related tooltip and pill id.
 * column reduces aptitude to an index 0..6 into the chance tables. base picks a value from ENTRY,
 * MINOR or MAJOR by realm, sub-stage and qi layer. total adds bonuses from pills, failures,
 * essence credit, purple qi and relics, then passes the sum through the difficulty's chance
 * mapping. pillId names the pill for the current step.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.equipment.RelicStat;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class BreakthroughChance {
    /**
     * Every table has seven columns indexed by column(). MAJOR rows follow Realm ordinals, with
     * row 0 reusing ENTRY and row 4 flat at 95, and realms past the last row use 95.
     */
    private static final int[] ENTRY = {60, 50, 20, 10, 4, 1, 0};
    private static final int[] MINOR = {80, 70, 45, 30, 18, 12, 14};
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

    private BreakthroughChance() {
    }

    public static int column(CultivationData data) {
        // Innate-origin races skip spirit roots: grade 5 maps to column 0 and grade 0 to column 5.
        if (data.getRace().hasInnateOrigin()) return 5 - data.getInnateOrigin().grade();
        // HIDDEN maps to column 6, whose ENTRY value is 0, and unlisted categories use column 5.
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

    public static boolean questionHeart(CultivationData data) {
        return data.getRealm() == Realm.NASCENT_SOUL
                && data.getSubStage() == SubStage.PEAK;
    }

    /**
     * Mortals use ENTRY. Qi refining below layer 13 uses MINOR minus (layer − 1) with a floor of
     * 8, so column 0 at layer 5 gives 76. Endless qi subtracts 2 per layer beyond 12 from MAJOR[1]
     * with a floor of 1, so column 2 at layer 15 gives 8. Other realms below PEAK lose 3 per
     * sub-stage ordinal, again with a floor of 8. Peak, or qi layer 13 and above without endless
     * qi, falls to the MAJOR row.
     */
    public static double base(CultivationData data, boolean endlessQi) {
        Realm realm = data.getRealm();
        int col = column(data);
        if (realm == Realm.MORTAL) return ENTRY[col];
        if (realm == Realm.QI_REFINING) {
            if (endlessQi) return Math.max(1, MAJOR[1][col] - 2 * Math.max(1, data.getQiLayer() - 12));
            if (data.getQiLayer() < 13) return Math.max(8, MINOR[col] - data.getQiLayer() + 1);
        } else if (data.getSubStage() != SubStage.PEAK) {
            return Math.max(8, MINOR[col] - 3.0 * data.getSubStage().ordinal());
        }
        return realm.ordinal() < MAJOR.length ? MAJOR[realm.ordinal()][col] : 95;
    }

    public static double pillBonus(CultivationData data) {
        return data.getCultivationDifficulty().bonusPerStep() * (double) data.progression().pills();
    }

    public static double total(CultivationData data, boolean endlessQi) {
        // EASY returns 100 before any table or bonus is read.
        if (data.getCultivationDifficulty() == CultivationDifficulty.EASY) return 100.0;
        // A mortal with a hidden root gets 0 until it has taken a pill or holds essence credit,
        // and this result bypasses the difficulty mapping.
        if (data.getRealm() == Realm.MORTAL && column(data) == 6
                && data.progression().pills() == 0
                && data.progression().credit("essence_chance") == 0)
            return 0.0;
        // The relic stat is multiplied by 100 before being added to the other percentage terms.
        return data.getCultivationDifficulty().chance(base(data, endlessQi) + pillBonus(data) + failureBonus(data)
                + data.progression().credit("essence_chance")
                + HongmengPurpleQi.chanceBonus(data)
                + 100.0 * RelicAccessoryRules.value(data, RelicStat.BREAKTHROUGH));
    }

    public static double failureBonus(CultivationData data) {
        return data.getCultivationDifficulty().bonusPerStep() * (double) data.progression().failures();
    }

    /**
     * Endless qi applies only in qi refining at layer 13 or higher with the endless_qi foundation
     * selected; aptitudeTooltip repeats this test for its base figure.
     */
    public static double total(CultivationData data) {
        boolean endless = data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 13
                && data.progression().selectedFoundation().equals("endless_qi");
        return total(data, endless);
    }

    /**
     * The first line always shows the column's entry and minor values. NPCs then get a fixed note,
     * and question-heart, tribulation-peak and later realms get the trial note. Everyone else sees
     * base, total and the cap formatted with Locale.ROOT, so the decimal separator is always a
     * dot.
     */
    public static List<Component> aptitudeTooltip(CultivationData data, boolean npc) {
        List<Component> lines = new ArrayList<>();
        int col = column(data);
        lines.add(Component.m_237110_("progression.teldavo_cultivation.chance.aptitude",
                        new Object[]{ENTRY[col], MINOR[col]})
                .m_130940_(ChatFormatting.GOLD));
        if (npc)
            lines.add(Component.m_237115_("progression.teldavo_cultivation.chance.npc")
                    .m_130940_(ChatFormatting.GRAY));
        else if (questionHeart(data)
                || (data.getRealm().ordinal() > Realm.TRIBULATION_TRANSCENDENCE.ordinal())
                || (data.getRealm() == Realm.TRIBULATION_TRANSCENDENCE
                && data.getSubStage() == SubStage.PEAK))
            lines.add(Component.m_237115_("progression.teldavo_cultivation.chance.trial")
                    .m_130940_(ChatFormatting.GRAY));
        else
            lines.add(Component.m_237110_("progression.teldavo_cultivation.chance.current",
                    new Object[]{String.format(Locale.ROOT, "%.1f", base(data,
                            data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 13
                                    && data.progression().selectedFoundation().equals("endless_qi"))),
                    String.format(Locale.ROOT, "%.1f", total(data)),
                    data.getCultivationDifficulty().chanceCap()}).m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    /**
     * In qi refining, layer 14 and up still maps to qi_gathering_pill, while lower layers map to
     * zhuji_dan through the realm switch.
     */
    public static String pillId(CultivationData data) {
        if (data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 14)
            return "qi_gathering_pill";
        return pillId(data.getRealm());
    }

    /**
     * Realms not listed, including those after TRIBULATION_TRANSCENDENCE, return an empty id.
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
