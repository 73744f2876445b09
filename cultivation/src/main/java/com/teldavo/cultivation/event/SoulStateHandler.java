package com.teldavo.cultivation.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * The soul state: a body that died as a cultivator and walks on as a soul. Souls live apart from
 * the ordinary world; ordinary harm does not cross between the two.
 */
public final class SoulStateHandler {
    private SoulStateHandler() {
    }

    /**
     * The entity that answers for a hit: the one responsible (the shooter of a projectile, the
     * caster of a spell), or else the one that struck directly. Null for hits nobody dealt.
     */
    public static Entity resolveDamageActor(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity responsible = source.m_7639_();
        return responsible != null ? responsible : source.m_7640_();
    }
}
