/*
 * Takes over three Entity behaviours for ridden beasts. BeastRiding decides which entities
 * qualify, and BeastRideSeats supplies positions. A move is dropped whenever
 * BeastRiding.suppressMove says so. A passenger of a mounted beast is placed at the seat position.
 * A beast body's dismount point comes from BeastRideSeats instead of vanilla.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.cultivation.yuling.BeastRideSeats;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Entity.class, remap = false)
public abstract class BeastRidingEntityMixin {
    @Inject(method = { "move", "m_6478_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void teldavo$rideMove(MoverType type, Vec3 movement, CallbackInfo ci) {
        // The MoverType is passed along, so suppression can depend on the kind of move. A
        // cancelled call leaves the entity where it stands.
        if (BeastRiding.suppressMove((Entity) (Object) this, type)) ci.cancel();
    }

    @Inject(method = { "positionRider(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity$MoveFunction;)V",
            "m_19956_(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity$MoveFunction;)V" },
            at = @At("HEAD"), cancellable = true, remap = false)
    private void teldavo$rideSeat(Entity rider, Entity.MoveFunction move, CallbackInfo ci) {
        Entity pet = (Entity) (Object) this;
        // Only a mounted pet and a rider accepted by m_20363_ are handled here. Anything else
        // falls back to vanilla seating.
        if (!BeastRiding.mounted(pet) || !pet.m_20363_(rider)) return;
        // The seat drops 0.4 only when the rider's entity type is exactly WANDERING_CULTIVATOR and
        // it is not in beast-form combat. For example, a seat at y 70.0 becomes 69.6.
        Vec3 at = BeastRideSeats.position(pet);
        // Lower the seat for a wandering cultivator riding outside beast-form combat.
        if (rider instanceof WanderingCultivatorEntity n
                && n.m_6095_() == ModEntities.WANDERING_CULTIVATOR.get()
                && !n.isBeastFormCombat()) at = at.m_82520_(0D, -0.4D, 0D);
        // The position is applied through the caller's MoveFunction. The call is then cancelled so
        // vanilla does not reposition the rider afterwards.
        move.m_20372_(rider, at.f_82479_, at.f_82480_, at.f_82481_);
        ci.cancel();
    }

    @Inject(method = { "getDismountLocationForPassenger", "m_7688_" }, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void teldavo$rideDismount(LivingEntity rider, CallbackInfoReturnable<Vec3> ci) {
        Entity pet = (Entity) (Object) this;
        // This is gated by BeastRiding.body, not the mounted check used for seating. When body is
        // false, vanilla chooses the dismount spot.
        if (BeastRiding.body(pet)) ci.setReturnValue(BeastRideSeats.dismount(pet, rider));
    }
}
