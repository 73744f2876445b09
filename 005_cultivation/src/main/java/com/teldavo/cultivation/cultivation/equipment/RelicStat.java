/*
 * Lists each relic stat with its cap, the upper bound that snapshot clamps each summed value to,
 * and builds its tooltip translation key.
 */
package com.teldavo.cultivation.cultivation.equipment;

import java.util.Locale;

public enum RelicStat {
    MAX_QI(0.8), MAX_HEALTH(0.8), MELEE(0.6), SPELL_DAMAGE(0.6), CULTIVATION(0.6),
    QI_COST(0.3), ESCAPE_COST(0.35), MOVE_SPEED(0.2), ARMOR(10.0), KNOCKBACK(0.4),
    HEALING(0.4), HEALTH_REGEN(0.008), QI_REGEN(0.008), MAGIC_GUARD(0.3),
    PROJECTILE_GUARD(0.3), FIRE_GUARD(0.35), LIGHTNING_GUARD(0.3), FALL_GUARD(0.75),
    MINING(0.5), BREAKTHROUGH(0.06), ALCHEMY(0.08), REFINING(0.08),
    METAL(0.6), WOOD(0.6), WATER(0.6), FIRE(0.6), EARTH(0.6), ICE(0.6), LIGHTNING(0.6);
    public final double cap;
    RelicStat(double cap) { this.cap = cap; }
    /**
     * Lower-cases with Locale.ROOT so the key is the same under any default locale; e.g. MAX_QI
     * ends in max_qi.
     */
    public String key() { return "tooltip.teldavo_cultivation.relic.stat." + name().toLowerCase(Locale.ROOT); }
}
