/*
 * Splits a global budget of extra ticks among entities keyed by UUID. Each entity's demand is also
 * its weight, and its cap is the smaller of perEntity and demand. When total capped demand fits
 * the budget, every entity gets its cap and all credit resets. Otherwise, fractional entitlements
 * are added to carried credit, and whole ticks go one at a time to the highest credit, each
 * costing one credit. Shares too small for a whole tick thus build up over calls.
 */
package com.teldavo.cultivation.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

/** Weighted credits guarantee service during chronic overload; caps make no idle credit. */
public final class FairExtraTickBudget {
    public static final int DEFAULT_PER_ENTITY = 3, DEFAULT_GLOBAL = 2_000;
    private final Map<UUID, Double> credit = new HashMap<>();

    public Map<UUID, Integer> allocate(Map<UUID, Integer> requested, int perEntity, int global) {
        // Credit is dropped for entities absent from this request.
        credit.keySet().retainAll(requested.keySet());
        Map<UUID, Integer> result = new HashMap<>();
        // Non-positive limits or an empty request reset all credit.
        if (perEntity <= 0 || global <= 0 || requested.isEmpty()) { credit.clear(); return result; }
        ArrayList<Share> shares = new ArrayList<>();
        long demand = 0, weights = 0;
        for (var entry : requested.entrySet()) {
            int entityDemand = Math.max(0, entry.getValue());
            if (entityDemand == 0) continue;
            Share share = new Share(entry.getKey(), entityDemand, Math.min(perEntity, entityDemand));
            shares.add(share); demand += share.cap; weights += share.weight;
        }
        if (demand <= global) { shares.forEach(s -> result.put(s.id, s.cap)); credit.clear(); return result; }
        // Filling the smallest cap-to-weight ratios first lets budget they cannot use flow to
        // later shares. Example: global 4, A with demand 2 and cap 2, B with demand 6 and cap 3.
        // B's ratio is lower, so B is entitled to 4·6/8 = 3, leaving 1·2/2 = 1 for A.
        shares.sort(Comparator.comparingDouble((Share s) -> (double) s.cap / s.weight)
                .thenComparing(s -> s.id));
        double remainingBudget = global;
        double remainingWeight = weights;
        for (Share share : shares) {
            double entitled = remainingBudget * share.weight / remainingWeight;
            double bounded = Math.min(share.cap, entitled);
            share.credit = credit.getOrDefault(share.id, 0.0) + bounded;
            remainingBudget -= bounded;
            remainingWeight -= share.weight;
        }
        PriorityQueue<Share> ready = new PriorityQueue<>(Comparator.comparingDouble((Share s) -> s.credit)
                .reversed().thenComparing(s -> s.id));
        ready.addAll(shares);
        // The number of grants never exceeds the global budget, and an entity leaves the queue
        // once it reaches its cap. Equal credit goes to the smaller UUID.
        for (int grant = 0; grant < global && !ready.isEmpty(); grant++) {
            Share winner = ready.remove(); winner.granted++; winner.credit -= 1.0;
            if (winner.granted < winner.cap) ready.add(winner);
        }
        // Leftover credit, which may be negative, carries to the next call. Entities that were
        // granted nothing are left out of the result.
        for (Share share : shares) { credit.put(share.id, share.credit); if (share.granted > 0) result.put(share.id, share.granted); }
        return result;
    }

    /**
     * weight is the clamped demand, and cap is the smaller of perEntity and that demand.
     */
    private static final class Share {
        private final UUID id; private final int weight, cap; private double credit; private int granted;
        private Share(UUID id, int weight, int cap) { this.id = id; this.weight = weight; this.cap = cap; }
    }
}
