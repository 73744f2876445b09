/*
 * Removes every harmful-category effect from a living entity and returns how many removals
 * succeeded, then calls m_7311_(0) and m_146917_(0) on it.
 */
package com.teldavo.cultivation.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class HarmfulEffectCleanser {
    private HarmfulEffectCleanser() {
    }

    public static int clear(@Nullable LivingEntity entity) {
        // A null entity returns 0 with no side effects.
        if (entity == null) {
            return 0;
        }
        // Harmful effects are collected first and removed in a second loop, so the active-effect
        // collection is not changed while it is being iterated.
        List<MobEffect> harmful = new ArrayList<>();
        for (MobEffectInstance instance : entity.m_21220_()) {
            if (instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                harmful.add(instance.m_19544_());
            }
        }
        int removed = 0;
        for (MobEffect effect : harmful) {
            // Only effects for which m_21195_ returns true are counted.
            if (entity.m_21195_(effect)) {
                removed++;
            }
        }
        // Also put out fire and clear freezing.
        entity.m_7311_(0);
        entity.m_146917_(0);
        return removed;
    }
}
