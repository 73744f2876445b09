/*
 * Lists the evolution effects and pairs each one with the TalismanManifestationCapability it
 * requires and a TalismanEvolutionScope. Only POTENCY_PLUS_ONE, DURATION_X2, CLEANSE and
 * PROLIFERATE use ALL_PREVIOUS_COMPATIBLE; every other constant uses NEAREST_PREVIOUS_COMPATIBLE.
 * Several constants share a capability, so a capability does not identify a single type.
 */
package com.teldavo.cultivation.cultivation.talisman;

public enum TalismanEvolutionType {
    /**
     * The first nine constants, through PULL, are the nine that TalismanEvolutionBundle refuses in
     * its extra-applications map.
     */
    DAMAGE_X2(TalismanManifestationCapability.DAMAGE, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    DESTRUCTION_X2(TalismanManifestationCapability.DESTRUCTION, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    SPLIT(TalismanManifestationCapability.SPLIT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    /**
     * DELAY and ECHO both require REPEATABLE, and POTENCY_PLUS_ONE and PROLIFERATE both require
     * STATUS_EFFECT.
     */
    DELAY(TalismanManifestationCapability.REPEATABLE, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    HOMING(TalismanManifestationCapability.PROJECTILE, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    PIERCE_PLUS_ONE(TalismanManifestationCapability.PIERCE, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    POTENCY_PLUS_ONE(TalismanManifestationCapability.STATUS_EFFECT, TalismanEvolutionScope.ALL_PREVIOUS_COMPATIBLE),
    DURATION_X2(TalismanManifestationCapability.DURATION, TalismanEvolutionScope.ALL_PREVIOUS_COMPATIBLE),
    PULL(TalismanManifestationCapability.PHYSICAL_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    /**
     * From here on, counts go into TalismanEvolutionBundle's extra-applications map, each limited
     * to 1 to 3. Declaration order sets the order in which that EnumMap lists them.
     */
    AREA_PLUS_HALF(TalismanManifestationCapability.AREA, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    RANGE_PLUS_HALF(TalismanManifestationCapability.RANGE, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    PROJECTILE_SPEED_PLUS_HALF(TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    SCALE_PLUS_HALF(TalismanManifestationCapability.SCALABLE, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    ECHO(TalismanManifestationCapability.REPEATABLE, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    /**
     * Ten constants share HIT_EFFECT: these four and IGNITE through GLOWING_MARK below.
     */
    REPEL(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    LIFEDRAIN(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    ARMORBREAK(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    MERIDIAN_SEAL(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    BARRIER_DAMAGE_X2(TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    CLEANSE(TalismanManifestationCapability.BENEFICIAL, TalismanEvolutionScope.ALL_PREVIOUS_COMPATIBLE),
    PROLIFERATE(TalismanManifestationCapability.STATUS_EFFECT, TalismanEvolutionScope.ALL_PREVIOUS_COMPATIBLE),
    PRESERVE_TERRAIN(TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    RELOCATE(TalismanManifestationCapability.RELOCATABLE, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    IGNITE(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    CHILL(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    EXECUTE(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    KNOCKUP(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    WEAKNESS(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    GLOWING_MARK(TalismanManifestationCapability.HIT_EFFECT, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE),
    /**
     * BLAST is the only constant that requires TERMINAL_BLAST.
     */
    BLAST(TalismanManifestationCapability.TERMINAL_BLAST, TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE);

    private final TalismanManifestationCapability requiredCapability;
    private final TalismanEvolutionScope scope;

    TalismanEvolutionType(TalismanManifestationCapability requiredCapability, TalismanEvolutionScope scope) {
        this.requiredCapability = requiredCapability;
        this.scope = scope;
    }

    public TalismanManifestationCapability requiredCapability() {
        return requiredCapability;
    }

    public TalismanEvolutionScope scope() {
        return scope;
    }
}
