/*
 * Scales each lineage's five-axis bonus table by a share and adds it onto base stats. pointsFor
 * gets the share from the race or takes it directly, reads the lineage profile's points and runs
 * scale on each axis. pointFor picks one axis from that vector, and addTo sums the vector into a
 * base with saturation. Every vector returned is a new array of length AXES, indexed by the AXIS_
 * constants.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BloodlineProfile;

import org.jetbrains.annotations.Nullable;

/**
 * 血脉属性加成——把各血脉的属性点按血脉份额折算。
 *
 * <p>份额折算向下取整，正值至少保留 1 点。</p>
 */
public final class BloodlineBonusHelper {

    /** 五条属性轴的固定槽位。 */
    public static final int AXIS_CONSTITUTION = 0;
    public static final int AXIS_PHYSIQUE = 1;
    public static final int AXIS_AGILITY = 2;
    public static final int AXIS_SPELL_POWER = 3;
    public static final int AXIS_QI_SEA = 4;
    public static final int AXES = 5;

    /** 零向量模板，返回时总是复制。 */
    private static final int[] ZERO = new int[AXES];

    private BloodlineBonusHelper() {
    }

    /** 原值 × 份额，向下取整；份额 ≥ 1 时返回原值。 */
    public static int scale(int raw, double share) {
        if (raw == 0 || share <= 0.0) {
            return 0;
        }
        if (share >= 1.0) {
            return raw;
        }
        // Examples: raw 3 at share 0.5 gives floor(1.5) = 1. Raw 1 at 0.5 gives 0, which is raised
        // to 1. Raw -3 at 0.5 gives floor(-1.5) = -2, because flooring moves negatives away from
        // zero.
        int scaled = (int) Math.floor(raw * share);
        // 正值至少保留 1 点，负值不做保底。
        return raw > 0 ? Math.max(1, scaled) : scaled;
    }

    /** 按种族的血脉份额折算；顺序为 [体质, 体魄, 敏捷, 法力, 气海]。 */
    public static int[] pointsFor(@Nullable BeastLineage lineage, @Nullable Race race) {
        // HUMAN and WU stop here even though WU has a bloodline, so both get zeros; HALF_DEMON
        // scales by 0.5 and DEMON by 1.0.
        if (lineage == null || race == null || !race.hasBeastBloodline()) {
            return ZERO.clone();
        }
        return pointsFor(lineage, race.bloodlineShare());
    }

    /** 份额 ≤ 0 返回零向量；1.0 返回原表。 */
    public static int[] pointsFor(@Nullable BeastLineage lineage, double share) {
        if (lineage == null || share <= 0.0) {
            return ZERO.clone();
        }
        BloodlineProfile profile = lineage.profile();
        // The profile's points must hold at least AXES entries or the loop throws an index
        // exception. They are only read, and the result is a fresh array even at share 1.
        int[] raw = profile.points();
        int[] out = new int[AXES];
        for (int axis = 0; axis < AXES; axis++) {
            out[axis] = scale(raw[axis], share);
        }
        return out;
    }

    /** 单轴加成（按槽位索引）。 */
    public static int pointFor(@Nullable BeastLineage lineage, @Nullable Race race, int axis) {
        // An out-of-range axis returns 0 instead of throwing; for a valid axis the full vector is
        // still built first.
        if (axis < 0 || axis >= AXES) {
            return 0;
        }
        return pointsFor(lineage, race)[axis];
    }

    /** 单轴加成（按份额）。 */
    public static int pointFor(@Nullable BeastLineage lineage, double share, int axis) {
        if (axis < 0 || axis >= AXES) {
            return 0;
        }
        return pointsFor(lineage, share)[axis];
    }

    /** 在基础属性上逐轴叠加血脉加成，返回新数组。 */
    public static int[] addTo(@Nullable int[] base, @Nullable BeastLineage lineage, @Nullable Race race) {
        int[] bonus = pointsFor(lineage, race);
        int[] out = new int[AXES];
        for (int axis = 0; axis < AXES; axis++) {
            // A null or short base counts as zero on the missing axes, and base entries past AXES
            // are dropped.
            int original = base != null && axis < base.length ? base[axis] : 0;
            out[axis] = saturatedAdd(original, bonus[axis]);
        }
        return out;
    }

    /** 饱和加法，溢出时截到 int 范围。 */
    private static int saturatedAdd(int a, int b) {
        // Widening to long first means the sum itself cannot wrap; for example Integer.MAX_VALUE +
        // 5 clamps to Integer.MAX_VALUE.
        long sum = (long) a + b;
        if (sum > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (sum < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) sum;
    }
}
