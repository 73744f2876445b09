// Stand-in for Minecraft's LargeFireball: the ghast's exploding fireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LargeFireball extends Fireball {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }
}
