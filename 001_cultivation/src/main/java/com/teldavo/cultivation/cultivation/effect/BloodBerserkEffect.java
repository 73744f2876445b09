/*
 * Defines a beneficial effect that raises attack speed and movement speed by 20 percent each as
 * total multipliers, so 4.0 attack speed becomes 4.8.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class BloodBerserkEffect extends MobEffect {
    /**
     * Fixed UUIDs identify these modifiers so the same ones can be found and removed when the
     * effect ends.
     */
    private static final String ATTACK_SPEED_UUID = "4af39407-831d-49bb-b404-71161b410411";
    private static final String MOVEMENT_SPEED_UUID = "4af39407-831d-49bb-b404-71161b410412";

    public BloodBerserkEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xC61D32);
        m_19472_(Attributes.f_22283_, ATTACK_SPEED_UUID, 0.20D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        m_19472_(Attributes.f_22279_, MOVEMENT_SPEED_UUID, 0.20D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
}
