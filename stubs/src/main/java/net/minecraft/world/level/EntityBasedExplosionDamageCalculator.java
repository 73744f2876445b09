// Stand-in for Minecraft's EntityBasedExplosionDamageCalculator: the explosion rules of an exploding entity.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
    private final Entity source;

    public EntityBasedExplosionDamageCalculator(Entity source) {
        this.source = source;
    }

    /** The exploding entity. */
    public Entity source() {
        return source;
    }
}
