/*
 * Lets a player start sleeping in a bed in any level DongtianRules.isDongtian accepts, by
 * redirecting the dimension check inside startSleepInBed or m_7720_. Which of the two redirects
 * takes effect depends on which call target the loaded method contains.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Two equivalent selectors (named and SRG) are bound into one group so exactly one applies. */
@Mixin(value = ServerPlayer.class, remap = false)
public abstract class DongtianSleepMixin {

    /**
     * require = 0 keeps a missing call target from failing this redirect on its own; the group's
     * min and max then decide whether the pair as a whole succeeded.
     */
    @Redirect(
            method = {"startSleepInBed", "m_7720_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/dimension/DimensionType;natural()Z"),
            require = 0,
            remap = false)
    @Group(name = "dongtianBedAdmission", min = 1, max = 1)
    private boolean cultivation$canSleep(DimensionType type) {
        // The dimension's own answer is taken first, so the Dongtian lookup on the player's level
        // from m_9236_ runs only when that answer is false.
        return type.f_63858_() || DongtianRules.isDongtian(
                ((ServerPlayer) (Object) this).m_9236_());
    }

    /**
     * Same decision as cultivation$canSleep, matched against the f_63858_ call instead.
     */
    @Redirect(
            method = {"startSleepInBed", "m_7720_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/dimension/DimensionType;f_63858_()Z"),
            require = 0,
            remap = false)
    @Group(name = "dongtianBedAdmission", min = 1, max = 1)
    private boolean cultivation$canSleepSrg(DimensionType type) {
        return type.f_63858_() || DongtianRules.isDongtian(
                ((ServerPlayer) (Object) this).m_9236_());
    }
}
