/*
 * Defines a harmful slow that cuts movement speed by 20 percent as a total multiplier, so a speed
 * of 0.1 drops to 0.08.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class BloodMistSlowEffect extends MobEffect {
    /**
     * A fixed UUID lets the modifier be matched and removed later.
     */
    private static final String MOVEMENT_SPEED_UUID = "d1f73f85-6b89-4b3f-a7b7-59ab0f6fb102";

    public BloodMistSlowEffect() {
        super(MobEffectCategory.HARMFUL, 0x650A16);
        m_19472_(Attributes.f_22279_, MOVEMENT_SPEED_UUID, -0.20D,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
}
