/*
 * Sells Zhenyuan points for cultivation progress at a price that climbs within each stage. A
 * per-stage counter, keyed by realm and stage, sets the next price, and a running total across all
 * stages guards the int counters; both are stored as progression credits. exchange buys a single
 * point. exchangeAll buys as many as the available progress and the caps allow, using the
 * closed-form series cost and its inverse.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;

/** Converts cultivation progress into unallocated Zhenyuan at a rising per-stage cost. */
public final class RealmSedimentation {
    private static final String TOTAL = "sedimentation_total231";
    private static final String STAGE = "sedimentation_stage231_";

    private RealmSedimentation() {}

    private static String key(CultivationData data) {
        // Qi Refining keys on its layer, Loose Immortal on its tribulation count and other realms
        // on the sub-stage, so each new stage starts its price back at 100.
        long stage = data.getRealm() == Realm.QI_REFINING ? data.getQiLayer()
                : data.getRealm() == Realm.LOOSE_IMMORTAL
                ? (long) data.getLooseImmortalTribulations()
                : data.getSubStage().ordinal();
        return STAGE + data.getRealm().id() + ":" + stage;
    }

    public static int total(CultivationData data) {
        return (int) Math.min(Integer.MAX_VALUE, data.progression().credit(TOTAL));
    }

    public static long current(CultivationData data) {
        return data.progression().credit(key(data));
    }

    /** Price of the next exchange after {@code count} exchanges; {@code -1} marks checked overflow. */
    public static long cost(long count) {
        // The nth exchange costs 100 times n: count 0 costs 100 and count 4 costs 500.
        return count < 0 || count >= 92_233_720_368_547_758L ? -1L : 100L * (count + 1L);
    }

    /** Checked arithmetic-series cost of several consecutive exchanges. */
    public static long seriesCost(long count, int purchases) {
        if (purchases < 0 || cost(count) < 0) return -1L;
        if (purchases == 0) return 0L;
        long numerator = purchases;
        long denominator = 2L * count + purchases + 1L;
        // purchases times (2 * count + purchases + 1) is always even, so halving whichever factor
        // is even keeps the division exact. For example, count 2 with 3 purchases gives 3 * 4 *
        // 100 = 1200, which matches 300 + 400 + 500.
        if ((numerator & 1L) == 0L) numerator /= 2L; else denominator /= 2L;
        if (numerator > 92_233_720_368_547_758L / denominator) return -1L;
        return numerator * denominator * 100L;
    }

    /** Inverse of the arithmetic-series cost, capped by the available progress. */
    public static int affordable(long count, long maximum, int limit) {
        if (maximum < 100L || limit <= 0 || cost(count) < 0) return 0;
        long units = maximum / 100L;
        double firstScaled = 2.0 * count + 1.0;
        // Takes the positive root of n² + (2c + 1)n − 2 * units, capped at limit, and the two
        // loops below correct it with the exact fits test. For example, count 0 and maximum 1000
        // give 40 / (9 + 1) = 4.
        int estimate = (int) Math.min(limit, Math.floor(
                4.0 * units / (Math.sqrt(firstScaled * firstScaled + 8.0 * units) + firstScaled)));
        while (estimate > 0 && !fits(count, estimate, maximum)) estimate--;
        while (estimate < limit && fits(count, estimate + 1, maximum)) estimate++;
        return estimate;
    }

    private static boolean fits(long count, int purchases, long maximum) {
        long price = seriesCost(count, purchases);
        return price >= 0 && price <= maximum;
    }

    public static long nextCost(CultivationData data) {
        return cost(current(data));
    }

    public static boolean available(CultivationData data) {
        return data != null && !data.isInTribulation() && !data.isLooseImmortalChoicePending()
                && !BreakthroughAnimationHandler.pending(data);
    }

    public static boolean canExchange(CultivationData data) {
        // Refusing at Integer.MAX_VALUE keeps the one-point add in exchange from overflowing
        // either int counter.
        if (!available(data) || total(data) == Integer.MAX_VALUE
                || data.getUnallocatedZhenyuan() == Integer.MAX_VALUE) return false;
        long cost = nextCost(data);
        // The check cost > 0 rejects the -1 overflow marker.
        return cost > 0 && data.getCultivationProgress() >= cost;
    }

    public static boolean exchange(CultivationData data) {
        if (!canExchange(data)) return false;
        long cost = nextCost(data);
        data.setCultivationProgress(data.getCultivationProgress() - cost);
        data.addUnallocatedZhenyuan(1);
        data.progression().addCredit(key(data), 1L);
        data.progression().addCredit(TOTAL, 1L);
        return true;
    }

    /** One server interaction converts every affordable remaining exchange. */
    public static int exchangeAll(CultivationData data) {
        if (!canExchange(data)) return 0;
        // room is the smaller headroom of the two int counters, so adding count to either one
        // stays in range.
        int room = Math.min(Integer.MAX_VALUE - total(data),
                Integer.MAX_VALUE - data.getUnallocatedZhenyuan());
        int count = affordable(current(data), data.getCultivationProgress(), room);
        if (count == 0) return 0;
        long price = seriesCost(current(data), count);
        data.setCultivationProgress(data.getCultivationProgress() - price);
        data.addUnallocatedZhenyuan(count);
        data.progression().addCredit(key(data), count);
        data.progression().addCredit(TOTAL, count);
        return count;
    }
}
