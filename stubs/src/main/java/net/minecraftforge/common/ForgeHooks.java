// Stand-in for Forge's ForgeHooks: the static hooks the game calls to fire Forge events.
package net.minecraftforge.common;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class ForgeHooks {
    /** onLivingHurt: fires LivingHurtEvent; the amount after listeners, or 0 when one cancelled it */
    public static float onLivingHurt(LivingEntity entity, DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(entity, source, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0.0F : event.getAmount();
    }
}
