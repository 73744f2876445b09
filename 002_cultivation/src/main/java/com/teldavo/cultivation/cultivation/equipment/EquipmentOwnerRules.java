/*
 * Checks that an owner is non-null, passes m_6084_, sits in a ServerLevel and is not a soul-realm
 * entity according to SoulStateHandler.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.event.SoulStateHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Server-side predicate for ordinary living-owner equipment. */
public final class EquipmentOwnerRules {
    private EquipmentOwnerRules() {}

    /**
     * The null check comes first so no call is made on a null owner.
     */
    public static boolean canUseOrdinaryEquipment(LivingEntity owner) {
        return owner != null
                && owner.m_6084_()
                && owner.m_9236_() instanceof ServerLevel
                && !SoulStateHandler.isSoulRealmEntity(owner);
    }
}
