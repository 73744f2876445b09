/*
 * Defines a neutral wound effect that subtracts a flat 4 from attack damage and cuts movement
 * speed by 15 percent, so 0.1 speed becomes 0.085.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class DaoHeartWoundEffect extends MobEffect {
    /**
     * Fixed UUIDs identify each modifier so it can be removed when the effect ends.
     */
    private static final String ATTACK_DAMAGE_UUID = "b583be77-f10f-4a4a-a5aa-1f7688373590";
    private static final String MOVEMENT_SPEED_UUID = "114288e0-8947-42ec-a2a4-d229b46db17c";

    public DaoHeartWoundEffect() {
        super(MobEffectCategory.NEUTRAL, 0x6D4A87);
        m_19472_(Attributes.f_22281_, ATTACK_DAMAGE_UUID, -4.0D,
                AttributeModifier.Operation.ADDITION);
        m_19472_(Attributes.f_22279_, MOVEMENT_SPEED_UUID, -0.15D,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
}
