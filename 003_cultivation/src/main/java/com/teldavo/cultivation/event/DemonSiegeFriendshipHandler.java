/*
 * Stops siege alliance members from hurting each other, leaving each check to
 * DemonSiegeAlliance.isFriendly. A new target that is friendly is cleared. An attack is canceled
 * when its direct or causing entity is friendly, and friendly entities are taken out of an
 * explosion's hit list. Every entity joining a server level is passed to captureCarrier at lowest
 * priority.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Immediate friendly-fire guard between siege alliance members.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeFriendshipHandler {
    private DemonSiegeFriendshipHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void carrier(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide) DemonSiegeAlliance.captureCarrier(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent event) {
        if (!DemonSiegeAlliance.isFriendly(event.getEntity(), event.getNewTarget())) return;
        event.setNewTarget(null);
        // Also clears the mob's last attacker when that attacker is friendly.
        if (event.getEntity() instanceof Mob mob && DemonSiegeAlliance.isFriendly(mob, mob.getLastHurtByMob())) {
            mob.setLastHurtByMob(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // Checks both the direct entity, such as a projectile, and the entity responsible for it.
        if (DemonSiegeAlliance.isFriendly(event.getSource().getDirectEntity(), event.getEntity())
                || DemonSiegeAlliance.isFriendly(event.getSource().getEntity(), event.getEntity()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        // Removing entries from the affected list keeps the explosion from damaging or pushing
        // those entities.
        event.getAffectedEntities().removeIf(entity -> DemonSiegeAlliance.isFriendly(event.getExplosion().getDirectSourceEntity(), entity)
                || DemonSiegeAlliance.isFriendly(event.getExplosion().getIndirectSourceEntity(), entity));
    }
}
