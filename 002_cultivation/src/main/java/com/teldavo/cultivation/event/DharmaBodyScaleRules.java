/*
 * Pure arithmetic for the Dharma body: a display scale from maximum qi, the caster-to-body
 * distance from that scale, upkeep amounts and the activation payment, all built on ceilPercent.
 */
package com.teldavo.cultivation.event;

/**
 * 法相尺寸与灵气成本规则。
 *
 * <p>尺寸只由施术者的最大灵气决定。启动的名义成本为最大灵气的 50 %，且当前灵气至少达到
 * 最大灵气的 5 % 才能启动；当前灵气不足名义成本时，只扣除超出保留线的部分。
 */
public final class DharmaBodyScaleRules {
    /** 最大灵气为此值时尺寸为 1。 */
    public static final long REFERENCE_MAX_QI = 2_000L;
    public static final float MIN_PRESENTATION_SCALE = 0.65F;
    public static final float MAX_PRESENTATION_SCALE = 2.00F;

    /** 每单位尺寸对应的本体到法相距离。 */
    public static final double PLAYER_TO_DHARMA_DISTANCE_PER_SCALE = 3.30D;

    public static final int ACTIVATION_COST_PERCENT = 50;
    /** 启动所需的最低灵气比例。 */
    public static final int ACTIVATION_RESERVE_PERCENT = 5;

    public static final long MANIFESTATION_UPKEEP_QI = 10L;

    private DharmaBodyScaleRules() {
    }

    public static float presentationScale(long maximumQi) {
        // Scale grows with the cube root of max qi over 2000. For example, 500 gives about 0.63
        // and clamps to 0.65, 16000 gives 2.0, and values below 1 count as 1.
        double safeQi = Math.max(1.0D, maximumQi);
        double raw = Math.cbrt(safeQi / REFERENCE_MAX_QI);
        if (!Double.isFinite(raw)) {
            return MAX_PRESENTATION_SCALE;
        }
        return (float) Math.max(MIN_PRESENTATION_SCALE, Math.min(MAX_PRESENTATION_SCALE, raw));
    }

    /**
     * 尺寸先钳制到允许范围再乘以每单位尺寸距离；非有限值按尺寸 1 计算。
     */
    public static double playerToDharmaDistance(float presentationScale) {
        float safeScale = Float.isFinite(presentationScale)
                ? Math.max(MIN_PRESENTATION_SCALE, Math.min(MAX_PRESENTATION_SCALE, presentationScale))
                : 1.0F;
        return PLAYER_TO_DHARMA_DISTANCE_PER_SCALE * safeScale;
    }

    /**
     * 固定的法相维持消耗。
     */
    public static long manifestationUpkeepCost() {
        return MANIFESTATION_UPKEEP_QI;
    }

    public static long upkeepCost(long maximumQi) {
        // One percent of maximum qi, rounded up, so 150 gives 2; this is separate from the fixed
        // upkeep amount above.
        return ceilPercent(maximumQi, 1);
    }

    public static long activationReserve(long maximumQi) {
        return ceilPercent(maximumQi, ACTIVATION_RESERVE_PERCENT);
    }

    public static long activationNominalCost(long maximumQi) {
        return ceilPercent(maximumQi, ACTIVATION_COST_PERCENT);
    }

    /**
     * Current qi is clamped into 0..maximum. With maximum 2000 the reserve is 100 and the nominal
     * cost is 1000. So current 1500 pays 1000 and keeps 500, current 600 pays 500 and keeps 100,
     * and current 50 is refused with nothing paid.
     */
    public static ActivationPayment activationPayment(long currentQi, long maximumQi) {
        long maximum = Math.max(0L, maximumQi);
        long current = Math.max(0L, Math.min(currentQi, maximum));
        long reserve = activationReserve(maximum);
        if (maximum <= 0L || current < reserve) {
            return new ActivationPayment(false, 0L, current, reserve);
        }
        long nominalCost = activationNominalCost(maximum);
        // 正好位于保留线上时成本为 0。
        long cost = current >= nominalCost ? nominalCost : Math.max(0L, current - reserve);
        return new ActivationPayment(true, cost, current - cost, reserve);
    }

    /** 向上取整的百分比，百分比上限为 100；maximum 与 percent 均为正时结果至少为 1，且不会溢出。 */
    public static long ceilPercent(long maximum, int percent) {
        if (maximum <= 0L || percent <= 0) {
            return 0L;
        }
        int boundedPercent = Math.min(100, percent);
        // Splitting into hundreds and remainder avoids multiplying the full maximum. For example,
        // 150 at 5 % gives base 5 plus (250 + 99) / 100 = 3, so 8, the ceiling of 7.5.
        long whole = maximum / 100L;
        long remainder = maximum % 100L;
        long base = whole * boundedPercent;
        long fractional = (remainder * boundedPercent + 99L) / 100L;
        return base > Long.MAX_VALUE - fractional ? Long.MAX_VALUE : base + fractional;
    }

    /**
     * reserveQi is returned even when activation is refused, and remainingQi then equals the
     * clamped current qi.
     */
    public record ActivationPayment(boolean allowed, long cost, long remainingQi, long reserveQi) {
    }
}
