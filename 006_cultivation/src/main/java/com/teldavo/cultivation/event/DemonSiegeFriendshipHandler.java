/*
 * Stops entities that DemonSiegeAlliance counts as friends from hurting each other. Carrier
 * capture runs on the server at the lowest priority when an entity joins a level. Target changes,
 * direct attacks and explosion hits are blocked at the highest priority when the two sides are
 * friendly. A mob's last-hurt-by record is cleared when it points at a friend, so it does not keep
 * provoking retaliation.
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeFriendshipHandler {
    private DemonSiegeFriendshipHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void carrier(EntityJoinLevelEvent event) {
        // Capture runs only server-side, after other join handlers have had their turn.
        if (!event.getLevel().f_46443_) {
            DemonSiegeAlliance.captureCarrier(event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent event) {
        if (!DemonSiegeAlliance.isFriendly(event.getEntity(), event.getNewTarget())) return;
        TargetRejection.reject(event);
        // Clearing a friendly last attacker stops revenge targeting from bringing the rejected
        // target back.
        if (event.getEntity() instanceof Mob mob
                && DemonSiegeAlliance.isFriendly(mob, mob.m_21188_())) {
            mob.m_6703_(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // Both the direct entity, such as a projectile, and the entity behind it are checked, so
        // either one being friendly cancels the attack.
        if (DemonSiegeAlliance.isFriendly(event.getSource().m_7640_(), event.getEntity())
                || DemonSiegeAlliance.isFriendly(event.getSource().m_7639_(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        // Friendly entities are removed from the hit list, so the blast still affects everything
        // else.
        event.getAffectedEntities().removeIf(entity ->
                DemonSiegeAlliance.isFriendly(event.getExplosion().m_253049_(), entity)
                        || DemonSiegeAlliance.isFriendly(event.getExplosion().m_252906_(), entity));
    }
}
