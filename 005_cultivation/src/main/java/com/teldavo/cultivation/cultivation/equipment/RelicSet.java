/*
 * Defines the relic sets, each with an id, the piece count that earns the full bonus, and the full
 * bonus map, and derives partial and per-threshold bonuses from them. RelicAccessoryRules.snapshot
 * passes the number of distinct equipped relics of a set to bonusesForPieces and scales the result
 * by the lowest grade. bonusAtThreshold reports what one more piece adds by taking the difference
 * of two bonusesForPieces calls.
 */
package com.teldavo.cultivation.cultivation.equipment;

import java.util.EnumMap;
import java.util.Map;

public enum RelicSet {
    SILVER_MOON("silver_moon", 3, Map.of(
                RelicStat.CULTIVATION, 0.025, RelicStat.QI_REGEN, 0.0004)),
    STAR_RIVER("star_river", 3, Map.of(
                RelicStat.MAX_QI, 0.04, RelicStat.SPELL_DAMAGE, 0.02)),
    SPIRIT_FOX_JEWELS("spirit_fox_jewels", 2, Map.of(
                RelicStat.FIRE, 0.025, RelicStat.ESCAPE_COST, 0.015)),
    SERPENT_JEWELS("serpent_jewels", 2, Map.of(
                RelicStat.MELEE, 0.02, RelicStat.MOVE_SPEED, 0.01)),
    TORTOISE_JEWELS("tortoise_jewels", 2, Map.of(
                RelicStat.MAGIC_GUARD, 0.02, RelicStat.ARMOR, 0.4)),
    TIGER_JEWELS("tiger_jewels", 2, Map.of(
                RelicStat.MELEE, 0.025, RelicStat.METAL, 0.015)),
    LEOPARD_JEWELS("leopard_jewels", 2, Map.of(
                RelicStat.MOVE_SPEED, 0.015, RelicStat.MELEE, 0.02)),
    MOON_RABBIT("moon_rabbit", 2, Map.of(
                RelicStat.ALCHEMY, 0.01, RelicStat.HEALING, 0.025)),
    AZURE_PHOENIX("azure_phoenix", 3, Map.of(
                RelicStat.WOOD, 0.03, RelicStat.ESCAPE_COST, 0.025)),
    THUNDER_JEWELS("thunder_jewels", 2, Map.of(
                RelicStat.LIGHTNING, 0.025, RelicStat.LIGHTNING_GUARD, 0.02)),
    DEEP_FROST("deep_frost", 4, Map.of(
                RelicStat.ICE, 0.045, RelicStat.MAGIC_GUARD, 0.025)),
    WANDERING_CLOUD("wandering_cloud", 4, Map.of(
                RelicStat.ESCAPE_COST, 0.04, RelicStat.PROJECTILE_GUARD, 0.03)),
    GENTLE_JADE("gentle_jade", 3, Map.of(
                RelicStat.MAX_HEALTH, 0.04, RelicStat.HEALTH_REGEN, 0.0005)),
    GLAZED_JEWELS("glazed_jewels", 3, Map.of(
                RelicStat.QI_COST, 0.025, RelicStat.MAGIC_GUARD, 0.025)),
    FLOWING_GOLD("flowing_gold", 2, Map.of(
                RelicStat.METAL, 0.025, RelicStat.REFINING, 0.007)),
    BAMBOO_JEWELS("bamboo_jewels", 2, Map.of(
                RelicStat.CULTIVATION, 0.025, RelicStat.WOOD, 0.015)),
    QILIN_JEWELS("qilin_jewels", 2, Map.of(
                RelicStat.BREAKTHROUGH, 0.006, RelicStat.LIGHTNING_GUARD, 0.02)),
    DARK_IRON_JEWELS("dark_iron_jewels", 2, Map.of(
                RelicStat.ARMOR, 0.6, RelicStat.KNOCKBACK, 0.025)),
    SUN_LOTUS("sun_lotus", 2, Map.of(
                RelicStat.FIRE, 0.025, RelicStat.FIRE_GUARD, 0.025));

    public final String id;
    /**
     * Count at or above which the full bonuses map applies.
     */
    public final int pieces;
    public final Map<RelicStat, Double> bonuses;

    RelicSet(String id, int pieces, Map<RelicStat, Double> bonuses) {
        this.id = id;
        this.pieces = pieces;
        this.bonuses = bonuses;
    }

    /**
     * Two pieces of a larger set give only its primary stat at half, and three pieces of a
     * four-piece set give every stat at half; e.g. DEEP_FROST gives ICE 0.0225 at two pieces, ICE
     * 0.0225 and MAGIC_GUARD 0.0125 at three, and the full map at four.
     */
    public Map<RelicStat, Double> bonusesForPieces(int count) {
        if (count < 2) return Map.of();
        if (count >= pieces) return bonuses;
        // Each set needing three or more pieces has a case here, and two-piece sets have already
        // returned above, so the throw is reached only by a larger set added without a primary
        // stat.
        RelicStat primary = switch (this) {
            case DEEP_FROST -> RelicStat.ICE;
            case WANDERING_CLOUD -> RelicStat.ESCAPE_COST;
            case GENTLE_JADE -> RelicStat.MAX_HEALTH;
            case GLAZED_JEWELS -> RelicStat.QI_COST;
            case SILVER_MOON -> RelicStat.CULTIVATION;
            case STAR_RIVER -> RelicStat.MAX_QI;
            case AZURE_PHOENIX -> RelicStat.WOOD;
            default -> throw new IllegalStateException("Unexpected partial set: " + id);
        };
        // The primary stat must be a key of bonuses, since its value is unboxed from get.
        if (count == 2) return Map.of(primary, bonuses.get(primary) * 0.5);
        EnumMap<RelicStat, Double> partial = new EnumMap<>(RelicStat.class);
        bonuses.forEach((stat, value) -> partial.put(stat, value * 0.5));
        return partial;
    }

    /**
     * Keeps only stats that grow from count-1 to count pieces; e.g. DEEP_FROST at three yields
     * just MAGIC_GUARD 0.0125 because ICE is unchanged, and at two yields the whole two-piece map
     * because one piece gives nothing. Counts below two or above pieces give an empty map.
     */
    public Map<RelicStat, Double> bonusAtThreshold(int count) {
        if (count < 2 || count > pieces) return Map.of();
        Map<RelicStat, Double> previous = bonusesForPieces(count - 1);
        EnumMap<RelicStat, Double> increment = new EnumMap<>(RelicStat.class);
        bonusesForPieces(count).forEach((stat, value) -> {
            double delta = value - previous.getOrDefault(stat, 0.0);
            if (delta > 0.0) increment.put(stat, delta);
        });
        return increment;
    }
}
