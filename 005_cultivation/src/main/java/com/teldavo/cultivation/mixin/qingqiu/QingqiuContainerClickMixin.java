/*
 * Swaps the menu click call inside handleContainerClick for a call to guardClick with the same
 * menu, slot, button, click type and player. Because the call is replaced rather than wrapped, the
 * vanilla click only happens if guardClick performs it. The two redirects target the named and SRG
 * descriptors of the same call. Each uses require = 0 on its own, while the shared group with min
 * 1 and max 1 demands that exactly one of them applies.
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

/**
 * 服务端处理容器点击的路径：原版点击逻辑修改容器之前，改由仓库安全检查
 * {@link QingqiuWarehouseSecurity#guardClick} 裁决。
 */
@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class QingqiuContainerClickMixin {
	@Redirect(method = {"handleContainerClick", "m_5914_"},
		at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;clicked(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V"),
		require = 0,
		remap = false)
	@Group(name = "qingqiu_click", min = 1, max = 1)
	private void cultivation$qingqiuClickNamed(AbstractContainerMenu menu, int slot, int button, ClickType type,
			Player player) {
		// This call is the only thing left at the call site, so whether the menu changes is
		// entirely up to guardClick.
		QingqiuWarehouseSecurity.guardClick(menu, slot, button, type, player);
	}

	/**
	 * SRG twin of the redirect above; the group bound stops both of them from being applied at
	 * once.
	 */
	@Redirect(method = {"handleContainerClick", "m_5914_"},
		at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;m_150399_(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V"),
		require = 0,
		remap = false)
	@Group(name = "qingqiu_click", min = 1, max = 1)
	private void cultivation$qingqiuClickSrg(AbstractContainerMenu menu, int slot, int button, ClickType type,
			Player player) {
		QingqiuWarehouseSecurity.guardClick(menu, slot, button, type, player);
	}
}
