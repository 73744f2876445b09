// Stand-in for Forge's ShieldBlockEvent: a living entity blocks damage with a shield; cancel to let the hit through.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    private float blocked;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked) {
        super(blocker);
        this.source = source;
        this.blocked = blocked;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    /** How much of the damage the shield takes. */
    public float getBlockedDamage() {
        return blocked;
    }
}
