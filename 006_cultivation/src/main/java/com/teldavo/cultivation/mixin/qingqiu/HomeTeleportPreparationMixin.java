/*
 * Hooks the teleport routine of the same home mod. At its head, the destination level and
 * coordinates go to PreparedHomeTeleports.entering. The Forge teleport-command event it fires is
 * built by PreparedHomeTeleports.event instead of ForgeEventFactory.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.util.PreparedHomeTeleports;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityTeleportEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "yetanotherhome.Teleporter", remap = false)
public abstract class HomeTeleportPreparationMixin {
    @Inject(method = "teleport", at = @At("HEAD"))
    private static void entering(ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch, CallbackInfoReturnable<Boolean> ci) {
        // This runs before teleport's own work and passes the level and position, but not yaw or
        // pitch.
        PreparedHomeTeleports.entering(player, level, x, y, z);
    }

    @Redirect(method = "teleport", at = @At(value = "INVOKE",
            target = "Lnet/minecraftforge/event/ForgeEventFactory;onEntityTeleportCommand(Lnet/minecraft/world/entity/Entity;DDD)Lnet/minecraftforge/event/entity/EntityTeleportEvent$TeleportCommand;"))
    private static EntityTeleportEvent.TeleportCommand prepare(Entity entity, double x, double y, double z) {
        // teleport receives this object where it expected ForgeEventFactory's result. The entity
        // and coordinates are passed unchanged.
        return PreparedHomeTeleports.event(entity, x, y, z);
    }
}
