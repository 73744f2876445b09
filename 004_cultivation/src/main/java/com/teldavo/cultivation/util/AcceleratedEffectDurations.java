/*
 * Shortens an effect instance's remaining duration by a given tick count, and does the same for
 * every instance reachable through its hidden-effect chain. It writes the reflected duration field
 * directly, so no other property of those instances changes.
 */
package com.teldavo.cultivation.util;

import java.lang.reflect.Field;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Advances the authoritative duration of a composed effect and its hidden
 * descendants without changing their form, amplifier, ambient flag, or particles.
 */
public final class AcceleratedEffectDurations {
    private static final Field DURATION = ObfuscationReflectionHelper.findField(
            MobEffectInstance.class, "f_19503_");
    private static final Field HIDDEN_EFFECT = ObfuscationReflectionHelper.findField(
            MobEffectInstance.class, "f_19510_");

    private AcceleratedEffectDurations() {}

    public static void advance(MobEffectInstance effect, int extraTicks) {
        if (extraTicks <= 0) {
            return;
        }
        try {
            for (MobEffectInstance current = effect; current != null;
                    current = (MobEffectInstance) HIDDEN_EFFECT.get(current)) {
                int duration = current.m_19557_();
                if (duration > 0) {
                    // Clamping at 1 stops this call from ending a running effect. For example, 10
                    // ticks remaining minus 15 extra becomes 1. Durations that are zero or
                    // negative are skipped by the check above.
                    DURATION.setInt(current, Math.max(1, duration - extraTicks));
                }
            }
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException(
                    "Cannot advance mapped MobEffectInstance duration", failure);
        }
    }
}
