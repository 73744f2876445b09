// Stand-in for Minecraft's Snowball: the thrown snowball projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class Snowball extends ThrowableItemProjectile {
    /** The snowball's entity type (the stand-in keeps it here; no part names it). */
    static final EntityType<Snowball> TYPE = new EntityType<>(Snowball::new);

    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    /** (level, owner): thrown by the owner. */
    public Snowball(Level level, LivingEntity owner) {
        super(TYPE, owner, level);
    }

    @Override
    protected Item m_7881_() {
        return net.minecraft.world.item.Items.f_41852_;
    }
}
