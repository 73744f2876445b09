/*
 * Decides which race a new character is born into by weighted draws, and picks a beast bloodline
 * for races that carry one. Each Source enum constant holds a complete human/half-demon/demon
 * weight table that replaces the default table entirely. The roll methods pick a table (the chosen
 * Source, or the default constants when the source is null) and map one bounded random int through
 * cumulative thresholds. Each operation has a JDK Random overload and a RandomSource overload with
 * the same logic. A null random always yields HUMAN and a null race yields a null bloodline.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.MowuRules;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.util.RandomSource;

/**
 * 出身族别抽取权重。
 *
 * <p>基础池为人族、妖裔、魔族；武族权重为 0，不混入普通抽取。来源专属池整池替换默认表。</p>
 */
public final class RaceDrawRules {

    /**
     * These default weights sum to 100, so the no-source draw works as a percentage roll;
     * PLAYER_START reuses them, so a player start draws exactly like a null source.
     */
    public static final int HUMAN_WEIGHT = 80;
    public static final int HALF_DEMON_WEIGHT = 17;
    public static final int DEMON_WEIGHT = 3;
    public static final int TOTAL_WEIGHT = HUMAN_WEIGHT + HALF_DEMON_WEIGHT + DEMON_WEIGHT;

    /** 入场来源，各自带一套整池替换的权重表。 */
    public enum Source {
        /**
         * Every table here sums to 100 (75+17+8, 94+5+1, 87+10+3), and no table gives WU any
         * weight.
         */
        PLAYER_START(HUMAN_WEIGHT, HALF_DEMON_WEIGHT, DEMON_WEIGHT, true),
        WILD_ROGUE(75, 17, 8, false),
        SECT_MEMBER(94, 5, 1, true),
        CAVE_OR_RUINS(87, 10, 3, true);

        private final int human;
        private final int halfDemon;
        private final int demon;
        private final boolean demonAlwaysHumanForm;

        Source(int human, int halfDemon, int demon, boolean demonAlwaysHumanForm) {
            this.human = human;
            this.halfDemon = halfDemon;
            this.demon = demon;
            this.demonAlwaysHumanForm = demonAlwaysHumanForm;
        }

        /**
         * Reports the weight this source's table gives a race; null and WU get 0 because WU is
         * never drawn.
         */
        public int weightOf(Race race) {
            if (race == null) return 0;
            return switch (race) {
                case HUMAN -> human;
                case HALF_DEMON -> halfDemon;
                case DEMON -> demon;
                case WU -> 0;
            };
        }

        public int totalWeight() {
            return human + halfDemon + demon;
        }

        /**
         * Thresholds are cumulative in HUMAN, HALF_DEMON, DEMON order; for WILD_ROGUE, roll 80
         * leaves 5 after subtracting 75, which is under 17 and gives HALF_DEMON, while roll 95
         * leaves 20 and gives DEMON. floorMod wraps out-of-range rolls, so -1 becomes 99 and gives
         * DEMON.
         */
        public Race fromRoll(int roll) {
            int remaining = Math.floorMod(roll, totalWeight());
            if (remaining < human) return Race.HUMAN;
            remaining -= human;
            if (remaining < halfDemon) return Race.HALF_DEMON;
            return Race.DEMON;
        }

        /** 魔族是否固定以人形出生；{@code false} 时按身份种子掷判定。 */
        public boolean demonAlwaysHumanForm() {
            return demonAlwaysHumanForm;
        }

        /**
         * Names match case-insensitively; null, empty or unknown ids all fall back to WILD_ROGUE
         * rather than failing.
         */
        public static Source fromId(String id) {
            if (id == null || id.isEmpty()) return WILD_ROGUE;
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(id)) return source;
            }
            return WILD_ROGUE;
        }
    }

    private RaceDrawRules() {
    }

    /** 按来源整池抽族别；null 来源退回默认权重表。 */
    public static Race roll(Source source, RandomSource random) {
        if (source == null) return roll(random);
        // The bound is the source's own total, so every value the random can return maps to
        // exactly one race.
        return random == null ? Race.HUMAN : source.fromRoll(random.m_188503_(source.totalWeight()));
    }

    /** 按来源整池抽族别（JDK 随机版）。 */
    public static Race roll(Source source, Random random) {
        if (source == null) return roll(random);
        return random == null ? Race.HUMAN : source.fromRoll(random.nextInt(source.totalWeight()));
    }

    /**
     * 以身份种子复现 50% 判定，决定魔族是否以人形出生；null 来源或固定人形的来源恒为 {@code true}。
     */
    public static boolean demonBornInHumanForm(Source source, long identitySeed) {
        // Sources with demonAlwaysHumanForm false (only WILD_ROGUE) decide by seed. Seeding a
        // fresh Random from the identity seed mixed with a fixed constant gives the same answer on
        // every call for the same seed.
        if (source == null || source.demonAlwaysHumanForm()) return true;
        return new Random(identitySeed ^ 0x5deece66dL).nextBoolean();
    }

    public static int weightOf(Race race) {
        if (race == null) return 0;
        return switch (race) {
            case HUMAN -> HUMAN_WEIGHT;
            case HALF_DEMON -> HALF_DEMON_WEIGHT;
            case DEMON -> DEMON_WEIGHT;
            case WU -> 0;
        };
    }

    /** 由 0..99 的归一化随机点数映射族别；越界按取模归一。 */
    public static Race fromRoll(int roll) {
        // Example: roll 150 wraps to 50, which is under 80 and gives HUMAN; 85 minus 80 leaves 5,
        // which is under 17 and gives HALF_DEMON.
        int remaining = Math.floorMod(roll, TOTAL_WEIGHT);
        if (remaining < HUMAN_WEIGHT) return Race.HUMAN;
        remaining -= HUMAN_WEIGHT;
        if (remaining < HALF_DEMON_WEIGHT) {
            return Race.HALF_DEMON;
        }
        return Race.DEMON;
    }

    public static Race roll(Random random) {
        return random == null ? Race.HUMAN : fromRoll(random.nextInt(TOTAL_WEIGHT));
    }

    public static Race roll(RandomSource random) {
        return random == null ? Race.HUMAN : fromRoll(random.m_188503_(TOTAL_WEIGHT));
    }

    /**
     * 为带妖族血脉的族别随机一条常规血脉，排除魔物与僵尸族系。
     */
    public static BeastLineage rollBloodline(Race race, Random random) {
        // Null is returned when the race carries no beast bloodline or no random is given. The
        // candidate pool is rebuilt on every call from the initial lineages, minus the mowu and
        // jiangshi families, and one is drawn uniformly.
        if (race == null || !race.hasBeastBloodline() || random == null) return null;
        BeastLineage[] common = Arrays.stream(BeastLineage.initialValues())
                .filter(lineage -> !MowuRules.family(lineage) && !JiangshiRules.family(lineage))
                .toArray(BeastLineage[]::new);
        return common[random.nextInt(common.length)];
    }

    /**
     * Same filtering and uniform pick as the JDK overload, drawing the index from the RandomSource
     * instead.
     */
    public static BeastLineage rollBloodline(Race race, RandomSource random) {
        if (race == null || !race.hasBeastBloodline() || random == null) return null;
        BeastLineage[] common = Arrays.stream(BeastLineage.initialValues())
                .filter(lineage -> !MowuRules.family(lineage) && !JiangshiRules.family(lineage))
                .toArray(BeastLineage[]::new);
        return common[random.m_188503_(common.length)];
    }
}
