/*
 * Hooks the scheduler of a home-teleport mod so PreparedHomeTeleports controls how scheduled
 * callbacks complete. Each schedule call first cancels the player's pending preparation. Every
 * Consumer.accept inside schedule or onServerTick is routed to runCompletion instead of running
 * directly. @Pseudo allows the target to be absent.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.util.PreparedHomeTeleports;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "yetanotherhome.TeleportScheduler", remap = false)
public abstract class HomeSchedulerPreparationMixin {
    @Inject(method = "schedule", at = @At("HEAD"))
    private static void supersede(ServerPlayer player, Consumer<ServerPlayer> callback, CallbackInfo ci) {
        // This runs at the head of schedule, before the scheduler's own body, so the player's
        // earlier preparation is cancelled first.
        PreparedHomeTeleports.cancel(player);
    }

    /**
     * require = 2 fails loading if fewer than two accept calls are redirected across both methods.
     */
    @Redirect(method = {"schedule", "onServerTick"}, at = @At(value = "INVOKE",
            target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"),
            require = 2)
    private static void prepare(Consumer<ServerPlayer> callback, Object player) {
        PreparedHomeTeleports.runCompletion(callback, (ServerPlayer) player);
    }
}
