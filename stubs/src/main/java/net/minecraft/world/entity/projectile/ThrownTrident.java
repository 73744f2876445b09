// Stand-in for Minecraft's ThrownTrident: a thrown trident.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    /** dealtDamage: the trident has hit and now only returns */
    public boolean f_37556_;
    /** clientSideReturnTridentTickCount */
    public int f_37557_;
}
