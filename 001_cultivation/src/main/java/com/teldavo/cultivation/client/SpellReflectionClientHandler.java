/*
 * Keeps reflection-field projectiles in sync on the client each tick, skipping the tick when no
 * level is loaded or m_91104_ is true. Every SpellReflectionFieldEntity in the client level is
 * handled by phase. While HOLDING, its captured entity is paused through SpellReflectionHandler.
 * In a manual or automatic release phase, the released entity gets its saved update, gravity and
 * physics flags back, and hurting projectiles have their acceleration reset along the field's
 * event direction. All saved values come from the field entity, so this class keeps no state of
 * its own.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.SpellReflectionGeometry;
import com.teldavo.cultivation.event.SpellReflectionHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pauses captured projectiles on the client while a reflection field holds them, then
 * restores and redirects the local projectile once the field releases it.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SpellReflectionClientHandler {
    private SpellReflectionClientHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91073_ == null || minecraft.m_91104_()) {
            return;
        }

        for (Entity owner : minecraft.f_91073_.m_104735_()) {
            if (!(owner instanceof SpellReflectionFieldEntity field)) {
                continue;
            }

            // The pause is reapplied every tick the phase stays HOLDING; a captured id that
            // resolves to nothing is ignored.
            if (field.phase() == SpellReflectionFieldEntity.Phase.HOLDING) {
                Entity captured = minecraft.f_91073_.m_6815_(field.capturedEntityId());

                if (captured != null) {
                    SpellReflectionHandler.pauseCapturedProjectileTick(captured);
                }

                continue;
            }

            // Phases other than HOLDING and the two release kinds get no client-side handling.
            if (field.phase() != SpellReflectionFieldEntity.Phase.MANUAL_RELEASE
                    && field.phase() != SpellReflectionFieldEntity.Phase.AUTO_RELEASE) {
                continue;
            }

            Entity released = minecraft.f_91073_.m_6815_(field.releasedEntityId());

            // An unresolved released id just skips this field; it is checked again next tick while
            // the phase is still a release phase.
            if (released == null) {
                continue;
            }

            // Restore the projectile's original update, gravity and physics flags.
            released.canUpdate(field.originalCanUpdate());
            released.m_20242_(field.originalNoGravity());
            released.f_19794_ = field.originalNoPhysics();

            // Only hurting projectiles have the acceleration fields written below; other entities
            // keep just the restored flags.
            if (!(released instanceof AbstractHurtingProjectile projectile)) {
                continue;
            }

            // Each axis is the safe direction scaled by the original magnitude, e.g. direction (0,
            // 0, 1) with magnitude 0.1 gives (0, 0, 0.1).
            Vec3 direction = SpellReflectionGeometry.safeDirection(field.eventDirection());
            double acceleration = field.originalAccelerationMagnitude();
            projectile.f_36813_ = direction.f_82479_ * acceleration;
            projectile.f_36814_ = direction.f_82480_ * acceleration;
            projectile.f_36815_ = direction.f_82481_ * acceleration;
        }
    }
}
