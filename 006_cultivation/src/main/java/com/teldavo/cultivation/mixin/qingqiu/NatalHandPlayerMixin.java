/*
 * Keeps marked items from leaving the player on the server: drops of a marked held stack are
 * refused, and a dying player with NatalHand active has the item recalled before the vanilla death
 * code runs.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.inventory.NatalHand;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerPlayer.class, remap = false)
public abstract class NatalHandPlayerMixin {

    @Inject(method = {"drop(Z)Z", "m_182294_(Z)Z"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$natalDrop(boolean all, CallbackInfoReturnable<Boolean> ci) {
        Player p = (Player) (Object) this;
        if (NatalHand.marked(p.m_21205_())) {
            if (p instanceof ServerPlayer sp) {
                NatalHand.sync(sp);
            }
            // setReturnValue cancels the drop and makes it report false; the all flag is never
            // read, so single and whole-stack drops are both refused.
            ci.setReturnValue(false);
        }
    }

    @Inject(method = {"die", "m_6667_"}, at = @At("HEAD"), remap = false)
    private void cultivation$natalDeath(DamageSource source, CallbackInfo ci) {
        Player p = (Player) (Object) this;
        // Runs only when f_46443_ is false; the hook is not cancellable, so death always proceeds
        // after the recall.
        if (!p.m_9236_().f_46443_ && NatalHand.active(p)) {
            NatalHand.recall(p);
        }
    }
}
