/*
 * Decides whether a beast route can be taken and charges its price in progression credits. ready
 * accepts only routes 1 to 4. For the major dao it also requires that the golden-core dao at the
 * route's ordinal may follow the current foundation dao. It then checks that every cost credit
 * covers its count. settle spends the same list without re-checking it, so callers run ready
 * first.
 */
package com.teldavo.cultivation.cultivation;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class BeastDaoRules {
    /**
     * id names a progression credit; count is both the amount required by ready and the amount
     * spent by settle.
     */
    public record Cost(String id, long count) {
    }

    private BeastDaoRules() {
    }

    public static List<Cost> costs(int route, boolean majorDao) {
        // Major-dao costs are higher for the same route: route 2 asks 9 human, 6 cultivator and 3
        // all-creatures blood instead of 3 human and 1 all-creatures blood. Any other route gets
        // an empty list.
        return majorDao
                ? switch (route) {
                    case 1 -> List.of(new Cost("human_blood_essence", 6), new Cost("cultivator_blood_essence", 3));
                    case 2 -> List.of(new Cost("human_blood_essence", 9), new Cost("cultivator_blood_essence", 6),
                            new Cost("all_creatures_true_blood", 3));
                    case 3 -> List.of(new Cost("human_blood_essence", 12), new Cost("cultivator_blood_essence", 9),
                            new Cost("earth_evil_qi", 3));
                    case 4 -> List.of(new Cost("human_blood_essence", 15), new Cost("cultivator_blood_essence", 12),
                            new Cost("immortal_blood_essence", 1));
                    default -> List.of();
                }
                : switch (route) {
                    case 1 -> List.of(new Cost("human_blood_essence", 1));
                    case 2 -> List.of(new Cost("human_blood_essence", 3), new Cost("all_creatures_true_blood", 1));
                    case 3 -> List.of(new Cost("human_blood_essence", 6), new Cost("cultivator_blood_essence", 1),
                            new Cost("earth_evil_qi", 1));
                    case 4 -> List.of(new Cost("human_blood_essence", 9), new Cost("cultivator_blood_essence", 3),
                            new Cost("heaven_clear_qi", 1));
                    default -> List.of();
                };
    }

    /** Whether the golden-core dao may follow the given foundation dao. */
    public static boolean allowed(FoundationDao foundation, GoldenCoreDao core) {
        return switch (core) {
            case HUMAN -> true;
            case BLOOD -> foundation == FoundationDao.BLOOD;
            case EARTH -> foundation == FoundationDao.EARTH || foundation == FoundationDao.HEAVEN;
            case HEAVEN -> foundation == FoundationDao.HEAVEN;
            // Covers NONE and any other core dao not listed, so none of them may follow a
            // foundation.
            default -> false;
        };
    }

    public static boolean ready(CultivationData data, int route, boolean majorDao) {
        // The range check runs first and short-circuits, so values()[route] is only indexed for
        // routes 1 to 4. That index relies on GoldenCoreDao's declaration order, for example route
        // 3 picks the constant with ordinal 3. The minor dao skips the allowed check.
        return route > 0 && route < 5 && (!majorDao
                || allowed(data.getFoundationDao(), GoldenCoreDao.values()[route]))
                && costs(route, majorDao).stream().allMatch(c -> data.progression().credit(c.id()) >= c.count());
    }

    public static void settle(CultivationData data, int route, boolean majorDao) {
        // Spends each listed credit and does not check the balance itself, which is why ready must
        // have passed for the same route and flag.
        costs(route, majorDao).forEach(c -> data.progression().spendCredit(c.id(), c.count()));
    }

    /**
     * For example, route 3 with majorDao gives the key
     * progression.teldavo_cultivation.beast_core.3.
     */
    public static Component name(int route, boolean majorDao) {
        // The route is not range-checked here, so route 7 gives the key ending in
        // beast_foundation.7.
        return Component.m_237115_("progression.teldavo_cultivation.beast_"
                + (majorDao ? "core." : "foundation.") + route);
    }
}
