/*
 * Maps an execution source and manifestation type to the projectile presentation. Fireball, ice
 * sword and lightning arc map directly. Lightning strike shows a flying talisman only for TALISMAN
 * sources. Null inputs and any other type show no projectile.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;

public enum TalismanProjectilePresentation {
    FIREBALL,
    ICE_SWORD,
    LIGHTNING_ARC,
    FLYING_TALISMAN,
    NO_PROJECTILE;

    public static TalismanProjectilePresentation resolve(
            TalismanExecutionSource source, TalismanManifestationType type) {
        if (source == null || type == null) return NO_PROJECTILE;
        return switch (type) {
            case FIREBALL -> FIREBALL;
            case ICE_SWORD -> ICE_SWORD;
            case LIGHTNING_ARC -> LIGHTNING_ARC;
            case LIGHTNING_STRIKE -> source == TalismanExecutionSource.TALISMAN
                    ? FLYING_TALISMAN : NO_PROJECTILE;
            default -> NO_PROJECTILE;
        };
    }
}
