/*
 * Keeps hostile and demonic mobs from targeting entities that DarkDaoRoutes marks as demonic,
 * unless one has hurt the other. Target changes are rejected on the server, and each tick any
 * current target that fails the test is dropped, along with the attack-target brain memory.
 * Soul-path damage is scaled by the victim's soul resistance.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.DarkDaoRoutes;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DarkDaoRouteEvents {
    /**
     * Entity type tag for mobs treated as demonic even when they are not Monster subclasses.
     */
    public static final TagKey<EntityType<?>> DEMONIC_CREATURES = TagKey.m_203882_(
            Registries.f_256939_,
            new ResourceLocation("teldavo_cultivation", "demonic_creatures"));

    // Hostile or demonic mobs leave demonic-route entities alone unless provoked.
    public static boolean unprovoked(Mob mob, LivingEntity target) {
        // The last two checks make the rule two-way: once the target has hit the mob, or the mob
        // has hit the target, it may fight.
        return target != null
                && (mob instanceof Monster || mob.m_6095_().m_204039_(DEMONIC_CREATURES))
                && DarkDaoRoutes.demonic(target)
                && mob.m_21188_() != target
                && target.m_21214_() != mob;
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent e) {
        if (!e.getEntity().m_9236_().f_46443_
                && e.getEntity() instanceof Mob mob
                && unprovoked(mob, e.getNewTarget())) {
            TargetRejection.reject(e);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent e) {
        // The tick check also catches targets set by code paths that skip the change-target event.
        if (!e.getEntity().m_9236_().f_46443_
                && e.getEntity() instanceof Mob mob
                && unprovoked(mob, mob.m_5448_())) {
            mob.m_6710_(null);
            Brain<?> brain = mob.m_6274_();
            // The memory is erased only when the brain registers it, so mobs without that module
            // are left alone.
            if (brain.m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)) {
                brain.m_21936_(MemoryModuleType.f_26372_);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent e) {
        // Soul-path damage is multiplied by the entity's soul resistance, at LOW priority, so it
        // scales the amount after earlier handlers have changed it.
        if (!e.getEntity().m_9236_().f_46443_ && SpellDamageSourceHelper.isSoulPath(e.getSource())) {
            e.setAmount((float) (e.getAmount() * DarkDaoRoutes.soulResistance(e.getEntity())));
        }
    }
}
