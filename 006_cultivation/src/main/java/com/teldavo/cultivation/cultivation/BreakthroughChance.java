/*
 * Turns a player's aptitude, realm and progress into a breakthrough percentage and its tooltip.
 * column() picks an aptitude column in the ENTRY, MINOR and MAJOR tables, and base() reads that
 * column by realm and stage. displayTotal() adds the bonuses, then the difficulty applies its
 * offset and cap, and total() floors the result at zero. pillId() names the pill tied to the
 * current realm.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.beast.TaotieFeeding;
import com.teldavo.cultivation.cultivation.companion.CompanionPractice;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.equipment.RelicStat;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.qinglong.QinglongGifts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class BreakthroughChance {
    /**
     * Mortal chances by column. Every table row here has seven entries, one for each column from 0
     * to 6, and this row falls from 60 to 0.
     */
    private static final int[] ENTRY = {60, 50, 20, 10, 4, 1, 0};
    private static final int[] MINOR = {80, 70, 45, 30, 18, 12, 14};
    /**
     * Peak chances indexed by realm ordinal; row 1 is also the starting point for Endless Qi.
     * Realms whose ordinal is past the last row get 95 in base().
     */
    private static final int[][] MAJOR = {
            ENTRY, {40,32,14,8,4,2,1}, {30,24,10,6,3,2,1}, {22,18,8,5,3,1,1},
            {95,95,95,95,95,95,95}, {16,12,6,4,2,1,1}, {14,10,5,3,2,1,1},
            {12,9,4,3,2,1,1}, {10,8,4,2,2,1,1}};

    private BreakthroughChance() {}

    /**
     * Innate origins map grade 5 to column 0 and grade 0 to column 5. Otherwise the spirit-root
     * category decides, with unlisted categories taking column 5 and hidden roots column 6.
     */
    public static int column(final CultivationData data) {
        if (data.getRace().hasInnateOrigin())
            return 5 - data.getInnateOrigin().grade();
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

    public static boolean questionHeart(final CultivationData data) {
        return data.getRealm() == Realm.NASCENT_SOUL && data.getSubStage() == SubStage.PEAK;
    }

    public static double base(final CultivationData data, final boolean endlessQi) {
        var realm = data.getRealm();
        int row = column(data);
        if (realm == Realm.MORTAL)
            return ENTRY[row];
        // Endless Qi example: column 2 at layer 15 gives 14 - 2 * 3 = 8, and the result never goes
        // below 1.
        if (realm == Realm.QI_REFINING) {
            // Endless Qi continues beyond layer 13; each layer past 12 lowers the base by two points.
            if (endlessQi)
                return Math.max(1, MAJOR[1][row] - 2 * Math.max(1, data.getQiLayer() - 12L));
            // Below layer 13 each layer costs one point, floored at 8: column 3 at layer 5 gives
            // 30 - 5 + 1 = 26. At layer 13 and above, the realm's MAJOR row applies instead.
            return data.getQiLayer() < 13L ? Math.max(8, MINOR[row] - data.getQiLayer() + 1L)
                    : (realm.ordinal() < MAJOR.length ? MAJOR[realm.ordinal()][row] : 95);
        }
        // Outside peak, each sub-stage ordinal costs three points, floored at 8: column 4 at
        // ordinal 2 gives 18 - 6 = 12.
        return data.getSubStage() == SubStage.PEAK
                ? (realm.ordinal() < MAJOR.length ? MAJOR[realm.ordinal()][row] : 95)
                : Math.max(8, MINOR[row] - data.getSubStage().ordinal() * 3);
    }

    /**
     * Three pills give 30 points on NORMAL, 15 on HARD, 3 on INFERNO and 0 on EASY.
     */
    public static double pillBonus(final CultivationData data) {
        return data.getCultivationDifficulty().bonusPerStep() * (double) data.progression().pills();
    }

    /**
     * displayTotal can be negative, for example 1 - 15 = -14 for an INFERNO mortal in column 5
     * with no bonuses; this method returns 0 in that case.
     */
    public static double total(final CultivationData data, final boolean endlessQi) {
        return Math.max(0, displayTotal(data, endlessQi));
    }

    public static double displayTotal(final CultivationData data, final boolean endlessQi) {
        if (data.getCultivationDifficulty() == CultivationDifficulty.EASY) return 100;
        // A column-6 mortal with no pills, essence credit, Taixuan bonus or Qinglong bonus gets
        // exactly 0, so no difficulty offset is added to the empty ENTRY value.
        if (data.getRealm() == Realm.MORTAL && column(data) == 6
                && data.progression().pills() == 0 && data.progression().credit("essence_chance") == 0L
                && TaixuanOrigin.chanceBonus(data) == 0
                && QinglongGifts.breakthrough(data) == 0) return 0;
        // All terms are summed in points before displayChance adds the offset and caps at 95. The
        // relic stat is scaled by 100, so a value of 0.05 adds 5 points.
        return data.getCultivationDifficulty().displayChance(base(data, endlessQi)
                + QinglongGifts.breakthrough(data)
                + pillBonus(data) + failureBonus(data)
                + data.progression().credit("essence_chance")
                + TaotieFeeding.chance(data)
                + CompanionPractice.chance(data)
                + HongmengPurpleQi.chanceBonus(data)
                + TaixuanOrigin.chanceBonus(data)
                + 100.0 * RelicAccessoryRules.value(data, RelicStat.BREAKTHROUGH));
    }

    public static double failureBonus(final CultivationData data) {
        return data.getCultivationDifficulty().bonusPerStep() * (double) data.progression().failures();
    }

    /**
     * Endless Qi counts only in Qi Refining from layer 13 with the endless_qi foundation selected;
     * displayTotal(data) uses the same test.
     */
    public static double total(final CultivationData data) {
        return total(data, data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 13
                && data.progression().selectedFoundation().equals("endless_qi"));
    }

    public static double displayTotal(final CultivationData data) {
        return displayTotal(data, data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 13
                && data.progression().selectedFoundation().equals("endless_qi"));
    }

    /**
     * NPCs get only the aptitude line and a notice. Trial stages get a trial notice in place of
     * the current chance.
     */
    public static List<Component> aptitudeTooltip(final CultivationData data, final boolean npc) {
        var lines = new ArrayList<Component>();
        int row = column(data);
        lines.add(Component.m_237110_("progression.teldavo_cultivation.chance.aptitude", ENTRY[row], MINOR[row]).m_130940_(ChatFormatting.GOLD));
        if (npc) {
            lines.add(Component.m_237115_("progression.teldavo_cultivation.chance.npc").m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        // Question-heart trials and realms at or past Tribulation Transcendence peak
        // show a trial notice instead of a chance.
        if (questionHeart(data) || data.getRealm().ordinal() > Realm.TRIBULATION_TRANSCENDENCE.ordinal()
                || (data.getRealm() == Realm.TRIBULATION_TRANSCENDENCE
                && data.getSubStage() == SubStage.PEAK)) {
            lines.add(Component.m_237115_("progression.teldavo_cultivation.chance.trial")
                    .m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        lines.add(Component.m_237110_("progression.teldavo_cultivation.chance.current",
                String.format(Locale.ROOT, "%.1f", base(data, data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 13
                        && data.progression().selectedFoundation().equals("endless_qi"))),
                String.format(Locale.ROOT, "%.1f", displayTotal(data)),
                data.getCultivationDifficulty().chanceCap())
                .m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    /**
     * From layer 14 of Qi Refining, the qi_gathering_pill is named instead of zhuji_dan.
     */
    public static String pillId(final CultivationData data) {
        return data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 14
                ? "qi_gathering_pill" : pillId(data.getRealm());
    }

    /**
     * Realms not listed, such as LOOSE_IMMORTAL, get an empty id.
     */
    public static String pillId(final Realm realm) {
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
