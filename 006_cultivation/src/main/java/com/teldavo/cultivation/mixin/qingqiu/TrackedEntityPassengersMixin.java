/*
 * Changes which passengers the server's entity tracker walks in getEffectiveRange, substituting
 * TrackingPassengers.forTracking for the entity's own indirect passenger list. The nested class is
 * targeted by its string name. Two redirects cover the call under its two method names, and the
 * group requires exactly one of them to apply.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.util.TrackingPassengers;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity", remap = false)
public abstract class TrackedEntityPassengersMixin {
    @Redirect(
            method = {"getEffectiveRange", "m_140496_"},
            require = 0,
            remap = false,
            at = @At(value = "INVOKE", remap = false, target = "Lnet/minecraft/world/entity/Entity;getIndirectPassengers()Ljava/lang/Iterable;")
    )
    @Group(name = "teldavo$trackingPassengers", min = 1, max = 1)
    private Iterable<Entity> teldavo$trackingPassengersNamed(Entity entity) {
        return TrackingPassengers.forTracking(entity);
    }

    @Redirect(
            method = {"getEffectiveRange", "m_140496_"},
            require = 0,
            remap = false,
            at = @At(value = "INVOKE", remap = false, target = "Lnet/minecraft/world/entity/Entity;m_146897_()Ljava/lang/Iterable;")
    )
    @Group(name = "teldavo$trackingPassengers", min = 1, max = 1)
    private Iterable<Entity> teldavo$trackingPassengersSrg(Entity entity) {
        // Must return the same as the named variant, so either match yields the same range.
        return TrackingPassengers.forTracking(entity);
    }
}
