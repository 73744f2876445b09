package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmVitalityCurve;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Effects techniques and forms have on the body. A cultivator's max health is the base 20 plus
 * the realm's vitality bonus; refreshing re-derives it from the current realm, stage and form
 * (after a form change or a last stand) and keeps health within the new maximum.
 */
public final class TechniqueEffectHandler {
    private TechniqueEffectHandler() {}

    static final double BASE_HEALTH = 20.0D;

    public static double maxHealthFor(CultivationData data) {
        return BASE_HEALTH + Math.max(0.0D, RealmVitalityCurve.healthBonus(data.getRealm(), data.getSubStage(),
                data.getLooseImmortalTribulations()));
    }

    public static void refreshRaceFormMaxHealth(LivingEntity entity) {
        if (entity == null) return;
        CultivationData data = CultivationCapability.get(entity).orElse(null);
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (data == null || health == null) return;
        health.m_22100_(maxHealthFor(data));
        if (entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
    }
}
