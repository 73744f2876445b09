/*
 * Lists innate origins, each with a fixed grade from 0 to 5, and draws one at random by grade
 * weight. WU has two dedicated constants: selectableFor gives WU only those two and every other
 * race all the rest. random(Random) always draws from the non-WU pool. Ids are the lowercase
 * constant names, and byId maps an id back, falling back to MORTAL_BEAST.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.AptitudePresentation;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.network.chat.Component;

public enum InnateOrigin {
    MORTAL_BEAST(0),

    CALAMITY_VARIANT(1),
    MIXED_BLOOD_VARIANT(1),
    NIGHTBORN_VARIANT(1),

    QI_EMBRYO(2),
    STONE_EGG(2),
    DEW_FORM(2),
    XUANHUANG_STONE(2),

    THUNDER_MARROW(3),
    SUN_MOON_EMBRYO(3),
    SPIRIT_SPRING(3),
    FIRST_GLAZED_LAMP(3),
    FIRST_BREEZE(3),

    BLOOD_SEA_PLACENTA(4),
    FIRST_RED_CLOUD(4),
    HEAVEN_MENDING_STONE(4),

    HOLLOW_WILLOW(5),
    YIN_YANG_SERPENTS(5),
    BITTER_BAMBOO(5),
    BODHI_TREE(5),

    // 巫族专用档位，不进入妖族的抽取池。
    UNAWAKENED(0),
    // 巫族专用的稀有档位，有独立的品阶名。
    EARTH_SAINT_BENEVOLENT_CORPSE(5);

    private final int grade;

    InnateOrigin(int grade) {
        this.grade = grade;
    }

    public int grade() {
        return grade;
    }

    public String id() {
        // Locale.ROOT keeps the lowercasing independent of the default locale; for example
        // QI_EMBRYO becomes qi_embryo.
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return AptitudePresentation.origin(this);
    }

    public Component gradeName() {
        // UNAWAKENED shares the grade.0 key with MORTAL_BEAST; only EARTH_SAINT_BENEVOLENT_CORPSE
        // gets its own key.
        return Component.m_237115_(this == EARTH_SAINT_BENEVOLENT_CORPSE
                        ? "origin.teldavo_cultivation.earth_saint_benevolent_corpse.grade"
                        : "origin.teldavo_cultivation.grade." + grade);
    }

    public static InnateOrigin byId(String id) {
        // A null or unknown id matches nothing and falls back to MORTAL_BEAST; matching is
        // case-sensitive.
        for (InnateOrigin origin : values()) {
            if (origin.id().equals(id)) {
                return origin;
            }
        }
        return MORTAL_BEAST;
    }

    /**
     * 可选的先天来历：巫族只有两个专用档位；其他种族排除这两个档位。
     */
    public static List<InnateOrigin> selectableFor(Race race) {
        if (race == Race.WU) {
            return List.of(UNAWAKENED, EARTH_SAINT_BENEVOLENT_CORPSE);
        }
        // A null race also takes this branch. Both branches return unmodifiable lists.
        return Arrays.stream(values()).filter(origin -> origin != UNAWAKENED
                && origin != EARTH_SAINT_BENEVOLENT_CORPSE).toList();
    }

    /** 巫族有万分之一的概率得到 EARTH_SAINT_BENEVOLENT_CORPSE，其余为 UNAWAKENED。 */
    public static InnateOrigin random(Random random, Race race) {
        if (race == Race.WU) {
            return random.nextInt(10_000) == 0
                    ? EARTH_SAINT_BENEVOLENT_CORPSE : UNAWAKENED;
        }
        return random(random);
    }

    public static InnateOrigin random(Random random) {
        // Example: roll 900 falls in 850–949, which is grade 2. That grade has four origins, so
        // each is picked with 10% / 4 = 2.5%. Grade 0 holds only MORTAL_BEAST, so any roll below
        // 600 gives it.
        int roll = random.nextInt(1000);
        int grade = roll < 600 ? 0
                : roll < 850 ? 1
                : roll < 950 ? 2
                : roll < 985 ? 3
                : roll < 998 ? 4 : 5;
        // 先按 60/25/10/3.5/1.3/0.2% 抽品阶，再在该品阶内均匀选取。
        List<InnateOrigin> choices = selectableFor(Race.DEMON).stream()
                .filter(origin -> origin.grade == grade).toList();
        // Every grade from 0 to 5 has at least one selectable origin, so choices is never empty
        // here.
        return choices.get(random.nextInt(choices.size()));
    }
}
