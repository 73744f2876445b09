// Stand-in for Minecraft's MobEffectUtil: questions about a creature's effects.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    /** hasWaterBreathing: the creature breathes under water (by nature or the water-breathing effect) */
    public static boolean m_19588_(LivingEntity entity) {
        return entity.m_6063_() || entity.m_21023_(MobEffects.f_19608_);
    }
}
