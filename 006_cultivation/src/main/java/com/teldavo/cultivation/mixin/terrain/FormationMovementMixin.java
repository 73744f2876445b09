/*
 * Checks each raw position write on an entity against FormationMovementGuard. A denied write is
 * cancelled, the old coordinates stay, and rejected is called.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.block.formation.FormationMovementGuard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rejects raw position writes the formation guard denies, for any entity
 * that is added to a server level and not removed. */
@Mixin(value = Entity.class, remap = false)
public abstract class FormationMovementMixin {
    @Inject(method = { "setPosRaw(DDD)V", "m_20343_(DDD)V" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$wardPosition(double x, double y, double z, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Entities not yet added to a world, or flagged by m_213877_, are skipped, so positions
        // set before the entity joins a level are never blocked.
        if (!self.isAddedToWorld() || self.m_213877_()) return;
        // Only server levels are guarded; on the client the write always proceeds.
        if (!(self.m_9236_() instanceof ServerLevel level)) return;
        if (FormationMovementGuard.denies(self, level, new Vec3(x, y, z))) {
            ci.cancel(); FormationMovementGuard.rejected(self);
        }
    }
}
