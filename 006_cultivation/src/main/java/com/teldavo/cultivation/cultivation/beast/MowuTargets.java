/*
 * Forge listeners that stop beasts matching MowuRules.applies from choosing, or landing hits on,
 * any entity whose type is in the mowu_ignored_aquatic entity tag. ignored is the shared test, and
 * MowuWorld also uses it to leave those types out.
 */
package com.teldavo.cultivation.cultivation.beast;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MowuTargets {
    public static final TagKey<EntityType<?>> AQUATIC = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("teldavo_cultivation", "mowu_ignored_aquatic"));

    public static boolean ignored(Entity entity) {
        // A null entity counts as not ignored, so a target change to null is never cancelled.
        return entity != null && entity.m_6095_().m_204039_(AQUATIC);
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob && MowuRules.applies(event.getEntity()) && ignored(event.getNewTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hit(LivingAttackEvent event) {
        // Only attacks whose source entity is a Mob are checked; other damage to an ignored entity
        // goes through.
        if (event.getSource().m_7639_() instanceof Mob mob && MowuRules.applies(mob) && ignored(event.getEntity())) event.setCanceled(true);
    }

    private MowuTargets() {}
}
