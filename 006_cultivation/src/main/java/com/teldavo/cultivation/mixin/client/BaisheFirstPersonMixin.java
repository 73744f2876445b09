/*
 * Brackets the player's first-person hand rendering with a flag in `BaisheHalfPose`, set at entry
 * and cleared at return, so the pose code can tell hand rendering apart from rendering in the
 * world.
 */
package com.teldavo.cultivation.mixin.client;

import com.teldavo.cultivation.client.BaisheHalfPose;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerRenderer.class, remap = false)
public abstract class BaisheFirstPersonMixin {

    @Inject(method = {"renderHand", "m_117775_"}, at = @At("HEAD"), require = 1, remap = false)
    private void cultivation$handStart(CallbackInfo ci) {
        BaisheHalfPose.firstPerson(true);
    }

    /**
     * RETURN injects before each return of `renderHand`, so the flag is cleared on every normal
     * exit.
     */
    @Inject(method = {"renderHand", "m_117775_"}, at = @At("RETURN"), require = 1, remap = false)
    private void cultivation$handEnd(CallbackInfo ci) {
        BaisheHalfPose.firstPerson(false);
    }
}
