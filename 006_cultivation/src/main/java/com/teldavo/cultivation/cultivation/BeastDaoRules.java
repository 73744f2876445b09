/*
 * Lists the material credits each route stage costs, checks them against a player's progression
 * credit in ready, and deducts them in settle. settle does no checks of its own, so ready is meant
 * to be called first. allowed says which core dao may follow which foundation dao. name picks a
 * translation key for a route stage.
 */
package com.teldavo.cultivation.cultivation;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Material costs and settlement for beast routes and Dark Dao routes. */
public final class BeastDaoRules {
    /**
     * A progression credit id paired with the amount a route stage consumes.
     */
    public record Cost(String id, long count) {}

    private BeastDaoRules() {}

    /**
     * Special routes defer to DarkDaoRoutes. Ordinary routes 1 to 4 have fixed lists, and any
     * other route costs nothing.
     */
    public static List<Cost> costs(int route, boolean core) {
        if (DarkDaoRoutes.special(route)) return DarkDaoRoutes.costs(route, core);
        if (core) return switch (route) {
            case 1 -> List.of(new Cost("human_blood_essence", 6), new Cost("cultivator_blood_essence", 3));
            case 2 -> List.of(new Cost("human_blood_essence", 9), new Cost("cultivator_blood_essence", 6),
                    new Cost("all_creatures_true_blood", 3));
            case 3 -> List.of(new Cost("human_blood_essence", 12), new Cost("cultivator_blood_essence", 9),
                    new Cost("earth_evil_qi", 3));
            case 4 -> List.of(new Cost("human_blood_essence", 15), new Cost("cultivator_blood_essence", 12));
            default -> List.of();
        };
        return switch (route) {
            case 1 -> List.of(new Cost("human_blood_essence", 1));
            case 2 -> List.of(new Cost("human_blood_essence", 3), new Cost("all_creatures_true_blood", 1));
            case 3 -> List.of(new Cost("human_blood_essence", 6), new Cost("cultivator_blood_essence", 1),
                    new Cost("earth_evil_qi", 1));
            case 4 -> List.of(new Cost("human_blood_essence", 9), new Cost("cultivator_blood_essence", 3),
                    new Cost("heaven_clear_qi", 1));
            default -> List.of();
        };
    }

    /**
     * HUMAN accepts any foundation, and DEMONIC or SOUL accept any except NONE. BLOOD needs BLOOD,
     * EARTH takes EARTH or HEAVEN, HEAVEN needs HEAVEN, and the remaining cores are refused.
     */
    public static boolean allowed(FoundationDao foundation, GoldenCoreDao core) {
        return switch (core) {
            case HUMAN -> true;
            case BLOOD -> foundation == FoundationDao.BLOOD;
            case EARTH -> foundation == FoundationDao.EARTH || foundation == FoundationDao.HEAVEN;
            case HEAVEN -> foundation == FoundationDao.HEAVEN;
            case DEMONIC, SOUL -> foundation != FoundationDao.NONE;
            default -> false;
        };
    }

    public static boolean ready(CultivationData data, int route, boolean core) {
        // Accepts only routes 1 to 6. Only the core stage checks whether the core dao may follow
        // the current foundation; the foundation stage skips that pairing.
        if (route <= 0 || route >= 7
                || core && !allowed(data.getFoundationDao(), GoldenCoreDao.values()[route])) {
            return false;
        }
        for (Cost cost : costs(route, core)) {
            // Every listed cost must be covered, and an empty list passes. For example, foundation
            // route 2 needs credit of at least 3 human_blood_essence and 1
            // all_creatures_true_blood.
            if (data.progression().credit(cost.id()) < cost.count()) return false;
        }
        return true;
    }

    public static void settle(CultivationData data, int route, boolean core) {
        for (Cost cost : costs(route, core)) {
            // Spends each cost without checking the balance first.
            data.progression().spendCredit(cost.id(), cost.count());
        }
    }

    public static Component name(int route, boolean core) {
        // Special routes take their translation key from the matching enum constant instead of the
        // built key.
        if (DarkDaoRoutes.special(route)) {
            return Component.m_237115_(core
                    ? GoldenCoreDao.values()[route].translationKey()
                    : FoundationDao.values()[route].translationKey());
        }
        // Builds keys such as progression.teldavo_cultivation.beast_core.2.
        return Component.m_237115_("progression.teldavo_cultivation." +
                (core ? "beast_core." : "beast_foundation.") + route);
    }
}
