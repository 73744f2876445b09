/*
 * Sends the entity teleport performed by the teleport command through CommandTeleportScope,
 * passing the command source plus every original teleport argument. The two redirects target the
 * same call under different method names and forward identically. The shared group makes the mixin
 * system check at load time that exactly one of them was applied.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.util.CommandTeleportScope;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

// Two redirects for the named and SRG target; exactly one of them must apply
@Mixin(value = TeleportCommand.class, remap = false)
public abstract class CommandTeleportMixin {
    @Redirect(method = {"performTeleport", "m_139014_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z"), remap = false, require = 0)
    @Group(name = "cultivationCommandTeleport", min = 1, max = 1)
    private static boolean cultivation$named(Entity entity,ServerLevel level,double x,double y,double z,Set<RelativeMovement> movement,float yaw,float pitch,CommandSourceStack source,Entity targets,ServerLevel level2,double x2,double y2,double z2,Set<RelativeMovement> movement2,float yaw2,float pitch2,@Coerce Object anchor) {
        // The returned boolean replaces the original teleport result, so the command treats
        // whatever CommandTeleportScope returns as success or failure.
        return CommandTeleportScope.teleport(source,entity,level,x,y,z,movement,yaw,pitch);
    }

    @Redirect(method = {"performTeleport", "m_139014_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;m_264318_(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z"), remap = false, require = 0)
    @Group(name = "cultivationCommandTeleport", min = 1, max = 1)
    private static boolean cultivation$srg(Entity entity,ServerLevel level,double x,double y,double z,Set<RelativeMovement> movement,float yaw,float pitch,CommandSourceStack source,Entity targets,ServerLevel level2,double x2,double y2,double z2,Set<RelativeMovement> movement2,float yaw2,float pitch2,@Coerce Object anchor) {
        // Mirrors the handler above exactly; any change to how arguments are forwarded must be
        // made in both places.
        return CommandTeleportScope.teleport(source,entity,level,x,y,z,movement,yaw,pitch);
    }
}
