/*
 * Cancels the crosshair overlay's pre-render event whenever Minecraft's f_91080_ holds a
 * SpellWheelScreen; every other overlay, and the crosshair under any other screen, renders
 * normally.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.SpellWheelScreen;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 法术轮盘界面打开期间取消准星的渲染。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SpellWheelOverlayHandler {
    private SpellWheelOverlayHandler() {}

    @SubscribeEvent
    public static void onRenderOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // Overlay types are compared by identity against the vanilla crosshair entry.
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        if (Minecraft.m_91087_().f_91080_ instanceof SpellWheelScreen) {
            event.setCanceled(true);
        }
    }
}
