/*
 * Three moral classes, each with an inclusive morality range, with lookup by id and random choice
 * of a class or of a value within a class's range.
 */
package com.teldavo.cultivation.cultivation.sect;

import net.minecraft.util.RandomSource;

/**
 * Discrete, gameplay-relevant moral class for a sect.
 *
 * <p>这是宗门的稳定善恶身份。宗门摸德值必须始终落在所属阵营的闭区间内。
 */
public enum SectAlignment {
    /**
     * The ranges do not meet: -50..-46 and 46..50 belong to no alignment, so contains is false for
     * all three there.
     */
    RIGHTEOUS("righteous", 51, 500),
    NEUTRAL("neutral", -45, 45),
    EVIL("evil", -500, -51);

    private final String id;
    private final int minMorality;
    private final int maxMorality;

    SectAlignment(String id, int minMorality, int maxMorality) {
        this.id = id;
        this.minMorality = minMorality;
        this.maxMorality = maxMorality;
    }

    public String id() {
        return id;
    }

    public int minMorality() {
        return minMorality;
    }

    public int maxMorality() {
        return maxMorality;
    }

    public boolean contains(int morality) {
        return morality >= minMorality && morality <= maxMorality;
    }

    public int randomMorality(RandomSource random) {
        RandomSource safeRandom = random == null ? RandomSource.m_216327_() : random;
        // A null random gets a fresh source; the width counts both ends, 500 - 51 + 1 = 450 for
        // RIGHTEOUS, and the draw is added to minMorality.
        return minMorality + safeRandom.m_188503_(maxMorality - minMorality + 1);
    }

    public static SectAlignment byId(String id) {
        // Ids match by exact, case-sensitive equality.
        if (id != null) {
            for (SectAlignment alignment : values()) {
                if (alignment.id.equals(id)) return alignment;
            }
        }
        // 未知或缺失的 id 回退为正派。
        return RIGHTEOUS;
    }

    public static SectAlignment roll(RandomSource random) {
        RandomSource safeRandom = random == null ? RandomSource.m_216327_() : random;
        SectAlignment[] values = values();
        // Chooses by index over values(), so every constant can be picked.
        return values[safeRandom.m_188503_(values.length)];
    }
}
