package com.teldavo.cultivation.event;

import net.minecraft.world.entity.Entity;

/**
 * Who settles a projectile's contact with a spirit shield. The mod's own projectiles run their
 * own barrier transaction (they sweep and pay the barrier in their tick), so the generic sweep
 * and the impact event leave them alone; every other projectile is judged by the generic
 * sweep. This keeps one impact from being charged twice.
 */
public final class PersonalShieldProjectilePolicy {
    private PersonalShieldProjectilePolicy() {}

    static final String MOD_PACKAGE = "com.teldavo.cultivation.";

    public static boolean ownsBarrierTransaction(Entity projectile) {
        return projectile != null && projectile.getClass().getName().startsWith(MOD_PACKAGE);
    }
}
