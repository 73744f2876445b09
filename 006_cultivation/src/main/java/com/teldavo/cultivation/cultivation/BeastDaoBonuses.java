/*
 * Turns a route index and a core-or-foundation flag into multipliers and flat bonuses. Routes that
 * DarkDaoRoutes.special accepts defer to the dao enums or to DarkDaoRoutes. Routes 2 to 4 use
 * fixed tables here, and every other route gets neutral values.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.world.entity.player.Player;

/** Health, damage and cost multipliers for beast and Dark Dao routes. */
public final class BeastDaoBonuses {
    private BeastDaoBonuses() {}

    public static boolean demon(Player player) {
        // False for a null player or one without the capability.
        return player != null && CultivationCapability.get(player)
                .map(d -> d.getRace() == Race.DEMON).orElse(false);
    }

    public static double health(int route, boolean core) {
        // A special route is used as an index into the enum's values(), so it must be a valid
        // position in both enums.
        if (DarkDaoRoutes.special(route)) return core ? GoldenCoreDao.values()[route].hpMult()
                : FoundationDao.values()[route].hpMult();
        return switch (route) {
            case 2 -> core ? 2.5 : 1.8;
            case 3 -> core ? 1.2 : 1.15;
            case 4 -> core ? 1.5 : 1.35;
            default -> 1.0;
        };
    }

    public static double damage(int route, boolean core, Spell spell) {
        if (DarkDaoRoutes.special(route)) return DarkDaoRoutes.damage(route, core, spell);
        // On route 2, a blood spell overrides the plain table: a core gets 2.3 rather than 1.25.
        if (route == 2 && spell != null && spell.isBloodSpell()) return core ? 2.3 : 1.8;
        return switch (route) {
            case 2 -> core ? 1.25 : 1.15;
            case 3 -> core ? 1.35 : 1.2;
            case 4 -> core ? 1.5 : 1.35;
            default -> 1.0;
        };
    }

    public static double cost(int route, Spell spell) {
        // Has no special-route branch. Only a route 2 blood spell (0.6) or route 3 (0.95) lowers
        // the cost.
        return route == 2 && spell != null && spell.isBloodSpell() ? 0.6 : route == 3 ? 0.95 : 1.0;
    }

    public static int protection(int route) { return route == 3 ? 5 : route == 4 ? 10 : 0; }

    public static int attributeBonus(int route) {
        return route == 2 ? 1 : route == 3 ? 3 : route == 4 ? 6 : 0;
    }
}
