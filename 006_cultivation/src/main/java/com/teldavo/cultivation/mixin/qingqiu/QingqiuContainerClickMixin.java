/*
 * Wraps the container click call inside the server's click packet handler, so every click goes
 * through QingqiuWarehouseSecurity.guardClick. Two redirects match the call under its two method
 * names. Either one may fail to apply on its own, but the group needs at least one of them to
 * succeed.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.event.QingqiuWarehouseSecurity;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class QingqiuContainerClickMixin {
    @Redirect(
            method = {"handleContainerClick", "m_5914_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;clicked(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V"),
            require = 0,
            remap = false
    )
    @Group(name = "qingqiu_click", min = 1)
    private void cultivation$qingqiuClickNamed(AbstractContainerMenu menu, int slot, int button, ClickType type, Player player) {
        // The vanilla clicked call is replaced entirely, so the menu receives the click only if
        // guardClick performs it.
        QingqiuWarehouseSecurity.guardClick(menu, slot, button, type, player);
    }

    @Redirect(
            method = {"handleContainerClick", "m_5914_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;m_150399_(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V"),
            require = 0,
            remap = false
    )
    @Group(name = "qingqiu_click", min = 1)
    private void cultivation$qingqiuClickSrg(AbstractContainerMenu menu, int slot, int button, ClickType type, Player player) {
        // Same forwarding as the named variant; keep the two bodies identical so behaviour does
        // not depend on which name matched.
        QingqiuWarehouseSecurity.guardClick(menu, slot, button, type, player);
    }
}
