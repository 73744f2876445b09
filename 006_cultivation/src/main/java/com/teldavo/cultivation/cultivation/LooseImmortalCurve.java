/*
 * Maps a loose-immortal level from 1 to 81 to stat bonuses. r gives a growth value by geometric
 * interpolation between anchors; legacyLevelAt turns that value into a fractional level on the
 * older curve, and sameR reads each legacy stat at that level. The older curve uses tables for
 * levels 0 to 9 and linear interpolation above. strikeDamage scales base damage from r directly.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

/** 散仙 81 级曲线。锚点之间按几何插值得到 r，其余属性取旧 9 级曲线上相同 r 处的数值，保证可以反算修为。 */
public final class LooseImmortalCurve {
    public static final int MAX_LEVEL = 81;
    private LooseImmortalCurve() {}

    private static final int[] ANCHOR_LEVELS = {1, 18, 36, 54, 72, 81};
    private static final double[] ANCHOR_R = {10, 15, 23, 34, 51, 56};

    public static double r(int level) {
        // Out-of-range levels are clamped, so 0 gives 10 and 100 gives 56.
        int n = Math.max(1, Math.min(MAX_LEVEL, level));
        for (int i = 0; i < ANCHOR_LEVELS.length; i++) if (n == ANCHOR_LEVELS[i]) return ANCHOR_R[i];
        for (int i = 1; i < ANCHOR_LEVELS.length; i++) if (n <= ANCHOR_LEVELS[i]) {
            // Example: level 9 lies between anchors 1 and 18, so t = 8/17 and r = 10 * 1.5^(8/17)
            // ≈ 12.10.
            double t = (double)(n - ANCHOR_LEVELS[i - 1]) / (ANCHOR_LEVELS[i] - ANCHOR_LEVELS[i - 1]);
            return ANCHOR_R[i - 1] * Math.pow(ANCHOR_R[i] / ANCHOR_R[i - 1], t);
        }
        return ANCHOR_R[ANCHOR_R.length - 1];
    }

    /**
     * Equals legacyR(9), so the scaled stats reproduce the ninth table entry exactly at level 9.
     */
    public static final double LEGACY_NINTH_R = 17.67;
    private static final double TRIBULATION_PEAK_R = 9.7;
    private static final double[] LEGACY_R_TO_NINE = {9.7,10.5,11.4,12.3,13.2,14.1,15.0,15.89,16.78,17.67};
    /**
     * Knots paired with LEGACY_FACTORS; the first repeats 17.67 so the curve stays continuous past
     * level 9.
     */
    private static final int[] LEGACY_LEVELS = {9,15,24,33,42,51,60,69,78,81};
    private static final double[] LEGACY_FACTORS = {17.67,23,34,51,76,114,171,340,500,553.3333333333333};
    private static final long[] LEGACY_MAX_QI = {0,110,288,466,644,822,1000,1111,1222,1333};
    private static final double[] LEGACY_HEALTH = {140,150,160,170,180,195,220,232,244,256};
    private static final int[] LEGACY_DEFENSE = {0,0,1,2,3,4,5,6,7,8};
    private static final int[] LEGACY_EFFICIENCY = {0,0,0,1,1,2,3,3,4,4};
    private static final int[] LEGACY_RECOVERY = {0,0,0,1,1,2,3,3,4,4};
    private static final int[] LEGACY_MELEE = {0,0,1,2,3,4,5,6,7,8};
    private static final double[] LEGACY_SPELL_COST = {1,1,1,1,1,1,1,.97,.93,.9};
    private static final int[] LEGACY_FREE = {0,0,1,2,3,4,5,6,7,8};
    private static final int[] LEGACY_AUTO = {0,0,1,2,3,4,5,6,7,8};

    public static double legacyR(int level) {
        int l = Math.max(0, Math.min(MAX_LEVEL, level));
        // Example: level 12 is halfway between knots 9 and 15, giving 17.67 + 5.33 * 0.5 ≈ 20.34.
        if (l <= 9) return LEGACY_R_TO_NINE[l];
        for (int i = 1; i < LEGACY_LEVELS.length; i++) if (l <= LEGACY_LEVELS[i]) {
            double t = (double)(l - LEGACY_LEVELS[i - 1]) / (LEGACY_LEVELS[i] - LEGACY_LEVELS[i - 1]);
            return LEGACY_FACTORS[i - 1] + (LEGACY_FACTORS[i] - LEGACY_FACTORS[i - 1]) * t;
        }
        return LEGACY_FACTORS[LEGACY_FACTORS.length - 1];
    }

    public static double legacyLevelAt(double r) {
        // The negated test also sends NaN to level 0.
        if (!(r > TRIBULATION_PEAK_R)) return 0;
        for (int l = 0; l < MAX_LEVEL; l++) {
            double a = legacyR(l), b = legacyR(l + 1);
            // Returns the first unit segment whose upper end reaches r, plus the fraction covered.
            // Example: r = 12.10 lies between 11.4 and 12.3, giving 2 + 0.7/0.9 ≈ 2.78.
            if (r <= b) return b <= a ? l + 1 : l + (r - a) / (b - a);
        }
        return MAX_LEVEL;
    }

    public static long legacyMaxQiBonus(int level) {
        int l = Math.max(0, Math.min(MAX_LEVEL, level));
        if (l <= 9) return LEGACY_MAX_QI[l];
        // Both branches give 3090 at level 15, so the pieces join; the result is relative to the
        // realm's peak maximum qi.
        long base = l <= 15 ? Math.round(2423 + 667 * (l - 9) / 6.0) : Math.round(3090 * legacyR(l) / 23.0);
        return base - Realm.LOOSE_IMMORTAL.maxQi(SubStage.PEAK);
    }

    public static double legacyHealthBonus(int level) {
        int l = Math.max(0, Math.min(MAX_LEVEL, level));
        if (l <= 9) return LEGACY_HEALTH[l];
        // Runs from 256 at level 9 to 337 at level 15, where the r-scaled formula also gives 337.
        if (l <= 15) return 256 + 81 * (l - 9) / 6.0;
        return 337 * legacyR(l) / 23.0;
    }

    private static int legacyScaled(int level, int[] table, int ninth) {
        int l = Math.max(0, Math.min(MAX_LEVEL, level));
        // Example: defense at level 15 is round(8 * 23 / 17.67) = round(10.41) = 10.
        return l <= 9 ? table[l] : (int) Math.round(ninth * legacyR(l) / LEGACY_NINTH_R);
    }
    public static int legacyDefense(int level) { return legacyScaled(level, LEGACY_DEFENSE, 8); }
    public static int legacyEfficiency(int level) { return legacyScaled(level, LEGACY_EFFICIENCY, 4); }
    public static int legacyRecovery(int level) { return legacyScaled(level, LEGACY_RECOVERY, 4); }
    public static int legacyMelee(int level) { int l = Math.max(0, Math.min(MAX_LEVEL, level)); return l <= 9 ? LEGACY_MELEE[l] : LEGACY_MELEE[9] + (l - 9); }
    /**
     * The level is clamped to 9, so higher levels keep the 0.9 cost.
     */
    public static double legacySpellCost(int level) { return LEGACY_SPELL_COST[Math.max(0, Math.min(9, level))]; }
    public static int legacyFreeZhenyuan(int level) { int l = Math.max(0, Math.min(MAX_LEVEL, level)); return LEGACY_FREE[Math.min(9, l)] + Math.max(0, l - 9); }
    public static int legacyAutoZhenyuan(int level) {
        int l = Math.max(0, Math.min(MAX_LEVEL, level));
        if (l <= 9) return LEGACY_AUTO[l];
        // Only the part above the realm base scales with r, and the result never drops below zero.
        int base = CultivationData.computeAutomaticZhenyuanAttrPerStat(Realm.LOOSE_IMMORTAL, SubStage.PEAK);
        int ninth = base + LEGACY_AUTO[9];
        return Math.max(0, (int) Math.round(ninth * legacyR(l) / LEGACY_NINTH_R) - base);
    }
    /**
     * Level 1 gives 95 and each further level adds one, reaching the cap of 100 at level 6.
     */
    public static int legacyQiShieldPercent(int level) { int l = Math.max(0, Math.min(MAX_LEVEL, level)); return l <= 0 ? 95 : Math.min(100, 95 + l - 1); }

    private static double sameR(int level, Legacy legacy) {
        // Example: level 9 maps to legacy level ≈ 2.78, so defense is 1 + (2 - 1) * 0.78 = 1.78.
        double l = legacyLevelAt(r(level));
        int lo = (int) Math.floor(l), hi = Math.min(MAX_LEVEL, lo + 1);
        double t = l - lo, a = legacy.at(lo);
        return hi == lo ? a : a + (legacy.at(hi) - a) * t;
    }

    public static long maxQiBonus(int level) { return Math.round(sameR(level, LooseImmortalCurve::legacyMaxQiBonus)); }
    public static double healthBonus(int level) { return sameR(level, LooseImmortalCurve::legacyHealthBonus); }
    /**
     * The epsilon stops interpolation error such as 1.9999999 from flooring one point low.
     */
    public static int defense(int level) { return (int) Math.floor(sameR(level, LooseImmortalCurve::legacyDefense) + 1e-9); }
    public static int efficiency(int level) { return (int) Math.floor(sameR(level, LooseImmortalCurve::legacyEfficiency) + 1e-9); }
    public static int recovery(int level) { return (int) Math.floor(sameR(level, LooseImmortalCurve::legacyRecovery) + 1e-9); }
    public static int melee(int level) { return (int) Math.floor(sameR(level, LooseImmortalCurve::legacyMelee) + 1e-9); }
    public static int freeZhenyuan(int level) { return (int) Math.floor(sameR(level, LooseImmortalCurve::legacyFreeZhenyuan) + 1e-9); }
    public static int autoZhenyuan(int level) { return (int) Math.floor(sameR(level, LooseImmortalCurve::legacyAutoZhenyuan) + 1e-9); }
    public static int qiShieldPercent(int level) { return (int) Math.floor(sameR(level, LooseImmortalCurve::legacyQiShieldPercent) + 1e-9); }
    public static double spellCost(int level) {
        double minimum = legacySpellCost(9);
        return Math.max(minimum, sameR(level, LooseImmortalCurve::legacySpellCost));
    }

    public static int strikeDamage(int level, int base) {
        int n = Math.max(1, Math.min(MAX_LEVEL, level));
        // The bonus factor starts at 1 and approaches 1.5. Example: level 81, base 10 gives 10 *
        // 5.6 * (1 + 40/86) ≈ 82.05, rounded up to 83.
        return (int) Math.ceil(base * r(n) / r(1) * (1.0 + 0.5 * (n - 1) / (n + 5)));
    }

    private interface Legacy { double at(int level); }
}
