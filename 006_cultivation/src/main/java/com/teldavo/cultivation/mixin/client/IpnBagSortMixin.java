/*
 * Intercepts whole-bag sort requests from an inventory mod's action class and hands them to
 * IpnBagSorting. Two head hooks cover the two innerDoSort overloads: one takes the menu as an
 * argument, and the other reads the menu from the local player. Each hook cancels the mod's own
 * sort only when forcePlayerSide() is false and IpnBagSorting.request returns true. @Pseudo and
 * require = 0 let loading continue when the target class or either overload is absent.
 */
package com.teldavo.cultivation.mixin.client;

import com.teldavo.cultivation.client.IpnBagSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.anti_ad.mc.ipnext.inventory.InnerActions", remap = false)
public abstract class IpnBagSortMixin {

    /**
     * Shadow of the target's private method. Mixin links calls to the real method, so this
     * placeholder body is never run.
     */
    @Shadow(remap = false) private boolean forcePlayerSide() { throw new AssertionError(); }

    /**
     * Hands the sort to the bag sorter when it accepts the request for the given menu.
     */
    @Inject(
        method = "innerDoSort(Lorg/anti_ad/mc/ipnext/item/rule/Rule;Lorg/anti_ad/mc/ipnext/config/PostAction;Lnet/minecraft/world/inventory/AbstractContainerMenu;)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void cultivation$wholeBag(
        @Coerce Object rule,
        @Coerce Object post,
        AbstractContainerMenu menu,
        CallbackInfo ci
    ) {
        // forcePlayerSide() is tested first, so request is never called for a forced player-side
        // sort. The rule and post-action reach request as plain objects through @Coerce.
        if (!forcePlayerSide() && IpnBagSorting.request(menu, rule, post)) {
            ci.cancel();
        }
    }

    /**
     * This overload has no menu parameter. require = 0 keeps a missing overload from failing the
     * mixin.
     */
    @Inject(
        method = "innerDoSort(Lorg/anti_ad/mc/ipnext/item/rule/Rule;Lorg/anti_ad/mc/ipnext/config/PostAction;)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void cultivation$legacyWholeBag(
        @Coerce Object rule,
        @Coerce Object post,
        CallbackInfo ci
    ) {
        // The menu is taken from the local player's f_36096_. With a null player, nothing is
        // requested and the mod's sort runs unchanged.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && !forcePlayerSide()
            && IpnBagSorting.request(player.f_36096_, rule, post)) {
            ci.cancel();
        }
    }

}
