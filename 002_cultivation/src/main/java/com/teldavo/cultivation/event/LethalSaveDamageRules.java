package com.teldavo.cultivation.event;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

public final class LethalSaveDamageRules {
    private LethalSaveDamageRules() {}

    /**
     * Null sources, tribulation damage, the f_268738_ tag and either listed damage type are never
     * preventable.
     */
    public static boolean canPrevent(DamageSource source) {
        return source != null
                && !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_)
                && !TribulationHandler.isTribulationDamage(source);
    }

    /**
     * For the protections that also stand against tribulation (the shield orbit, the bound knot):
     * the same sources as canPrevent, tribulation damage included.
     */
    public static boolean canUseTribulationProtection(DamageSource source) {
        return source != null
                && !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_);
    }
}
