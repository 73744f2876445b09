/*
 * Lists the secret-realm grades with their size, duration and inhabitant ranges, and rolls a
 * random inhabitant for a grade.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

public enum SecretGrade {
    HUMAN(100, 3, 0, 2, 0),
    EARTH(500, 4, 0, 4, 0),
    HEAVEN(1000, 5, 0, 9, 0),
    CORRUPTED(1000, 5, 0, 10, 81),
    WILD(1500, 6, 0, 9, 72),
    ANCIENT(2000, 6, 7, 9, 63),
    IMMORTAL(3000, 7, 9, 9, 81);

    public final int diameter;
    public final int days;
    public final int minRank;
    public final int maxRank;
    public final int maxTribulations;
    SecretGrade(int diameter, int days, int minRank, int maxRank, int maxTribulations) {
        this.diameter = diameter; this.days = days; this.minRank = minRank;
        this.maxRank = maxRank; this.maxTribulations = maxTribulations;
    }
    public Component title() {
        return Component.m_237115_(
                "manifestation.teldavo_cultivation.grade." + name().toLowerCase(Locale.ROOT));
    }
    public record Population(Realm realm, SubStage stage, int tribulations) {}
    /**
     * IMMORTAL yields a true immortal one time in twelve. Otherwise grades with a tribulation cap
     * yield a peak loose immortal one time in four, with 1 to that cap tribulations. The remaining
     * case picks a realm index from minRank to maxRank inclusive, for example 0 to 4 for EARTH, so
     * HUMAN, EARTH and HEAVEN never yield a loose immortal.
     */
    public Population population(RandomSource random) {
        if (this == IMMORTAL && random.m_188503_(12) == 0) {
            return new Population(Realm.TRUE_IMMORTAL, SubStage.values()[random.m_188503_(4)], 0);
        }
        if (maxTribulations > 0 && random.m_188503_(4) == 0) {
            return new Population(Realm.LOOSE_IMMORTAL, SubStage.PEAK, 1 + random.m_188503_(maxTribulations));
        }
        int rank = minRank + random.m_188503_(maxRank - minRank + 1);
        return new Population(Realm.values()[rank], SubStage.values()[random.m_188503_(4)], 0);
    }
    /**
     * floorMod wraps any int, including negatives, onto the seven grades, so -1 gives IMMORTAL.
     */
    public static SecretGrade read(int value) {
        return values()[Math.floorMod(value, values().length)];
    }
}
