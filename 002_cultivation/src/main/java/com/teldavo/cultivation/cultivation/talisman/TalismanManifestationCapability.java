/*
 * Enumerates twenty capability flags for talisman manifestations; the constants compare by
 * identity, and reordering them changes each ordinal().
 */
package com.teldavo.cultivation.cultivation.talisman;

public enum TalismanManifestationCapability {
    DAMAGE,
    DESTRUCTION,
    TERRAIN_PRESERVABLE,
    SPLIT,
    PROJECTILE,
    PIERCE,
    SPEED_SCALABLE,
    STATUS_EFFECT,
    DURATION,
    PHYSICAL_EFFECT,
    TARGETED,
    AREA,
    RANGE,
    SCALABLE,
    REPEATABLE,
    HIT_EFFECT,
    BARRIER_DAMAGE,
    BENEFICIAL,
    RELOCATABLE,
    TERMINAL_BLAST
}
