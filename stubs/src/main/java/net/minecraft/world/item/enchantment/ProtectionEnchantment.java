// Stand-in for Minecraft's ProtectionEnchantment: the explosion knockback left after blast protection.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.LivingEntity;

public class ProtectionEnchantment {
    /** getExplosionKnockbackAfterDampener: no blast protection is worn here, so the knockback stays. */
    public static double m_45135_(LivingEntity entity, double knockback) {
        return knockback;
    }
}
